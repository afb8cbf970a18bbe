package com.meldavik.vms.db.api;

import com.meldavik.vms.util.expressions.Operation;

/**
 * Matches the records of T for which records of X matching rhs exist (semi-join, EXISTS) or do not
 * exist (anti-join, NOT EXISTS). The X records are tied to each T record through the relation
 * field of T and the back-reference field of X that points the other way.
 */
public class SubQueryOperation<T,X> implements Operation<T> {

    public enum SubQueryOp {
        SEMI_JOIN, ANTI_JOIN
    }

    private final DbField<T> field;
    private final SubQueryOp op;
    private final Class<X> subFrom;
    private final DbField<X> backRef;
    private final Operation<X> rhs;

    public SubQueryOperation(DbField<T> field, SubQueryOp op, Class<X> subFrom, DbField<X> backRef, Operation<X> rhs) {
        this.field = field;
        this.op = op;
        this.subFrom = subFrom;
        this.backRef = backRef;
        this.rhs = rhs;
    }

    /**
     * The relation field of T.
     */
    public DbField<T> getField() {
        return field;
    }

    public SubQueryOp getOp() {
        return op;
    }

    /**
     * The entity class the subquery selects from.
     */
    public Class<X> getSubFrom() {
        return subFrom;
    }

    /**
     * The field of X that refers back to T.
     */
    public DbField<X> getBackRef() {
        return backRef;
    }

    public Operation<X> getRhs() {
        return rhs;
    }

    @Override
    public String toString() {
        return op + " " + field.getName() + " -> " + subFrom.getSimpleName() + "(" + rhs + ")";
    }
}
