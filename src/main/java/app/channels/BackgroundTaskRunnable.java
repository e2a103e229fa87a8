/*
 * Runnable whose final mode, fixed at construction, picks an action on
 * MainActivity.PlaybackLifecycle, so one instance repeats the same action every time it is posted
 * or run.
 */
package app.channels;

import com.velvino.app.MainActivity;

public final class BackgroundTaskRunnable implements Runnable {
    public final int mode;

    public BackgroundTaskRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Mode 0 resumes all playback; every other value does nothing.
            case 0: {
                io.flutter.embedding.engine.FlutterEngine engine = MainActivity.cachedFlutterEngine;
                MainActivity.PlaybackLifecycle.resumeAll();
                break;
            }
        }
    }
}
