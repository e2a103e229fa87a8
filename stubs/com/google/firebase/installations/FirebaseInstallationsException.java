// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs
// Google's servers: the error of a failed registration or token refresh.
package com.google.firebase.installations;

public class FirebaseInstallationsException extends Exception {
    public enum Status {
        BAD_CONFIG,
        UNAVAILABLE,
        TOO_MANY_REQUESTS,
    }

    public FirebaseInstallationsException(Status status) {
    }

    public FirebaseInstallationsException(String message, Status status) {
        super(message);
    }
}
