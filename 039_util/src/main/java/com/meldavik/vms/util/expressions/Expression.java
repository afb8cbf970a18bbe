package com.meldavik.vms.util.expressions;

import java.util.Collection;

/**
 * A group of operations joined by one boolean operator. An empty AND matches everything and an
 * empty OR matches nothing.
 */
public interface Expression<T> extends Operation<T> {

    enum BooleanOperator {
        AND, OR
    }

    /**
     * Adds one more operation to the group and returns this expression, so calls can be chained.
     */
    Expression<T> addOperation(Operation<T> op);

    Collection<Operation<T>> getOperations();

    BooleanOperator getBooleanOp();
}
