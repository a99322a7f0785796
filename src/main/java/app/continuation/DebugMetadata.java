/*
 * Turns a continuation frame into a StackTraceElement. It takes the class, method and file names
 * from Kotlin's DebugMetadata annotation on the frame's class. It pairs them with the line
 * recorded for the resumption in progress, which it finds by reading the frame's private label
 * field through reflection.
 */
package app.continuation;

import java.lang.reflect.Field;

/**
 * Reads the source position that a frame's class declares through Kotlin's runtime DebugMetadata
 * annotation.
 */
public final class DebugMetadata {
    private DebugMetadata() {
    }

    /**
     * Null where the frame's class declares no metadata. The line is that of the frame's current
     * label, or -1 where the class has no label field.
     */
    public static StackTraceElement stackTraceElementOf(BaseContinuationImpl frame) {
        kotlin.coroutines.jvm.internal.DebugMetadata metadata =
                frame.getClass().getAnnotation(kotlin.coroutines.jvm.internal.DebugMetadata.class);
        if (metadata == null) {
            return null;
        }
        int label = labelOf(frame);
        int[] lines = metadata.l();
        // A label field of 3 makes labelOf return 2, so the line is lines[2]. A negative index or
        // one past the end of the array gives -1 instead of throwing.
        int line = label >= 0 && label < lines.length ? lines[label] : -1;
        return new StackTraceElement(metadata.c(), metadata.m(), metadata.f(), line);
    }

    // The label field counts the resumptions so far; the one in progress is label - 1.
    private static int labelOf(BaseContinuationImpl frame) {
        try {
            Field field = frame.getClass().getDeclaredField("label");
            field.setAccessible(true);
            Object value = field.get(frame);
            // A value that isn't an Integer counts as 0, so the result is -1, the same as a
            // missing or unreadable field.
            return (value instanceof Integer ? (Integer) value : 0) - 1;
        } catch (Exception e) {
            return -1;
        }
    }
}
