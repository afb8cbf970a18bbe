package com.meldavik.vms.cluster.api;

import com.meldavik.vms.util.Resource;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A named key/value map shared across the cluster. Read and write methods return the value they
 * affect as an Optional.
 */
public interface KVStore<T> extends Store<T> {
    /**
     * Returns the value that was replaced, if there was one.
     */
    public Optional<T> put(String key, T datum);

    @Override
    public Optional<T> putIfAbsent(String key, T datum);

    public Optional<T> get(String key);

    public Optional<T> remove(String key);

    public Resource tryLock(String key, int timeout, TimeUnit timeUnit);

    public void scheduleDistributedConsumer(Consumer<T> consumer, int frequency, TimeUnit timeUnit);

    public void close();

    public int size();
}
