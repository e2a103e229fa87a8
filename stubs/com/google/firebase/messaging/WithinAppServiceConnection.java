// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: the connection that hands intents to the app's messaging service.
// Only a pending request is carried here.
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public class WithinAppServiceConnection {
    /** One intent waiting for the service; the source completes when the service is done with it. */
    public static class BindRequest {
        public final Intent intent;
        public final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();

        public BindRequest(Intent intent) {
            this.intent = intent;
        }
    }
}
