package com.meldavik.vms.util.resources;

import java.util.function.Function;

/**
 * Knows the machine's current loads and builds pools limited by them.
 */
public interface ResourceManager {

    Number getLoad(LoadType loadType);

    /**
     * exceptionSupplier makes the exception a pool throws, from a message, when a checkout is
     * refused.
     */
    ResourcePoolBuilder poolBuilder(Function<String, RuntimeException> exceptionSupplier);
}
