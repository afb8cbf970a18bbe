/*
 * Callbacks for key changes: onAdd, onRemove and onModify each forward to onAll by default, and
 * onAll does nothing, so overriding onAll alone handles every kind of change.
 */
package com.meldavik.vms.cluster.api;

import java.util.Optional;

public interface Listener<T> {

    default void onAdd(String key, Optional<T> newValue) throws Exception {
        onAll(key, newValue);
    }

    default void onRemove(String key, Optional<T> oldValue) throws Exception {
        onAll(key, oldValue);
    }

    default void onModify(String key, Optional<T> updatedValue) throws Exception {
        onAll(key, updatedValue);
    }

    default void onAll(String key, Optional<T> newValue) throws Exception {
    }
}
