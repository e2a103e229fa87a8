/*
 * Runnable that performs one deferred playback or UI action on the PlayerActivity given at
 * construction, reading its player or infoBar field only when it runs.
 */
package app.channels;

import android.view.View;

import androidx.media3.common.Player;

import com.velvino.app.MainActivity;
import com.velvino.app.PlayerActivity;

import io.flutter.embedding.engine.FlutterEngine;

/** Acción diferida sobre PlayerActivity: 0 alterna play/pausa; cualquier otro valor oculta la barra de información. */
public final class PlayerActionRunnable implements Runnable {
    public final int action;
    public final PlayerActivity activity;

    public PlayerActionRunnable(int action, PlayerActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                FlutterEngine engine = MainActivity.cachedFlutterEngine;
                Player player = activity.player;
                // A missing player makes action 0 a no-op; otherwise playWhenReady is flipped,
                // e.g. true becomes false and pauses playback.
                if (player != null) {
                    boolean wasPlaying = player.getPlayWhenReady();
                    player.setPlayWhenReady(!wasPlaying);
                }
                break;
            }
            default:
                View infoBar = activity.infoBar;
                // Likewise skipped when the activity has no info bar.
                if (infoBar != null) {
                    infoBar.setVisibility(View.GONE);
                }
        }
    }
}
