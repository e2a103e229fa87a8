/*
 * Callback that receives a resolved URL and posts a VodReconnectTask on the activity's UI thread.
 * The task carries the start position captured at construction, so playback resumes there.
 */
package app.channels;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class VodReconnectScheduler implements Function1 {
    public final PlayerActivity activity;
    public final long startPosition;

    public VodReconnectScheduler(PlayerActivity activity, long startPosition) {
        this.activity = activity;
        this.startPosition = startPosition;
    }

    @Override
    public final Object invoke(Object value) {
        String resolvedUrl = (String) value;
        PlayerActivity instance = PlayerActivity.activeInstance;
        // A null URL throws here, before any task is posted.
        Intrinsics.checkNotNullParameter(resolvedUrl, "resolvedUrl");
        this.activity.runOnUiThread(new VodReconnectTask(this.activity, resolvedUrl, this.startPosition));
        return Unit.INSTANCE;
    }
}
