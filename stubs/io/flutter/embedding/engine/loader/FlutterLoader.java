// Stand-in for the Flutter engine (not the real one): io.flutter.embedding.engine.loader.FlutterLoader.
// There is no native Flutter library to load; initialization only has to happen on the main thread.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Looper;

public final class FlutterLoader {
    private boolean initialized;

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (initialized) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ensureInitializationComplete must be called on the main thread");
        }
        initialized = true;
    }
}
