// Stand-in for Flutter's PlatformViewRegistry: where plug-ins register their view factories by view type.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {

    /** False when the view type already has a factory. */
    boolean registerViewFactory(String viewType, PlatformViewFactory factory);
}
