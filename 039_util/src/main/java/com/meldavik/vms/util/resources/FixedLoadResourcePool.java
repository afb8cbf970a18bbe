package com.meldavik.vms.util.resources;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.Resource;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows a checkout while the supplied load is at most the threshold, e.g. CPU usage at most 70
 * percent. A higher load is checked again every few milliseconds until the checkout time runs
 * out. Nothing is counted, so closing the returned Resource has nothing to give back.
 */
public class FixedLoadResourcePool implements ResourcePool {
    private static final Logger LOG = LoggerFactory.getLogger(FixedLoadResourcePool.class);
    private static final long RECHECK_MS = 10;

    private final Number threshold;
    private final Supplier<Number> loadSupplier;
    private final Function<String, ? extends RuntimeException> exceptionSupplier;

    public FixedLoadResourcePool(Number threshold, Supplier<Number> loadSupplier,
            Function<String, ? extends RuntimeException> exceptionSupplier) {
        this.threshold = Preconditions.checkNotNull(threshold);
        this.loadSupplier = Preconditions.checkNotNull(loadSupplier, "No load supplier");
        this.exceptionSupplier = Preconditions.checkNotNull(exceptionSupplier);
    }

    @Override
    public Resource tryCheckout(long time, TimeUnit unit) {
        long deadline = System.nanoTime() + unit.toNanos(time);
        while (true) {
            double load = loadSupplier.get().doubleValue();
            if (load <= threshold.doubleValue()) {
                return Resource.NO_OP;
            }
            long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remainingMs <= 0) {
                LOG.debug("Load {} stayed above {}", load, threshold);
                throw exceptionSupplier.apply("Load " + load + " is above the limit of " + threshold);
            }
            try {
                Thread.sleep(Math.min(remainingMs, RECHECK_MS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw exceptionSupplier.apply("Interrupted while waiting for load to drop");
            }
        }
    }
}
