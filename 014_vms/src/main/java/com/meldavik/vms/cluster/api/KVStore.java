package com.meldavik.vms.cluster.api;

import com.meldavik.vms.util.Resource;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A named key/value map shared across the cluster. Read and write methods return the value they
 * affect as an Optional.
 */
public interface KVStore<T> extends Store<T> {
    /**
     * Returns the value that was replaced, if there was one.
     */
    public Optional<T> put(String key, T datum);

    public Optional<T> putIfAbsent(String key, T datum);

    public Optional<T> get(String key);

    public Optional<T> remove(String key);

    public Resource tryLock(String key, int timeout, TimeUnit timeUnit);

    /**
     * Runs the processor on the key's entry while the key is locked, and returns its result.
     */
    public <R> R executeOnKey(String key, KVEntryProcessor<T, R> processor);

    /**
     * Runs the processor on the entry of each key, each under its own key's lock. Keys whose
     * result is null are left out of the returned map.
     */
    public <R> Map<String, R> executeOnKeys(Set<String> keys, KVEntryProcessor<T, R> processor);

    /**
     * Runs the processor on every entry of the store, each under its key's lock.
     */
    default <R> Map<String, R> executeOnEntries(KVEntryProcessor<T, R> processor) {
        return executeOnKeys(getKeySet(), processor);
    }

    default boolean containsKey(String key) {
        return get(key).isPresent();
    }

    public void close();

    public int size();
}
