package com.meldavik.vms.db.api;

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
     * Equality here depends only on being an EntityWithId; the id is not compared.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof EntityWithId;
    }
}
