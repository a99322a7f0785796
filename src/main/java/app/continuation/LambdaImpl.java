/*
 * Base for suspend lambdas: it reports the arity given at construction through FunctionBase, and
 * toString renders the lambda's signature when it has no completion, falling back to the
 * continuation description otherwise.
 */
package app.continuation;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public abstract class LambdaImpl extends ContinuationImpl implements FunctionBase {
    private final int arity;

    public LambdaImpl(int arity, Continuation completion) {
        super(completion);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    public String toString() {
        if (getCompletion() == null) {
            String rendered = Reflection.renderLambdaToString(this);
            Intrinsics.checkNotNullExpressionValue(rendered, "renderLambdaToString(this)");
            return rendered;
        }
        return super.toString();
    }
}
