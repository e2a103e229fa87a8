package logutil;

import android.util.Log;

/** Log helper that the compiler made: logs the prefix and the message as an error. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }
}
