/*
 * Singleton logger that sends each message to Android's log and appends a timestamped line to a
 * file in the app's external files directory, or the internal one when that is unavailable. init
 * must run first: until it sets the file, file writes are dropped and readers return placeholder
 * text. Every file access runs under one lock object. init moves a file over 2 MiB to a single
 * backup. File errors are swallowed or returned as message text rather than thrown.
 */
package app.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.io.CloseablesKt;
import app.io.StreamsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

public final class FileLogger {
    public static final FileLogger INSTANCE = new FileLogger();
    /**
     * Guards logFile and every file read and write; it also serializes use of the shared
     * SimpleDateFormat, which is not thread-safe.
     */
    private static final Object lock = new Object();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Null until init runs; once set, it is never cleared.
     */
    private static File logFile = null;

    /**
     * Callers hold lock. The file is opened in append mode for each entry, so every line costs an
     * open and a close.
     */
    private final void appendEntry(String level, String tag, String msg) {
        File file = logFile;
        if (file == null) {
            return;
        }
        try {
            // Line format: bracketed timestamp, level and tag, then the message and a newline.
            String entry = "[" + dateFormat.format(new Date()) + "] [" + level + "] [" + tag + "] " + msg + "\n";
            Charset charset = Charsets.UTF_8;
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            try {
                byte[] bytes = entry.getBytes(charset);
                Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                fileOutputStream.write(bytes);
            } catch (Throwable error) {
                CloseablesKt.closeFinally(fileOutputStream, error);
                throw error;
            }
            CloseablesKt.closeFinally(fileOutputStream, null);
        } catch (Exception unused) {
        }
    }

    /**
     * Bit 1 of mask marks maxBytes as omitted, defaulting it to 65536 bytes.
     */
    public static String readTail$default(FileLogger fileLogger, int maxBytes, int mask, Object unused) {
        if ((mask & 1) != 0) {
            maxBytes = 65536;
        }
        return fileLogger.readTail(maxBytes);
    }

    public final void clear() {
        synchronized (lock) {
            File file = logFile;
            if (file == null) {
                return;
            }
            try {
                // Opening without append truncates the file to zero length; writing an empty array
                // adds nothing.
                FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                try {
                    fileOutputStream.write(new byte[0]);
                } catch (Throwable error) {
                    CloseablesKt.closeFinally(fileOutputStream, error);
                    throw error;
                }
                CloseablesKt.closeFinally(fileOutputStream, null);
                // The marker is written after truncation, so the cleared log begins with this one
                // line.
                INSTANCE.appendEntry("INFO", "App", "Log cleared by user");
            } catch (Exception unused) {
            }
        }
    }

    public final void error(String tag, String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        log("ERROR", tag, msg);
    }

    public final String getLogPath() {
        synchronized (lock) {
            File file = logFile;
            String absolutePath = file == null ? null : file.getAbsolutePath();
            // With no file yet, an empty string is returned instead of null.
            if (absolutePath == null) {
                return "";
            }
            Intrinsics.checkNotNullExpressionValue(absolutePath, "logFile?.absolutePath ?: \"\"");
            return absolutePath;
        }
    }

    public final void info(String tag, String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        log("INFO", tag, msg);
    }

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        synchronized (lock) {
            // Later calls are ignored once a file is set, so rotation happens at most once while
            // the class stays loaded.
            if (logFile != null) {
                return;
            }
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                externalFilesDir = context.getFilesDir();
            }
            if (!externalFilesDir.exists()) {
                externalFilesDir.mkdirs();
            }
            File file = new File(externalFilesDir, "taltelin-client.log");
            // 2097152 bytes is 2 MiB; a larger log is renamed to the backup name, after any
            // previous backup is deleted, so logging starts a new file.
            if (file.exists() && file.length() > 2097152) {
                File oldLogFile = new File(externalFilesDir, "taltelin-client.old.log");
                if (oldLogFile.exists()) {
                    oldLogFile.delete();
                }
                file.renameTo(oldLogFile);
            }
            logFile = file;
            INSTANCE.appendEntry("INFO", "App", "========== TalteLin Android Session Started ==========");
        }
    }

    public final String readTail(int maxBytes) {
        synchronized (lock) {
            File file = logFile;
            if (file == null) {
                return "(日志文件尚未初始化)";
            }
            if (!file.exists()) {
                return "(暂无日志)";
            }
            try {
                long length = file.length();
                long limit = maxBytes;
                // Only the last maxBytes bytes are read: a 100000-byte file with the default 65536
                // skips 34464 bytes. The cut can fall inside a multi-byte UTF-8 character, which
                // decoding replaces.
                long skip = length > limit ? length - limit : 0L;
                FileInputStream fileInputStream = new FileInputStream(file);
                String text;
                try {
                    if (skip > 0) {
                        fileInputStream.skip(skip);
                    }
                    text = new String(StreamsKt.readBytes(fileInputStream), Charsets.UTF_8);
                } catch (Throwable error) {
                    CloseablesKt.closeFinally(fileInputStream, error);
                    throw error;
                }
                CloseablesKt.closeFinally(fileInputStream, null);
                return text;
            } catch (Exception e) {
                // A read error comes back as a message string instead of an exception.
                return "读取日志失败: " + e.getMessage();
            }
        }
    }

    public final void warn(String tag, String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        log("WARN", tag, msg);
    }

    public final void log(String level, String tag, String msg) {
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        // ERROR and WARN map to the matching Android log levels; any other level string is logged
        // as info.
        if (Intrinsics.areEqual(level, "ERROR")) {
            Log.e("TalteLin/" + tag, msg);
        } else if (Intrinsics.areEqual(level, "WARN")) {
            Log.w("TalteLin/" + tag, msg);
        } else {
            Log.i("TalteLin/" + tag, msg);
        }
        // Android log output happens outside the lock; only the file append is serialized.
        synchronized (lock) {
            INSTANCE.appendEntry(level, tag, msg);
        }
    }

    private FileLogger() {
    }
}
