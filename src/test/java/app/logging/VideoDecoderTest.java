/*
 * Drives VideoDecoder under Robolectric with an AVC decoder whose codec copies its input to its
 * output, and counts rendered frames through the frame listener. The renders helper decodes one
 * small frame and polls until the count rises. Each test uses it to check that frames still show
 * after the surface is bound again or the config changes. tearDown stops the decoder before
 * releasing the surface it renders to.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    private final VideoDecoder decoder = new VideoDecoder();
    private final AtomicInteger rendered = new AtomicInteger();
    private final Surface surface = new Surface(new SurfaceTexture(0));

    @Before
    public void setUp() {
        // 1024-byte buffers leave plenty of room for the three-byte frames fed here.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // The count is an AtomicInteger because the test thread reads it while the listener may
        // run on another thread. Returning Unit.INSTANCE satisfies the Kotlin function type.
        decoder.setFrameListener(() -> {
            rendered.incrementAndGet();
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        // The decoder stops first so that it no longer draws to the surface being released.
        decoder.stop();
        surface.release();
    }

    /** Decodes one frame and waits up to 2 s for the render thread to show it. */
    private boolean renders() throws InterruptedException {
        int before = rendered.get();
        assertTrue(decoder.decodeFrame(1, new byte[] {1, 2, 3}, 0L, false));
        // Polls every 10 ms, so a decoder that never renders fails after about 2 s instead of
        // hanging.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (rendered.get() > before) return true;
        }
        return false;
    }

    @Test
    public void bindingTheSameSurfaceAgainKeepsRendering() throws Exception {
        decoder.setSurface(surface);
        assertTrue(renders());
        // Binding the surface that is already in use must leave the decoder able to render.
        decoder.setSurface(surface);
        assertTrue(renders());
    }

    @Test
    public void lowLatencyFollowsTheConfig() throws Exception {
        decoder.setSurface(surface);
        decoder.updateConfig(1280, 720, 60, false);
        assertTrue(renders());
        // KEY_LOW_LATENCY reads as 0 when it is absent, so this assert accepts both an unset key
        // and an explicit 0.
        assertEquals(0, lowLatency());
        decoder.updateConfig(1280, 720, 60, true);
        assertTrue(renders());
        assertEquals(1, lowLatency());
    }

    private int lowLatency() throws Exception {
        // codec is a private field, and reading it shows the input format the decoder configured
        // after the latest updateConfig.
        Field codec = VideoDecoder.class.getDeclaredField("codec");
        codec.setAccessible(true);
        return ((MediaCodec) codec.get(decoder)).getInputFormat().getInteger(MediaFormat.KEY_LOW_LATENCY, 0);
    }
}
