package textutil;

import android.util.Log;

/** Log helper that the compiler made: logs the prefix and the message as a warning. */
public final class WarningLogger {
    private WarningLogger() {
    }

    public static void log(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }
}
