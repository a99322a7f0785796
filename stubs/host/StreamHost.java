// Stand-in for the streaming host, a PC program of the maker's that can't be had here; with --signal it
// also stands in for the maker's signaling server and UDP relay. It speaks the wire format on its own
// (it calls no project class), answers from what it receives and sends only to the address a packet came
// from, or to its own relay on loopback. Run (README): java stubs/host/StreamHost.java --port 23800 [options]
//   --hdr10 --tone-mapped --virtual-display   ConfigAck and fragment flags
//   --rs               GF(256) "RS" parity instead of XOR parity
//   --drop-fec         drop fragment 1 of each frame; its block's parity recovers it
//   --drop-nack        drop fragment 1 of each frame and its block's parity; resent when NACKed
//   --rtt MS           answer pings after MS milliseconds
//   --signal PORT --relay PORT --device ID --password PW   signaling at ws://127.0.0.1:PORT/ws and the relay
//   --ignore-direct    answer only what comes through the relay

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamHost {
    static final int FRAGMENTS = 8, GROUP = 4, DATA = 1000;
    static final int[] EXP = new int[512], LOG = new int[256];

    final List<String> args;
    final DatagramSocket socket;
    final Map<Integer, byte[][]> sentFrames = new ConcurrentHashMap<>();
    volatile SocketAddress client, relay;
    volatile long lastHeardMs;
    volatile boolean keyframeNext = true;
    volatile int fps = 30, codec = 1;
    // Fragments are numbered apart from the other packets, so the client's loss count sees only lost video.
    int videoSeq = 1, seq = 1, frameId;

    public static void main(String[] argv) throws Exception {
        for (int i = 0, v = 1; i < 255; i++, v = (v << 1) ^ ((v & 0x80) != 0 ? 0x11d : 0)) {
            EXP[i] = EXP[i + 255] = v;
            LOG[v] = i;
        }
        StreamHost host = new StreamHost(List.of(argv));
        new Thread(host::stream).start();
        if (host.has("--signal")) {
            DatagramSocket relaySocket = new DatagramSocket(host.number("--relay"), InetAddress.getLoopbackAddress());
            host.relay = relaySocket.getLocalSocketAddress();
            new Thread(() -> relay(relaySocket)).start();
            new Thread(host::signal).start();
        }
        host.receive();
    }

    StreamHost(List<String> args) throws Exception {
        this.args = args;
        socket = new DatagramSocket(number("--port"));
        log("listening on UDP " + socket.getLocalPort() + " " + args);
    }

    boolean has(String option) {
        return args.contains(option);
    }

    int number(String option) {
        return Integer.parseInt(text(option));
    }

    String text(String option) {
        return args.get(args.indexOf(option) + 1);
    }

    static void log(String line) {
        System.out.println("[host] " + line);
    }

    synchronized void send(SocketAddress to, int type, int frame, int fragIdx, int fragCount, long timestampUs, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length);
        b.putShort((short) 18500).put((byte) 1).put((byte) type).putInt(type == 6 ? videoSeq++ : seq++).putInt(frame)
                .putShort((short) fragIdx).putShort((short) fragCount).putLong(timestampUs).put(payload);
        try {
            socket.send(new DatagramPacket(b.array(), b.capacity(), to));
        } catch (Exception e) {
            log("send failed: " + e.getMessage());
        }
    }

    void receive() throws Exception {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
            SocketAddress from = p.getSocketAddress();
            if (p.getLength() < 24 || b.getShort() != 18500 || b.get() != 1) continue;
            if (has("--ignore-direct") && !from.equals(relay)) continue;
            int type = b.get();
            b.getInt();
            b.getInt();
            b.getInt();
            long timestampUs = b.getLong();
            if (from.equals(client)) lastHeardMs = System.currentTimeMillis();
            switch (type) {
                case 1:
                    log("punch from " + from + ", answered");
                    send(from, 2, 0, 0, 0, 0, new byte[0]);
                    break;
                case 3:
                    log("hello from " + from);
                    break;
                case 4: {
                    int width = b.getShort() & 0xffff, height = b.getShort() & 0xffff;
                    fps = Math.max(1, Math.min(60, b.getShort() & 0xffff));
                    int bitrate = b.getInt(), requested = b.get() & 0xff, hdrMode = b.get() & 0xff, screenOff = b.get() & 0xff;
                    int flags = b.get() & 0xff, token = b.getInt();
                    log("config " + width + "x" + height + "@" + fps + " bitrate=" + bitrate + " codec=" + requested
                            + " hdrMode=" + hdrMode + " screenOff=" + screenOff + " flags=" + flags + " token=" + token);
                    codec = requested == 0 ? 1 : requested;
                    int ackFlags = (has("--tone-mapped") ? 1 : 0) | (has("--virtual-display") ? 0x12 : 0) | (has("--hdr10") ? 8 : 0);
                    ByteBuffer ack = ByteBuffer.allocate(20).putShort((short) width).putShort((short) height)
                            .putShort((short) fps).putInt(bitrate).put((byte) codec).put((byte) hdrMode)
                            .put((byte) screenOff).put((byte) ackFlags).putInt(token);
                    client = from;
                    lastHeardMs = System.currentTimeMillis();
                    keyframeNext = true;
                    send(from, 5, 0, 0, 0, 0, ack.array());
                    break;
                }
                case 8:
                    log("keyframe request");
                    keyframeNext = true;
                    break;
                case 9:
                    log("input kind=" + (b.get() & 0xff) + " flags=" + (b.get() & 0xff) + " d1=" + (b.getShort() & 0xffff)
                            + " d2=" + (b.getShort() & 0xffff) + " d3=" + (b.getShort() & 0xffff) + " id=" + b.getInt());
                    break;
                case 12: {
                    long delay = has("--rtt") ? number("--rtt") : 0;
                    new Thread(() -> {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ignored) {
                        }
                        send(from, 13, 0, 0, 0, timestampUs, new byte[0]);
                    }).start();
                    break;
                }
                case 14:
                    log("feedback rtt=" + (b.getShort() & 0xffff) + "ms loss=" + (b.getShort() & 0xffff) + "‰ fps="
                            + (b.getShort() & 0xffff) + " recovered=" + (b.getShort() & 0xffff) + " kbps=" + b.getInt());
                    break;
                case 15: {
                    int frame = b.getInt(), count = b.getShort() & 0xffff;
                    List<Integer> indices = new ArrayList<>();
                    for (int i = 0; i < count; i++) indices.add(b.getShort() & 0xffff);
                    log("NACK frame " + frame + " fragments " + indices);
                    byte[][] fragments = sentFrames.get(frame);
                    for (int i : indices) {
                        if (fragments != null && i < fragments.length) {
                            send(from, 6, frame, i, fragments.length, System.nanoTime() / 1000, fragments[i]);
                        }
                    }
                    break;
                }
                default:
                    log("packet type " + type);
            }
        }
    }

    void stream() {
        while (true) {
            try {
                SocketAddress to = client;
                if (to == null || System.currentTimeMillis() - lastHeardMs > 3000) {
                    Thread.sleep(50);
                    continue;
                }
                sendFrame(to);
                Thread.sleep(1000 / fps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // A frame of FRAGMENTS fragments, each: codec, flags, FEC group size (u16), data; one parity packet a block.
    void sendFrame(SocketAddress to) throws InterruptedException {
        int id = ++frameId;
        boolean key = keyframeNext;
        keyframeNext = false;
        int flags = (key ? 1 : 0) | (has("--tone-mapped") ? 2 : 0) | (has("--hdr10") ? 8 : 0);
        byte[][] fragments = new byte[FRAGMENTS][];
        for (int i = 0; i < FRAGMENTS; i++) {
            byte[] f = new byte[4 + (i == FRAGMENTS - 1 ? DATA / 2 : DATA)];
            f[0] = (byte) codec;
            f[1] = (byte) flags;
            f[3] = GROUP;
            for (int j = 4; j < f.length; j++) f[j] = (byte) (id * 31 + i * 7 + j);
            fragments[i] = f;
        }
        sentFrames.put(id, fragments);
        sentFrames.remove(id - 64);
        long timestampUs = System.nanoTime() / 1000;
        int drop = has("--drop-fec") || has("--drop-nack") ? 1 : -1;
        for (int i = 0; i < FRAGMENTS; i++) {
            if (i != drop) send(to, 6, id, i, FRAGMENTS, timestampUs, fragments[i]);
            Thread.sleep(1);
        }
        for (int block = 0; block * GROUP < FRAGMENTS; block++) {
            int start = block * GROUP, count = Math.min(GROUP, FRAGMENTS - start);
            if (has("--drop-nack") && drop >= start && drop < start + count) continue;
            send(to, 7, id, block, FRAGMENTS, timestampUs, has("--rs") ? rsParity(fragments, start, count, 0) : xorParity(fragments, start, count));
        }
        if (key) log("keyframe " + id + " sent");
    }

    // Each fragment as its u16 length and bytes, zero-padded to the longest.
    static byte[][] prefixed(byte[][] fragments, int start, int count) {
        int max = 0;
        for (int i = 0; i < count; i++) max = Math.max(max, fragments[start + i].length);
        byte[][] rows = new byte[count][max + 2];
        for (int i = 0; i < count; i++) {
            byte[] f = fragments[start + i];
            rows[i][0] = (byte) (f.length >> 8);
            rows[i][1] = (byte) f.length;
            System.arraycopy(f, 0, rows[i], 2, f.length);
        }
        return rows;
    }

    static byte[] xorParity(byte[][] fragments, int start, int count) {
        byte[][] rows = prefixed(fragments, start, count);
        byte[] parity = new byte[rows[0].length];
        for (byte[] row : rows) for (int j = 0; j < row.length; j++) parity[j] ^= row[j];
        return parity;
    }

    static int mul(int a, int b) {
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }

    // "RS", count, row, then the GF(256) sum of each column times inverse((count + row) xor col).
    static byte[] rsParity(byte[][] fragments, int start, int count, int row) {
        byte[][] rows = prefixed(fragments, start, count);
        byte[] parity = new byte[4 + rows[0].length];
        parity[0] = 'R';
        parity[1] = 'S';
        parity[2] = (byte) count;
        parity[3] = (byte) row;
        for (int col = 0; col < count; col++) {
            int coefficient = EXP[255 - LOG[((count + row) ^ col) & 0xff]];
            for (int j = 0; j < rows[col].length; j++) parity[4 + j] ^= mul(coefficient, rows[col][j] & 0xff);
        }
        return parity;
    }

    // The relay: "HDRL", role, token registers an address; other datagrams go to the other address of that token.
    static void relay(DatagramSocket relay) {
        Map<Integer, SocketAddress[]> pairs = new ConcurrentHashMap<>();
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                relay.receive(p);
                SocketAddress from = p.getSocketAddress();
                ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
                if (p.getLength() == 9 && b.getInt() == 0x4844524c) {
                    int role = b.get(), token = b.getInt();
                    pairs.computeIfAbsent(token, t -> new SocketAddress[2])[role == 2 ? 1 : 0] = from;
                    System.out.println("[relay] " + (role == 2 ? "client " : "host ") + from + " registered for token " + token);
                    continue;
                }
                for (SocketAddress[] pair : pairs.values()) {
                    SocketAddress to = from.equals(pair[0]) ? pair[1] : from.equals(pair[1]) ? pair[0] : null;
                    if (to != null) relay.send(new DatagramPacket(p.getData(), p.getLength(), to));
                }
            } catch (Exception e) {
                System.out.println("[relay] " + e.getMessage());
            }
        }
    }

    // The signaling server: one "pair" message a WebSocket connection, answered with the host's candidates.
    void signal() {
        try (ServerSocket server = new ServerSocket(number("--signal"), 8, InetAddress.getLoopbackAddress())) {
            System.out.println("[signal] ws://127.0.0.1:" + server.getLocalPort() + "/ws");
            while (true) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10000);
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) break;
                        head.write(c);
                    }
                    Matcher key = Pattern.compile("Sec-WebSocket-Key: *(\\S+)", Pattern.CASE_INSENSITIVE).matcher(head.toString());
                    if (!key.find()) continue;
                    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                            .digest((key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    String message = readFrame(in);
                    System.out.println("[signal] " + message);
                    String reply;
                    if (!text("--device").equals(field(message, "device_id")) || !text("--password").equals(field(message, "password"))) {
                        reply = "{\"type\":\"pair_error\",\"error\":\"device id or password rejected\"}";
                    } else {
                        int token = new Random().nextInt(Integer.MAX_VALUE);
                        byte[] registration = ByteBuffer.allocate(9).putInt(0x4844524c).put((byte) 1).putInt(token).array();
                        socket.send(new DatagramPacket(registration, 9, relay));
                        reply = "{\"type\":\"peer_candidates\",\"session_token\":" + token + ",\"nat_type\":\"cone\",\"port_step\":0,"
                                + "\"relay_port\":" + number("--relay") + ",\"candidates\":[{\"ip\":\"127.0.0.1\",\"port\":"
                                + socket.getLocalPort() + ",\"v6\":false,\"kind\":\"lan\"}]}";
                    }
                    System.out.println("[signal] -> " + reply);
                    byte[] payload = reply.getBytes(StandardCharsets.UTF_8);
                    out.write(0x81);
                    if (payload.length < 126) {
                        out.write(payload.length);
                    } else {
                        out.write(126);
                        out.write(payload.length >> 8);
                        out.write(payload.length);
                    }
                    out.write(payload);
                    out.flush();
                } catch (Exception e) {
                    System.out.println("[signal] " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.out.println("[signal] " + e.getMessage());
        }
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    // One masked client frame's text.
    static String readFrame(InputStream in) throws Exception {
        // The first byte, holding FIN and the opcode, is read and ignored, so a continuation, ping
        // or close frame is taken as text, unlike a WebSocket server, which acts on the opcode.
        in.read();
        int length = in.read() & 0x7f;
        if (length == 126) length = (in.read() << 8) | in.read();
        else if (length == 127) throw new IllegalStateException("frame too large");
        byte[] mask = in.readNBytes(4), payload = in.readNBytes(length);
        for (int i = 0; i < length; i++) payload[i] ^= mask[i % 4];
        return new String(payload, StandardCharsets.UTF_8);
    }
}
