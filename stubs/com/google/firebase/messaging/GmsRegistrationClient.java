// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: the client that registers the installation for a token. There is
// no server here, so every registration fails with SERVICE_NOT_AVAILABLE.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.IOException;

public class GmsRegistrationClient {
    /** Private in the real library, as is registerInternal. */
    public final FirebaseInstallations firebaseInstallations;

    public GmsRegistrationClient(FirebaseInstallations firebaseInstallations) {
        this.firebaseInstallations = firebaseInstallations;
    }

    /** Asks Play services for a token, which is not there. */
    public Task<String> registerInternal() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
