package com.meldavik.vms.db.api;

/**
 * Told of the entities of one class that a transaction inserted, updated or removed. It is
 * registered with {@link DataStore#registerDbHook} and called once the transaction has committed.
 * A hook must not write to the data store itself. Each method
 * does nothing unless overridden, so a hook overrides only the changes it cares about.
 */
public interface DbHook<T> {

    default void postInsert(T entity) {
    }

    /**
     * @param original the entity as it was read in the transaction
     * @param modified the entity as it is written
     */
    default void postUpdate(T original, T modified) {
    }

    default void postRemove(T entity) {
    }

    /**
     * Called when the data store has started again, for example after a restore, so that state
     * kept from the entities read before can be read again.
     */
    default void postDataStoreRestart() {
    }
}
