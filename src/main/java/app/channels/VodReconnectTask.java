/*
 * Reloads VOD playback on the activity's player at a saved position. It records the URL in
 * currentStreamUrl, then stops the player, clears it, sets the item with startPositionMs, prepares
 * it and starts it. It clears seekRecoveryPending whether that sequence succeeds or throws, except
 * when it returns early.
 */
package app.channels;

import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.velvino.app.PlayerActivity;

public final class VodReconnectTask implements Runnable {
    public final PlayerActivity activity;
    public final String url;
    public final long position;

    public VodReconnectTask(PlayerActivity activity, String url, long position) {
        this.activity = activity;
        this.url = url;
        this.position = position;
    }

    @Override
    public final void run() {
        try {
            String streamUrl = this.url;
            PlayerActivity instance = PlayerActivity.activeInstance;
            PlayerActivity playerActivity = this.activity;
            // A finishing activity or a set vodFailed returns at once, leaving seekRecoveryPending
            // as it was.
            if (playerActivity.isFinishing() || playerActivity.vodFailed) {
                return;
            }
            try {
                try {
                    playerActivity.currentStreamUrl = streamUrl;
                    Player playerToStop = playerActivity.player;
                    if (playerToStop != null) {
                        playerToStop.stop();
                    }
                    Player playerToClear = playerActivity.player;
                    if (playerToClear != null) {
                        playerToClear.clearMediaItems();
                    }
                    Player playerToLoad = playerActivity.player;
                    long startPositionMs = this.position;
                    if (playerToLoad != null) {
                        // The two-argument setMediaItem starts at startPositionMs instead of the
                        // default position. Example: 90000 resumes 90 s into the item.
                        playerToLoad.setMediaItem(MediaItem.fromUri(streamUrl), startPositionMs);
                    }
                    Player playerToPrepare = playerActivity.player;
                    if (playerToPrepare != null) {
                        playerToPrepare.prepare();
                    }
                    Player playerToStart = playerActivity.player;
                    if (playerToStart != null) {
                        playerToStart.setPlayWhenReady(true);
                    }
                    Log.i("PlayerActivity", "🎬 VOD reconectado en " + startPositionMs + "ms");
                    playerActivity.seekRecoveryPending = false;
                } catch (Exception e) {
                    // An Exception from the player calls is logged and not thrown again.
                    Log.e("PlayerActivity", "🎬 VOD: reconexión falló: " + e.getMessage());
                    playerActivity.seekRecoveryPending = false;
                }
            } catch (Throwable thrown) {
                // A Throwable that is not an Exception still clears seekRecoveryPending before it
                // propagates.
                playerActivity.seekRecoveryPending = false;
                throw thrown;
            }
        } catch (Throwable thrown) {
            throw thrown;
        }
    }
}
