// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs
// Google's servers: one stored installation (id, registration status, auth token).
package com.google.firebase.installations.local;

public final class PersistedInstallationEntry {
    private final String firebaseInstallationId;
    private final PersistedInstallation.RegistrationStatus registrationStatus;
    private final String authToken;
    private final String refreshToken;
    private final long expiresInSecs;
    private final long tokenCreationEpochInSecs;
    private final String fisError;

    /**
     * This stub has a plain public constructor, whereas the real entry is built through a builder
     * and also offers checks for the other statuses besides isRegistered.
     */
    public PersistedInstallationEntry(String firebaseInstallationId,
                                      PersistedInstallation.RegistrationStatus registrationStatus,
                                      String authToken, String refreshToken, long expiresInSecs,
                                      long tokenCreationEpochInSecs, String fisError) {
        this.firebaseInstallationId = firebaseInstallationId;
        this.registrationStatus = registrationStatus;
        this.authToken = authToken;
        this.refreshToken = refreshToken;
        this.expiresInSecs = expiresInSecs;
        this.tokenCreationEpochInSecs = tokenCreationEpochInSecs;
        this.fisError = fisError;
    }

    public String getFirebaseInstallationId() {
        return firebaseInstallationId;
    }

    public PersistedInstallation.RegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresInSecs() {
        return expiresInSecs;
    }

    public long getTokenCreationEpochInSecs() {
        return tokenCreationEpochInSecs;
    }

    public String getFisError() {
        return fisError;
    }

    public boolean isRegistered() {
        return registrationStatus == PersistedInstallation.RegistrationStatus.REGISTERED;
    }
}
