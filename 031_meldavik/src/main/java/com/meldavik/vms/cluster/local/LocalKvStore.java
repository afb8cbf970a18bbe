/*
 * Keeps key-value pairs in memory, in a Guava cache viewed as a map, with an optional size cap,
 * write expiry and idle expiry taken from the config. put, putIfAbsent, remove and executeOnKey
 * each take a per-key lock from the KeyLocker, using the configured network timeout, before
 * changing the map. Listeners are notified from put, putIfAbsent and remove, so entries the cache
 * drops through its own limits reach no listener. A TTL given to put schedules a later remove on
 * the executor, and the future is kept per key so that the next put or remove on that key cancels
 * it. set, get() and remove() act on the entry stored under this node's own id.
 */
package com.meldavik.vms.cluster.local;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.meldavik.vms.cluster.api.KVEntryProcessor;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.KeyLocker;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalKvStore<T> implements KVStore<T>, MemberPropertyStore<T> {

    private static final Logger LOG = LoggerFactory.getLogger(LocalKvStore.class);

    /**
     * Per-key locks; each tryLock result is a Resource that the write methods release through
     * try-with-resources.
     */
    private final KeyLocker locker = new KeyLocker();
    /**
     * Not final because overrideBackingStoreForTest swaps it.
     */
    private Map<String, T> backingStore;
    /**
     * Holds at most one pending scheduled removal per key, since put cancels and replaces the
     * previous future.
     */
    private final Map<String, Future<?>> ttlFutures = new ConcurrentHashMap<>();

    /**
     * A concurrent set, so listeners can be added or removed while a notification loop iterates
     * over it.
     */
    private final Set<Listener<T>> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final String thisId;
    private final KVStoreConfig config;
    private final ScheduledExecutorService executor;

    /**
     * Create the local store, with a specific capacity.
     * @param executor for accessing threads to schedule work, execute lambdas, handle timeouts, etc
     * @param localId for this node
     * @param config contains configured settings such as timeouts, size and expiry limits
     */
    public LocalKvStore(ScheduledExecutorService executor, String localId, KVStoreConfig config) {
        this.executor = executor;
        this.config = config;
        this.thisId = localId;

        CacheBuilder<Object, Object> backingStoreBuilder = CacheBuilder
            .newBuilder()
            .concurrencyLevel(16);

        if (config.getMaxPerNodeSize().isPresent()) {
            backingStoreBuilder.maximumSize(config.getMaxPerNodeSize().get());
        }
        if (config.getTtlSeconds().isPresent()) {
            backingStoreBuilder.expireAfterWrite(config.getTtlSeconds().get(), TimeUnit.SECONDS);
        }
        if (config.getMaxIdleSeconds().isPresent()) {
            backingStoreBuilder.expireAfterAccess(config.getMaxIdleSeconds().get(), TimeUnit.SECONDS);
        }

        // Writes through the asMap view still go through the cache, so the size and expiry limits
        // set above apply to them.
        backingStore = backingStoreBuilder.<String, T>build().asMap();
    }

    @Override
    public Stream<Map.Entry<String, T>> getEntries() {
        // Streams the live view without taking any lock, so concurrent writes may or may not show
        // up.
        return backingStore.entrySet().stream();
    }

    @Override
    public Set<String> getKeySet() {
        return backingStore.keySet();
    }

    @Override
    public Resource addEntryListener(Listener<T> listener) {
        LOG.debug("Adding listener {}", listener);
        listeners.add(listener);
        // Closing the returned Resource unregisters the listener.
        return () -> listeners.remove(listener);
    }

    public Stream<T> getValues() {
        return backingStore.values().stream();
    }

    @Override
    public Optional<T> put(String key, T obj) {
        // A TTL of zero schedules no removal, but it still cancels any TTL left over from an
        // earlier put on the key.
        return put(key, obj, 0, TimeUnit.SECONDS);
    }

    public Optional<T> put(String key, T obj, long ttl, TimeUnit timeUnit) {
        // A negative TTL fails here with IllegalArgumentException, before any lock is taken.
        Preconditions.checkArgument(ttl >= 0, "Invalid TTL value");

        try (Resource lock = tryLock(key, config.getNetworkTimeout(), config.getTimeoutUnit())) {
            // Drops the earlier timer, so a new put restarts expiry; for example, put(k, v, 30,
            // SECONDS) followed by put(k, w) leaves k with no scheduled removal.
            Optional.ofNullable(ttlFutures.remove(key)).ifPresent(f -> f.cancel(true));

            // Whether a previous value existed decides between onModify and onAdd below.
            Optional<T> existing = Optional.ofNullable(backingStore.put(key, obj));

            // Notify listeners
            Suppressor.start()
                      .doSuppressedForEach(listeners, listener -> {
                          if (existing.isPresent()) {
                              listener.onModify(key, Optional.ofNullable(obj));
                          } else {
                              listener.onAdd(key, Optional.ofNullable(obj));
                          }
                      })
                      .suppress(LOG::warn);


            if (ttl > 0) {
                // The timer calls the public remove, which takes the key lock and fires onRemove;
                // for example, a TTL of 5 seconds removes the key 5 seconds after this put.
                Future<?> future = executor.schedule(() -> remove(key), ttl, timeUnit);
                ttlFutures.put(key, future);
            }

            return existing;
        }
    }

    /**
     * @return empty if there was no previous mapping, and the existing object otherwise.
     */
    public Optional<T> putIfAbsent(String key, T obj) {
        // The pending TTL is left alone, because this either leaves the entry unchanged or adds
        // one that had no timer.
        try (Resource lock = tryLock(key, config.getNetworkTimeout(), config.getTimeoutUnit())) {
            Optional<T> existing = Optional.ofNullable(backingStore.putIfAbsent(key, obj));

            if (!existing.isPresent()) {
                // Notify listeners
                Suppressor.start()
                          .doSuppressedForEach(listeners, listener -> listener.onAdd(key, Optional.ofNullable(obj)))
                          .suppress(LOG::warn);
            }

            return existing;
        }
    }

    @Override
    public Optional<T> get(String key) {
        return Optional.ofNullable(backingStore.get(key));
    }

    @Override
    public Optional<T> remove(String key) {
        try (Resource lock = tryLock(key, config.getNetworkTimeout(), config.getTimeoutUnit())) {
            // The TTL is cancelled with false, so when this remove is itself running as the
            // scheduled task, it does not interrupt its own thread.
            Optional<T> existing = Optional.ofNullable(backingStore.remove(key));

            Optional.ofNullable(ttlFutures.remove(key)).ifPresent(f -> f.cancel(false));

            // Listeners hear only of real removals; removing an absent key notifies no one.
            if (existing.isPresent()) {
                // Notify listeners
                Suppressor.start()
                          .doSuppressedForEach(listeners, listener -> listener.onRemove(key, existing))
                          .suppress(LOG::warn);
            }

            return existing;
        }
    }

    @Override
    public Resource tryLock(String key, int time, TimeUnit unit) {
        return locker.tryLock(key, time, unit);
    }

    @Override
    public void close() {
        locker.destroy();
    }

    public int size() {
        return backingStore.size();
    }

    public <R> R executeOnKey(String key, KVEntryProcessor<T, R> processor) {
        try (Resource lock = tryLock(key, config.getNetworkTimeout(), config.getTimeoutUnit())) {
            // The value is read once under the lock, so getValue keeps returning it even after
            // setValue.
            T original = get(key).orElse(null);
            return processor.process(new Map.Entry<String, T>() {
                @Override public String getKey() {
                    return key;
                }

                @Override public T getValue() {
                    return original;
                }

                @Override public T setValue(T value) {
                    // setValue goes through put, which clears any TTL on the key, notifies
                    // listeners and takes the key lock a second time on this thread.
                    LocalKvStore.this.put(key, value);
                    return value;
                }
            });
        }
    }

    public <R> Map<String, R> executeOnKeys(Set<String> keys, KVEntryProcessor<T, R> processor) {
        // Submits one executor task per key, each running executeOnKey with its own lock.
        Map<String, Future<R>> futures = keys.stream().collect(Collectors.toMap(Function.identity(), key ->
            executor.submit(() -> executeOnKey(key, processor))
        ));
        // Waits for every task; a failed task makes getUnchecked throw, so nothing is returned.
        futures.values().forEach(Futures::getUnchecked);
        // Null results are dropped; for example, a processor that returns "x" for a and null for b
        // gives {a: x}.
        return ImmutableMap.copyOf(Maps.filterValues(Maps.transformValues(futures, Futures::getUnchecked), Predicates.notNull()));
    }

    public <R> Map<String, R> executeOnEntries(KVEntryProcessor<T, R> processor) {
        // Entries come from the live view before any lock is taken, so the processor may see a
        // value that changed before its task acquired the lock.
        Map<String, Future<R>> futures = getEntries().collect(Collectors.toMap(Map.Entry::getKey, kv ->
            executor.submit(() -> {
                try (Resource lock = tryLock(kv.getKey(), config.getNetworkTimeout(), config.getTimeoutUnit())) {
                    return processor.process(kv);
                }
            })
        ));
        futures.values().forEach(Futures::getUnchecked);
        return ImmutableMap.copyOf(Maps.filterValues(Maps.transformValues(futures, Futures::getUnchecked), Predicates.notNull()));
    }

    @Override
    public void set(T item) {
        put(thisId, item);
    }

    /**
     * Try to replace a key with a particular value if the original value
     * still matches.
     * 
     * @param key key to replace
     * @param oldItem expected current value
     * @param newItem new value
     * @return true if replace happened, else false
     */
    boolean tryUpdate(String key, T oldItem, T newItem) {
        // Uses a fixed 10-second lock wait instead of the configured timeout; replace compares by
        // equals and fires no listener.
        try (Resource lock = tryLock(key, 10, TimeUnit.SECONDS)) {
            return backingStore.replace(key, oldItem, newItem);
        }
    }

    void updateIfPresent(String key, T item) {
        try (Resource lock = tryLock(key, 10, TimeUnit.SECONDS)) {
            // Changes only existing keys and notifies no listener; any TTL stays as it was.
            if (backingStore.containsKey(key)) {
               backingStore.put(key, item);
            }
        }
    }

    public T get() {
        return get(thisId).orElse(null);
    }

    public void remove() {
        remove(thisId);
    }

    public void removeAll() {
        // Clears the map without locks, listeners or TTL cancellation; pending timers later remove
        // keys that are already gone, and those removals notify no one.
        backingStore.clear();
    }

    public boolean containsKey(String key) {
        return backingStore.containsKey(key);
    }

    @VisibleForTesting
    public void overrideBackingStoreForTest(Map<String, T> map) {
        // A replacement map carries none of the cache's size or expiry limits.
        this.backingStore = map;
    }

    public Resource addLocalEntryListener(Listener<T> listener) {
        return addEntryListener(listener);
    }
}
