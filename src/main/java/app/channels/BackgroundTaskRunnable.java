package app.channels;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;
import com.velvino.app.MainActivity;

public final class BackgroundTaskRunnable implements Runnable {
    public final int mode;

    public BackgroundTaskRunnable(int i) {
        this.mode = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Mode 0 resumes all playback; every other value falls to the default branch.
            case 0: {
                io.flutter.embedding.engine.a_2 engine = MainActivity.cachedFlutterEngine;
                MainActivity.PlaybackLifecycle.resumeAll();
                break;
            }
            default: {
                // Solo lee el campo estático del receiver; no hace nada más.
                int i = AlarmManagerSchedulerBroadcastReceiver.a;
                break;
            }
        }
    }
}
