// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: the channel to Play services. There is none here, so every
// request fails with SERVICE_NOT_AVAILABLE.
package com.google.firebase.messaging;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

public class GmsRpc {
    /** Private in the real library, as are the methods below. */
    public final FirebaseApp app;

    public GmsRpc(FirebaseApp app) {
        this.app = app;
    }

    /** Sends a request for the sender to Play services, which is not there. */
    public Task<Bundle> startRpc(String to, Bundle extras, boolean flag) {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    /** Reads the token, or the unregistered id, from a reply; an error in it becomes an IOException. */
    public String handleResponse(Bundle data) throws IOException {
        if (data == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String token = data.getString("registration_id");
        if (token != null) {
            return token;
        }
        String unregistered = data.getString("unregistered");
        if (unregistered != null) {
            return unregistered;
        }
        String error = data.getString("error");
        if ("RST".equals(error)) {
            throw new IOException("INSTANCE_ID_RESET");
        }
        throw new IOException(error != null ? error : "SERVICE_NOT_AVAILABLE");
    }
}
