/*
 * Each callback is added together with a Context and an Executor, and is removed later by passing
 * back the same Consumer instance.
 */
package provider;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Hands ClientInfo objects to the callbacks added to it.
 */
public interface InfoProvider {
    void addCallback(Context context, Executor executor, Consumer callback);

    void removeCallback(Consumer callback);
}
