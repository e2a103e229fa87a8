// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs
// Google's servers: a file lock in the app's files directory that keeps other processes of the
// app from writing the stored installation at the same time.
package com.google.firebase.installations;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class CrossProcessLock {
    private final FileChannel channel;
    private final FileLock lock;

    private CrossProcessLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /** The lock, or null when the lock file cannot be opened or locked. */
    public static CrossProcessLock acquire(Context appContext, String lockName) {
        FileChannel channel = null;
        try {
            File file = new File(appContext.getFilesDir(), lockName);
            channel = new RandomAccessFile(file, "rw").getChannel();
            return new CrossProcessLock(channel, channel.lock());
        } catch (IOException | Error e) {
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e);
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    public void releaseAndClose() {
        try {
            lock.release();
            channel.close();
        } catch (IOException e) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e);
        }
    }
}
