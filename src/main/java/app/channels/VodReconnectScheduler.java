package app.channels;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Posts a VodReconnectTask to the main thread for the resolved URL. It starts from the position
 * captured at construction, not the player's position when the URL arrives.
 */
public final class VodReconnectScheduler implements Function1 {
    public final PlayerActivity activity;
    public final long startPosition;

    public VodReconnectScheduler(PlayerActivity activity, long j) {
        this.activity = activity;
        this.startPosition = j;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        PlayerActivity instance = PlayerActivity.activeInstance;
        Intrinsics.checkNotNullParameter(str, "resolvedUrl");
        this.activity.runOnUiThread(new VodReconnectTask(this.activity, str, this.startPosition));
        return Unit.INSTANCE;
    }
}
