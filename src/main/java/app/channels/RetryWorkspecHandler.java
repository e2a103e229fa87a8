package app.channels;

import com.velvino.app.PlayerActivity;

/**
 * Mode 0 posts a mode-1 RetryPlaybackTask for the resolved URL. Any other mode resets
 * run_attempt_count for one work spec and returns the value from E4.h_2.q as an Integer.
 */
public final class RetryWorkspecHandler implements f6.l_2 {
    public final int mode;
    public final Object target;

    public RetryWorkspecHandler(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object a(Object obj) {
        try {
            Object obj2 = this.target;
            switch (this.mode) {
                case 0:
                    String str = (String) obj;
                    PlayerActivity instance = PlayerActivity.activeInstance;
                    g6.h_2.e(str, "resolvedUrl");
                    PlayerActivity playerActivity = (PlayerActivity) obj2;
                    playerActivity.runOnUiThread(new RetryPlaybackTask(playerActivity, str, 1));
                    return R5.w_2.a;
                default:
                    String workSpecId = (String) obj2;
                    K1.a_2 connection = (K1.a_2) obj;
                    g6.h_2.e(connection, "_connection");
                    K1.c_2 statement = connection.m0("UPDATE workspec SET run_attempt_count=0 WHERE id=?");
                    int changedRows;
                    try {
                        statement.N(1, workSpecId);
                        statement.d0();
                        // Read right after execution, while the statement is still open.
                        changedRows = E4.h_2.q(connection);
                    } finally {
                        // Runs in finally. A value is returned only if both execution and the read
                        // succeed.
                        statement.close();
                    }
                    return changedRows;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
