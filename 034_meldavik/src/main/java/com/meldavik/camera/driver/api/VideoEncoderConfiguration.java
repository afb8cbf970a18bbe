/*
 * Describes a video encoder setup of bitrate, frame rate, format and resolution, made only through
 * Builder, whose build method rejects a missing format, resolution or frame rate and copies the
 * values into a fresh instance that has no setters.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;

import java.util.Objects;

public class VideoEncoderConfiguration {
    private int bitrate;
    private float framerate;
    private VideoFormat format;
    private Resolution resolution;

    /**
     * The fields are filled by Builder.build directly, which the nested class may do on private
     * members.
     */
    private VideoEncoderConfiguration() {
        // Private to encourage use of Builder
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

    public Resolution getResolution() {
        return resolution;
    }

    /**
     * Hashes the same four fields that equals compares, so equal configurations share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(bitrate, format, framerate, resolution);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VideoEncoderConfiguration)) {
            return false;
        }
        final VideoEncoderConfiguration other = (VideoEncoderConfiguration) obj;
        return Objects.equals(bitrate, other.bitrate) && Objects.equals(format, other.format)
                && Objects.equals(framerate, other.framerate) && Objects.equals(resolution, other.resolution);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int bitrate;
        private float framerate;
        private VideoFormat format;
        private Resolution resolution;

        public Builder() {
            clear();
        }

        public Builder clear() {
            // -1 marks "not set"; build tests the frame rate and both references against these
            // markers but accepts a bitrate still at -1.
            bitrate = -1;
            framerate = -1.0f;
            format = null;
            resolution = null;
            return this;
        }

        public Builder withFormat(final VideoFormat format) {
            this.format = Objects.requireNonNull(format);
            return this;
        }

        public Builder withResolution(final Resolution resolution) {
            this.resolution = Objects.requireNonNull(resolution);
            return this;
        }

        public Builder withResolution(final int width, final int height) {
            resolution = new Resolution(width, height);
            return this;
        }

        public Builder withBitsPerSecond(final int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder withKiloBitsPerSecond(final int bitrate) {
            // Converts to bits per second, e.g. 512 gives 512000; inputs above 2147483 overflow
            // int and wrap.
            this.bitrate = bitrate * 1000;
            return this;
        }

        public Builder withFramesPerSecond(final float framerate) {
            this.framerate = framerate;
            return this;
        }

        public VideoEncoderConfiguration build() {
            Preconditions.checkState(format != null, "Required field video format not set");
            Preconditions.checkState(resolution != null, "Required field resolution not set");
            // Float.compare(...) > 0 accepts any rate above the -1.0 marker, so 0.0 or 25.0 pass
            // while an untouched -1.0 fails with IllegalStateException.
            Preconditions.checkState(Float.compare(framerate, -1.0f) > 0, "Required field frame-rate not set");
            // Each call yields a new instance, so the builder can be changed or cleared afterward
            // without altering configurations already built.
            final VideoEncoderConfiguration config = new VideoEncoderConfiguration();
            config.format = format;
            config.resolution = resolution;
            config.bitrate = bitrate;
            config.framerate = framerate;
            return config;
        }
    }
}
