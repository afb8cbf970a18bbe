package com.meldavik.vms.driver.management;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Immutable settings of the driver manager, read from the config store: the threads that start
 * and maintain drivers, the threads that refresh them, and how often a driver gets a full refresh.
 */
public class DriverManagerConfig {

    private final Integer maintenanceThreadPoolSize;
    private final Integer refreshThreadPoolSize;
    private final Integer driverRefreshIntervalSeconds;

    public static final class Field {
        public static final String MAINTENANCE_THREAD_POOL_SIZE = "maintenance_thread_pool_size";
        public static final String REFRESH_THREAD_POOL_SIZE = "refresh_thread_pool_size";
        public static final String DRIVER_REFRESH_INTERVAL_SECONDS = "driver_refresh_interval_seconds";
    }

    @JsonCreator
    public DriverManagerConfig(@JsonProperty(Field.MAINTENANCE_THREAD_POOL_SIZE) Integer maintenanceThreadPoolSize,
                               @JsonProperty(Field.REFRESH_THREAD_POOL_SIZE) Integer refreshThreadPoolSize,
                               @JsonProperty(Field.DRIVER_REFRESH_INTERVAL_SECONDS) Integer driverRefreshIntervalSeconds) {
        this.maintenanceThreadPoolSize = Preconditions.checkNotNull(maintenanceThreadPoolSize,
                "maintenanceThreadPoolSize (Integer) is a required field");
        this.refreshThreadPoolSize = Preconditions.checkNotNull(refreshThreadPoolSize,
                "refreshThreadPoolSize (Integer) is a required field");
        this.driverRefreshIntervalSeconds = Preconditions.checkNotNull(driverRefreshIntervalSeconds,
                "driverRefreshIntervalSeconds (Integer) is a required field");
    }

    /**
     * Threads that create drivers and run the managed devices' maintenance.
     */
    @JsonProperty(Field.MAINTENANCE_THREAD_POOL_SIZE)
    public Integer getMaintenanceThreadPoolSize() {
        return maintenanceThreadPoolSize;
    }

    /**
     * Threads that poll the drivers for changes.
     */
    @JsonProperty(Field.REFRESH_THREAD_POOL_SIZE)
    public Integer getRefreshThreadPoolSize() {
        return refreshThreadPoolSize;
    }

    /**
     * Seconds between full refreshes of a driver; polls in between only check it is online.
     */
    @JsonProperty(Field.DRIVER_REFRESH_INTERVAL_SECONDS)
    public Integer getDriverRefreshIntervalSeconds() {
        return driverRefreshIntervalSeconds;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DriverManagerConfig.class)
                .add("maintenanceThreadPoolSize", maintenanceThreadPoolSize)
                .add("refreshThreadPoolSize", refreshThreadPoolSize)
                .add("driverRefreshIntervalSeconds", driverRefreshIntervalSeconds)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defaults: ten maintenance threads, one refresh thread per processor, a full refresh every
     * 90 seconds.
     */
    public static class Builder {
        private Integer maintenanceThreadPoolSize = 10;
        private Integer refreshThreadPoolSize = Runtime.getRuntime().availableProcessors();
        private Integer driverRefreshIntervalSeconds = 90;

        public Builder maintenanceThreadPoolSize(Integer maintenanceThreadPoolSize) {
            this.maintenanceThreadPoolSize = maintenanceThreadPoolSize;
            return this;
        }

        public Builder refreshThreadPoolSize(Integer refreshThreadPoolSize) {
            this.refreshThreadPoolSize = refreshThreadPoolSize;
            return this;
        }

        public Builder driverRefreshIntervalSeconds(Integer driverRefreshIntervalSeconds) {
            this.driverRefreshIntervalSeconds = driverRefreshIntervalSeconds;
            return this;
        }

        public DriverManagerConfig build() {
            return new DriverManagerConfig(maintenanceThreadPoolSize, refreshThreadPoolSize, driverRefreshIntervalSeconds);
        }
    }
}
