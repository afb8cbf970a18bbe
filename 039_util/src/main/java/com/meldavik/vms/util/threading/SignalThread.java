/*
 * Looping service that runs an action when its timer expires, either because the run interval
 * passed or because signal() expired it early. After each pass it waits on incomingSignal until
 * expiry and then sleeps delayMs, so signals arriving during that sleep fold into one further run.
 * waitForFirstIteration blocks on a latch, and waitForCompletion blocks on the notify sent after
 * each run.
 */
package com.meldavik.vms.util.threading;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.Uninterruptibles;
import com.meldavik.vms.util.Timer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SignalThread extends LoopingThreadService {
    protected RunnableWithCatch action;
    private final CountDownLatch firstIteration = new CountDownLatch(1);
    private AtomicBoolean isTaskRunning = new AtomicBoolean(false);
    private Object incomingSignal = new Object();
    /**
     * 2048 days keeps the periodic run practically from firing unless withRunInterval sets a real
     * one, so runs come from signal().
     */
    private Timer runInterval = Timer.createExpired(2048, TimeUnit.DAYS);
    private String name;
    private long delayMs = 100;

    public SignalThread(String name, RunnableWithCatch action) {
        this.action = action;
        this.name = name;
    }

    public SignalThread withRunInterval(int time, TimeUnit unit) {
        Preconditions.checkState(state() == Service.State.NEW);
        runInterval = Timer.createExpired(time, unit);
        return this;
    }

    public SignalThread withSignalDelay(int time, TimeUnit unit) {
        Preconditions.checkState(state() == Service.State.NEW);
        delayMs = unit.toMillis(time);
        return this;
    }

    @Override
    protected String serviceName() {
        return name;
    }

    @Override
    protected void runOneIteration() throws Exception {
        if (runInterval.hasExpired()) {
            isTaskRunning.set(true);
            // Resetting before the action means a signal received during the run expires the timer
            // again and triggers another pass.
            runInterval.reset();
            action.run();
            isTaskRunning.set(false);
            firstIteration.countDown();
            synchronized (this) {
                notify();
            }
        }
        synchronized (incomingSignal) {
            while (!runInterval.hasExpired()) {
                // Math.max keeps the timeout at least 1 ms, since wait(0) would wait until
                // notified.
                incomingSignal.wait(Math.max(runInterval.remaining().getMillis(), 1));
            }
        }

        Thread.sleep(delayMs);
    }

    @Override
    protected void triggerShutdown() {
        super.triggerShutdown();
        // The signal wakes an iteration parked on incomingSignal so the loop can see the cleared
        // running flag.
        signal();
    }

    /**
     * Blocks until the action has run once.
     */
    public void waitForFirstIteration() {
        Uninterruptibles.awaitUninterruptibly(firstIteration);
    }

    public void signal() {
        synchronized (incomingSignal) {
            runInterval.expire();
            incomingSignal.notify();
        }
    }

    public synchronized void waitForCompletion(long time, TimeUnit unit) throws InterruptedException, TimeoutException {
        Timer timer = Timer.createStarted((int) time, unit);
        // Waits while a run is pending or in progress; wait releases this monitor so
        // runOneIteration can take it to notify after the run.
        while (runInterval.hasExpired() || isTaskRunning.get()) {
            if (timer.hasExpired()) {
                throw new TimeoutException("Timed out waiting for signal thread completion");
            }
            wait(Math.max(timer.remaining().getMillis(), 1));
        }
    }
}
