package com.meldavik.vms.eventdistribution;

import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.threading.LoopingThreadService;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DelayedCaller {

    private static final Logger LOG = LoggerFactory.getLogger(DelayedCaller.class);

    /**
     * Each requestCall adds one permit, so the count can grow past one while a countdown runs.
     */
    private final Semaphore semaphore = new Semaphore(0);
    private final Timer minDelayTimer;
    private final Timer maxDelayTimer;
    private final Runnable callee;
    private final AtomicBoolean isAlive;
    private LoopingThreadService countdownThread;

    /**
     * Creates a DelayedCaller that calls a given Runnable once a countdown has begun and either the MinDelay has
     * passed without a further request to call, or the MaxDelay has passed since the countdown began, whichever
     * comes first. Each request to call restarts the MinDelay.
     *
     * @param minDelaySeconds seconds without a further request to call, before the callee is called
     * @param maxDelaySeconds maximum seconds since the countdown began, before the callee is called
     * @param callee          the Runnable to call
     */
    DelayedCaller(int minDelaySeconds, int maxDelaySeconds, Runnable callee) {
        minDelayTimer = Timer.createStarted(minDelaySeconds, TimeUnit.SECONDS);
        maxDelayTimer = Timer.createStarted(maxDelaySeconds, TimeUnit.SECONDS);
        this.callee = callee;
        isAlive = new AtomicBoolean();
    }

    void startup() {
        // getAndSet makes repeated startup calls create only one thread.
        if (!isAlive.getAndSet(true)) {
            final String serviceName = "Countdown-runnable " + this;
            countdownThread = new LoopingThreadService() {
                @Override
                protected void runOneIteration() throws Exception {
                    runIteration();
                }

                @Override
                protected String serviceName() {
                    return serviceName;
                }
            };
            countdownThread.startAsync();
            countdownThread.awaitRunning();
        }
    }

    void shutdown() {
        if (isAlive.getAndSet(false)) {
            countdownThread.stopAsync();
            try {
                // Waits at most ten seconds; a timeout is logged rather than rethrown.
                countdownThread.awaitTerminated(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.warn("Timed out while stopping countdown thread", e);
            }
        }
    }

    void requestCall() {
        // Requests made before startup or after shutdown are dropped.
        if (isAlive.get()) {
            semaphore.release();
            resetMinDelay();
        }
    }

    private void resetMinDelay() {
        synchronized (minDelayTimer) {
            minDelayTimer.reset();
        }
    }

    private void runIteration() throws InterruptedException {
        // Blocks until requestCall releases a permit. The semaphore starts with no permits, so no
        // countdown begins before a request.
        semaphore.acquire(1);
        LOG.debug("Beginning the countdown for calling [{}]", callee);
        maxDelayTimer.reset();
        resetMinDelay();
        // Ends when either timer runs out. Because requestCall keeps resetting the min timer, the
        // max timer bounds the total wait.
        while (!maxDelayTimer.hasExpired() && !minDelayHasExpired()) {
            long wait = Math.min(maxDelayTimer.remaining().getMillis(),
                    minDelayTimer.remaining().getMillis());
            // Sleeps until the earlier of the two deadlines, clamped at zero because a remaining
            // time may already be negative.
            Thread.sleep(Math.max(wait, 0));
        }
        LOG.debug("Countdown complete, now calling [{}]", callee);

        // Requests that arrive during the countdown have already been folded into this call, so
        // their permits are cleared here and they start no second countdown. A request made after
        // this line leaves a permit, which starts the next countdown.
        semaphore.drainPermits();
        try {
            callee.run();
        } catch (RuntimeException e) {
            LOG.error("Exception thrown from callee [{}]", callee, e);
        }
        LOG.debug("Finished call to [{}]", callee);
    }

    private boolean minDelayHasExpired() {
        synchronized (minDelayTimer) {
            return minDelayTimer.hasExpired();
        }
    }
}
