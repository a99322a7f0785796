/*
 * Boots the app's launcher activity inside Robolectric with the display modes and MediaCodec
 * decoders set up first. It then reads a calls file line by line and turns each line into either a
 * lifecycle or dialog action or a method call on the com.taltelin/engine channel. Stats events and
 * channel replies are printed as they arrive. After every step, idle drains the main looper and,
 * once a video platform view exists, gives its new child view a surface, since nothing in
 * Robolectric renders it. main runs this single test through JUnit and exits with 0 only when it
 * passes.
 */
package com.taltelin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taltelin.taltelin_client.TurnstileBridge;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The app's start: runs the launcher activity under Robolectric, prints every stats event and plays
 * the Dart side from a calls file (usage: ./start CALLS_FILE, see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Kept so that the focus and destroy lines can drive the activity's lifecycle after setup.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Null until a view line creates the platform view, and idle skips the surface step until
     * then.
     */
    private PlatformView videoView;
    /**
     * The child that last got a surface, so idle hands out a new surface only when the child
     * changes.
     */
    private View rendered;

    public static void main(String[] args) {
        // The path travels through a system property because JUnitCore creates the test class
        // itself and gives it no arguments. Starting with no argument throws
        // ArrayIndexOutOfBoundsException here.
        System.setProperty("start.calls", args[0]);
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        // JUnitCore.run collects failures instead of throwing them, so they are printed here, and
        // the exit code tells the caller whether the run passed.
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The stand-in device's panel: 60, 90, 120 and 144 Hz at its one resolution.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 320, 470, 60f),
                new Display.Mode(2, 320, 470, 90f), new Display.Mode(3, 320, 470, 120f), new Display.Mode(4, 320, 470, 144f));
        // The hardware decoder: Robolectric's MediaCodec, its input buffers sized for a whole frame.
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_AV1}) {
            // 1 << 20 is 1 MiB for both the input and output buffers, and the codec copies each
            // input buffer to the output unchanged.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        }
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the launcher activity from the manifest, so its class is looked
        // up here rather than fixed, and setup carries it through creation to resume.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // The cast throws ClassCastException unless the launcher is a FlutterActivity. The
        // messenger it yields is the one the Dart side's channels use.
        FlutterActivity activity = (FlutterActivity) controller.get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Each stats event is printed as it is, and the idle that follows lets anything posted
        // during setup come through.
        messenger.listen("com.taltelin/stats", null, event -> System.out.println("stats " + event));
        idle();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a calls file can hold
            // comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The split happens at the first run of whitespace. "wait 500" gives the command wait
            // with the argument 500, and a lone word gets an empty argument.
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "wait":
                    // Real time passes here, not just looper time. The looper is drained every 10
                    // ms so that work posted from other threads lands while waiting. An argument
                    // that isn't a number throws NumberFormatException.
                    for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
                        idle();
                        Thread.sleep(10);
                    }
                    break;
                case "view":
                    // Creates the video platform view as the Dart side would, with no creation
                    // parameters; the next idle gives it a surface.
                    videoView = activity.getFlutterEngine().getPlatformViewsController()
                            .createView(activity, "com.taltelin/video_surface", null);
                    break;
                // Finds the WebView in the most recent dialog and calls onToken on its
                // TalteLinTurnstile JavaScript interface, as the page's script would. If no dialog
                // with a WebView is showing, this step throws.
                case "token":
                    ((TurnstileBridge) shadowOf(findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
                            .getJavascriptInterface("TalteLinTurnstile")).onToken(arg);
                    break;
                case "cancel":
                    // Acts as the user pressing back on the latest dialog.
                    ShadowDialog.getLatestDialog().onBackPressed();
                    break;
                case "focus":
                    controller.windowFocusChanged(true);
                    break;
                case "destroy":
                    // Takes the activity from pause through stop to destroy, as leaving the app
                    // would.
                    controller.pause().stop().destroy();
                    break;
                default:
                    // Any other word names a method on the engine channel, and its argument is
                    // JSON. For example, updateConfig {"width":2560} sends a Map of width to 2560,
                    // and no argument sends null.
                    Object arguments = arg.isEmpty() ? null : toJava(new JSONTokener(arg).nextValue());
                    String method = parts[0];
                    messenger.invokeMethod("com.taltelin/engine", new MethodCall(method, arguments), new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            System.out.println("reply " + method + ": " + result);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("reply " + method + ": notImplemented");
                        }
                    });
            }
            // Every line ends with an idle, so replies and stats posted to the main looper print
            // before the next line's echo.
            idle();
        }
    }

    // Runs what is posted to the main looper, then hands the video view a surface as Android's renderer would.
    private void idle() {
        // Posted work runs first, so a view created by the last step is in place before its child
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The platform view's root is treated as a ViewGroup whose first child is the TextureView
        // or SurfaceView that shows video; LanSessionTest shows that it swaps between the two.
        View child = videoView == null ? null : ((ViewGroup) videoView.getView()).getChildAt(0);
        if (child == null || child == rendered) return;
        rendered = child;
        // One texture backs either kind of view, and a TextureView is told the texture is 1920 by
        // 1080.
        SurfaceTexture texture = new SurfaceTexture(0);
        if (child instanceof TextureView) {
            ((TextureView) child).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);
        } else if (child instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) child;
            Surface surface = new Surface(texture);
            // The proxy returns the new Surface from getSurface and forwards every other call to
            // the view's own holder, so callbacks see a holder with a usable surface.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class}, (proxy, m, a) -> m.getName().equals("getSurface")
                            ? surface : m.invoke(surfaceView.getHolder(), a));
            // Callbacks registered on Robolectric's fake holder get surfaceCreated with the proxy,
            // as they would once a real view is attached.
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // JSON as the Dart side's codec delivers it: objects as Map, arrays as List, whole numbers as Integer.
    private static Object toJava(Object json) throws Exception {
        // Objects and arrays are converted recursively so that nested values match too. Key order
        // is lost because a HashMap is used.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null at any depth, while strings, booleans and numbers pass
        // through as the tokener produced them.
        return json == JSONObject.NULL ? null : json;
    }
}
