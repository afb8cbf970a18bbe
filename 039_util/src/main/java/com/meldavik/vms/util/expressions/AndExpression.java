package com.meldavik.vms.util.expressions;

import java.util.Collection;

/**
 * Matches when every one of its operations matches; with no operations it matches everything.
 */
public class AndExpression<T> extends BooleanExpression<T> {

    @SafeVarargs
    public AndExpression(Operation<T>... ops) {
        super(ops);
    }

    public AndExpression(Collection<? extends Operation<T>> ops) {
        super(ops);
    }

    @Override
    public BooleanOperator getBooleanOp() {
        return BooleanOperator.AND;
    }
}
