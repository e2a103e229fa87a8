/*
 * Wraps a URL-resolution callback so the result only reaches next when zapGeneration still equals
 * the value captured at construction; otherwise the result is logged and dropped. Example: if 4
 * was captured and a channel change has since made zapGeneration 5, the resolved URL is discarded.
 */
package app.channels;

import android.util.Log;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class StaleResolutionFilter implements Function1 {
    public final PlayerActivity activity;
    public final int expectedId;
    public final Function1 next;

    public StaleResolutionFilter(int expectedId, PlayerActivity playerActivity, Function1 next) {
        this.expectedId = expectedId;
        this.activity = playerActivity;
        this.next = next;
    }

    @Override
    public final Object invoke(Object value) {
        int capturedId = this.expectedId;
        PlayerActivity playerActivity = this.activity;
        Function1 downstream = this.next;
        String resolvedUrl = (String) value;
        PlayerActivity instance = PlayerActivity.activeInstance;
        Intrinsics.checkNotNullParameter(resolvedUrl, "resolved");
        if (capturedId == playerActivity.zapGeneration) {
            // The return value of next is ignored, and this callback returns Unit in both
            // branches.
            downstream.invoke(resolvedUrl);
        } else {
            Log.d("PlayerActivity", "🔍 Resolución obsoleta descartada (hubo zapping durante el HEAD)");
        }
        return Unit.INSTANCE;
    }
}
