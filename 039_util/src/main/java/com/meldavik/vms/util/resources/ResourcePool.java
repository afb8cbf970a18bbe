package com.meldavik.vms.util.resources;

import com.meldavik.vms.util.Resource;

import java.util.concurrent.TimeUnit;

/**
 * Hands out permission to do a piece of costly work, such as serving a stream or building a
 * thumbnail.
 */
public interface ResourcePool {

    /**
     * Waits up to the given time for the pool to allow one more checkout. Closing the returned
     * Resource gives it back. When the pool stays exhausted, throws the exception the pool was
     * built with.
     */
    Resource tryCheckout(long time, TimeUnit unit);
}
