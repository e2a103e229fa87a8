/*
 * libvivampeg2: the native side of com.velvino.app.Mpeg2Native, the software MPEG-2 video decoder
 * that Mpeg2VideoDecoder (a media3 SimpleDecoder) and Mpeg2VideoRenderer use when the device
 * offers no MediaCodec for video/mpeg2. Decoding is done by FFmpeg's libavcodec.
 *
 * The seven natives, as the Java callers use them:
 *   nativeLoad()                              true when libavcodec has an MPEG-2 video decoder
 *   nativeInit(threads)                       opens a decoder; returns its handle, 0 on failure
 *   nativeDecode(h, buf, len, timeUs, flag, out)
 *                                             decodes the first len bytes of buf (one access
 *                                             unit, time timeUs); returns non-zero when a frame
 *                                             is out, with out = {width, height, ptsUs}
 *   nativeCopyFrame(h, buf, yStride, uvStride)
 *                                             writes that frame as I420 from the start of buf:
 *                                             Y (yStride * height), then U and V
 *                                             (uvStride * ((height + 1) / 2) each)
 *   nativeRender(h, surface, buf, w, h, yStride, uvStride)
 *   nativeFlush(h)                            drops every frame held and the decoder's state
 *   nativeRelease(h)                          frees the decoder; h is invalid afterwards
 *
 * nativeRender is where, on a device, the I420 frame is drawn to the Surface's Android window.
 * This host has no Android window, so here nativeRender is a plain stand-in: it accepts the frame
 * (true when buf holds a whole frame of that size and layout, false otherwise) and draws nothing.
 *
 * The fifth argument of nativeDecode is named endOfStream in Mpeg2Native, but Mpeg2VideoDecoder
 * passes the input buffer's key-frame flag (SimpleDecoder never hands an end-of-stream buffer to
 * decode()); it is passed on to libavcodec as the packet's key flag.
 *
 * Buffers: the callers pass direct ByteBuffers (DecoderInputBuffer in direct replacement mode,
 * ByteBuffer.allocateDirect for output); a heap ByteBuffer with an accessible array also works.
 * Data is always read and written from the buffer's start, whatever its position.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>
#include <libavutil/log.h>
#include <libavutil/mem.h>
#include <libavutil/pixdesc.h>

/* Decoded frames waiting to be handed out, one per nativeDecode call. */
#define QUEUE_SIZE 8

typedef struct {
    AVCodecContext *context;
    AVPacket *packet;
    AVFrame *received;
    AVFrame *queue[QUEUE_SIZE];
    int queueHead;
    int queueCount;
    /* The frame the last successful nativeDecode returned; nativeCopyFrame copies it. */
    AVFrame *current;
    int hasCurrent;
    /* Input copy with the zeroed padding libavcodec's bitstream readers need. */
    uint8_t *input;
    size_t inputCapacity;
} Mpeg2Decoder;

/* A ByteBuffer's bytes, direct or through its backing array. */
typedef struct {
    uint8_t *data;
    jlong capacity;
    jbyteArray array;
    void *arrayBase;
} BufferAccess;

static void throwNew(JNIEnv *env, const char *className, const char *message) {
    jclass type = (*env)->FindClass(env, className);
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
}

/* Opens buf for access. Returns 0 (with a pending exception if JNI raised one) when it has no
 * reachable bytes. Between a successful open and bufferClose no JNI call may be made. */
static int bufferOpen(JNIEnv *env, jobject buffer, BufferAccess *access) {
    memset(access, 0, sizeof(*access));
    if (buffer == NULL) {
        return 0;
    }
    void *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address != NULL) {
        access->data = address;
        access->capacity = (*env)->GetDirectBufferCapacity(env, buffer);
        return access->capacity >= 0;
    }
    jclass type = (*env)->GetObjectClass(env, buffer);
    jmethodID hasArray = (*env)->GetMethodID(env, type, "hasArray", "()Z");
    jmethodID array = (*env)->GetMethodID(env, type, "array", "()Ljava/lang/Object;");
    jmethodID arrayOffset = (*env)->GetMethodID(env, type, "arrayOffset", "()I");
    jmethodID capacity = (*env)->GetMethodID(env, type, "capacity", "()I");
    (*env)->DeleteLocalRef(env, type);
    if (hasArray == NULL || array == NULL || arrayOffset == NULL || capacity == NULL) {
        return 0;
    }
    jboolean backed = (*env)->CallBooleanMethod(env, buffer, hasArray);
    if ((*env)->ExceptionCheck(env) || !backed) {
        return 0;
    }
    jint offset = (*env)->CallIntMethod(env, buffer, arrayOffset);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    jint size = (*env)->CallIntMethod(env, buffer, capacity);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    jobject bytes = (*env)->CallObjectMethod(env, buffer, array);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        return 0;
    }
    access->array = (jbyteArray) bytes;
    access->arrayBase = (*env)->GetPrimitiveArrayCritical(env, access->array, NULL);
    if (access->arrayBase == NULL) {
        (*env)->DeleteLocalRef(env, access->array);
        access->array = NULL;
        return 0;
    }
    access->data = (uint8_t *) access->arrayBase + offset;
    access->capacity = size;
    return 1;
}

/* Ends the access; written tells whether the bytes changed and must reach the array. */
static void bufferClose(JNIEnv *env, BufferAccess *access, int written) {
    if (access->array != NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, access->array, access->arrayBase,
                                              written ? 0 : JNI_ABORT);
        (*env)->DeleteLocalRef(env, access->array);
    }
    memset(access, 0, sizeof(*access));
}

static Mpeg2Decoder *fromHandle(jlong handle) {
    return (Mpeg2Decoder *) (intptr_t) handle;
}

/* Bytes nativeCopyFrame writes for a width x height frame with these strides; -1 when the
 * strides cannot hold a row. */
static int64_t frameBytes(int64_t width, int64_t height, int64_t yStride, int64_t uvStride) {
    int64_t chromaWidth = (width + 1) / 2;
    int64_t chromaHeight = (height + 1) / 2;
    if (width <= 0 || height <= 0 || yStride < width || uvStride < chromaWidth) {
        return -1;
    }
    return yStride * height + 2 * uvStride * chromaHeight;
}

static void clearQueue(Mpeg2Decoder *decoder) {
    while (decoder->queueCount > 0) {
        av_frame_unref(decoder->queue[decoder->queueHead]);
        decoder->queueHead = (decoder->queueHead + 1) % QUEUE_SIZE;
        decoder->queueCount--;
    }
    decoder->queueHead = 0;
}

/* Moves every frame libavcodec has ready into the queue. When the queue is full the oldest frame
 * is dropped, so the latest pictures are kept. */
static void receiveFrames(Mpeg2Decoder *decoder) {
    while (avcodec_receive_frame(decoder->context, decoder->received) == 0) {
        if (decoder->queueCount == QUEUE_SIZE) {
            av_frame_unref(decoder->queue[decoder->queueHead]);
            decoder->queueHead = (decoder->queueHead + 1) % QUEUE_SIZE;
            decoder->queueCount--;
        }
        int tail = (decoder->queueHead + decoder->queueCount) % QUEUE_SIZE;
        av_frame_move_ref(decoder->queue[tail], decoder->received);
        decoder->queueCount++;
    }
}

static void freeDecoder(Mpeg2Decoder *decoder) {
    if (decoder == NULL) {
        return;
    }
    avcodec_free_context(&decoder->context);
    av_packet_free(&decoder->packet);
    av_frame_free(&decoder->received);
    av_frame_free(&decoder->current);
    for (int i = 0; i < QUEUE_SIZE; i++) {
        av_frame_free(&decoder->queue[i]);
    }
    av_freep(&decoder->input);
    av_free(decoder);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}

JNIEXPORT jboolean JNICALL
Java_com_velvino_app_Mpeg2Native_nativeLoad(JNIEnv *env, jclass type) {
    (void) env;
    (void) type;
    av_log_set_level(AV_LOG_ERROR);
    return avcodec_find_decoder(AV_CODEC_ID_MPEG2VIDEO) != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL
Java_com_velvino_app_Mpeg2Native_nativeInit(JNIEnv *env, jclass type, jint threads) {
    (void) env;
    (void) type;
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_MPEG2VIDEO);
    if (codec == NULL) {
        return 0;
    }
    Mpeg2Decoder *decoder = av_mallocz(sizeof(Mpeg2Decoder));
    if (decoder == NULL) {
        return 0;
    }
    decoder->context = avcodec_alloc_context3(codec);
    decoder->packet = av_packet_alloc();
    decoder->received = av_frame_alloc();
    decoder->current = av_frame_alloc();
    int allocated = decoder->context != NULL && decoder->packet != NULL
            && decoder->received != NULL && decoder->current != NULL;
    for (int i = 0; i < QUEUE_SIZE; i++) {
        decoder->queue[i] = av_frame_alloc();
        allocated = allocated && decoder->queue[i] != NULL;
    }
    if (!allocated) {
        freeDecoder(decoder);
        return 0;
    }
    /* Slice threads add no frame delay; times are microseconds, as media3 gives them. */
    decoder->context->thread_count = threads < 1 ? 1 : (threads > 16 ? 16 : threads);
    decoder->context->thread_type = FF_THREAD_SLICE;
    decoder->context->pkt_timebase = (AVRational) {1, 1000000};
    if (avcodec_open2(decoder->context, codec, NULL) < 0) {
        freeDecoder(decoder);
        return 0;
    }
    return (jlong) (intptr_t) decoder;
}

JNIEXPORT jint JNICALL
Java_com_velvino_app_Mpeg2Native_nativeDecode(JNIEnv *env, jclass type, jlong handle,
                                              jobject buffer, jint length, jlong timeUs,
                                              jboolean endOfStream, jlongArray outInfo) {
    (void) type;
    Mpeg2Decoder *decoder = fromHandle(handle);
    if (decoder == NULL) {
        return 0;
    }
    if (length > 0) {
        BufferAccess access;
        if (!bufferOpen(env, buffer, &access)) {
            if (!(*env)->ExceptionCheck(env)) {
                throwNew(env, "java/lang/IllegalArgumentException",
                         "nativeDecode: the buffer is neither direct nor array-backed");
            }
            return 0;
        }
        if (length > access.capacity) {
            bufferClose(env, &access, 0);
            throwNew(env, "java/lang/IllegalArgumentException",
                     "nativeDecode: length exceeds the buffer's capacity");
            return 0;
        }
        size_t needed = (size_t) length + AV_INPUT_BUFFER_PADDING_SIZE;
        if (decoder->inputCapacity < needed) {
            av_freep(&decoder->input);
            decoder->inputCapacity = 0;
            decoder->input = av_malloc(needed);
            if (decoder->input == NULL) {
                bufferClose(env, &access, 0);
                throwNew(env, "java/lang/OutOfMemoryError", "nativeDecode: input copy");
                return 0;
            }
            decoder->inputCapacity = needed;
        }
        memcpy(decoder->input, access.data, (size_t) length);
        bufferClose(env, &access, 0);
        memset(decoder->input + length, 0, AV_INPUT_BUFFER_PADDING_SIZE);

        AVPacket *packet = decoder->packet;
        packet->data = decoder->input;
        packet->size = length;
        packet->pts = timeUs;
        packet->dts = AV_NOPTS_VALUE;
        packet->flags = endOfStream ? AV_PKT_FLAG_KEY : 0;
        int result = avcodec_send_packet(decoder->context, packet);
        if (result == AVERROR(EAGAIN)) {
            /* Output not taken yet: take it, then the packet goes in. */
            receiveFrames(decoder);
            result = avcodec_send_packet(decoder->context, packet);
        }
        /* A damaged access unit gives no frame; decoding goes on with the next one. */
        (void) result;
        packet->data = NULL;
        packet->size = 0;
        receiveFrames(decoder);
    }
    if (decoder->queueCount == 0) {
        return 0;
    }

    AVFrame *frame = decoder->queue[decoder->queueHead];
    decoder->queueHead = (decoder->queueHead + 1) % QUEUE_SIZE;
    decoder->queueCount--;
    av_frame_unref(decoder->current);
    av_frame_move_ref(decoder->current, frame);
    decoder->hasCurrent = 1;

    int64_t pts = decoder->current->pts;
    if (pts == AV_NOPTS_VALUE) {
        pts = decoder->current->best_effort_timestamp;
    }
    if (pts == AV_NOPTS_VALUE) {
        pts = timeUs;
    }
    if (outInfo != NULL && (*env)->GetArrayLength(env, outInfo) >= 3) {
        jlong info[3] = {decoder->current->width, decoder->current->height, pts};
        (*env)->SetLongArrayRegion(env, outInfo, 0, 3, info);
    }
    return 1;
}

JNIEXPORT void JNICALL
Java_com_velvino_app_Mpeg2Native_nativeCopyFrame(JNIEnv *env, jclass type, jlong handle,
                                                 jobject buffer, jint yStride, jint uvStride) {
    (void) type;
    Mpeg2Decoder *decoder = fromHandle(handle);
    if (decoder == NULL || !decoder->hasCurrent) {
        throwNew(env, "java/lang/IllegalStateException", "nativeCopyFrame: no decoded frame");
        return;
    }
    AVFrame *frame = decoder->current;
    const AVPixFmtDescriptor *format = av_pix_fmt_desc_get((enum AVPixelFormat) frame->format);
    if (format == NULL || format->nb_components < 3 || !(format->flags & AV_PIX_FMT_FLAG_PLANAR)
            || (format->flags & AV_PIX_FMT_FLAG_RGB) || format->comp[0].depth != 8) {
        throwNew(env, "java/lang/IllegalStateException",
                 "nativeCopyFrame: the frame is not 8-bit planar YUV");
        return;
    }
    int width = frame->width;
    int height = frame->height;
    int64_t needed = frameBytes(width, height, yStride, uvStride);
    BufferAccess access;
    if (!bufferOpen(env, buffer, &access)) {
        if (!(*env)->ExceptionCheck(env)) {
            throwNew(env, "java/lang/IllegalArgumentException",
                     "nativeCopyFrame: the buffer is neither direct nor array-backed");
        }
        return;
    }
    if (needed < 0 || needed > access.capacity) {
        bufferClose(env, &access, 0);
        throwNew(env, "java/lang/IllegalArgumentException",
                 "nativeCopyFrame: the buffer or the strides are too small for the frame");
        return;
    }

    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    uint8_t *y = access.data;
    uint8_t *u = y + (size_t) yStride * height;
    uint8_t *v = u + (size_t) uvStride * chromaHeight;
    for (int row = 0; row < height; row++) {
        memcpy(y + (size_t) yStride * row, frame->data[0] + (ptrdiff_t) frame->linesize[0] * row,
               (size_t) width);
    }
    int shiftX = format->log2_chroma_w;
    int shiftY = format->log2_chroma_h;
    if (shiftX == 1 && shiftY == 1) {
        for (int row = 0; row < chromaHeight; row++) {
            memcpy(u + (size_t) uvStride * row,
                   frame->data[1] + (ptrdiff_t) frame->linesize[1] * row, (size_t) chromaWidth);
            memcpy(v + (size_t) uvStride * row,
                   frame->data[2] + (ptrdiff_t) frame->linesize[2] * row, (size_t) chromaWidth);
        }
    } else {
        /* 4:2:2 or 4:4:4 (MPEG-2 422 profile and the like): each I420 chroma sample is the mean
         * of the source chroma samples covering its 2x2 luma block. */
        int sourceWidth = AV_CEIL_RSHIFT(width, shiftX);
        int sourceHeight = AV_CEIL_RSHIFT(height, shiftY);
        for (int plane = 1; plane <= 2; plane++) {
            uint8_t *destination = plane == 1 ? u : v;
            for (int row = 0; row < chromaHeight; row++) {
                int y0 = (2 * row) >> shiftY;
                int y1 = (2 * row + 1) >> shiftY;
                if (y1 >= sourceHeight) y1 = sourceHeight - 1;
                const uint8_t *line0 = frame->data[plane] + (ptrdiff_t) frame->linesize[plane] * y0;
                const uint8_t *line1 = frame->data[plane] + (ptrdiff_t) frame->linesize[plane] * y1;
                uint8_t *out = destination + (size_t) uvStride * row;
                for (int column = 0; column < chromaWidth; column++) {
                    int x0 = (2 * column) >> shiftX;
                    int x1 = (2 * column + 1) >> shiftX;
                    if (x1 >= sourceWidth) x1 = sourceWidth - 1;
                    out[column] = (uint8_t) ((line0[x0] + line0[x1] + line1[x0] + line1[x1] + 2) >> 2);
                }
            }
        }
    }
    bufferClose(env, &access, 1);
}

JNIEXPORT jboolean JNICALL
Java_com_velvino_app_Mpeg2Native_nativeRender(JNIEnv *env, jclass type, jlong handle,
                                              jobject surface, jobject buffer, jint width,
                                              jint height, jint yStride, jint uvStride) {
    /* Stand-in (see the top of this file): no Android window here, the frame is accepted. */
    (void) type;
    (void) surface;
    if (fromHandle(handle) == NULL) {
        return JNI_FALSE;
    }
    int64_t needed = frameBytes(width, height, yStride, uvStride);
    BufferAccess access;
    if (needed < 0 || !bufferOpen(env, buffer, &access)) {
        return JNI_FALSE;
    }
    jboolean accepted = needed <= access.capacity ? JNI_TRUE : JNI_FALSE;
    bufferClose(env, &access, 0);
    return accepted;
}

JNIEXPORT void JNICALL
Java_com_velvino_app_Mpeg2Native_nativeFlush(JNIEnv *env, jclass type, jlong handle) {
    (void) env;
    (void) type;
    Mpeg2Decoder *decoder = fromHandle(handle);
    if (decoder == NULL) {
        return;
    }
    avcodec_flush_buffers(decoder->context);
    clearQueue(decoder);
    av_frame_unref(decoder->current);
    decoder->hasCurrent = 0;
}

JNIEXPORT void JNICALL
Java_com_velvino_app_Mpeg2Native_nativeRelease(JNIEnv *env, jclass type, jlong handle) {
    (void) env;
    (void) type;
    freeDecoder(fromHandle(handle));
}
