/*
 * Holds the connect and read timeouts, in milliseconds, for a stream view session. Jackson maps
 * them to the snake_case names in Field. The JSON creator rejects a missing value, while the
 * Builder starts both at 30000 ms and builds through that same checked constructor.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class StreamViewSession {

    /**
     * Property names shared by the creator parameters and the getters, so serialization and
     * deserialization use the same keys.
     */
    public static final class Field {

        public static final String CONNECT_TIMEOUT_MS = "connect_timeout_ms";
        public static final String READ_TIMEOUT_MS = "read_timeout_ms";

    }

    private Integer connectTimeoutMillis;
    private Integer readTimeoutMillis;

    /**
     * Leaves both fields null without the required checks, which is why equals, hashCode and
     * toString all tolerate nulls.
     */
    protected StreamViewSession() {
    }

    @JsonCreator
    public StreamViewSession(@JsonProperty(Field.CONNECT_TIMEOUT_MS) Integer connectTimeoutMillis,
                             @JsonProperty(Field.READ_TIMEOUT_MS) Integer readTimeoutMillis) {
        // A missing JSON property arrives as null and fails here with NullPointerException, so
        // both timeouts are required on input.
        Preconditions.checkNotNull(connectTimeoutMillis,
                "connectTimeoutMillis (Integer) is a required field");
        this.connectTimeoutMillis = connectTimeoutMillis;
        Preconditions.checkNotNull(readTimeoutMillis,
                "readTimeoutMillis (Integer) is a required field");
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @JsonProperty(Field.CONNECT_TIMEOUT_MS)
    public Integer getConnectTimeoutMillis() {
        return this.connectTimeoutMillis;
    }

    @JsonProperty(Field.READ_TIMEOUT_MS)
    public Integer getReadTimeoutMillis() {
        return this.readTimeoutMillis;
    }

    public static class Builder {
        /**
         * Both defaults are 30000 ms, which is 30 seconds.
         */
        private Integer connectTimeoutMillis = 30000;
        private Integer readTimeoutMillis = 30000;

        public Builder() {
        }

        public Builder(StreamViewSession original) {
            this.connectTimeoutMillis = original.getConnectTimeoutMillis();
            this.readTimeoutMillis = original.getReadTimeoutMillis();
        }

        public Builder connectTimeoutMillis(Integer connectTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            return this;
        }

        public Builder readTimeoutMillis(Integer readTimeoutMillis) {
            this.readTimeoutMillis = readTimeoutMillis;
            return this;
        }

        /**
         * Passes through the checking constructor, so setting either timeout to null on the
         * builder fails at build rather than when the setter is called.
         */
        public StreamViewSession build() {
            return new StreamViewSession(connectTimeoutMillis, readTimeoutMillis);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StreamViewSession)) {
            return false;
        }
        StreamViewSession that = (StreamViewSession) other;
        // Guava's Objects.equal treats two nulls as equal, so instances from the protected
        // constructor compare safely.
        return Objects.equal(this.connectTimeoutMillis, that.connectTimeoutMillis)
                && Objects.equal(this.readTimeoutMillis, that.readTimeoutMillis);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(connectTimeoutMillis, readTimeoutMillis);
    }

    @Override
    public String toString() {
        // Null fields are left out of the string rather than printed as null.
        return MoreObjects.toStringHelper(StreamViewSession.class)
                .add("connectTimeoutMillis", this.connectTimeoutMillis)
                .add("readTimeoutMillis", this.readTimeoutMillis)
                .omitNullValues()
                .toString();
    }


    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(StreamViewSession copy) {
        return new Builder(copy);
    }
}
