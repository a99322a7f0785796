package com.taltelin.taltelin_client;

import static com.taltelin.taltelin_client.Channels.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * connectP2p against peers of the test's own on 127.0.0.2: two STUN servers (the signaling host's
 * ports 3478 and 3479) that report mapped ports two apart, a one-shot signaling server and a relay;
 * the streaming host's peer is on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class P2pSessionTest {
    /**
     * A second loopback address, which keeps the signaling-side peers apart from the host peer on
     * 127.0.0.1.
     */
    private static final InetAddress SIGNAL_HOST = addressOf("127.0.0.2");
    private final DatagramSocket[] stun = new DatagramSocket[2];
    private DatagramSocket relay;
    private ServerSocket signaling;
    /**
     * Volatile because the signaling thread writes it and the test thread reads it inside await
     * predicates.
     */
    private volatile JSONObject pairRequest;

    private static InetAddress addressOf(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        Channels.resetLogger();
        for (int i = 0; i < 2; i++) {
            // The servers are bound to ports 3478 and 3479; connect passes 3478 as stunPort.
            DatagramSocket socket = stun[i] = new DatagramSocket(3478 + i, SIGNAL_HOST);
            // Server 0 reports the true source port and server 1 reports it plus 2. For example, a
            // client probing from port 50000 sees mappings 50000 and 50002.
            int shift = i * 2;
            new Thread(() -> {
                byte[] buf = new byte[512];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        // Bytes 8 to 19 of a STUN header hold the 12-byte transaction id, after
                        // the type, the length and the magic cookie.
                        byte[] txId = Arrays.copyOfRange(buf, 8, 20);
                        // The second server answers later, so the mappings come in order.
                        Thread.sleep(shift * 10);
                        // The reply echoes the sender's address in an XOR-MAPPED-ADDRESS attribute
                        // (type 0x20).
                        byte[] reply = TestPeer.stunResponse(txId, 0x20, p.getAddress().getAddress(), p.getPort() + shift);
                        socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                } catch (Exception closed) {
                }
            }).start();
        }
        // Both sockets use ephemeral ports. The 20 ms timeout lets the relay loop in the relay
        // test idle the looper between receives.
        relay = new DatagramSocket(0, SIGNAL_HOST);
        relay.setSoTimeout(20);
        signaling = new ServerSocket(0, 4, SIGNAL_HOST);
    }

    @After
    public void tearDown() throws Exception {
        stun[0].close();
        stun[1].close();
        relay.close();
        signaling.close();
    }

    /** Answers one pairing with the given reply, once the request is read. */
    private void signal(String reply) {
        // accept blocks, so it runs on its own thread while the test thread calls connectP2p.
        new Thread(() -> {
            try (Socket s = signaling.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(in.read());
                s.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // This skips the first frame byte (FIN and opcode). The low 7 bits of the next
                // byte give the length, and 126 means a big-endian 16-bit length follows.
                in.read();
                int length = in.read() & 0x7f;
                if (length == 126) length = in.read() << 8 | in.read();
                // Client frames carry a 4-byte mask that is XORed cyclically over the payload, as
                // WebSocket requires.
                byte[] mask = in.readNBytes(4);
                byte[] payload = in.readNBytes(length);
                for (int i = 0; i < length; i++) payload[i] ^= mask[i % 4];
                pairRequest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                // The reply goes out as one unmasked text frame (0x81) that always uses the 16-bit
                // length form. For example, a 200-byte reply gets the header 0x81, 126, 0x00,
                // 0xC8.
                s.getOutputStream().write(new byte[] {(byte) 0x81, 126, (byte) (out.length >> 8), (byte) out.length});
                s.getOutputStream().write(out);
            } catch (Exception closed) {
            }
        }).start();
    }

    private String candidates(TestPeer host) {
        // Gives session token 77, a relay_port that points at the test relay, and one lan
        // candidate that is the host peer's port.
        return "{\"type\":\"peer_candidates\",\"session_token\":77,\"nat_type\":\"cone\",\"port_step\":0,\"relay_port\":"
                + relay.getLocalPort() + ",\"candidates\":[{\"ip\":\"127.0.0.1\",\"port\":" + host.port() + ",\"kind\":\"lan\"}]}";
    }

    private void connect(Session session, int signalingPort, String password) {
        // The signaling URL points at the one-shot server on SIGNAL_HOST, and stunPort names the
        // first STUN server.
        call(session.activity, "connectP2p", Map.of("signalingUrl", "ws://127.0.0.2:" + signalingPort + "/ws",
                "stunHost", "127.0.0.2", "stunPort", 3478, "deviceId", "PC-1", "password", password,
                "authToken", "t", "config", Map.of("fps", 30)));
    }

    @Test
    public void p2pProbesPairsPunchesAndStreams() throws Exception {
        try (TestPeer host = new TestPeer()) {
            Session session = new Session();
            signal(candidates(host));
            connect(session, signaling.getLocalPort(), "secret");

            // The client's first packet to the host is type 1, and its payload begins with the
            // session token from the candidates.
            assertEquals(77, host.expect(1).payload.getInt());
            // The two STUN mappings differ by 2: a symmetric NAT with that step.
            assertEquals("symmetric", pairRequest.getString("nat_type"));
            assertEquals(2, pairRequest.getInt("port_step"));
            assertEquals("PC-1", pairRequest.getString("device_id"));
            // The client's own probing adds a candidate of kind stun to the request.
            assertTrue(pairRequest.getJSONArray("candidates").toString().contains("\"kind\":\"stun\""));

            // A type 2 answer makes the client report a direct connection to the host's address
            // and then send type 4. The type 5 config that follows brings the running status with
            // connected true.
            host.send(2, 0, 0, 0, 0, new byte[0]);
            session.await(s -> ("已直连 127.0.0.1:" + host.port()).equals(s.get("statusText")));
            host.expect(4);
            host.send(5, 0, 0, 0, 0, TestPeer.config(1920, 1080, 30, 1, 0));
            session.await(s -> "运行中".equals(s.get("statusText")) && Boolean.TRUE.equals(s.get("connected")));

            // A network switch punches again on the running session's socket, and its STUN probe
            // still gets both mappings. The first onAvailable is the one registration brings.
            pairRequest = null;
            signal(candidates(host));
            for (ConnectivityManager.NetworkCallback callback
                    : shadowOf(session.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
                callback.onAvailable(null);
                callback.onAvailable(null);
            }
            // A new pair request proves that a second signaling round took place.
            session.await(s -> pairRequest != null);
            assertEquals("symmetric", pairRequest.getString("nat_type"));

            call(session.activity, "disconnect", null);
            // The first drain takes packets that were already in flight. The second, 500 ms long,
            // must stay empty to show that sending stopped after disconnect.
            host.drain(100);
            assertEquals(List.of(), host.drain(500));
        }
    }

    @Test
    public void relayCarriesTheSessionWhenDirectPacketsGoUnanswered() throws Exception {
        try (TestPeer host = new TestPeer()) {
            Session session = new Session();
            signal(candidates(host));
            connect(session, signaling.getLocalPort(), "secret");
            host.expect(1);

            // After some 3 s the client registers with the relay and punches through it.
            byte[] buf = new byte[512];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // Only a 9-byte datagram counts as the registration; anything else on the relay is
            // passed over. Each timeout idles the looper, and the test fails after 6 s.
            for (long end = System.currentTimeMillis() + 6000; ; ) {
                try {
                    relay.receive(p);
                    if (p.getLength() == 9) break;
                } catch (java.net.SocketTimeoutException e) {
                    if (System.currentTimeMillis() > end) throw new AssertionError("no relay registration");
                    Channels.idle();
                }
            }
            // Registration layout: a four-byte ASCII tag, type byte 2, then the token 77 as a
            // big-endian int.
            assertEquals("HDRL", new String(buf, 0, 4, StandardCharsets.US_ASCII));
            assertEquals(2, buf[4]);
            assertEquals(77, ByteBuffer.wrap(buf, 5, 4).getInt());

            // A type 2 header with no payload, sent back to the client's source address on the
            // relay; the status text then names the relay's address.
            byte[] ack = PacketCodec.INSTANCE.encodeHeader((byte) 2, 1, 0, 0, 0, 0L, null);
            relay.send(new DatagramPacket(ack, ack.length, p.getSocketAddress()));
            session.await(s -> ("已通过中继连接 127.0.0.2:" + relay.getLocalPort()).equals(s.get("statusText")));
            call(session.activity, "disconnect", null);
        }
    }

    @Test
    public void pairingErrorsReachTheStatusText() throws Exception {
        Session session = new Session();
        // The pair_error text shows up verbatim as the status, and the password argument is
        // forwarded in the pair request.
        signal("{\"type\":\"pair_error\",\"error\":\"wrong password\"}");
        connect(session, signaling.getLocalPort(), "nope");
        session.await(s -> "wrong password".equals(s.get("statusText")));
        assertEquals("nope", pairRequest.getString("password"));

        int closedPort;
        // Binding and then closing yields a port that nothing listens on, so the connect fails and
        // the status shows the signaling failure text. The same session is reused.
        try (ServerSocket unused = new ServerSocket(0, 1, SIGNAL_HOST)) {
            closedPort = unused.getLocalPort();
        }
        connect(session, closedPort, "secret");
        session.await(s -> "信令连接失败，请检查信令地址".equals(s.get("statusText")));
    }
}
