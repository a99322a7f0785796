// Stand-in for the Flutter embedding (not served by any registry here): only the members this app calls.
package io.flutter.plugin.common;

/** The codec a platform view factory names for its creation arguments; nothing is encoded here. */
public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
