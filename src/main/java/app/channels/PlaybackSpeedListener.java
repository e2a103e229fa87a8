package app.channels;

import android.util.Log;

import com.velvino.app.PlayerActivity;

/**
 * Dialog callback. The chosen row index selects both the speed and its log label, so both arrays
 * must cover it.
 */
public final class PlaybackSpeedListener implements f6.l_2 {

    public final PlayerActivity activity;
    public final float[] speeds;
    public final String[] labels;

    public PlaybackSpeedListener(PlayerActivity activity, float[] speeds, String[] labels) {
        this.activity = activity;
        this.speeds = speeds;
        this.labels = labels;
    }

    @Override
    public final Object a(Object obj) {
        int which = (int) obj;
        PlayerActivity activity = this.activity;
        float[] speeds = this.speeds;
        String[] labels = this.labels;

        androidx.media3.common.f_2 p = activity.player;
        // Without a player only the log line runs.
        if (p != null) {
            p.k(speeds[which]);
        }
        Log.d(PlayerActivity.class.getSimpleName(), "Playback speed changed to " + labels[which]);
        return R5.w_2.a;
    }
}
