/*
 * Carries five required integer settings, two timeouts and three monitor intervals, as an
 * immutable value bound to JSON through the snake-case names in Field. The constructor null-checks
 * each value in turn, so an instance never holds a null and the first missing one decides the
 * exception message. The Builder starts from fixed defaults or copies an existing instance, and
 * build() passes its values through the same constructor. equals, hashCode and toString cover the
 * same five fields.
 */
package com.meldavik.vms.failover;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class FailoverServiceConfig {

    /**
     * The snake-case JSON keys are shared by the creator parameters and the getters, so a
     * serialized config reads back into an equal one.
     */
    public static final class Field {
        public static final String CONNECT_TIMEOUT = "connect_timeout";
        public static final String READ_TIMEOUT = "read_timeout";
        public static final String MONITOR_SYNC_INTERVAL = "monitor_sync_interval";
        public static final String MONITOR_FULL_SYNC_INTERVAL = "monitor_full_sync_interval";
        public static final String MONITOR_CHECK_INTERVAL = "monitor_check_interval";
    }

    /**
     * All five fields are set once in the constructor and are never null afterwards, since each
     * passes checkNotNull first.
     */
    private final Integer                          connectTimeout;
    private final Integer                          readTimeout;
    private final Integer                          monitorSyncIntervalSeconds;
    private final Integer                          monitorFullSyncIntervalMinutes;
    private final Integer                          monitorCheckIntervalSeconds;

    @JsonCreator
    public FailoverServiceConfig(
            @JsonProperty(Field.CONNECT_TIMEOUT) Integer connectTimeout,
            @JsonProperty(Field.READ_TIMEOUT) Integer readTimeout,
            @JsonProperty(Field.MONITOR_SYNC_INTERVAL) Integer monitorSyncIntervalSeconds,
            @JsonProperty(Field.MONITOR_FULL_SYNC_INTERVAL) Integer monitorFullSyncIntervalMinutes,
            @JsonProperty(Field.MONITOR_CHECK_INTERVAL) Integer monitorCheckIntervalSeconds) {
        // The checks run in field order, so with both connect_timeout and read_timeout missing,
        // the error names connectTimeout because it is checked first.
        Preconditions.checkNotNull(connectTimeout, "connectTimeout (Integer) is a required field");
        this.connectTimeout = connectTimeout;
        Preconditions.checkNotNull(readTimeout, "readTimeout (Integer) is a required field");
        this.readTimeout = readTimeout;
        Preconditions.checkNotNull(monitorSyncIntervalSeconds, "monitorSyncIntervalSeconds (Integer) is a required field");
        this.monitorSyncIntervalSeconds = monitorSyncIntervalSeconds;
        Preconditions.checkNotNull(monitorFullSyncIntervalMinutes, "monitorFullSyncIntervalMinutes (Integer) is a required field");
        this.monitorFullSyncIntervalMinutes = monitorFullSyncIntervalMinutes;
        Preconditions.checkNotNull(monitorCheckIntervalSeconds, "monitorCheckIntervalSeconds (Integer) is a required field");
        this.monitorCheckIntervalSeconds = monitorCheckIntervalSeconds;
    }

    @JsonProperty(Field.CONNECT_TIMEOUT)
    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    @JsonProperty(Field.READ_TIMEOUT)
    public Integer getReadTimeout() {
        return readTimeout;
    }

    @JsonProperty(Field.MONITOR_SYNC_INTERVAL)
    public Integer getMonitorSyncIntervalSeconds() {
        return monitorSyncIntervalSeconds;
    }

    @JsonProperty(Field.MONITOR_FULL_SYNC_INTERVAL)
    public Integer getMonitorFullSyncIntervalMinutes() {
        return monitorFullSyncIntervalMinutes;
    }

    @JsonProperty(Field.MONITOR_CHECK_INTERVAL)
    public Integer getMonitorCheckIntervalSeconds() {
        return monitorCheckIntervalSeconds;
    }

    public static class Builder {

        /**
         * These are the defaults for builder(): 10 and 120 for the timeouts, then 60, 30 and 5 for
         * the three monitor intervals, in the field order above.
         */
        private Integer                          connectTimeout = 10;
        private Integer                          readTimeout = 120;
        private Integer                          monitorSyncIntervalSeconds = 60;
        private Integer                          monitorFullSyncIntervalMinutes = 30;
        private Integer                          monitorCheckIntervalSeconds = 5;

        public Builder() {
        }

        /**
         * Copies every field from original, so changing one setting on the copy leaves the other
         * four as they were.
         */
        public Builder(FailoverServiceConfig original) {
            this.connectTimeout = original.getConnectTimeout();
            this.readTimeout = original.getReadTimeout();
            this.monitorSyncIntervalSeconds = original.getMonitorSyncIntervalSeconds();
            this.monitorFullSyncIntervalMinutes = original.getMonitorFullSyncIntervalMinutes();
            this.monitorCheckIntervalSeconds = original.getMonitorCheckIntervalSeconds();
        }

        /**
         * The setters return the builder for chaining and accept null, which only surfaces as a
         * NullPointerException when build() runs the constructor checks.
         */
        public Builder connectTimeout(Integer connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }
        public Builder readTimeout(Integer readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }
        public Builder monitorSyncIntervalSeconds(Integer monitorSyncIntervalSeconds) {
            this.monitorSyncIntervalSeconds = monitorSyncIntervalSeconds;
            return this;
        }
        public Builder monitorFullSyncIntervalMinutes(Integer monitorFullSyncIntervalMinutes) {
            this.monitorFullSyncIntervalMinutes = monitorFullSyncIntervalMinutes;
            return this;
        }
        public Builder monitorCheckIntervalSeconds(Integer monitorCheckIntervalSeconds) {
            this.monitorCheckIntervalSeconds = monitorCheckIntervalSeconds;
            return this;
        }

        /**
         * The argument order must match the constructor: connect, read, sync, full sync, check.
         * All five are Integer, so a swap would still compile.
         */
        public FailoverServiceConfig build() {
            return new FailoverServiceConfig(connectTimeout, readTimeout, monitorSyncIntervalSeconds, monitorFullSyncIntervalMinutes, monitorCheckIntervalSeconds);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (! (other instanceof FailoverServiceConfig)){
            return false;
        }

        FailoverServiceConfig that = (FailoverServiceConfig) other;
        // Compares all five fields by value; keep this list, hashCode and toString in step when a
        // field is added.
        return Objects.equal(connectTimeout, that.connectTimeout)
            && Objects.equal(readTimeout, that.readTimeout)
            && Objects.equal(monitorSyncIntervalSeconds, that.monitorSyncIntervalSeconds)
            && Objects.equal(monitorFullSyncIntervalMinutes, that.monitorFullSyncIntervalMinutes)
            && Objects.equal(monitorCheckIntervalSeconds, that.monitorCheckIntervalSeconds);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal configs share a hash code.
        return Objects.hashCode(connectTimeout, readTimeout, monitorSyncIntervalSeconds,
                monitorFullSyncIntervalMinutes, monitorCheckIntervalSeconds);
    }

    @Override
    public String toString() {
        // Prints each field under its Java name, not its JSON key.
        return MoreObjects.toStringHelper(FailoverServiceConfig.class)
            .add("connectTimeout", connectTimeout)
            .add("readTimeout", readTimeout)
            .add("monitorSyncIntervalSeconds", monitorSyncIntervalSeconds)
            .add("monitorFullSyncIntervalMinutes", monitorFullSyncIntervalMinutes)
            .add("monitorCheckIntervalSeconds", monitorCheckIntervalSeconds)
            .omitNullValues()
            .toString();
    }

    /**
     * Starts a builder with the defaults listed above.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy); a null copy fails on its first getter call.
     */
    public static Builder builder(FailoverServiceConfig copy) {
            return new Builder(copy);
    }
}
