package app.channels;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.audio.AudioSink;

/**
 * Counts sink errors and calls rescueCallback at most once per instance when small discontinuities
 * keep recurring.
 */
public final class AudioSinkMonitor implements p0.b_2 {

    public final String tag;
    public final f6.a_2<R5.w_2> rescueCallback;

    public int errorCount = 0;

    public long lastJumpMs = 0;

    public int repeatedJumpCount = 0;

    public long firstErrorTime = 0;
    public long lastLogTime = 0;

    public final S5.h_2<Long> recentErrorTimes = new S5.h_2<>();

    public boolean rescueTriggered = false;

    public int encoding = 0;

    private static final long ERROR_LOG_INTERVAL = 3; // Always log the first 3 errors
    private static final long LOG_FORCE_INTERVAL = 10000; // Force log every 10s

    public AudioSinkMonitor(String tag, f6.a_2<R5.w_2> onRescueNeeded) {
        this.tag = tag;
        this.rescueCallback = onRescueNeeded;
    }

    @Override
    public void i(p0.b_2.a_2 eventTime, Exception error) {
        long nowMs = SystemClock.elapsedRealtime();
        errorCount++;

        // 0 means no error yet. After the first error this stays fixed as the start of the span
        // shown in the log.
        if (firstErrorTime == 0) firstErrorTime = nowMs;

        // Audio sink discontinuity exception
        AudioSink.e_2 discontinuity = (error instanceof AudioSink.e_2) ? (AudioSink.e_2) error : null;

        if (discontinuity == null) {
            // Non-discontinuity sink errors
            Log.w(tag, "🔊 Audio sink error #" + errorCount + ": " + error);
            return;
        }

        long expected = discontinuity.p;
        long actual = discontinuity.o;
        long diff = expected - actual;
        long iMs = diff / 1000;

        // A diff within 5000 of the previous one counts as the same jump. lastJumpMs holds the raw
        // diff, not diff / 1000.
        if (Math.abs(diff - lastJumpMs) < 5000) {
            repeatedJumpCount++;
        } else {
            repeatedJumpCount = 0;
        }
        lastJumpMs = diff;

        // The first three errors are always logged. After that, a line is logged only when more
        // than 10,000 ms have passed since the last one.
        boolean shouldLog = errorCount <= ERROR_LOG_INTERVAL
                           || (nowMs - lastLogTime) > LOG_FORCE_INTERVAL;

        if (shouldLog) {
            lastLogTime = nowMs;
            long totalMs = nowMs - firstErrorTime;
            long totalSec = totalMs / 1000;

            Log.w(tag, "🔊 Sink discontinuity #" + errorCount
                + ": salto=" + iMs + "ms"
                + " (expected=" + expected + " got=" + actual + ")"
                + " racha mismo salto=" + repeatedJumpCount
                + " · " + errorCount + " errores en " + totalSec + "s");
        }

        if (!rescueTriggered) {
            long absDiff = Math.abs(diff);

            // Only diffs from 200,000 up to but excluding 10,000,000 enter the window; the log
            // shows these as 200 to 9,999 ms. Other diffs neither add to the window nor prune it.
            boolean isMicro = absDiff >= 200_000L && absDiff < 10_000_000L;
            if (isMicro) {
                recentErrorTimes.addLast(nowMs);
                // Limpiar timestamps viejos (>5 segundos)
                while (!recentErrorTimes.isEmpty()
                       && nowMs - recentErrorTimes.first() > 5000) {
                    recentErrorTimes.removeFirst();
                }
                if (recentErrorTimes.q >= 6) {  // 6+ micro-discontinuidades en 5 segundos
                    rescueTriggered = true; // solo una vez
                    Log.w(tag, "🔊 Patrón periódico: " + recentErrorTimes.q
                        + " discontinuidades pequeñas en 5s (salto típico "
                        + iMs + "ms) → rescate de audio");
                    // The flag is set before the call, so a throwing callback is only logged and
                    // never retried.
                    try {
                        rescueCallback.b();
                    } catch (Exception e) {
                        Log.e(tag, "🔊 Rescate de audio falló: " + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void k(p0.b_2.a_2 eventTime, AudioSink.a_2 audioTrackConfig) {
        // This keeps the encoding of the latest reported config and is overwritten on every new
        // one.
        this.encoding = audioTrackConfig.a;
        Log.i(tag, "🔊 AudioTrack: encoding=" + audioTrackConfig.a
            + " sr=" + audioTrackConfig.b
            + " channelConfig=" + audioTrackConfig.c
            + " buffer=" + audioTrackConfig.f + "B"
            + " tunneling=" + audioTrackConfig.d
            + " offload=" + audioTrackConfig.e);
    }

    @Override
    public void b(p0.b_2.a_2 eventTime, String decoderName, long initializationDurationMs) {
        Log.i(tag, "🔊 Audio decoder: " + decoderName
            + " (init " + initializationDurationMs + "ms)");
    }

    @Override
    public void g(p0.b_2.a_2 eventTime, int bufferSize,
                  long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.w(tag, "🔊 Audio underrun: buffer=" + bufferSize + "B/"
            + bufferSizeMs + "ms, sin datos desde "
            + elapsedSinceLastFeedMs + "ms");
    }

    @Override
    public void h(p0.b_2.a_2 eventTime,
                  Format format) {
        // Only the first initialization-data entry is logged, and "-" when there is none.
        byte[] csd0 = format.q.isEmpty() ? null : format.q.get(0);
        String csd0Hex = csd0 == null ? "-" : S5.k_2.l(
            csd0, "", new B1.B_2(1), 30);
        Log.i(tag, "🔊 Audio input: mime=" + format.n
            + " codecs=" + format.k
            + " sr=" + format.G
            + " ch=" + format.F
            + " pcm=" + format.H
            + " bitrate=" + format.j
            + " lang=" + format.d
            + " id=" + format.a
            + " asc=" + csd0Hex);
    }
}
