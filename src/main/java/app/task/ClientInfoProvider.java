/*
 * Implements the info provider by answering each addCallback with one ClientInfo built from an
 * empty list, run on the caller's executor. No callbacks are stored, so removeCallback only checks
 * its argument.
 */
package app.task;

import android.content.Context;

import java.util.concurrent.Executor;

import kotlin.collections.CollectionsKt;

import info.ClientInfo;

import provider.InfoProvider;

import kotlin.jvm.internal.Intrinsics;

import java.util.function.Consumer;

public final class ClientInfoProvider implements InfoProvider {
    /**
     * Runs on the executor's thread, not the thread that called addCallback; each delivery builds
     * a new empty ClientInfo.
     */
    private static final void deliverResult(Consumer callback) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        callback.accept(new ClientInfo(CollectionsKt.emptyList()));
    }

    // Nothing is kept per callback, so there is nothing to remove.
    @Override
    public void removeCallback(Consumer callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
    }

    // Delivers a single empty info object on the given executor.
    @Override
    public void addCallback(Context context, Executor executor, Consumer callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(executor, "executor");
        Intrinsics.checkNotNullParameter(callback, "callback");
        executor.execute(new Runnable() {
            public final void run() {
                ClientInfoProvider.deliverResult(callback);
            }
        });
    }
}
