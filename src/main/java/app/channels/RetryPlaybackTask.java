package app.channels;

import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.velvino.app.PlayerActivity;

import app.player.bridge.Logs;

/**
 * Rebuilds playback for a URL on the main thread. Mode 0 leaves currentStreamUrl as is and clears
 * retryPending. Mode 1 records the URL in currentStreamUrl first.
 */
public final class RetryPlaybackTask implements Runnable {
    public final int mode;
    public final PlayerActivity activity;
    public final String url;

    public RetryPlaybackTask(PlayerActivity activity, String str, int i) {
        this.mode = i;
        this.activity = activity;
        this.url = str;
    }

    @Override
    public final void run() {
        String str = this.url;
        PlayerActivity playerActivity = this.activity;
        switch (mode) {
            case 0:
                PlayerActivity instance = PlayerActivity.activeInstance;
                try {
                    // player is re-read before each call, so if it becomes null midway the
                    // remaining calls are skipped instead of failing. The order stop,
                    // clearMediaItems, setMediaItem, prepare, play is the same in mode 1 and in VodReconnectTask.
                    Player f_2Var = playerActivity.player;
                    if (f_2Var != null) {
                        f_2Var.stop();
                    }
                    Player f_2Var2 = playerActivity.player;
                    if (f_2Var2 != null) {
                        f_2Var2.clearMediaItems();
                    }
                    Player f_2Var3 = playerActivity.player;
                    if (f_2Var3 != null) {
                        f_2Var3.setMediaItem(MediaItem.fromUri(str));
                    }
                    Player f_2Var4 = playerActivity.player;
                    if (f_2Var4 != null) {
                        f_2Var4.prepare();
                    }
                    Player f_2Var5 = playerActivity.player;
                    if (f_2Var5 != null) {
                        f_2Var5.setPlayWhenReady(true);
                    }
                    Log.i("PlayerActivity", "✅ RETRY " + playerActivity.retryCount + " COMPLETADO (.ts fijo): " + str);
                    playerActivity.retryPending = false;
                } catch (Exception e) {
                    // Exceptions are logged, not rethrown. retryPending is cleared on both success
                    // and failure.
                    Log.e("PlayerActivity", "❌ RETRY " + playerActivity.retryCount + " falló: " + e.getMessage());
                    playerActivity.retryPending = false;
                }
                break;
            default:
                PlayerActivity instance2 = PlayerActivity.activeInstance;
                try {
                    // Set before the player is touched, so the new URL is recorded even if a later
                    // call throws.
                    playerActivity.currentStreamUrl = str;
                    Player f_2Var6 = playerActivity.player;
                    if (f_2Var6 != null) {
                        f_2Var6.stop();
                    }
                    Player f_2Var7 = playerActivity.player;
                    if (f_2Var7 != null) {
                        f_2Var7.clearMediaItems();
                    }
                    Player f_2Var8 = playerActivity.player;
                    if (f_2Var8 != null) {
                        f_2Var8.setMediaItem(MediaItem.fromUri(str));
                    }
                    Player f_2Var9 = playerActivity.player;
                    if (f_2Var9 != null) {
                        f_2Var9.prepare();
                    }
                    Player f_2Var10 = playerActivity.player;
                    if (f_2Var10 != null) {
                        f_2Var10.setPlayWhenReady(true);
                    }
                    Log.i("PlayerActivity", "✅ RETRY " + playerActivity.retryCount + " COMPLETADO con URL: " + Logs.maskUrl(str));
                } catch (Exception e2) {
                    // Failures here are only logged; this branch does not change retryPending.
                    Log.e("PlayerActivity", "❌ RETRY " + playerActivity.retryCount + " FALLÓ: " + e2.getMessage());
                }
                break;
        }
    }
}
