/*
 * Supplies load readings and builds composite resource pools. start creates a CPU usage poller and
 * registers load suppliers for CPU and memory. getLoad and limitByLoad(LoadType) read those
 * suppliers, so both depend on start having run. The builder collects load-limited and
 * count-limited pools that share one exception factory and combines them into a MultiPool.
 */
package com.meldavik.vms.resource.management;

import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.resources.FixedCountResourcePool;
import com.meldavik.vms.util.resources.FixedLoadResourcePool;
import com.meldavik.vms.util.resources.LoadType;
import com.meldavik.vms.util.resources.MultiPool;
import com.meldavik.vms.util.resources.PeriodicSystemCpuUsagePoller;
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.util.resources.ResourcePool;
import com.meldavik.vms.util.resources.ResourcePoolBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ResourceManagerImpl implements ResourceManager {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceManagerImpl.class);

    /**
     * Filled only in start, with CPU and MEMORY entries. A type with no entry makes getLoad throw
     * NullPointerException, because get returns null.
     */
    private Map<LoadType, Supplier<Number>> loadSuppliers = new HashMap<>();

    private PeriodicSystemCpuUsagePoller poller;

    @Override
    public Number getLoad(LoadType loadType) {
        return loadSuppliers.get(loadType).get();
    }

    private class ResourcePoolBuilderImpl implements ResourcePoolBuilder {
        private List<ResourcePool> pools = new ArrayList<>();
        /**
         * Passed unchanged to every pool this builder creates, so all limits in one MultiPool
         * report failures through the same factory.
         */
        private Function<String, RuntimeException> exceptionSupplier;

        ResourcePoolBuilderImpl(Function<String, RuntimeException> exceptionSupplier) {
            this.exceptionSupplier = exceptionSupplier;
        }

        @Override
        public ResourcePoolBuilder limitByLoad(LoadType type, Number threshold) {
            // The supplier is looked up when the limit is added, so this must run after start has
            // filled the map.
            pools.add(new FixedLoadResourcePool(threshold, loadSuppliers.get(type), exceptionSupplier));
            return this;
        }

        @Override
        public ResourcePoolBuilder limitByLoad(Supplier<Number> loadSupplier, Number threshold) {
            pools.add(new FixedLoadResourcePool(threshold, loadSupplier, exceptionSupplier));
            return this;
        }

        @Override
        public ResourcePoolBuilder limitByCount(int count) {
            pools.add(new FixedCountResourcePool(count, exceptionSupplier));
            return this;
        }

        @Override
        public ResourcePool build() {
            LOG.debug("Building multipool with {} pools", pools.size());
            // Combines every limit added so far. A builder with no limits yields a MultiPool over
            // an empty list.
            return new MultiPool(pools);
        }
    }

    @Override
    public ResourcePoolBuilder poolBuilder(Function<String, RuntimeException> exceptionSupplier) {
        return new ResourcePoolBuilderImpl(exceptionSupplier);
    }

    @Activate
    public void start() {
        poller = new PeriodicSystemCpuUsagePoller(30, 1, TimeUnit.SECONDS);
        // The poller is started before the CPU supplier that reads it is registered.
        poller.startAsync();
        loadSuppliers.put(LoadType.CPU, () -> poller.getTrendingCpuUsagePercent());
        // Memory load is heap in use in bytes, for example 512 MB total minus 200 MB free gives
        // 312 MB.
        loadSuppliers.put(LoadType.MEMORY, () -> Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    @Deactivate
    public void stop() {
        // Only the poller is stopped; the load suppliers stay registered in the map.
        poller.stopAsync();
    }
}
