package com.meldavik.vms.db.api;

import java.util.Objects;

/**
 * Entity which has a ID field.
 *
 * These entities will be uniquely identifiable by their ID value.
 */
public abstract class EntityWithId extends EntityBase {

    public abstract String getId();

    /**
     * @return this entity
     */
    public abstract EntityWithId setId(String id);

    /**
     * Equality here depends on being an EntityWithId with the same id.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EntityWithId)) {
            return false;
        }
        return Objects.equals(getId(), ((EntityWithId) other).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
