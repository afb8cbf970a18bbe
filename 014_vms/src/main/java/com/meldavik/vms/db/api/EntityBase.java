package com.meldavik.vms.db.api;

import com.meldavik.vms.util.expressions.Operation;

/**
 * Superclass of all JPA entities.
 *
 * Enables lookup on entity field equality.
 */
public abstract class EntityBase {

    /**
     * Returns the base fields required to uniquely identify this object.
     *
     * @return This entity instance's key data.
     */
    public abstract Operation<? extends EntityBase> identity();

    /**
     * A constant hash means every entity falls into the same hash bucket. This stays consistent
     * with equals below.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is defined by type alone: any two EntityBase instances compare as equal.
        return o instanceof EntityBase;
    }
}
