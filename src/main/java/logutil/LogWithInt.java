package logutil;

import android.util.Log;

/** Log helper that the compiler made: logs the message followed by the number. */
public final class LogWithInt {
    private LogWithInt() {
    }

    public static void print(int value, String message, String tag) {
        Log.d(tag, message + value);
    }
}
