// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs
// Google's servers: whether a stored auth token must be refreshed.
package com.google.firebase.installations;

import android.text.TextUtils;

import com.google.firebase.installations.local.PersistedInstallationEntry;

import java.util.concurrent.TimeUnit;

public final class Utils {
    /** A token is refreshed this long before it expires. */
    public static final long AUTH_TOKEN_EXPIRATION_BUFFER_IN_SECS = TimeUnit.HOURS.toSeconds(1);

    public long currentTimeInSecs() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    public boolean isAuthTokenExpired(PersistedInstallationEntry entry) {
        if (TextUtils.isEmpty(entry.getAuthToken())) {
            return true;
        }
        return entry.getTokenCreationEpochInSecs() + entry.getExpiresInSecs()
                < currentTimeInSecs() + AUTH_TOKEN_EXPIRATION_BUFFER_IN_SECS;
    }
}
