/*
 * Runs one deferred PlayerActivity task chosen by kind: stopping playback, applying an accumulated
 * seek, hiding the loading overlay, handling a detected 403, or, for any other kind, switching the
 * visibility of two views inside playerView.
 */
package app.channels;

import android.util.Log;
import android.view.View;

import androidx.media3.common.Player;

import com.velvino.app.PlayerActivity;

/** Tareas diferidas de PlayerActivity; {@code kind} elige cuál. */
public final class PlayerUiRunnable implements Runnable {

    public static final int CLOSE_ANIMATION = 0;

    /** Ejecuta el seek acumulado. */
    public static final int SEEK_TASK = 1;

    public static final int HIDE_LOADING_OVERLAY = 2;

    public static final int DETECTED_403 = 3;

    public final int kind;
    public final PlayerActivity activity;

    public PlayerUiRunnable(int kind, PlayerActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        PlayerActivity activity = this.activity;
        switch (kind) {
            case CLOSE_ANIMATION:
                {
                    // CLOSE_ANIMATION only clears playWhenReady and keeps the player; a missing
                    // player is ignored.
                    Player player = activity.player;
                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
                    break;
                }
            case SEEK_TASK:
                {
                    // pendingSeekMs and seekTask are reset before seeking, so once this run starts
                    // the activity has no pending target (-1) and no scheduled task.
                    long targetMs = activity.pendingSeekMs;
                    activity.pendingSeekMs = -1;
                    activity.seekTask = null;

                    // A negative target, such as the -1 reset value, skips both the seek and the
                    // log.
                    if (targetMs >= 0) {
                        Player player = activity.player;
                        if (player != null) {
                            player.seekTo(targetMs);
                        }
                        Log.d("PlayerActivity", "Seek acumulado → " + targetMs);
                    }
                    break;
                }
            case HIDE_LOADING_OVERLAY:
                activity.hideLoadingOverlay();
                break;
            case DETECTED_403:
                activity.on403Detected();
                break;
            // Reached for any kind above 3. Each view lookup is null-checked, so a missing view is
            // skipped without affecting the other.
            default:
                // oculta una vista del reproductor y muestra otra
                View view = activity.playerView;
                View hiddenView = view.findViewById(2131362132);
                if (hiddenView != null) {
                    hiddenView.setVisibility(View.GONE);
                }
                View currentView = activity.playerView;
                View shownView = currentView.findViewById(2131362131);
                if (shownView != null) {
                    shownView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
