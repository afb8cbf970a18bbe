package com.meldavik.vms.common.util;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for Guava scheduled services that call onInterval at a fixed rate, after an optional
 * initial delay.
 */
public abstract class PeriodicExecutor extends AbstractScheduledService {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodicExecutor.class);

    private final long interval;
    private final TimeUnit timeUnit;
    private final long initialDelay;

    public PeriodicExecutor(long interval, TimeUnit timeUnit) {
        this(0L, interval, timeUnit);
    }

    public PeriodicExecutor(long initialDelay, long interval, TimeUnit timeUnit) {
        // A zero initial delay runs the first iteration as soon as the service starts. A zero or
        // negative interval is rejected here rather than by the scheduler.
        Preconditions.checkArgument(initialDelay >= 0L);
        Preconditions.checkArgument(interval > 0L);

        this.interval = interval;
        this.timeUnit = Preconditions.checkNotNull(timeUnit);
        this.initialDelay = initialDelay;
    }

    /**
     * Called at intervals specified.
     *
     * @throws Exception if there was an error running the action.
     */
    protected abstract void onInterval() throws Exception;

    /**
     * Run one iteration of the scheduled task. If any invocation of this method
     * throws an exception, the service will transition to the Service.State#FAILED FAILED
     * state and this method will no longer be called.
     */
    @Override
    protected void runOneIteration() {
        // Exceptions are logged and swallowed, so one failing run neither moves the service to
        // FAILED nor stops later runs.
        try {
            onInterval();
        } catch (Exception e) {
            LOG.error("Caught exception from task", e);
        }
    }



    @Override
    protected Scheduler scheduler() {
        // Fixed rate: each run is timed from the start of the previous one. A slow onInterval
        // delays the next run rather than overlapping it.
        return Scheduler.newFixedRateSchedule(initialDelay, interval, timeUnit);
    }
}
