/*
 * Records a join in a query tree: the relation field of the root entity, the joined class, and the
 * operation joined records must match; DbField.join builds one.
 */
package com.meldavik.vms.db.api;

import com.meldavik.vms.util.expressions.Operation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinOperation<T,X> implements Operation<T> {

    private final static Logger LOG = LoggerFactory.getLogger(JoinOperation.class);

    private final DbField<T> field;
    private final Class<X> clazz;
    /**
     * Evaluated against the joined class X, not the root type T.
     */
    private final Operation<X> rhs;

    public JoinOperation(DbField<T> field, Class<X> clazz, Operation<X> rhs) {
        LOG.trace("Joining {} to {}", field, clazz);
        this.field = field;
        this.clazz = clazz;
        this.rhs = rhs;
    }

    public DbField<T> getField() {
        return this.field;
    }

    public Class<X> getType() {
        return this.clazz;
    }

    public Operation<X> getRhs() {
        return this.rhs;
    }
}
