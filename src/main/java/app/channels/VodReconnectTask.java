package app.channels;

import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.velvino.app.PlayerActivity;

/**
 * Reloads an on-demand stream at a fixed start position on the main thread.
 */
public final class VodReconnectTask implements Runnable {
    public final PlayerActivity activity;
    public final String url;
    public final long position;

    public VodReconnectTask(PlayerActivity activity, String str, long j) {
        this.activity = activity;
        this.url = str;
        this.position = j;
    }

    @Override
    public final void run() {
        try {
            String str = this.url;
            PlayerActivity instance = PlayerActivity.activeInstance;
            PlayerActivity playerActivity = this.activity;
            // Does nothing once the activity is finishing or vodFailed is set. In that case
            // seekRecoveryPending is left as it was.
            if (playerActivity.isFinishing() || playerActivity.vodFailed) {
                return;
            }
            try {
                try {
                    // Recorded before the player is touched, so the URL is kept even if a later
                    // call throws.
                    playerActivity.currentStreamUrl = str;
                    Player f_2Var = playerActivity.player;
                    if (f_2Var != null) {
                        f_2Var.stop();
                    }
                    Player f_2Var2 = playerActivity.player;
                    if (f_2Var2 != null) {
                        f_2Var2.clearMediaItems();
                    }
                    Player f_2Var3 = playerActivity.player;
                    long j = this.position;
                    if (f_2Var3 != null) {
                        // The URL is loaded together with the stored position (in ms, as the log
                        // states), so playback resumes there instead of at the start.
                        f_2Var3.setMediaItem(MediaItem.fromUri(str), j);
                    }
                    Player f_2Var4 = playerActivity.player;
                    if (f_2Var4 != null) {
                        f_2Var4.prepare();
                    }
                    Player f_2Var5 = playerActivity.player;
                    if (f_2Var5 != null) {
                        f_2Var5.setPlayWhenReady(true);
                    }
                    Log.i("PlayerActivity", "🎬 VOD reconectado en " + j + "ms");
                    playerActivity.seekRecoveryPending = false;
                } catch (Exception e) {
                    // seekRecoveryPending is cleared on success, on any Exception (which is only
                    // logged), and on any other Throwable (which is rethrown unchanged).
                    Log.e("PlayerActivity", "🎬 VOD: reconexión falló: " + e.getMessage());
                    playerActivity.seekRecoveryPending = false;
                }
            } catch (Throwable th) {
                playerActivity.seekRecoveryPending = false;
                throw th;
            }
        } catch (Throwable th2) {
            throw th2;
        }
    }
}
