package com.meldavik.vms.util.resources;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.vms.resource.management.ResourceManagerImpl;
import com.meldavik.vms.util.Resource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ResourcePoolTest {

    static class TooBusy extends RuntimeException {
        TooBusy(String message) {
            super(message);
        }
    }

    private final ResourceManagerImpl manager = new ResourceManagerImpl();

    @Test
    void countLimitGivesPermitsBackOnClose() {
        ResourcePool pool = manager.poolBuilder(TooBusy::new).limitByCount(2).build();
        Resource first = pool.tryCheckout(10, TimeUnit.MILLISECONDS);
        try (Resource second = pool.tryCheckout(10, TimeUnit.MILLISECONDS)) {
            assertThrows(TooBusy.class, () -> pool.tryCheckout(20, TimeUnit.MILLISECONDS));
        }
        pool.tryCheckout(10, TimeUnit.MILLISECONDS).close();
        first.close();
    }

    @Test
    void loadLimitWaitsForTheLoadAndARefusalKeepsNoCountPermit() {
        AtomicInteger cpu = new AtomicInteger(90);
        ResourcePool pool = manager.poolBuilder(TooBusy::new).limitByCount(1).limitByLoad(cpu::get, 70).build();

        assertThrows(TooBusy.class, () -> pool.tryCheckout(30, TimeUnit.MILLISECONDS));

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            scheduler.schedule(() -> cpu.set(70), 50, TimeUnit.MILLISECONDS);
            // Succeeds once the load is down to the limit, and only because the refused checkout
            // gave back the count permit it had taken before the load check failed.
            pool.tryCheckout(1, TimeUnit.SECONDS).close();
        } finally {
            scheduler.shutdownNow();
        }
    }
}
