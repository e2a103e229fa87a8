package app.channels;

import android.util.Log;

import app.tasks.StreamFallback;

import java.io.IOException;

/** Política de reintentos de carga: casos especiales para 403 y 404/410. */
public final class XtreamRetryPolicy extends I0.i_2 {

    /**
     * Volatile, so a write from another thread is seen by the thread calling a() without locking.
     */
    public volatile f6.a_2<R5.w_2> fallbackHandler;

    public XtreamRetryPolicy(StreamFallback fallbackHandler) {
        this.fallbackHandler = fallbackHandler;
    }

    /**
     * Returns the retry delay in ms, or TIME_UNSET to stop. With a handler a 403 waits 2000 ms on
     * attempts 1 to 20; without one only attempt 1 waits 1000 ms.
     */
    @Override
    public final long a(I0.j.c_2 loadErrorInfo) {
        IOException exception = loadErrorInfo.a;

        // Solo el primer intento registra la cadena de causas, con la URL saneada
        if (loadErrorInfo.b == 1) {
            f6.a_2 seed = () -> exception;
            f6.l_2 next = cause -> ((Throwable) cause).getCause();
            n6.c_2 causes = new n6.c_2<>(seed, next);
            String str = n6.g_2.G((Object) causes instanceof n6.b_2 ? ((n6.b_2) (Object) causes).a() : new n6.k_2<>(causes),
                    " ← ", new WorkDatabaseQuery(0), 30);
            // Sanitizar URL antes de loggear
            str = str.replaceAll("(live|movie|series|play|hls|hlsr|auth)/[^\\s\"]+", "$1/***");
            // Example: "username=u1&x=1" is logged as "username=***&x=1".
            str = str.replaceAll("(username|password|token)=[^&\\s\"]+", "$1=***");
            Log.w("XtreamPolicy", "⚠️ Fallo de carga: " + str);
        }

        if (exception instanceof m0.q_2) {
            int responseCode = ((m0.q_2) exception).r;
            if (responseCode == 403) {
                f6.a_2<R5.w_2> fallbackHandler = this.fallbackHandler;
                if (fallbackHandler != null) {
                    // Runs on every 403, including the attempt after which retries stop.
                    fallbackHandler.b();
                    int attempt = loadErrorInfo.b;
                    if (attempt <= 20) {
                        if (attempt == 1) Log.w("XtreamPolicy", "🔁 403 del panel — modo paciente (¿blip o token muerto? el buffer decide)");
                        return 2000L;
                    }
                } else {
                    if (loadErrorInfo.b <= 1) {
                        Log.w("XtreamPolicy", "🔁 403 — un reintento de cortesía y fallback");
                        return 1000L;
                    }
                }
                // Reintentos agotados: no se vuelve a intentar.
                return -9223372036854775807L;  // C.TIME_UNSET
            }

            if (responseCode == 404 || responseCode == 410) {
                // 404 and 410 wait 800 ms on attempts 1 to 3, then stop.
                if (loadErrorInfo.b <= 3) return 800L;
                return -9223372036854775807L;  // C.TIME_UNSET
            }
        }

        // Other exceptions and status codes use the parent policy.
        return super.a(loadErrorInfo);
    }

    @Override
    public final int b(int i) {
        return (i != 4) ? 8 : 24;
    }
}
