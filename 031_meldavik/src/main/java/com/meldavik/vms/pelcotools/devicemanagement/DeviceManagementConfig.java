/*
 * Holds three required Integer settings and reads them from JSON through the annotated
 * constructor, which fails on any null value. The annotated getters write the values back out
 * under the same keys defined in Field. The Builder starts from fixed defaults or from a copy of
 * an existing instance, and build() goes through the same constructor, so every way of creating an
 * instance runs the same null checks. equals, hashCode and toString each cover all three values.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class DeviceManagementConfig {

    /**
     * These three values are never null once the constructor returns, because each is checked
     * before it is assigned.
     */
    private final Integer driverRefreshIntervalMs;
    private final Integer maxDriverFailureAttempts;
    private final Integer timeDriverEligibleForDiscovery;

    /**
     * Utility class for JSON property names.
     */
    public static final class Field {

        /**
         * These names are shared by the Jackson annotations, the null-check messages and the
         * toString keys, so renaming one changes the JSON key everywhere at once.
         */
        public static final String DRIVER_REFRESH_INTERVAL_MS = "driverRefreshIntervalMs";
        public static final String MAX_DRIVER_FAILURE_ATTEMPTS = "maxDriverFailureAttempts";
        public static final String TIME_DRIVER_ELIGIBLE_FOR_DISCOVERY = "timeDriverEligibleForDiscovery";
    }

    /**
     * Constructs a new instance.
     *
     * @param driverRefreshIntervalMs
     *            the {@code driverRefreshIntervalMs} property.
     * @param maxDriverFailureAttempts
     *            the {@code maxDriverFailureAttempts} property.
     * @param timeDriverEligibleForDiscovery
     *            the {@code timeDriverEligibleForDiscovery} property.
     */
    @JsonCreator
    public DeviceManagementConfig(@JsonProperty(Field.DRIVER_REFRESH_INTERVAL_MS) Integer driverRefreshIntervalMs,
            @JsonProperty(Field.MAX_DRIVER_FAILURE_ATTEMPTS) Integer maxDriverFailureAttempts, @JsonProperty(Field.TIME_DRIVER_ELIGIBLE_FOR_DISCOVERY) Integer timeDriverEligibleForDiscovery) {
        super();
        // Guava's checkNotNull throws NullPointerException with a message such as
        // "driverRefreshIntervalMs (Integer) is a required field", so a JSON document that lacks
        // any of the three keys fails construction. No range is checked, so zero or negative
        // values are accepted.
        Preconditions.checkNotNull(driverRefreshIntervalMs, Field.DRIVER_REFRESH_INTERVAL_MS + " (Integer) is a required field");
        this.driverRefreshIntervalMs = driverRefreshIntervalMs;
        Preconditions.checkNotNull(maxDriverFailureAttempts, Field.MAX_DRIVER_FAILURE_ATTEMPTS + " (Integer) is a required field");
        this.maxDriverFailureAttempts = maxDriverFailureAttempts;
        Preconditions.checkNotNull(timeDriverEligibleForDiscovery, Field.TIME_DRIVER_ELIGIBLE_FOR_DISCOVERY + " (Integer) is a required field");
        this.timeDriverEligibleForDiscovery = timeDriverEligibleForDiscovery;
    }

    /**
     * Annotating the getters makes serialization emit the same keys the constructor reads, so a
     * written instance can be read back unchanged.
     */
    @JsonProperty(Field.DRIVER_REFRESH_INTERVAL_MS)
    public Integer getDriverRefreshIntervalMs() {
        return this.driverRefreshIntervalMs;
    }

    @JsonProperty(Field.MAX_DRIVER_FAILURE_ATTEMPTS)
    public Integer getMaxDriverFailureAttempts() {
        return this.maxDriverFailureAttempts;
    }

    @JsonProperty(Field.TIME_DRIVER_ELIGIBLE_FOR_DISCOVERY)
    public Integer getTimeDriverEligibleForDiscovery() {
        return this.timeDriverEligibleForDiscovery;
    }

    /**
     * @return a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a new instance based on an existing one.
     *
     * @param copy
     *            An existing DeviceManagementConfig.
     *
     * @return the new builder.
     */
    public static Builder builder(DeviceManagementConfig copy) {
        // The Builder copy constructor calls getters on copy, so passing null throws
        // NullPointerException right away.
        return new Builder(copy);
    }

    /**
     * Used to build instances of type 'DeviceManagementConfig'. Initialize attributes and then invoke the build method to get an
     * instance.
     **/
    public static class Builder {

        /**
         * These defaults apply only to builder() with no argument: an unset field builds with
         * 120000, 2 and 15 respectively.
         */
        private Integer driverRefreshIntervalMs = 120000;
        private Integer maxDriverFailureAttempts = 2;
        private Integer timeDriverEligibleForDiscovery = 15;

        public Builder() {
        }

        /**
         * Copies the current values, so changes made on the builder never affect original.
         */
        public Builder(DeviceManagementConfig original) {
            this.driverRefreshIntervalMs = original.getDriverRefreshIntervalMs();
            this.maxDriverFailureAttempts = original.getMaxDriverFailureAttempts();
            this.timeDriverEligibleForDiscovery = original.getTimeDriverEligibleForDiscovery();
        }

        /**
         * The setters accept null without checking; the null only fails later, when build() runs
         * the constructor's checks.
         */
        public Builder driverRefreshIntervalMs(Integer driverRefreshIntervalMs) {
            this.driverRefreshIntervalMs = driverRefreshIntervalMs;
            return this;
        }

        public Builder maxDriverFailureAttempts(Integer maxDriverFailureAttempts) {
            this.maxDriverFailureAttempts = maxDriverFailureAttempts;
            return this;
        }

        public Builder timeDriverEligibleForDiscovery(Integer timeDriverEligibleForDiscovery) {
            this.timeDriverEligibleForDiscovery = timeDriverEligibleForDiscovery;
            return this;
        }

        /**
         * Each call returns a new instance from the builder's current values, so one builder can
         * build several configs in sequence.
         */
        public DeviceManagementConfig build() {
            return new DeviceManagementConfig(this.driverRefreshIntervalMs, this.maxDriverFailureAttempts,
                    this.timeDriverEligibleForDiscovery);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceManagementConfig)) {
            return false;
        }
        DeviceManagementConfig that = (DeviceManagementConfig) other;
        // Objects.equal compares values and treats two nulls as equal. Because of the instanceof
        // test, a subclass instance with the same three values also compares equal.
        return Objects.equal(this.driverRefreshIntervalMs, that.driverRefreshIntervalMs)
                && Objects.equal(this.maxDriverFailureAttempts, that.maxDriverFailureAttempts)
                && Objects.equal(this.timeDriverEligibleForDiscovery, that.timeDriverEligibleForDiscovery);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances always get equal
        // hash codes.
        return Objects.hashCode(driverRefreshIntervalMs, maxDriverFailureAttempts, timeDriverEligibleForDiscovery);
    }

    @Override
    public String toString() {
        // For the builder defaults this prints
        // DeviceManagementConfig{driverRefreshIntervalMs=120000, maxDriverFailureAttempts=2,
        // timeDriverEligibleForDiscovery=15}.
        return MoreObjects.toStringHelper(DeviceManagementConfig.class)
                .add(Field.DRIVER_REFRESH_INTERVAL_MS, this.driverRefreshIntervalMs)
                .add(Field.MAX_DRIVER_FAILURE_ATTEMPTS, this.maxDriverFailureAttempts)
                .add(Field.TIME_DRIVER_ELIGIBLE_FOR_DISCOVERY, this.timeDriverEligibleForDiscovery).omitNullValues().toString();
    }

}
