// Stand-in for the Flutter embedding (not served by any registry here): only the members this app calls.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Routes what the Dart side (here: the start) sends on a channel name to the handler registered for it. */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    /**
     * Hands the call straight to the handler, with nothing encoded, unlike Flutter, where
     * BinaryMessenger is an interface carrying encoded bytes.
     */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, result);
        } else {
            result.notImplemented();
        }
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
    }
}
