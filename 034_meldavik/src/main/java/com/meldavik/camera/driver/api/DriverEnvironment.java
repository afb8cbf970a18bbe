package com.meldavik.camera.driver.api;

import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * What the program running the drivers offers them: its address, a shared scheduler, web service
 * and console command registration, and a small key/value store that outlives the driver.
 */
public interface DriverEnvironment {

    /**
     * Address of this host, as devices see it.
     */
    InetAddress getHostIp();

    /**
     * Scheduler shared by all drivers; drivers must not shut it down.
     */
    ScheduledExecutorService getExecutor();

    /**
     * Runs the refresh method periodically on the shared scheduler.
     */
    ScheduledFuture<?> scheduleRefresh(RunnableWithCatch refreshMethod);

    /**
     * Publishes a JAX-RS resource (annotated with @Path) and gives the URI devices reach it at.
     */
    URI registerWebServiceHandler(Object object);

    void unregisterWebServiceHandler(Object object);

    void saveData(String key, String value);

    Optional<String> getData(String key);

    /**
     * Offers the handler's commands on the console under scope.
     */
    CommandHandlerRegistration registerCommandHandler(Object handler, String scope, String... commands);
}
