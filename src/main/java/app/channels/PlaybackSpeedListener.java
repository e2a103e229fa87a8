/*
 * A dialog callback that applies the speed at the picked index and logs the matching label.
 */
package app.channels;

import android.util.Log;

import androidx.media3.common.Player;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PlaybackSpeedListener implements Function1 {

    public final PlayerActivity activity;
    public final float[] speeds;
    public final String[] labels;

    public PlaybackSpeedListener(PlayerActivity activity, float[] speeds, String[] labels) {
        this.activity = activity;
        this.speeds = speeds;
        this.labels = labels;
    }

    @Override
    public final Object invoke(Object selection) {
        // The same index selects from both arrays, so an index outside them throws
        // ArrayIndexOutOfBoundsException.
        int which = (int) selection;
        PlayerActivity activity = this.activity;
        float[] speeds = this.speeds;
        String[] labels = this.labels;

        Player player = activity.player;
        // Without a player only the log line runs.
        if (player != null) {
            player.setPlaybackSpeed(speeds[which]);
        }
        Log.d(PlayerActivity.class.getSimpleName(), "Playback speed changed to " + labels[which]);
        return Unit.INSTANCE;
    }
}
