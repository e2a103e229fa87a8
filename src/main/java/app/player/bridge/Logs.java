package app.player.bridge;

import android.util.Log;

/** Log helper that the compiler made: logs the prefix and the message as an error. */
public final class Logs {
    private Logs() {
    }

    public static void error(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }
}
