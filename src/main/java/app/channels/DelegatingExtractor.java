package app.channels;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.ts.TsExtractor;
import kotlin.jvm.internal.Intrinsics;
import app.cast.LockedFileWrapper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Extractor that forwards every call to a delegate. The output is wrapped on init
 * so that the per-track state kept by the wrapper can be reset on seek.
 */
public final class DelegatingExtractor implements Extractor {
    /**
     * Set on each init to the newest wrapper, and null until init has run.
     */
    public LockedFileWrapper trackOutput;
    public final TsExtractor delegate;
    public final Object lock;

    public DelegatingExtractor(TsExtractor delegate, Object lock) {
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        this.delegate = delegate;
        this.lock = lock;
    }

    @Override
    public final void seek(long position, long timeUs) {
        // The empty block only waits for any thread currently holding lock and gives memory
        // visibility on entry.
        synchronized (this.lock) {
        }
        LockedFileWrapper wrapper = this.trackOutput;
        // A seek before init skips the reset and only forwards to the delegate.
        if (wrapper != null) {
            // Every element of wrapper.state must be a FieldPairingOutput, or the cast inside the loop
            // throws.
            for (FieldPairingOutput track : (ArrayList<FieldPairingOutput>) wrapper.state) {
                // Per-track pairing restarts from zero after a seek, so samples from before the seek
                // do not carry over.
                track.pendingField = false;
                track.pendingStart = 0L;
                track.pendingEnd = 0L;
            }
        }
        // Track state is reset before the delegate seeks, so the delegate never writes into stale
        // state.
        this.delegate.seek(position, timeUs);
    }

    @Override
    public final Extractor getUnderlyingImplementation() {
        this.delegate.getClass();
        return this.delegate;
    }

    @Override
    public final void init(ExtractorOutput output) {
        Intrinsics.checkNotNullParameter(output, "output");
        // The delegate writes through the wrapper, never the raw output, so seek can reach its
        // per-track state.
        LockedFileWrapper wrapper = new LockedFileWrapper(output);
        this.trackOutput = wrapper;
        this.delegate.init(wrapper);
    }

    @Override
    public final int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        Intrinsics.checkNotNullParameter(input, "input");
        Intrinsics.checkNotNullParameter(seekPosition, "seekPosition");
        return this.delegate.read(input, seekPosition);
    }

    @Override
    public final boolean sniff(ExtractorInput input) throws IOException {
        return this.delegate.sniff(input);
    }

    @Override
    public final void release() {
        this.delegate.release();
    }
}
