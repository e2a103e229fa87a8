// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: whether notifications shown by Play services on the app's behalf
// are kept. Only the app's preference is written; Play services is not told.
package com.google.firebase.messaging;

import android.content.Context;

public final class ProxyNotificationPreferences {
    private ProxyNotificationPreferences() {
    }

    public static void setProxyRetention(Context context, GmsRpc gmsRpc, boolean retain) {
        context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("proxy_retention", retain)
                .apply();
    }
}
