/*
 * Holds the gRPC server's listening port, either read from JSON through Jackson or built in code;
 * the builder's default port is what RPCHandler falls back to.
 */
package com.meldavik.vms.pelcotools.handlers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class GrpcConfig {
    /**
     * The configuration RPCHandler reads (its class name). Its file in the program's load folder
     * marks the Toolbox program, so the Toolbox components run only where it exists.
     */
    public static final String CONFIG_NAME = "com.meldavik.vms.pelcotools.handlers.RPCHandler";

    private final Integer port;

    /**
     * Holds the JSON key, which toString reuses so that its label matches the JSON property.
     */
    public static final class Field {
        public static final String PORT = "port";
    }

    /**
     * Jackson calls this with the "port" property; a missing or null port fails with a
     * NullPointerException carrying the message below, so no instance holds a null port.
     */
    @JsonCreator
    public GrpcConfig(@JsonProperty("port") Integer port) {
        Preconditions.checkNotNull(port, "port (Integer) is a required field");
        this.port = port;
    }

    @JsonProperty("port")
    public Integer getPort() {
        return port;
    }

    public static class Builder {
        /**
         * Defaults to 31457, which builder() keeps unless port() overrides it; passing null to
         * port() makes build() fail at the constructor check.
         */
        private Integer port = 31457;

        public Builder() {
        }

        public Builder(GrpcConfig original) {
            this.port = original.getPort();
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public GrpcConfig build() {
            return new GrpcConfig(port);
        }
    }

    /**
     * Equality and hash code depend only on the port, so two configs with the same port compare
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof GrpcConfig))
            return false;

        GrpcConfig that = (GrpcConfig) other;
        return Objects.equal(this.port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.port);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(GrpcConfig.class).add(Field.PORT, port).omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(GrpcConfig copy) {
        return new Builder(copy);
    }
}
