package com.meldavik.vms.util.expressions;

import java.util.Objects;

/**
 * One sort key of a {@link Query}: a field and its direction. With nullsLast, records whose field
 * has no value come after all others whatever the direction.
 */
public class OrderOperation<T> implements Operation<T> {
    private final ExpressionField<T> field;
    private final boolean ascending;
    private final boolean nullsLast;

    public OrderOperation(ExpressionField<T> field, boolean ascending) {
        this(field, ascending, false);
    }

    public OrderOperation(ExpressionField<T> field, boolean ascending, boolean nullsLast) {
        this.field = field;
        this.ascending = ascending;
        this.nullsLast = nullsLast;
    }

    /**
     * Returned as the field type the caller names (for example a DbField), like DbField.upcast;
     * the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    public <F extends ExpressionField<T>> F getField() {
        return (F) field;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isNullsLast() {
        return nullsLast;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OrderOperation)) {
            return false;
        }
        OrderOperation<?> that = (OrderOperation<?>) other;
        return Objects.equals(field, that.field) && ascending == that.ascending && nullsLast == that.nullsLast;
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, ascending, nullsLast);
    }

    @Override
    public String toString() {
        return field.getName() + (ascending ? " ASC" : " DESC") + (nullsLast ? " NULLS LAST" : "");
    }
}
