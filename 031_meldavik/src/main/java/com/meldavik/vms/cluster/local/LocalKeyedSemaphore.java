package com.meldavik.vms.cluster.local;

import com.google.common.base.Preconditions;
import com.meldavik.vms.cluster.api.KeyedSemaphore;
import com.meldavik.vms.cluster.api.TimeoutException;
import com.meldavik.vms.util.Resource;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * KeyedSemaphore within this process: one fair semaphore per key, each with the same number of
 * permits.
 */
public class LocalKeyedSemaphore implements KeyedSemaphore {

    private final ConcurrentMap<String, Semaphore> semaphores = new ConcurrentHashMap<>();
    private final int permitsPerKey;

    public LocalKeyedSemaphore(int permitsPerKey) {
        this.permitsPerKey = permitsPerKey;
    }

    @Override
    public Resource tryAcquire(String key, int time, TimeUnit unit) {
        Preconditions.checkNotNull(key);
        Semaphore semaphore = semaphores.computeIfAbsent(key, k -> new Semaphore(permitsPerKey, true));
        try {
            if (!semaphore.tryAcquire(time, unit)) {
                throw new TimeoutException("Timed out attempting to acquire lease on " + key);
            }
            return semaphore::release;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TimeoutException("Interrupted while attempting to acquire a lease on " + key, e);
        }
    }
}
