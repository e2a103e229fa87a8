package app.channels;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import com.velvino.app.PlayerActivity;

/** Fullscreen resume watcher: releases playback once the hand-off buffer is filled. */
public final class FullscreenResumeRunnable implements Runnable {
    public final PlayerActivity activity;
    public final ExoPlayer player;
    /**
     * An elapsedRealtime timestamp that the wait below is measured against.
     */
    public final long startedAtMs;

    public FullscreenResumeRunnable(PlayerActivity activity, ExoPlayer player, long startedAtMs) {
        this.activity = activity;
        this.player = player;
        this.startedAtMs = startedAtMs;
    }
    @Override public final void run() {
        PlayerActivity activity = this.activity;
        ExoPlayer current = activity.player;
        // The identity check stops the watcher if the activity swapped or released its player
        // after this was posted.
        if (activity.isFinishing() || !activity.adoptedPreviewPlayer || current == null || current != this.player) {
            activity.bufferPaused = false; // player cambió / se liberó — no reanudar nada
            return;
        }
        long buffered = current.getTotalBufferedDuration();
        long waited = SystemClock.elapsedRealtime() - startedAtMs;
        // The 6000 ms cap ends the wait even if buffered never reaches 8000. At 200 ms per poll,
        // that is about 30 reposts.
        boolean ready = buffered >= 8_000L || waited >= 6_000L || current.getPlayerError() != null;
        if (!ready) {
            activity.mainHandler.postDelayed(this, 200L);
            return;
        }
        Log.i("PlayerActivity", "\ud83d\udedf Colch\u00f3n listo (" + buffered + "ms buffer en " + waited
                + "ms) \u2014 reanudando fullscreen");
        activity.bufferPaused = false;
        activity.hideLoadingOverlay();
        // current.setPlayWhenReady(true) runs only while in the foreground. bufferPaused, the
        // overlay and the watchdog start happen either way.
        if (activity.isInForeground) current.setPlayWhenReady(true);
        activity.startInitialWatchdog();
    }
}
