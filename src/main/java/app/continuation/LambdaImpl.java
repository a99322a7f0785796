package app.continuation;

import coroutines.Continuation;
import runtime.Checks;
import runtime.FunctionArity;
import runtime.LambdaRenderer;

public abstract class LambdaImpl extends ContinuationImpl implements FunctionArity {
    private final int arity;

    public LambdaImpl(int arity, Continuation completion) {
        super(completion);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    /**
     * Without a completion the lambda renders as a function; once bound to one it renders as a
     * continuation frame.
     */
    public String toString() {
        if (getCompletion() == null) {
            String rendered = LambdaRenderer.renderLambdaToString(this);
            Checks.checkValueNotNull(rendered, "renderLambdaToString(this)");
            return rendered;
        }
        return super.toString();
    }
}
