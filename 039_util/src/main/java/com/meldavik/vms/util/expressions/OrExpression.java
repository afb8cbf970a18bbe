package com.meldavik.vms.util.expressions;

import java.util.Collection;

/**
 * Matches when at least one of its operations matches; with no operations it matches nothing.
 */
public class OrExpression<T> extends BooleanExpression<T> {

    @SafeVarargs
    public OrExpression(Operation<T>... ops) {
        super(ops);
    }

    public OrExpression(Collection<? extends Operation<T>> ops) {
        super(ops);
    }

    @Override
    public BooleanOperator getBooleanOp() {
        return BooleanOperator.OR;
    }
}
