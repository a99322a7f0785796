// Stand-in for the Flutter embedding (not served by any registry here): only the members this app calls.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final PlatformViewRegistry registry = (id, factory) -> factories.putIfAbsent(id, factory) == null;
    private int nextViewId;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** Creates a view of a registered type and adds it to the activity's content, as Flutter's view hierarchy would. */
    public PlatformView createView(Activity activity, String viewType, Object args) {
        // An unregistered viewType fails with NullPointerException here, where Flutter throws
        // IllegalStateException naming the unregistered type.
        PlatformView view = factories.get(viewType).create(activity, nextViewId++, args);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}
