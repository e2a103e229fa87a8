/*
 * One-argument callback with two unrelated uses chosen by mode. Mode 0 takes a resolved URL and
 * posts a DualTaskRunnable, built from the activity, 8 and the URL, on the UI thread. Other modes
 * take an Integer index and return that group from a bound MatchGroupCollection.
 */
package app.channels;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.player.bridge.DualTaskRunnable;

import kotlin.text.MatchGroupCollection;

public final class UrlResolvedHandler implements Function1 {
    public final int mode;
    public final Object target;

    public UrlResolvedHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object argument) {
        Object boundTarget = this.target;
        switch (this.mode) {
            case 0:
                String resolvedUrl = (String) argument;
                PlayerActivity instance = PlayerActivity.activeInstance;
                Intrinsics.checkNotNullParameter(resolvedUrl, "resolvedUrl");
                PlayerActivity playerActivity = (PlayerActivity) boundTarget;
                playerActivity.runOnUiThread(new DualTaskRunnable(playerActivity, 8, resolvedUrl));
                return Unit.INSTANCE;
            default:
                // MatchGroupCollection.get returns null for a group that took no part in the
                // match.
                return ((MatchGroupCollection) boundTarget).get(((Integer) argument).intValue());
        }
    }
}
