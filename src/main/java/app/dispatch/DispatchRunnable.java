package app.dispatch;

import com.velvino.app.PlayerActivity;

import androidx.media3.common.Player;

/** Runnable posted by the remote-control channel; [kind] picks the action on [target]. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                // player_play while the fullscreen player is in front: resume it.
                Player player = ((PlayerActivity) target).player;
                if (player != null) {
                    player.play();
                }
                return;
            }
            default:
        }
    }
}
