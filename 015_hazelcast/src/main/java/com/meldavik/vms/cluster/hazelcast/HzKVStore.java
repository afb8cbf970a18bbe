/*
 * Provides a typed key-value store on top of a Hazelcast IMap of strings. Values are turned into
 * strings by SerializationUtils on every write and turned back on every read. Writes, removals and
 * executeOnKey hold the key's cluster-wide lock, released by try-with-resources, and wait for it
 * at most the network timeout from KVStoreConfig; reads take no lock. A periodic consumer can be
 * scheduled over the keys this member owns, and listeners receive typed add, update and remove
 * events. close destroys the distributed map, cancels the consumer task and closes each attached
 * resource.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.google.common.util.concurrent.Futures;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.meldavik.vms.cluster.api.KVEntryProcessor;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.TimeoutException;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hazelcast implementation of the KVStore.
 * <p>
 * Values are stored serialized as strings in the backing {@link IMap}; writes
 * and removals are guarded by a per-key lock on that map.
 */
public class HzKVStore<T> implements KVStore<T>, Resource {

    private static final Logger LOG = LoggerFactory.getLogger(HzKVStore.class);

    private IMap<String, String> map;
    private Class<T> clazz;
    private TaskScheduler scheduler;
    /**
     * Starts as a future that is already cancelled, so the first task.cancel in
     * scheduleDistributedConsumer or close has nothing to stop and needs no null check.
     */
    private Future<?> task = Futures.immediateCancelledFuture();
    /**
     * Resources closed along with the store: a scheduler this store created itself and anything
     * passed to attachResource.
     */
    private Collection<Resource> extras = new ArrayList<>();
    private KVStoreConfig config;

    public HzKVStore(TaskScheduler scheduler, IMap<String, String> map, Class<T> clazz, KVStoreConfig config) {
        this.scheduler = scheduler;
        this.config = config;
        LOG.debug("Creating new HzKVStore for {}", clazz);
        this.map = map;
        this.clazz = clazz;
    }

    /**
     * A store with no scheduler of its own until a distributed consumer is scheduled.
     */
    public HzKVStore(IMap<String, String> map, Class<T> clazz, KVStoreConfig config) {
        this(null, map, clazz, config);
    }

    /**
     * Every value read from the map or from an event goes through here to become a T.
     */
    private T deserialize(String value) {
        return SerializationUtils.deserialize(clazz, value);
    }

    /**
     * Returns the value that the key held before, deserialized, or empty if the key was new. If
     * the lock is not obtained within the timeout, a TimeoutException is thrown and nothing is
     * written.
     */
    @Override
    public Optional<T> put(String key, T obj) {
        try (Resource lock = tryLock(key, config.getNetworkTimeout(), config.getTimeoutUnit())) {
            String ret = map.put(key, SerializationUtils.serialize(obj));
            return Optional.ofNullable(ret).map(this::deserialize);
        }
    }

    /**
     * Returns the value already present, in which case the map is left unchanged, or empty if obj
     * was stored.
     */
    public Optional<T> putIfAbsent(String key, T obj) {
        try (Resource lock = tryLock(key, config.getNetworkTimeout(), config.getTimeoutUnit())) {
            String ret = map.putIfAbsent(key, SerializationUtils.serialize(obj));
            return Optional.ofNullable(ret).map(this::deserialize);
        }
    }

    @Override
    public Optional<T> get(String key) {
        // No lock, so a concurrent put may be seen before or after it completes.
        return Optional.ofNullable(map.get(key)).map(this::deserialize);
    }

    @Override
    public Stream<Map.Entry<String, T>> getEntries() {
        // Pair serves as the Map.Entry; each value is deserialized as the stream reaches it.
        return map.entrySet().stream().map(e -> Pair.of(e.getKey(), deserialize(e.getValue())));
    }

    public Stream<T> getValues() {
        return map.values().stream().map(this::deserialize);
    }

    @Override
    public Set<String> getKeySet() {
        // Returns Hazelcast's key set as is, with no conversion.
        return map.keySet();
    }

    @Override
    public Optional<T> remove(String key) {
        try (Resource lock = tryLock(key, config.getNetworkTimeout(), config.getTimeoutUnit())) {
            String ret = map.remove(key);
            return Optional.ofNullable(ret).map(this::deserialize);
        }
    }

    /**
     * The returned Resource unlocks on close. Hazelcast map locks belong to the thread that took
     * them, so close must run on the same thread.
     */
    @Override
    public Resource tryLock(String key, int time, TimeUnit unit) {
        try {
            if (!map.tryLock(key, time, unit)) {
                // tryLock returns false when the wait runs out; that case and an interrupt both
                // become TimeoutException.
                throw new TimeoutException("Failed to acquire lock " + key);
            }
            return () -> map.unlock(key);
        } catch (InterruptedException ex) {
            throw new TimeoutException("Interrupted while trying to acquire lock " + key, ex);
        }
    }

    /**
     * The processor sees the key's entry while the key is locked; setting the entry's value writes
     * it through to the map.
     */
    @Override
    public <R> R executeOnKey(String key, KVEntryProcessor<T, R> processor) {
        // The processor runs inside the lock. getValue always returns the value read before it
        // ran, null if the key was absent, even after setValue.
        try (Resource lock = tryLock(key, config.getNetworkTimeout(), config.getTimeoutUnit())) {
            T original = get(key).orElse(null);
            return processor.process(new Map.Entry<String, T>() {
                @Override
                public String getKey() {
                    return key;
                }

                @Override
                public T getValue() {
                    return original;
                }

                @Override
                public T setValue(T value) {
                    // The lock is held by this thread already, so the map is written directly.
                    map.set(key, SerializationUtils.serialize(value));
                    return original;
                }
            });
        }
    }

    @Override
    public <R> Map<String, R> executeOnKeys(Set<String> keys, KVEntryProcessor<T, R> processor) {
        // Each key is locked and processed on its own, one after another, so the set is not
        // changed as a whole. Null results are left out: for keys {a, b}, if the processor returns
        // null for b, the map holds only a.
        Map<String, R> results = new HashMap<>();
        for (String key : keys) {
            R result = executeOnKey(key, processor);
            if (result != null) {
                results.put(key, result);
            }
        }
        return results;
    }

    /**
     * Synchronized, so concurrent calls cannot create two schedulers or leave two tasks running.
     */
    public synchronized void scheduleDistributedConsumer(Consumer<T> consumer, int time, TimeUnit unit) {
        if (scheduler == null) {
            // A single-thread scheduler named after the map; it is added to extras so close shuts
            // it down.
            TaskScheduler own = new TaskScheduler(1, "HzKVStore-" + map.getName());
            scheduler = own;
            extras.add(own::shutdownNow);
        }
        // Stops any consumer scheduled before, so only the latest one runs.
        task.cancel(true);
        RunnableWithCatch runnable = () -> {
            // Only the entries owned by this member are consumed here
            for (String string : map.localKeySet()) {
                consumer.accept(deserialize(map.get(string)));
            }
        };
        // The first run starts at once (initial delay 0) and later runs follow every time units.
        task = scheduler.scheduleAtFixedRate(runnable, 0, time, unit);
    }

    @Override
    public void close() {
        // Runs the steps in this order: destroy the distributed map, cancel the consumer task,
        // then close each extra.
        Suppressor.start()
                .doSuppressed(((DistributedObject) map)::destroy)
                .doSuppressed(() -> task.cancel(true))
                .doSuppressedForEach(extras, Resource::close)
                .finish();
    }

    /**
     * Turns Hazelcast's string events into typed Listener calls. An exception from the target is
     * caught and logged, not thrown back out of the event method.
     */
    private class HzListener implements EntryAddedListener<String, String>, EntryUpdatedListener<String, String>,
            EntryRemovedListener<String, String> {

        Listener<T> target;

        HzListener(Listener<T> target) {
            this.target = target;
        }

        @Override
        public void entryRemoved(EntryEvent<String, String> event) {
            try {
                // A removal carries the removed value as the old value.
                target.onRemove(event.getKey(), Optional.ofNullable(event.getOldValue()).map(HzKVStore.this::deserialize));
            } catch (Exception e) {
                LOG.warn("Caught exception while notifying listener {} of removal:", target, e);
            }
        }

        @Override
        public void entryUpdated(EntryEvent<String, String> event) {
            try {
                // Passes only the new value; the value before the update is not forwarded.
                target.onModify(event.getKey(), Optional.ofNullable(event.getValue()).map(HzKVStore.this::deserialize));
            } catch (Exception e) {
                LOG.warn("Caught exception while notifying listener {} of modification:", target, e);
            }
        }

        @Override
        public void entryAdded(EntryEvent<String, String> event) {
            try {
                target.onAdd(event.getKey(), Optional.ofNullable(event.getValue()).map(HzKVStore.this::deserialize));
            } catch (Exception e) {
                LOG.warn("Caught exception while notifying listener {} of addition:", target, e);
            }
        }
    }

    @Override
    public Resource addEntryListener(Listener<T> listener) {
        // The true argument asks Hazelcast to include values in events; without it the listener
        // would receive only empty Optionals. The returned Resource removes the registration.
        String reg = map.addEntryListener(new HzListener(listener), true);
        return () -> {
            map.removeEntryListener(reg);
        };
    }

    /**
     * The resource is closed when the store is closed.
     */
    void attachResource(Resource resource) {
        extras.add(resource);
    }

    IMap<String, ?> getMap() {
        return map;
    }

    public int size() {
        return map.size();
    }
}
