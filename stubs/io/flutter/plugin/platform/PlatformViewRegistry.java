// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.platform.PlatformViewRegistry.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** Registers the factory for a view type; false when that type already has one. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
