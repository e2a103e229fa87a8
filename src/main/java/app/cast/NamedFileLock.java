/*
 * Gives every instance made with the same file name the same ReentrantLock, kept in a static map,
 * plus an optional LockedFileWrapper for locking the matching .lck file.
 */
package app.cast;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class NamedFileLock {
    public final ReentrantLock fileLock;
    public final LockedFileWrapper lockFile;
    public static final Companion companion = new Companion();
    public static final LinkedHashMap locksByFilename = new LinkedHashMap();

    public NamedFileLock(String filename, boolean lockPhysicalFile) {
        ReentrantLock reentrantLock;
        // All instances for the same file name share one in-process lock.
        synchronized (companion) {
            LinkedHashMap locks = locksByFilename;
            Object lock = locks.get(filename);
            if (lock == null) {
                lock = new ReentrantLock();
                locks.put(filename, lock);
            }
            reentrantLock = (ReentrantLock) lock;
        }
        this.fileLock = reentrantLock;
        // lockFile is null when lockPhysicalFile is false, so callers must check it before use.
        this.lockFile = lockPhysicalFile ? new LockedFileWrapper(filename) : null;
    }

    public static final class Companion {
    }
}
