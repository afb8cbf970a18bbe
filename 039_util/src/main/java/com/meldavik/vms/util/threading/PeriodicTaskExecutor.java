package com.meldavik.vms.util.threading;

import com.google.common.base.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs one task at a fixed rate on its own thread, named after the executor, from start until
 * stop. As with any scheduled executor, a run that throws ends the repeats, which is why callers
 * hand in a RunnableWithCatch.
 */
public class PeriodicTaskExecutor {
    private final String name;
    private final long initialDelay;
    private final long interval;
    private final TimeUnit unit;
    private ScheduledExecutorService executor;

    /**
     * The first run starts at once.
     */
    public PeriodicTaskExecutor(String name, long interval, TimeUnit unit) {
        this(name, 0, interval, unit);
    }

    public PeriodicTaskExecutor(String name, long initialDelay, long interval, TimeUnit unit) {
        Preconditions.checkArgument(initialDelay >= 0);
        Preconditions.checkArgument(interval > 0);
        this.name = Preconditions.checkNotNull(name);
        this.initialDelay = initialDelay;
        this.interval = interval;
        this.unit = Preconditions.checkNotNull(unit);
    }

    public synchronized void start(Runnable task) {
        Preconditions.checkState(executor == null, "%s is already running", name);
        executor = Executors.newSingleThreadScheduledExecutor(ThreadUtils.newNamingThreadFactory(name));
        executor.scheduleAtFixedRate(task, initialDelay, interval, unit);
    }

    /**
     * Cancels the repeats and interrupts a run in progress; start may then be called again.
     * Does nothing if not started.
     */
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
