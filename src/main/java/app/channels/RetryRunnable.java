/*
 * Scheduled retry step for PlayerActivity playback, selected by kind 0. It stops if the activity
 * is finishing. It defers the retry when the activity is in the background, or when its player is
 * paused and force is not set. Otherwise it cancels because the player has already reached the
 * ready state, restarts the resolved stream on the UI thread, or reloads the content URL. Every
 * path except the stream restart clears retryPending here, and the deferral also sets
 * deferredRetry.
 */
package app.channels;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Player;

import com.velvino.app.PlayerActivity;

/**
 * Kind 0: retry step that relaunches playback in PlayerActivity. Other kinds do nothing.
 */
public final class RetryRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean force;

    /**
     * Argument order is target, force, kind.
     */
    public RetryRunnable(Object target, boolean force, int kind) {
        this.kind = kind;
        this.target = target;
        this.force = force;
    }

    @Override
    public final void run() {
        final boolean force = this.force;
        final Object target = this.target;
        switch (this.kind) {
            case 0:
                PlayerActivity activeInstance = PlayerActivity.activeInstance;
                final PlayerActivity playerActivity = (PlayerActivity) target;
                if (playerActivity.isFinishing()) {
                    playerActivity.retryPending = false;
                    return;
                }
                if (playerActivity.isInForeground) {
                    Player player = playerActivity.player;
                    // A paused player is one that exists with playWhenReady false; it is retried
                    // only when force is set.
                    boolean active = player != null && player.getPlayWhenReady();
                    // While in the foreground, the retry proceeds if there is no player, the player check
                    // passes, or force forces it. Otherwise it falls through to the deferral below.
                    if (player == null || active || force) {
                        Player current = playerActivity.player;
                        // State 3 is Player.STATE_READY: the player recovered on its own, so no
                        // restart happens and PlayerUiRunnable kind 2 runs on the UI thread
                        // instead.
                        if (current != null && current.getPlaybackState() == 3) {
                            StringBuilder sb = new StringBuilder("\ud83d\udd04 RETRY ");
                            sb.append(playerActivity.retryCount);
                            sb.append(" abortado \u2014 el player se recuper\u00f3 solo");
                            Log.i("PlayerActivity", sb.toString());
                            playerActivity.retryPending = false;
                            playerActivity.runOnUiThread(new PlayerUiRunnable(2, playerActivity));
                            return;
                        }
                        // Buffer timing restarts here, so the next wait is measured from this
                        // retry.
                        playerActivity.bufferStartMs = SystemClock.uptimeMillis();
                        // The cached stream URL is reused only after formatResolved is set;
                        // otherwise the content URL is loaded again with a RetryWorkspecHandler.
                        String streamUrl = playerActivity.formatResolved ? playerActivity.currentStreamUrl : null;
                        if (streamUrl != null) {
                            playerActivity.runOnUiThread(new RetryPlaybackTask(playerActivity, streamUrl, 0));
                            return;
                        }
                        String url = playerActivity.contentUrl;
                        if (url != null) {
                            playerActivity.loadUrl(url, new RetryWorkspecHandler(0, playerActivity));
                        }
                        // Cleared even when contentUrl is null, so a retry with no URL ends
                        // instead of staying marked pending.
                        playerActivity.retryPending = false;
                        return;
                    }
                }
                // Reached when the activity is in the background, or when the player is paused and
                // force is not set.
                playerActivity.retryPending = false;
                playerActivity.deferredRetry = true;
                Log.i("PlayerActivity", "\u23f8\ufe0f Reintento aplazado: segundo plano o pausa del usuario");
                return;
        }
    }
}
