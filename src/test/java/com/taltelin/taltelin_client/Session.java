/*
 * Builds MainActivity the way the Dart side runs it: a fake AVC decoder records the first data
 * byte of each input it takes, the video platform view is created, its surface is made available,
 * and a listener collects every stats event. Tests then connect through the channel and use await
 * to poll those stats, which the messenger callback fills on another path.
 */
package com.taltelin.taltelin_client;

import static com.taltelin.taltelin_client.Channels.call;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.ViewGroup;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

/** The app with its video view on a surface and a stats listener, as the Dart side runs it. */
final class Session {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    /**
     * Copy-on-write lists, because the messenger callback and the decoder callback add entries
     * while await and the assertions iterate.
     */
    final List<Map<String, Object>> stats = new CopyOnWriteArrayList<>();
    /** The first data byte (the frame id) of each frame the decoder took. */
    final List<Integer> decoded = new CopyOnWriteArrayList<>();
    final PlatformView view;

    @SuppressWarnings("unchecked")
    Session() {
        // Input and output buffers are 64 KiB each, and the callback copies every input straight
        // to the output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> {
                    // An absolute get leaves the buffer position unchanged, so put(in) still
                    // copies the whole input.
                    decoded.add((int) in.get(in.position()));
                    out.put(in);
                }));
        view = activity.getFlutterEngine().getPlatformViewsController()
                .createView(activity, "com.taltelin/video_surface", null);
        TextureView texture = (TextureView) ((ViewGroup) view.getView()).getChildAt(0);
        // Calling the listener directly with 1280x720 gives the view a surface before any connect.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        messenger.listen("com.taltelin/stats", null, event -> stats.add((Map<String, Object>) event));
        Channels.idle();
    }

    Map<String, Object> last() {
        // This throws if no stats have arrived; await calls it only when the list is non-empty.
        return stats.get(stats.size() - 1);
    }

    /** Waits up to 5 s for stats that match. */
    Map<String, Object> await(Predicate<Map<String, Object>> condition) throws InterruptedException {
        // Each pass idles the looper so that queued channel events get delivered, then scans every
        // stats map collected so far, so a match that arrived earlier still counts. The 20 ms
        // sleep runs between passes.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Channels.idle();
            for (Map<String, Object> s : stats) {
                if (condition.test(s)) return s;
            }
        }
        throw new AssertionError("no such stats in " + (stats.isEmpty() ? "none" : last()));
    }

    /** connectLan to the peer, which takes the hello and the config. */
    void connect(TestPeer peer, Map<String, Object> config) throws Exception {
        call(activity, "connectLan", Map.of("hostIp", "127.0.0.1", "hostPort", peer.port(), "config", config));
        // Waiting for type 3 also makes the peer record the client's address, which later sends
        // depend on.
        peer.expect(3);
    }
}
