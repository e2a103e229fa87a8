/*
 * Callback that takes a chosen index, applies the resize mode stored at that index to the
 * activity's player view, and logs the matching label. resizeModes and modeLabels are parallel
 * arrays, so an index must be valid in both.
 */
package app.channels;

import android.util.Log;

import androidx.media3.ui.PlayerView;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Sets playerView.resizeMode to the chosen index for PlayerActivity. */
public final class AspectRatioSetter implements Function1 {
    public final PlayerActivity activity;
    public final int[] resizeModes;
    public final String[] modeLabels;

    public AspectRatioSetter(PlayerActivity activity, int[] resizeModes, String[] modeLabels) {
        this.activity = activity;
        this.resizeModes = resizeModes;
        this.modeLabels = modeLabels;
    }

    @Override
    public final Object invoke(Object value) {
        // The argument must be an Integer or the cast throws; an index outside either array throws
        // before anything is logged.
        int idx = (Integer) value;
        PlayerView playerView = activity.playerView;
        if (playerView == null) { Intrinsics.throwUninitializedPropertyAccessException("playerView"); throw null; }
        playerView.setResizeMode(resizeModes[idx]);
        Log.d("PlayerActivity",
            "Aspect ratio changed to " + modeLabels[idx] + " (mode=" + resizeModes[idx] + ")");
        return Unit.INSTANCE;
    }
}
