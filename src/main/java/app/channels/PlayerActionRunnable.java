package app.channels;

import android.view.View;

import com.velvino.app.MainActivity;
import com.velvino.app.PlayerActivity;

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
        // Action 0 flips the player's current play state, so running it twice restores the
        // original state; a null player makes it a no-op.
        switch (action) {
            case 0: {
                io.flutter.embedding.engine.a_2 engine = MainActivity.cachedFlutterEngine;
                androidx.media3.common.f_2 player = activity.player;
                if (player != null) {
                    boolean wasPlaying = player.s();
                    player.d(!wasPlaying);
                }
                break;
            }
            default:
                // Any nonzero action only hides the info bar, and only when the view exists.
                View infoBar = activity.infoBar;
                if (infoBar != null) {
                    infoBar.setVisibility(View.GONE);
                }
        }
    }
}
