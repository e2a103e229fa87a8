package app.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

import workrun.RunToken;
import workspec.WorkKey;
import worktable.TokenTable;

/**
 * Holds a target together with a second object; token lookups are guarded by {@code lock}.
 */
public final class LockedRegistry {
    public final Object store;
    public final Object lock;

    public LockedRegistry(com.android.billingclient.api.a_2 lock, ArrayList store) {
        this.store = store;
        this.lock = lock;
    }

    public LockedRegistry() {
        this.store = new ReentrantLock();
        this.lock = new LinkedHashMap<>();
    }

    public LockedRegistry(androidx.media3.exoplayer.rtsp.e_2 store, RtspListener lock) {
        this.store = store;
        this.lock = lock;
    }

    /**
     * Only this constructor puts a TokenTable in store. contains, get and remove cast store to
     * TokenTable, so they work only on instances built here.
     */
    public LockedRegistry(TokenTable store) {
        this.store = store;
        // A private monitor, so lookups are serialized only against other calls on this same
        // registry.
        this.lock = new Object();
    }

    public boolean contains(WorkKey id) {
        synchronized (this.lock) {
            return ((TokenTable) this.store).entries.containsKey(id);
        }
    }

    public RunToken get(WorkKey id) {
        synchronized (this.lock) {
            return ((TokenTable) this.store).get(id);
        }
    }

    public RunToken remove(WorkKey id) {
        synchronized (this.lock) {
            return ((TokenTable) this.store).remove(id);
        }
    }
}
