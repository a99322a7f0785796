/*
 * Hosts the Flutter UI and bridges it to the native streaming client. configureFlutterEngine
 * builds a P2pStreamClient over a shared VideoDecoder, registers the video platform-view factory,
 * and opens a stats EventChannel plus a control MethodChannel. Dart calls are routed by
 * onMethodCall to the client, the file logger or window helpers, and connects and config updates
 * first lock the display refresh rate to the configured frame rate. Stats pushed by the client
 * switch the window's HDR color mode and are forwarded to whichever Dart listener currently holds
 * eventSink. The system-bar, HDR, refresh-rate and Turnstile helpers post their work through
 * runOnUiThread.
 */
package com.taltelin.taltelin_client;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.DisplayCutoutHelper;
import app.logging.DisplayModeHelper;
import app.logging.FileLogger;
import app.logging.VideoDecoder;
import app.logging.VideoPlatformView;
import app.logging.VideoViewFactory;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity {
    /**
     * One decoder instance is handed to both the stream client and the platform-view factory, so
     * both sides work on the same decoder object.
     */
    private final VideoDecoder decoder = new VideoDecoder();

    /**
     * Latest view handed over by the factory callback and read inside applyHdrMode's UI-thread
     * runnable, so it is volatile; it stays null until the first view is created.
     */
    private volatile VideoPlatformView videoSurface;
    /**
     * Created in configureFlutterEngine. onMethodCall dereferences it without a check, so control
     * calls rely on the engine being configured first, while onDestroy tolerates null.
     */
    private P2pStreamClient client;
    /**
     * Sink of the current stats listener: set in onListen and cleared in onCancel. While it is
     * null, stats still drive HDR but are not forwarded anywhere.
     */
    private EventChannel.EventSink eventSink;

    // 跟随系统主题；窗口重新获得焦点时重新应用。
    private boolean isDark = true;

    /**
     * Wires native pieces to the engine in a fixed order. The client and its stats callback exist
     * before the stats channel is opened, because onListen calls client.resendStats right away.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        Context appContext = getApplicationContext();
        // Stats callback. Only a Boolean.TRUE under "nativeHdr10" enables HDR; a missing key or
        // any other value calls applyHdrMode(false), which does nothing if HDR is already off.
        client = new P2pStreamClient(appContext, decoder, stats -> {
            Object nativeHdr10 = stats.get("nativeHdr10");
            boolean hdrSignal = Intrinsics.areEqual(nativeHdr10, Boolean.TRUE);

            applyHdrMode(hdrSignal);

            // 将统计转发到 Flutter 的 stats 通道（有监听者时）。
            EventChannel.EventSink sink = eventSink;
            // The field is copied to a local first, so an onCancel that clears it between the
            // check and the call cannot cause a null dereference.
            if (sink != null) {
                sink.success(stats);
            }

            return Unit.INSTANCE;
        });   // 注册平台视图到 Engine
        // Views are created under the type "com.taltelin/video_surface", so the Dart side must
        // request exactly this string.
        flutterEngine
                .getPlatformViewsController()
                .getRegistry()
                .registerViewFactory("com.taltelin/video_surface", new VideoViewFactory(decoder, (VideoPlatformView view) -> {
                    // Each new view replaces the previous one, and only the latest view receives
                    // later HDR switches.
                    videoSurface = view;

                    // HDR10 已启用时，新视图立即同步切换。
                    if (view != null && hdrActive) {
                        // Only the enabled case is synced here. A view created while HDR is off
                        // keeps whatever mode it starts with.
                        view.setUseSurfaceView(true);
                    }

                    return Unit.INSTANCE;
                }));

        // EventChannel 推送解码统计到 Flutter
        BinaryMessenger messenger = flutterEngine
                .getDartExecutor()
                .getBinaryMessenger();
        // Local handler that records the listener's sink. A listener that subscribes between stats
        // updates gets one snapshot at once instead of waiting for the next update.
        final class StatsStreamHandler implements EventChannel.StreamHandler {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;

                // 有新的监听者时立即推送一次统计。
                client.resendStats();
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        }

        // Channel names must match the Dart side. Only one sink is held at a time, so a later
        // listen replaces an earlier one.
        new EventChannel(messenger, "com.taltelin/stats").setStreamHandler(new StatsStreamHandler());

        // 业务控制通道 (connect / disconnect / sendInput)
        new MethodChannel(messenger, "com.taltelin/engine").setMethodCallHandler(this::onMethodCall);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The logger is initialised before applySystemBars and applyRefreshRate run, because both
        // may log info or warnings.
        FileLogger.INSTANCE.init(getApplicationContext());

        // 串流期间屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 跟随系统主题：启动时立即按当前主题应用一次系统栏样式。
        isDark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // The night-mode bit of the current configuration decides the initial bar style. After
        // this, the field changes only through applySystemBars, for example when Dart calls
        // setSystemBars.
        applySystemBars(isDark);

        // 请求 120Hz 显示模式。
        applyRefreshRate(120);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Some windows reset system-bar styling when they lose focus, so the stored style is
        // applied again each time focus returns.
        super.onWindowFocusChanged(hasFocus);

        // 焦点恢复时重新应用系统栏样式。
        if (hasFocus) {
            applySystemBars(isDark);
        }
    }

    @Override
    protected void onDestroy() {
        // Client is null if the engine was never configured. Disconnecting here stops the stream
        // before the activity goes away.
        if (client != null) {
            client.disconnect();
        }

        super.onDestroy();
    }

    /**
     * Dispatches Dart control calls by method name. Each branch answers result exactly once,
     * except openTurnstile, which hands the result to the dialog to answer later.
     */
    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // A call without a method name is treated like an unknown one.
        if (method == null) {
            result.notImplemented();
            return;
        }

        switch (method) {
            case "setSystemBars":
                // This local shadows the field. A missing argument means dark. applySystemBars
                // stores the value, so later focus changes reuse Dart's choice rather than the
                // system theme.
                Boolean isDark = call.argument("isDark");
                applySystemBars(isDark == null ? Boolean.TRUE : isDark);
                result.success(null);
                break;

            case "updateConfig": {
                // Non-map arguments become null, and parseConfig then returns full defaults
                // (1920x1080, 60 fps, 12000 kbps).
                Object rawConfig = call.arguments;
                Map<?, ?> rawConfigMap;
                if (rawConfig instanceof Map<?, ?>) {
                    rawConfigMap = (Map<?, ?>) rawConfig;
                } else {
                    rawConfigMap = null;
                }
                PacketCodec.StreamConfig config = parseConfig(rawConfigMap);

                // 先按目标帧率切换显示模式，再更新流配置。
                applyRefreshRate(config.getFps());
                // The refresh rate is requested before the client sees the new config, so a fps
                // change also switches the display mode.
                client.updateStreamConfig(config);
                result.success(null);
                break;
            }

            case "sendInput": {
                // A missing kind defaults to 1 and the other fields to 0. Present values are cast
                // to Integer, so Dart must send ints.
                int inputKind = call.argument("kind") == null ? 1 : (Integer)call.argument("kind");
                int inputFlags = call.argument("flags") == null ? 0 : (Integer)call.argument("flags");
                int data1 = call.argument("data1") == null ? 0 : (Integer)call.argument("data1");
                int data2 = call.argument("data2") == null ? 0 : (Integer)call.argument("data2");
                int data3 = call.argument("data3") == null ? 0 : (Integer)call.argument("data3");
                client.sendInput(inputKind, inputFlags, data1, data2, data3);
                result.success(null);
                break;
            }

            case "requestKeyframe":
                client.requestKeyframe();
                result.success(null);
                break;

            case "disconnect":
                // HDR is turned off before disconnecting, which restores the default window color
                // mode and switches the current view back.
                applyHdrMode(false);
                client.disconnect();
                result.success(null);
                break;

            case "connectLan": {
                // Missing host and port fall back to the loopback address and port 23800.
                String hostIp = call.argument("hostIp") == null ? "127.0.0.1" : (String)call.argument("hostIp");
                int hostPort = call.argument("hostPort") == null ? 23800 : (Integer)call.argument("hostPort");
                Map<?, ?> storedConfigMap = call.argument("config");
                PacketCodec.StreamConfig config = parseConfig(storedConfigMap);

                // 按目标帧率切换显示模式。
                applyRefreshRate(config.getFps());
                client.connectLan(hostIp, hostPort, config);
                result.success(null);
                break;
            }

            case "connectP2p": {
                // Missing strings become empty. A missing STUN host or port falls back to the
                // built-in ones.
                String signalingUrl = call.argument("signalingUrl") == null ? "" : (String)call.argument("signalingUrl");
                String stunHost = call.argument("stunHost") == null ? "stun.miwifi.com" : (String)call.argument("stunHost");
                int stunPort = call.argument("stunPort") == null ? 3478 : (Integer)call.argument("stunPort");
                String deviceId = call.argument("deviceId") == null ? "" : (String)call.argument("deviceId");
                String password = call.argument("password") == null ? "" : (String)call.argument("password");
                String authToken = call.argument("authToken") == null ? "" : (String)call.argument("authToken");
                Map<?, ?> storedConfigMap = call.argument("config");
                PacketCodec.StreamConfig config = parseConfig(storedConfigMap);

                applyRefreshRate(config.getFps());
                client.connectP2p(signalingUrl, stunHost, stunPort, deviceId, password, config, authToken);
                result.success(null);
                break;
            }

            case "openTurnstile": {
                String turnstileUrl = call.argument("url") == null ? "" : (String)call.argument("url");
                // An empty URL is answered with null at once and no dialog is shown.
                if (turnstileUrl.length() == 0) {
                    result.success(null);
                    break;
                }

                // result is not answered here. openTurnstile replies later with a token or null.
                openTurnstile(turnstileUrl, result);
                break;
            }

            case "log": {
                // Flutter 侧日志写入 native 日志
                String tag = call.argument("tag") == null ? "Flutter" : (String)call.argument("tag");
                String msg = call.argument("msg") == null ? "" : (String)call.argument("msg");
                FileLogger.INSTANCE.info(tag, msg);
                result.success(null);
                break;
            }

            case "readLogs":
                // Returns the tail of the log file, using readTail's default for its first
                // argument.
                result.success(FileLogger.readTail$default(FileLogger.INSTANCE, 0, 1, null));
                break;

            case "clearLogs":
                FileLogger.INSTANCE.clear();
                result.success(null);
                break;

            case "getLogPath":
                // Returns the logger's current file path, so Dart can locate the same file that
                // readLogs and clearLogs act on.
                result.success(FileLogger.INSTANCE.getLogPath());
                break;

            case "getAppFilesDir":
                // 返回应用 files 目录的绝对路径
                String filesDirPath = getApplicationContext().getFilesDir().getAbsolutePath();
                result.success(filesDirPath);
                break;

            case "sendText": {
                // 文本经 native 端发送
                String text = call.argument("text") == null ? "" : (String)call.argument("text");
                client.sendText(text);
                result.success(null);
                break;
            }

            default:
                result.notImplemented();
                break;
        }
    }

    // ==================== 系统栏 ====================

    /**
     * 让内容延伸到系统栏下并让系统栏背景透明；深 / 浅由 isDark 决定，同时切换系统栏图标的深浅。
     */
    private void applySystemBars(boolean isDark) {
        // The field is stored on the calling thread before posting, so a focus change that comes
        // before the runnable runs still applies the latest choice.
        this.isDark = isDark;
        // This is posted to the UI thread because it is reached from the method-channel handler as
        // well as from lifecycle callbacks.
        runOnUiThread(() -> {
            try {
                // decorView 背景色随主题切换，系统栏背景设为透明。
                int opaqueBg = isDark ? 0xFF09090B : 0xFFF3F4F6;
                getWindow().getDecorView().setBackgroundColor(opaqueBg);
                // The translucent flags would override the explicit bar colors.
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor and
                // setNavigationBarColor to take effect.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(Color.TRANSPARENT);

                // The divider color and the cutout mode are set only from API 28 up. Attributes
                // are written back through setAttributes so the change applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    getWindow().setNavigationBarDividerColor(Color.TRANSPARENT);
                    // 内容延伸到短边的刘海区域。
                    WindowManager.LayoutParams wl = getWindow().getAttributes();
                    DisplayCutoutHelper.setLayoutInDisplayCutoutMode(wl,
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                    getWindow().setAttributes(wl);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 关闭系统栏的对比度强制。
                    getWindow().setStatusBarContrastEnforced(false);
                    getWindow().setNavigationBarContrastEnforced(false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30, content is laid out behind the bars. The appearance mask covers
                    // both light flags, so dark mode passes 0 to clear them and light mode sets
                    // both, which gives dark icons.
                    getWindow().setDecorFitsSystemWindows(false);
                    WindowInsetsController c = getWindow().getInsetsController();
                    if (c != null) {
                        int appearance = isDark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                        c.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                    }
                } else {
                    // Before API 30, legacy flags lay the content out fullscreen. Dark icons are
                    // added only where the platform supports them: the status bar from API 23 and
                    // the navigation bar from API 26.
                    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    if (!isDark) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                        }
                    }
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            } catch (Exception e) {
                // Failures are only logged, so a styling problem never breaks the caller.
                FileLogger.INSTANCE.warn("SystemBars", "applySystemBars failed: " + e.getMessage());
            }
        });
    }

    // ==================== HDR10 ====================

    // 当前是否已请求 HDR10。
    // 初始为 false，收到 nativeHdr10=true 的统计后才切换。
    private boolean hdrActive = false;

    /**
     * 请求启用/关闭 Window.colorMode HDR，并同步通知视频视图。
     */
    private void applyHdrMode(boolean enable) {
        // This early exit keeps repeated stats that carry the same flag from re-posting
        // setColorMode. The state is updated on the caller's thread before the UI work runs.
        if (enable == this.hdrActive) return;
        this.hdrActive = enable;

        runOnUiThread(() -> {
            // Window.colorMode 在 Android 8.0 (API 26) 引入。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // COLOR_MODE_HDR is a request. Logging the chosen mode records what was asked
                    // for, not what the display did.
                    getWindow().setColorMode(enable
                            ? ActivityInfo.COLOR_MODE_HDR
                            : ActivityInfo.COLOR_MODE_DEFAULT);
                    FileLogger.INSTANCE.info("Display", "Window colorMode="
                            + (enable ? "COLOR_MODE_HDR" : "COLOR_MODE_DEFAULT"));
                } catch (Exception e) {
                    FileLogger.INSTANCE.warn("Display", "Set window.colorMode failed: " + e.getMessage());
                }
            }

            // 同步通知视频视图。
            VideoPlatformView view = videoSurface;
            if (view != null) {
                // HDR switches the current view to a SurfaceView and turning it off switches back.
                // With no view yet, the change is picked up by the factory callback later.
                view.setUseSurfaceView(enable);
            }
        });
    }

    // ==================== 显示模式 / 刷新率 ====================

    /**
     * 将窗口的 preferredDisplayModeId 与 preferredRefreshRate 锁定到与目标帧率最接近的显示模式。
     *
     * <p>目标帧率限制在 60–144 之间；在与当前模式相同物理分辨率的模式中，优先选刷新率不低于
     * 目标（容差 2Hz）且最接近目标的模式，否则选刷新率最高的模式。
     */
    private void applyRefreshRate(int targetFps) {
        // Below API 23 there is no Display.Mode API, so nothing is changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        runOnUiThread(() -> {
            try {
                // Activity.getDisplay is used from API 30, and the default display before that. A
                // null display aborts quietly.
                Display disp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? getDisplay()
                        : getWindowManager().getDefaultDisplay();
                if (disp == null) return;

                // Only modes with the current physical resolution are considered, so changing the
                // refresh rate never changes the resolution.
                Display.Mode current = disp.getMode();
                List<Display.Mode> sameRes = new ArrayList<>();
                for (Display.Mode mode : disp.getSupportedModes()) {
                    if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                            && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                        sameRes.add(mode);
                    }
                }
                if (sameRes.isEmpty()) {
                    return;
                }

                // The target is clamped: 30 becomes 60 and 240 becomes 144.
                float target = RangesKt.coerceIn(targetFps, 60, 144);
                Display.Mode preferredMode = null;
                List<Display.Mode> atLeastTarget = new ArrayList<>();
                for (Display.Mode mode : sameRes) {
                    // The 2 Hz tolerance lets a 59.94 Hz mode count for a 60 target. Target 90
                    // with modes 60 and 120 keeps {120} and picks 120. Target 60 with modes 60, 90
                    // and 120 picks 60, the closest.
                    if (mode.getRefreshRate() >= target - 2f) {
                        atLeastTarget.add(mode);
                    }
                }
                if (!atLeastTarget.isEmpty()) {
                    preferredMode = Collections.min(atLeastTarget,
                            Comparator.comparingDouble(m -> Math.abs(m.getRefreshRate() - target)));
                }
                // If no mode reaches the target, the fastest one is used. For example, target 120
                // with modes 60 and 90 gives 90.
                if (preferredMode == null) {
                    preferredMode = Collections.max(sameRes,
                            Comparator.comparingDouble(Display.Mode::getRefreshRate));
                }

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                if (preferredMode != null) {
                    // Setting both the mode id and the refresh rate helps the system keep the
                    // chosen mode.
                    DisplayModeHelper.setPreferredDisplayModeId(lp, preferredMode.getModeId());
                    lp.preferredRefreshRate = preferredMode.getRefreshRate();
                }

                getWindow().setAttributes(lp);

                if (preferredMode != null) {
                    List<Integer> refreshRates = new ArrayList<>();
                    for (Display.Mode mode : sameRes) {
                        // Rates are truncated to int for the log only. The chosen mode keeps its
                        // exact float rate.
                        refreshRates.add((int) mode.getRefreshRate());
                    }
                    FileLogger.INSTANCE.info("Display",
                            "Locked display mode: " + preferredMode.getPhysicalWidth() + "x"
                                    + preferredMode.getPhysicalHeight() + " @ "
                                    + preferredMode.getRefreshRate() + "Hz (target=" + targetFps
                                    + "Hz, modes=" + refreshRates + ")");
                }
            } catch (Exception e) {
                FileLogger.INSTANCE.warn("Display",
                        "applyPreferredRefreshRate failed: " + e.getMessage());
            }
        });
    }

    // ==================== 配置解析 ====================

    private PacketCodec.StreamConfig parseConfig(Map<?, ?> raw) {
        // Each key is used only if its value is a Number; missing or other types fall back to a
        // default. intValue truncates, so fps 59.9 becomes 59.
        Object rawWidth = raw == null ? null : raw.get("width");
        Number widthNum;
        if (rawWidth instanceof Number) {
            widthNum = (Number) rawWidth;
        } else {
            widthNum = null;
        }
        Object rawHeight = raw == null ? null : raw.get("height");
        Number heightNum;
        if (rawHeight instanceof Number) {
            heightNum = (Number) rawHeight;
        } else {
            heightNum = null;
        }
        Object rawFps = raw == null ? null : raw.get("fps");
        Number fpsNum;
        if (rawFps instanceof Number) {
            fpsNum = (Number) rawFps;
        } else {
            fpsNum = null;
        }

        int fps;
        if (fpsNum != null) {
            fps = fpsNum.intValue();
        } else {
            fps = 60;
        }
        Object rawBitrate = raw == null ? null : raw.get("bitrateKbps");
        Number bitrateNum;
        if (rawBitrate instanceof Number) {
            bitrateNum = (Number) rawBitrate;
        } else {
            bitrateNum = null;
        }

        // Default size is 1920x1080, bitrate 12000 kbps, codec 0, hdrMode 1 and screenOff 0.
        int width = widthNum == null ? 1920 : widthNum.intValue();
        int height = heightNum == null ? 1080 : heightNum.intValue();
        int bitrate;
        if (bitrateNum != null) {
            bitrate = bitrateNum.intValue();
        } else {
            bitrate = 12000;
        }
        Object rawCodec = raw == null ? null : raw.get("codec");
        Number codecNum;
        if (rawCodec instanceof Number) {
            codecNum = (Number) rawCodec;
        } else {
            codecNum = null;
        }
        int codec;
        if (codecNum != null) {
            codec = codecNum.intValue();
        } else {
            codec = 0;
        }
        Object rawHdr = raw == null ? null : raw.get("hdrMode");
        Number hdrNum;
        if (rawHdr instanceof Number) {
            hdrNum = (Number) rawHdr;
        } else {
            hdrNum = null;
        }
        int hdrMode;
        if (hdrNum != null) {
            hdrMode = hdrNum.intValue();
        } else {
            hdrMode = 1;
        }
        Object rawScreenOff = raw == null ? null : raw.get("screenOff");
        Number screenOffNum;
        if (rawScreenOff instanceof Number) {
            screenOffNum = (Number) rawScreenOff;
        } else {
            screenOffNum = null;
        }
        int screenOff;
        if (screenOffNum != null) {
            screenOff = screenOffNum.intValue();
        } else {
            screenOff = 0;
        }

        // 最后两个字段取默认值（掩码 384）。
        return new PacketCodec.StreamConfig(
                width, height, fps, bitrate, codec, hdrMode, screenOff, 0, 0, 384, null);
    }

    /**
     * Shows a WebView dialog for the verification page. Its result is answered with the page's
     * token, or with null when the user closes or cancels it.
     */
    private void openTurnstile(String url, MethodChannel.Result result) {
        runOnUiThread(() -> {
            // This one flag is shared by the close button, the cancel listener and the
            // TurnstileBridge, and compareAndSet lets only the first of them answer result, since
            // a MethodChannel result may be answered only once.
            AtomicBoolean replied = new AtomicBoolean(false);
            float density = getResources().getDisplayMetrics().density;

            // The dialog is light only if the URL contains "theme=light" (case-sensitive); every
            // other URL is dark.
            boolean isDark = !StringsKt.contains(url, "theme=light", false);
            int panelColor = isDark ? 0xFF14151A : 0xFFFFFFFF;
            int panelStroke = isDark ? 0xFF2A2C36 : 0xFFE4E6EB;
            int titleColor = isDark ? 0xFFF4F4F6 : 0xFF111114;
            int iconBgColor = isDark ? 0xFF22242E : 0xFFF1F3F6;
            int iconColor = isDark ? 0xFFA1A1AA : 0xFF52525B;

            // Converts dp to pixels by truncation. At density 2.75, dp(22) gives 60.
            final class DpHelper {
                public int dp(int value) {
                    return (int) (value * density);
                }
            }

            DpHelper dpHelper = new DpHelper();

            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            // Back and outside touches cancel the dialog, which reaches the cancel listener and
            // replies null.
            dialog.setCanceledOnTouchOutside(true);

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);

            GradientDrawable panelBg = new GradientDrawable();
            panelBg.setColor(panelColor);
            panelBg.setCornerRadius(dpHelper.dp(22));
            panelBg.setStroke(dpHelper.dp(1), panelStroke);
            root.setBackground(panelBg);
            // Clipping to the outline keeps the WebView inside the rounded panel corners.
            root.setClipToOutline(true);
            root.setElevation(dpHelper.dp(18));

            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dpHelper.dp(18), dpHelper.dp(14), dpHelper.dp(14), dpHelper.dp(10));

            TextView title = new TextView(this);
            title.setText("安全验证");
            title.setTextSize(15);
            title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            title.setTextColor(titleColor);
            // Zero width with weight 1 lets the title take the leftover space and pushes the close
            // button to the right edge.
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
            );
            title.setLayoutParams(titleLp);
            header.addView(title);

            TextView close = new TextView(this);
            close.setText("✕");
            close.setTextSize(14);
            close.setGravity(Gravity.CENTER);
            close.setTextColor(iconColor);
            GradientDrawable closeBg = new GradientDrawable();
            closeBg.setColor(iconBgColor);
            closeBg.setCornerRadius(dpHelper.dp(15));
            close.setBackground(closeBg);
            LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                    dpHelper.dp(30),
                    dpHelper.dp(30)
            );
            close.setLayoutParams(closeLp);
            // The close button replies null itself, because dismiss does not trigger the cancel
            // listener.
            close.setOnClickListener(v -> {
                if (replied.compareAndSet(false, true)) {
                    result.success(null);
                }
                dialog.dismiss();
            });
            header.addView(close);

            WebView webView = new WebView(this);
            webView.setBackgroundColor(panelColor);
            // The verification page needs JavaScript and DOM storage to run.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient());

            LinearLayout.LayoutParams webLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpHelper.dp(290)
            );
            webView.setLayoutParams(webLp);

            root.addView(header);
            root.addView(webView);

            dialog.setContentView(root);

            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the rounded panel define the visible shape
                // over a 65% dim.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0.65f);
                // Width is 90% of the screen, capped at 400dp. A 1080px screen at density 3 gets
                // min(972, 1200) = 972px.
                int targetWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90f);
                window.setLayout(
                        RangesKt.coerceAtMost(targetWidth, dpHelper.dp(400)),
                        WindowManager.LayoutParams.WRAP_CONTENT
                );
                window.setGravity(Gravity.CENTER);
            }

            dialog.setOnCancelListener(d -> {
                if (replied.compareAndSet(false, true)) {
                    result.success(null);
                }
            });

            // Every dismissal destroys the WebView, whichever path triggered it, and any failure
            // there is ignored.
            dialog.setOnDismissListener(d -> {
                try {
                    webView.destroy();
                } catch (Exception ignored) {}
            });

            // The bridge is added before loadUrl so the page sees "TalteLinTurnstile" when it
            // loads. A token from the page replies once and dismisses the dialog.
            webView.addJavascriptInterface(new TurnstileBridge(
                    this,
                    replied,
                    result,
                    dialog
            ), "TalteLinTurnstile");
            webView.loadUrl(url);

            // Shown last, after the content, window layout and listeners are all in place.
            dialog.show();
        });
    }
}
