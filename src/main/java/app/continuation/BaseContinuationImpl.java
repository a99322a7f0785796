/*
 * Runs suspend-function frames: each frame holds the continuation to resume when it finishes, and
 * resumeWith walks that chain in a loop rather than by recursion. Subclasses supply invokeSuspend,
 * which runs one step and returns either a value or the suspension marker. afterResume is a hook
 * called after each frame completes. getCallerFrame and getStackTraceElement expose the chain to
 * debuggers, and toString describes the frame by its stack-trace element or, lacking one, its
 * class name.
 */
package app.continuation;

import java.io.Serializable;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseContinuationImpl implements Continuation, CoroutineStackFrame, Serializable {
    /**
     * Continuation that receives this frame's result; it also serves as the caller frame for
     * debugging.
     */
    private final Continuation nextContinuation;

    public BaseContinuationImpl(Continuation nextContinuation) {
        this.nextContinuation = nextContinuation;
    }

    /**
     * The default only checks completion and throws; a subclass that can build a fresh frame from
     * a value and a completion must override it.
     */
    public Continuation create(Object value, Continuation completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    public final Continuation getCompletion() {
        return this.nextContinuation;
    }

    // Resumes this frame and then its completions in a loop, stopping as soon as one of them suspends.
    @Override
    public final void resumeWith(Object result) {
        Continuation current = this;
        do {
            DebugProbesKt.probeCoroutineResumed(current);
            // The cast holds because the first pass uses this, and later passes only happen when
            // the while condition saw a BaseContinuationImpl.
            BaseContinuationImpl frame = (BaseContinuationImpl) current;
            // The next frame is read before this one runs, so once this frame completes, the loop
            // moves up to its caller.
            current = frame.nextContinuation;
            Intrinsics.checkNotNull(current);
            try {
                Object outcome = frame.invokeSuspend(result);
                // On suspension the loop exits at once: the suspended frame will call resumeWith
                // again later, so no frame above it may run now, and afterResume is skipped.
                if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return;
                }
                result = outcome;
            } catch (Throwable error) {
                // A thrown error becomes a failure result passed upward, so the caller's
                // invokeSuspend receives it instead of the exception escaping the loop.
                result = ResultKt.createFailure(error);
            }
            frame.afterResume();
        } while (current instanceof BaseContinuationImpl);
        // The first completion that is not a frame of this kind is resumed directly, with the last
        // result or failure.
        current.resumeWith(result);
    }

    protected void afterResume() {
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation completion = this.nextContinuation;
        return completion instanceof CoroutineStackFrame ? (CoroutineStackFrame) completion : null;
    }

    public StackTraceElement getStackTraceElement() {
        return DebugMetadata.stackTraceElementOf(this);
    }

    protected abstract Object invokeSuspend(Object result);

    public String toString() {
        Object stackTraceElement = getStackTraceElement();
        if (stackTraceElement == null) {
            stackTraceElement = getClass().getName();
        }
        return "Continuation at " + stackTraceElement;
    }
}
