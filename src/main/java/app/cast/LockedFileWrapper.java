package app.cast;

import extractor.ExtractorSink;
import extractor.SampleOutput;
import extractor.SeekIndex;

import async.CompletionListener;
import async.Deferred;
import async.DeferredSource;

import android.graphics.drawable.BitmapDrawable;

import app.channels.FieldPairingOutput;

import bitmaps.BitmapHolder;
import bitmaps.BitmapWriter;

import helpers.Texts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import castapi.DecoderListener;
import castapi.DecoderTracker;

import encoding.ResourceWriter;
import encoding.WriteOptions;
import encoding.WriteStrategy;

import playback.PlaybackContext;

import pool.BitmapCache;

import remote.PendingCalls;

import resources.ResourceHandle;

/**
 * target and state take a different meaning for each constructor. Each method casts them to the
 * types it expects.
 */
public final class LockedFileWrapper implements ResourceWriter, ExtractorSink, DecoderListener, CompletionListener {
    public final Object target;
    public Object state;

    public LockedFileWrapper(Object target, Object state) {
        this.target = target;
        this.state = state;
    }

    @Override
    public boolean encode(Object obj, File file, WriteOptions options) {
        ResourceHandle resource = (ResourceHandle) obj;
        BitmapHolder bitmap = new BitmapHolder(((BitmapDrawable) resource.get()).getBitmap(), (BitmapCache) this.target);
        return ((BitmapWriter) this.state).encode(bitmap, file, options);
    }

    @Override
    public WriteStrategy getEncodeStrategy(WriteOptions options) {
        // The strategy is always TRANSFORMED, whatever the options.
        return WriteStrategy.TRANSFORMED;
    }

    @Override
    public void onComplete(Deferred task) {
        ((PendingCalls) this.state).pending.remove((DeferredSource) this.target);
    }

    @Override
    public SampleOutput openTrack(int id, int type) {
        // Every track is opened on the delegate. Only type 2 outputs are wrapped and collected in
        // state.
        SampleOutput output = ((ExtractorSink) this.target).openTrack(id, type);
        // Only tracks of type 2 are wrapped and remembered.
        if (type != 2) {
            return output;
        }
        ArrayList arrayList = (ArrayList) this.state;
        SampleOutput sanitizingOutput = new FieldPairingOutput(output);
        arrayList.add(sanitizingOutput);
        return sanitizingOutput;
    }

    @Override
    public void finishTracks() {
        ((ExtractorSink) this.target).finishTracks();
    }

    @Override
    public void setSeekIndex(SeekIndex seekMap) {
        ((ExtractorSink) this.target).setSeekIndex(seekMap);
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long timestampMs, long startMs, long durationMs) {
        DecoderListener listener = (DecoderListener) this.target;
        // A null listener silently skips the callback.
        if (listener != null) {
            listener.onAudioDecoderInitialized(decoderName, timestampMs, startMs, durationMs);
        }
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long timestampMs, int index, PlaybackContext context, long startMs, long durationMs) {
        ((DecoderTracker) this.state).current = null;
        DecoderListener listener = (DecoderListener) this.target;
        if (listener != null) {
            listener.onVideoDecoderInitialized(decoderName, timestampMs, index, context, startMs, durationMs);
        }
    }

    public LockedFileWrapper(DecoderTracker tracker, DecoderListener listener) {
        this.state = tracker;
        this.target = listener;
    }

    public LockedFileWrapper(PendingCalls calls, DeferredSource source) {
        this.target = source;
        this.state = calls;
    }

    public LockedFileWrapper(String filename) {
        // The lock file is the name plus ".lck", so "data.db" becomes "data.db.lck". state stays
        // null until lock succeeds.
        this.target = filename.concat(".lck");
    }

    public LockedFileWrapper(ExtractorSink delegate) {
        this.target = delegate;
        this.state = new ArrayList();
    }

    // Creates missing parent folders and holds an exclusive lock on the file until released.
    public void lock() throws IOException {
        String str = (String) this.target;
        // Once a channel is held, further calls do nothing.
        if ((FileChannel) this.state == null) {
            try {
                File file = new File(str);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                // Opening the stream creates or truncates the file. channel.lock() blocks until
                // the exclusive lock is granted, and the lock lasts until the channel is closed.
                FileChannel channel = new FileOutputStream(file).getChannel();
                this.state = channel;
                if (channel != null) {
                    channel.lock();
                }
            } catch (Throwable th) {
                // On any failure the channel is closed and state is reset, so a later call can
                // retry.
                FileChannel fileChannel = (FileChannel) this.state;
                if (fileChannel != null) {
                    fileChannel.close();
                }
                this.state = null;
                throw new IllegalStateException(Texts.concat("Unable to lock file: '", str, "'."), th);
            }
        }
    }
}
