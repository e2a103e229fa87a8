package app.channels;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/**
 * Control de carga con umbrales propios para empezar a reproducir y un tope para seguir cargando.
 */
public final class ThresholdBuffer extends DefaultLoadControl {

    /** Búfer mínimo para empezar a reproducir. */
    public volatile long normalThreshold;

    /** Búfer mínimo para empezar a reproducir cuando {@code info.rebuffering} está activo. */
    public volatile long flaggedThreshold;

    /** Solo se sigue cargando mientras {@code info.bufferedDurationUs} esté por debajo de este valor. */
    public volatile long upperLimit;

    public ThresholdBuffer(
            DefaultAllocator allocator,
            int minBuffer,
            int maxBuffer,
            int bufferForPlayback,
            int bufferForPlaybackAfterRebuffer,
            int targetBufferBytes,
            boolean prioritizeTimeOverSizeThresholds,
            int backBufferMs,
            boolean retainBackBufferFromKeyframe
    ) {
        super(
                allocator,
                minBuffer,
                maxBuffer,
                bufferForPlayback,
                bufferForPlaybackAfterRebuffer,
                targetBufferBytes,
                prioritizeTimeOverSizeThresholds,
                backBufferMs,
                retainBackBufferFromKeyframe
        );
    }

    @Override
    public boolean shouldStartPlayback(LoadControl.Parameters info) {
        long threshold = info.rebuffering ? flaggedThreshold : normalThreshold;
        long latency = info.targetLiveOffsetUs;
        if (latency != -9223372036854775807L) {
            threshold = Math.min(threshold, latency / 2);
        }
        long buffered = Util.getPlayoutDurationForMediaDuration(info.bufferedDurationUs, info.playbackSpeed);
        return threshold <= 0 || buffered >= threshold;
    }

    @Override
    public boolean shouldContinueLoading(LoadControl.Parameters info) {
        return super.shouldContinueLoading(info) && info.bufferedDurationUs < upperLimit;
    }
}
