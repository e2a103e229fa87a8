package app.channels;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.player.bridge.DualTaskRunnable;

import kotlin.text.MatchGroupCollection;

/**
 * Dispatches on mode. Mode 0 receives a resolved URL and hands it on through runOnUiThread, so the
 * follow-up runs on the main thread whatever thread delivered it.
 */
public final class UrlResolvedHandler implements Function1 {
    public final int mode;
    public final Object target;

    public UrlResolvedHandler(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        Object obj2 = this.target;
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                PlayerActivity instance = PlayerActivity.activeInstance;
                Intrinsics.checkNotNullParameter(str, "resolvedUrl");
                PlayerActivity playerActivity = (PlayerActivity) obj2;
                playerActivity.runOnUiThread(new DualTaskRunnable(playerActivity, 8, str));
                return Unit.INSTANCE;
            default:
                return ((MatchGroupCollection) obj2).get(((Integer) obj).intValue());
        }
    }
}
