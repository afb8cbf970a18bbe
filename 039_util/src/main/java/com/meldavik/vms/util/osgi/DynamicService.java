package com.meldavik.vms.util.osgi;

/**
 * A service that can be taken down for a while, e.g. the data store while its database is
 * restored, and brought back up by closing the handle stopTemporarily returns.
 */
public interface DynamicService {

    /**
     * Stops the service; closing the returned handle starts it again.
     */
    AutoCloseable stopTemporarily();
}
