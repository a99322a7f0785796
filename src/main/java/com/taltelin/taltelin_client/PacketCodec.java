/*
 * Encodes and parses the big-endian wire formats used by the client: a 24-byte media header,
 * 9-byte control packets, a 20-byte stream configuration, feedback, input events and
 * missing-fragment lists, plus STUN Binding requests and responses. It also gathers and ranks
 * local address candidates and generates port offsets to probe. Lost fragments are rebuilt from
 * one XOR parity packet (recoverWithParity) or from several "RS" parity rows solved over GF(256)
 * (recoverFragments). Both recovery methods expect a 2-byte big-endian length in front of each
 * fragment's data inside the parity. The GF(256) tables are filled once in the static block and
 * only read afterwards, by gfMul and gfInverse.
 */
package com.taltelin.taltelin_client;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

// ============================================================
// 协议常量与编解码
// ============================================================

/**
 * 负责协议的编码/解码与帧数据恢复算法等“纯逻辑/纯工具”。
 *
 * 说明：
 * - 本文件不包含任何 Socket、线程、Handler 调度等逻辑；
 * - 所有多字节字段均为 big-endian。
 */
public final class PacketCodec {

    /**
     * Sole instance, since the constructor is private.
     */
    public static final PacketCodec INSTANCE = new PacketCodec();

    // GF(256) 指数表与对数表（本原多项式 0x11d），指数表加倍以免取模
    private static final int[] EXP_TABLE = new int[512];
    /**
     * LOG_TABLE[0] stays 0 and is not a real logarithm, so gfMul and gfInverse handle zero before
     * indexing.
     */
    private static final int[] LOG_TABLE = new int[256];

    static {
        // The generator is 2: each step doubles value and reduces by 0x11d once bit 8 is set. For
        // example 0x80 << 1 = 0x100, and 0x100 ^ 0x11d = 0x1d, so EXP_TABLE[8] = 0x1d.
        int value = 1;
        for (int i = 0; i < 255; i++) {
            EXP_TABLE[i] = value;
            LOG_TABLE[value] = i;
            value <<= 1;
            if ((value & 0x100) != 0) {
                value ^= 0x11d;
            }
        }
        // Entries 255..511 repeat the first 255, so gfMul can index with the sum of two logs (at
        // most 254 + 254 = 508) without reducing mod 255.
        for (int i = 255; i < 512; i++) {
            EXP_TABLE[i] = EXP_TABLE[i - 255];
        }
    }

    /**
     * 带默认参数的 encodeHeader：mask 中对应位被置位时使用默认值。
     */
    public static byte[] encodeHeaderWithDefaults(PacketCodec codec, byte type, int seq, int frameId, int fragIdx,
            int fragCount, long timestampUs, byte[] payload, int mask, Object unused) {
        // Mask bits 4, 8 and 0x10 zero frameId, fragIdx and fragCount, and 0x40 drops the payload.
        // Bit 0x20 replaces the timestamp with System.nanoTime in microseconds, which is a
        // monotonic clock and not wall time. type and seq are passed through unconditionally.
        return codec.encodeHeader(type, seq, (mask & 4) != 0 ? 0 : frameId, (mask & 8) != 0 ? 0 : fragIdx,
                (mask & 0x10) != 0 ? 0 : fragCount, (mask & 0x20) != 0 ? System.nanoTime() / 1000L : timestampUs,
                (mask & 0x40) != 0 ? null : payload);
    }

    /**
     * Rejecting zero and repeats keeps candidateOffsets free of 0 and of duplicates; contains is a
     * linear scan over the short list.
     */
    private static final void addUnique(ArrayList<Integer> list, int value) {
        if (value != 0 && !list.contains(value)) {
            list.add(value);
        }
    }

    /**
     * Cauchy-style coefficient, the inverse of ((count + rowIdx) XOR colIdx). With count 4, row 0
     * and column 1 it is gfInverse(5). The solve in recoverFragments only yields the original
     * fragments if the parity rows were built with these same coefficients.
     */
    private final int gfCoefficient(int count, int rowIdx, int colIdx) {
        return gfInverse((count + rowIdx) ^ colIdx);
    }

    /**
     * Uses a⁻¹ = g^(255 − log a). Zero has no inverse and maps to 0, and only the low 8 bits of n
     * are looked up.
     */
    private final int gfInverse(int n) {
        if (n == 0) {
            return 0;
        }
        return EXP_TABLE[255 - LOG_TABLE[n & 0xff]];
    }

    /**
     * Multiplies by adding logs. For example gfMul(2, 2) = EXP_TABLE[2] = 4, and gfMul(0x80, 2) =
     * EXP_TABLE[8] = 0x1d. A zero factor gives 0 because zero has no log.
     */
    private final int gfMul(int a, int b) {
        if (a != 0 && b != 0) {
            return EXP_TABLE[LOG_TABLE[a & 0xff] + LOG_TABLE[b & 0xff]];
        }
        return 0;
    }

    private final boolean isPrivateAddress(String ip) {
        boolean isPrivate = false;
        if (!StringsKt.startsWith(ip, "192.168.", false) && !StringsKt.startsWith(ip, "10.", false)) {
            if (StringsKt.startsWith(ip, "172.", false)) {
                String rest = StringsKt.removePrefix(ip, "172.");
                Integer second = StringsKt.toIntOrNull(StringsKt.substringBefore(rest, '.', rest));
                if (second != null) {
                    int secondValue = second;
                    if (16 <= secondValue && secondValue < 32) {
                        isPrivate = true;
                    }
                }
            }
            return isPrivate;
        }
        return true;
    }

    /**
     * 24 字节包头：魔数(2) + 版本(1) + 类型(1) + seq(4) + frameId(4) + fragIdx(2) + fragCount(2) + 时间戳(8)。
     */
    public final byte[] encodeHeader(byte type, int seq, int frameId, int fragIdx, int fragCount, long timestampUs,
            byte[] payload) {
        // With a null payload the result is the bare 24-byte header.
        int length;
        if (payload != null) {
            length = payload.length;
        } else {
            length = 0;
        }
        length += 24;
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
        // The magic and version written here are the exact values parseHeader requires.
        buffer.putShort((short) 18500);
        buffer.put((byte) 1);
        buffer.put(type);
        buffer.putInt(seq);
        buffer.putInt(frameId);
        // fragIdx and fragCount are truncated to 16 bits and parseHeader reads them back unsigned,
        // so 65535 round-trips but 65536 comes back as 0.
        buffer.putShort((short) fragIdx);
        buffer.putShort((short) fragCount);
        buffer.putLong(timestampUs);
        if (payload != null) {
            buffer.put(payload);
        }
        return buffer.array();
    }

    /**
     * Nine bytes: the ASCII tag "HDRL", one type byte and a 4-byte big-endian value.
     */
    public final byte[] encodeControlPacket(byte type, int value) {
        ByteBuffer buffer = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) 'H').put((byte) 'D').put((byte) 'R').put((byte) 'L');
        buffer.put(type);
        buffer.putInt(value);
        return buffer.array();
    }

    /**
     * 生成 STUN Binding 请求，并把随机事务 ID 写入 txIdOut（12 字节）。
     */
    public final byte[] buildStunRequest(byte[] txIdOut) {
        // Fills the caller's array in place, and the caller passes it back to parseStunResponse as
        // txId. It must be 12 bytes: a longer array overflows the 20-byte buffer, and a shorter
        // one leaves zero bytes at the end.
        new SecureRandom().nextBytes(txIdOut);
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        // STUN header: type 1 (Binding request), length 0 because no attributes follow, then the
        // 0x2112A442 magic cookie and the transaction ID.
        buffer.putShort((short) 1);
        buffer.putShort((short) 0);
        buffer.putInt(0x2112A442);
        buffer.put(txIdOut);
        return buffer.array();
    }

    /**
     * Returns signed offsets to try around a base port. If stride is nonzero and at most 16 in
     * magnitude, ±stride through ±6·stride come first, followed by a window of 8 values chosen by
     * round. For round 7 and stride 2 this gives ±2…±12, then round % 6 = 1 adds ±9…±16, with ±10
     * and ±12 skipped as duplicates.
     */
    public final List<Integer> candidateOffsets(int round, int stride) {
        ArrayList<Integer> list = new ArrayList<>(24);
        if (stride != 0 && Math.abs(stride) <= 16) {
            for (int i = 1; i < 7; i++) {
                addUnique(list, stride * i);
                addUnique(list, -stride * i);
            }
        }
        // Window start is (round % 6)·8 + 1, so rounds 0 through 5 cover 1–8, 9–16, …, 41–48 and
        // then repeat.
        int offset = round % 6 * 8 + 1;
        int last = offset + 7;
        // last is offset + 7, so this branch is taken and the loop adds exactly eight magnitudes
        // before returning.
        if (offset <= last) {
            while (true) {
                addUnique(list, offset);
                addUnique(list, -offset);
                if (offset == last) {
                    return list;
                }
                offset++;
            }
        }
        return list;
    }

    public final String codecName(int codec) {
        // 1, 2 and 3 map to H.264, H.265 and AV1, and any other value, 0 included, reads as
        // "Auto".
        return codec != 1 ? codec != 2 ? codec != 3 ? "Auto" : "AV1" : "H.265" : "H.264";
    }

    /**
     * Java evaluates the constructor arguments left to right, so the reads consume the buffer in
     * field order: three unsigned 16-bit values, a 32-bit bitrate, four unsigned bytes, and the
     * 32-bit token. The last two bytes are not read. Returns null if length < 20, but data must
     * still hold start + 20 bytes or wrap throws.
     */
    public final StreamConfig parseStreamConfig(byte[] data, int start, int length) {
        if (length < 20) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, start, 20).order(ByteOrder.BIG_ENDIAN);
        return new StreamConfig(buffer.getShort() & 0xffff, buffer.getShort() & 0xffff,
                buffer.getShort() & 0xffff, buffer.getInt(), buffer.get() & 0xff, buffer.get() & 0xff,
                buffer.get() & 0xff, buffer.get() & 0xff, buffer.getInt());
    }

    /**
     * Mirrors parseStreamConfig field for field and pads with two zero bytes to reach 20.
     * Dimensions above 65535 and byte fields above 255 keep only their low bits.
     */
    public final byte[] encodeStreamConfig(StreamConfig cfg) {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short) cfg.getWidth());
        buffer.putShort((short) cfg.getHeight());
        buffer.putShort((short) cfg.getFps());
        buffer.putInt(cfg.getBitrateKbps());
        buffer.put((byte) cfg.getCodec());
        buffer.put((byte) cfg.getHdrMode());
        buffer.put((byte) cfg.getScreenOff());
        buffer.put((byte) cfg.getFlags());
        buffer.putInt(cfg.getSessionToken());
        buffer.putShort((short) 0);
        return buffer.array();
    }

    /**
     * Clamps rather than wraps, so each value fits its field. An rttMs of 70000 is sent as 65535,
     * a lossPermille of −5 as 0, and a negative bitrate as 0.
     */
    public final byte[] encodeFeedback(int rttMs, int lossPermille, int fps, int recovered, int bitrateKbps) {
        ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short) RangesKt.coerceIn(rttMs, 0, 65535));
        buffer.putShort((short) RangesKt.coerceIn(lossPermille, 0, 1000));
        buffer.putShort((short) RangesKt.coerceIn(fps, 0, 65535));
        buffer.putShort((short) RangesKt.coerceIn(recovered, 0, 65535));
        buffer.putInt(RangesKt.coerceAtLeast(bitrateKbps, 0));
        return buffer.array();
    }

    /**
     * Twelve bytes: kind and flags take one byte each, d1, d2 and d3 take 16 bits each, and id
     * takes 32 bits.
     */
    public final byte[] encodeInputEvent(int kind, int flags, int d1, int d2, int d3, int id) {
        // Every field is truncated to its width, so a d3 of 70000 is written as 4464.
        ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) kind);
        buffer.put((byte) flags);
        buffer.putShort((short) d1);
        buffer.putShort((short) d2);
        buffer.putShort((short) d3);
        buffer.putInt(id);
        return buffer.array();
    }

    /**
     * 最多写入 32 个缺失分片序号。
     */
    public final byte[] encodeMissingIndices(int frameId, List<Integer> missingIndices) {
        // The buffer size is 6 + 2·count, so three indices give 12 bytes. With 40 indices, only
        // the first 32 are written and the count field reads 32.
        int count = Math.min(missingIndices.size(), 32);
        ByteBuffer buffer = ByteBuffer.allocate(count * 2 + 6).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(frameId);
        buffer.putShort((short) count);
        for (int i = 0; i < count; i++) {
            // Indices above 65535 are truncated to 16 bits.
            buffer.putShort((short) missingIndices.get(i).intValue());
        }
        return buffer.array();
    }

    /**
     * 收集本机可用地址：跳过回环、链路本地及常见 VPN/代理虚拟网卡；IPv6 只取全局单播地址，排在 IPv4 之前。
     */
    public final List<Candidate> collectLocalCandidates(int port) {
        // Separate lists let the result place IPv6 first regardless of the order in which
        // interfaces are enumerated.
        List<Candidate> v6Candidates = new ArrayList<>();
        List<Candidate> v4Candidates = new ArrayList<>();
        try {
            // When the platform returns no interface enumeration, the method returns an empty list
            // at once.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return CollectionsKt.emptyList();
            }
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    String name = ni.getName().toLowerCase(Locale.ROOT);
                    // tun, tap and utun are matched as name prefixes, while clash, mihomo, sing
                    // and wg are matched anywhere in the lowercased name.
                    if (!StringsKt.startsWith(name, "tun", false) && !StringsKt.startsWith(name, "tap", false)
                            && !StringsKt.contains(name, "clash", false) && !StringsKt.contains(name, "mihomo", false)
                            && !StringsKt.contains(name, "sing", false) && !StringsKt.contains(name, "wg", false)
                            && !StringsKt.startsWith(name, "utun", false)) {
                        Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                        while (inetAddresses.hasMoreElements()) {
                            InetAddress address = inetAddresses.nextElement();
                            if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                                if (address instanceof Inet4Address) {
                                    String hostAddress = address.getHostAddress();
                                    // IPv4 addresses in the benchmark range are dropped here
                                    // rather than being ranked low.
                                    if (hostAddress == null || isBenchmarkAddress(hostAddress)) {
                                        continue;
                                    }
                                    v4Candidates.add(new Candidate(hostAddress, port, false, "lan"));
                                    continue;
                                }
                                // 2000::/3 全局单播
                                if (address instanceof Inet6Address
                                        && (address.getAddress()[0] & 0xe0) == 32) {
                                    // The check above keeps the top three bits of the first byte
                                    // and requires them to be 001. A first byte of 0x24 gives 0x24
                                    // & 0xe0 = 0x20 and passes, while 0xfd (unique-local) gives
                                    // 0xe0 and fails.
                                    String hostAddress = address.getHostAddress();
                                    if (hostAddress != null) {
                                        // Strips any %scope suffix; substringBefore returns the
                                        // whole string when no '%' is present.
                                        String withoutScope = StringsKt.substringBefore(hostAddress, '%', hostAddress);
                                        if (withoutScope == null) {
                                            continue;
                                        }
                                        v6Candidates.add(new Candidate(withoutScope, port, true, "ipv6"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 枚举失败时返回已收集到的地址
        }
        // IPv6 candidates come before IPv4, and within each family the order follows interface and
        // address enumeration.
        return CollectionsKt.plus(v6Candidates, v4Candidates);
    }

    /**
     * 198.18.0.0/15 基准测试网段（常被代理软件用作虚拟地址）。
     */
    public final boolean isBenchmarkAddress(String ip) {
        return StringsKt.startsWith(ip, "198.18.", false) || StringsKt.startsWith(ip, "198.19.", false);
    }

    public final boolean hasParityMagic(byte[] data) {
        // Checks only the "RS" tag and a 6-byte minimum; recoverFragments also checks the count
        // and row bytes at offsets 2 and 3.
        return data.length >= 6 && data[0] == 'R' && data[1] == 'S';
    }

    /**
     * Reads only the first 24 bytes, so any payload begins at offset 24. Returns null for short
     * input, the wrong magic or a version other than 1. The magic fits in a positive short, so
     * comparing the signed getShort result is exact.
     */
    public final Header parseHeader(byte[] data, int length) {
        if (length < 24) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, 24).order(ByteOrder.BIG_ENDIAN);
        short magic = buffer.getShort();
        byte version = buffer.get();
        if (magic == 18500 && version == 1) {
            byte type = buffer.get();
            int seq = buffer.getInt();
            int frameId = buffer.getInt();
            // Unsigned reads undo the 16-bit truncation done in encodeHeader.
            int fragIdx = buffer.getShort() & 0xffff;
            int fragCount = buffer.getShort() & 0xffff;
            long timestampUs = buffer.getLong();
            return new Header(type, seq, frameId, fragIdx, fragCount, timestampUs);
        }
        return null;
    }

    /**
     * 解析 STUN Binding 成功响应，取 XOR-MAPPED-ADDRESS(0x0020) 或 MAPPED-ADDRESS(0x0001)。
     */
    public final Candidate parseStunResponse(byte[] data, int length, byte[] txId) throws UnknownHostException {
        if (length < 20) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN);
        // 257 is 0x0101, the Binding success response type, so error responses yield null.
        if (buffer.getShort() != 257) {
            return null;
        }
        // The attribute walk is bounded by 20 plus the declared message length, clipped to length.
        // Trailing bytes are ignored, and an oversized declared length cannot push reads past the
        // received data.
        int messageLength = buffer.getShort() & 0xffff;
        if (buffer.getInt() != 0x2112A442) {
            return null;
        }
        // Comparing the 12-byte transaction ID ties the response to the request made by
        // buildStunRequest.
        for (int i = 0; i < 12; i++) {
            if (buffer.get() != txId[i]) {
                return null;
            }
        }
        int end = Math.min(length, messageLength + 20);
        int offset = 20;
        while (true) {
            int valueStart = offset + 4;
            // Stops when there is no room left for another 4-byte attribute header.
            if (valueStart > end) {
                return null;
            }
            int attrType = (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
            int attrLength = (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
            // An attribute whose value would extend past end ends the walk with null.
            if (valueStart + attrLength > end) {
                break;
            }
            // Value layout is a reserved byte, the family, a 16-bit port and the address. Other
            // attribute types, and values shorter than 8 bytes, fall through to the padded skip
            // below.
            if ((attrType == 32 || attrType == 1) && attrLength >= 8) {
                boolean xored = attrType == 32;
                int family = data[valueStart + 1] & 0xff;
                int port = (data[valueStart + 2] & 0xff) << 8 | data[valueStart + 3] & 0xff;
                if (xored) {
                    // XORs with the top 16 bits of the cookie: a wire value of 0xA102 becomes
                    // 0xA102 ^ 0x2112 = 0x8010, which is port 32784.
                    port ^= 0x2112;
                }
                if (family == 1 && attrLength >= 8) {
                    byte[] addressBytes = new byte[4];
                    // The cookie 0x2112A442 split into its four big-endian bytes.
                    byte[] mask = {33, 18, -92, 66};
                    for (int i = 0; i < 4; i++) {
                        int index = valueStart + 4 + i;
                        addressBytes[i] = xored ? (byte) (data[index] ^ mask[i]) : data[index];
                    }
                    String hostAddress = InetAddress.getByAddress(addressBytes).getHostAddress();
                    if (hostAddress == null) {
                        return null;
                    }
                    return new Candidate(hostAddress, port, false, "stun");
                }
                // IPv6 needs 4 + 16 = 20 value bytes; a shorter value, or an unknown family, moves
                // on to the next attribute.
                if (family == 2 && attrLength >= 20) {
                    byte[] addressBytes = new byte[16];
                    // For IPv6 the XOR key is the cookie followed by the 12-byte transaction ID.
                    byte[] mask = new byte[16];
                    mask[0] = 33;
                    mask[1] = 18;
                    mask[2] = -92;
                    mask[3] = 66;
                    for (int i = 0; i < 12; i++) {
                        mask[i + 4] = txId[i];
                    }
                    for (int i = 0; i < 16; i++) {
                        int index = valueStart + 4 + i;
                        addressBytes[i] = xored ? (byte) (data[index] ^ mask[i]) : data[index];
                    }
                    String hostAddress = InetAddress.getByAddress(addressBytes).getHostAddress();
                    if (hostAddress != null) {
                        String withoutScope = StringsKt.substringBefore(hostAddress, '%', hostAddress);
                        if (withoutScope != null) {
                            return new Candidate(withoutScope, port, true, "stun");
                        }
                    }
                    return null;
                }
            }
            // 属性值按 4 字节对齐
            offset = ((attrLength + 3) & ~3) + valueStart;
        }
        // Reached when an attribute overruns the bounded end.
        return null;
    }

    /**
     * Higher is preferred: private IPv4 gets 400, any address with a colon 300, other IPv4 200 and
     * the benchmark range 10. The colon test comes first, so IPv6 text never reaches the IPv4
     * checks.
     */
    public final int ipPriority(String ip) {
        if (StringsKt.contains(ip, ':', false)) {
            return 300;
        }
        if (isBenchmarkAddress(ip)) {
            return 10;
        }
        if (isPrivateAddress(ip)) {
            return 400;
        }
        return 200;
    }

    /**
     * 用 GF(256) 上的多个校验包恢复 [start, end) 内缺失的分片，返回恢复的数量。
     * 校验包格式："RS" + 分片数 + 行号 + 载荷（前 2 字节为原始长度）。
     */
    public final int recoverFragments(byte[][] fragments, int start, int end, Map<Integer, byte[]> parities) {
        // Handles windows of 1 to 16 fragments. It returns 0 for a bad range, empty parities,
        // nothing missing, too few matching rows, a singular system or an impossible recovered
        // length.
        int count = end - start;
        if (count > 0 && count <= 16 && start >= 0 && end <= fragments.length && !parities.isEmpty()) {
            ArrayList<Integer> missingCols = new ArrayList<>(count);
            ArrayList<Integer> presentCols = new ArrayList<>(count);
            // Columns are 0-based offsets from start, which are the indices passed to
            // gfCoefficient.
            for (int col = 0; col < count; col++) {
                if (fragments[start + col] != null) {
                    presentCols.add(col);
                } else {
                    missingCols.add(col);
                }
            }
            int missingCount = missingCols.size();
            if (missingCount == 0) {
                return 0;
            }
            ArrayList<Pair<Integer, byte[]>> rows = new ArrayList<>(missingCount);
            int maxLen = 0;
            // An entry is used only if value[2] equals count and value[3] equals its map key. Only
            // the first missingCount usable rows, in map iteration order, are taken, because the
            // system must be square.
            for (Map.Entry<Integer, byte[]> entry : parities.entrySet()) {
                int rowIdx = entry.getKey();
                byte[] value = entry.getValue();
                if (!hasParityMagic(value) || (value[2] & 0xff) != count || (value[3] & 0xff) != rowIdx) {
                    continue;
                }
                // The payload follows the 4-byte prefix. maxLen, the longest payload, sizes every
                // right-hand side, so shorter parities are effectively zero-padded.
                int payloadLen = value.length - 4;
                if (payloadLen > maxLen) {
                    maxLen = payloadLen;
                }
                rows.add(new Pair<>(rowIdx, value));
                if (rows.size() == missingCount) {
                    break;
                }
            }
            // Three missing fragments with only two usable rows cannot be solved. Requiring maxLen
            // ≥ 2 guarantees room for the length prefix.
            if (rows.size() >= missingCount && maxLen >= 2) {
                int[][] matrix = new int[missingCount][];
                for (int r = 0; r < missingCount; r++) {
                    matrix[r] = new int[missingCount];
                }
                byte[][] rhs = new byte[missingCount][];
                for (int r = 0; r < missingCount; r++) {
                    rhs[r] = new byte[maxLen];
                }
                // 从校验数据中消去已收到的分片，构造缺失分片的线性方程组
                for (int r = 0; r < missingCount; r++) {
                    Pair<Integer, byte[]> row = rows.get(r);
                    int rowIdx = row.getFirst();
                    byte[] parity = row.getSecond();
                    int payloadLen = parity.length - 4;
                    // Each parity payload is the sum over all columns of coef·(2-byte length
                    // followed by data). XORing out every present column leaves a sum over the
                    // missing columns only.
                    System.arraycopy(parity, 4, rhs[r], 0, payloadLen);
                    for (Integer col : presentCols) {
                        int coef = gfCoefficient(count, rowIdx, col);
                        byte[] fragment = fragments[start + col.intValue()];
                        if (fragment == null) {
                            continue;
                        }
                        int fragLen = fragment.length;
                        // The length prefix of a present fragment is removed exactly as it was
                        // encoded in the parity, high byte first.
                        rhs[r][0] ^= gfMul(coef, fragLen >>> 8 & 0xff);
                        rhs[r][1] ^= gfMul(coef, fragLen & 0xff);
                        // Bytes beyond maxLen − 2 have no place in the right-hand side, so they
                        // are clipped.
                        int limit = Math.min(fragment.length, maxLen - 2);
                        for (int b = 0; b < limit; b++) {
                            rhs[r][b + 2] ^= gfMul(coef, fragment[b] & 0xff);
                        }
                    }
                    for (int c = 0; c < missingCount; c++) {
                        // Row r of the matrix holds the coefficients of the missing columns for
                        // this parity row, giving matrix × unknowns = rhs.
                        matrix[r][c] = gfCoefficient(count, rowIdx, missingCols.get(c));
                    }
                }
                // 高斯-约当消元
                for (int pivot = 0; pivot < missingCount; pivot++) {
                    int found;
                    // Searches for a row at or below pivot with a nonzero entry in the pivot
                    // column. Finding none means the rows are dependent, and recovery gives up.
                    for (found = pivot; found < missingCount && matrix[found][pivot] == 0; found++) {}
                    if (found == missingCount) {
                        return 0;
                    }
                    // The right-hand-side row must be swapped together with its matrix row, or the
                    // equations get mismatched.
                    if (found != pivot) {
                        int[] tmpRow = matrix[pivot];
                        matrix[pivot] = matrix[found];
                        matrix[found] = tmpRow;
                        byte[] tmpRhs = rhs[pivot];
                        rhs[pivot] = rhs[found];
                        rhs[found] = tmpRhs;
                    }
                    // Scaling makes the pivot 1. Columns to the left of pivot are already zero, so
                    // starting at pivot is enough.
                    int inverse = gfInverse(matrix[pivot][pivot]);
                    for (int c = pivot; c < missingCount; c++) {
                        matrix[pivot][c] = gfMul(matrix[pivot][c], inverse);
                    }
                    for (int b = 0; b < maxLen; b++) {
                        rhs[pivot][b] = (byte) gfMul(rhs[pivot][b] & 0xff, inverse);
                    }
                    // Clears the pivot column in every other row, above and below, since
                    // subtraction in GF(256) is XOR. After the last pivot the matrix is the
                    // identity, and rhs[r] holds missing column missingCols[r].
                    for (int other = 0; other < missingCount; other++) {
                        if (other != pivot) {
                            int factor = matrix[other][pivot];
                            if (factor != 0) {
                                for (int c = pivot; c < missingCount; c++) {
                                    matrix[other][c] ^= gfMul(factor, matrix[pivot][c]);
                                }
                                for (int b = 0; b < maxLen; b++) {
                                    rhs[other][b] ^= gfMul(factor, rhs[pivot][b] & 0xff);
                                }
                            }
                        }
                    }
                }
                int recovered = 0;
                for (int r = 0; r < missingCount; r++) {
                    byte[] solved = rhs[r];
                    // The first two solved bytes give the original length. For example 0x01 0x2C
                    // means 300, so fragEnd is 302 and bytes 2 to 301 are copied out.
                    int fragEnd = ((solved[0] & 0xff) << 8 | solved[1] & 0xff) + 2;
                    // A length that does not fit the buffer cannot be a valid fragment, so 0 is
                    // returned at that point.
                    if (fragEnd > maxLen) {
                        return 0;
                    }
                    fragments[start + missingCols.get(r)] = ArraysKt.copyOfRange(rhs[r], 2, fragEnd);
                    recovered++;
                }
                return recovered;
            }
            return 0;
        }
        return 0;
    }

    /**
     * 用单个 XOR 校验包恢复 [start, end) 内唯一缺失的分片。
     */
    public final byte[] recoverWithParity(byte[][] fragments, int start, int end, byte[] parity) {
        // Requires exactly one null in the window. The XOR parity is the XOR of every fragment's
        // 2-byte length plus data, so removing each present fragment leaves the missing one's
        // length and data.
        if (parity.length >= 2 && start >= 0 && end <= fragments.length && start < end) {
            int missing = 0;
            for (int i = start; i < end; i++) {
                if (fragments[i] == null) {
                    missing++;
                }
            }
            if (missing != 1) {
                return null;
            }
            // Works on a copy, so the caller's parity array is left unchanged.
            byte[] result = Arrays.copyOf(parity, parity.length);
            for (int i = start; i < end; i++) {
                byte[] fragment = fragments[i];
                if (fragment != null) {
                    int length = fragment.length;
                    result[0] ^= length >>> 8 & 0xff;
                    result[1] ^= length & 0xff;
                    int needed = length + 2;
                    // If a present fragment is longer than the working array, the array is grown
                    // with zeros so the XOR stays in bounds.
                    if (result.length < needed) {
                        result = Arrays.copyOf(result, needed);
                    }
                    for (int b = 0; b < length; b++) {
                        result[b + 2] ^= fragment[b];
                    }
                }
            }
            // For example, a remaining prefix of 0x00 0x04 gives fragEnd 6 and returns bytes 2 to
            // 5. A claimed length longer than the data yields null.
            int fragEnd = ((result[0] & 0xff) << 8 | result[1] & 0xff) + 2;
            if (fragEnd > result.length) {
                return null;
            }
            return ArraysKt.copyOfRange(result, 2, fragEnd);
        }
        return null;
    }

    private PacketCodec() {}

    /**
     * Immutable address candidate: the textual IP, a port, an IPv6 flag and a kind label, which
     * this file sets to "lan", "ipv6" or "stun". equals and hashCode use all four fields.
     */
    public static final class Candidate {
        private final String ip;
        private final int port;
        private final boolean v6;
        private final String kind;

        public final String getIp() {
            return ip;
        }

        public final String getKind() {
            return kind;
        }

        public final int getPort() {
            return port;
        }

        public final boolean getV6() {
            return v6;
        }

        public Candidate(String ip, int port, boolean v6, String kind) {
            this.ip = ip;
            this.port = port;
            this.v6 = v6;
            this.kind = kind;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Candidate)) {
                return false;
            }
            Candidate candidate = (Candidate) other;
            if (!Intrinsics.areEqual(ip, candidate.ip)) {
                return false;
            }
            if (port != candidate.port) {
                return false;
            }
            if (v6 != candidate.v6) {
                return false;
            }
            if (!Intrinsics.areEqual(kind, candidate.kind)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Calls hashCode on ip and kind, so both must be non-null.
            int result = (ip.hashCode() * 31 + port) * 31;
            return (result + (v6 ? 1 : 0)) * 31 + kind.hashCode();
        }

        @Override
        public String toString() {
            return "Candidate(ip=" + ip + ", port=" + port + ", v6=" + v6 + ", kind=" + kind + ")";
        }
    }

    /**
     * Parsed form of the 24-byte header; fragIdx and fragCount are already unsigned, in the range
     * 0..65535.
     */
    public static final class Header {
        private final byte type;
        private final int seq;
        private final int frameId;
        private final int fragIdx;
        private final int fragCount;
        private final long timestampUs;

        public final int getFragCount() {
            return fragCount;
        }

        public final int getFragIndex() {
            return fragIdx;
        }

        public final int getFrameId() {
            return frameId;
        }

        public final int getSeq() {
            return seq;
        }

        public final long getTimestampUs() {
            return timestampUs;
        }

        public final byte getType() {
            return type;
        }

        public Header(byte type, int seq, int frameId, int fragIdx, int fragCount, long timestampUs) {
            this.type = type;
            this.seq = seq;
            this.frameId = frameId;
            this.fragIdx = fragIdx;
            this.fragCount = fragCount;
            this.timestampUs = timestampUs;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Header)) {
                return false;
            }
            Header header = (Header) other;
            if (type != header.type) {
                return false;
            }
            if (seq != header.seq) {
                return false;
            }
            if (frameId != header.frameId) {
                return false;
            }
            if (fragIdx != header.fragIdx) {
                return false;
            }
            if (fragCount != header.fragCount) {
                return false;
            }
            return timestampUs == header.timestampUs;
        }

        @Override
        public int hashCode() {
            return ((((type * 31 + seq) * 31 + frameId) * 31 + fragIdx) * 31 + fragCount) * 31
                    + Long.hashCode(timestampUs);
        }

        @Override
        public String toString() {
            // type is printed as a signed int, so a wire byte of 0xF0 appears as −16.
            return "Header(type=" + (int) type + ", seq=" + seq + ", frameId=" + frameId + ", fragIdx=" + fragIdx
                    + ", fragCount=" + fragCount + ", timestampUs=" + timestampUs + ")";
        }
    }

    /**
     * The int fields are wider than their wire fields. width, height and fps travel as 16 bits,
     * codec, hdrMode, screenOff and flags as 8 bits, and bitrateKbps and sessionToken as 32 bits.
     */
    public static final class StreamConfig {
        private final int width;
        private final int height;
        private final int fps;
        private final int bitrateKbps;
        private final int codec;
        private final int hdrMode;
        private final int screenOff;
        private final int flags;
        private final int sessionToken;

        public StreamConfig(int width, int height, int fps, int bitrateKbps, int codec, int hdrMode,
                int screenOff, int flags, int sessionToken) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrateKbps = bitrateKbps;
            this.codec = codec;
            this.hdrMode = hdrMode;
            this.screenOff = screenOff;
            this.flags = flags;
            this.sessionToken = sessionToken;
        }

        public final int getBitrateKbps() {
            return bitrateKbps;
        }

        public final int getCodec() {
            return codec;
        }

        public final int getFlags() {
            return flags;
        }

        public final int getFps() {
            return fps;
        }

        public final int getHdrMode() {
            return hdrMode;
        }

        public final int getHeight() {
            return height;
        }

        public final int getScreenOff() {
            return screenOff;
        }

        public final int getSessionToken() {
            return sessionToken;
        }

        public final int getWidth() {
            return width;
        }

        /**
         * 带默认参数的构造：mask 中对应位被置位时 flags 取 4、sessionToken 取 0。
         */
        public StreamConfig(int width, int height, int fps, int bitrateKbps, int codec, int hdrMode,
                int screenOff, int flags, int sessionToken, int mask, DefaultConstructorMarker marker) {
            // Only mask bits 0x80 and 0x100 are consulted, so flags and sessionToken are the only
            // parameters with defaults.
            this(width, height, fps, bitrateKbps, codec, hdrMode, screenOff, (mask & 0x80) != 0 ? 4 : flags,
                    (mask & 0x100) != 0 ? 0 : sessionToken);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof StreamConfig)) {
                return false;
            }
            StreamConfig config = (StreamConfig) other;
            if (width != config.width) {
                return false;
            }
            if (height != config.height) {
                return false;
            }
            if (fps != config.fps) {
                return false;
            }
            if (bitrateKbps != config.bitrateKbps) {
                return false;
            }
            if (codec != config.codec) {
                return false;
            }
            if (hdrMode != config.hdrMode) {
                return false;
            }
            if (screenOff != config.screenOff) {
                return false;
            }
            if (flags != config.flags) {
                return false;
            }
            return sessionToken == config.sessionToken;
        }

        @Override
        public int hashCode() {
            return (((((((width * 31 + height) * 31 + fps) * 31 + bitrateKbps) * 31 + codec) * 31 + hdrMode) * 31
                    + screenOff) * 31 + flags) * 31 + sessionToken;
        }

        @Override
        public String toString() {
            return "StreamConfig(width=" + width + ", height=" + height + ", fps=" + fps + ", bitrateKbps="
                    + bitrateKbps + ", codec=" + codec + ", hdrMode=" + hdrMode + ", screenOff=" + screenOff
                    + ", flags=" + flags + ", sessionToken=" + sessionToken + ")";
        }
    }
}
