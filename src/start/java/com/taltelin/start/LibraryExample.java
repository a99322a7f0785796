/*
 * Runs a few library pieces from main and prints what they produce. It first resumes a chain of
 * two Step frames ending in a printing continuation, once while the inner frame suspends and again
 * to finish it. It then runs a second chain whose input makes the inner frame throw. Last, it
 * shows how a suspend lambda renders and its arity, has a ThrowableSuppressor add a suppressed
 * exception and roll a die, and runs a ClientInfoProvider callback on the calling thread.
 */
package com.taltelin.start;

import android.content.ContextWrapper;

import app.continuation.ContinuationImpl;
import app.continuation.LambdaImpl;
import app.exception.ThrowableSuppressor;
import app.task.ClientInfoProvider;

import info.ClientInfo;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;

/** One short example of the library pieces (./start --library). */
public final class LibraryExample {
    /** A frame that suspends on its first resumption when asked to, then completes with its name around the result. */
    static final class Step extends ContinuationImpl {
        private final String name;
        private boolean suspendFirst;

        Step(String name, boolean suspendFirst, Continuation completion) {
            super(completion);
            this.name = name;
            this.suspendFirst = suspendFirst;
        }

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        protected Object invokeSuspend(Object result) {
            // suspendFirst is cleared before the suspension marker is returned, so the next
            // resumeWith runs the body instead of suspending again.
            if (suspendFirst) {
                suspendFirst = false;
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
            // A failure thrown by an inner frame reaches the outer frame as a
            // kotlin.Result.Failure, and the outer frame throws again with that message prefixed
            // by its own name.
            if (result instanceof kotlin.Result.Failure) {
                throw new IllegalStateException(name + " saw " + ((kotlin.Result.Failure) result).exception.getMessage());
            }
            if ("fails".equals(result)) {
                throw new IllegalArgumentException(name + " failed");
            }
            return name + "(" + result + ")";
        }
    }

    public static void main(String[] args) {
        Continuation<Object> printer = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                System.out.println("chain completed with " + result);
            }
        };
        // The first resumeWith suspends inner, so neither outer nor printer runs yet. The second
        // resumes inner with "data", and the printer prints outer(inner(data)).
        Step inner = new Step("inner", true, new Step("outer", false, printer));
        inner.resumeWith("start");
        System.out.println("inner suspended: " + inner);
        inner.resumeWith("data");
        // Here inner throws "inner failed". Outer then receives that as a Failure and throws
        // "outer saw inner failed", which travels on to the printer.
        new Step("inner", false, new Step("outer", false, printer)).resumeWith("fails");

        // Arity 1 matches Function1. Because it is built without a completion, the lambda renders
        // as its Function1 interface, as LibraryTest asserts.
        final class Lambda extends LambdaImpl implements Function1 {
            Lambda() {
                super(1, null);
            }

            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            protected Object invokeSuspend(Object result) {
                return Unit.INSTANCE;
            }

            @Override
            public Object invoke(Object completion) {
                return Unit.INSTANCE;
            }
        }
        Lambda lambda = new Lambda();
        System.out.println("lambda renders as " + lambda + ", arity " + lambda.getArity());

        ThrowableSuppressor suppressor = new ThrowableSuppressor();
        Exception cause = new Exception("cause");
        // After this call the close failure is the first entry in cause.getSuppressed(), which the
        // next line reads.
        suppressor.addSuppressedSafely(cause, new Exception("close failed"));
        // nextInt(6) returns 0 to 5, so adding 1 gives a die roll of 1 to 6.
        System.out.println("suppressed: " + cause.getSuppressed()[0].getMessage()
                + ", random die roll: " + (suppressor.defaultPlatformRandom().nextInt(6) + 1));

        // Runnable::run delivers on the calling thread straight away, so the entries line prints
        // before main returns. LibraryTest shows that the delivered list is empty.
        new ClientInfoProvider().addCallback(new ContextWrapper(null), Runnable::run,
                info -> System.out.println("client info entries: " + ((ClientInfo) info).getEntries()));
    }
}
