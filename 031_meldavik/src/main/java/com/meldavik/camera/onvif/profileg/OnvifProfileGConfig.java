/*
 * Holds the per-device ONVIF Profile G setting for whether RTP may be carried interleaved over the
 * RTSP connection, and maps it to and from JSON under one property name. The builder starts from
 * true, or from an existing config, and every instance goes through the constructor that rejects
 * null.
 */
package com.meldavik.camera.onvif.profileg;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Device configured properties.
 */
public class OnvifProfileGConfig {

    /**
     * Configuration fields.
     */
    public static final class Field {
        /**
         * The same key names the JSON constructor parameter and the getter, so serialising and
         * reading back use one property.
         */
        public static final String SUPPORTS_RTSP_INTERLEAVED = "supports_rtsp_interleaved";
    }

    /**
     * Field to indicate if device supports RTP over RTSP
     */
    private final Boolean supportsRtspInterleaved;

    /**
     * Constructor.
     *
     * @param supportsRtspInterleaved true if device supports RTSP interleaved RTP
     */
    @JsonCreator
    public OnvifProfileGConfig(@JsonProperty(Field.SUPPORTS_RTSP_INTERLEAVED) Boolean supportsRtspInterleaved) {
        // A null value, including a JSON document without this property, fails here with
        // NullPointerException.
        Preconditions.checkNotNull(supportsRtspInterleaved, "supportsRtspInterleaved (Boolean) is a required field");
        this.supportsRtspInterleaved = supportsRtspInterleaved;
    }

    @JsonProperty(Field.SUPPORTS_RTSP_INTERLEAVED)
    public Boolean isSupportsRtspInterleaved() {
        return supportsRtspInterleaved;
    }

    /**
     *  Builder.
     */
    public static class Builder {
        /**
         * A new builder defaults to true, so configs built without setting the value allow
         * interleaved RTP.
         */
        private Boolean supportsRtspInterleaved = Boolean.TRUE;

        public Builder() {
        }

        // Initializes with default value and data from object being copied.
        public Builder(OnvifProfileGConfig copy) {
            this.supportsRtspInterleaved = copy.isSupportsRtspInterleaved();
        }

        public Builder supportsRtspInterleaved(Boolean value) {
            this.supportsRtspInterleaved = value;
            return this;
        }

        /**
         * The value is not checked until build, so a builder given null fails only here.
         */
        public OnvifProfileGConfig build() {
            return new OnvifProfileGConfig(supportsRtspInterleaved);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OnvifProfileGConfig)) {
            return false;
        }
        OnvifProfileGConfig o = (OnvifProfileGConfig) obj;
        // Equality and the hash code depend only on this single flag.
        return Objects.equal(o.supportsRtspInterleaved, supportsRtspInterleaved);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(supportsRtspInterleaved);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(OnvifProfileGConfig.class)
            .add("supportsRtspInterleaved", supportsRtspInterleaved)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(OnvifProfileGConfig copy) {
        return new Builder(copy);
    }

}
