/*
 * Caps how many callers hold a resource at once with a semaphore of count permits. tryCheckout
 * waits up to the given time for a permit and returns a Resource whose close releases it. On
 * timeout or interrupt it throws the exception the supplied function builds from a message. With
 * count 2, a third checkout waits until an earlier Resource is closed.
 */
package com.meldavik.vms.util.resources;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.Resource;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedCountResourcePool implements ResourcePool {
    private static final Logger LOG = LoggerFactory.getLogger(FixedCountResourcePool.class);

    private Semaphore counter;
    private Function<String, ? extends RuntimeException> exceptionSupplier;

    public FixedCountResourcePool(int count, Function<String, ? extends RuntimeException> exceptionSupplier) {
        Preconditions.checkNotNull(exceptionSupplier);
        Preconditions.checkArgument(count > 0);

        this.exceptionSupplier = exceptionSupplier;
        this.counter = new Semaphore(count);
    }

    @Override
    public Resource tryCheckout(long time, TimeUnit unit) {
        try {
            boolean ret = counter.tryAcquire(time, unit);
            if (!ret)
                throw exceptionSupplier.apply("Timed out while trying to acquire resource");
            LOG.trace("Acquired permit");
        } catch (InterruptedException e) {
            // throw exception, as we didn't acquire a permit, therefore don't need to run our lambda below
            Thread.currentThread().interrupt();
            // Restoring the interrupt flag before throwing keeps the interrupt visible to callers,
            // since the built exception takes the place of InterruptedException.
            throw exceptionSupplier.apply("Interrupted while attempting to acquire resource");
        }

        return () -> { counter.release();
                       LOG.trace("Releasing permit"); };
    }
}
