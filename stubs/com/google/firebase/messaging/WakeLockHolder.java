// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: the wake lock held while an intent is handed to the messaging
// service. Nothing acquires it here, so completing an intent only clears its mark.
package com.google.firebase.messaging;

import android.content.Intent;

public final class WakeLockHolder {
    public static final String EXTRA_WAKEFUL_INTENT = "com.google.firebase.iid.WakeLockHolder.wakefulintent";

    private static final Object syncObject = new Object();

    private WakeLockHolder() {
    }

    /** Marks the intent as done; no wake lock is taken here, so there is none to let go. */
    public static void completeWakefulIntent(Intent intent) {
        synchronized (syncObject) {
            if (intent != null && intent.getBooleanExtra(EXTRA_WAKEFUL_INTENT, false)) {
                intent.putExtra(EXTRA_WAKEFUL_INTENT, false);
            }
        }
    }
}
