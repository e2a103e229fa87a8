/*
 * Keeps a per-channel flag with a timestamp in a private SharedPreferences file, valid for seven
 * days. toChannelKey turns a stream URL into the key. remember stores the current time as a
 * positive value and markTerminal stores it negated, so one key holds one of the two states and
 * the latest write wins. isRemembered and isTerminalMarked read the sign, check the age against
 * EXPIRATION_MS and delete an expired key when they read it. Every access goes through prefs,
 * which wipes the file whenever the stored schema number differs from SCHEMA_VERSION.
 */
package app.channels;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.text.StringsKt;

public final class AudioDecoderMemory {
    private static final String PREFS_NAME = "velvino_audio_decoder";

    /**
     * Stored in the same file as the channel keys, so it counts toward MAX_ENTRIES and has to be
     * written again after every clear.
     */
    private static final String SCHEMA_KEY = "__schema_v";

    private static final int SCHEMA_VERSION = 1;

    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    private static final long EXPIRATION_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * There is no per-entry eviction. When the file reaches this size, including the schema key,
     * remember wipes every channel at once.
     */
    private static final int MAX_ENTRIES = 400;

    /**
     * A missing schema key reads as 0, which differs from SCHEMA_VERSION, so a fresh file is also
     * cleared once and then stamped. Raising SCHEMA_VERSION purges all stored channels on the next
     * access.
     */
    public static SharedPreferences prefs(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp.getLong(SCHEMA_KEY, 0) != SCHEMA_VERSION) {
            sp.edit().clear().putLong(SCHEMA_KEY, SCHEMA_VERSION).apply();
            Log.i("AudioDecoderMemory", "🧹 Memoria de decoder de audio purgada (esquema v1)");
        }
        return sp;
    }

    public static String toChannelKey(String url) {
        if (StringsKt.isBlank(url)
            || StringsKt.contains(url, "127.0.0.1", false) || StringsKt.contains(url, "localhost", false)) {
            return null;
        }

        String clean = StringsKt.substringBefore(url, '?', url);
        int dotIndex = StringsKt.lastIndexOf(clean, '.', clean.length() - 1, false);
        int slashIndex = StringsKt.lastIndexOf(clean, '/', clean.length() - 1, false);

        // The cut applies only when dotIndex is greater than slashIndex. The result is null rather than an empty
        // string.
        if (dotIndex > slashIndex) { // hay extensión de archivo (por ejemplo .ts)
            clean = clean.substring(0, dotIndex);
        }
        return !clean.isEmpty() ? clean : null;
    }

    /**
     * A remember stamp is positive, so it overwrites any terminal mark stored under the same key.
     */
    public static void remember(Context context, String url) {
        String key = toChannelKey(url);
        if (key == null) return;
        try {
            SharedPreferences sp = prefs(context);

            // The size check runs before the new key is written. The 400th write therefore clears
            // the store first, and the file ends up holding only the schema key and this channel.
            if (sp.getAll().size() >= MAX_ENTRIES) {
                sp.edit().clear().putLong(SCHEMA_KEY, SCHEMA_VERSION).apply();
            }
            sp.edit().putLong(key, System.currentTimeMillis()).apply();
            Log.i("AudioDecoderMemory", "📝 Canal recordado como audio-por-FFmpeg (7 días)");
        } catch (Exception e) {
            Log.w("AudioDecoderMemory", "No se pudo guardar la preferencia: " + e.getMessage());
        }
    }

    /**
     * The negated time shares the key with remember, so this replaces a remembered state and a
     * later remember replaces this one.
     */
    public static void markTerminal(Context context, String url) {
        String key = toChannelKey(url);
        if (key == null) return;
        try {
            // Valor negativo = marca TERMINAL (el rescate FFmpeg ya falló en este canal).
            prefs(context).edit().putLong(key, -System.currentTimeMillis()).apply();
            Log.i("AudioDecoderMemory", "📝 Canal marcado como 'FFmpeg no cura' (7 días): sin más rescates");
        } catch (Exception e) {
            Log.w("AudioDecoderMemory", "No se pudo guardar la marca terminal: " + e.getMessage());
        }
    }

    /**
     * Age is now + stamp, because stamp is minus the mark time. Example: marked at T and checked
     * at T + 3 days gives 259,200,000, which is within EXPIRATION_MS, so the result is true. At T
     * + 8 days the key is removed and the result is false. Any read failure also gives false.
     */
    public static boolean isTerminalMarked(Context context, String url) {
        String key = toChannelKey(url);
        if (key == null) return false;
        try {
            SharedPreferences sp = prefs(context);
            long stamp = sp.getLong(key, 0);

            // Zero means no entry. A positive value is a remember stamp, not a terminal mark.
            if (stamp >= 0) return false;
            if (System.currentTimeMillis() + stamp <= EXPIRATION_MS) return true;

            sp.edit().remove(key).apply(); // Expiró
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mirrors isTerminalMarked for positive stamps. Example: saved 6 days ago gives true; saved 8
     * days ago removes the key and gives false.
     */
    public static boolean isRemembered(Context context, String url) {
        String key = toChannelKey(url);
        if (key == null) return false;
        try {
            SharedPreferences sp = prefs(context);
            long guardado = sp.getLong(key, 0);

            if (guardado <= 0) return false; // Nunca se recordó, o terminal
            if (System.currentTimeMillis() - guardado <= EXPIRATION_MS) return true;

            sp.edit().remove(key).apply(); // Expiró
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
