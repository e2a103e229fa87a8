package app.channels;

import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.DecoderOutputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import com.velvino.app.Mpeg2Native;

import java.nio.ByteBuffer;

/**
 * Decoder MPEG-2 por software sobre {@link Mpeg2Native}. Es un {@code SimpleDecoder} de Media3 que
 * entrega cada frame como I420 en un {@code VideoDecoderOutputBuffer}.
 */
public final class Mpeg2VideoDecoder extends SimpleDecoder {

    /** Handle nativo del decoder; 0 si no se pudo abrir. */
    public final long nativeHandle;

    /** [ancho, alto, ptsUs] del frame que devuelve {@code nativeDecode}. */
    public final long[] frameInfo = new long[3];

    public Mpeg2VideoDecoder(int initialInputBufferSize, int numThreads) throws DecoderException {
        // SimpleDecoder pools eight input and eight output buffers.
        super(
                new DecoderInputBuffer[8],
                new VideoDecoderOutputBuffer[8]);
        // A zero handle fails construction, so no later native call receives it.
        nativeHandle = Mpeg2Native.nativeInit(numThreads);
        if (nativeHandle == 0) {
            throw new DecoderException("No se pudo abrir el decoder MPEG-2");
        }
        // -1: el Format no trae tamaño máximo de entrada, se usa 1 MiB.
        setInitialInputBufferSize(initialInputBufferSize == -1 ? 1048576 : initialInputBufferSize);
    }

    @Override
    public final String getName() {
        return "viva-mpeg2";
    }

    @Override
    public final DecoderInputBuffer createInputBuffer() {
        // Modo de reemplazo directo, sin padding.
        return new DecoderInputBuffer(2, 0);
    }

    @Override
    public final DecoderOutputBuffer createOutputBuffer() {
        // Al liberarse, el buffer vuelve a este decoder.
        return new VideoDecoderOutputBuffer(outputBuffer -> releaseOutputBuffer(outputBuffer));
    }

    @Override
    public final DecoderException createUnexpectedDecodeException(Throwable error) {
        return new DecoderException("Error inesperado en el decoder MPEG-2", error);
    }

    /** Modo de salida fijado por el renderer; -1 hasta entonces. */
    public volatile int outputMode = -1;

    /**
     * Returns null on every path; a frame that cannot be produced is flagged through out.shouldBeSkipped, not
     * raised as an error. A reset flushes native state first.
     */
    @Override
    public final DecoderException decode(
            DecoderInputBuffer inputBuffer,
            DecoderOutputBuffer outputBuffer,
            boolean reset) {
        VideoDecoderOutputBuffer out = (VideoDecoderOutputBuffer) outputBuffer;
        if (reset) Mpeg2Native.nativeFlush(nativeHandle);
        ByteBuffer in = inputBuffer.data;
        // A null data buffer leaves the output buffer untouched.
        if (in == null) return null;

        boolean gotFrame = Mpeg2Native.nativeDecode(
                nativeHandle, in, in.limit(), inputBuffer.timeUs, inputBuffer.isKeyFrame(), frameInfo) != 0;

        // Sin frame de salida en esta llamada: el buffer se marca para descartar.
        if (!gotFrame) {
            out.shouldBeSkipped = true;
            return null;
        }

        int width = (int) frameInfo[0];
        int height = (int) frameInfo[1];
        out.timeUs = frameInfo[2];
        out.mode = outputMode;

        // I420 con strides alineados a 16.
        int strideY = (width + 15) & ~15;
        int halfStrideY = ((width + 1) / 2 + 15) & ~15;
        out.width = width;
        out.height = height;
        out.colorspace = 1;
        out.yStride = strideY;
        out.uvStride = halfStrideY;
        // Computed in long so the +1 cannot overflow; odd heights round up, e.g. 481 gives 241.
        int chromaHeight = (int) (((long) height + 1) / 2);

        // Tamaños que desbordan un int: el frame se descarta.
        if (!isSafeToMultiply(strideY, height)
                || !isSafeToMultiply(halfStrideY, chromaHeight)) {
            out.shouldBeSkipped = true;
            return null;
        }
        int chromaBytes = halfStrideY * chromaHeight;
        int totalBytes;
        if (!isSafeToMultiply(chromaBytes, 2)
                || (totalBytes = strideY * height + 2 * chromaBytes) < strideY * height) {
            out.shouldBeSkipped = true;
            return null;
        }

        // The direct buffer is reused when big enough and is only reallocated to grow.
        if (out.data == null || out.data.capacity() < totalBytes) {
            out.data = ByteBuffer.allocateDirect(totalBytes);
        } else {
            out.data.position(0);
            out.data.limit(totalBytes);
        }
        if (out.yuvPlanes == null) out.yuvPlanes = new ByteBuffer[3];
        ByteBuffer data = out.data;
        // All three planes slice one buffer: Y at 0, U at strideY*height, V right after U, each
        // limited to its own size.
        out.yuvPlanes[0] = data.slice();
        out.yuvPlanes[0].limit(strideY * height);
        data.position(strideY * height);
        out.yuvPlanes[1] = data.slice();
        out.yuvPlanes[1].limit(chromaBytes);
        data.position(strideY * height + chromaBytes);
        out.yuvPlanes[2] = data.slice();
        out.yuvPlanes[2].limit(chromaBytes);
        if (out.yuvStrides == null) out.yuvStrides = new int[3];
        out.yuvStrides[0] = strideY;
        out.yuvStrides[1] = halfStrideY;
        out.yuvStrides[2] = halfStrideY;

        // Copia el frame decodificado a los planos del buffer de salida.
        Mpeg2Native.nativeCopyFrame(nativeHandle, out.data, strideY, halfStrideY);
        // Frames before the output start time are still decoded, then flagged for dropping.
        if (!isAtLeastOutputStartTimeUs(out.timeUs)) {
            out.shouldBeSkipped = true;
        }
        return null;
    }

    /** Whether {@code a * b} fits in an int; both factors must be non-negative. */
    private static boolean isSafeToMultiply(int a, int b) {
        return a >= 0 && b >= 0 && !(b > 0 && a >= Integer.MAX_VALUE / b);
    }

    @Override
    public final void release() {
        super.release();
        // The handle is freed after super.release() and must not be used afterwards.
        Mpeg2Native.nativeRelease(nativeHandle);
    }
}
