/*
 * Acts as a one-argument callback with two behaviours, chosen by which constructor built it. Mode
 * 0 receives a resolved stream URL and posts a NextEpisodeRunnable on the activity's UI thread
 * with the stored start position. Mode 1 receives an SQLite connection and writes the stored
 * timestamp as last_enqueue_time of one workspec row. The target field holds the activity in mode
 * 0 and the work spec id string in mode 1, so the casts in invoke depend on the mode matching the
 * constructor that set it.
 */
package app.channels;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EnqueueTimeUpdater implements Function1 {
    public final int mode;
    public final Object target;
    /**
     * Holds the start position in milliseconds for mode 0 and the enqueue time for mode 1.
     */
    public final long timestamp;

    public EnqueueTimeUpdater(PlayerActivity activity, long startPositionMs) {
        this.mode = 0;
        this.target = activity;
        this.timestamp = startPositionMs;
    }

    @Override
    public final Object invoke(Object argument) {
        try {
            Object boundTarget = this.target;
            long capturedMs = this.timestamp;
            switch (this.mode) {
                case 0:
                    String resolvedUrl = (String) argument;
                    PlayerActivity instance = PlayerActivity.activeInstance;
                    Intrinsics.checkNotNullParameter(resolvedUrl, "resolvedUrl");
                    PlayerActivity playerActivity = (PlayerActivity) boundTarget;
                    // This hands playback to the UI thread. If the caller is already on it,
                    // runOnUiThread runs the runnable at once.
                    playerActivity.runOnUiThread(new NextEpisodeRunnable(playerActivity, resolvedUrl, capturedMs));
                    return Unit.INSTANCE;
                default:
                    String workSpecId = (String) boundTarget;
                    SQLiteConnection connection = (SQLiteConnection) argument;
                    Intrinsics.checkNotNullParameter(connection, "_connection");
                    // Placeholder 1 takes the timestamp and placeholder 2 takes the id. The two
                    // binding calls take index and value in matching argument order.
                    SQLiteStatement statement = connection.prepare("UPDATE workspec SET last_enqueue_time=? WHERE id=?");
                    try {
                        statement.bindLong(1, capturedMs);
                        statement.bindText(2, workSpecId);
                        statement.step();
                    } finally {
                        // Closing in finally releases the statement even when bind or step throws.
                        statement.close();
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable error) {
            // Function1.invoke declares no checked exceptions, so any throwable from the database
            // calls is rethrown as is, without wrapping.
            throw sneakyThrow(error);
        }
    }

    public EnqueueTimeUpdater(String workSpecId, long enqueueTime) {
        this.mode = 1;
        this.timestamp = enqueueTime;
        this.target = workSpecId;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
