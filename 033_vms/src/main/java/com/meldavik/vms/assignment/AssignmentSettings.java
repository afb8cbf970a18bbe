/*
 * Holds two required integer limits, a recording bandwidth and a stream count, as an immutable
 * value that Jackson reads and writes under the names in Field. The JSON creator rejects a missing
 * value with a NullPointerException, so every instance carries both numbers. The Builder starts
 * from fixed defaults or from an existing instance, then passes through the same constructor, so
 * the null check also covers built copies.
 */
package com.meldavik.vms.assignment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Model for the assignment limits on recording bandwidth and stream count
 */
public class AssignmentSettings {

    /**
     * These key strings are shared by the constructor and getter annotations, so reading and
     * writing use the same JSON names.
     */
    public static final class Field {
        public static final String MAX_RECORDING_MBPS        = "maxRecordingMbps";
        public static final String MAX_RECORDING_STREAMS     = "maxRecordingStreams";
    }
    private final Integer  maxRecordingMbps;
    private final Integer  maxRecordingStreams;


    @JsonCreator
    public AssignmentSettings(
            @JsonProperty(Field.MAX_RECORDING_MBPS)    Integer  maxRecordingMbps,
            @JsonProperty(Field.MAX_RECORDING_STREAMS) Integer  maxRecordingStreams) {

        // Guava throws NullPointerException with this message when the JSON omits the field or a
        // builder passes null.
        Preconditions.checkNotNull(maxRecordingMbps, "maxRecordingMbps (Integer) is a required field");
        this.maxRecordingMbps = maxRecordingMbps;

        Preconditions.checkNotNull(maxRecordingStreams, "maxRecordingStreams (Integer) is a required field");
        this.maxRecordingStreams = maxRecordingStreams;
    }

    @JsonProperty(Field.MAX_RECORDING_MBPS)
    public Integer getMaxRecordingMbps() {
        return maxRecordingMbps;
    }

    @JsonProperty(Field.MAX_RECORDING_STREAMS)
    public Integer getMaxRecordingStreams() {
        return maxRecordingStreams;
    }

    // --- Boiler plate code --- //

    public static class Builder {

        /**
         * These are the defaults used by builder(): an unchanged builder yields 450 and 1000.
         */
        private Integer maxRecordingMbps = 450;
        private Integer maxRecordingStreams = 1000;

        public Builder() {
        }

        public Builder(AssignmentSettings original) {
            this.maxRecordingMbps = original.getMaxRecordingMbps();
            this.maxRecordingStreams = original.getMaxRecordingStreams();
        }

        /**
         * Accepts null, but build() then fails in the constructor's check.
         */
        public Builder maxRecordingMbps(Integer maxRecordingMbps) {

            this.maxRecordingMbps = maxRecordingMbps;
            return this;
        }

        public Builder maxRecordingStreams(Integer maxRecordingStreams) {

            this.maxRecordingStreams = maxRecordingStreams;
            return this;
        }

        public AssignmentSettings build() {
            return new AssignmentSettings(maxRecordingMbps, maxRecordingStreams);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AssignmentSettings)) {
            return false;
        }

        AssignmentSettings that = (AssignmentSettings) other;
        // Objects.equal compares the boxed values by equals, so two instances holding 450 and 1000
        // are equal even when the Integer objects differ.
        return Objects.equal(maxRecordingMbps, that.maxRecordingMbps)
            && Objects.equal(maxRecordingStreams, that.maxRecordingStreams);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(maxRecordingMbps, maxRecordingStreams);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AssignmentSettings.class)
            .add("maxRecordingMbps", maxRecordingMbps)
            .add("maxRecordingStreams", maxRecordingStreams)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AssignmentSettings copy) {
            return new Builder(copy);
    }
}
