package com.meldavik.vms.cluster.hazelcast;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ISemaphore;
import com.meldavik.vms.cluster.api.KeyedSemaphore;
import com.meldavik.vms.cluster.api.TimeoutException;
import com.meldavik.vms.util.Resource;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of KeyedSemaphore based on the Hazelcast backend.
 * A dynamic number of semaphores is supported by keeping a cache of String key
 * to ISemaphore mappings.
 * <p>
 * A cached ISemaphore is only dropped from the local cache when evicted (after a day
 * without access, or when the cache grows beyond its maximum size); the cluster-wide
 * semaphore is left intact, so a lease still held on it stays valid.
 */
public class HzKeyedSemaphore implements KeyedSemaphore {

    private static final Logger LOG = LoggerFactory.getLogger(HzKeyedSemaphore.class);
    /**
     * Removal only drops the local reference; the cluster-wide semaphore is left in place.
     */
    private final RemovalListener<String, ISemaphore> removalListener =
            notification -> LOG.debug("Evicting semaphore {} from the local cache", notification.getKey());

    /**
     * Holds at most 1000 semaphores, each expiring after a day without access.
     */
    private final Cache<String, ISemaphore> semaphoreCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .maximumSize(1000)
            .removalListener(removalListener).build();

    private final HazelcastInstance instance;
    private final int initialPermits;
    private String name;

    /**
     * initialPermits is a primitive int, so its null check never fails.
     */
    HzKeyedSemaphore(String name, HazelcastInstance instance, int initialPermits) {
        this.name = Preconditions.checkNotNull(name);
        this.instance = Preconditions.checkNotNull(instance);
        this.initialPermits = Preconditions.checkNotNull(initialPermits);
        LOG.debug("Creating a new HzKeyedSemphore {}", name);
    }

    public Resource tryAcquire(String key, int time, TimeUnit unit) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(unit);
        Preconditions.checkArgument(time > 0);
        ISemaphore semaphore;
        // Synchronizing keeps two threads from both creating, initializing and caching the same
        // key. The semaphore name is the store name followed by the key.
        synchronized (semaphoreCache) {
            ISemaphore cached = semaphoreCache.getIfPresent(key);
            if (cached == null) {
                cached = instance.getSemaphore(name + key);
                // init only sets permits on a semaphore that has none yet, so a semaphore already
                // in use elsewhere keeps its current count.
                cached.init(this.initialPermits);
                semaphoreCache.put(key, cached);
            }
            semaphore = cached;
        }
        // The wait happens outside the synchronized block, so a slow acquire does not hold up
        // other keys. The returned Resource gives one permit back when closed.
        try {
            boolean success = semaphore.tryAcquire(time, unit);
            if (!success) {
                throw new TimeoutException("Timed out attempting to acquire lease on " + key);
            }
            return semaphore::release;
        } catch (InterruptedException e) {
            throw new TimeoutException("Interrupted while attempting to acquire a lease on " + key, e);
        }
    }
}
