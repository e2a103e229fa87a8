package text;

import android.util.Log;

/** String and log helpers that the compiler made for the error paths. */
public final class ErrorFormatter {
    private ErrorFormatter() {
    }

    public static String causeDescription(String prefix, Object cause, String middle, String stackTrace) {
        return prefix + cause + middle + stackTrace;
    }

    public static void logFailure(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }
}
