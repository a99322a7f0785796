/*
 * Copies an input stream to an output stream through one buffer, returning the byte count, and
 * reads a whole stream into a byte array. readBytes sizes its output at the larger of 8192 and
 * available(), then delegates to copyTo$default with the default buffer size.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public abstract class StreamsKt {
    public static final long copyTo(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        Intrinsics.checkNotNullParameter(inputStream, "<this>");
        Intrinsics.checkNotNullParameter(outputStream, "out");
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        // The loop stops only when read returns -1 at end of stream; a zero-byte read writes
        // nothing and continues.
        for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
            outputStream.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Bit 2 of mask marks bufferSize as omitted and substitutes 8192; readBytes passes mask 2 with
     * a 0 size, so the default applies.
     */
    public static long copyTo$default(InputStream inputStream, OutputStream outputStream, int bufferSize, int mask, Object unused) throws IOException {
        if ((mask & 2) != 0) {
            bufferSize = 8192;
        }
        return copyTo(inputStream, outputStream, bufferSize);
    }

    public static final byte[] readBytes(InputStream inputStream) throws IOException {
        Intrinsics.checkNotNullParameter(inputStream, "<this>");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
        copyTo$default(inputStream, byteArrayOutputStream, 0, 2, null);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "buffer.toByteArray()");
        return byteArray;
    }
}
