package com.meldavik.vms.util.expressions;

/**
 * An operation that matches every record, for example to remove all rows of a table.
 */
public class LogicalTautology<T> implements Operation<T> {

    @Override
    public boolean equals(Object other) {
        return other instanceof LogicalTautology;
    }

    @Override
    public int hashCode() {
        return LogicalTautology.class.hashCode();
    }

    @Override
    public String toString() {
        return "TRUE";
    }
}
