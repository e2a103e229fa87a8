package app.channels;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode depends on which constructor is used: a PlayerActivity target gives mode 0, and a String
 * work spec id gives mode 1.
 */
public final class EnqueueTimeUpdater implements Function1 {
    public final int mode;
    public final Object target;
    public final long timestamp;

    public EnqueueTimeUpdater(PlayerActivity obj, long j) {
        this.mode = 0;
        this.target = obj;
        this.timestamp = j;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            Object obj2 = this.target;
            long j = this.timestamp;
            switch (this.mode) {
                case 0:
                    String str = (String) obj;
                    PlayerActivity instance = PlayerActivity.activeInstance;
                    Intrinsics.checkNotNullParameter(str, "resolvedUrl");
                    PlayerActivity playerActivity = (PlayerActivity) obj2;
                    // Posts to the main thread, carrying the timestamp captured at construction.
                    playerActivity.runOnUiThread(new NextEpisodeRunnable(playerActivity, str, j));
                    return Unit.INSTANCE;
                default:
                    String workSpecId = (String) obj2;
                    SQLiteConnection connection = (SQLiteConnection) obj;
                    Intrinsics.checkNotNullParameter(connection, "_connection");
                    // Placeholder 1 takes the timestamp and placeholder 2 takes the id. The two
                    // binding calls take index and value in matching argument order.
                    SQLiteStatement statement = connection.prepare("UPDATE workspec SET last_enqueue_time=? WHERE id=?");
                    try {
                        statement.bindLong(1, j);
                        statement.bindText(2, workSpecId);
                        statement.step();
                    } finally {
                        // Runs in finally, so the statement is released even when execution
                        // throws.
                        statement.close();
                    }
                    return Unit.INSTANCE;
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
