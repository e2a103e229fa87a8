/*
 * Performs one small function chosen by kind: step a statement, count certain workspec rows, test
 * a character for true, or return the task id of a TaskStatusUpdate.
 */
package app.tasks;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

/**
 * kind selects the behavior. Any kind other than 0, 1, 2 and 4 throws NoSuchElementException.
 */
public final class SwitchFunction implements Function1 {
    public final int kind;

    public SwitchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object object) {
        // Each case casts object to the type it needs, so an argument of the wrong type throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                SQLiteStatement statement = (SQLiteStatement) object;
                return statement.step();
            case 1:
                SQLiteConnection connection = (SQLiteConnection) object;
                // Counts workspec rows whose content_uri_triggers is not empty and whose state is
                // not 2, 3 or 5.
                SQLiteStatement countStatement = connection.prepare("Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)");
                int count;
                try {
                    boolean hasRow = countStatement.step();
                    long value = 0L;
                    // With no result row the count stays 0, and the int cast keeps only the low 32
                    // bits of a larger count.
                    if (hasRow) {
                        value = countStatement.getLong(0);
                    }
                    count = (int) value;
                }
                finally {
                    // The statement is closed in finally, so a failing step or getLong still
                    // releases it.
                    countStatement.close();
                }
                return count;
            case 2:
                char charValue = (Character) object;
                // Only 't' or 'T' yields true, and every other character yields false.
                return charValue == 't' || charValue == 'T';
            case 4:
                return ((com.bbflight.background_downloader.TaskStatusUpdate) object).task.taskId;
        }
        throw new NoSuchElementException("Collection contains no element matching the predicate.");
    }
}
