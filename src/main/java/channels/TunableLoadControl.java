package channels;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/**
 * LoadControl cuyos umbrales de buffer se pueden cambiar en caliente (perfil de buffer del
 * reproductor inline). Todos los valores van en microsegundos. Sigue la lógica de
 * DefaultLoadControl: carga hasta minBufferUs siempre, sigue cargando hasta maxBufferUs, y empieza
 * a reproducir con startBufferUs (o resumeBufferUs tras un rebuffer).
 */
public final class TunableLoadControl implements LoadControl {
    /** Tope de memoria del buffer: 64 MiB. */
    private static final int TARGET_BUFFER_BYTES = 64 * 1024 * 1024;

    public volatile long minBufferUs;
    public volatile long maxBufferUs;
    public volatile long startBufferUs;
    public volatile long resumeBufferUs;

    private final DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
    private boolean isLoading;

    public TunableLoadControl(long minBufferUs, long maxBufferUs, long startBufferUs, long resumeBufferUs) {
        this.minBufferUs = minBufferUs;
        this.maxBufferUs = maxBufferUs;
        this.startBufferUs = startBufferUs;
        this.resumeBufferUs = resumeBufferUs;
    }

    @Override
    public void onPrepared() {
        reset();
    }

    @Override
    public void onStopped() {
        reset();
    }

    @Override
    public void onReleased() {
        reset();
    }

    private void reset() {
        isLoading = false;
        allocator.reset();
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    /** Los umbrales no dependen de las pistas elegidas. */
    @Override
    public void onTracksSelected(LoadControl.Parameters parameters, TrackGroupArray trackGroups,
                                 ExoTrackSelection[] trackSelections) {
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups,
                                 ExoTrackSelection[] trackSelections) {
    }

    /** Sin buffer hacia atrás: lo ya reproducido se descarta. */
    @Override
    public long getBackBufferDurationUs() {
        return 0L;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    @Override
    public boolean shouldContinueLoading(LoadControl.Parameters parameters) {
        long maxUs = Math.max(maxBufferUs, 0);
        long minUs = Math.min(minBufferUs, maxUs);
        if (parameters.playbackSpeed > 1f) {
            minUs = Math.min(Util.getMediaDurationForPlayoutDuration(minUs, parameters.playbackSpeed), maxUs);
        }
        // Como DefaultLoadControl: nunca menos de 500 ms de colchón.
        minUs = Math.max(minUs, 500_000L);
        boolean targetReached = allocator.getTotalBytesAllocated() >= TARGET_BUFFER_BYTES;
        if (parameters.bufferedDurationUs < minUs) {
            isLoading = !targetReached;
        } else if (parameters.bufferedDurationUs >= maxUs || targetReached) {
            isLoading = false;
        }
        return isLoading;
    }

    @Override
    public boolean shouldStartPlayback(LoadControl.Parameters parameters) {
        long bufferedUs = Util.getPlayoutDurationForMediaDuration(parameters.bufferedDurationUs, parameters.playbackSpeed);
        long neededUs = parameters.rebuffering ? resumeBufferUs : startBufferUs;
        if (parameters.targetLiveOffsetUs != C.TIME_UNSET) {
            neededUs = Math.min(parameters.targetLiveOffsetUs / 2, neededUs);
        }
        return neededUs <= 0
                || bufferedUs >= neededUs
                || allocator.getTotalBytesAllocated() >= TARGET_BUFFER_BYTES;
    }
}
