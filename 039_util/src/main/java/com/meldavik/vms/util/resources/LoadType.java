package com.meldavik.vms.util.resources;

/**
 * A kind of machine load that pools can be limited by.
 */
public enum LoadType {
    /**
     * Trending CPU usage of the machine, in percent.
     */
    CPU,
    /**
     * Heap in use, in bytes.
     */
    MEMORY
}
