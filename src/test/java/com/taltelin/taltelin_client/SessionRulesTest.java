/*
 * Session rules tested over connectLan with a TestPeer host: frames wait for a keyframe, missing
 * fragments get a capped NACK, RTT uses only recent pongs, and VideoDecoder clamps its config.
 * running() does the full handshake first: connectLan, wait for type 4, send a type 5 config, then
 * wait for the running status.
 */
package com.taltelin.taltelin_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.logging.VideoDecoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    @Before
    public void setUp() throws Exception {
        Channels.resetLogger();
    }

    private static Session running(TestPeer peer) throws Exception {
        Session session = new Session();
        session.connect(peer, Map.of());
        peer.expect(4);
        // A 1280x720, 30 fps config for codec 1.
        peer.send(5, 0, 0, 0, 0, TestPeer.config(1280, 720, 30, 1, 0));
        session.await(s -> "运行中".equals(s.get("statusText")));
        return session;
    }

    @Test
    public void framesWaitForAKeyframeAndLateOnesAreDropped() throws Exception {
        try (TestPeer peer = new TestPeer()) {
            Session session = running(peer);
            // 1 is no keyframe; 4 skips 3, so a keyframe is needed again; 3 comes too late.
            int[][] frames = {{1, 0}, {2, 1}, {4, 0}, {3, 0}, {5, 1}, {6, 0}};
            for (int[] frame : frames) {
                // Each frame is sent as two fragments with none skipped. The 40 ms drain lets the
                // client handle one frame before the next arrives, which keeps the order the test
                // depends on.
                peer.frame(frame[0], frame[1] == 1, 2, -1);
                peer.drain(40);
            }
            // Session.decoded holds each frame's first data byte, which is its frame id.
            assertEquals(List.of(2, 5, 6), session.decoded);
        }
    }

    @Test
    public void nackAsksForAtMost32MissingFragments() throws Exception {
        try (TestPeer peer = new TestPeer()) {
            running(peer);
            // Frame 7 has 40 fragments, and only indices 0 and 39 arrive, so 38 are missing. The
            // NACK lists only the first 32, indices 1 to 32.
            peer.send(6, 7, 0, 40, 0, TestPeer.fragment(7, 0, 1, 40));
            peer.send(6, 7, 39, 40, 0, TestPeer.fragment(7, 39, 1, 40));
            Thread.sleep(40);
            // Any later packet runs the check of unfinished frames.
            peer.send(99, 0, 0, 0, 0, new byte[0]);
            // A type 15 payload holds the frame id, the count, then the 16-bit indices.
            ByteBuffer nack = peer.expect(15).payload;
            assertEquals(7, nack.getInt());
            assertEquals(32, nack.getShort());
            List<Integer> indices = new ArrayList<>();
            while (nack.hasRemaining()) indices.add((int) nack.getShort());
            assertEquals(1, (int) indices.get(0));
            assertEquals(32, (int) indices.get(31));
        }
    }

    @Test
    public void rttTakesOnlyPongsFromTheLastFiveSeconds() throws Exception {
        try (TestPeer peer = new TestPeer()) {
            Session session = running(peer);
            long nowUs = System.nanoTime() / 1000;
            // One pong is stamped 10 s in the future and one 6 s in the past, so neither counts.
            // The 1100 ms drain lets stats go out before clearing, and the next report must show
            // rttMs 0.
            peer.send(13, 0, 0, 0, nowUs + 10_000_000L, new byte[0]);
            peer.send(13, 0, 0, 0, nowUs - 6_000_000L, new byte[0]);
            peer.drain(1100);
            session.stats.clear();
            assertEquals(0, session.await(s -> true).get("rttMs"));

            // A pong stamped 80 ms ago gives an RTT of at least 80 ms. The upper bound of 1000
            // allows for scheduling delay.
            peer.send(13, 0, 0, 0, System.nanoTime() / 1000 - 80_000L, new byte[0]);
            int rtt = (int) session.await(s -> (int) s.get("rttMs") > 0).get("rttMs");
            assertTrue(rtt >= 80 && rtt < 1000);
        }
    }

    @Test
    public void decoderClampsConfigAndReportsOnlyChanges() {
        VideoDecoder decoder = new VideoDecoder();
        List<List<Object>> sizes = new ArrayList<>();
        decoder.setResolutionListener((w, h) -> {
            sizes.add(List.of(w, h));
            return Unit.INSTANCE;
        });
        // Worked through: (100, 5000) reports (320, 2160), as the width is raised to 320 and the
        // height cut to 2160. The same size a second time reports nothing. (8000, 100) reports
        // (4096, 240).
        decoder.updateConfig(100, 5000, 500, false);
        decoder.updateConfig(320, 2160, 10, false);
        decoder.updateConfig(8000, 100, 60, false);
        assertEquals(List.of(List.of(320, 2160), List.of(4096, 240)), sizes);
    }
}
