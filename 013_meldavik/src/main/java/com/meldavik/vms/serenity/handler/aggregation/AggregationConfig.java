/*
 * Holds the two HTTP timeouts, in milliseconds, used for aggregation, and reads and writes them as
 * JSON through Jackson under the keys in Field. The JSON creator and the Builder both go through
 * the public constructor, which rejects a null for either timeout, so any instance made that way
 * has both values set. The Builder starts at 30_000 ms for each timeout, or copies an existing
 * config. Equality, hashing and toString all use the same two fields.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class AggregationConfig {
    private Integer connectTimeoutMillis;
    private Integer readTimeoutMillis;

    /**
     * The same constants name the creator parameters and the getters, so parsing and serializing
     * always use matching keys.
     */
    public static final class Field {
        public static final String CONNECT_TIMEOUT_MS = "connect_timeout_ms";
        public static final String READ_TIMEOUT_MS = "read_timeout_ms";
    }

    /**
     * Leaves both timeouts null and skips the null checks of the public constructor. Two such
     * instances are equal, because Objects.equal treats two nulls as equal.
     */
    protected AggregationConfig() {
    }

    @JsonCreator
    public AggregationConfig(
            @JsonProperty(Field.CONNECT_TIMEOUT_MS) Integer connectTimeoutMillis,
            @JsonProperty(Field.READ_TIMEOUT_MS) Integer readTimeoutMillis) {
        // Guava throws NullPointerException with this message, so a JSON body missing either key
        // fails here instead of yielding a half-filled config.
        Preconditions.checkNotNull(connectTimeoutMillis, "connectTimeoutMillis (Integer) is a required field");
        this.connectTimeoutMillis = connectTimeoutMillis;
        Preconditions.checkNotNull(readTimeoutMillis, "readTimeoutMillis (Integer) is a required field");
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @JsonProperty(Field.CONNECT_TIMEOUT_MS)
    public Integer getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    @JsonProperty(Field.READ_TIMEOUT_MS)
    public Integer getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    public static class Builder {
        /**
         * 30_000 ms is 30 seconds, the value build() uses when the setter is never called.
         */
        private Integer connectTimeoutMillis = 30_000;
        private Integer readTimeoutMillis = 30_000;

        public Builder() {
        }

        /**
         * Copies both values, so the original must be non-null; a copy of a null-field instance
         * makes build() throw.
         */
        public Builder(AggregationConfig original) {
            connectTimeoutMillis = original.getConnectTimeoutMillis();
            readTimeoutMillis = original.getReadTimeoutMillis();
        }

        /**
         * Accepts null without complaint; the null is only rejected when build() calls the
         * checking constructor.
         */
        public Builder connectTimeoutMillis(Integer connectTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            return this;
        }

        public Builder readTimeoutMillis(Integer readTimeoutMillis) {
            this.readTimeoutMillis = readTimeoutMillis;
            return this;
        }

        public AggregationConfig build() {
            return new AggregationConfig(connectTimeoutMillis, readTimeoutMillis);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Uses instanceof rather than a class check, so a subclass instance with the same two
        // values compares equal.
        if (!(other instanceof AggregationConfig)) {
            return false;
        }
        AggregationConfig that = (AggregationConfig) other;
        return Objects.equal(connectTimeoutMillis, that.connectTimeoutMillis)
                && Objects.equal(readTimeoutMillis, that.readTimeoutMillis);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(connectTimeoutMillis, readTimeoutMillis);
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields, so an instance from the protected constructor prints
        // as AggregationConfig{}.
        return MoreObjects.toStringHelper(AggregationConfig.class)
                .add("connectTimeoutMillis", connectTimeoutMillis)
                .add("readTimeoutMillis", readTimeoutMillis)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static AggregationConfig.Builder builder(AggregationConfig copy) {
        return new Builder(copy);
    }
}
