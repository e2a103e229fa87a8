package app.channels;

/**
 * Control de carga con umbrales propios para empezar a reproducir y un tope para seguir cargando.
 */
public final class ThresholdBuffer extends androidx.media3.exoplayer.b_2 {

    /** Búfer mínimo para empezar a reproducir. */
    public volatile long normalThreshold;

    /** Búfer mínimo para empezar a reproducir cuando {@code info.f} está activo. */
    public volatile long flaggedThreshold;

    /** Solo se sigue cargando mientras {@code info.d} esté por debajo de este valor. */
    public volatile long upperLimit;

    public ThresholdBuffer(
            I0.f_2 allocator,
            int minBuffer,
            int maxBuffer,
            int bufferForPlayback,
            int bufferForPlaybackAfterRebuffer,
            int targetBufferBytes,
            int backBufferMs,
            int extraBuffer,
            int extraLimit,
            boolean allowFastPath
    ) {
        super(
                allocator,
                minBuffer,
                maxBuffer,
                bufferForPlayback,
                bufferForPlaybackAfterRebuffer,
                targetBufferBytes,
                backBufferMs,
                extraBuffer,
                extraLimit,
                allowFastPath
        );
    }

    @Override
    public boolean a(androidx.media3.exoplayer.e_2.a_2 info) {
        long threshold = info.f ? flaggedThreshold : normalThreshold;
        long latency = info.g;
        if (latency != -9223372036854775807L) {
            threshold = Math.min(threshold, latency / 2);
        }
        long buffered = k0.F_2.D(info.d, info.e);
        return threshold <= 0 || buffered >= threshold;
    }

    @Override
    public boolean e(androidx.media3.exoplayer.e_2.a_2 info) {
        return super.e(info) && info.d < upperLimit;
    }
}
