package com.meldavik.vms.cluster.hazelcast;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.util.tasks.AbstractTask;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hazelcast implementation of the PeriodicTaskManager. The items are kept, serialized, in a map
 * shared by the cluster; each member runs the work of the items whose keys it owns (the keys of
 * its partitions), so every item's work runs on one member. When partitions move between members,
 * the next check of the owned keys starts the work of the keys gained and stops that of the keys
 * lost.
 */
class PeriodicTaskManagerImpl<K, T> implements PeriodicTaskManager<K, T> {
    private static final Logger LOG = LoggerFactory.getLogger(PeriodicTaskManagerImpl.class);

    private final HazelcastInstance instance;
    private final IMap<K, String> map;
    private final PeriodicTaskManager.Processor<K, T> processor;
    private final Period interval;
    private final ScheduledExecutorService executorService;
    private final Class<T> clazz;

    private final Map<K, PeriodicTask> tasks = new ConcurrentHashMap<>();
    private final Map<K, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    /**
     * Tasks whose schedule was cancelled while a run was still in progress, so
     * waitForTasksCompletionOnKey can still wait on them.
     */
    private final Map<K, PeriodicTask> runningCanceledTasks = new ConcurrentHashMap<>();
    private ScheduledFuture<?> ownershipCheck;
    private String listenerRegistration;
    private boolean started = false;

    private class PeriodicTask extends AbstractTask {
        private final K key;

        PeriodicTask(K key) {
            this.key = key;
        }

        @Override
        protected void runTask() throws Exception {
            try {
                T item = getItem(key);
                // The item may have been removed since scheduling; a null item skips the work.
                if (item != null) {
                    processor.doWorkOnItem(key, item);
                }
            } finally {
                runningCanceledTasks.remove(key, this);
            }
        }
    }

    private class OwnedEntriesListener implements EntryAddedListener<K, String>, EntryRemovedListener<K, String> {
        @Override
        public void entryAdded(EntryEvent<K, String> event) {
            schedule(event.getKey());
        }

        @Override
        public void entryRemoved(EntryEvent<K, String> event) {
            unschedule(event.getKey());
        }
    }

    PeriodicTaskManagerImpl(HazelcastInstance instance, String id, PeriodicTaskManager.Processor<K, T> processor,
            Period interval, ScheduledExecutorService executorService, Class<T> clazz) {
        this.instance = instance;
        this.map = instance.getMap("TaskMgr-" + id);
        this.processor = processor;
        this.interval = interval;
        this.executorService = executorService;
        this.clazz = clazz;
    }

    private long intervalMillis() {
        return interval.toStandardDuration().getMillis();
    }

    private synchronized void schedule(K key) {
        if (!started || futures.containsKey(key) || !isLocalKey(key)) {
            return;
        }
        PeriodicTask task = new PeriodicTask(key);
        try {
            futures.put(key, executorService.scheduleAtFixedRate(task, 0, intervalMillis(), TimeUnit.MILLISECONDS));
            tasks.put(key, task);
        } catch (RuntimeException ex) {
            LOG.warn("Failed to schedule work on {}", key, ex);
            processor.failedToScheduleWorkOnItem(key);
        }
    }

    private synchronized void unschedule(K key) {
        ScheduledFuture<?> future = futures.remove(key);
        if (future == null) {
            return;
        }
        future.cancel(false);
        PeriodicTask task = tasks.remove(key);
        if (task != null && task.isInProgress()) {
            runningCanceledTasks.put(key, task);
        }
        processor.itemDeletedOrMigrated(key);
    }

    /**
     * Starts the work of the owned keys not yet running and stops that of the keys no longer owned.
     */
    private void checkOwnedKeys() {
        Set<K> owned = map.localKeySet();
        for (K key : new HashSet<>(futures.keySet())) {
            if (!owned.contains(key)) {
                LOG.debug("Work on {} moved to another member", key);
                unschedule(key);
            }
        }
        owned.forEach(this::schedule);
    }

    @Override
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        listenerRegistration = map.addLocalEntryListener(new OwnedEntriesListener());
        ownershipCheck = executorService.scheduleWithFixedDelay(() -> {
            try {
                checkOwnedKeys();
            } catch (Exception ex) {
                LOG.warn("Failed to check the keys owned here", ex);
            }
        }, 0, intervalMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the work on this member; the items stay in the cluster for the other members.
     */
    @Override
    public synchronized void close() {
        if (!started) {
            return;
        }
        started = false;
        ownershipCheck.cancel(false);
        map.removeEntryListener(listenerRegistration);
        new HashSet<>(futures.keySet()).forEach(this::unschedule);
    }

    @Override
    public void addItem(K key, T item) {
        map.put(key, SerializationUtils.serialize(item));
    }

    @Override
    public void addItemIfAbsent(K key, T item) {
        map.putIfAbsent(key, SerializationUtils.serialize(item));
    }

    @Override
    public void removeItem(K key) {
        map.remove(key);
    }

    @Override
    public void removeAllItems() {
        // Each key is removed on its own so that the owning members stop their work.
        map.keySet().forEach(map::remove);
    }

    @Override
    public T getItem(K key) {
        return SerializationUtils.deserialize(clazz, map.get(key));
    }

    @Override
    public void updateItem(K key, T item) {
        map.replace(key, SerializationUtils.serialize(item));
    }

    @Override
    public boolean tryUpdate(K key, T oldItem, T newItem) {
        return map.replace(key, SerializationUtils.serialize(oldItem), SerializationUtils.serialize(newItem));
    }

    @Override
    public Set<K> getAllItemKeys() {
        return map.keySet();
    }

    @Override
    public Set<Map.Entry<K, T>> getAllItems() {
        return map.entrySet().stream()
                .map(e -> new AbstractMap.SimpleImmutableEntry<>(e.getKey(), SerializationUtils.deserialize(clazz, e.getValue())))
                .collect(Collectors.toSet());
    }

    @Override
    public boolean isLocalKey(K key) {
        return instance.getPartitionService().getPartition(key).getOwner().localMember();
    }

    @Override
    public void waitForTasksCompletionOnKey(K key) throws InterruptedException {
        PeriodicTask task = tasks.get(key);
        if (task == null) {
            task = runningCanceledTasks.get(key);
        }
        if (task != null) {
            task.waitForCompletion(1, TimeUnit.HOURS);
        }
    }
}
