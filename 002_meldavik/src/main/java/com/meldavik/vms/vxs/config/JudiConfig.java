/*
 * Immutable settings record bound from JSON through the @JsonCreator constructor and written back
 * through the annotated getters. The Field constants name each JSON property, toString key and
 * error message. Every field except interfaceAddress must be non-null, and the check sits in the
 * constructor, so Jackson and Builder.build reject missing values the same way. The Builder
 * supplies defaults for the required fields and can start from an existing instance to change a
 * few values. equals and hashCode cover all eight fields.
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

    /**
     * Optional local interface address; the only field allowed to be null, and it is exposed as an
     * Optional.
     */
    private final String interfaceAddress;
    private final Integer maxRecordingMbps;
    private final Integer maxRecordingStreams;
    private final Integer maxOutgoingMbps;
    private final Integer minPlaybackMbps;
    private final String binaryResourceLocation;
    private final Boolean sendEventOnError;
    private final String mode;

    /**
     * JSON property names shared by the constructor, the getters, the null-check messages and
     * toString, so renaming one here renames the key everywhere it is used.
     */
    public static final class Field {
        public static final String INTERFACEADDRESS = "interfaceAddress";
        public static final String MAXRECORDINGMBPS = "maxRecordingMbps";
        public static final String MAXRECORDINGSTREAMS = "maxRecordingStreams";
        public static final String MAXOUTGOINGMBPS = "maxOutgoingMbps";
        public static final String MINPLAYBACKMBPS = "minPlaybackMbps";
        public static final String BINARYRESOURCELOCATION = "binaryResourceLocation";
        public static final String SENDEVENTONERROR = "sendEventOnError";
        public static final String MODE = "mode";
    }

    @JsonCreator
    public JudiConfig(
        @JsonProperty(Field.INTERFACEADDRESS) final String interfaceAddress,
        @JsonProperty(Field.MAXRECORDINGMBPS) final Integer maxRecordingMbps,
        @JsonProperty(Field.MAXRECORDINGSTREAMS) final Integer maxRecordingStreams,
        @JsonProperty(Field.MAXOUTGOINGMBPS) final Integer maxOutgoingMbps,
        @JsonProperty(Field.MINPLAYBACKMBPS) final Integer minPlaybackMbps,
        @JsonProperty(Field.BINARYRESOURCELOCATION) final String binaryResourceLocation,
        @JsonProperty(Field.SENDEVENTONERROR) final Boolean sendEventOnError,
        @JsonProperty(Field.MODE) final String mode
    ) {
        this.interfaceAddress = interfaceAddress;
        // checkNotNull throws NullPointerException when a value is null. For example, it gives the
        // message "maxRecordingMbps (Integer) is a required field" when that key is missing from
        // the JSON, because Jackson passes null for an absent creator property.
        Preconditions.checkNotNull(maxRecordingMbps, Field.MAXRECORDINGMBPS +" (Integer) is a required field");
        this.maxRecordingMbps = maxRecordingMbps;
        Preconditions.checkNotNull(maxRecordingStreams, Field.MAXRECORDINGSTREAMS +" (Integer) is a required field");
        this.maxRecordingStreams = maxRecordingStreams;
        Preconditions.checkNotNull(maxOutgoingMbps, Field.MAXOUTGOINGMBPS +" (Integer) is a required field");
        this.maxOutgoingMbps = maxOutgoingMbps;
        Preconditions.checkNotNull(minPlaybackMbps, Field.MINPLAYBACKMBPS +" (Integer) is a required field");
        this.minPlaybackMbps = minPlaybackMbps;
        Preconditions.checkNotNull(binaryResourceLocation, Field.BINARYRESOURCELOCATION +" (String) is a required field");
        this.binaryResourceLocation = binaryResourceLocation;
        Preconditions.checkNotNull(sendEventOnError, Field.SENDEVENTONERROR +" (Boolean) is a required field");
        this.sendEventOnError = sendEventOnError;
        Preconditions.checkNotNull(mode, Field.MODE +" (String) is a required field");
        this.mode = mode;
    }

    /**
     * NON_EMPTY asks Jackson to omit this property when it has no content, and the Optional saves
     * callers a null check.
     */
    @JsonProperty(Field.INTERFACEADDRESS) @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getInterfaceAddress() {
        return Optional.ofNullable(interfaceAddress);
    }
    
    @JsonProperty(Field.MAXRECORDINGMBPS)
    public Integer getMaxRecordingMbps() {
        return maxRecordingMbps;
    }

    @JsonProperty(Field.MAXRECORDINGSTREAMS)
    public Integer getMaxRecordingStreams() {
        return maxRecordingStreams;
    }
    
    @JsonProperty(Field.MAXOUTGOINGMBPS)
    public Integer getMaxOutgoingMbps() {
        return maxOutgoingMbps;
    }
    
    @JsonProperty(Field.MINPLAYBACKMBPS)
    public Integer getMinPlaybackMbps() {
        return minPlaybackMbps;
    }
    
    @JsonProperty(Field.BINARYRESOURCELOCATION)
    public String getBinaryResourceLocation() {
        return binaryResourceLocation;
    }

    /**
     * Returns the boxed Boolean, which the constructor has already checked is non-null.
     */
    @JsonProperty(Field.SENDEVENTONERROR)
    public Boolean isSendEventOnError() {
        return sendEventOnError;
    }

    @JsonProperty(Field.MODE)
    public String getMode() {
        return mode;
    }

    /**
     * Mutable builder. The no-argument form starts from the defaults below, and these are also
     * what JudiConfigurationImpl passes to ConfigUtil.readConfig as its default configuration.
     */
    public static class Builder {

        /**
         * Left null by default, so a built config has no interface address unless one is set.
         */
        private String interfaceAddress;
        private Integer maxRecordingMbps = 450;
        private Integer maxRecordingStreams = 1000;
        private Integer maxOutgoingMbps = 700;
        private Integer minPlaybackMbps = 40;
        private String binaryResourceLocation = "binaryResources";
        private Boolean sendEventOnError = false;
        private String mode = "vxs";

        public Builder() {
        }

        /**
         * Copies every value and turns an absent interface address back into null, so build
         * reproduces an equal instance.
         */
        public Builder(JudiConfig original) {
            this.interfaceAddress = original.getInterfaceAddress().orElse(null); 
            this.maxRecordingMbps = original.getMaxRecordingMbps();
            this.maxRecordingStreams = original.getMaxRecordingStreams();
            this.maxOutgoingMbps = original.getMaxOutgoingMbps();
            this.minPlaybackMbps = original.getMinPlaybackMbps();
            this.binaryResourceLocation = original.getBinaryResourceLocation();
            this.sendEventOnError = original.isSendEventOnError();
            this.mode = original.getMode();
        }

        public Builder interfaceAddress(String interfaceAddress) {
            this.interfaceAddress = interfaceAddress;
            return this;
        }

        /**
         * Setters accept null without complaint; the null only surfaces as a NullPointerException
         * when build calls the constructor.
         */
        public Builder maxRecordingMbps(Integer maxRecordingMbps) {
            this.maxRecordingMbps = maxRecordingMbps;
            return this;
        }
        
        public Builder maxRecordingStreams(Integer maxRecordingStreams) {
            this.maxRecordingStreams = maxRecordingStreams;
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

        public Builder sendEventOnError(Boolean sendEventOnError) {
            this.sendEventOnError = sendEventOnError;
            return this;
        }

        public Builder mode(String mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Goes through the validating constructor, so the result is valid only if no required
         * setter was given null.
         */
        public JudiConfig build() {
            return new JudiConfig(interfaceAddress, maxRecordingMbps, maxRecordingStreams, maxOutgoingMbps, minPlaybackMbps, binaryResourceLocation, sendEventOnError, mode);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(other instanceof JudiConfig)) {
            return false;
        }

        JudiConfig that = (JudiConfig) other;

        // Objects.equal treats two nulls as equal; this matters only for interfaceAddress, since
        // the constructor rejects null for the rest.
        return Objects.equal(interfaceAddress, that.interfaceAddress) && 
               Objects.equal(maxRecordingMbps, that.maxRecordingMbps) && 
               Objects.equal(maxRecordingStreams, that.maxRecordingStreams) && 
               Objects.equal(maxOutgoingMbps, that.maxOutgoingMbps) && 
               Objects.equal(minPlaybackMbps, that.minPlaybackMbps) && 
               Objects.equal(binaryResourceLocation, that.binaryResourceLocation) && 
               Objects.equal(sendEventOnError, that.sendEventOnError) &&
               Objects.equal(mode, that.mode);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal configs get equal hash
        // codes.
        return Objects.hashCode(
            interfaceAddress, 
            maxRecordingMbps, 
            maxRecordingStreams, 
            maxOutgoingMbps, 
            minPlaybackMbps, 
            binaryResourceLocation, 
            sendEventOnError,
            mode);
    }

    @Override
    public String toString() {
        // omitNullValues drops interfaceAddress when it is unset, so a default config prints only
        // the seven required values.
        return MoreObjects.toStringHelper(JudiConfig.class)
                .add(Field.INTERFACEADDRESS, interfaceAddress)
                .add(Field.MAXRECORDINGMBPS, maxRecordingMbps)
                .add(Field.MAXRECORDINGSTREAMS, maxRecordingStreams)
                .add(Field.MAXOUTGOINGMBPS, maxOutgoingMbps)
                .add(Field.MINPLAYBACKMBPS, minPlaybackMbps)
                .add(Field.BINARYRESOURCELOCATION, binaryResourceLocation)
                .add(Field.SENDEVENTONERROR, sendEventOnError)
                .add(Field.MODE, mode)
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Starts a builder preloaded from copy, for changing a few fields of an existing config
     * without altering it.
     */
    public static Builder builder(JudiConfig copy) {
        return new Builder(copy);
    }

}
