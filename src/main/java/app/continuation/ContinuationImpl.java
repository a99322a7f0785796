/*
 * Passes the completion given to it straight to BaseContinuationImpl, adding no state or behaviour
 * of its own.
 */
package app.continuation;

import kotlin.coroutines.Continuation;

/**
 * A frame of a suspendable call chain whose completion may be another frame; LambdaImpl builds on it.
 */
public abstract class ContinuationImpl extends BaseContinuationImpl {
    public ContinuationImpl(Continuation completion) {
        super(completion);
    }
}
