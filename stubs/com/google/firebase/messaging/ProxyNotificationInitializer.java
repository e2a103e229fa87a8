// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: sets whether Play services may post the app's notifications. With
// no Play services here, the app keeps posting its own: any delegate is removed.
package com.google.firebase.messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class ProxyNotificationInitializer {
    private ProxyNotificationInitializer() {
    }

    public static void initialize(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.setNotificationDelegate(null);
            }
        }
    }
}
