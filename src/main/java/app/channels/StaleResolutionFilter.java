package app.channels;

import android.util.Log;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards a resolved URL to next only while zapGeneration still equals the id captured when the
 * request started.
 */
public final class StaleResolutionFilter implements Function1 {
    public final PlayerActivity activity;
    public final int expectedId;
    public final Function1 next;

    public StaleResolutionFilter(int i, PlayerActivity playerActivity, Function1 function1) {
        this.expectedId = i;
        this.activity = playerActivity;
        this.next = function1;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.expectedId;
        PlayerActivity playerActivity = this.activity;
        Function1 function1 = this.next;
        String str = (String) obj;
        PlayerActivity instance = PlayerActivity.activeInstance;
        Intrinsics.checkNotNullParameter(str, "resolved");
        // Example: with 5 captured and a channel change since then that moved zapGeneration to 6,
        // the result is dropped and only logged. Either outcome returns normally.
        if (i == playerActivity.zapGeneration) {
            function1.invoke(str);
        } else {
            Log.d("PlayerActivity", "🔍 Resolución obsoleta descartada (hubo zapping durante el HEAD)");
        }
        return Unit.INSTANCE;
    }
}
