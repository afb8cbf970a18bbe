package com.meldavik.vms.cluster.api;

import com.meldavik.vms.util.Resource;

import java.util.concurrent.TimeUnit;

/**
 * A set of semaphores, one per key, each with the same number of permits.
 */
public interface KeyedSemaphore {

    /**
     * Takes a permit of the key's semaphore, waiting up to the given time. Closing the returned
     * Resource gives the permit back.
     *
     * @throws TimeoutException if no permit became free in time
     */
    public Resource tryAcquire(String key, int time, TimeUnit unit);
}
