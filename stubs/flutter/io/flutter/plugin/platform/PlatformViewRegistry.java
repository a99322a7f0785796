// Stand-in for the Flutter embedding (not served by any registry here): only the members this app calls.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** False when a factory is already registered under viewTypeId. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
