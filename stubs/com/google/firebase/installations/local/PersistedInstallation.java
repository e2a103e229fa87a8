// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs
// Google's servers: the installation stored for one Firebase app, kept in the app's preferences.
package com.google.firebase.installations.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

public class PersistedInstallation {
    public enum RegistrationStatus {
        ATTEMPT_MIGRATION,
        NOT_GENERATED,
        UNREGISTERED,
        REGISTERED,
        REGISTER_ERROR,
    }

    private final SharedPreferences preferences;

    public PersistedInstallation(FirebaseApp firebaseApp) {
        // This stub keeps the entry in SharedPreferences, whereas the real class keeps it in a
        // JSON file in the app's files directory.
        preferences = firebaseApp.getApplicationContext().getSharedPreferences(
                "PersistedInstallation." + firebaseApp.getName(), Context.MODE_PRIVATE);
    }

    public PersistedInstallationEntry readPersistedInstallationEntryValue() {
        RegistrationStatus status;
        try {
            status = RegistrationStatus.valueOf(
                    preferences.getString("Status", RegistrationStatus.ATTEMPT_MIGRATION.name()));
        } catch (IllegalArgumentException e) {
            status = RegistrationStatus.ATTEMPT_MIGRATION;
        }
        return new PersistedInstallationEntry(
                preferences.getString("Fid", null),
                status,
                preferences.getString("AuthToken", null),
                preferences.getString("RefreshToken", null),
                preferences.getLong("ExpiresInSecs", 0L),
                preferences.getLong("TokenCreationEpochInSecs", 0L),
                preferences.getString("FisError", null));
    }

    public PersistedInstallationEntry insertOrUpdatePersistedInstallationEntry(PersistedInstallationEntry entry) {
        preferences.edit()
                .putString("Fid", entry.getFirebaseInstallationId())
                .putString("Status", entry.getRegistrationStatus().name())
                .putString("AuthToken", entry.getAuthToken())
                .putString("RefreshToken", entry.getRefreshToken())
                .putLong("ExpiresInSecs", entry.getExpiresInSecs())
                .putLong("TokenCreationEpochInSecs", entry.getTokenCreationEpochInSecs())
                .putString("FisError", entry.getFisError())
                .commit();
        return entry;
    }
}
