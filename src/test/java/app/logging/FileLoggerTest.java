/*
 * Checks FileLogger's size-based rotation at init and its readTail placeholders, using files in
 * the app's external files directory. FileLogger.INSTANCE keeps its log file in a static field, so
 * setUp clears that field by reflection before each test, letting init run as it would in a fresh
 * process.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() throws Exception {
        Field logFile = FileLogger.class.getDeclaredField("logFile");
        logFile.setAccessible(true);
        logFile.set(null, null);
        dir = context.getExternalFilesDir(null);
        dir.mkdirs();
    }

    /**
     * Creates or truncates the file to the exact length without writing any data, so sizes can sit
     * on either side of the 2 MiB limit.
     */
    private File sized(String name, long length) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }

    @Test
    public void initMovesAFileOverTwoMebibytesToTheOldLog() throws Exception {
        // 2097153 is one byte over 2 MiB (2097152). init therefore moves this file over the
        // existing old log and starts a short fresh file that begins with "[".
        File log = sized("taltelin-client.log", 2097153);
        sized("taltelin-client.old.log", 10);
        FileLogger.INSTANCE.init(context);
        assertEquals(2097153, new File(dir, "taltelin-client.old.log").length());
        assertTrue(Files.readString(log.toPath()).startsWith("["));
        assertTrue(log.length() < 200);
    }

    @Test
    public void initKeepsAFileOfExactlyTwoMebibytes() throws Exception {
        // At exactly 2 MiB the file stays in place, and init appends to it, so its length grows
        // past the limit.
        File log = sized("taltelin-client.log", 2097152);
        FileLogger.INSTANCE.init(context);
        assertFalse(new File(dir, "taltelin-client.old.log").exists());
        assertTrue(log.length() > 2097152);
    }

    @Test
    public void readTailGivesPlaceholdersAndCutsTheTail() throws Exception {
        // Before init, readTail returns a placeholder and getLogPath returns an empty string.
        assertEquals("(日志文件尚未初始化)", FileLogger.INSTANCE.readTail(100));
        assertEquals("", FileLogger.INSTANCE.getLogPath());
        FileLogger.INSTANCE.init(context);
        FileLogger.INSTANCE.warn("Tag", "last words");
        // readTail(11) returns the last 11 bytes, which here are exactly "last words" and its
        // newline.
        assertEquals("last words\n", FileLogger.INSTANCE.readTail(11));
        assertTrue(FileLogger.INSTANCE.readTail(65536).contains("] [WARN] [Tag] last words"));
        // Deleting the file after init gives a second placeholder, different from the one shown
        // before init.
        new File(FileLogger.INSTANCE.getLogPath()).delete();
        assertEquals("(暂无日志)", FileLogger.INSTANCE.readTail(100));
    }
}
