/*
 * Robolectric tests that drive MainActivity through its channel methods with Channels.call and
 * then check the window: the session line in the log file, the keep-screen-on flag, the preferred
 * display mode and the decor background colour. setUp resets the logger and registers the display
 * modes before any activity is built, so the mode choice made during setup() sees those four
 * modes. Each test builds a fresh activity and reads the colour back through background().
 */
package com.taltelin.taltelin_client;

import static com.taltelin.taltelin_client.Channels.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.WindowManager;

import app.logging.FileLogger;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected decor backgrounds for dark and for light system bars.
     */
    private static final int DARK = 0xFF09090B;
    private static final int LIGHT = 0xFFF3F4F6;

    @Before
    public void setUp() throws Exception {
        Channels.resetLogger();
        // 60, 90 and 120 Hz at the panel's resolution; 144 Hz only at another one.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 320, 470, 60f),
                new Display.Mode(2, 320, 470, 90f), new Display.Mode(3, 320, 470, 120f),
                new Display.Mode(4, 640, 940, 144f));
    }

    private static int background(MainActivity activity) {
        // The cast assumes the bars code sets a plain colour background; any other drawable type
        // would make this throw ClassCastException.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void startLogsSessionKeepsScreenOnFollowsThemeAndLocksDisplayMode() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String log = FileLogger.INSTANCE.readTail(65536);
        assertTrue(log, log.contains("TalteLin Android Session Started"));
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertNotEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Mode 3 is the 120 Hz mode at the panel resolution. The 144 Hz mode 4 has another
        // resolution, so it is neither chosen nor listed in the logged modes.
        assertEquals(3, attributes.preferredDisplayModeId);
        assertTrue(log, log.contains("Locked display mode: 320x470 @ 120.0Hz (target=120Hz, modes=[60, 90, 120])"));
        // The system theme here is light.
        assertEquals(LIGHT, background(activity));

        // Focus regained re-applies the bars.
        activity.getWindow().getDecorView().setBackgroundColor(Color.RED);
        // This delivers a focus gain through the activity lifecycle, which repaints the red
        // background.
        controller.windowFocusChanged(true);
        assertEquals(LIGHT, background(activity));
    }

    @Test
    public void displayModeIsClosestAtOrAboveTargetElseHighestOfSameResolution() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Worked through the modes from setUp: a target of 59 gets 60 Hz (id 1), the closest at or
        // above it; 89 gets 90 Hz (id 2); 144 has nothing at or above it at 320x470, so it falls
        // back to the highest mode at that size, 120 Hz (id 3).
        call(activity, "updateConfig", Map.of("fps", 59));
        assertEquals(1, activity.getWindow().getAttributes().preferredDisplayModeId);
        call(activity, "updateConfig", Map.of("fps", 89));
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        call(activity, "updateConfig", Map.of("fps", 144));
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void setSystemBarsFollowsArgumentAndDefaultsToDark() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The channel replies null on success, and null arguments fall back to dark bars.
        assertEquals(null, call(activity, "setSystemBars", Map.of("isDark", true)));
        assertEquals(DARK, background(activity));
        call(activity, "setSystemBars", Map.of("isDark", false));
        assertEquals(LIGHT, background(activity));
        call(activity, "setSystemBars", null);
        assertEquals(DARK, background(activity));
    }

    @Test
    public void logChannelWritesReadsAndClearsTheLogFile() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        call(activity, "log", Map.of("tag", "Dart", "msg", "tagged"));
        call(activity, "log", Map.of("msg", "untagged"));
        String logs = (String) call(activity, "readLogs", null);
        // A message without a tag is logged under the Flutter tag.
        assertTrue(logs, logs.contains("[INFO] [Dart] tagged\n") && logs.contains("[INFO] [Flutter] untagged\n"));

        String path = (String) call(activity, "getLogPath", null);
        assertTrue(path, path.endsWith("/taltelin-client.log"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), call(activity, "getAppFilesDir", null));

        call(activity, "clearLogs", null);
        String cleared = (String) call(activity, "readLogs", null);
        // String.split drops the trailing empty string, so one element means only the clear notice
        // line is left.
        assertEquals(1, cleared.split("\n").length);
        assertTrue(cleared, cleared.endsWith("[INFO] [App] Log cleared by user\n"));

        // Any method name the channel does not handle yields Channels.NOT_IMPLEMENTED.
        assertEquals(Channels.NOT_IMPLEMENTED, call(activity, "noSuchMethod", null));
    }
}
