// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs
// Google's servers: the error of a failed registration or token refresh.
package com.google.firebase.installations;

public class FirebaseInstallationsException extends Exception {
    public enum Status {
        BAD_CONFIG,
        UNAVAILABLE,
        TOO_MANY_REQUESTS,
    }

    private final Status status;

    public FirebaseInstallationsException(Status status) {
        this.status = status;
    }

    public FirebaseInstallationsException(String message, Status status) {
        super(message);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
