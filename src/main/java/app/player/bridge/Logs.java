package app.player.bridge;

import android.util.Log;

/** Log helpers: an error with a prefix (a helper that the compiler made), and stream URLs masked. */
public final class Logs {
    private Logs() {
    }

    public static void error(String prefix, String message, String tag) {
        Log.e(tag, prefix + message);
    }

    /** A stream URL with its account path and credential parameters masked, as the load-error log masks them. */
    public static String maskUrl(String url) {
        return url == null ? null : url
                .replaceAll("(live|movie|series|play|hls|hlsr|auth)/[^\\s\"]+", "$1/***")
                .replaceAll("(username|password|token)=[^&\\s\"]+", "$1=***");
    }
}
