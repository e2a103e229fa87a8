package helpers;

import androidx.media3.exoplayer.source.chunk.ChunkSampleStream;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

/**
 * Function chosen by kind. Kind 2 maps a chunk sample stream to the one-element list of its
 * primary track type.
 */
public final class MultiFunction implements Function {
    public final int kind;

    public MultiFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 2:
                return ImmutableList.of(((ChunkSampleStream) obj).primaryTrackType);
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
