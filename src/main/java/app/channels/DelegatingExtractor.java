package app.channels;

import containers.ContainerExtractor;
import extraction.ExtractionInput;
import extraction.ExtractionOutput;
import extraction.MediaExtractor;
import extraction.SeekPosition;
import lang.Checks;
import locks.ExtractorLock;
import mediaerrors.MediaException;
import app.cast.LockedFileWrapper;

import java.util.ArrayList;

/**
 * Extractor that forwards every call to a delegate. The output is wrapped on init
 * so that the per-track state kept by the wrapper can be reset on seek.
 */
public final class DelegatingExtractor implements MediaExtractor {
    /**
     * Set on each init to the newest wrapper, and null until init has run.
     */
    public LockedFileWrapper trackOutput;
    public final ContainerExtractor delegate;
    public final ExtractorLock lock;

    public DelegatingExtractor(ContainerExtractor delegate, ExtractorLock lock) {
        Checks.checkParameterNotNull(delegate, "delegate");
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
            // Every element of wrapper.state must be a TrackState, or the cast inside the loop
            // throws.
            for (TrackState track : (ArrayList<TrackState>) wrapper.state) {
                // Per-track timing restarts from zero after a seek, so times from before the seek
                // do not carry over.
                track.started = false;
                track.startTime = 0L;
                track.lastTime = 0L;
            }
        }
        // Track state is reset before the delegate seeks, so the delegate never writes into stale
        // state.
        this.delegate.seek(position, timeUs);
    }

    @Override
    public final MediaExtractor underlying() {
        this.delegate.getClass();
        return this.delegate;
    }

    @Override
    public final void init(ExtractionOutput output) {
        Checks.checkParameterNotNull(output, "output");
        // The delegate writes through the wrapper, never the raw output, so seek can reach its
        // per-track state.
        LockedFileWrapper wrapper = new LockedFileWrapper(output);
        this.trackOutput = wrapper;
        this.delegate.init(wrapper);
    }

    @Override
    public final int read(ExtractionInput input, SeekPosition seekPosition) throws MediaException {
        Checks.checkParameterNotNull(input, "input");
        Checks.checkParameterNotNull(seekPosition, "seekPosition");
        return this.delegate.read(input, seekPosition);
    }

    @Override
    public final boolean sniff(ExtractionInput input) {
        return this.delegate.sniff(input);
    }

    @Override
    public final void release() {
        this.delegate.getClass();
    }
}
