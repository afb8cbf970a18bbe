/*
 * Holds the tunnel client's settings, namely the prefix placed before the tunnel binary name and
 * whether to pass the verbose flag. It is read from JSON through the annotated constructor or made
 * with the Builder. Equality, hashing and toString cover both fields, so two configs with the same
 * values are interchangeable.
 */
package com.meldavik.vms.server.common.elevate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class TunnelClientConfig {
    private String binPath;
    private Boolean verboseOutput;

    /**
     * JSON property names shared by the constructor parameters and the getters.
     */
    public static final class Field {
        public static final String BIN_PATH = "binPath";
        public static final String VERBOSE_OUTPUT = "verboseOutput";
    }

    /**
     * Leaves both fields null; this is the only way to get a config with null fields, which
     * toString then omits.
     */
    protected TunnelClientConfig() {
    }

    @JsonCreator
    public TunnelClientConfig(@JsonProperty(Field.BIN_PATH) String binPath,
                              @JsonProperty(Field.VERBOSE_OUTPUT) Boolean verboseOutput) {
        // Both fields are required, so a JSON document missing either property is rejected here by
        // the null check instead of producing a partial config.
        Preconditions.checkNotNull(binPath, "binPath (String) is a required field");
        this.binPath = binPath;
        Preconditions.checkNotNull(verboseOutput, "verboseOutput (Boolean) is a required field");
        this.verboseOutput = verboseOutput;
    }

    @JsonProperty(Field.BIN_PATH)
    public String getBinPath() {
        return binPath;
    }

    @JsonProperty(Field.VERBOSE_OUTPUT)
    public Boolean isVerboseOutput() {
        return verboseOutput;
    }

    public static class Builder {
        /**
         * Defaults used when a value is never set: an empty bin path and verbose output off, which
         * TunnelClient uses as its fallback config.
         */
        private String binPath = "";
        private Boolean verboseOutput = false;

        public Builder() {
            // empty constructor
        }

        /**
         * Copies both values, so setting a field on this builder leaves the original config
         * unchanged.
         */
        public Builder(TunnelClientConfig original) {
            this.binPath = original.getBinPath();
            this.verboseOutput = original.isVerboseOutput();
        }

        public Builder binPath(String binPath) {
            this.binPath = binPath;
            return this;
        }

        public Builder verboseOutput(Boolean verboseOutput) {
            this.verboseOutput = verboseOutput;
            return this;
        }

        /**
         * A null passed to either setter makes build fail the constructor's null check.
         */
        public TunnelClientConfig build() {
            return new TunnelClientConfig(
                    this.binPath,
                    this.verboseOutput);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunnelClientConfig)) {
            return false;
        }
        TunnelClientConfig that = (TunnelClientConfig) other;
        // Field comparison
        return Objects.equal(this.binPath, that.binPath)
                && Objects.equal(this.verboseOutput, that.verboseOutput);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                binPath,
                verboseOutput);
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(TunnelClientConfig.class)
                .add("binPath", binPath)
                .add("verboseOutput", verboseOutput)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(TunnelClientConfig copy) {
        return new Builder(copy);
    }

}
