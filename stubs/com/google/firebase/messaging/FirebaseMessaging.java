// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers. Nothing reaches a server: no token is ever issued (blockingGetToken
// fails with SERVICE_NOT_AVAILABLE), deleting one succeeds at once, and sending is refused.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public final FirebaseApp firebaseApp;
    /** Private in the real library, as are gmsRpc, autoInit and the methods below them. */
    public final Context context;
    public final GmsRpc gmsRpc;
    public final AutoInit autoInit = new AutoInit();

    FirebaseMessaging(FirebaseApp firebaseApp) {
        this.firebaseApp = firebaseApp;
        this.context = firebaseApp.getApplicationContext();
        this.gmsRpc = new GmsRpc(firebaseApp);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance());
        }
        return instance;
    }

    private static Store store;

    /** The token store of this process, made on first use. */
    public static synchronized Store getStore(Context context) {
        if (store == null) {
            store = new Store(context);
        }
        return store;
    }

    /** The default app has no subtype; any other app goes by its name. */
    public String getSubtype() {
        return FirebaseApp.DEFAULT_APP_NAME.equals(firebaseApp.getName()) ? "" : firebaseApp.getName();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /** Whether a token sync may start by itself; it follows isAutoInitEnabled(). */
    public class AutoInit {
        public boolean isEnabled() {
            return isAutoInitEnabled();
        }
    }

    /** Proxied notifications are kept only when Play services posts them, which it never does here. */
    public boolean shouldRetainProxyNotifications() {
        return false;
    }

    /** Proxied notification data comes from Play services; there is none to handle here. */
    public void handleProxiedNotificationData() {
    }

    /** A token sync needs the server; with no token ever issued there is nothing to sync. */
    public void startSyncIfNecessary() {
    }

    public boolean isAutoInitEnabled() {
        return preferences().getBoolean("auto_init", true);
    }

    /** Fetches a token on the calling thread: none is ever issued here. */
    public String blockingGetToken() throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    public Task<Void> deleteToken() {
        return Tasks.forResult(null);
    }

    /** Upstream messages need a server connection; none exists here, so nothing is sent. */
    public void send(RemoteMessage message) {
        if (message.getTo() == null || message.getTo().isEmpty()) {
            throw new IllegalArgumentException("Missing 'to'");
        }
        throw new IllegalStateException("Firebase Cloud Messaging is not available.");
    }
}
