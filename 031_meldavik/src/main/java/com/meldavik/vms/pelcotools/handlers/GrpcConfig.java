/*
 * Holds the gRPC port setting as an immutable value that Jackson can read and write under the key
 * "port", with a builder for instances built in code or copied from another. Every construction
 * path, JSON or builder, goes through the one constructor, so a null port is rejected there.
 */
package com.meldavik.vms.pelcotools.handlers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class GrpcConfig {
    private final Integer port;

    public static final class Field {
        public static final String PORT = "port";
    }

    @JsonCreator
    public GrpcConfig(
            @JsonProperty(Field.PORT) Integer port) {
        // Preconditions.checkNotNull throws NullPointerException with this message, so
        // Builder.port(null) followed by build() also fails here.
        Preconditions.checkNotNull(port, Field.PORT + " (Integer) is a required field");
        this.port = port;
    }

    @JsonProperty(Field.PORT)
    public Integer getPort() {
        return port;
    }

    public static class Builder {
        /**
         * A fresh Builder, as returned by builder(), yields 31457 unless port(...) overrides it.
         */
        private Integer port = 31457;
        public Builder() {
        }

        public Builder(GrpcConfig original) {
            port = original.getPort();
        }

        public GrpcConfig.Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public GrpcConfig build() {
            return new GrpcConfig(port);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GrpcConfig)) {
            return false;
        }
        GrpcConfig that = (GrpcConfig) other;
        // Equality and hashCode depend on the port alone.
        return Objects.equal(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(port);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(GrpcConfig.class)
                .add(Field.PORT, port)
                .omitNullValues()
                .toString();
    }

    public static GrpcConfig.Builder builder() {
        return new GrpcConfig.Builder();
    }

    public static GrpcConfig.Builder builder(GrpcConfig copy) {
        return new GrpcConfig.Builder(copy);
    }
}
