/*
 * JNI bindings for a native MPEG-2 decoder, plus two lazily computed availability checks.
 * nativeInit returns a long handle that the decode, render, copy, flush and release calls all
 * take. Each Lazy runs its loader once, on first access, and caches the result.
 */
package com.velvino.app;

import android.view.Surface;

import app.channels.Mpeg2DecoderAvailability;
import app.channels.Mpeg2NativeLoader;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.nio.ByteBuffer;

public final class Mpeg2Native {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still run Mpeg2NativeLoader
     * only once.
     */
    public static final Lazy nativeAvailable = LazyKt.lazy(new Mpeg2NativeLoader());
    public static final Lazy systemDecoderAvailable = LazyKt.lazy(new Mpeg2DecoderAvailability());

    public static final native long nativeInit(int threads);

    public static final native boolean nativeRender(long handle, Surface surface, ByteBuffer buffer, int width, int height, int cropWidth, int cropHeight);

    public static final native void nativeCopyFrame(long handle, ByteBuffer buffer, int width, int height);

    public static final native int nativeDecode(long handle, ByteBuffer input, int length, long timeUs, boolean endOfStream, long[] outInfo);

    public static final native void nativeRelease(long handle);

    public static final native void nativeFlush(long handle);

    public static final native boolean nativeLoad();
}
