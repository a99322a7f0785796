/*
 * Runs whole LAN sessions between the app and a TestPeer on the loopback interface. The tests
 * check what the app sends the peer and what it reports on the stats stream. Session sets up
 * MainActivity and collects stats events, while TestPeer reads the app's packets by type and sends
 * packets back. The tests cover decoding with parity recovery and round trips, the HDR10 switch of
 * window and video view, calls relayed to the host during a session, and the stats push on listen
 * and silence after cancel.
 */
package com.taltelin.taltelin_client;

import static com.taltelin.taltelin_client.Channels.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanSessionTest {
    @Before
    public void setUp() throws Exception {
        // Each test clears FileLogger first, so that its new activity initialises the log again.
        Channels.resetLogger();
    }

    @Test
    public void lanSessionDecodesRecoversByFecAndReportsStats() throws Exception {
        try (TestPeer peer = new TestPeer()) {
            Session session = new Session();
            session.connect(peer, Map.of("width", 1280, "height", 720, "fps", 30));
            // parseConfig fills what the Dart side left out.
            ByteBuffer config = peer.expect(4).payload;
            // The fields are read in order as three shorts, an int, four bytes and an int. Every
            // value after 30 is a default the app filled in.
            assertEquals(List.of(1280, 720, 30, 12000, 0, 1, 0, 4, 0), List.of((int) config.getShort(),
                    (int) config.getShort(), (int) config.getShort(), config.getInt(), (int) config.get(),
                    (int) config.get(), (int) config.get(), (int) config.get(), config.getInt()));
            // The peer replies with its own config packet of type 5 for the same size and rate.
            peer.send(5, 0, 0, 0, 0, TestPeer.config(1280, 720, 30, 1, 0));

            List<TestPeer.Packet> pings = new ArrayList<>();
            boolean feedback = false;
            for (int id = 1; id <= 45; id++) {
                // The parity must be built from fragments with the same flags peer.frame used, so
                // frame 1's flag is repeated here.
                int flags = id == 1 ? 1 : 0;
                // Fragment 1 is lost; the XOR parity of the block brings it back.
                peer.frame(id, id == 1, 3, 1);
                // Type 7 carries the XOR of all three fragments, and XORing it with fragments 0
                // and 2 leaves exactly fragment 1.
                peer.send(7, id, 0, 3, 0, TestPeer.xorParity(TestPeer.fragment(id, 0, flags, 3),
                        TestPeer.fragment(id, 1, flags, 3), TestPeer.fragment(id, 2, flags, 3)));
                // Pongs answer the previous round's pings, some 30 ms late.
                for (TestPeer.Packet ping : pings) peer.send(13, 0, 0, 0, ping.timestampUs, new byte[0]);
                // Cleared only after the pongs go out, so each ping gets exactly one pong, one
                // round later.
                pings.clear();
                // Everything the app sent is drained: type 12 packets are kept as pings for the
                // next round, and any type 14 packet counts as feedback.
                for (TestPeer.Packet p : peer.drain(30)) {
                    if (p.type == 12) pings.add(p);
                    feedback |= p.type == 14;
                }
            }
            // Waits for a stats event with a nonzero fps and a round trip of at least 20 ms, which
            // the delayed pongs make possible.
            Map<String, Object> stats = session.await(s -> (int) s.get("fps") > 0 && (int) s.get("rttMs") >= 20);
            assertEquals(true, stats.get("connected"));
            assertEquals("运行中", stats.get("statusText"));
            assertEquals("127.0.0.1:" + peer.port(), stats.get("endpoint"));
            assertEquals("H.264", stats.get("codecName"));
            assertEquals(1280, stats.get("videoWidth"));
            assertTrue((double) stats.get("bitrateMbps") > 0);
            // A positive fecRecovered shows that the lost fragments were rebuilt from parity.
            assertTrue((int) stats.get("fecRecovered") > 0);
            assertTrue(feedback);
            // The first frame handed to the decoder is id 1, so frame 1 got through despite its
            // lost fragment.
            assertEquals(1, (int) session.decoded.get(0));

            // Destroying the activity ends the session.
            session.controller.pause().stop().destroy();
            // The first drain takes whatever was already in flight, and the second must then stay
            // empty for 600 ms to show that the app stopped sending.
            peer.drain(100);
            assertEquals(List.of(), peer.drain(600));
        }
    }

    @Test
    public void nativeHdr10SwitchesWindowAndViewUntilDisconnect() throws Exception {
        try (TestPeer peer = new TestPeer()) {
            Session session = new Session();
            session.connect(peer, Map.of());
            peer.expect(4);
            peer.send(5, 0, 0, 0, 0, TestPeer.config(1920, 1080, 60, 2, 8));
            // The config the peer sent makes the app report nativeHdr10, and the extra idle lets
            // the resulting view change land before the container is checked.
            session.await(s -> Boolean.TRUE.equals(s.get("nativeHdr10")));
            Channels.idle();
            ViewGroup container = (ViewGroup) session.view.getView();
            assertEquals(ActivityInfo.COLOR_MODE_HDR, session.activity.getWindow().getColorMode());
            assertTrue(container.getChildAt(0) instanceof SurfaceView);

            // After disconnect both revert inside the same container: the window to the default
            // colour mode and the video view to a TextureView.
            call(session.activity, "disconnect", null);
            assertEquals(ActivityInfo.COLOR_MODE_DEFAULT, session.activity.getWindow().getColorMode());
            assertTrue(container.getChildAt(0) instanceof TextureView);
        }
    }

    /**
     * Reads one type 9 packet as two unsigned bytes and three unsigned shorts. The masks keep
     * large values positive, so a byte 0xC8 reads as 200 rather than -56.
     */
    private static List<Integer> input(TestPeer peer) throws Exception {
        ByteBuffer b = peer.expect(9).payload;
        return List.of(b.get() & 0xff, b.get() & 0xff, b.getShort() & 0xffff, b.getShort() & 0xffff, b.getShort() & 0xffff);
    }

    @Test
    public void callsDuringASessionReachTheHostUntilDisconnect() throws Exception {
        try (TestPeer peer = new TestPeer()) {
            Session session = new Session();
            MainActivity activity = session.activity;
            session.connect(peer, Map.of());
            peer.expect(4);

            // A config change during a session reaches the host as a new type 4 packet, and only
            // its first three fields are checked.
            call(activity, "updateConfig", Map.of("width", 2560, "height", 1440, "fps", 120));
            ByteBuffer config = peer.expect(4).payload;
            assertEquals(List.of(2560, 1440, 120), List.of((int) config.getShort(), (int) config.getShort(), (int) config.getShort()));

            call(activity, "sendInput", Map.of("kind", 2, "flags", 1, "data1", 100, "data2", 200, "data3", 3));
            assertEquals(List.of(2, 1, 100, 200, 3), input(peer));
            // Null arguments still send an input packet, with kind 1 and every other field 0.
            call(activity, "sendInput", null);
            assertEquals(List.of(1, 0, 0, 0, 0), input(peer));

            // Text becomes input packets per character: a is sent as kind 6 with char code 97, and
            // the newline as key 13 of kind 4, pressed with flag 1 and released with flag 0.
            call(activity, "sendText", Map.of("text", "a\n"));
            assertEquals(List.of(6, 0, (int) 'a', 0, 0), input(peer));
            assertEquals(List.of(4, 1, 13, 0, 0), input(peer));
            assertEquals(List.of(4, 0, 13, 0, 0), input(peer));

            // requestKeyframe is sent to the host as a type 8 packet, and only its arrival is
            // checked.
            call(activity, "requestKeyframe", null);
            peer.expect(8);

            call(activity, "disconnect", null);
            // Like destroying the activity, disconnect stops all sending to the peer.
            peer.drain(100);
            assertEquals(List.of(), peer.drain(600));
            // Listening again after clearing brings a fresh push, and await waits until one shows
            // connected as false.
            session.stats.clear();
            session.messenger.listen("com.taltelin/stats", null, event -> session.stats.add((Map<String, Object>) event));
            session.await(s -> Boolean.FALSE.equals(s.get("connected")));
        }
    }

    @Test
    public void statsStreamPushesAtOnceAndNothingAfterCancel() throws Exception {
        Session session = new Session();
        // Exactly one event arrives when listening starts, before any call is made.
        assertEquals(1, session.stats.size());
        assertEquals("未连接", session.last().get("statusText"));

        // After cancel, not even a failing connect adds an event; the one-second sleep gives the
        // failing lookup time to finish.
        session.messenger.cancel("com.taltelin/stats", null);
        call(session.activity, "connectLan", Map.of("hostIp", "no-such-host.invalid", "hostPort", 23800));
        Thread.sleep(1000);
        Channels.idle();
        assertEquals(1, session.stats.size());

        // A host name that doesn't resolve is reported, not thrown.
        session.messenger.listen("com.taltelin/stats", null, event -> session.stats.add((Map<String, Object>) event));
        // Listening again pushes the current state, which by then carries the failure status text;
        // the .invalid top-level domain never resolves.
        session.await(s -> ((String) s.get("statusText")).startsWith("连接失败: "));
    }
}
