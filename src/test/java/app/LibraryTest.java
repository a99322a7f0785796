/*
 * Checks the continuation base classes, ThrowableSuppressor and ClientInfoProvider directly.
 * Frames record into two lists. end collects whatever reaches the end of a chain, and each frame's
 * afterResume hook adds its name once the frame has resumed. Together these lists show how far a
 * chain ran and in which order its frames finished.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;

import app.continuation.BaseContinuationImpl;
import app.continuation.LambdaImpl;
import app.exception.ThrowableSuppressor;
import app.task.ClientInfoProvider;

import info.ClientInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;

import org.junit.Test;

public class LibraryTest {
    /**
     * Results that reached the end of a chain, in arrival order.
     */
    private final List<Object> completed = new ArrayList<>();
    /**
     * Frame names in the order their afterResume hooks ran.
     */
    private final List<String> afterResume = new ArrayList<>();

    /**
     * The last continuation of every chain in these tests; it only records what it receives.
     */
    private final Continuation<Object> end = new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            completed.add(result);
        }
    };

    /** Suspends while suspensions remain, throws on "boom", else wraps the result in its name. */
    private class Frame extends BaseContinuationImpl {
        final String name;
        int suspensions;

        Frame(String name, int suspensions, Continuation completion) {
            super(completion);
            this.name = name;
            this.suspensions = suspensions;
        }

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        protected Object invokeSuspend(Object result) {
            // Because of the post-decrement, a count of 1 suspends exactly once: the check sees 1
            // and leaves 0, and the next call runs the body.
            if (suspensions-- > 0) return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            if ("boom".equals(result)) throw new IllegalStateException(name);
            // A Failure from an inner frame is returned unchanged, so it reaches end as the object
            // the failure test inspects.
            return result instanceof Result.Failure ? result : name + "(" + result + ")";
        }

        @Override
        protected void afterResume() {
            afterResume.add(name);
        }
    }

    @Test
    public void chainResumesThroughFramesAndStopsWhileOneSuspends() {
        // On "a", inner suspends, so nothing completes and no hook runs. On "b", inner returns
        // inner(b), outer wraps it, and end gets outer(inner(b)), with the hooks running inner
        // first and then outer.
        Frame inner = new Frame("inner", 1, new Frame("outer", 0, end));
        inner.resumeWith("a");
        assertTrue(completed.isEmpty());
        assertTrue(afterResume.isEmpty());
        inner.resumeWith("b");
        assertEquals(List.of("outer(inner(b))"), completed);
        assertEquals(List.of("inner", "outer"), afterResume);
    }

    @Test
    public void failureIsPassedOnAsAResultFailure() {
        // inner throws IllegalStateException("inner"), the chain turns it into a Result.Failure,
        // and outer hands that on to end unchanged.
        new Frame("inner", 0, new Frame("outer", 0, end)).resumeWith("boom");
        Result.Failure failure = (Result.Failure) completed.get(0);
        assertEquals("inner", failure.exception.getMessage());
    }

    @Test
    public void frameWithoutCompletionFailsBeforeItsBody() {
        // resumeWith throws NullPointerException here. Because suspensions is still 1,
        // invokeSuspend never ran.
        Frame orphan = new Frame("orphan", 1, null);
        try {
            orphan.resumeWith("x");
            fail();
        } catch (NullPointerException expected) {
            assertEquals(1, orphan.suspensions);
        }
    }

    /**
     * The arity is passed first. invoke and invokeSuspend are minimal because only toString is
     * under test.
     */
    private static final class Lambda extends LambdaImpl implements Function1 {
        Lambda(Continuation completion) {
            super(1, completion);
        }

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        protected Object invokeSuspend(Object result) {
            return result;
        }

        @Override
        public Object invoke(Object completion) {
            return null;
        }
    }

    @Test
    public void lambdaRendersAsFunctionUntilBoundToACompletion() {
        // An unbound lambda renders as the Function1 interface it implements, while a lambda bound
        // to end renders as a continuation named by its class.
        assertEquals("interface kotlin.jvm.functions.Function1", new Lambda(null).toString());
        assertEquals("Continuation at " + Lambda.class.getName(), new Lambda(end).toString());
    }

    @Test
    public void suppressorAddsSuppressedAndPropagatesNullChecksUnwrapped() {
        ThrowableSuppressor suppressor = new ThrowableSuppressor();
        Exception cause = new Exception("cause");
        Exception closeError = new Exception("close");
        suppressor.addSuppressedSafely(cause, closeError);
        assertSame(closeError, cause.getSuppressed()[0]);
        try {
            // A null suppressed exception lets the NullPointerException out as it is, and the
            // earlier entry stays the only one.
            suppressor.addSuppressedSafely(cause, null);
            fail();
        } catch (NullPointerException expected) {
            assertEquals(1, cause.getSuppressed().length);
        }
        // Only the range is checked, since nextInt(6) always returns 0 to 5.
        int roll = suppressor.defaultPlatformRandom().nextInt(6);
        assertTrue(roll >= 0 && roll < 6);
    }

    @Test
    public void clientInfoProviderDeliversOneEmptyInfoOnTheCallersExecutor() {
        List<Runnable> queued = new ArrayList<>();
        List<Object> delivered = new ArrayList<>();
        // queued::add holds the delivery instead of running it. This proves the callback doesn't
        // run inside addCallback but only through the executor.
        new ClientInfoProvider().addCallback(new ContextWrapper(null), queued::add, delivered::add);
        assertTrue(delivered.isEmpty());
        queued.forEach(Runnable::run);
        assertEquals(1, delivered.size());
        // The single info delivered carries an empty list of entries.
        assertEquals(List.of(), ((ClientInfo) delivered.get(0)).getEntries());
    }
}
