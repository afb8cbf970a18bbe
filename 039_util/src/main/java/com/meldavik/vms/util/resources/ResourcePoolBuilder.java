package com.meldavik.vms.util.resources;

import java.util.function.Supplier;

/**
 * Builds a ResourcePool that allows a checkout only when every limit added allows it.
 */
public interface ResourcePoolBuilder {

    /**
     * Allows checkouts while the machine's load of the given type is at most threshold.
     */
    ResourcePoolBuilder limitByLoad(LoadType type, Number threshold);

    /**
     * Allows checkouts while the supplied load is at most threshold.
     */
    ResourcePoolBuilder limitByLoad(Supplier<Number> loadSupplier, Number threshold);

    /**
     * Allows at most count checkouts out at once.
     */
    ResourcePoolBuilder limitByCount(int count);

    ResourcePool build();
}
