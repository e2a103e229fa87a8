/*
 * Holds two untyped fields, target and state, whose types come from the constructor used, and
 * plays one role through them. It can be a Glide encoder that rewraps a BitmapDrawable's bitmap
 * for a BitmapEncoder, an ExtractorOutput that wraps type 2 tracks in FieldPairingOutput and
 * collects them, a forwarding zzat listener, a completion listener for zaad, or a holder of an
 * exclusive lock on a .lck file. A method that does not match the constructor used fails at its
 * cast.
 */
package app.cast;

import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import android.graphics.drawable.BitmapDrawable;

import app.channels.FieldPairingOutput;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import util.Concat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import com.google.android.gms.cast.internal.zzat;
import com.google.android.gms.cast.internal.zzar;

import com.google.android.gms.common.api.internal.zaad;


public final class LockedFileWrapper implements ResourceEncoder, ExtractorOutput, zzat, OnCompleteListener {
    public final Object target;
    /**
     * Not final because lock stores the open FileChannel here and clears it again on failure.
     */
    public Object state;

    public LockedFileWrapper(Object target, Object state) {
        this.target = target;
        this.state = state;
    }

    @Override
    public boolean encode(Object value, File file, Options options) {
        // The resource must hold a BitmapDrawable; its bitmap is rewrapped with the pool in target
        // and encoded by the BitmapEncoder in state, whose result is returned.
        Resource resource = (Resource) value;
        BitmapResource bitmap = new BitmapResource(((BitmapDrawable) resource.get()).getBitmap(), (BitmapPool) this.target);
        return ((BitmapEncoder) this.state).encode(bitmap, file, options);
    }

    @Override
    public EncodeStrategy getEncodeStrategy(Options options) {
        return EncodeStrategy.TRANSFORMED;
    }

    /**
     * Removes the source in target from the pending collection of the zaad in state, whatever the
     * task's outcome.
     */
    @Override
    public void onComplete(Task task) {
        ((zaad) this.state).pending.remove((TaskCompletionSource) this.target);
    }

    @Override
    public TrackOutput track(int id, int type) {
        // The delegate always gets the track first. For type 2 the caller receives the wrapper
        // instead, and each such call adds one entry to the list, so a repeated id adds a repeated
        // entry.
        TrackOutput output = ((ExtractorOutput) this.target).track(id, type);
        // Only tracks of type 2 are wrapped and remembered.
        if (type != 2) {
            return output;
        }
        ArrayList collected = (ArrayList) this.state;
        TrackOutput sanitizingOutput = new FieldPairingOutput(output);
        collected.add(sanitizingOutput);
        return sanitizingOutput;
    }

    @Override
    public void endTracks() {
        ((ExtractorOutput) this.target).endTracks();
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        ((ExtractorOutput) this.target).seekMap(seekMap);
    }

    @Override
    public void zzb(String decoderName, long timestampMs, long startMs, long durationMs) {
        // target may be null, in which case the event is dropped.
        zzat listener = (zzat) this.target;
        if (listener != null) {
            listener.zzb(decoderName, timestampMs, startMs, durationMs);
        }
    }

    /**
     * zzx on the tracker is cleared before forwarding, even when no listener is set.
     */
    @Override
    public void zza(String decoderName, long timestampMs, int index, Object context, long startMs, long durationMs) {
        ((zzar) this.state).zzx = null;
        zzat listener = (zzat) this.target;
        if (listener != null) {
            listener.zza(decoderName, timestampMs, index, context, startMs, durationMs);
        }
    }

    public LockedFileWrapper(zzar tracker, zzat listener) {
        this.state = tracker;
        this.target = listener;
    }

    public LockedFileWrapper(zaad calls, TaskCompletionSource source) {
        this.target = source;
        this.state = calls;
    }

    public LockedFileWrapper(String filename) {
        // Only the path is set here; the file is opened in lock. Example: "cache" becomes
        // "cache.lck".
        this.target = filename.concat(".lck");
    }

    public LockedFileWrapper(ExtractorOutput delegate) {
        this.target = delegate;
        // Starts an empty list that track fills with the wrapped outputs.
        this.state = new ArrayList();
    }

    // Creates missing parent folders and holds an exclusive lock on the file until released.
    public void lock() throws IOException {
        // Does nothing once a channel is held, so repeated calls do not reopen the file.
        String lockPath = (String) this.target;
        if ((FileChannel) this.state == null) {
            try {
                File file = new File(lockPath);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                // FileOutputStream creates or truncates the file, and FileChannel.lock blocks
                // until an exclusive lock on the whole file is granted.
                FileChannel channel = new FileOutputStream(file).getChannel();
                this.state = channel;
                if (channel != null) {
                    channel.lock();
                }
            } catch (Throwable failure) {
                // On any failure the channel is closed and state reset, so a later call starts
                // over; the original cause is kept on the IllegalStateException.
                FileChannel fileChannel = (FileChannel) this.state;
                if (fileChannel != null) {
                    fileChannel.close();
                }
                this.state = null;
                throw new IllegalStateException(Concat.concat("Unable to lock file: '", lockPath, "'."), failure);
            }
        }
    }
}
