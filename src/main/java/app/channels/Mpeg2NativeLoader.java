/*
 * Function0 that loads two native libraries, then initializes the native MPEG-2 side, and returns
 * Boolean true only when nativeLoad reports success; the elapsed load time is logged.
 */
package app.channels;

import android.os.SystemClock;
import android.util.Log;

import com.velvino.app.Mpeg2Native;

/** Carga las librerías nativas del decoder MPEG-2 e indica si quedó disponible. */
public final class Mpeg2NativeLoader implements kotlin.jvm.functions.Function0 {
    public Mpeg2NativeLoader() {
    }

    @Override
    public final Object invoke() {
        boolean loaded;
        kotlin.Lazy systemDecoderAvailable = Mpeg2Native.systemDecoderAvailable;
        long loadStartMs = SystemClock.elapsedRealtime();
        try {
            System.loadLibrary("mpv");
            System.loadLibrary("vivampeg2");
            loaded = Mpeg2Native.nativeLoad();
            Log.i("VivaMpeg2", "Carga: " + (SystemClock.elapsedRealtime() - loadStartMs) + " ms");
        } catch (Throwable e) {
            Log.w("VivaMpeg2", "Decoder MPEG-2 por software no disponible: " + e.getMessage());
            loaded = false;
        }
        return Boolean.valueOf(loaded);
    }
}
