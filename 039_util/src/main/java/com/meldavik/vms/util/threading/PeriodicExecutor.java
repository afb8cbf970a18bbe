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

    /**
     * Consecutive iterations that reported an error; the service stops itself once this reaches
     * maxConsecutiveErrors (0 = never).
     */
    private int consecutiveErrors;
    private int maxConsecutiveErrors;
    private boolean errorReported;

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
        errorReported = false;
        try {
            onInterval();
        } catch (Throwable e) {
            LOG.warn("Caught exception from task", e);
        }
        if (!errorReported) {
            consecutiveErrors = 0;
        }
    }

    /**
     * Makes the service stop itself after the given number of iterations in a row call
     * {@link #reportError()}.
     */
    protected void stopAfterConsecutiveErrors(int maxErrors) {
        Preconditions.checkArgument(maxErrors > 0);
        this.maxConsecutiveErrors = maxErrors;
    }

    /**
     * Called from onInterval when the iteration failed; an iteration that does not call it resets
     * the count.
     */
    protected void reportError() {
        errorReported = true;
        consecutiveErrors++;
        if (maxConsecutiveErrors > 0 && consecutiveErrors >= maxConsecutiveErrors) {
            LOG.warn("{} failed {} times in a row, stopping", serviceName(), consecutiveErrors);
            stopAsync();
        }
    }

    /**
     * Whether the task is doing its work; subclasses that track failures override this.
     */
    public boolean isHealthy() {
        return isRunning();
    }

    @Override
    protected AbstractScheduledService.Scheduler scheduler() {
        // Fixed rate: runs start every interval from the first one, and a run that overruns delays
        // the next rather than overlapping it.
        return Scheduler.newFixedRateSchedule(initialDelay, interval, timeUnit);
    }

    protected abstract void onInterval() throws Exception;
}
