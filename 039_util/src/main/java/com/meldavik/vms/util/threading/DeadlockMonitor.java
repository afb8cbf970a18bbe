/*
 * Holds at most one process-wide monitor in a static reference. startTimer delegates to it, or
 * returns Resource.NO_OP when none is registered, so callers can always close the result.
 */
package com.meldavik.vms.util.threading;

import com.meldavik.vms.util.Resource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.Duration;

/**
 * This is a generic interface used to provide deadlock detection within an
 * application.
 */
public abstract class DeadlockMonitor {
    private static final AtomicReference<DeadlockMonitor> provider = new AtomicReference<>();

    public abstract Heartbeat register(Duration timeout);

    public abstract void unregister(Heartbeat beat);

    public abstract Resource beginMonitoredBlock(int time, TimeUnit unit);

    protected void registerAsProvider() {
        // compareAndSet keeps the first registered provider and ignores later ones;
        // unregisterAsProvider clears the slot only if this instance holds it.
        provider.compareAndSet(null, this);
    }

    protected void unregisterAsProvider() {
        provider.compareAndSet(this, null);
    }

    public static Resource startTimer(int time, TimeUnit unit) {
        DeadlockMonitor monitor = provider.get();
        if (monitor != null) {
            return monitor.beginMonitoredBlock(time, unit);
        } else {
            return Resource.NO_OP;
        }
    }

    public interface HeartbeatClose extends Resource {
        /**
         * Redeclares close with no throws clause, so heartbeat handles close without a catch.
         */
        @Override
        void close();
    }

    public interface Heartbeat {
        HeartbeatClose open();

        boolean isHealthy();
    }
}
