/*
 * Listens to Media3 analytics events for one player and mostly logs them. Sink errors that are not
 * discontinuities are only logged. For each UnexpectedDiscontinuityException the listener measures
 * the expected-minus-actual jump, tracks runs of similar jumps, and throttles the logging. Jumps
 * between 0.2 s and just under 10 s are timed in a five-second sliding window, and six in that
 * window fire the rescue callback. rescueTriggered is set before the callback runs and is never
 * reset here, so the rescue fires at most once per instance.
 */
package app.channels;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function0;

import collections.ArrayText;

import transforms.CaseFunction;

public final class AudioSinkMonitor implements AnalyticsListener {

    public final String tag;
    public final Function0<Unit> rescueCallback;

    public int errorCount = 0;

    public long lastJumpMs = 0;

    /**
     * Counts consecutive discontinuities whose diff lies within 5000 µs of the previous one and
     * resets to 0 otherwise. It only feeds the log line.
     */
    public int repeatedJumpCount = 0;

    /**
     * elapsedRealtime of the first sink error of any kind. Zero means no error has arrived yet.
     */
    public long firstErrorTime = 0;
    public long lastLogTime = 0;

    /**
     * Holds arrival times, in elapsedRealtime ms, of the in-range jumps seen in the last five
     * seconds, oldest first.
     */
    public final ArrayDeque<Long> recentErrorTimes = new ArrayDeque<>();

    public boolean rescueTriggered = false;

    /**
     * Encoding of the most recently initialized AudioTrack, overwritten on each initialization.
     */
    public int encoding = 0;

    private static final long ERROR_LOG_INTERVAL = 3; // Always log the first 3 errors
    private static final long LOG_FORCE_INTERVAL = 10000; // Force log every 10s

    public AudioSinkMonitor(String tag, Function0<Unit> onRescueNeeded) {
        this.tag = tag;
        this.rescueCallback = onRescueNeeded;
    }

    @Override
    public void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception error) {
        long nowMs = SystemClock.elapsedRealtime();
        // Every sink error is counted, including non-discontinuity ones, so those also use up the
        // first three always-logged slots.
        errorCount++;

        if (firstErrorTime == 0) firstErrorTime = nowMs;

        // Audio sink discontinuity exception
        AudioSink.UnexpectedDiscontinuityException discontinuity = (error instanceof AudioSink.UnexpectedDiscontinuityException) ? (AudioSink.UnexpectedDiscontinuityException) error : null;

        if (discontinuity == null) {
            // Non-discontinuity sink errors
            Log.w(tag, "🔊 Audio sink error #" + errorCount + ": " + error);
            return;
        }

        // Both values are presentation times in microseconds, and diff is positive when the audio
        // arrived earlier than expected. jumpMs truncates toward zero: a diff of 250,700 µs gives
        // 250 ms.
        long expected = discontinuity.expectedPresentationTimeUs;
        long actual = discontinuity.actualPresentationTimeUs;
        long diff = expected - actual;
        long jumpMs = diff / 1000;

        // The tolerance is 5000 µs, so two jumps count as the same if they differ by less than 5
        // ms. The first discontinuity is compared with the initial 0.
        if (Math.abs(diff - lastJumpMs) < 5000) {
            repeatedJumpCount++;
        } else {
            repeatedJumpCount = 0;
        }
        lastJumpMs = diff;

        // Errors 1 to 3 are always logged. After that, an error is logged only if more than 10,000
        // ms have passed since the last logged one.
        boolean shouldLog = errorCount <= ERROR_LOG_INTERVAL
                           || (nowMs - lastLogTime) > LOG_FORCE_INTERVAL;

        if (shouldLog) {
            lastLogTime = nowMs;
            long totalMs = nowMs - firstErrorTime;
            long totalSec = totalMs / 1000;

            Log.w(tag, "🔊 Sink discontinuity #" + errorCount
                + ": salto=" + jumpMs + "ms"
                + " (expected=" + expected + " got=" + actual + ")"
                + " racha mismo salto=" + repeatedJumpCount
                + " · " + errorCount + " errores en " + totalSec + "s");
        }

        if (!rescueTriggered) {
            long absDiff = Math.abs(diff);

            // The range check is on the absolute value, so forward and backward jumps both count.
            // A 150 ms or 12 s jump is ignored by the window.
            boolean isMicro = absDiff >= 200_000L && absDiff < 10_000_000L;
            if (isMicro) {
                // The new time is added before pruning, and entries more than 5000 ms older than
                // now are dropped. Example: jumps at 0, 1, 2, 3, 4 and 4.5 s leave six entries, so
                // the rescue fires.
                recentErrorTimes.addLast(nowMs);
                // Limpiar timestamps viejos (>5 segundos)
                while (!recentErrorTimes.isEmpty()
                       && nowMs - recentErrorTimes.first() > 5000) {
                    recentErrorTimes.removeFirst();
                }
                if (recentErrorTimes.size() >= 6) {  // 6+ micro-discontinuidades en 5 segundos
                    rescueTriggered = true; // solo una vez
                    Log.w(tag, "🔊 Patrón periódico: " + recentErrorTimes.size()
                        + " discontinuidades pequeñas en 5s (salto típico "
                        + jumpMs + "ms) → rescate de audio");
                    // A throwing callback is only logged. Because rescueTriggered is already true,
                    // it is not retried.
                    try {
                        rescueCallback.invoke();
                    } catch (Exception e) {
                        Log.e(tag, "🔊 Rescate de audio falló: " + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onAudioTrackInitialized(AnalyticsListener.EventTime eventTime, AudioSink.AudioTrackConfig audioTrackConfig) {
        this.encoding = audioTrackConfig.encoding;
        Log.i(tag, "🔊 AudioTrack: encoding=" + audioTrackConfig.encoding
            + " sr=" + audioTrackConfig.sampleRate
            + " channelConfig=" + audioTrackConfig.channelConfig
            + " buffer=" + audioTrackConfig.bufferSize + "B"
            + " tunneling=" + audioTrackConfig.tunneling
            + " offload=" + audioTrackConfig.offload);
    }

    @Override
    public void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializationDurationMs) {
        Log.i(tag, "🔊 Audio decoder: " + decoderName
            + " (init " + initializationDurationMs + "ms)");
    }

    @Override
    public void onAudioUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize,
                  long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.w(tag, "🔊 Audio underrun: buffer=" + bufferSize + "B/"
            + bufferSizeMs + "ms, sin datos desde "
            + elapsedSinceLastFeedMs + "ms");
    }

    @Override
    public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime,
                  Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        // The first initialization-data entry, when present, is formatted by ArrayText.joinToText
        // with no separator, CaseFunction(2) and a limit argument of 30. An empty list logs "-".
        byte[] csd0 = format.initializationData.isEmpty() ? null : format.initializationData.get(0);
        String csd0Hex = csd0 == null ? "-" : ArrayText.joinToText(
            csd0, "", new CaseFunction(2), 30);
        Log.i(tag, "🔊 Audio input: mime=" + format.sampleMimeType
            + " codecs=" + format.codecs
            + " sr=" + format.sampleRate
            + " ch=" + format.channelCount
            + " pcm=" + format.pcmEncoding
            + " bitrate=" + format.bitrate
            + " lang=" + format.language
            + " id=" + format.id
            + " asc=" + csd0Hex);
    }
}
