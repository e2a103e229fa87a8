// Stand-in for the Flutter engine (not the real one): io.flutter.embedding.engine.FlutterEngine.
// It holds the in-process DartExecutor (the channels' messenger and the Dart side) and the platform
// views controller. No Dart code runs.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor;
    private final PlatformViewsController platformViewsController;

    public FlutterEngine(Context context) {
        this.dartExecutor = new DartExecutor();
        this.platformViewsController = new PlatformViewsController(context);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Disposes the platform views still shown. */
    public void destroy() {
        platformViewsController.disposeAllViews();
    }
}
