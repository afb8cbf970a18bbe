/*
 * Guava execution-thread service that calls runOneIteration in a loop on its own thread until
 * triggerShutdown clears the running flag and interrupts that thread. An exception caused by an
 * interrupt ends the loop quietly; any other is logged and rethrown so the service fails.
 */
package com.meldavik.vms.util.threading;

import com.google.common.util.concurrent.AbstractExecutionThreadService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

public abstract class LoopingThreadService extends AbstractExecutionThreadService {
    private AtomicBoolean running = new AtomicBoolean(true);
    private AtomicReference<Thread> thisThread = new AtomicReference<>();

    @Override
    protected void run() throws Exception {
        // Recorded so triggerShutdown can interrupt a blocking iteration; if shutdown comes before
        // this point, only the flag stops the loop.
        thisThread.set(Thread.currentThread());
        try {
            while (running.get() && !Thread.currentThread().isInterrupted()) {
                runOneIteration();
            }
        } catch (Exception ex) {
            if (!exHasInterruptedRootCause(ex)) {
                LoggerFactory.getLogger(getClass()).warn("Caught exception while looping - will exit", ex);
                throw ex;
            } else {
                LoggerFactory.getLogger(getClass()).debug("Interrupted while looping - will exit", ex);
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean exHasInterruptedRootCause(Exception ex) {
        int i = 0;
        // Looks at the exception and at most nine causes beneath it; a RuntimeException wrapping
        // an InterruptedException matches at depth one.
        for (Throwable iter = ex; i < 10 && iter != null; iter = iter.getCause(), i++) {
            if (iter instanceof InterruptedException) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void triggerShutdown() {
        running.set(false);
        Thread threadRef = thisThread.get();
        if (threadRef != null) {
            threadRef.interrupt();
        }
    }

    protected abstract void runOneIteration() throws Exception;
}
