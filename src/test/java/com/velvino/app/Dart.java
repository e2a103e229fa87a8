package com.velvino.app;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Dart side in tests: starts MainActivity as Android does and talks to it over its channels. */
final class Dart {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final DartExecutor executor;

    private Dart(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.executor = MainActivity.cachedFlutterEngine.getDartExecutor();
    }

    static Dart start() {
        // The player registries are static: players left by an earlier test in this JVM go first.
        PlayerCleanup.releaseAll();
        MainActivity.tvPlayers.clear();
        MainActivity.mobilePlayers.clear();
        PlayerActivity.activeInstance = null;
        return new Dart(Robolectric.buildActivity(MainActivity.class).setup());
    }

    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        executor.dartInvokeMethod(channel, method, arguments, reply);
        idle();
        return reply;
    }

    PlatformView createView(String viewType, int viewId, Object creationArguments) {
        PlatformView view = MainActivity.cachedFlutterEngine.getPlatformViewsController()
                .createPlatformView(viewType, viewId, creationArguments);
        idle();
        return view;
    }

    /** Runs the main looper while the clock advances, until the condition holds or time is up. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time: a busy machine runs the players slower, so the limit is generous.
        long end = System.currentTimeMillis() + 3 * timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    static void idle() {
        ShadowLooper.shadowMainLooper().idle();
    }

    /** What the Android side answered to one call. */
    static final class Reply implements MethodChannel.Result {
        boolean answered;
        boolean notImplemented;
        Object value;
        String errorCode;
        String errorMessage;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!answered) return "no answer yet";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "success " + value;
        }
    }
}
