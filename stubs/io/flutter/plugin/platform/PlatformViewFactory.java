// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.platform.PlatformViewFactory.
// Creation arguments reach create() as the Java objects the Dart side passed; the codec is kept only
// because the real constructor takes it.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    private final MessageCodec<Object> createArgsCodec;

    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
