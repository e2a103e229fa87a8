package app.channels;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.text.StringsKt;

/**
 * Memoria por canal de los streams que se sirven solo como .ts, guardada en SharedPreferences
 * con la hora en que se recordó cada canal.
 */
public final class StreamFormatMemory {

    private static final String PREFS_NAME = "velvino_stream_format";
    private static final String TAG = "StreamFormatMemory";

    /** Esquema actual: si la memoria guardada tiene otro, se purga entera. */
    private static final long SCHEMA_VERSION = 2;

    /** Clave interna donde se guarda la versión del esquema. */
    private static final String SCHEMA_KEY = "__schema_v";

    /** Tope de entradas guardadas: al alcanzarlo se vacía la memoria. */
    private static final int MAX_ENTRIES = 400;

    public static SharedPreferences prefs(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getLong(SCHEMA_KEY, 1) != SCHEMA_VERSION) {
            // Esquema anterior o sin versión: se descarta entera.
            prefs.edit().clear().putLong(SCHEMA_KEY, SCHEMA_VERSION).apply();
            Log.i(TAG, "\uD83E\uDDF9 Memoria de formato purgada (esquema v" + SCHEMA_VERSION + ")");
        }
        return prefs;
    }

    /**
     * Clave de canal: la URL sin parámetros, hasta el último punto ({@code lastIndexOf}). Null para
     * URLs locales (127.0.0.1 / localhost) o si no queda nada.
     */
    public static String extractChannelKey(String url) {
        if (StringsKt.contains(url, "127.0.0.1", false) || StringsKt.contains(url, "localhost", false)) return null;
        String path = StringsKt.substringBefore(url, '?', url);
        int dot = StringsKt.lastIndexOf(path, '.', path.length() - 1, false);
        String result;
        if (dot == -1) {
            result = "";
        } else {
            result = path.substring(0, dot);
        }
        if (result.isEmpty()) return null;
        return result;
    }

    /** Recuerda que el canal se sirve solo como .ts. */
    public static void rememberTsOnly(Context context, String url) {
        String key = extractChannelKey(url);
        if (key == null) return;
        try {
            SharedPreferences prefs = prefs(context);
            if (prefs.getAll().size() >= MAX_ENTRIES) {
                prefs.edit().clear().putLong(SCHEMA_KEY, SCHEMA_VERSION).apply();
            }
            prefs.edit().putLong(key, System.currentTimeMillis()).apply();
            Log.i(TAG, "\uD83D\uDCDD Canal recordado como .ts-only (7 días)");
        } catch (Exception e) {
            Log.w(TAG, "No se pudo guardar la preferencia: " + e.getMessage());
        }
    }

    /** Borra la preferencia .ts-only del canal. */
    public static void forgetTsOnly(Context context, String url) {
        String key = extractChannelKey(url);
        if (key == null) return;
        try {
            prefs(context).edit().remove(key).apply();
            Log.i(TAG, "\uD83D\uDDD1\uFE0F Preferencia .ts-only borrada (el .ts falló)");
        } catch (Exception ignored) {}
    }
}
