/*
 * Closes a resource at the end of a use block; a null resource is ignored. With no earlier
 * failure, a close error propagates; otherwise it is attached to the cause as suppressed, so the
 * cause stays primary.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;

import kotlin.ExceptionsKt;

public abstract class CloseablesKt {
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            ExceptionsKt.addSuppressed(cause, closeError);
        }
    }
}
