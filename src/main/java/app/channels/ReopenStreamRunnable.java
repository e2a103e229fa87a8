package app.channels;

import com.velvino.app.PlayerActivity;

public final class ReopenStreamRunnable implements java.lang.Runnable {
    public final PlayerActivity activity;
    public final long startedAt;

    public ReopenStreamRunnable(PlayerActivity playerActivity, long startedAt) {
        this.activity = playerActivity;
        this.startedAt = startedAt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlayerActivity current = PlayerActivity.activeInstance;
        PlayerActivity activity = this.activity;
        // Only VOD that has not already failed is reopened, and only while the activity is alive.
        // A null currentStreamUrl does nothing.
        if (activity.isFinishing() || activity.isLiveTv || activity.vodFailed) {
            return;
        }
        long startedAt = this.startedAt;
        String url = activity.currentStreamUrl;
        if (url != null) {
            activity.loadUrl(url, new VodReconnectScheduler(activity, startedAt));
        }
    }
}
