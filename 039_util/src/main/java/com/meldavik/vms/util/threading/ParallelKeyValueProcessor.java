package com.meldavik.vms.util.threading;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands submitted (key, value) pairs to the processor on a pool of threads. Values with the same
 * key are processed one at a time, in the order submitted; values with different keys in
 * parallel. After each value the key goes to the back of the pool's queue, so one busy key does
 * not hold up the others.
 */
public class ParallelKeyValueProcessor<V> {
    private static final Logger LOG = LoggerFactory.getLogger(ParallelKeyValueProcessor.class);

    private final ExecutorService executor;
    private final BiConsumer<String, V> processor;
    /**
     * Values submitted and not yet started, by key.
     */
    private final Map<String, Deque<V>> pending = new HashMap<>();
    /**
     * Keys with a run queued on the pool or in progress.
     */
    private final Set<String> active = new HashSet<>();
    private int pendingCount;

    public ParallelKeyValueProcessor(int threads, BiConsumer<String, V> processor) {
        this.executor = Executors.newFixedThreadPool(threads,
                ThreadUtils.newNamingThreadFactory("ParallelKeyValueProcessor-%d"));
        this.processor = processor;
    }

    /**
     * Queues value for key and returns how many values, this one included, wait to be started.
     */
    public synchronized int submit(String key, V value) {
        if (executor.isShutdown()) {
            LOG.debug("Shut down, dropping {} for {}", value, key);
            return pendingCount;
        }
        pending.computeIfAbsent(key, k -> new ArrayDeque<>()).add(value);
        pendingCount++;
        if (active.add(key)) {
            schedule(key);
        }
        return pendingCount;
    }

    /**
     * Like submit, but drops value when one for the same key is already waiting to be started;
     * one being processed right now does not count, since it may have begun before the change
     * value tells of. Returns how many values wait to be started.
     */
    public synchronized int submitIfAbsent(String key, V value) {
        if (pending.containsKey(key)) {
            return pendingCount;
        }
        return submit(key, value);
    }

    /**
     * Stops the pool, interrupting values in progress; values still waiting are dropped.
     */
    public synchronized void shutdown() {
        executor.shutdownNow();
        pending.clear();
        active.clear();
        pendingCount = 0;
    }

    private void schedule(String key) {
        try {
            executor.execute(() -> processNext(key));
        } catch (RejectedExecutionException ex) {
            LOG.debug("Shut down, not processing {}", key);
        }
    }

    private void processNext(String key) {
        V value;
        synchronized (this) {
            Deque<V> values = pending.get(key);
            if (values == null) {
                // Cleared by shutdown.
                return;
            }
            value = values.poll();
            pendingCount--;
            if (values.isEmpty()) {
                pending.remove(key);
            }
        }
        try {
            processor.accept(key, value);
        } catch (RuntimeException ex) {
            LOG.warn("Failed to process {} for {}", value, key, ex);
        } finally {
            synchronized (this) {
                if (pending.containsKey(key)) {
                    schedule(key);
                } else {
                    active.remove(key);
                }
            }
        }
    }
}
