/*
 * Base for scheduled tasks: each run marks the task in progress, calls runTask, then clears the
 * flag and notifies so waitForCompletion can return. A scheduler must first supply a rescheduling
 * function through setReschedule. The public rescheduling methods replace selfFuture with that
 * function's result, and cancel swaps in a function that throws. Methods touching selfFuture or
 * rescheduler synchronize on the task.
 */
package com.meldavik.vms.util.tasks;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTask implements RunnableWithCatch {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractTask.class);
    private ScheduledFuture<?> selfFuture;
    private AtomicBoolean inProgress = new AtomicBoolean(false);
    private Function<Integer, ScheduledFuture<?>> rescheduler;

    @Override
    public void runWithCatch() throws Exception {
        try {
            // beforeRun sits inside the try, so even when it throws on a pending interrupt,
            // afterRun still clears inProgress.
            beforeRun();
            runTask();
        } finally {
            afterRun();
        }
    }

    protected void beforeRun() throws Exception {
        inProgress.set(true);
        // Thread.interrupted also clears the flag, so a pending interrupt ends this run before
        // runTask starts.
        if (Thread.interrupted()) {
            throw new InterruptedException("Interrupt flag set before run");

        }
    }

    protected synchronized void afterRun() throws Exception {
        inProgress.set(false);
        notify();
    }

    protected abstract void runTask() throws Exception;

    final synchronized void setReschedule(Function<Integer, ScheduledFuture<?>> rescheduler) {
        Preconditions.checkState(this.rescheduler == null, "Cannot set rescheduler twice");
        this.rescheduler = rescheduler;
    }

    public synchronized void cancel() {
        Preconditions.checkState(rescheduler != null, "This functionality only supported if the task is scheduled through a TaskScheduler");
        if (selfFuture != null) {
            selfFuture.cancel(true);
        }
        // The non-null value still passes the precondition checks, so later reschedule calls reach
        // this lambda and throw IllegalStateException.
        rescheduler = delay -> {
            throw new IllegalStateException("Task canceled");
        };
    }

    public void runImmediately() {
        runAfterDelay(0);
    }

    public synchronized void runAfterDelay(int time) {
        Preconditions.checkState(rescheduler != null, "This functionality only supported if the task is scheduled through a TaskScheduler");
        if (selfFuture != null) {
            // cancel(true) interrupts a run in progress, which then gets up to 10 ms to finish; a
            // false result is ignored and the new schedule goes ahead. wait releases this monitor,
            // letting afterRun enter.
            selfFuture.cancel(true);
            try {
                waitForCompletion(10L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LOG.debug("Interrupted while trying to cancel task to reschedule it to run immediately", e);
                // This is to prevent swallowing the interrupted status
                Thread.currentThread().interrupt();
            }
        }
        selfFuture = rescheduler.apply(time);
    }

    protected synchronized void rescheduleOwnNextRun(int delay) {
        Preconditions.checkState(rescheduler != null, "This functionality only supported if the task is scheduled through a TaskScheduler");
        Preconditions.checkState(selfFuture != null, "Not running yet");
        // cancel(false) does not interrupt, so a run in progress keeps going and only the pending
        // schedule is replaced.
        selfFuture.cancel(false);
        selfFuture = rescheduler.apply(delay);
    }

    public synchronized Duration getTimeUntilNextRun() {
        if (selfFuture != null) {
            return Duration.millis(selfFuture.getDelay(TimeUnit.MILLISECONDS));
        }
        return Duration.ZERO;
    }

    public boolean isInProgress() {
        return inProgress.get();
    }

    public synchronized boolean waitForCompletion(long time, TimeUnit unit) throws InterruptedException {
        Stopwatch sw = Stopwatch.createStarted();
        long waitMillis = unit.toMillis(time);
        while (inProgress.get()) {
            // Remaining time is recomputed each pass so wake-ups don't extend the total: with 10
            // ms and a wake-up at 4 ms, the next wait is 6 ms. Returning at 0 also avoids wait(0),
            // which blocks until notified.
            long remaining = waitMillis - sw.elapsed(TimeUnit.MILLISECONDS);
            if (remaining <= 0L) {
                return false;
            }
            this.wait(remaining);
        }
        return true;
    }
}
