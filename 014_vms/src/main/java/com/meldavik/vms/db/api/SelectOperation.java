package com.meldavik.vms.db.api;

import com.meldavik.vms.util.expressions.Operation;

/**
 * An aggregate query over a field. It is evaluated through DataStore.select, which returns an
 * empty Optional when there is no result. X is the type of the aggregate value.
 */
public class SelectOperation<T,X> implements Operation<T> {

    /**
     * COUNT yields a Long. MIN and MAX yield the field's type or one of its supertypes. COLUMN
     * yields the field's value of each matching record, through DataStore.selectAll.
     */
    public enum SelectOp {
        COUNT, MIN, MAX, COLUMN
    }

    private final DbField<T> field;
    private final Class<X> targetType;
    private final SelectOp op;

    public SelectOperation(DbField<T> field, Class<X> targetType, SelectOp op) {
        this.field = field;
        this.targetType = targetType;
        this.op = op;
    }

    public DbField<T> getField() {
        return this.field;
    }

    public Class<X> getTargetType() {
        return targetType;
    }

    public SelectOp getOp() {
        return op;
    }
}
