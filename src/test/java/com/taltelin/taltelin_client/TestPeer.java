/*
 * A loopback UDP host that speaks the client's packet format. next() parses the 24-byte header and
 * records the sender as client; send() addresses that client, so a test must receive a packet
 * before it sends one. expect() and drain() loop over next() with their own time limits. The
 * static helpers build config payloads, fragments, XOR and GF(256) parity and STUN replies without
 * PacketCodec, so tests can check the codec against them.
 */
package com.taltelin.taltelin_client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** A small UDP host of the tests' own: reads the client's packets and answers in the wire format. */
final class TestPeer implements AutoCloseable {
    final DatagramSocket socket;
    SocketAddress client;
    /**
     * Sequence numbers start at 1 and go up by one per send.
     */
    private int seq = 1;

    static final class Packet {
        int type;
        int frameId;
        long timestampUs;
        ByteBuffer payload;
        SocketAddress from;
    }

    TestPeer() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 20 ms timeout lets next() idle the looper between receives instead of blocking.
        socket.setSoTimeout(20);
    }

    int port() {
        return socket.getLocalPort();
    }

    /** The next packet within ms, or null; its sender becomes the client. */
    Packet next(long ms) throws Exception {
        byte[] buf = new byte[2048];
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(dp);
            } catch (SocketTimeoutException e) {
                Channels.idle();
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(dp.getData(), 0, dp.getLength());
            // Datagrams shorter than a header or without the magic value are passed over.
            if (dp.getLength() < 24 || b.getShort() != 18500) continue;
            Packet p = new Packet();
            // Header layout: the u16 magic, a version byte (skipped), the type byte, a u32
            // sequence (skipped), the u32 frame id, the fragment index and count as two u16
            // (skipped together), the u64 timestamp, then the payload.
            b.get();
            p.type = b.get();
            b.getInt();
            p.frameId = b.getInt();
            b.getInt();
            p.timestampUs = b.getLong();
            // buf is allocated on each call, so the slice stays valid after later calls.
            p.payload = b.slice();
            p.from = dp.getSocketAddress();
            client = p.from;
            return p;
        }
        return null;
    }

    /** The next packet of this type within 5 s, others passed over. */
    Packet expect(int type) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            // Packets of other types are read and dropped.
            Packet p = next(100);
            if (p != null && p.type == type) return p;
        }
        throw new AssertionError("no packet of type " + type);
    }

    /** All packets within ms. */
    List<Packet> drain(long ms) throws Exception {
        List<Packet> packets = new ArrayList<>();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // Passing the time left keeps the drain near ms; once it reaches zero, next returns
            // null without receiving.
            Packet p = next(end - System.currentTimeMillis());
            if (p != null) packets.add(p);
        }
        return packets;
    }

    void send(int type, int frameId, int fragIdx, int fragCount, long timestampUs, byte[] payload) throws Exception {
        // Writes the same layout that next() parses, with version 1 and the next sequence number.
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length).putShort((short) 18500).put((byte) 1).put((byte) type)
                .putInt(seq++).putInt(frameId).putShort((short) fragIdx).putShort((short) fragCount)
                .putLong(timestampUs).put(payload);
        socket.send(new DatagramPacket(b.array(), b.capacity(), client));
    }

    static byte[] config(int width, int height, int fps, int codec, int flags) {
        // 20 bytes: width, height and fps as u16, 8000 as a u32, the codec byte, 1, 0, the flags
        // byte, then a zero u32.
        return ByteBuffer.allocate(20).putShort((short) width).putShort((short) height).putShort((short) fps)
                .putInt(8000).put((byte) codec).put((byte) 1).put((byte) 0).put((byte) flags).putInt(0).array();
    }

    /** Fragment i of a frame: codec 1, the flags, FEC group size, then data marked with the frame id. */
    static byte[] fragment(int frameId, int i, int flags, int group) {
        // Fragment i is 104 + i bytes. Byte 2 stays zero, and byte 4, the first after the 4-byte
        // prefix, is the frame id that Session's decoder records. The bytes after it follow j * 7
        // + i.
        byte[] f = new byte[4 + 100 + i];
        f[0] = 1;
        f[1] = (byte) flags;
        f[3] = (byte) group;
        f[4] = (byte) frameId;
        for (int j = 5; j < f.length; j++) f[j] = (byte) (j * 7 + i);
        return f;
    }

    /** Sends fragCount fragments of a frame, all but skip. */
    void frame(int frameId, boolean key, int fragCount, int skip) throws Exception {
        for (int i = 0; i < fragCount; i++) {
            // The timestamp is frameId × 1000 µs, and a keyframe sets flags to 1.
            if (i != skip) send(6, frameId, i, fragCount, frameId * 1000L, fragment(frameId, i, key ? 1 : 0, fragCount));
        }
    }

    /** XOR parity: each fragment as its u16 length and bytes, zero-padded. */
    static byte[] xorParity(byte[]... fragments) {
        int max = 0;
        for (byte[] f : fragments) max = Math.max(max, f.length);
        // Layout: a 2-byte big-endian length, then the data, each XORed over all fragments and
        // zero-padded to the longest one. For lengths 104 to 107 the parity is 109 bytes.
        byte[] parity = new byte[max + 2];
        for (byte[] f : fragments) {
            parity[0] ^= f.length >> 8;
            parity[1] ^= f.length;
            for (int j = 0; j < f.length; j++) parity[j + 2] ^= f[j];
        }
        return parity;
    }

    private static final int[] EXP = new int[510];
    private static final int[] LOG = new int[256];

    static {
        // Fills exp and log tables for GF(256), with generator 2 and reduction by 0x11d. EXP is
        // doubled to 510 entries, so LOG[a] + LOG[b], at most 508, indexes it without a modulo.
        for (int i = 0, v = 1; i < 255; i++, v = (v << 1) ^ ((v & 0x80) != 0 ? 0x11d : 0)) {
            EXP[i] = EXP[i + 255] = v;
            LOG[v] = i;
        }
    }

    private static int mul(int a, int b) {
        // Zero has no logarithm, so it is handled on its own.
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }

    /** "RS", count, row, then the GF(256) sum of each prefixed fragment times inverse((count + row) xor col). */
    static byte[] rsParity(int row, byte[]... fragments) {
        int count = fragments.length;
        int max = 0;
        for (byte[] f : fragments) max = Math.max(max, f.length);
        // A 6-byte prefix (R, S, count, row, then the 2-byte length) comes before the data.
        byte[] parity = new byte[max + 6];
        parity[0] = 'R';
        parity[1] = 'S';
        parity[2] = (byte) count;
        parity[3] = (byte) row;
        for (int col = 0; col < count; col++) {
            // EXP[255 - LOG[x]] is the inverse of x. Because col < count <= count + row, (count +
            // row) xor col is never zero. For count 5 and row 0, column 0 uses the inverse of 5.
            int coefficient = EXP[255 - LOG[(count + row) ^ col]];
            byte[] f = fragments[col];
            parity[4] ^= mul(coefficient, f.length >> 8 & 0xff);
            parity[5] ^= mul(coefficient, f.length & 0xff);
            for (int j = 0; j < f.length; j++) parity[j + 6] ^= mul(coefficient, f[j] & 0xff);
        }
        return parity;
    }

    /** A STUN Binding success response with one address attribute: XOR-MAPPED (0x20) or MAPPED (1). */
    static byte[] stunResponse(byte[] txId, int attrType, byte[] address, int port) {
        // The magic cookie followed by the transaction id. IPv4 is XORed with the first 4 bytes
        // (the cookie) and IPv6 with all 16.
        byte[] mask = ByteBuffer.allocate(16).putInt(0x2112A442).put(txId).array();
        boolean xored = attrType == 0x20;
        // A 20-byte header, a 4-byte attribute header, then a reserved byte, the family (1 for
        // IPv4, 2 for IPv6), the port (XORed with the top 16 bits of the cookie when XOR-mapped)
        // and the address.
        ByteBuffer b = ByteBuffer.allocate(24 + 4 + address.length).putShort((short) 0x0101)
                .putShort((short) (8 + address.length)).putInt(0x2112A442).put(txId)
                .putShort((short) attrType).putShort((short) (4 + address.length)).put((byte) 0)
                .put((byte) (address.length == 4 ? 1 : 2)).putShort((short) (xored ? port ^ 0x2112 : port));
        for (int i = 0; i < address.length; i++) b.put((byte) (xored ? address[i] ^ mask[i] : address[i]));
        return b.array();
    }

    @Override
    public void close() {
        socket.close();
    }
}
