package com.meldavik.vms.util.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The operation list shared by {@link AndExpression} and {@link OrExpression}; operations keep the
 * order they were added in.
 */
abstract class BooleanExpression<T> implements Expression<T> {
    private final List<Operation<T>> operations = new ArrayList<>();

    @SafeVarargs
    BooleanExpression(Operation<T>... ops) {
        this(Arrays.asList(ops));
    }

    BooleanExpression(Collection<? extends Operation<T>> ops) {
        ops.forEach(this::addOperation);
    }

    @Override
    public Expression<T> addOperation(Operation<T> op) {
        operations.add(op);
        return this;
    }

    /**
     * A read-only view; operations are added through addOperation.
     */
    @Override
    public Collection<Operation<T>> getOperations() {
        return Collections.unmodifiableList(operations);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return operations.equals(((BooleanExpression<?>) other).operations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getBooleanOp(), operations);
    }

    /**
     * For example "(name EQ cam AND (id GT 7 OR id DOES_NOT_EXIST))".
     */
    @Override
    public String toString() {
        return operations.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(" " + getBooleanOp() + " ", "(", ")"));
    }
}
