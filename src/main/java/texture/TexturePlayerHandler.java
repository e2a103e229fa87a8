package texture;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.velvino.app.MainActivity;

/**
 * Handler of the "native_texture_player" channel. No method of this channel is named anywhere
 * in the project, so every call is answered as not implemented.
 */
public final class TexturePlayerHandler implements MethodChannel.MethodCallHandler {
    public TexturePlayerHandler(FlutterEngine engine, MainActivity activity) {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
