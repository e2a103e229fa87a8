package app.channels;

import com.velvino.app.PlayerActivity;

import o6.h_2$b;

/**
 * Dispatches on mode. Mode 0 receives a resolved URL and hands it on through runOnUiThread, so the
 * follow-up runs on the main thread whatever thread delivered it.
 */
public final class UrlResolvedHandler implements f6.l_2 {
    public final int mode;
    public final Object target;

    public UrlResolvedHandler(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object a(Object obj) {
        Object obj2 = this.target;
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                PlayerActivity instance = PlayerActivity.activeInstance;
                g6.h_2.e(str, "resolvedUrl");
                PlayerActivity playerActivity = (PlayerActivity) obj2;
                playerActivity.runOnUiThread(new E0.y_2(playerActivity, 8, str));
                return R5.w_2.a;
            default:
                return ((h_2$b) obj2).u(((Integer) obj).intValue());
        }
    }
}
