// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs
// Google's servers. The stored installation lives in the app's preferences; registering it or
// fetching an auth token would need the server, so both fail with UNAVAILABLE and nothing is sent.
package com.google.firebase.installations;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.local.PersistedInstallation;
import com.google.firebase.installations.local.PersistedInstallationEntry;

import java.util.HashSet;
import java.util.Set;

public class FirebaseInstallations {
    private static final String TAG = "FirebaseInstallations";

    /** Guards the stored installation inside this process (CrossProcessLock guards it across processes). */
    public static final Object lockGenerateFid = new Object();

    public final FirebaseApp firebaseApp;
    public final PersistedInstallation persistedInstallation;
    public final Utils utils = new Utils();
    public final Set<FidListener> fidListeners = new HashSet<>();
    public String cachedFid;
    /** The last state reached or the last failure, for callers that ask later. */
    private PersistedInstallationEntry lastEntry;
    private Exception lastException;

    public FirebaseInstallations(FirebaseApp firebaseApp) {
        this.firebaseApp = firebaseApp;
        this.persistedInstallation = new PersistedInstallation(firebaseApp);
    }

    public PersistedInstallationEntry registerFidWithServer(PersistedInstallationEntry entry)
            throws FirebaseInstallationsException {
        throw new FirebaseInstallationsException(
                "Firebase Installations Service is unavailable.", FirebaseInstallationsException.Status.UNAVAILABLE);
    }

    public PersistedInstallationEntry fetchAuthTokenFromServer(PersistedInstallationEntry entry)
            throws FirebaseInstallationsException {
        throw new FirebaseInstallationsException(
                "Firebase Installations Service is unavailable.", FirebaseInstallationsException.Status.UNAVAILABLE);
    }

    public synchronized void triggerOnException(Exception exception) {
        lastException = exception;
        Log.w(TAG, "Installation failed: " + exception.getMessage());
    }

    public synchronized void triggerOnStateReached(PersistedInstallationEntry entry) {
        lastEntry = entry;
        lastException = null;
    }

    /** Forgets the cached id, so the next read goes to the stored installation. */
    public synchronized void clearFidCache() {
        cachedFid = null;
    }

    /** The task getId() hands to its executor (a lambda in the real library). */
    public void lambda$getId$1() {
        doRegistrationOrRefresh(false);
    }

    /**
     * Makes sure an id is stored (a new one is UNREGISTERED), reports it, then registers it or
     * refreshes its token; both need the server, so that step ends in triggerOnException.
     */
    public void doRegistrationOrRefresh(boolean forceRefresh) {
        PersistedInstallationEntry entry;
        synchronized (lockGenerateFid) {
            entry = persistedInstallation.readPersistedInstallationEntryValue();
            if (entry.getFirebaseInstallationId() == null) {
                java.util.UUID uuid = java.util.UUID.randomUUID();
                java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(16);
                bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
                String fid = android.util.Base64.encodeToString(bytes.array(),
                        android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
                entry = persistedInstallation.insertOrUpdatePersistedInstallationEntry(new PersistedInstallationEntry(
                        fid, PersistedInstallation.RegistrationStatus.UNREGISTERED, null, null, 0L, 0L, null));
            }
        }
        synchronized (this) {
            cachedFid = entry.getFirebaseInstallationId();
        }
        triggerOnStateReached(entry);
        try {
            if (entry.isRegistered() && !forceRefresh && !utils.isAuthTokenExpired(entry)) {
                return;
            }
            entry = entry.isRegistered() ? fetchAuthTokenFromServer(entry) : registerFidWithServer(entry);
            persistedInstallation.insertOrUpdatePersistedInstallationEntry(entry);
            triggerOnStateReached(entry);
        } catch (FirebaseInstallationsException e) {
            triggerOnException(e);
        }
    }
}
