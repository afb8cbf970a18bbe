package com.meldavik.vms.util.threading;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PeriodicExecutor extends AbstractScheduledService {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodicExecutor.class);
    private final long interval;
    private final TimeUnit timeUnit;

    private final long initialDelay;

    public PeriodicExecutor(long interval, TimeUnit timeUnit) {
        this(0, interval, timeUnit);
    }

    public PeriodicExecutor(long initialDelay, long interval, TimeUnit timeUnit) {
        // initialDelay may be 0, but interval must be positive, as a fixed-rate schedule requires.
        Preconditions.checkArgument(initialDelay >= 0);
        Preconditions.checkArgument(interval > 0);
        this.interval = interval;
        this.timeUnit = Preconditions.checkNotNull(timeUnit);
        this.initialDelay = initialDelay;
    }

    @Override
    protected void runOneIteration() {
        // Every Throwable is caught and logged. A failure in a single iteration would otherwise
        // fail the service and end all future runs.
        try {
            onInterval();
        } catch (Throwable e) {
            LOG.warn("Caught exception from task", e);
        }
    }

    @Override
    protected AbstractScheduledService.Scheduler scheduler() {
        // Fixed rate: runs start every interval from the first one, and a run that overruns delays
        // the next rather than overlapping it.
        return Scheduler.newFixedRateSchedule(initialDelay, interval, timeUnit);
    }

    protected abstract void onInterval() throws Exception;
}
