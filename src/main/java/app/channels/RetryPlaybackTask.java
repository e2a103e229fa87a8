/*
 * Restarts the activity's player on a given URL, posted as a UI-thread runnable. Both modes run
 * stop, clearMediaItems, setMediaItem, prepare and play on the current player. Mode 0 then clears
 * retryPending on both the normal and the Exception path. The other mode first records the URL in
 * currentStreamUrl and logs it through Logs.maskUrl, leaving retryPending untouched. An Exception
 * from the player calls is logged with retryCount instead of being thrown.
 */
package app.channels;

import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.velvino.app.PlayerActivity;

import app.player.bridge.Logs;

public final class RetryPlaybackTask implements Runnable {
    /**
     * Mode 0 clears retryPending, and any other mode sets currentStreamUrl instead;
     * RetryWorkspecHandler posts mode 1.
     */
    public final int mode;
    public final PlayerActivity activity;
    public final String url;

    public RetryPlaybackTask(PlayerActivity activity, String url, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        String streamUrl = this.url;
        PlayerActivity playerActivity = this.activity;
        switch (mode) {
            case 0:
                PlayerActivity instance = PlayerActivity.activeInstance;
                try {
                    // player is re-read before each call, so if it becomes null midway the
                    // remaining calls are skipped instead of failing. The order stop,
                    // clearMediaItems, setMediaItem, prepare, play is the same in mode 1 and in VodReconnectTask.
                    Player playerToStop = playerActivity.player;
                    if (playerToStop != null) {
                        playerToStop.stop();
                    }
                    Player playerToClear = playerActivity.player;
                    if (playerToClear != null) {
                        playerToClear.clearMediaItems();
                    }
                    Player playerToLoad = playerActivity.player;
                    if (playerToLoad != null) {
                        // The one-argument setMediaItem resets to the default start position,
                        // unlike VodReconnectTask, which passes a saved position.
                        playerToLoad.setMediaItem(MediaItem.fromUri(streamUrl));
                    }
                    Player playerToPrepare = playerActivity.player;
                    if (playerToPrepare != null) {
                        playerToPrepare.prepare();
                    }
                    Player playerToStart = playerActivity.player;
                    if (playerToStart != null) {
                        // setPlayWhenReady(true) makes playback begin as soon as prepare has
                        // buffered enough.
                        playerToStart.setPlayWhenReady(true);
                    }
                    Log.i("PlayerActivity", "✅ RETRY " + playerActivity.retryCount + " COMPLETADO (.ts fijo): " + streamUrl);
                    // The flag is cleared here and in the catch, so an Exception from a player
                    // call does not leave it set.
                    playerActivity.retryPending = false;
                } catch (Exception e) {
                    Log.e("PlayerActivity", "❌ RETRY " + playerActivity.retryCount + " falló: " + e.getMessage());
                    playerActivity.retryPending = false;
                }
                break;
            default:
                PlayerActivity instance2 = PlayerActivity.activeInstance;
                try {
                    // currentStreamUrl is set before the player calls, so it holds the new URL
                    // even if one of them throws.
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
                    if (playerToLoad != null) {
                        playerToLoad.setMediaItem(MediaItem.fromUri(streamUrl));
                    }
                    Player playerToPrepare = playerActivity.player;
                    if (playerToPrepare != null) {
                        playerToPrepare.prepare();
                    }
                    Player playerToStart = playerActivity.player;
                    if (playerToStart != null) {
                        playerToStart.setPlayWhenReady(true);
                    }
                    // Only this mode masks the URL in its log; mode 0 logs it raw.
                    Log.i("PlayerActivity", "✅ RETRY " + playerActivity.retryCount + " COMPLETADO con URL: " + Logs.maskUrl(streamUrl));
                } catch (Exception e) {
                    Log.e("PlayerActivity", "❌ RETRY " + playerActivity.retryCount + " FALLÓ: " + e.getMessage());
                }
                break;
        }
    }
}
