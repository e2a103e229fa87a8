package app.channels;

import com.velvino.app.PlayerActivity;

/**
 * Posts a VodReconnectTask to the main thread for the resolved URL. It starts from the position
 * captured at construction, not the player's position when the URL arrives.
 */
public final class VodReconnectScheduler implements f6.l_2 {
    public final PlayerActivity activity;
    public final long startPosition;

    public VodReconnectScheduler(PlayerActivity activity, long j) {
        this.activity = activity;
        this.startPosition = j;
    }

    @Override
    public final Object a(Object obj) {
        String str = (String) obj;
        PlayerActivity instance = PlayerActivity.activeInstance;
        g6.h_2.e(str, "resolvedUrl");
        this.activity.runOnUiThread(new VodReconnectTask(this.activity, str, this.startPosition));
        return R5.w_2.a;
    }
}
