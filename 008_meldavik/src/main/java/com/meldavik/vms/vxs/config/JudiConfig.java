/*
 * Holds the JSON-mapped server settings: an optional interface address, plus the outgoing and
 * playback bandwidth in Mbps, a binary resource path and a mode string. The Jackson creator
 * constructor rejects a missing required field. The Builder supplies defaults and can copy an
 * existing instance, and each build goes through that same constructor. equals, hashCode and
 * toString cover all five fields.
 */
package com.meldavik.vms.vxs.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class JudiConfig {

    private final String interfaceAddress;
    private final Integer maxOutgoingMbps;
    private final Integer minPlaybackMbps;
    private final String binaryResourceLocation;
    private final String mode;

    /**
     * These keys are shared by the Jackson annotations, the null-check messages and the toString
     * labels, so renaming one changes the JSON format too.
     */
    public static final class Field {
        public static final String INTERFACE_ADDRESS = "interfaceAddress";
        public static final String MAX_OUTGOING_MBPS = "maxOutgoingMbps";
        public static final String MIN_PLAYBACK_MBPS = "minPlaybackMbps";
        public static final String BINARY_RESOURCE_LOCATION = "binaryResourceLocation";
        public static final String MODE = "mode";
    }

    /**
     * interfaceAddress may be null; any other null throws NullPointerException with a message such
     * as "maxOutgoingMbps (Integer) is a required field".
     */
    @JsonCreator
    public JudiConfig(
            @JsonProperty(Field.INTERFACE_ADDRESS) String interfaceAddress,
            @JsonProperty(Field.MAX_OUTGOING_MBPS) Integer maxOutgoingMbps,
            @JsonProperty(Field.MIN_PLAYBACK_MBPS) Integer minPlaybackMbps,
            @JsonProperty(Field.BINARY_RESOURCE_LOCATION) String binaryResourceLocation,
            @JsonProperty(Field.MODE) String mode) {
        this.interfaceAddress = interfaceAddress;
        this.maxOutgoingMbps = Preconditions.checkNotNull(maxOutgoingMbps, Field.MAX_OUTGOING_MBPS + " (Integer) is a required field");
        this.minPlaybackMbps = Preconditions.checkNotNull(minPlaybackMbps, Field.MIN_PLAYBACK_MBPS + " (Integer) is a required field");
        this.binaryResourceLocation = Preconditions.checkNotNull(binaryResourceLocation, Field.BINARY_RESOURCE_LOCATION + " (String) is a required field");
        this.mode = Preconditions.checkNotNull(mode, Field.MODE + " (String) is a required field");
    }

    /**
     * With NON_EMPTY, an empty Optional is left out when serialized, so an unset address does not
     * appear in the JSON.
     */
    @JsonProperty(JudiConfig.Field.INTERFACE_ADDRESS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getInterfaceAddress() {
        return Optional.ofNullable(interfaceAddress);
    }

    @JsonProperty(JudiConfig.Field.MAX_OUTGOING_MBPS)
    public Integer getMaxOutgoingMbps() {
        return maxOutgoingMbps;
    }

    @JsonProperty(JudiConfig.Field.MIN_PLAYBACK_MBPS)
    public Integer getMinPlaybackMbps() {
        return minPlaybackMbps;
    }

    @JsonProperty(JudiConfig.Field.BINARY_RESOURCE_LOCATION)
    public String getBinaryResourceLocation() {
        return binaryResourceLocation;
    }

    @JsonProperty(JudiConfig.Field.MODE)
    public String getMode() {
        return mode;
    }


    /**
     * Defaults: no interface address, 1000 Mbps outgoing, 40 Mbps minimum playback,
     * "binaryResources" and mode "vxs". Because build calls the checking constructor, setting a
     * required field to null fails at build.
     */
    public static class Builder {
        private String interfaceAddress;
        private Integer maxOutgoingMbps = 1000;
        private Integer minPlaybackMbps = 40;
        private String binaryResourceLocation = "binaryResources";
        private String mode = "vxs";

        public Builder() {
        }

        /**
         * Copies every field; orElse(null) turns the Optional address back into the nullable value
         * the constructor expects.
         */
        public Builder(JudiConfig original) {
            this.interfaceAddress = original.getInterfaceAddress().orElse(null);
            this.maxOutgoingMbps = original.getMaxOutgoingMbps();
            this.minPlaybackMbps = original.getMinPlaybackMbps();
            this.binaryResourceLocation = original.getBinaryResourceLocation();
            this.mode = original.getMode();
        }

        public Builder interfaceAddress(String interfaceAddress) {
            this.interfaceAddress = interfaceAddress;
            return this;
        }

        public Builder maxOutgoingMbps(Integer maxOutgoingMbps) {
            this.maxOutgoingMbps = maxOutgoingMbps;
            return this;
        }

        public Builder minPlaybackMbps(Integer minPlaybackMbps) {
            this.minPlaybackMbps = minPlaybackMbps;
            return this;
        }

        public Builder binaryResourceLocation(String binaryResourceLocation) {
            this.binaryResourceLocation = binaryResourceLocation;
            return this;
        }

        public Builder mode(String mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Each call returns a new instance, so one Builder can produce several configs.
         */
        public JudiConfig build() {
            return new JudiConfig(interfaceAddress, maxOutgoingMbps, minPlaybackMbps, binaryResourceLocation, mode);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JudiConfig)) {
            return false;
        }

        JudiConfig that = (JudiConfig) other;

        // Compares the raw fields, so two configs with no address are equal when all other fields
        // match.
        return Objects.equal(this.interfaceAddress, that.interfaceAddress) &&
               Objects.equal(this.maxOutgoingMbps, that.maxOutgoingMbps) &&
               Objects.equal(this.minPlaybackMbps, that.minPlaybackMbps) &&
               Objects.equal(this.binaryResourceLocation, that.binaryResourceLocation) &&
               Objects.equal(this.mode, that.mode);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping the two consistent.
        return Objects.hashCode(interfaceAddress, maxOutgoingMbps, minPlaybackMbps, binaryResourceLocation, mode);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(JudiConfig.class)
                .add(JudiConfig.Field.INTERFACE_ADDRESS, interfaceAddress)
                .add(JudiConfig.Field.MAX_OUTGOING_MBPS, maxOutgoingMbps)
                .add(JudiConfig.Field.MIN_PLAYBACK_MBPS, minPlaybackMbps)
                .add(JudiConfig.Field.BINARY_RESOURCE_LOCATION, binaryResourceLocation)
                .add(JudiConfig.Field.MODE, mode)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The returned Builder starts from the given config, for changing single fields, as withHost
     * does.
     */
    public static Builder builder(JudiConfig copy) {
        return new Builder(copy);
    }
}
