/*
 * Flutter platform-view factory that creates a NativeVideoPlayerMobile for every requested view id
 * and forwards the decoded creation arguments.
 */
package app.channels;

import io.flutter.plugin.common.MessageCodec;

import com.velvino.app.NativeVideoPlayerMobile;

import java.util.Map;

public final class NativeVideoMobilePlayerFactory extends io.flutter.plugin.platform.PlatformViewFactory {
    public NativeVideoMobilePlayerFactory(MessageCodec<Object> argsCodec) {
        super(argsCodec);
    }

    @Override // io.flutter.plugin.platform.PlatformViewFactory
    public final io.flutter.plugin.platform.PlatformView create(android.content.Context context, int viewId, Object args) {
        // Any argument that is not a Map, including null, becomes a null map instead of causing a
        // cast failure.
        Map map = args instanceof Map ? (Map) args : null;
        return new NativeVideoPlayerMobile(context, viewId, map, null);
    }
}
