package com.meldavik.vms.cluster.api;

import java.util.Map;

/**
 * Works on one entry of a {@link KVStore} while the store holds the entry's key locked, so that a
 * read followed by a write of the value happens at once. The entry's value is null when the key is
 * absent, and setValue on the entry stores a new value.
 *
 * @param <T> the store's value type
 * @param <R> the result type
 */
@FunctionalInterface
public interface KVEntryProcessor<T, R> {

    public R process(Map.Entry<String, T> entry);
}
