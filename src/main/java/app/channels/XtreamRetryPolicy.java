package app.channels;

import android.util.Log;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.io.IOException;

/** Política de reintentos de carga: casos especiales para 403 y 404/410. */
public final class XtreamRetryPolicy extends DefaultLoadErrorHandlingPolicy {

    /**
     * Volatile, so a write from another thread is seen by the thread calling getRetryDelayMsFor() without locking.
     */
    public volatile Function0<Unit> fallbackHandler;

    /** Eslabones de la cadena de causas que se registran como máximo. */
    private static final int MAX_LOGGED_CAUSES = 8;

    public XtreamRetryPolicy(Function0<Unit> fallbackHandler) {
        this.fallbackHandler = fallbackHandler;
    }

    /**
     * Returns the retry delay in ms, or TIME_UNSET to stop. With a handler a 403 waits 2000 ms on
     * attempts 1 to 20; without one only attempt 1 waits 1000 ms.
     */
    @Override
    public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;

        // Solo el primer intento registra la cadena de causas, con la URL saneada
        if (loadErrorInfo.errorCount == 1) {
            Function0 seed = () -> exception;
            Function1 next = cause -> ((Throwable) cause).getCause();
            Sequence causes = SequencesKt.<Throwable>generateSequence(seed, next);
            // At most MAX_LOGGED_CAUSES links, so a cause chain that loops back cannot run forever.
            String causeChain = SequencesKt.joinToString(SequencesKt.take(causes, MAX_LOGGED_CAUSES),
                    " ← ", "", "", -1, "...", new WorkDatabaseQuery(0));
            // Sanitizar URL antes de loggear
            causeChain = causeChain.replaceAll("(live|movie|series|play|hls|hlsr|auth)/[^\\s\"]+", "$1/***");
            // Example: "username=u1&x=1" is logged as "username=***&x=1".
            causeChain = causeChain.replaceAll("(username|password|token)=[^&\\s\"]+", "$1=***");
            Log.w("XtreamPolicy", "⚠️ Fallo de carga: " + causeChain);
        }

        if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
            int responseCode = ((HttpDataSource.InvalidResponseCodeException) exception).responseCode;
            if (responseCode == 403) {
                Function0<Unit> fallbackHandler = this.fallbackHandler;
                if (fallbackHandler != null) {
                    // Runs on every 403, including the attempt after which retries stop.
                    fallbackHandler.invoke();
                    int attempt = loadErrorInfo.errorCount;
                    if (attempt <= 20) {
                        if (attempt == 1) Log.w("XtreamPolicy", "🔁 403 del panel — modo paciente (¿blip o token muerto? el buffer decide)");
                        return 2000L;
                    }
                } else {
                    if (loadErrorInfo.errorCount <= 1) {
                        Log.w("XtreamPolicy", "🔁 403 — un reintento de cortesía y fallback");
                        return 1000L;
                    }
                }
                // Reintentos agotados: no se vuelve a intentar.
                return -9223372036854775807L;  // C.TIME_UNSET
            }

            if (responseCode == 404 || responseCode == 410) {
                // 404 and 410 wait 800 ms on attempts 1 to 3, then stop.
                if (loadErrorInfo.errorCount <= 3) return 800L;
                return -9223372036854775807L;  // C.TIME_UNSET
            }
        }

        // Other exceptions and status codes use the parent policy.
        return super.getRetryDelayMsFor(loadErrorInfo);
    }

    @Override
    public final int getMinimumLoadableRetryCount(int dataType) {
        return (dataType != 4) ? 8 : 24;
    }
}
