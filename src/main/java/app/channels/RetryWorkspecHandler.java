/*
 * Acts as a one-argument callback whose target holds a PlayerActivity in mode 0 and a work spec id
 * string otherwise. The mode given to the constructor must therefore match the target's type, or
 * the cast in invoke throws ClassCastException.
 */
package app.channels;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import androidx.room.util.SQLiteConnectionUtil;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 posts a mode-1 RetryPlaybackTask for the resolved URL. Any other mode resets
 * run_attempt_count for one work spec and returns the value from SQLiteConnectionUtil.getTotalChangedRows as an Integer.
 */
public final class RetryWorkspecHandler implements Function1 {
    public final int mode;
    public final Object target;

    public RetryWorkspecHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object argument) {
        try {
            Object boundTarget = this.target;
            switch (this.mode) {
                case 0:
                    String resolvedUrl = (String) argument;
                    PlayerActivity instance = PlayerActivity.activeInstance;
                    Intrinsics.checkNotNullParameter(resolvedUrl, "resolvedUrl");
                    PlayerActivity playerActivity = (PlayerActivity) boundTarget;
                    // Mode 1 of the task records the URL in currentStreamUrl and leaves
                    // retryPending as it was; runOnUiThread runs it at once when already on the UI
                    // thread.
                    playerActivity.runOnUiThread(new RetryPlaybackTask(playerActivity, resolvedUrl, 1));
                    return Unit.INSTANCE;
                default:
                    String workSpecId = (String) boundTarget;
                    SQLiteConnection connection = (SQLiteConnection) argument;
                    Intrinsics.checkNotNullParameter(connection, "_connection");
                    SQLiteStatement statement = connection.prepare("UPDATE workspec SET run_attempt_count=0 WHERE id=?");
                    int changedRows;
                    try {
                        statement.bindText(1, workSpecId);
                        statement.step();
                        // The changed-row count is read after step and inside the try, so it is
                        // captured before finally closes the statement.
                        changedRows = SQLiteConnectionUtil.getTotalChangedRows(connection);
                    } finally {
                        statement.close();
                    }
                    // The int is boxed to an Integer because invoke returns Object.
                    return changedRows;
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions from the SQLite calls unchanged, since Function1.invoke
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
