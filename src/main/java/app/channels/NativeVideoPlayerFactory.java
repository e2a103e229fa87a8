/*
 * Flutter platform-view factory that creates a NativeVideoPlayer for every requested view id and
 * forwards the decoded creation arguments.
 */
package app.channels;

import com.velvino.app.NativeVideoPlayer;

import io.flutter.plugin.common.MessageCodec;

import java.util.Map;

public final class NativeVideoPlayerFactory extends io.flutter.plugin.platform.PlatformViewFactory {
    public NativeVideoPlayerFactory(MessageCodec<Object> argsCodec) {
        super(argsCodec);
    }

    @Override // io.flutter.plugin.platform.PlatformViewFactory
    public final io.flutter.plugin.platform.PlatformView create(android.content.Context context, int viewId, Object args) {
        // Any argument that is not a Map, including null, becomes a null map instead of causing a
        // cast failure.
        Map map = args instanceof Map ? (Map) args : null;
        return new NativeVideoPlayer(context, viewId, map, null);
    }
}
