package logutil;

import android.util.Log;

/** Log helper that the compiler made: logs the message followed by the text. */
public final class LogWithText {
    private LogWithText() {
    }

    public static void print(String message, String value, String tag) {
        Log.w(tag, message + value);
    }
}
