/*
 * Streams video from a remote host over UDP and sends input events back to it. A session starts
 * either directly at a known LAN address, or by way of STUN probing, a WebSocket signaling
 * exchange and a hole-punch loop that can fall back to a UDP relay. Both paths hand one
 * DatagramSocket to receiveLoop. receiveLoop reassembles fragmented frames, recovers lost
 * fragments from parity, sends NACKs, feedback and keyframe requests, and queues whole frames for
 * a separate decode-feed thread. A watchdog thread keeps the link alive and starts a re-punch when
 * it falls silent. Every thread exits once the shared running flag is cleared by disconnect().
 */
package com.taltelin.taltelin_client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import app.logging.FileLogger;
import app.logging.VideoDecoder;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * UDP transport. Two connection modes:
 *  - connectLan(): talks to the host's UDP port directly on the local network.
 *  - connectP2p(): probes the NAT via STUN, exchanges candidates over the
 *    signaling server, then hole-punches, with a UDP relay as fallback.
 */
public final class P2pStreamClient {

    /** Size of the fixed packet header in front of every payload. */
    private static final int HEADER_SIZE = 24;

    private final Context appContext;
    private final VideoDecoder decoder;
    /**
     * Receives the stats snapshot map built by publishStats; it is always invoked through
     * mainHandler, so it runs on the main thread.
     */
    private final Function1<Map<String, Object>, Unit> onStats;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AtomicBoolean running = new AtomicBoolean(false);

    private volatile boolean connected;
    private volatile DatagramSocket socket;
    private volatile InetAddress remoteAddress;
    private volatile int remotePort;
    /**
     * Rank of the current remote path as given by PacketCodec.ipPriority, or 5 for the relay. A
     * reply from a higher-ranked address replaces the current path, and the punch loop stops
     * probing address groups ranked at or below it.
     */
    private volatile int pathScore;
    /**
     * Shared by every outgoing packet, including punch probes sent from other threads, so it is
     * atomic.
     */
    private final AtomicInteger sendSeq = new AtomicInteger(1);
    private final AtomicInteger inputSeq = new AtomicInteger(1);

    /**
     * Counts decoded frames since the last config change; the watchdog keeps asking for a keyframe
     * while this is still zero after connecting.
     */
    private final AtomicLong frameCounter = new AtomicLong(0);
    /**
     * Decoded frames in the current stats window; receiveLoop reads it and resets it to zero about
     * once a second to compute fps.
     */
    private final AtomicInteger decodedFrames = new AtomicInteger(0);
    /**
     * Time of the last received datagram, read by the watchdog to measure silence on the link.
     */
    private final AtomicLong lastRxNs = new AtomicLong(0);
    /**
     * Time of the last keyframe request sent by maybeRequestKeyframe, used to space those requests
     * out.
     */
    private volatile long lastRequestNs = 0;
    /**
     * Set while a re-punch is in progress. It lets only one re-punch run at a time, and it pauses
     * receiveLoop so the STUN replies on the shared socket reach the probe.
     */
    private final AtomicBoolean repunching = new AtomicBoolean(false);
    private final AtomicBoolean skipNextAvailable = new AtomicBoolean(true); // ignore initial callback on register

    private volatile boolean p2pMode;

    private volatile String signalingUrl = "";
    private volatile String stunHost = "stun.miwifi.com";
    private volatile int stunPort = 3478;
    private volatile String deviceId = "";
    private volatile String password = "";
    private volatile String authToken = "";

    /**
     * A single thread, so packets sent from caller threads (input, text, keyframe and config) go
     * out in the order they were submitted and never block the caller.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds at most six reassembled frames between receiveLoop and the decode-feed thread;
     * enqueueFrame clears it on overflow instead of blocking the receiver.
     */
    private final ArrayBlockingQueue<EncodedFrame> frameQueue = new ArrayBlockingQueue<>(6);

    private Thread rxThread;
    private Thread feedThread;
    private Thread watchdogThread;

    /**
     * Relay endpoint of the current P2P pairing. receiveLoop compares a packet's source with it to
     * tell relayed traffic from direct traffic.
     */
    private volatile String relayIp = "";
    private volatile int relayPort;

    private WifiManager.WifiLock wifiLock;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Requested stream settings; they are resent to the host by sendConfig after a connection or a
     * path change.
     */
    private volatile PacketCodec.StreamConfig config = new PacketCodec.StreamConfig(1920, 1080, 60, 12000, 0, 1, 0, 0, 0);
    private volatile String statusText = "未连接";
    private volatile int fps;
    private volatile int rttMs;
    private volatile double bitrateMbps;
    private volatile String codecName = "-";
    private volatile boolean hdrToneMapped;
    private volatile boolean nativeHdr10;
    private volatile boolean virtualDisplayActive;
    private volatile boolean vddInstalled;
    private volatile int fecRecovered;
    private volatile int videoWidth = 1920;
    private volatile int videoHeight = 1080;

    public P2pStreamClient(Context appContext, VideoDecoder decoder, Function1<Map<String, Object>, Unit> onStats) {
        this.appContext = appContext;
        this.decoder = decoder;
        this.onStats = onStats;

        // Asks the host for a keyframe once the decoder's surface is ready, but only while a
        // session runs and a peer address is known.
        decoder.setSurfaceReadyListener(() -> {
            if (running.get() && remoteAddress != null) {
                requestKeyframe();
            }
            return Unit.INSTANCE;
        });
        // The decoder reports the real decoded size, which replaces the requested size in the
        // published stats right away.
        decoder.setResolutionListener((width, height) -> {
            videoWidth = width;
            videoHeight = height;
            publishStats(fps, bitrateMbps, fecRecovered);
            return Unit.INSTANCE;
        });
        // Each decoded frame bumps both counters: decodedFrames feeds the fps figure and
        // frameCounter tells the watchdog that video has started.
        decoder.setFrameListener(() -> {
            decodedFrames.incrementAndGet();
            frameCounter.incrementAndGet();
            return Unit.INSTANCE;
        });
    }

    /**
     * Holds a Wi-Fi lock for the whole session. If there is no WifiManager, or a lock is already
     * held, nothing is done. Errors are only logged, so a session still starts without the lock.
     */
    private void acquireWifiLock() {
        try {
            Context ctx = appContext.getApplicationContext();
            Object wm = ctx.getSystemService(Context.WIFI_SERVICE);
            WifiManager wifi = wm instanceof WifiManager
                    ? (WifiManager) wm : null;
            if (wifi == null || wifiLock != null) return;
            // The low-latency mode exists from Android 10 (Q) on; earlier versions fall back to
            // the high-performance mode.
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            WifiManager.WifiLock lock = wifi.createWifiLock(mode, "TalteLin:LowLatency");
            // The lock is not reference-counted, so the single release in releaseWifiLock frees it
            // however many times acquire was called.
            lock.setReferenceCounted(false);
            lock.acquire();
            wifiLock = lock;
        } catch (Exception e) {
            FileLogger.INSTANCE.warn("Net", "WifiLock acquire skipped: " + e.getMessage());
        }
    }

    /**
     * Watches network changes during a P2P session and starts an immediate re-punch when a network
     * appears or is lost.
     */
    private void registerNetworkCallback() {
        // Drops any earlier callback first, so repeated connects never leave two callbacks that
        // each start a re-punch.
        unregisterNetworkCallback();
        skipNextAvailable.set(true);
        try {
            Context ctx = appContext.getApplicationContext();
            Object cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cmgr = cm instanceof ConnectivityManager
                    ? (ConnectivityManager) cm : null;
            if (cmgr == null) return;
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    if (skipNextAvailable.getAndSet(false)) return;
                    // LAN sessions never re-punch, and callbacks that arrive after disconnect are
                    // ignored.
                    if (!running.get() || !p2pMode) return;
                    // The same compare-and-set guard is used by the watchdog, so a network event
                    // and a silence timeout cannot start two re-punches at once; restartP2p clears
                    // the flag when its attempt finishes.
                    if (repunching.compareAndSet(false, true)) {
                        FileLogger.INSTANCE.info("P2P",
                                "Network switched (onAvailable) -> immediate P2P re-punch");
                        restartP2p();
                    }
                }
                @Override public void onLost(Network network) {
                    if (!running.get() || !p2pMode) return;
                    // Losing a network before the first connection is ignored, since the initial
                    // punch loop is still running then.
                    if (!connected) return;
                    if (repunching.compareAndSet(false, true)) {
                        FileLogger.INSTANCE.warn("P2P",
                                "Active network lost -> triggering fast P2P re-punch");
                        restartP2p();
                    }
                }
            };
            cmgr.registerNetworkCallback(new NetworkRequest.Builder().build(), cb);
            networkCallback = cb;
        } catch (Exception e) {
            FileLogger.INSTANCE.warn("Net", "NetworkCallback register skipped: " + e.getMessage());
        }
    }

    /**
     * The field is cleared before the system call, so a second call, or a failing unregister,
     * never tries to remove the same callback again.
     */
    private void unregisterNetworkCallback() {
        ConnectivityManager.NetworkCallback cb = networkCallback;
        if (cb == null) return;
        networkCallback = null;
        try {
            Context ctx = appContext.getApplicationContext();
            Object cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cmgr = cm instanceof ConnectivityManager
                    ? (ConnectivityManager) cm : null;
            if (cmgr != null) cmgr.unregisterNetworkCallback(cb);
        } catch (Exception e) { }
    }

    private void releaseWifiLock() {
        try {
            WifiManager.WifiLock lock = wifiLock;
            if (lock != null && lock.isHeld()) lock.release();
        } catch (Exception e) { }
        wifiLock = null;
    }

    /**
     * Starts a session with a host at a known address and port, with no STUN or signaling step.
     * disconnect() runs first, so old threads and the old socket are gone, and running is set only
     * after that, because the new threads exit as soon as running is false.
     */
    public void connectLan(String hostIp, int port, PacketCodec.StreamConfig cfg) {
        disconnect();
        p2pMode = false;
        config = cfg;
        videoWidth = cfg.getWidth();
        videoHeight = cfg.getHeight();
        frameCounter.set(0);
        decodedFrames.set(0);
        // Starts the silence timer at connect time, so the watchdog does not see a huge gap before
        // the first packet arrives.
        lastRxNs.set(System.nanoTime());
        // The HDR flag starts as false; it is set only when the host's config acknowledgement
        // reports native HDR10.
        decoder.updateConfig(cfg.getWidth(), cfg.getHeight(), cfg.getFps(), false);
        running.set(true);
        acquireWifiLock();
        statusText = "正在直连 " + hostIp + ":" + port + "...";
        FileLogger.INSTANCE.info("Net", "connectLan " + hostIp + ":" + port
                + " req=" + cfg.getWidth() + "x" + cfg.getHeight() + "@" + cfg.getFps() + "Hz codec=" + cfg.getCodec()
                + " screenOff=" + cfg.getScreenOff());
        publishStats(0, 0, 0);
        // The feed thread starts before the receive thread, so frames completed early have a
        // consumer.
        startFeedThread();

        rxThread = new Thread(() -> runLanSession(this, hostIp, port, cfg), "TalteLin-UDP-Rx");
        rxThread.start();
    }

    /**
     * Body of the LAN receive thread. It opens the socket, greets the host with a type 3 packet
     * and the requested config, starts the watchdog and then blocks in receiveLoop until the
     * session ends. Any setup failure ends in a failed status and a stats update instead of an
     * uncaught exception.
     */
    private static void runLanSession(P2pStreamClient client, String hostIp, int port, PacketCodec.StreamConfig cfg) {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (Exception ignored) { }
        try {
            DatagramSocket sock = new DatagramSocket();
            // A 4 MiB receive buffer absorbs bursts of video fragments while the loop is busy
            // reassembling.
            sock.setReceiveBufferSize(4 * 1024 * 1024);
            try { sock.setTrafficClass(0xB8); } catch (Exception ignored) { }
            // The 30 ms timeout makes receive return often, so receiveLoop can send feedback and
            // stats even when no video arrives.
            sock.setSoTimeout(30);
            client.socket = sock;
            client.remoteAddress = InetAddress.getByName(hostIp);
            client.remotePort = port;

            // The LAN address is known in advance, so packets can go out at once; connected is set
            // later by receiveLoop, when the host answers.
            client.sendPacket((byte) 3, null);
            client.sendConfig(cfg);

            client.startWatchdog();
            client.receiveLoop(sock);
        } catch (Exception e) {
            client.statusText = "连接失败: " + e.getMessage();
            FileLogger.INSTANCE.error("Net", "connectLan failed: " + e.getMessage());
            client.connected = false;
            client.publishStats(0, 0, 0);
        }
    }

    /**
     * Starts a NAT-traversal session. The credentials and endpoints are stored in fields because
     * restartP2p calls runP2pPunch again later without arguments. Unlike the LAN path, this also
     * registers the network callback for fast re-punching.
     */
    public void connectP2p(String signalingUrl, String stunHost, int stunPort, String deviceId, String password, PacketCodec.StreamConfig cfg, String authToken) {
        disconnect();
        p2pMode = true;
        this.signalingUrl = signalingUrl;
        this.stunHost = stunHost;
        this.stunPort = stunPort;
        this.deviceId = deviceId;
        this.password = password;
        this.authToken = authToken;
        config = cfg;
        videoWidth = cfg.getWidth();
        videoHeight = cfg.getHeight();
        frameCounter.set(0);
        decodedFrames.set(0);
        lastRxNs.set(System.nanoTime());
        decoder.updateConfig(cfg.getWidth(), cfg.getHeight(), cfg.getFps(), false);
        running.set(true);
        acquireWifiLock();
        registerNetworkCallback();
        statusText = "正在多路 STUN 探测 NAT 与交换候选地址...";
        FileLogger.INSTANCE.info("P2P", "connectP2p signal=" + signalingUrl + " device=" + deviceId
                + " stun=" + stunHost + ":" + stunPort);
        publishStats(0, 0, 0);
        startFeedThread();

        rxThread = new Thread(() -> runP2pSession(this), "TalteLin-UDP-Rx");
        rxThread.start();
    }

    /**
     * Body of the P2P receive thread. It opens the socket that carries STUN probes, punch packets
     * and later the video, and runs the signaling and punch setup on it. The watchdog and
     * receiveLoop start only if signaling succeeded; otherwise runP2pPunch has already set the
     * failure status.
     */
    private static void runP2pSession(P2pStreamClient client) {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (Exception ignored) { }
        try {
            DatagramSocket sock = new DatagramSocket();
            sock.setReceiveBufferSize(4 * 1024 * 1024);
            try { sock.setTrafficClass(0xB8); } catch (Exception ignored) { }
            sock.setSoTimeout(30);
            client.socket = sock;
            if (!client.runP2pPunch(sock)) return;

            client.startWatchdog();
            client.receiveLoop(sock);
        } catch (Exception e) {
            client.statusText = "P2P 错误: " + e.getMessage();
            FileLogger.INSTANCE.error("P2P", "connectP2p exception: " + e.getMessage());
            client.connected = false;
            client.publishStats(0, 0, 0);
        }
    }

    /**
     * Builds the STUN server list in priority order: three fixed public servers, then the
     * signaling host on 3478 and 3479, then the configured server, then one last fixed server.
     * Order matters, because probeNatType probes only the first four in parallel and queries the
     * rest one by one. With a signaling host present, the first four are the three fixed servers
     * and the signaling host on 3478.
     */
    private List<Pair<String, Integer>> buildStunEndpoints(String signalingUrl, String stunHost, int stunPort) {
        ArrayList<Pair<String, Integer>> list = new ArrayList<>();
        addStunEndpoint(list, "stun.miwifi.com", 3478);
        addStunEndpoint(list, "stun.qq.com", 3478);
        addStunEndpoint(list, "stun.chat.bilibili.com", 3478);
        try {
            String sigHost = new URI(signalingUrl).getHost();
            if (sigHost != null && !StringsKt.isBlank(sigHost)) {
                addStunEndpoint(list, sigHost, 3478);
                addStunEndpoint(list, sigHost, 3479);
            }
        } catch (Exception ignored) { }
        addStunEndpoint(list, stunHost, stunPort);
        addStunEndpoint(list, "stun.cloudflare.com", 3478);
        return list;
    }

    private static void addStunEndpoint(List<Pair<String, Integer>> list, String host, int port) {
        // Skips blank hosts, non-positive ports and exact host-and-port repeats, so a configured
        // server that matches a fixed one is probed once.
        if (StringsKt.isBlank(host) || port <= 0) return;
        for (Pair<String, Integer> existing : list) {
            if (host.equals(existing.getFirst()) && existing.getSecond() == port) return;
        }
        list.add(new Pair<>(host, port));
    }

    /**
     * Gathers local candidates and the STUN-mapped addresses, sends them to the signaling server,
     * and on a successful pairing starts the punch thread and, in one NAT case, the birthday
     * punch. It returns right after starting those threads, so the caller can enter receiveLoop
     * and take in the replies. It returns false only when signaling fails, after setting the
     * status.
     */
    private boolean runP2pPunch(DatagramSocket sock) throws IOException {
        List<PacketCodec.Candidate> localCands =
                new ArrayList<>(PacketCodec.INSTANCE.collectLocalCandidates(sock.getLocalPort()));
        StunProbeInfo probe = probeNatType(sock, buildStunEndpoints(signalingUrl, stunHost, stunPort));
        List<PacketCodec.Candidate> confirmedStuns = probe.getEndpoints();
        // A STUN-mapped address equal to a local one, such as on a host with a public IP, is not
        // added a second time.
        for (PacketCodec.Candidate sr : confirmedStuns) {
            boolean dup = false;
            for (PacketCodec.Candidate lc : localCands) {
                if (lc.getIp().equals(sr.getIp()) && lc.getPort() == sr.getPort()) { dup = true; break; }
            }
            if (!dup) localCands.add(sr);
        }

        FileLogger.INSTANCE.info("P2P", "Local probe done: nat=" + probe.getNatType()
                + " step=" + probe.getPortStep() + " cands=" + localCands.size()
                + " (" + CollectionsKt.joinToString(localCands, ", ", "", "", -1, "...",
                        cand -> cand.getIp()) + ')');

        PairResponse pairRes = exchangeCandidates(signalingUrl, deviceId, password, localCands,
                probe.getNatType(), probe.getPortStep());
        // A null response means a network or protocol failure and gets a generic message; a
        // response with an error carries the server's own message into the status.
        if (pairRes == null || pairRes.getError() != null) {
            statusText = pairRes != null && pairRes.getError() != null ? pairRes.getError() : "信令连接失败，请检查信令地址";
            FileLogger.INSTANCE.warn("P2P", "Signaling failed: " + statusText);
            publishStats(0, 0, 0);
            return false;
        }
        List<PacketCodec.Candidate> remoteCands = pairRes.getRemoteCandidates();
        statusText = "正在 P2P 打洞 (" + remoteCands.size() + " 地址, 对端NAT:" + pairRes.getPeerNatType() + ")...";
        FileLogger.INSTANCE.info("P2P", "Paired token=" + pairRes.getToken() + " peerNat=" + pairRes.getPeerNatType()
                + " peerStep=" + pairRes.getPeerPortStep()
                + " remote=" + CollectionsKt.joinToString(remoteCands, ", ", "", "", -1, "...", cand -> {
                    String base = cand.getKind() + ':' + cand.getIp() + ':' + cand.getPort();
                    return cand.getV6() ? base + " IPv6" : base;
                }));
        publishStats(0, 0, 0);

        // Resetting the path rank means that on a re-punch every candidate group is probed again
        // and the first reply is accepted as new.
        pathScore = 0;
        // The session token is packed big-endian into the punch header, e.g. 0x01020304 becomes
        // the bytes 01 02 03 04.
        byte[] token = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(pairRes.getToken()).array();

        final boolean isPeerSymmetric = "symmetric".equals(pairRes.getPeerNatType());
        final int peerStep = pairRes.getPeerPortStep();
        // Sorted by descending ipPriority, so each punch round probes the highest-ranked addresses
        // first.
        List<PacketCodec.Candidate> sortedCands =
                CollectionsKt.sortedWith(remoteCands,
                        (a, b) -> Integer.compare(
                                PacketCodec.INSTANCE.ipPriority(b.getIp()),
                                PacketCodec.INSTANCE.ipPriority(a.getIp())));

        // Only when this side is symmetric and the peer is not, the many-socket birthday punch is
        // tried toward the peer's IPv4 STUN-mapped addresses; benchmark-range addresses are left
        // out.
        if ("symmetric".equals(probe.getNatType()) && !"symmetric".equals(pairRes.getPeerNatType())) {
            List<PacketCodec.Candidate> birthdayTargets = new ArrayList<>();
            for (PacketCodec.Candidate c : sortedCands) {
                if ("stun".equals(c.getKind()) && !c.getV6() && !PacketCodec.INSTANCE.isBenchmarkAddress(c.getIp())) {
                    birthdayTargets.add(c);
                }
            }
            if (!birthdayTargets.isEmpty()) {
                new Thread(() -> birthdayPunch(birthdayTargets, token), "TalteLin-BirthdayPunch").start();
            }
        }

        // The relay runs on the signaling host. If that host name cannot be resolved the address
        // stays null, and the punch loop never uses the relay.
        final Ref.ObjectRef<InetAddress> relayAddr = new Ref.ObjectRef<>();
        final int relayPort = pairRes.getRelayPort();
        if (relayPort > 0) {
            try {
                String sigHost = new URI(signalingUrl).getHost();
                if (sigHost != null && !StringsKt.isBlank(sigHost)) {
                    relayAddr.element = InetAddress.getByName(sigHost);
                }
            } catch (Exception ignored) { }
        }
        // A control packet of type 2 that carries the session token; it is sent to the relay
        // before each relayed heartbeat.
        final byte[] relayRegPkt = PacketCodec.INSTANCE.encodeControlPacket((byte) 2, pairRes.getToken());
        InetAddress relayHost = relayAddr.element;
        String relayHostAddress = relayHost != null ? relayHost.getHostAddress() : null;
        final String relayIpStr = relayHostAddress == null ? "" : relayHostAddress;

        // Published for receiveLoop, which treats packets from exactly this IP and port as relayed
        // and ranks them 5.
        relayIp = relayIpStr;
        this.relayPort = relayPort;

        Thread punchThread = new Thread(() -> runPunchLoop(this, token, sortedCands, sock, isPeerSymmetric, peerStep,
                relayAddr, relayPort, relayIpStr, relayRegPkt, probe, pairRes));
        punchThread.start();

        return true;
    }

    /**
     * Sends punch packets every 150 ms for at most 80 attempts, about 12 s, to every remote
     * candidate and to nearby ports of the STUN-mapped ones. From about 3 s on it also keeps the
     * relay path warm. It stops early once a good enough path is connected, or when the session
     * stops.
     */
    private static void runPunchLoop(P2pStreamClient client, byte[] token, List<PacketCodec.Candidate> sortedCands,
                                     DatagramSocket sock, boolean isPeerSymmetric, int peerStep,
                                     Ref.ObjectRef<InetAddress> relayAddr, int relayPort, String relayIpStr,
                                     byte[] relayRegPkt, StunProbeInfo probe, PairResponse pairRes) {
        int attempt = 0;
        // Keeps going while unconnected. Once connected, it stops when the path rank reaches 300
        // or more, and stops after attempt 16 when the rank is 200 to 299. A lower rank keeps it
        // probing for a better path, e.g. a relay at rank 5 keeps it running to the limit.
        while (attempt < 80 && client.running.get()
                && (!client.connected || client.pathScore < 300 && (client.pathScore < 200 || attempt < 16))) {
            // While connected over a low-ranked path (rank 1 to 10, which includes the relay at
            // 5), direct probing is cut to every tenth attempt, about every 1.5 s.
            boolean onlyHighPort = client.connected && client.pathScore >= 1 && client.pathScore < 11;

            if (!onlyHighPort || (attempt % 10 == 0)) {
                byte[] p = PacketCodec.INSTANCE.encodeHeader(
                        (byte) 1, client.sendSeq.getAndIncrement(), 0, 0, 0, 0L, token);
                for (PacketCodec.Candidate c : sortedCands) {
                    int group = PacketCodec.INSTANCE.ipPriority(c.getIp());
                    // Once connected, groups ranked at or below the current path are skipped,
                    // since a reply from them could not replace it.
                    if (client.connected && group <= client.pathScore) continue;
                    try {
                        InetAddress dest = InetAddress.getByName(c.getIp());
                        sock.send(new DatagramPacket(p, p.length, dest, c.getPort()));
                        if ("stun".equals(c.getKind()) && !c.getV6()) {
                            List<Integer> offsets;
                            // For a peer that is not symmetric, the first two attempts also probe
                            // ports two below to four above the mapped port. After that,
                            // PacketCodec.candidateOffsets picks offsets from the attempt number
                            // and the peer's port step.
                            if (!isPeerSymmetric && attempt < 2) {
                                offsets = Arrays.asList(-2, -1, 1, 2, 3, 4);
                            } else {
                                offsets = PacketCodec.INSTANCE.candidateOffsets(attempt, peerStep);
                            }

                            for (int offset : offsets) {
                                int port = c.getPort() + offset;
                                // Shifted ports outside 1025 to 65534 are skipped, e.g. offset -2
                                // on mapped port 1026 gives 1024, which is not sent.
                                if (port > 1024 && port < 65535) {
                                    sock.send(new DatagramPacket(p, p.length, dest, port));
                                }
                            }
                        }
                    } catch (Exception ignored) { }
                }
            }

            // Attempt 20 is about 3 s into the loop (20 × 150 ms). From then on, every third
            // attempt, about every 450 ms, re-registers with the relay and sends a heartbeat
            // through it, until a direct or relayed reply sets connected.
            if (attempt >= 20 && !client.connected && relayAddr.element != null && relayPort > 0 && attempt % 3 == 0) {
                try {
                    byte[] hb = PacketCodec.INSTANCE.encodeHeader(
                            (byte) 1, client.sendSeq.getAndIncrement(), 0, 0, 0, 0L, token);
                    if (attempt == 20) {
                        FileLogger.INSTANCE.info("Relay", "Direct P2P >3s -> engaging fallback UDP relay " + relayIpStr + ":" + relayPort);
                        client.statusText = "正在启用 UDP 中继兜底并继续尝试直连...";
                        client.publishStats(0, 0, client.fecRecovered);
                    }
                    sock.send(new DatagramPacket(relayRegPkt, relayRegPkt.length, relayAddr.element, relayPort));
                    sock.send(new DatagramPacket(hb, hb.length, relayAddr.element, relayPort));
                } catch (Exception ignored) { }
            }
            try {
                Thread.sleep(150);
                attempt++;
            } catch (InterruptedException e) {
                break;
            }
        }

        // Reached after the attempt limit without any path; the status names both NAT types to
        // help diagnose the failure.
        if (client.running.get() && !client.connected) {
            client.statusText = "P2P 与中继连接超时 (本端:" + probe.getNatType() + " / 对端:"
                    + pairRes.getPeerNatType() + ")，请检查网络";
            FileLogger.INSTANCE.warn("P2P", client.statusText);
            client.publishStats(0, 0, 0);
        }
    }

    /**
     * Sends STUN binding requests from the session socket and classifies the NAT by comparing two
     * IPv4 mapped addresses. Up to four servers are probed in parallel for two rounds; if fewer
     * than two IPv4 answers came back, the remaining servers are queried one at a time. Every
     * mapped address found, IPv4 or IPv6, is returned as a candidate.
     */
    private StunProbeInfo probeNatType(DatagramSocket sock, List<Pair<String, Integer>> stuns) throws IOException {
        final class ProbeTarget {
            final InetAddress address;
            final int port;
            final byte[] txId;
            final byte[] request;
            boolean done;

            ProbeTarget(InetAddress address, int port, byte[] txId, byte[] request) {
                this.address = address;
                this.port = port;
                this.txId = txId;
                this.request = request;
            }
        }

        List<PacketCodec.Candidate> found = new ArrayList<>();
        List<PacketCodec.Candidate> mappedPorts = new ArrayList<>();
        ArrayList<ProbeTarget> active = new ArrayList<>(4);

        for (Pair<String, Integer> st : stuns) {
            String host = st.getFirst();
            int port = st.getSecond();
            // At most four targets. Hosts that fail to resolve are skipped and do not count, so a
            // later entry can fill the slot.
            if (active.size() >= 4) break;
            try {
                InetAddress addr = InetAddress.getByName(host);
                byte[] txId = new byte[12];
                byte[] packet = PacketCodec.INSTANCE.buildStunRequest(txId);
                active.add(new ProbeTarget(addr, port, txId, packet));
            } catch (Exception ignored) { }
        }

        // The short probe timeout is set only for this method; the socket's own timeout is put
        // back in finally, because receiveLoop depends on it.
        int originalTimeout = sock.getSoTimeout();
        try {
            sock.setSoTimeout(70);
            byte[] buf = new byte[512];
            // A second round resends only to targets that have not answered, to cover a lost
            // request or response.
            for (int round = 0; round < 2 && mappedPorts.size() < 2; round++) {
                for (ProbeTarget target : active) {
                    if (target.done) continue;
                    try {
                        sock.send(new DatagramPacket(target.request, target.request.length, target.address, target.port));
                    } catch (Exception ignored) { }
                }

                // Each round waits up to 360 ms, in 70 ms receive slices, and ends early once two
                // IPv4 mappings are known.
                long deadline = System.nanoTime() + 360_000_000L;
                while (System.nanoTime() < deadline && mappedPorts.size() < 2) {
                    try {
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);
                        sock.receive(dp);
                        // A datagram is matched against each open target's transaction ID; it
                        // marks at most one target as done, so one reply is never counted twice.
                        for (ProbeTarget target : active) {
                            if (target.done) continue;
                            PacketCodec.Candidate sr = PacketCodec.INSTANCE.parseStunResponse(
                                    dp.getData(), dp.getLength(), target.txId);
                            if (sr != null) {
                                target.done = true;
                                // Only IPv4 mappings are used to classify the NAT; IPv6 mappings
                                // are still offered to the peer as candidates.
                                if (!sr.getV6()) mappedPorts.add(sr);
                                boolean dup = false;
                                for (PacketCodec.Candidate f : found) {
                                    if (f.getIp().equals(sr.getIp()) && f.getPort() == sr.getPort()) { dup = true; break; }
                                }
                                if (!dup) found.add(sr);
                                break; // dp belongs to this target; stop matching
                            }
                        }
                    } catch (SocketTimeoutException ignored) { }
                }
            }
        } finally {
            try { sock.setSoTimeout(originalTimeout); } catch (Exception ignored) { }
        }

        // The sequential fallback covers up to about 0.9 s per server, through queryStunOn, and
        // ends as soon as a second IPv4 mapping arrives.
        if (mappedPorts.size() < 2 && stuns.size() > 4) {
            // Then try the remaining STUN servers, but only until we have enough data to compute step.
            for (Pair<String, Integer> st : CollectionsKt.drop(stuns, 4)) {
                PacketCodec.Candidate sr = queryStunOn(sock, st.getFirst(), st.getSecond());
                if (sr == null) continue;
                if (!sr.getV6()) mappedPorts.add(sr);
                boolean dup = false;
                for (PacketCodec.Candidate f : found) {
                    if (f.getIp().equals(sr.getIp()) && f.getPort() == sr.getPort()) { dup = true; break; }
                }
                if (!dup) found.add(sr);
                if (mappedPorts.size() >= 2) break;
            }
        }

        // Two equal mappings mean cone. Different mappings mean symmetric, with the port
        // difference as the step when it is between 1 and 32 in size, e.g. 40001 then 40003 gives
        // step 2, while 40001 then 50000 gives step 0. Exactly one mapping is taken as cone, none
        // as unknown.
        String nat = "cone";
        int step = 0;
        if (mappedPorts.size() >= 2) {
            PacketCodec.Candidate a = mappedPorts.get(0);
            PacketCodec.Candidate b = mappedPorts.get(1);
            if (!a.getIp().equals(b.getIp()) || a.getPort() != b.getPort()) {
                nat = "symmetric";
                step = b.getPort() - a.getPort();
                if (step == 0 || Math.abs(step) > 32) step = 0;
            }
        } else if (mappedPorts.size() != 1) {
            nat = "unknown";
        }
        return new StunProbeInfo(found, nat, step);
    }

    /**
     * Queries one STUN server with up to two tries of 450 ms each and returns the mapped address,
     * or null on any failure. On success the socket's earlier timeout is restored before
     * returning.
     */
    private PacketCodec.Candidate queryStunOn(DatagramSocket sock, String host, int port) {
        try {
            byte[] txId = new byte[12];
            byte[] request = PacketCodec.INSTANCE.buildStunRequest(txId);
            InetAddress addr = InetAddress.getByName(host);
            int originalTimeout = sock.getSoTimeout();
            sock.setSoTimeout(450);
            byte[] buf = new byte[512];
            for (int i = 0; i < 2; i++) {
                sock.send(new DatagramPacket(request, request.length, addr, port));
                try {
                    DatagramPacket dp = new DatagramPacket(buf, 512);
                    sock.receive(dp);
                    PacketCodec.Candidate sr = PacketCodec.INSTANCE.parseStunResponse(dp.getData(), dp.getLength(), txId);
                    if (sr != null) {
                        sock.setSoTimeout(originalTimeout);
                        return sr;
                    }
                } catch (SocketTimeoutException ignored) { }
            }
            sock.setSoTimeout(originalTimeout);
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Opens a WebSocket by hand over a plain socket or an SSLSocket, sends one pair request with
     * the credentials, NAT type, port step and candidates, and reads one reply. The socket is
     * always closed in finally. Any I/O, TLS or JSON failure gives null, which the caller reports
     * as a signaling failure.
     */
    private PairResponse exchangeCandidates(String url, String deviceId, String password,
                                            List<PacketCodec.Candidate> candidates, String natType, int portStep) {
        Socket sock = null;
        try {
            URI uri = new URI(url);
            boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
            String host = uri.getHost();
            if (host == null) return null;
            // With no port in the URL, wss uses 443 and any other scheme 80; an empty path becomes
            // "/ws".
            int port = uri.getPort() > 0 ? uri.getPort() : (secure ? 443 : 80);
            String rawPath = uri.getRawPath();
            String path = rawPath == null || rawPath.isEmpty() ? "/ws" : rawPath;
            if (secure) {
                sock = SSLSocketFactory.getDefault().createSocket(host, port);
            } else {
                sock = new Socket(host, port);
            }
            // A 6 s read timeout keeps an unresponsive signaling server from stalling the session
            // thread forever.
            sock.setSoTimeout(6000);
            if (secure) {
                SSLSocket ssl = (SSLSocket) sock;
                ssl.startHandshake();
                // A raw SSLSocket does no host-name check during the handshake, so the session is
                // checked against the host with the platform's default verifier and the exchange
                // is aborted on a mismatch.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                    throw new SSLPeerUnverifiedException("Certificate does not match host " + host);
                }
            }
            OutputStream out = sock.getOutputStream();
            BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
            // The WebSocket handshake needs a fresh random 16-byte key, sent Base64 encoded; the
            // server's accept header is not checked here.
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "
                    + Base64.encodeToString(key, Base64.NO_WRAP) + "\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            out.write(request);
            out.flush();

            // Read the HTTP response headers up to the terminating CRLF CRLF.
            ByteArrayOutputStream headerAcc = new ByteArrayOutputStream();
            // matched counts bytes of the CR LF CR LF sequence: a CR at an even count or an LF at
            // an odd count advances it, and any other byte resets it to zero. The loop ends after
            // the blank line that closes the headers, and EOF before that gives null.
            int matched = 0;
            while (matched < 4) {
                int b = in.read();
                if (b < 0) return null;
                headerAcc.write(b);
                if ((matched % 2 == 0 && b == 13) || (matched % 2 == 1 && b == 10)) {
                    matched++;
                } else {
                    matched = 0;
                }
            }
            // Any header text containing "101" counts as a successful switch to WebSocket.
            if (!headerAcc.toString().contains("101")) return null;

            JSONArray array = new JSONArray();
            for (PacketCodec.Candidate c : candidates) {
                JSONObject o = new JSONObject();
                o.put("ip", c.getIp());
                o.put("port", c.getPort());
                o.put("v6", c.getV6());
                o.put("kind", c.getKind());
                array.put(o);
            }
            JSONObject pairRequest = new JSONObject();
            pairRequest.put("type", "pair");
            pairRequest.put("auth_token", authToken);
            pairRequest.put("device_id", deviceId);
            pairRequest.put("password", password);
            pairRequest.put("nat_type", natType);
            pairRequest.put("port_step", portStep);
            pairRequest.put("candidates", array);
            writeFrame(out, pairRequest.toString().getBytes(StandardCharsets.UTF_8));

            byte[] reply = readFrame(in);
            if (reply == null) return null;
            JSONObject res = new JSONObject(new String(reply, StandardCharsets.UTF_8));
            String type = res.optString("type");
            // Pairing and auth errors become a PairResponse with no candidates and the server's
            // error text, or a default message if the server sent none.
            if ("pair_error".equals(type) || "auth_error".equals(type)) {
                return new PairResponse(0, Collections.emptyList(), "unknown", 0, 0,
                        res.optString("error", "配对失败"));
            }
            // Any other reply type, or a reply without a candidates array, is treated like a
            // failed exchange.
            if (!"peer_candidates".equals(type)) return null;
            int sessionToken = res.optInt("session_token", 0);
            String peerNat = res.optString("nat_type", "unknown");
            int peerStep = res.optInt("port_step", 0);
            int relayPort = res.optInt("relay_port", 0);
            JSONArray cands = res.optJSONArray("candidates");
            if (cands == null) return null;
            List<PacketCodec.Candidate> remote = new ArrayList<>();
            int length = cands.length();
            for (int i = 0; i < length; i++) {
                JSONObject o = cands.getJSONObject(i);
                // A candidate without v6 or kind defaults to IPv4 and kind "lan"; a missing ip or
                // port throws and makes the whole exchange return null.
                remote.add(new PacketCodec.Candidate(o.getString("ip"), o.getInt("port"),
                        o.optBoolean("v6", false), o.optString("kind", "lan")));
            }
            return new PairResponse(sessionToken, remote, peerNat, peerStep, relayPort, null);
        } catch (Exception e) {
            FileLogger.INSTANCE.warn("P2P", "Signaling exchange error: " + e.getMessage());
            return null;
        } finally {
            if (sock != null) {
                try { sock.close(); } catch (Exception ignored) { }
            }
        }
    }

    /** Reads one WebSocket message payload, skipping ping/pong frames; null on close or EOF. */
    private byte[] readFrame(BufferedInputStream in) throws IOException {
        int opcode;
        byte[] payload;
        do {
            int b0 = in.read();
            int b1 = in.read();
            if (b0 < 0 || b1 < 0) return null;
            opcode = b0 & 0x0F;
            int len = b1 & 0x7F;
            if (len == 126) {
                len = (in.read() & 0xFF) << 8 | in.read() & 0xFF;
            }
            payload = new byte[len];
            int n;
            for (int off = 0; off < len; off += n) {
                n = in.read(payload, off, len - off);
                if (n < 0) return null;
            }
        } while (opcode == 9 || opcode == 10);
        if (opcode == 8) return null;
        return payload;
    }

    /** Writes a masked WebSocket text frame. */
    private void writeFrame(OutputStream out, byte[] payload) throws IOException {
        byte[] mask = new byte[4];
        new SecureRandom().nextBytes(mask);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x81);
        int lenByte;
        if (payload.length < 126) {
            lenByte = payload.length | 0x80;
        } else {
            if (payload.length >= 65536) {
                throw new IllegalArgumentException("Frame too large");
            }
            frame.write(0xFE);
            frame.write(payload.length >>> 8 & 0xFF);
            lenByte = payload.length & 0xFF;
        }
        frame.write(lenByte);
        frame.write(mask);
        int length = payload.length;
        for (int i = 0; i < length; i++) {
            // Each payload byte is XORed with the mask byte at the same position modulo four.
            frame.write(payload[i] ^ mask[i % 4]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    /** Opens waves of extra sockets towards a cone peer so one of them hits an open symmetric-NAT mapping. */
    private void birthdayPunch(List<PacketCodec.Candidate> coneTargets, byte[] token) {
        try {
            // Wait up to ~0.9 s for the regular punch to succeed first.
            for (int i = 0; i < 18; i++) {
                if (!running.get() || connected) return;
                Thread.sleep(50L);
            }
            // Waiting first avoids opening dozens of sockets when the normal punch loop connects
            // within the first 0.9 s.
            if (!running.get() || connected) return;
            ArrayList<InetSocketAddress> targets = new ArrayList<>();
            for (PacketCodec.Candidate c : coneTargets) {
                InetSocketAddress address = null;
                try {
                    address = new InetSocketAddress(InetAddress.getByName(c.getIp()), c.getPort());
                } catch (Exception ignored) { }
                if (address != null) targets.add(address);
            }
            if (targets.isEmpty()) return;
            FileLogger.INSTANCE.info("P2P", "Starting Birthday-Paradox multi-socket punch towards "
                    + CollectionsKt.joinToString(targets, ", ", "", "", -1, "...", null));
            byte[] packet = PacketCodec.INSTANCE.encodeHeader((byte) 1, sendSeq.getAndIncrement(), 0, 0, 0, 0L, token);
            ByteBuffer buffer = ByteBuffer.allocate(512);
            for (int wave = 0; wave < 3; wave++) {
                if (!running.get() || connected) return;
                // Up to three waves, each of up to 64 non-blocking channels bound to fresh local
                // ports. Each new port is one more chance that the symmetric NAT opens a mapping
                // the cone peer's packets can reach. A failure to open a channel ends that wave's
                // setup early but keeps the ones already made.
                ArrayList<DatagramChannel> channels = new ArrayList<>(64);
                Selector selector = null;
                DatagramChannel winner = null;
                try {
                    selector = Selector.open();
                    for (int i = 0; i < 64 && running.get() && !connected; i++) {
                        try {
                            DatagramChannel channel = DatagramChannel.open();
                            channel.configureBlocking(false);
                            channel.socket().bind(null);
                            channel.register(selector, SelectionKey.OP_READ);
                            channels.add(channel);
                        } catch (Exception e) {
                            break;
                        }
                    }
                    if (channels.isEmpty()) return;

                    // Every channel sends the same punch packet to every target twice, 60 ms
                    // apart, to open the mappings and resend lost packets.
                    for (int round = 0; round < 2; round++) {
                        for (DatagramChannel channel : channels) {
                            if (!running.get() || connected) break;
                            for (InetSocketAddress target : targets) {
                                try {
                                    channel.send(ByteBuffer.wrap(packet), target);
                                } catch (Exception ignored) { }
                            }
                        }
                        if (round == 0) Thread.sleep(60L);
                    }

                    // Replies are awaited for up to 1.3 s per wave, in 40 ms select slices, so a
                    // connection found meanwhile by the main loop ends the wait quickly.
                    long deadline = System.nanoTime() + 1_300_000_000L;
                    while (winner == null && running.get() && !connected && System.nanoTime() < deadline) {
                        if (selector.select(40L) <= 0) continue;
                        Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                        while (keys.hasNext()) {
                            SelectionKey key = keys.next();
                            keys.remove();
                            if (!key.isValid() || !key.isReadable()) continue;
                            SelectableChannel selected = key.channel();
                            DatagramChannel channel = selected instanceof DatagramChannel ? (DatagramChannel) selected : null;
                            if (channel == null) continue;
                            buffer.clear();
                            InetSocketAddress from = null;
                            try {
                                SocketAddress source = channel.receive(buffer);
                                from = source instanceof InetSocketAddress ? (InetSocketAddress) source : null;
                            } catch (Exception ignored) { }
                            if (from == null) continue;
                            buffer.flip();
                            int remaining = buffer.remaining();
                            // Anything shorter than a packet header, or with no valid header, or
                            // with a type other than 1 or 2, is ignored and the wait goes on.
                            if (remaining < HEADER_SIZE) continue;
                            byte[] data = new byte[remaining];
                            buffer.get(data);
                            PacketCodec.Header header = PacketCodec.INSTANCE.parseHeader(data, remaining);
                            if (header == null) continue;
                            if (header.getType() != 2 && header.getType() != 1) continue;
                            String hostAddress = from.getAddress().getHostAddress();
                            // Any IPv6 scope suffix after '%' is cut off before ranking the
                            // address.
                            String ip = hostAddress == null ? "" : StringsKt.substringBefore(hostAddress, '%', hostAddress);
                            int score = PacketCodec.INSTANCE.ipPriority(ip);
                            // The winning channel is taken off the selector and made blocking, so
                            // its socket can serve as the session socket with the same buffer and
                            // 30 ms timeout that receiveLoop expects.
                            key.cancel();
                            channel.configureBlocking(true);
                            DatagramSocket punched = channel.socket();
                            punched.setReceiveBufferSize(4 * 1024 * 1024);
                            punched.setSoTimeout(30);
                            winner = channel;
                            // The new remote address is published before the socket swap. Closing
                            // the old socket afterwards makes receiveLoop's pending receive fail,
                            // and it then continues with the new socket instead of exiting.
                            DatagramSocket old = socket;
                            remoteAddress = from.getAddress();
                            remotePort = from.getPort();
                            pathScore = score;
                            socket = punched;
                            connected = true;
                            lastRxNs.set(System.nanoTime());
                            if (old != null) {
                                try { old.close(); } catch (Exception ignored) { }
                            }
                            statusText = "已直连 " + ip + ":" + from.getPort();
                            FileLogger.INSTANCE.info("P2P", "Birthday-Paradox punch SUCCESS (wave=" + (wave + 1)
                                    + ", localPort=" + punched.getLocalPort() + ") -> " + ip + ":" + from.getPort()
                                    + " (score=" + score + ")");
                            // The host is greeted again and the config resent on the new path,
                            // since it may not have linked this address to the session yet.
                            sendPacket((byte) 3, null);
                            sendConfig(config);
                            publishStats(0, 0, fecRecovered);
                            break;
                        }
                    }
                } finally {
                    // All channels except the winner are closed after every wave, so failed waves
                    // do not leak up to 64 sockets each.
                    for (DatagramChannel channel : channels) {
                        if (channel != winner) {
                            try { channel.close(); } catch (Exception ignored) { }
                        }
                    }
                    if (selector != null) {
                        try { selector.close(); } catch (Exception ignored) { }
                    }
                }
                if (winner != null) return;
            }
        } catch (Exception e) {
            FileLogger.INSTANCE.warn("P2P", "Birthday-Paradox punch error: " + e.getMessage());
        }
    }

    /**
     * Runs every 400 ms while the session runs and a peer address is known. It always sends a type
     * 12 packet. Once connected it also asks for a keyframe while nothing has been decoded. At 1.2
     * to 2.6 s of silence it sends a type 3, 12 and 8 burst. Beyond 2.8 s in P2P mode it starts a
     * re-punch, guarded by repunching.
     */
    private void startWatchdog() {
        watchdogThread = new Thread(() -> {
            while (running.get()) {
                try {
                    long silentMs = (System.nanoTime() - lastRxNs.get()) / 1_000_000L;
                    if (remoteAddress != null && remotePort > 0) {
                        sendPacket((byte) 12, null);
                        if (connected && frameCounter.get() == 0) {
                            sendPacket((byte) 8, null);
                        }
                        if (connected && silentMs >= 1200 && silentMs <= 2600) {
                            sendPacket((byte) 3, null);
                            sendPacket((byte) 12, null);
                            sendPacket((byte) 8, null);
                        }
                        if (connected && p2pMode && silentMs > 2800
                                && repunching.compareAndSet(false, true)) {
                            FileLogger.INSTANCE.warn("P2P", "Link silent >2.8s, triggering fast P2P re-punch...");
                            restartP2p();
                        }
                    }
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception ignored) { }
            }
        });
        watchdogThread.start();
    }

    /**
     * Marks the link down and runs signaling and punching again on a new thread, using the current
     * socket, so the local port stays the same. The caller must already have set repunching; it is
     * cleared in finally once runP2pPunch returns, that is, after signaling, while the punch
     * thread it started keeps running.
     */
    private void restartP2p() {
        connected = false;
        statusText = "网络切换/波动，正在极速重连 P2P...";
        publishStats(0, 0, fecRecovered);
        final DatagramSocket oldSock = socket;
        new Thread(() -> {
            try {
                if (oldSock != null && running.get()) {
                    runP2pPunch(oldSock);
                }
            } catch (IOException e) {
                FileLogger.INSTANCE.warn("P2P", "Re-punch failed: " + e.getMessage());
            } finally {
                repunching.set(false);
            }
        }, "TalteLin-Repunch").start();
    }

    /**
     * Main receive loop for both modes. Each datagram updates the path, the config, the RTT or a
     * frame assembly according to its header type. After each one the loop expires stale
     * assemblies, sends NACKs, and emits feedback about every 500 ms and stats about every second.
     * Frame-tracking state is local to the loop, so a new session starts with fresh state on its
     * own thread.
     */
    private void receiveLoop(DatagramSocket sock) {
        byte[] buf = new byte[2048];
        ConcurrentHashMap<Integer, FrameAssembly> partial = new ConcurrentHashMap<>();
        Ref.IntRef lastFrameId = new Ref.IntRef();
        lastFrameId.element = -1;
        Ref.BooleanRef needKeyframe = new Ref.BooleanRef();
        needKeyframe.element = true;
        long lastStatsNs = System.nanoTime();
        long lastFeedbackNs = System.nanoTime();
        Ref.IntRef completedFrames = new Ref.IntRef();
        Ref.IntRef droppedFrames = new Ref.IntRef();
        Ref.IntRef windowRecovered = new Ref.IntRef();
        Ref.IntRef totalRecovered = new Ref.IntRef();
        long statsBytes = 0;
        long feedbackBytes = 0;
        int videoPackets = 0;
        int lostPackets = 0;
        int highestSeq = -1;

        // disconnect() interrupts this thread, which ends the loop even when a new session has
        // already set running and its socket.
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            // The socket is read again on every pass, because the birthday punch may have swapped
            // in another one.
            DatagramSocket s = socket;
            if (s == null) break;
            // A re-punch probes STUN on this socket; its replies are left to it.
            if (repunching.get()) {
                try { Thread.sleep(30); } catch (InterruptedException e) { break; }
                continue;
            }
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                s.receive(dp);
            } catch (SocketTimeoutException e) {
                // A timeout means nothing arrived in 30 ms; the periodic feedback and stats are
                // done here too, so they keep flowing even when no packets come in.
                long now = System.nanoTime();
                long feedbackElapsed = now - lastFeedbackNs;
                if (feedbackElapsed >= 500_000_000L && connected) {
                    double dt = feedbackElapsed / 1_000_000_000.0;
                    int totalPackets = videoPackets + lostPackets;
                    int lossPermille;
                    if (totalPackets > 0) {
                        lossPermille = lostPackets * 1000 / totalPackets;
                    } else {
                        int totalFrames = completedFrames.element + droppedFrames.element;
                        lossPermille = totalFrames > 0 ? droppedFrames.element * 1000 / totalFrames : 0;
                    }
                    int bitrateKbps = (int) (feedbackBytes * 8.0 / (1000.0 * dt));
                    sendPacket((byte) 14, PacketCodec.INSTANCE.encodeFeedback(
                            rttMs, lossPermille, (int) (completedFrames.element / dt), windowRecovered.element, bitrateKbps));
                    completedFrames.element = 0;
                    droppedFrames.element = 0;
                    windowRecovered.element = 0;
                    lastFeedbackNs = now;
                    feedbackBytes = 0;
                    lostPackets = 0;
                    videoPackets = 0;
                }
                long statsElapsed = now - lastStatsNs;
                if (statsElapsed >= 1_000_000_000L) {
                    double dt = statsElapsed / 1_000_000_000.0;
                    publishStats((int) (decodedFrames.getAndSet(0) / dt), statsBytes * 8.0 / (dt * 1_000_000.0),
                            totalRecovered.element);
                    lastStatsNs = now;
                    statsBytes = 0;
                }
                continue;
            } catch (Exception e) {
                // A receive error on a socket that has since been replaced is a swap, and the loop
                // goes on with the new socket; any other error, such as the close in disconnect(),
                // ends the loop.
                if (running.get() && socket != null && socket != s) continue;
                return;
            }
            lastRxNs.set(System.nanoTime());
            statsBytes += dp.getLength();
            feedbackBytes += dp.getLength();
            PacketCodec.Header h = PacketCodec.INSTANCE.parseHeader(dp.getData(), dp.getLength());
            if (h == null) continue;
            // Payload size after the 24-byte header; only the config acknowledgement uses it
            // directly.
            int payloadLen = dp.getLength() - HEADER_SIZE;
            byte type = h.getType();

            if (type == 1 || type == 2) {
                String hostAddress = dp.getAddress().getHostAddress();
                String ip = hostAddress == null ? "" : StringsKt.substringBefore(hostAddress, '%', hostAddress);
                // Traffic counts as relayed only when both the source IP and the port match the
                // relay's; relayed paths get the fixed rank 5, so any direct address ranked higher
                // replaces them.
                boolean viaRelay = relayPort > 0 && dp.getPort() == relayPort && ip.equals(relayIp);
                int score = viaRelay ? 5 : PacketCodec.INSTANCE.ipPriority(ip);
                // The first punch reply from any address becomes the path; a later reply replaces
                // it only with a strictly higher rank. After an upgrade the type 3, 12 and 8 burst
                // re-greets the host and asks for a keyframe on the new path.
                if (!connected) {
                    remoteAddress = dp.getAddress();
                    remotePort = dp.getPort();
                    pathScore = score;
                    connected = true;
                    boolean ipv6 = ip.contains(":");
                    statusText = (viaRelay ? "已通过中继连接 " : "已直连 ") + ip + ':' + dp.getPort();
                    FileLogger.INSTANCE.info("P2P", (viaRelay ? "Relay fallback" : "Hole punch")
                            + " SUCCESS -> " + ip + ':' + dp.getPort()
                            + " (" + (ipv6 ? "IPv6" : "IPv4") + ", score=" + score + ')');
                    sendConfig(config);
                    publishStats(0, 0, totalRecovered.element);
                } else if (score > pathScore) {
                    int old = pathScore;
                    remoteAddress = dp.getAddress();
                    remotePort = dp.getPort();
                    pathScore = score;
                    boolean ipv6 = ip.contains(":");
                    statusText = "已优选直连 " + ip + ":" + dp.getPort();
                    FileLogger.INSTANCE.info("P2P", "Upgraded P2P path -> " + ip + ':' + dp.getPort()
                            + " (" + (ipv6 ? "IPv6" : "IPv4") + ", score " + old + " -> " + score + ')');
                    sendPacket((byte) 3, null);
                    sendPacket((byte) 12, null);
                    sendPacket((byte) 8, null);
                    publishStats(fps, bitrateMbps, totalRecovered.element);
                }
                // A type 1 probe is answered with type 2, so the peer's punch loop sees this
                // address reply as well.
                if (type == 1) sendPacket((byte) 2, null);
            } else if (type == 5) {
                // The host's acknowledgement of the stream config: its flags set the HDR and
                // virtual display state, and all reassembly state and queued frames are thrown
                // away. Needing a keyframe again means decoding restarts at the new settings; a
                // keyframe request follows at once.
                PacketCodec.StreamConfig ack = PacketCodec.INSTANCE.parseStreamConfig(
                        dp.getData(), HEADER_SIZE, payloadLen);
                if (ack != null) {
                    codecName = PacketCodec.INSTANCE.codecName(ack.getCodec());
                    hdrToneMapped = (ack.getFlags() & 1) != 0;
                    nativeHdr10 = (ack.getFlags() & 8) != 0;
                    virtualDisplayActive = (ack.getFlags() & 2) != 0;
                    vddInstalled = (ack.getFlags() & 0x10) != 0 || virtualDisplayActive;
                    videoWidth = ack.getWidth();
                    videoHeight = ack.getHeight();
                    frameCounter.set(0);
                    decodedFrames.set(0);
                    frameQueue.clear();
                    partial.clear();
                    lastFrameId.element = -1;
                    needKeyframe.element = true;
                    decoder.updateConfig(ack.getWidth(), ack.getHeight(), ack.getFps(), nativeHdr10);
                    connected = true;
                    statusText = "运行中";
                    FileLogger.INSTANCE.info("Net", "ConfigAck " + ack.getWidth() + "x" + ack.getHeight()
                            + "@" + ack.getFps() + "Hz codec=" + codecName + " hdr=" + hdrToneMapped
                            + " hdr10=" + nativeHdr10 + " vdd=" + virtualDisplayActive);
                    sendPacket((byte) 8, null);
                    publishStats(fps, bitrateMbps, fecRecovered);
                }
            } else if (type == 13) {
                // The header carries back the microsecond stamp that sendPacket put on the
                // outgoing packet, so the RTT is now minus that stamp; e.g. 1,045,000 µs −
                // 1,000,000 µs gives 45 ms. Samples below 0 or above 5 s are discarded.
                long sampleRtt = System.nanoTime() / 1000 - h.getTimestampUs();
                if (sampleRtt >= 0 && sampleRtt < 5_000_001L) {
                    rttMs = (int) (sampleRtt / 1000);
                }
            } else if (type == 6) {
                // In LAN mode the first video packet can mark the link as connected even when no
                // punch reply or acknowledgement has come.
                if (!connected) {
                    remoteAddress = dp.getAddress();
                    remotePort = dp.getPort();
                    String ip = dp.getAddress().getHostAddress();
                    pathScore = PacketCodec.INSTANCE.ipPriority(ip != null ? ip : "");
                    connected = true;
                    statusText = "运行中";
                }
                videoPackets++;
                // Sequence gaps of 2 to 128 count as loss, e.g. highest 100 then 104 counts 3
                // lost. Smaller or reordered sequence numbers and very large jumps add nothing.
                if (highestSeq >= 0) {
                    int gap = h.getSeq() - highestSeq;
                    if (gap >= 2 && gap < 129) lostPackets += gap - 1;
                }
                if (highestSeq < 0 || h.getSeq() > highestSeq) highestSeq = h.getSeq();
                // Fragments of a frame at or before the last finished frame are late or duplicate
                // and are dropped, as are fragments with an invalid count or index.
                if (h.getFrameId() <= lastFrameId.element
                        || h.getFragCount() == 0
                        || h.getFragIndex() >= h.getFragCount()) continue;

                long now = System.nanoTime();
                // The first fragment to arrive fixes the frame's fragment count and timestamp; the
                // fragment slots start empty and the highest index at -1.
                FrameAssembly asm = partial.computeIfAbsent(h.getFrameId(),
                        id -> new FrameAssembly(h.getFragCount(), h.getTimestampUs(), new byte[h.getFragCount()][],
                                0, 0, new HashMap<>(), -1, 0L, 0, now));

                // A repeated fragment is ignored, so receivedCount counts each index once.
                if (asm.getFrags()[h.getFragIndex()] == null) {
                    byte[] frag = Arrays.copyOfRange(dp.getData(), HEADER_SIZE, dp.getLength());
                    if (frag.length >= 4) {
                        // Bytes 2 and 3 of each fragment hold the FEC group size, big-endian, e.g.
                        // 0x00 0x08 gives groups of 8 fragments; zero leaves the size unchanged.
                        int fecGroup = ((frag[2] & 0xFF) << 8) | (frag[3] & 0xFF);
                        if (fecGroup > 0) asm.setFecGroupSize(fecGroup);
                    }
                    asm.getFrags()[h.getFragIndex()] = frag;
                    asm.setReceivedCount(asm.getReceivedCount() + 1);
                }
                // A gap means this index skipped past the highest one seen so far, e.g. highest 3
                // then 6 arrives. The first NACK for it waits until the frame is older than 15 ms,
                // and covers only indices below the new highest one.
                boolean gapDetected = h.getFragIndex() > asm.getHighestFragIdx() + 1 && asm.getHighestFragIdx() >= 0;
                if (h.getFragIndex() > asm.getHighestFragIdx()) asm.setHighestFragIdx(h.getFragIndex());

                tryFecRecover(totalRecovered, windowRecovered, asm);

                if (asm.getReceivedCount() == asm.getFragCount()) {
                    completeFrame(lastFrameId, droppedFrames, needKeyframe, partial, this, completedFrames,
                            h.getFrameId(), asm, now);
                } else if (gapDetected && asm.getNackCount() == 0 && now - asm.getCreatedNs() > 15_000_000L) {
                    sendNack(this, h.getFrameId(), asm, now, asm.getHighestFragIdx());
                }
            } else if (type == 7) {
                // Parity for a frame that has no assembly yet, or that is already finished, is
                // dropped. The header's fragment index gives the FEC block and, when the parity
                // carries the magic marker, byte 3 gives the stripe; otherwise it is stored as
                // stripe 0.
                FrameAssembly asm = partial.get(h.getFrameId());
                if (asm == null) continue;
                byte[] parity = Arrays.copyOfRange(dp.getData(), HEADER_SIZE, dp.getLength());
                int stripe = PacketCodec.INSTANCE.hasParityMagic(parity) ? parity[3] & 0xFF : 0;
                asm.getParities()
                        .computeIfAbsent(h.getFragIndex(), index -> new HashMap<>())
                        .put(stripe, parity);
                long now = System.nanoTime();
                // A frame can also be completed by parity alone, when the recovered fragments fill
                // its last gaps.
                if (tryFecRecover(totalRecovered, windowRecovered, asm) && asm.getReceivedCount() == asm.getFragCount()) {
                    completeFrame(lastFrameId, droppedFrames, needKeyframe, partial, this, completedFrames,
                            h.getFrameId(), asm, now);
                }
            }

            // Cleanup phase
            long nowGc = System.nanoTime();
            // Expiry scales with RTT but is kept between 160 and 650 ms, e.g. RTT 40 ms gives 160
            // ms and RTT 300 ms gives 650 ms. The NACK delay is half the RTT within 30 to 180 ms,
            // e.g. RTT 200 ms gives 100 ms.
            long expireNs = RangesKt.coerceIn(Math.max(160L, rttMs * 2L + 80L), 160L, 650L) * 1_000_000L;
            long nackGapNs = RangesKt.coerceIn(Math.max(30L, rttMs / 2L), 30L, 180L) * 1_000_000L;
            if (!partial.isEmpty()) {
                Iterator<Map.Entry<Integer, FrameAssembly>> iter = partial.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, FrameAssembly> e = iter.next();
                    long age = nowGc - e.getValue().getCreatedNs();
                    // An assembly is kept only if it is young enough and no more than 16 are
                    // pending. Otherwise it is removed, counted as dropped, and a keyframe is
                    // requested, because frames after it may depend on it. Young incomplete ones
                    // get a NACK for every missing index, limited in sendNack.
                    if (age <= expireNs && partial.size() <= 16) {
                        if (age > nackGapNs && e.getValue().getReceivedCount() < e.getValue().getFragCount()) {
                            sendNack(this, e.getKey(), e.getValue(), nowGc, e.getValue().getFragCount());
                        }
                        continue;
                    }
                    iter.remove();
                    droppedFrames.element++;
                    needKeyframe.element = true;
                    maybeRequestKeyframe(this, nowGc);
                }
            }

            // Stats loop
            long feedbackElapsed = nowGc - lastFeedbackNs;
            // Feedback reports loss per thousand from sequence gaps, e.g. 3 lost of 100 gives 30.
            // With no packet counts it falls back to dropped frames. The bitrate is in kbps, e.g.
            // 625,000 bytes over 0.5 s gives 10,000 kbps. All window counters are then reset.
            if (feedbackElapsed >= 500_000_000L && connected) {
                double dt = feedbackElapsed / 1_000_000_000.0;
                int totalPackets = videoPackets + lostPackets;
                int lossPermille;
                if (totalPackets > 0) {
                    lossPermille = lostPackets * 1000 / totalPackets;
                } else {
                    int totalFrames = completedFrames.element + droppedFrames.element;
                    if (totalFrames > 0) {
                        lossPermille = droppedFrames.element * 1000 / totalFrames;
                    } else {
                        lossPermille = 0;
                    }
                }
                int bitrateKbps = (int) (feedbackBytes * 8.0 / (1000.0 * dt));
                sendPacket((byte) 14, PacketCodec.INSTANCE.encodeFeedback(
                        rttMs, lossPermille, (int) (completedFrames.element / dt), windowRecovered.element, bitrateKbps));
                completedFrames.element = 0;
                droppedFrames.element = 0;
                windowRecovered.element = 0;
                lastFeedbackNs = nowGc;
                feedbackBytes = 0;
                videoPackets = 0;
                lostPackets = 0;
            }

            // Stats use the decoder's frame count for fps and the received bytes for Mbit/s, over
            // the measured interval and not a fixed second.
            long statsElapsed = nowGc - lastStatsNs;
            if (statsElapsed >= 1_000_000_000L) {
                double dt = statsElapsed / 1_000_000_000.0;
                publishStats((int) (decodedFrames.getAndSet(0) / dt), statsBytes * 8.0 / (dt * 1_000_000.0),
                        totalRecovered.element);
                lastStatsNs = nowGc;
                statsBytes = 0;
            }
        }
    }

    /**
     * Decides what to do with a fully assembled frame. It counts skipped frame IDs as dropped,
     * e.g. last 10 and now 14 adds 3, capped at 30 per gap. A gap before a non-keyframe means the
     * decoder needs a keyframe. While one is needed, non-keyframes are discarded and a keyframe is
     * requested. Otherwise the frame is queued, and a failure to queue also switches to waiting
     * for a keyframe.
     */
    private static void completeFrame(Ref.IntRef lastFrameId, Ref.IntRef droppedFrames, Ref.BooleanRef needKeyframe,
                                      ConcurrentHashMap<Integer, FrameAssembly> partial, P2pStreamClient client,
                                      Ref.IntRef completedFrames, int frameId, FrameAssembly asm, long now) {
        byte[] f0 = asm.getFrags()[0];
        boolean keyframe = f0 != null && f0.length >= 4 && (f0[1] & 1) != 0;
        int last = lastFrameId.element;
        // The gap check is skipped while lastFrameId is still -1 or 0, so the first frames of a
        // stream never count as dropped.
        if (last > 0 && frameId > last + 1) {
            droppedFrames.element += RangesKt.coerceAtMost(frameId - last - 1, 30);
            if (!keyframe) {
                needKeyframe.element = true;
            }
        }
        // A keyframe clears the need in every case, since decoding can start from it.
        if (keyframe) needKeyframe.element = false;

        if (needKeyframe.element) {
            partial.remove(frameId);
            lastFrameId.element = frameId;
            maybeRequestKeyframe(client, now);
        } else if (client.enqueueFrame(frameId, asm, partial)) {
            lastFrameId.element = frameId;
            completedFrames.element++;
        } else {
            needKeyframe.element = true;
            lastFrameId.element = frameId;
            droppedFrames.element++;
            maybeRequestKeyframe(client, now);
        }
    }

    /**
     * Spaces keyframe requests at least 350 ms apart, or RTT plus 150 ms if that is longer, e.g.
     * RTT 300 ms gives 450 ms; requests inside that window are dropped.
     */
    private static void maybeRequestKeyframe(P2pStreamClient client, long now) {
        long minInterval = Math.max(350L, client.rttMs + 150L) * 1_000_000L;
        if (now - client.lastRequestNs > minInterval) {
            client.lastRequestNs = now;
            client.sendPacket((byte) 8, null);
        }
    }

    /**
     * Sends at most two NACKs per frame, and only while connected. They are spaced by at least 50
     * ms, or RTT plus 20 ms. Each lists up to 32 missing indices below lastFragment as a type 15
     * packet, and nothing is sent when none are missing.
     */
    private static void sendNack(P2pStreamClient client, int frameId, FrameAssembly asm, long now, int lastFragment) {
        if (asm.getNackCount() >= 2 || !client.connected) return;
        long minGapNs = Math.max(50L, client.rttMs + 20L) * 1_000_000L;
        if (asm.getLastNackNs() != 0L && now - asm.getLastNackNs() < minGapNs) return;
        ArrayList<Integer> missing = new ArrayList<>(16);
        int end = Math.min(lastFragment, asm.getFragCount());
        for (int i = 0; i < end; i++) {
            if (asm.getFrags()[i] == null) {
                missing.add(i);
                if (missing.size() >= 32) break;
            }
        }
        if (!missing.isEmpty()) {
            asm.setLastNackNs(now);
            asm.setNackCount(asm.getNackCount() + 1);
            byte[] payload = PacketCodec.INSTANCE.encodeMissingIndices(frameId, missing);
            client.sendPacket((byte) 15, payload);
        }
    }

    /**
     * Tries to fill missing fragments of one frame from the parity stored per FEC block. It
     * returns true if any fragment was recovered, which lets the caller check the frame for
     * completion. Blocks that are out of range, complete, or recovered are removed from the parity
     * map, so the same parity is not tried twice.
     */
    private static boolean tryFecRecover(Ref.IntRef totalRecovered, Ref.IntRef windowRecovered, FrameAssembly asm) {
        if (asm.getParities().isEmpty() || asm.getReceivedCount() >= asm.getFragCount()) return false;
        // Without a group size from the fragments, the whole frame is one FEC block.
        int blockSize = asm.getFecGroupSize() > 0 ? asm.getFecGroupSize() : asm.getFragCount();
        if (blockSize <= 0) return false;
        boolean recoveredAny = false;
        Iterator<Map.Entry<Integer, HashMap<Integer, byte[]>>> iter =
                asm.getParities().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, HashMap<Integer, byte[]>> e = iter.next();
            int blockId = e.getKey();
            HashMap<Integer, byte[]> blockParities = e.getValue();
            // Block n covers fragments n × size up to the frame's end, e.g. size 8 and block 2
            // covers 16 to 23, or 16 to 19 in a 20-fragment frame.
            int start = blockId * blockSize;
            int end = Math.min(asm.getFragCount(), start + blockSize);
            if (start >= end) {
                iter.remove();
                continue;
            }
            int missCount = 0;
            int missIdx = -1;
            for (int i = start; i < end; i++) {
                if (asm.getFrags()[i] == null) { missCount++; missIdx = i; }
            }
            if (missCount == 0) { iter.remove(); continue; }

            // PacketCodec.recoverFragments handles the stored stripes of the block first, and its
            // count of recovered fragments goes into both the total and the current feedback
            // window.
            int recoveredFragments = PacketCodec.INSTANCE.recoverFragments(
                    asm.getFrags(), start, end, blockParities);
            if (recoveredFragments > 0) {
                asm.setReceivedCount(asm.getReceivedCount() + recoveredFragments);
                totalRecovered.element += recoveredFragments;
                windowRecovered.element += recoveredFragments;
                iter.remove();
                recoveredAny = true;
                continue;
            }

            // If that recovered nothing, a single stripe-0 parity without the magic marker is used
            // as simple parity; this works only when exactly one fragment of the block is missing.
            byte[] p0 = blockParities.get(0);
            if (missCount != 1 || missIdx < 0 || p0 == null || PacketCodec.INSTANCE.hasParityMagic(p0)) continue;
            byte[] rec = PacketCodec.INSTANCE.recoverWithParity(asm.getFrags(), start, end, p0);
            if (rec == null) continue;
            asm.getFrags()[missIdx] = rec;
            asm.setReceivedCount(asm.getReceivedCount() + 1);
            totalRecovered.element++;
            windowRecovered.element++;
            iter.remove();
            recoveredAny = true;
        }
        return recoveredAny;
    }

    private void sendConfig(PacketCodec.StreamConfig c) {
        sendPacket((byte) 4,
                PacketCodec.INSTANCE.encodeStreamConfig(c));
    }

    /**
     * Queued on the send executor, so callers such as the decoder's surface callback never send on
     * their own thread.
     */
    public void requestKeyframe() {
        executor.execute(() -> sendPacket((byte) 8, null));
    }

    /**
     * Each input event gets its own ID from inputSeq, which typeText shares, so IDs stay unique
     * across typed text and other input.
     */
    public void sendInput(int kind, int flags, int d1, int d2, int d3) {
        int id = inputSeq.getAndIncrement();
        byte[] payload = PacketCodec.INSTANCE.encodeInputEvent(kind, flags, d1, d2, d3, id);
        // Only kinds 2 and 4 are logged, with the current peer address, to trace them without
        // logging every event.
        if (kind == 2 || kind == 4) {
            InetAddress peer = remoteAddress;
            FileLogger.INSTANCE.info("Input", "tx kind=" + kind + " flags=" + flags
                    + " d1=" + d1 + " d2=" + d2 + " id=" + id
                    + " peer=" + (peer != null ? peer.getHostAddress() : null) + ':' + remotePort);
        }
        executor.execute(() -> sendPacket((byte) 9, payload));
    }

    /**
     * Empty text is ignored; the rest is typed on the send executor, so its events stay in order
     * with other input.
     */
    public void sendText(String text) {
        if (text.isEmpty()) return;
        executor.execute(() -> typeText(text));
    }

    /** Sends each character as an input event; a newline becomes an Enter press and release. */
    private void typeText(String text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int kind;
            int flags;
            char code;
            int id;
            // A newline is sent as kind 4 with code 13, first with flags 1 and then again with
            // flags 0; every other character is sent as one kind 6 event with the character as its
            // code.
            if (ch == '\n') {
                kind = 4;
                flags = 1;
                code = '\r';
                id = inputSeq.getAndIncrement();
            } else {
                kind = 6;
                flags = 0;
                id = inputSeq.getAndIncrement();
                code = ch;
            }
            sendPacket((byte) 9, PacketCodec.INSTANCE.encodeInputEvent(kind, flags, code, 0, 0, id));
            if (ch == '\n') {
                sendPacket((byte) 9, PacketCodec.INSTANCE.encodeInputEvent(4, 0, 13, 0, 0, inputSeq.getAndIncrement()));
            }
        }
    }

    /**
     * Snapshots the socket, address and port once, so a swap or disconnect on another thread
     * cannot mix values from two paths. If any of them is missing the packet is dropped silently,
     * and send errors are only logged.
     */
    private void sendPacket(byte type, byte[] payload) {
        DatagramSocket s = socket;
        if (s == null) return;
        InetAddress addr = remoteAddress;
        if (addr == null) return;
        int port = remotePort;
        if (port <= 0) return;
        try {
            // Stamped with the monotonic microseconds (bit 0x20), which a pong carries back for the RTT.
            byte[] p = PacketCodec.encodeHeaderWithDefaults(PacketCodec.INSTANCE,
                    type, sendSeq.getAndIncrement(), 0, 0, 0, 0L, payload, 0x20, null);
            s.send(new DatagramPacket(p, p.length, addr, port));
        } catch (Exception e) {
            FileLogger.INSTANCE.warn("Net", "UDP send failed type=" + type + ": " + e.getMessage());
        }
    }

    /**
     * Queued frames are dropped first, so a new session never decodes frames left from the
     * previous one.
     */
    private void startFeedThread() {
        frameQueue.clear();
        feedThread = new Thread(() -> runFeedLoop(this), "TalteLin-DecodeFeed");
        feedThread.start();
    }

    /**
     * Takes frames from the queue and decodes them on its own display-priority thread. The 30 ms
     * poll lets it see running go false quickly, and decoder errors are logged without ending the
     * loop.
     */
    private static void runFeedLoop(P2pStreamClient client) {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY); } catch (Exception ignored) { }
        while (client.running.get()) {
            try {
                EncodedFrame frame = client.frameQueue.poll(30, TimeUnit.MILLISECONDS);
                if (frame == null) continue;
                client.decoder.decodeFrame(frame.getCodecType(), frame.getFrameBytes(), frame.getPtsUs(), frame.isHdr10());
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                FileLogger.INSTANCE.warn("Decoder", "Feed loop error: " + e.getMessage());
            }
        }
    }

    /**
     * Joins the fragments of a finished frame and queues it for decoding. It returns false if a
     * fragment is missing, fragment 0 is too short, or the queue is full. Fragment 0's first two
     * bytes give the codec and flags for the whole frame, and they also update the codec name and
     * HDR fields shown in the stats.
     */
    private boolean enqueueFrame(int id, FrameAssembly asm, ConcurrentHashMap<Integer, FrameAssembly> partial) {
        if (asm.getReceivedCount() < asm.getFragCount()) return false;
        // The assembly leaves the pending map before any check that can fail, so a frame that
        // fails here is not expired and counted a second time.
        partial.remove(id);
        byte[] f0 = asm.getFrags()[0];
        if (f0 == null || f0.length < 4) return false;
        int codecByte = f0[0] & 0xFF;
        int flags = f0[1] & 0xFF;
        boolean keyframe = (flags & 1) != 0;
        boolean hdr10 = (flags & 8) != 0;
        codecName = PacketCodec.INSTANCE.codecName(codecByte);
        hdrToneMapped = (flags & 2) != 0;
        if (hdr10) nativeHdr10 = true;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every fragment starts with a 4-byte header that is stripped, e.g. three fragments of
        // 1,200 bytes give 3,588 bytes of frame data.
        for (byte[] fragment : asm.getFrags()) {
            if (fragment == null) return false;
            if (fragment.length > 4) out.write(fragment, 4, fragment.length - 4);
        }
        EncodedFrame frame = new EncodedFrame(codecByte, out.toByteArray(), asm.getTimestampUs(),
                keyframe, hdr10 || nativeHdr10);

        // A keyframe replaces everything still queued, since it needs no earlier frame; this also
        // drains a backlog after a stall.
        if (keyframe) {
            frameQueue.clear();
            frameQueue.offer(frame);
            return true;
        }
        // When the queue is full a non-keyframe cannot be added; the queue is emptied and false
        // tells completeFrame to wait for a keyframe.
        if (!frameQueue.offer(frame)) {
            frameQueue.clear();
            return false;
        }
        return true;
    }

    /**
     * Stores the latest fps, bitrate and recovery count for resendStats, then builds an immutable
     * snapshot on the calling thread and posts it to the main looper. onStats always runs on the
     * main thread and sees a consistent set of values.
     */
    private void publishStats(int fpsValue, double mbps, int recoveredFrames) {
        fps = fpsValue;
        bitrateMbps = mbps;
        fecRecovered = recoveredFrames;
        InetAddress address = remoteAddress;
        String hostAddress = address != null ? address.getHostAddress() : null;
        Map<String, Object> map = MapsKt.<String, Object>mapOf(
                TuplesKt.to("connected", connected),
                TuplesKt.to("statusText", statusText),
                TuplesKt.to("endpoint", (hostAddress == null ? "" : hostAddress) + ':' + remotePort),
                TuplesKt.to("fps", fpsValue),
                TuplesKt.to("rttMs", rttMs),
                TuplesKt.to("bitrateMbps", mbps),
                TuplesKt.to("codecName", codecName),
                TuplesKt.to("hdrToneMapped", hdrToneMapped),
                TuplesKt.to("nativeHdr10", nativeHdr10),
                TuplesKt.to("virtualDisplayActive", virtualDisplayActive),
                TuplesKt.to("vddInstalled", vddInstalled),
                TuplesKt.to("fecRecovered", recoveredFrames),
                TuplesKt.to("videoWidth", videoWidth),
                TuplesKt.to("videoHeight", videoHeight));
        mainHandler.post(() -> onStats.invoke(map));
    }

    /**
     * Stops every session thread. Clearing running ends all loops, closing the socket unblocks the
     * receive thread, and the interrupts wake threads that are sleeping or polling. Network
     * callback, Wi-Fi lock and queued frames are released, and the decoder is stopped last. It is
     * safe to call with no session running, since every step checks for null.
     */
    public void disconnect() {
        running.set(false);
        connected = false;
        repunching.set(false);
        unregisterNetworkCallback();
        releaseWifiLock();
        frameCounter.set(0);
        decodedFrames.set(0);
        frameQueue.clear();
        try {
            DatagramSocket old = socket;
            if (old != null) old.close();
        } catch (Exception ignored) { }
        socket = null;
        if (rxThread != null) rxThread.interrupt();
        if (feedThread != null) feedThread.interrupt();
        if (watchdogThread != null) watchdogThread.interrupt();
        rxThread = null;
        feedThread = null;
        watchdogThread = null;
        decoder.stop();
    }

    /**
     * Republishes the last stats, e.g. for a new observer, without touching any counters.
     */
    public void resendStats() {
        publishStats(fps, bitrateMbps, fecRecovered);
    }

    /**
     * Changes the stream settings during a session: the decoder is prepared for the new size at
     * once, and the config goes to the host through the send executor. The host's acknowledgement
     * then resets reassembly in receiveLoop.
     */
    public final void updateStreamConfig(PacketCodec.StreamConfig cfg) {
        config = cfg;
        videoWidth = cfg.getWidth();
        videoHeight = cfg.getHeight();
        frameCounter.set(0);
        decodedFrames.set(0);
        decoder.updateConfig(cfg.getWidth(), cfg.getHeight(), cfg.getFps(), false);
        executor.execute(() -> sendConfig(cfg));
    }

    /**
     * One reassembled frame handed from receiveLoop to the decode-feed thread, with the fragment
     * headers already removed and the frame timestamp as the presentation time.
     */
    private static final class EncodedFrame {
        private final int codecType;
        private final byte[] frameBytes;
        private final long ptsUs;
        private final boolean keyframe;
        private final boolean hdr10;

        public final byte[] getFrameBytes() { return this.frameBytes; }
        public final int getCodecType() { return this.codecType; }
        public final boolean isHdr10() { return this.hdr10; }
        public final long getPtsUs() { return this.ptsUs; }

        public EncodedFrame(int codecType, byte[] frameBytes, long ptsUs,
                            boolean keyframe, boolean hdr10) {
            this.codecType = codecType;
            this.frameBytes = frameBytes;
            this.ptsUs = ptsUs;
            this.keyframe = keyframe;
            this.hdr10 = hdr10;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EncodedFrame)) return false;
            EncodedFrame other = (EncodedFrame) o;
            return codecType == other.codecType
                    && Objects.equals(frameBytes, other.frameBytes)
                    && ptsUs == other.ptsUs
                    && keyframe == other.keyframe
                    && hdr10 == other.hdr10;
        }

        @Override
        public int hashCode() {
            int result = codecType * 31 + Arrays.hashCode(frameBytes);
            result = result * 31 + Long.hashCode(ptsUs);
            result = result * 31 + (keyframe ? 1 : 0);
            result = result * 31 + (hdr10 ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "EncodedFrame(codecType=" + codecType + ", bytes=" + Arrays.toString(frameBytes) + ", ptsUs=" + ptsUs
                    + ", keyframe=" + keyframe + ", hdr10=" + hdr10 + ")";
        }
    }

    /**
     * Result of probeNatType: every mapped address found, the NAT class ("cone", "symmetric" or
     * "unknown") and the port step, which is zero unless a small, non-zero step was measured.
     */
    static final class StunProbeInfo {
        private final List<PacketCodec.Candidate> endpoints;
        private final String natType;
        private final int portStep;
        public final List<PacketCodec.Candidate> getEndpoints() { return this.endpoints; }
        public final String getNatType() { return this.natType; }
        public final int getPortStep() { return this.portStep; }

        public StunProbeInfo(List<PacketCodec.Candidate> endpoints, String natType, int portStep) {
            this.endpoints = endpoints;
            this.natType = natType;
            this.portStep = portStep;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof StunProbeInfo)) return false;
            StunProbeInfo other = (StunProbeInfo) o;
            return Objects.equals(endpoints, other.endpoints)
                    && Objects.equals(natType, other.natType)
                    && portStep == other.portStep;
        }

        @Override
        public int hashCode() {
            return (endpoints.hashCode() * 31 + natType.hashCode()) * 31 + portStep;
        }

        @Override
        public String toString() {
            return "StunProbeInfo(endpoints=" + endpoints + ", natType=" + natType + ", portStep=" + portStep + ")";
        }
    }

    /**
     * Result of the signaling exchange. On success error is null and the token, peer candidates,
     * peer NAT data and relay port are filled in; on a pairing or auth error only error is set,
     * with an empty candidate list.
     */
    static final class PairResponse {
        private final int token;
        private final List<PacketCodec.Candidate> remoteCandidates;
        private final String peerNatType;
        private final int peerPortStep;
        private final int relayPort;
        private final String error;
        public final int getToken() { return this.token; }
        public final List<PacketCodec.Candidate> getRemoteCandidates() { return this.remoteCandidates; }
        public final String getPeerNatType() { return this.peerNatType; }
        public final int getPeerPortStep() { return this.peerPortStep; }
        public final int getRelayPort() { return this.relayPort; }
        public final String getError() { return this.error; }

        public PairResponse(int token, List<PacketCodec.Candidate> remoteCandidates,
                            String peerNatType, int peerPortStep,
                            int relayPort, String error) {
            this.token = token;
            this.remoteCandidates = remoteCandidates;
            this.peerNatType = peerNatType;
            this.peerPortStep = peerPortStep;
            this.relayPort = relayPort;
            this.error = error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PairResponse)) return false;
            PairResponse other = (PairResponse) o;
            return token == other.token
                    && Objects.equals(remoteCandidates, other.remoteCandidates)
                    && Objects.equals(peerNatType, other.peerNatType)
                    && peerPortStep == other.peerPortStep
                    && relayPort == other.relayPort
                    && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            int result = ((((token * 31 + remoteCandidates.hashCode()) * 31 + peerNatType.hashCode()) * 31
                    + peerPortStep) * 31 + relayPort) * 31;
            return result + (error == null ? 0 : error.hashCode());
        }

        @Override
        public String toString() {
            return "PairResponse(token=" + token + ", remoteCandidates=" + remoteCandidates + ", peerNatType="
                    + peerNatType + ", peerPortStep=" + peerPortStep + ", relayPort=" + relayPort
                    + ", error=" + error + ")";
        }
    }

    /**
     * Reassembly state for one frame ID, owned by receiveLoop's thread. Fragments fill the slots
     * by index, and receivedCount counts filled slots whether they came from the network or from
     * parity.
     */
    static final class FrameAssembly {
        private final int fragCount;
        private final long timestampUs;
        private final byte[][] frags;
        private int receivedCount;
        private int fecGroupSize;
        /**
         * Parity packets grouped by FEC block and then by stripe, as tryFecRecover reads them.
         */
        private final HashMap<Integer, HashMap<Integer, byte[]>> parities;
        /**
         * Highest fragment index seen so far, starting at -1; it is used to detect index gaps for
         * the first NACK.
         */
        private int highestFragIdx;
        /**
         * Time of the last NACK for this frame, with 0 meaning none has been sent yet.
         */
        private long lastNackNs;
        private int nackCount;
        private final long createdNs;
        public final int getFragCount() { return this.fragCount; }
        public final long getTimestampUs() { return this.timestampUs; }
        public final byte[][] getFrags() { return this.frags; }
        public final int getReceivedCount() { return this.receivedCount; }
        public final void setReceivedCount(int i) { this.receivedCount = i; }
        public final int getFecGroupSize() { return this.fecGroupSize; }
        public final void setFecGroupSize(int i) { this.fecGroupSize = i; }
        public final HashMap<Integer, HashMap<Integer, byte[]>> getParities() { return this.parities; }
        public final int getHighestFragIdx() { return this.highestFragIdx; }
        public final void setHighestFragIdx(int i) { this.highestFragIdx = i; }
        public final long getLastNackNs() { return this.lastNackNs; }
        public final void setLastNackNs(long j) { this.lastNackNs = j; }
        public final int getNackCount() { return this.nackCount; }
        public final void setNackCount(int i) { this.nackCount = i; }
        public final long getCreatedNs() { return this.createdNs; }

        public FrameAssembly(int fragCount, long timestampUs, byte[][] frags,
                             int receivedCount, int fecGroupSize,
                             HashMap<Integer, HashMap<Integer, byte[]>> parities, int highestFragIdx,
                             long lastNackNs, int nackCount, long createdNs) {
            this.fragCount = fragCount;
            this.timestampUs = timestampUs;
            this.frags = frags;
            this.receivedCount = receivedCount;
            this.fecGroupSize = fecGroupSize;
            this.parities = parities;
            this.highestFragIdx = highestFragIdx;
            this.lastNackNs = lastNackNs;
            this.nackCount = nackCount;
            this.createdNs = createdNs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FrameAssembly)) return false;
            FrameAssembly other = (FrameAssembly) o;
            return fragCount == other.fragCount
                    && timestampUs == other.timestampUs
                    && Objects.equals(frags, other.frags)
                    && receivedCount == other.receivedCount
                    && fecGroupSize == other.fecGroupSize
                    && Objects.equals(parities, other.parities)
                    && highestFragIdx == other.highestFragIdx
                    && lastNackNs == other.lastNackNs
                    && nackCount == other.nackCount
                    && createdNs == other.createdNs;
        }

        @Override
        public int hashCode() {
            return ((((((((fragCount * 31 + Long.hashCode(timestampUs)) * 31 + Arrays.hashCode(frags)) * 31
                    + receivedCount) * 31 + fecGroupSize) * 31 + parities.hashCode()) * 31 + highestFragIdx) * 31
                    + Long.hashCode(lastNackNs)) * 31 + nackCount) * 31 + Long.hashCode(createdNs);
        }

        @Override
        public String toString() {
            return "FrameAssembly(fragCount=" + fragCount + ", timestampUs=" + timestampUs + ", frags="
                    + Arrays.toString(frags) + ", receivedCount=" + receivedCount + ", fecGroupSize=" + fecGroupSize
                    + ", parities=" + parities + ", highestFragIdx=" + highestFragIdx + ", lastNackNs=" + lastNackNs
                    + ", nackCount=" + nackCount + ", createdNs=" + createdNs + ")";
        }
    }
}
