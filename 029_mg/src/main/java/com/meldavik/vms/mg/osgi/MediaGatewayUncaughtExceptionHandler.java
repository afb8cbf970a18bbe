package com.meldavik.vms.mg.osgi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs exceptions no thread caught; an Error (such as running out of memory) leaves the process in
 * an unknown state, so it also stops the media gateway.
 */
class MediaGatewayUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(MediaGatewayUncaughtExceptionHandler.class);

    private final MediaGatewayManagedServiceComponent component;

    MediaGatewayUncaughtExceptionHandler(MediaGatewayManagedServiceComponent component) {
        this.component = component;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LOG.error("Uncaught exception in thread [{}]", thread.getName(), throwable);
        if (throwable instanceof Error) {
            LOG.error("Stopping the media gateway after an error");
            component.stop();
        }
    }
}
