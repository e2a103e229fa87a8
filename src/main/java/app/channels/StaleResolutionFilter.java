package app.channels;

import android.util.Log;

import com.velvino.app.PlayerActivity;

/**
 * Forwards a resolved URL to next only while zapGeneration still equals the id captured when the
 * request started.
 */
public final class StaleResolutionFilter implements f6.l_2 {
    public final PlayerActivity activity;
    public final int expectedId;
    public final f6.l_2 next;

    public StaleResolutionFilter(int i, PlayerActivity playerActivity, f6.l_2 function1) {
        this.expectedId = i;
        this.activity = playerActivity;
        this.next = function1;
    }

    @Override
    public final Object a(Object obj) {
        int i = this.expectedId;
        PlayerActivity playerActivity = this.activity;
        f6.l_2 function1 = this.next;
        String str = (String) obj;
        PlayerActivity instance = PlayerActivity.activeInstance;
        g6.h_2.e(str, "resolved");
        // Example: with 5 captured and a channel change since then that moved zapGeneration to 6,
        // the result is dropped and only logged. Either outcome returns normally.
        if (i == playerActivity.zapGeneration) {
            function1.a(str);
        } else {
            Log.d("PlayerActivity", "🔍 Resolución obsoleta descartada (hubo zapping durante el HEAD)");
        }
        return R5.w_2.a;
    }
}
