/*
 * Media3 DecoderVideoRenderer that takes video/mpeg2 tracks only when the system has no decoder
 * for them and the native library loaded. Each createDecoder call builds an Mpeg2VideoDecoder and
 * keeps it in a field; that decoder's native handle is used to draw each output buffer onto the
 * Surface, and output-mode changes are forwarded to the same decoder.
 */
package app.channels;

import android.os.Handler;
import android.view.Surface;

import androidx.media3.common.Format;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.velvino.app.Mpeg2Native;

import java.nio.ByteBuffer;

public final class Mpeg2VideoRenderer extends DecoderVideoRenderer {

    /**
     * Null until createDecoder runs and replaced on each later call, so rendering always uses the
     * most recent decoder's handle.
     */
    public Mpeg2VideoDecoder decoder;

    public Mpeg2VideoRenderer(long allowedJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    }

    @Override
    public final String getName() {
        return "VivaMpeg2VideoRenderer";
    }

    @Override
    public final int supportsFormat(Format format) {
        // Solo video/mpeg2, con systemDecoderAvailable en false y la librería nativa disponible.
        if ("video/mpeg2".equals(format.sampleMimeType) && !(Boolean) Mpeg2Native.systemDecoderAvailable.getValue()
                && (Boolean) Mpeg2Native.nativeAvailable.getValue()) {
            return 148;
        }
        // Any other format, or video/mpeg2 when a system decoder exists or the native library is
        // missing, falls through to here.
        return RendererCapabilities.create(0, 0, 0, 0);
    }

    @Override
    public final Decoder createDecoder(Format format, CryptoConfig cryptoConfig) throws DecoderException {
        // format.maxInputSize becomes the initial input size; -1 makes the decoder fall back to 1 MiB.
        int threadCount = kotlin.ranges.RangesKt.coerceIn(Runtime.getRuntime().availableProcessors(), 1, 4);
        // Thread count is availableProcessors clamped to 1..4: eight cores give 4, two cores give
        // 2, one core gives 1.
        this.decoder = new Mpeg2VideoDecoder(format.maxInputSize, threadCount);
        return this.decoder;
    }

    @Override
    public final void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) {
        try {
            Mpeg2VideoDecoder dec = this.decoder;
            // Rendering before any decoder was created throws DecoderException, which leaves
            // through sneakyThrow.
            if (dec == null) {
                throw new DecoderException("Sin decoder MPEG-2");
            }
            ByteBuffer frameData = outputBuffer.data;
            // A buffer without data is not drawn, but release() still runs on it.
            if (frameData != null) {
                Mpeg2Native.nativeRender(
                        dec.nativeHandle,
                        surface,
                        frameData,
                        outputBuffer.width,
                        outputBuffer.height,
                        outputBuffer.yStride,
                        outputBuffer.uvStride
                );
            }
            outputBuffer.release();
        } catch (Throwable thrown) {
            // The override cannot declare DecoderException, so the checked throwable is rethrown
            // unchanged, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void setDecoderOutputMode(int outputMode) {
        Mpeg2VideoDecoder dec = this.decoder;
        if (dec != null) {
            dec.outputMode = outputMode;
        }
    }

    /**
     * The unchecked cast to T makes the compiler treat the throw as unchecked; the
     * RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
