/*
 * Runnable that calls MainActivity.PlaybackLifecycle.pauseAll with true.
 */
package app.channels;

import com.velvino.app.MainActivity;

public final class MainActivityStopRunnable implements Runnable {
    @Override
    public final void run() {
        MainActivity.PlaybackLifecycle.pauseAll(true);
    }
}
