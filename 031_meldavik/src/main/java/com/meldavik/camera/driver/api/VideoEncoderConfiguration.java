/*
 * Holds a fixed set of video encoder parameters built through the nested Builder, which keeps
 * unset values as markers and refuses to build until format, resolution and frame rate are given.
 * Equality and hashing cover bitrate, format, frame rate and resolution only, so two
 * configurations that differ only in MIME type compare equal.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.activation.MimeType;

public class VideoEncoderConfiguration {

    private int bitrate;
    private float framerate;
    private VideoFormat format;
    private MimeType mimeType;
    private Resolution resolution;

    /**
     * Private so that instances only come from Builder.build.
     */
    private VideoEncoderConfiguration() {
    }

    public int getBitrate() {
        return bitrate;
    }

    public float getFramerate() {
        return framerate;
    }

    public VideoFormat getFormat() {
        return format;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public Resolution getResolution() {
        return resolution;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bitrate, format, framerate, resolution);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof VideoEncoderConfiguration))
            return false;
        VideoEncoderConfiguration other = (VideoEncoderConfiguration) obj;
        return Objects.equals(this.bitrate, other.bitrate) &&
                Objects.equals(this.format, other.format) &&
                Objects.equals(this.framerate, other.framerate) &&
                Objects.equals(this.resolution, other.resolution);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * These mirror the configuration's fields; -1 and null mean the value has not been set
         * (see clear).
         */
        private int bitrate;
        private float framerate;
        private VideoFormat format;
        private Resolution resolution;

        public Builder() {
            this.clear();
        }

        /**
         * Resets every field to its not-set marker so the builder can be reused; the constructor
         * calls it so that a new builder starts from the same state.
         */
        public Builder clear() {
            this.bitrate = -1;
            this.framerate = -1.0f;
            this.format = null;
            this.resolution = null;
            return this;
        }

        public Builder withFormat(VideoFormat format) {
            this.format = Objects.requireNonNull(format);
            return this;
        }

        public Builder withResolution(Resolution resolution) {
            this.resolution = Objects.requireNonNull(resolution);
            return this;
        }

        public Builder withResolution(int width, int height) {
            this.resolution = new Resolution(width, height);
            return this;
        }

        public Builder withBitsPerSecond(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /**
         * Multiplies by 1000 in int arithmetic, so 512 gives 512000 bits per second; inputs above
         * 2147483 overflow and wrap.
         */
        public Builder withKiloBitsPerSecond(int bitrate) {
            this.bitrate = bitrate * 1000;
            return this;
        }

        public Builder withFramesPerSecond(float framerate) {
            this.framerate = framerate;
            return this;
        }

        /**
         * Bitrate is not checked, so a builder that never sets it yields -1. The frame-rate test
         * passes any value above the -1.0f marker, so 0.0f is accepted while an unset builder
         * fails with IllegalStateException. Fields are copied into a new object, so later builder
         * calls do not alter configurations already built.
         */
        public VideoEncoderConfiguration build() {
            Preconditions.checkState(this.format != null,
                    "Required field video format not set");
            Preconditions.checkState(this.resolution != null,
                    "Required field resolution not set");
            Preconditions.checkState(Float.compare(this.framerate, -1.0f) > 0,
                    "Required field frame-rate not set");

            VideoEncoderConfiguration config =
                    new VideoEncoderConfiguration();
            config.format = this.format;
            config.resolution = this.resolution;
            config.bitrate = this.bitrate;
            config.framerate = this.framerate;
            return config;
        }
    }
}
