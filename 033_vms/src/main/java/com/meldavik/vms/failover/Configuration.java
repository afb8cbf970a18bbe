/*
 * Declares failover timing settings as an OSGi metatype configuration, where each annotation
 * method is an optional attribute whose default applies when no value is configured.
 */
package com.meldavik.vms.failover;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(description = "Failover config")
public @interface Configuration {

    @AttributeDefinition(required = false,
            description = "Seconds before timing out an attempt to connect a socket to a monitored recorder. " +
                    "Note that higher values may delay failover, and lower values increase the chance of failing " +
                    "over when the monitored unit is still online, due to network latency")
    int connectTimeout() default 10;

    /**
     * Has no description, so its unit is not stated here, unlike the neighbouring attributes.
     */
    @AttributeDefinition(required = false)
    int readTimeout() default 120;

    @AttributeDefinition(required = false,
            description = "Seconds between syncing modified schedules and assignments from monitored recorders")
    int monitorSyncInterval() default 60;

    /**
     * Measured in minutes, while the other intervals here are in seconds; the default of 30 means
     * a full sync every half hour.
     */
    @AttributeDefinition(required = false,
            description = "Minutes between doing full syncs from the monitored recorder, " +
                    "which will detect any missed delete notifications")
    int monitorFullSyncInterval() default 30;

    /**
     * The default of 5 gives a liveness check every five seconds.
     */
    @AttributeDefinition(required = false,
            description = "Seconds between checking liveness of monitored recorders")
    int monitorCheckInterval() default 5;

}
