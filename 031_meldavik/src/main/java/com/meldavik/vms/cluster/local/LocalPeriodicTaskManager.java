/*
 * Runs a fixed-rate task for each key held in a LocalKvStore, passing the key's current value to
 * the processor on every run. start registers a store listener: onAdd schedules a task for a new
 * key, and onRemove cancels it, tells the processor, and parks any task still mid-run so that
 * waitForTasksCompletionOnKey can still wait on it. Keys already in the store when start runs are
 * scheduled by replaying onAdd over them. The item methods delegate to the store, so scheduling
 * follows them only through the listener.
 */
package com.meldavik.vms.cluster.local;

import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.tasks.AbstractTask;

import java.util.Map;
import java.util.Optional;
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
 * NonDistributed in-memory based implementation.
 *
 */
public class LocalPeriodicTaskManager<T> implements PeriodicTaskManager<String, T> {
    private static final Logger LOG = LoggerFactory.getLogger(LocalPeriodicTaskManager.class);

    private LocalKvStore<T> backingStore;

    /**
     * tasks and futures share keys; onAdd fills both and onRemove empties both.
     */
    private Map<String, PeriodicTask> tasks = new ConcurrentHashMap<>();
    /**
     * Holds removed tasks that were still running when cancelled; each entry is cleared by its own
     * task as it finishes.
     */
    private Map<String, PeriodicTask> runningCanceledTasks = new ConcurrentHashMap<String, PeriodicTask>();
    private Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    private PeriodicTaskManager.Processor<String,T> processor;
    private ScheduledExecutorService executorService;
    private Period interval;
    private boolean started = false;

    private class PeriodicTask extends AbstractTask {
        String key; 

        public PeriodicTask(String key) {
            this.key = key;
        }

        protected void runTask() throws Exception {
            // The value is read on every run, so updates made without a notification still reach
            // the processor; a key removed before the run gives null and is skipped.
            T item = getItem(key);
            if (item != null) {
                processor.doWorkOnItem(key, item);
            }
            // Runs after every execution and does nothing unless the key was parked; because
            // onRemove locks the same map, its in-progress check and put cannot interleave with
            // this removal.
            synchronized (runningCanceledTasks) {
                runningCanceledTasks.remove(key);
            }
        }
    }

    /**
     * Constructor
     * @param backingStore
     *  the backing store where all data is kept
     * @param processor 
     *  Callback which processes data.
     * @param interval 
     *  interval at which to do work.
     * @param executorService
     *  executor on which the periodic tasks are scheduled.
     */
    public LocalPeriodicTaskManager(LocalKvStore<T> backingStore, 
                                    PeriodicTaskManager.Processor<String,T> processor, 
                                    Period interval, 
                                    ScheduledExecutorService executorService) {
        this.processor = processor;
        this.backingStore = backingStore;
        this.interval = interval;
        this.executorService = executorService;    
    }

    /**
     * Don't start reporting until this start is called.
     */
    synchronized public void start() {
        if (started) {
            return;
        }

        LOG.debug("Starting periodic task manager");

        // Keys added after start get their tasks from this listener; items already in the store
        // when start is called are scheduled below, as if just added.
        Listener<T> listener = new Listener<T>() {
            @Override
            synchronized public void onAdd(String key, Optional<T> value) throws Exception {
                // Ignores repeat adds, such as a key added right after registration and then
                // replayed again below.
                if (futures.containsKey(key)) {
                    return;
                }
                PeriodicTask task = new PeriodicTask(key);
                // The first run starts at once; the Joda period is turned into milliseconds, and
                // toStandardDuration throws for periods that contain months or years.
                ScheduledFuture<?> future  = executorService.scheduleAtFixedRate(task, 0,
                    interval.toStandardDuration().getMillis(), TimeUnit.MILLISECONDS);
                futures.put(key, future);
                tasks.put(key, task);
            }

            @Override
            synchronized public void onRemove(String key, Optional<T> value) throws Exception {
                LOG.debug("Removed task {}", key);
                // Only keys that have a scheduled task are handled, so itemDeletedOrMigrated is
                // called at most once for each scheduled key.
                Optional.ofNullable(futures.remove(key)).ifPresent(task -> {
                    // Uses false, so a run already in progress completes instead of being
                    // interrupted.
                    task.cancel(false);
                    processor.itemDeletedOrMigrated(key);
                    PeriodicTask periodicTask = tasks.remove(key);
                    LOG.debug("Canceled task {}", key);
                    synchronized (runningCanceledTasks) {
                        if (periodicTask.isInProgress()) {
                            LOG.debug("Task {} is still in progress", key);
                            runningCanceledTasks.put(key, periodicTask);
                        }
                    }
                });
            }
        };
        // The listener is registered before the replay so that no key added meanwhile is missed;
        // the returned Resource is discarded, so the listener stays registered.
        backingStore.addEntryListener(listener);
        // Each replayed onAdd is wrapped by the Suppressor, which passes failures to LOG::warn, so
        // schedule errors in this loop go to the log instead of out of start.
        Suppressor.start()
            .doSuppressedForEach(backingStore.getKeySet(), key -> listener.onAdd(key, backingStore.get(key)))
            .suppress(LOG::warn);
        started = true;
    }

    public void close() {
        // Cancels the tasks without calling itemDeletedOrMigrated, then closes the store's locker.
        futures.values().forEach(future -> future.cancel(false));
        futures.clear();
        tasks.clear();
        this.backingStore.close();
    }

    @Override
    public void addItem(String key, T item) {
        // Schedules a task only when the key is new; for a key that already exists, the running
        // task picks up the value on its next run.
        backingStore.put(key, item);
    }

    @Override
    public void addItemIfAbsent(String key, T item) {
        backingStore.putIfAbsent(key, item);
    }

    @Override
    public void removeItem(String key) {
        backingStore.remove(key);
    }

    public void removeAllItems() {
        // Each remove fires onRemove, which cancels that key's task.
        backingStore.getKeySet().forEach(backingStore::remove);
    }

    @Override
    public T getItem(String key) {
        return backingStore.get(key).orElse(null);
    }

    @Override
    public void updateItem(String key, T item) {
        // Fires no listener; the task reads the new value on its next run.
        backingStore.updateIfPresent(key, item);
    }

    @Override
    public boolean tryUpdate(String key, T oldItem, T newItem) {
        return backingStore.tryUpdate(key, oldItem, newItem);
    }

    public Set<String> getAllItemKeys() {
        return backingStore.getKeySet();
    }

    public Set<Map.Entry<String, T>> getAllItems() {
        return backingStore.getEntries().collect(Collectors.toSet());
    }

    @Override
    public boolean isLocalKey(String key) {
        // All keys are local in this manager.
        return true;
    }

    @Override
    public void waitForTasksCompletionOnKey(String key) throws InterruptedException {
        // Prefers the active task and falls back to one that was cancelled while still running.
        PeriodicTask task = tasks.get(key);
        if (task == null) {
            LOG.debug("Task {} is not running", key);
            task = runningCanceledTasks.get(key);
        }
        if (task != null) {
            LOG.debug("Waiting for task {}", key);
            // Blocks for up to one hour for the current run to finish.
            task.waitForCompletion(1, TimeUnit.HOURS);
            LOG.debug("Finished waiting for task {}", key);
        } else {
            LOG.debug("Task {} does not exist", key);
        }
    }

    public void logStatus() {
    }
}
