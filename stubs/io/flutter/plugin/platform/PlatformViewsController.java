// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.platform.PlatformViewsController.
// It keeps the registered factories and the views created from them. The Dart side (a test or the
// start example) creates and disposes views with createPlatformView/disposePlatformView; a created
// view's View is added to the host's Flutter view when one is attached.
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> platformViews = new LinkedHashMap<>();
    private ViewGroup flutterView;

    private final PlatformViewRegistry registry = new PlatformViewRegistry() {
        @Override
        public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
            synchronized (factories) {
                if (factories.containsKey(viewTypeId)) {
                    return false;
                }
                factories.put(viewTypeId, factory);
                return true;
            }
        }
    };

    /** The context is the one every factory's create() receives (the host activity). */
    public PlatformViewsController(Context context) {
        this.context = context;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** Stand-in: the view group into which created views are added (the host's Flutter view). */
    public void attachToView(ViewGroup flutterView) {
        this.flutterView = flutterView;
    }

    /** Dart side: creates a view of a registered type, as a Flutter widget showing it would. */
    public PlatformView createPlatformView(String viewType, int viewId, Object creationParams) {
        PlatformViewFactory factory;
        synchronized (factories) {
            factory = factories.get(viewType);
        }
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        if (platformViews.containsKey(viewId)) {
            throw new IllegalStateException("Trying to create an already created platform view, view id: " + viewId);
        }
        PlatformView platformView = factory.create(context, viewId, creationParams);
        View view = platformView.getView();
        if (view == null) {
            throw new IllegalStateException("PlatformView#getView() returned null, but an Android view reference was expected.");
        }
        platformViews.put(viewId, platformView);
        if (flutterView != null && view.getParent() == null) {
            flutterView.addView(view);
        }
        return platformView;
    }

    /** Dart side: disposes the view with this id, as removing its widget would. */
    public void disposePlatformView(int viewId) {
        PlatformView platformView = platformViews.remove(viewId);
        if (platformView == null) {
            Log.e("PlatformViewsController", "Disposing unknown platform view with id: " + viewId);
            return;
        }
        removeFromParent(platformView.getView());
        platformView.dispose();
    }

    /** Disposes every view still shown; the engine calls it when it is destroyed. */
    public void disposeAllViews() {
        for (Integer viewId : new ArrayList<>(platformViews.keySet())) {
            disposePlatformView(viewId);
        }
    }

    private static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
