package app.channels;

import com.velvino.app.PlayerActivity;

/**
 * Mode depends on which constructor is used: a PlayerActivity target gives mode 0, and a String
 * work spec id gives mode 1.
 */
public final class EnqueueTimeUpdater implements f6.l_2 {
    public final int mode;
    public final Object target;
    public final long timestamp;

    public EnqueueTimeUpdater(PlayerActivity obj, long j) {
        this.mode = 0;
        this.target = obj;
        this.timestamp = j;
    }

    @Override
    public final Object a(Object obj) {
        try {
            Object obj2 = this.target;
            long j = this.timestamp;
            switch (this.mode) {
                case 0:
                    String str = (String) obj;
                    PlayerActivity instance = PlayerActivity.activeInstance;
                    g6.h_2.e(str, "resolvedUrl");
                    PlayerActivity playerActivity = (PlayerActivity) obj2;
                    // Posts to the main thread, carrying the timestamp captured at construction.
                    playerActivity.runOnUiThread(new NextEpisodeRunnable(playerActivity, str, j));
                    return R5.w_2.a;
                default:
                    String workSpecId = (String) obj2;
                    K1.a_2 connection = (K1.a_2) obj;
                    g6.h_2.e(connection, "_connection");
                    // Placeholder 1 takes the timestamp and placeholder 2 takes the id. The two
                    // binding calls take index and value in opposite argument order.
                    K1.c_2 statement = connection.m0("UPDATE workspec SET last_enqueue_time=? WHERE id=?");
                    try {
                        statement.d(j, 1);
                        statement.N(2, workSpecId);
                        statement.d0();
                    } finally {
                        // Runs in finally, so the statement is released even when execution
                        // throws.
                        statement.close();
                    }
                    return R5.w_2.a;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public EnqueueTimeUpdater(String str, long j) {
        this.mode = 1;
        this.timestamp = j;
        this.target = str;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
