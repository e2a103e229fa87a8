package app.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

import androidx.work.impl.StartStopToken;
import androidx.work.impl.StartStopTokens;
import androidx.work.impl.model.WorkGenerationalId;

import com.android.billingclient.api.BillingResult;

/**
 * Holds a target together with a second object; token lookups are guarded by {@code lock}.
 */
public final class LockedRegistry {
    public final Object store;
    public final Object lock;

    public LockedRegistry(BillingResult lock, ArrayList store) {
        this.store = store;
        this.lock = lock;
    }

    public LockedRegistry() {
        this.store = new ReentrantLock();
        this.lock = new LinkedHashMap<>();
    }

    public LockedRegistry(androidx.media3.exoplayer.rtsp.RtspClient store, androidx.media3.exoplayer.rtsp.RtspClient.SessionInfoListener lock) {
        this.store = store;
        this.lock = lock;
    }

    /**
     * Only this constructor puts a StartStopTokens in store. contains, get and remove cast store to
     * StartStopTokens, so they work only on instances built here.
     */
    public LockedRegistry(StartStopTokens store) {
        this.store = store;
        // A private monitor, so lookups are serialized only against other calls on this same
        // registry.
        this.lock = new Object();
    }

    public boolean contains(WorkGenerationalId id) {
        synchronized (this.lock) {
            return ((StartStopTokens) this.store).contains(id);
        }
    }

    public StartStopToken get(WorkGenerationalId id) {
        synchronized (this.lock) {
            return ((StartStopTokens) this.store).tokenFor(id);
        }
    }

    public StartStopToken remove(WorkGenerationalId id) {
        synchronized (this.lock) {
            return ((StartStopTokens) this.store).remove(id);
        }
    }
}
