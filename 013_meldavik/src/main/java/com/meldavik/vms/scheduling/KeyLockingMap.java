package com.meldavik.vms.scheduling;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.meldavik.vms.util.Resource;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A map data structure class that uses per-key locking for modifications and will lock a corresponding key when used. If an entry is not
 * accessed for long enough a lock for the key will be removed.
 *
 * @param <K>
 *            the type of key
 * @param <V>
 *            the type of value associated with the key
 */
class KeyLockingMap<K, V> {
    private static final Logger LOG = LoggerFactory.getLogger(KeyLockingMap.class);
    private Cache<K, ReentrantLock> locks = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.MINUTES).build();
    private Map<K, V> mapping = new ConcurrentHashMap<>();

    /**
     * Lock a key.
     *
     * @param key the key to lock
     * @return a Resource handle that should be used in a try-with-resources block so that the lock is unlocked
     */
    Resource lockKey(K key) {
        LOG.trace("Locking key [{}]", key);
        // The lock is fair, so waiters get the key in arrival order. Locks unused for a minute
        // expire from the cache, and a later call then creates a new one.
        ReentrantLock lock = locks.asMap().computeIfAbsent(key, theKey -> new ReentrantLock(true));
        lock.lock();
        LOG.trace("Locked key [{}]", key);
        // The returned handle closes over this exact lock instance, so it unlocks correctly even
        // if the cache entry has since expired.
        return () -> {
            LOG.trace("Unlocking key [{}]", key);
            lock.unlock();
            LOG.trace("Unlocked key [{}]", key);
        };
    }

    /**
     * Gets a value for a key. This particular functionality requires <b>you</b> to lock the key prior to invocation.
     *
     * @param key the key to look up an associated value
     * @return an Optional containing the value if present or empty if the locking rules were violated
     */
    Optional<V> get(K key) {
        // Access is refused unless this thread holds the cached lock for the key. An expired lock,
        // or one held by another thread, gives empty.
        ReentrantLock lock = locks.getIfPresent(key);
        if (lock != null && lock.isHeldByCurrentThread()) {
            V value = mapping.get(key);
            LOG.trace("Getting value of key [{}]: [{}]", key, value);
            return Optional.ofNullable(value);
        } else {
            LOG.trace("Couldn't get value of key [{}]", key);
            return Optional.empty();
        }
    }

    /**
     * Puts value with a key. This particular functionality requires <b>you</b> to lock the key prior to invocation.
     *
     * @param key the key to associate the value with
     * @param recording the value
     * @return true if it successfully performed the operation or false if the locking rules were violated
     */
    boolean put(K key, V recording) {
        ReentrantLock lock = locks.getIfPresent(key);
        // Put never replaces an existing value. The key must be removed first, otherwise this
        // returns false.
        if (lock != null && lock.isHeldByCurrentThread() && !mapping.containsKey(key)) {
            LOG.trace("Putting value of key [{}]: [{}]", key, recording);
            mapping.put(key, recording);
            return true;
        } else {
            LOG.trace("Couldn't put key [{}]: [{}]", key, recording);
            return false;
        }
    }

    /**
     * Removes a key. This particular functionality requires <b>you</b> to lock the key prior to invocation.
     *
     * @param key the key to remove
     */
    void remove(K key) {
        ReentrantLock lock = locks.getIfPresent(key);
        if (lock != null && lock.isHeldByCurrentThread()) {
            LOG.trace("Removing key: [{}]", key);
            mapping.remove(key);
        } else {
            LOG.trace("Couldn't remove key: [{}]", key);
        }
    }

    Iterator<K> getRecordingKeysIterator() {
        // This iterates the concurrent key set without any key locks, so keys may appear or vanish
        // during the iteration.
        return Collections.unmodifiableCollection(mapping.keySet()).iterator();
    }
}
