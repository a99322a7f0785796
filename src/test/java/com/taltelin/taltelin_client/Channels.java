/*
 * Sends method calls to the app's com.taltelin/engine channel through the activity's Flutter
 * messenger and gathers the replies. It drains the main looper before returning so that replies
 * posted there have arrived. call demands exactly one reply, and resetLogger clears FileLogger's
 * static logFile by reflection.
 */
package com.taltelin.taltelin_client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.logging.FileLogger;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays the Dart side in tests: calls on the engine channel and collects the replies. */
final class Channels {
    /**
     * Stored in the reply list when the handler answers notImplemented, so tests can compare it
     * like any other reply.
     */
    static final Object NOT_IMPLEMENTED = "notImplemented";

    private Channels() {
    }

    /** Every reply the call got, once the main looper has run. */
    static List<Object> replies(MainActivity activity, String method, Object arguments) {
        // Both reply paths add to this list; error is not overridden.
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod("com.taltelin/engine",
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        replies.add(result);
                    }

                    @Override
                    public void notImplemented() {
                        replies.add(NOT_IMPLEMENTED);
                    }
                });
        // Replies posted to the main looper reach the list only through this drain.
        idle();
        return replies;
    }

    /** The one reply the call got. */
    static Object call(MainActivity activity, String method, Object arguments) {
        List<Object> replies = replies(activity, method, arguments);
        // Both zero replies and more than one fail, and the message shows the method name and
        // everything that came back.
        if (replies.size() != 1) throw new AssertionError(method + " replied " + replies);
        return replies.get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FileLogger is a process-wide singleton: each test starts it afresh, as a new process would. */
    static void resetLogger() throws Exception {
        Field logFile = FileLogger.class.getDeclaredField("logFile");
        logFile.setAccessible(true);
        logFile.set(null, null);
    }
}
