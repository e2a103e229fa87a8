/*
 * Runnable that, each time it runs, calls MainActivity.PlaybackLifecycle.pauseAll with true.
 */
package app.channels;

import com.velvino.app.MainActivity;

public final class SetAppFlagRunnable implements Runnable {
    @Override
    public final void run() {
        io.flutter.embedding.engine.FlutterEngine engine = MainActivity.cachedFlutterEngine;
        MainActivity.PlaybackLifecycle.pauseAll(true);
    }
}
