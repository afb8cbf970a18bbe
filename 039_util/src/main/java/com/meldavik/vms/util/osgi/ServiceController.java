/*
 * Contract for a controlled service: an optional current instance, an active flag, and a temporary
 * stop returning a Resource.
 */
package com.meldavik.vms.util.osgi;

import com.meldavik.vms.util.Resource;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

public interface ServiceController<T> {
    Optional<T> getService();
    Resource stopTemporarily(int timeout, TimeUnit timeUnit);
    boolean isActive();
}
