package com.meldavik.vms.util.expressions;

import java.util.function.Predicate;

/**
 * An operation that matches no record: returned where a filter can have no match (an unknown
 * value, a restriction that allows nothing) so the query runs and finds nothing instead of failing.
 */
public class LogicalContradiction<T> implements Operation<T> {

    /**
     * The in-memory counterpart: a predicate that rejects everything.
     */
    public static <T> Predicate<T> predicate() {
        return t -> false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LogicalContradiction;
    }

    @Override
    public int hashCode() {
        return LogicalContradiction.class.hashCode();
    }

    @Override
    public String toString() {
        return "FALSE";
    }
}
