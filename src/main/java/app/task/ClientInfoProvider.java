package app.task;

import android.content.Context;

import java.util.concurrent.Executor;

import collections.Lists;

import info.ClientInfo;

import provider.InfoProvider;

import runtime.Checks;

import util.Consumer;

/**
 * Reports no entries: every added callback receives one ClientInfo holding an empty list.
 */
public final class ClientInfoProvider implements InfoProvider {
    private static final void deliverResult(Consumer callback) {
        Checks.checkParameterNotNull(callback, "$callback");
        callback.accept(new ClientInfo(Lists.emptyList()));
    }

    // Nothing is kept per callback, so there is nothing to remove.
    @Override
    public void removeCallback(Consumer callback) {
        Checks.checkParameterNotNull(callback, "callback");
    }

    // Delivers a single empty info object on the given executor.
    @Override
    public void addCallback(Context context, Executor executor, Consumer callback) {
        Checks.checkParameterNotNull(context, "context");
        Checks.checkParameterNotNull(executor, "executor");
        Checks.checkParameterNotNull(callback, "callback");
        // Delivery goes through the caller's executor, so the callback runs wherever that executor
        // schedules it, possibly after this method returns.
        executor.execute(new Runnable() {
            public final void run() {
                ClientInfoProvider.deliverResult(callback);
            }
        });
    }
}
