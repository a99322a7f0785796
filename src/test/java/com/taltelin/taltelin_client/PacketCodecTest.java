/*
 * Plain JUnit tests of PacketCodec, run without Robolectric, covering the packet header, the
 * stream config, XOR and GF(256) fragment recovery, missing-index lists, STUN, port-prediction
 * offsets and address priority. The fixtures come from the TestPeer helpers, which build
 * fragments, parity and STUN replies on their own, so every check compares the codec against a
 * separate encoder.
 */
package com.taltelin.taltelin_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PacketCodecTest {
    private final PacketCodec codec = PacketCodec.INSTANCE;

    @Test
    public void headerRoundTripsAndRejectsWrongMagicVersionOrLength() {
        // A 24-byte header plus the 2 payload bytes gives 26. Field 65535 checks that a full
        // unsigned 16-bit value survives the round trip.
        byte[] packet = codec.encodeHeader((byte) 6, 7, 8, 65535, 2, 123456789L, new byte[] {1, 2});
        assertEquals(26, packet.length);
        assertEquals(new PacketCodec.Header((byte) 6, 7, 8, 65535, 2, 123456789L), codec.parseHeader(packet, 26));
        // 23 bytes is shorter than the header, so parsing yields null.
        assertNull(codec.parseHeader(packet, 23));
        // Byte 2 is the version: 2 is rejected and 1 restores it. Byte 0 belongs to the magic.
        packet[2] = 2;
        assertNull(codec.parseHeader(packet, 26));
        packet[2] = 1;
        packet[0] = 0;
        assertNull(codec.parseHeader(packet, 26));
    }

    @Test
    public void streamConfigRoundTripsAndNeedsTwentyBytes() {
        // The config encodes to 20 bytes. Placing it at offset 10 checks that parsing honours the
        // offset, and 19 bytes is rejected; the negative last field checks that the sign is kept.
        PacketCodec.StreamConfig config = new PacketCodec.StreamConfig(3840, 2160, 120, 80000, 3, 2, 1, 0x19, -5);
        byte[] bytes = codec.encodeStreamConfig(config);
        byte[] framed = new byte[30];
        System.arraycopy(bytes, 0, framed, 10, 20);
        assertEquals(config, codec.parseStreamConfig(framed, 10, 20));
        assertNull(codec.parseStreamConfig(framed, 10, 19));
    }

    private static byte[][] fragments(int count) {
        byte[][] fragments = new byte[count][];
        // Fragment i is 104 + i bytes long, so the lengths differ and the length prefix in the
        // parity matters.
        for (int i = 0; i < count; i++) fragments[i] = TestPeer.fragment(9, i, 0, count);
        return fragments;
    }

    @Test
    public void xorParityRecoversOneMissingFragmentOnly() {
        byte[][] full = fragments(4);
        // With 4 fragments the longest is 107 bytes, so the parity is 109 bytes: 2 length bytes
        // plus the data.
        byte[] parity = TestPeer.xorParity(full);
        byte[][] received = full.clone();
        received[2] = null;
        // One gap is filled by XORing the parity with the fragments present; a second gap cannot
        // be solved, so the result is null.
        assertArrayEquals(full[2], codec.recoverWithParity(received, 0, 4, parity));

        received[3] = null;
        assertNull(codec.recoverWithParity(received, 0, 4, parity));

        // A length prefix past the parity's end.
        byte[][] one = full.clone();
        one[0] = null;
        byte[] bad = parity.clone();
        // parity[0] is the XOR of the high length bytes, all zero here, so it becomes 0x7f. The
        // recovered length is then above 32000, far past the parity's 109 bytes.
        bad[0] ^= 0x7f;
        assertNull(codec.recoverWithParity(one, 0, 4, bad));
    }

    @Test
    public void gf256ParityRecoversAsManyFragmentsAsItHasRows() {
        byte[][] full = fragments(5);
        Map<Integer, byte[]> rows = new HashMap<>();
        // Two parity rows let up to two gaps be filled in place; the return value is how many were
        // recovered.
        rows.put(0, TestPeer.rsParity(0, full));
        rows.put(1, TestPeer.rsParity(1, full));

        byte[][] one = full.clone();
        one[4] = null;
        assertEquals(1, codec.recoverFragments(one, 0, 5, rows));
        assertArrayEquals(full[4], one[4]);

        byte[][] two = full.clone();
        two[0] = null;
        two[3] = null;
        assertEquals(2, codec.recoverFragments(two, 0, 5, rows));
        assertArrayEquals(full[0], two[0]);
        assertArrayEquals(full[3], two[3]);

        byte[][] three = full.clone();
        three[0] = three[1] = three[2] = null;
        // Three gaps with two rows are unsolvable, so nothing is recovered.
        assertEquals(0, codec.recoverFragments(three, 0, 5, rows));

        byte[] bad = rows.get(0).clone();
        // Byte 4 is the high length byte after the R, S, count and row prefix, so corrupting it
        // gives an impossible length and 0 recovered.
        bad[4] ^= 0x7f;
        byte[][] again = full.clone();
        again[1] = null;
        assertEquals(0, codec.recoverFragments(again, 0, 5, Map.of(0, bad)));
    }

    @Test
    public void missingIndicesAreCappedAt32() {
        Integer[] indices = new Integer[40];
        Arrays.setAll(indices, i -> i);
        // 70 bytes is a 6-byte prefix (a 4-byte frame id and a 16-bit count) plus 32 two-byte
        // indices. nack[5] is the low byte of the count.
        byte[] nack = codec.encodeMissingIndices(5, Arrays.asList(indices));
        assertEquals(70, nack.length);
        assertEquals(32, nack[5]);
    }

    @Test
    public void stunResponseGivesTheMappedAddress() throws Exception {
        byte[] txId = new byte[12];
        // A request without attributes is just the 20-byte STUN header.
        byte[] request = codec.buildStunRequest(txId);
        assertEquals(20, request.length);
        byte[] v4 = {(byte) 203, 0, 113, 7};
        byte[] v6 = InetAddress.getByName("2001:db8::5").getAddress();

        byte[] xorV4 = TestPeer.stunResponse(txId, 0x20, v4, 40000);
        assertEquals(new PacketCodec.Candidate("203.0.113.7", 40000, false, "stun"), codec.parseStunResponse(xorV4, xorV4.length, txId));
        byte[] xorV6 = TestPeer.stunResponse(txId, 0x20, v6, 40001);
        // IPv6 comes back in Java's uncompressed text form.
        assertEquals(new PacketCodec.Candidate("2001:db8:0:0:0:0:0:5", 40001, true, "stun"), codec.parseStunResponse(xorV6, xorV6.length, txId));
        byte[] plain = TestPeer.stunResponse(txId, 1, v4, 40002);
        assertEquals(new PacketCodec.Candidate("203.0.113.7", 40002, false, "stun"), codec.parseStunResponse(plain, plain.length, txId));

        byte[] otherTx = txId.clone();
        otherTx[11] ^= 1;
        // A reply whose transaction id does not match is ignored.
        assertNull(codec.parseStunResponse(xorV4, xorV4.length, otherTx));
        // The attribute runs past what was received.
        assertNull(codec.parseStunResponse(xorV4, xorV4.length - 2, txId));
    }

    @Test
    public void candidateOffsetsPutStrideMultiplesFirstThenRoundsOfEight() {
        // With no stride the offsets alternate ±1 to ±8. A first argument of 5 starts at 41 = 5 ×
        // 8 + 1, and 6 gives the same list as 0.
        assertEquals(List.of(1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6, 7, -7, 8, -8), codec.candidateOffsets(0, 0));
        assertEquals(List.of(41, -41, 42, -42), codec.candidateOffsets(5, 0).subList(0, 4));
        assertEquals(codec.candidateOffsets(0, 0), codec.candidateOffsets(6, 0));
        List<Integer> strided = codec.candidateOffsets(0, 3);
        // With stride 3 the multiples ±3 to ±18 come first, then the round of eight without 3 and
        // 6.
        assertEquals(List.of(3, -3, 6, -6, 9, -9), strided.subList(0, 6));
        // Multiples already listed are not repeated, and 3 * 6 = 18 is the last.
        assertEquals(List.of(18, -18, 1, -1, 2, -2, 4, -4), strided.subList(10, 18));
        // A stride of 17 puts 1 first, the same as having no stride.
        assertEquals(1, (int) codec.candidateOffsets(0, 17).get(0));
    }

    @Test
    public void ipPriorityRanksPrivateThenV6ThenPublicThenBenchmark() {
        // Private IPv4 ranges (10/8, 172.16/12, 192.168/16) rank 400, IPv6 300, other public IPv4
        // 200, and 198.18/15 only 10. The 172.15 and 172.32 cases check both edges of 172.16/12.
        assertEquals(400, codec.ipPriority("192.168.1.2"));
        assertEquals(400, codec.ipPriority("10.0.0.1"));
        assertEquals(400, codec.ipPriority("172.16.0.1"));
        assertEquals(400, codec.ipPriority("172.31.255.1"));
        assertEquals(200, codec.ipPriority("172.32.0.1"));
        assertEquals(200, codec.ipPriority("172.15.0.1"));
        assertEquals(300, codec.ipPriority("2001:db8::1"));
        assertEquals(200, codec.ipPriority("203.0.113.7"));
        assertEquals(10, codec.ipPriority("198.18.0.1"));
        assertEquals(10, codec.ipPriority("198.19.255.1"));
        assertEquals(200, codec.ipPriority("198.20.0.1"));
    }
}
