/*
 * Describes one recording held on a device: its start and end times, optional resolution and frame
 * rate, and its media type. The constructor requires start time, end time and media type and
 * accepts null for the other two, which the getters return as Optional. A nested Builder gathers
 * values through chained setters and calls the constructor in build(), and builder(copy) starts
 * from an existing Recording so a caller can change a few fields. equals, hashCode and toString
 * cover all five fields.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A recording on a device.
 */
public class Recording {

    private final DateTime startTime;
    private final DateTime endTime;
    private final Resolution resolution;
    /**
     * May be null; getFramerate() then returns an empty Optional.
     */
    private final Double framerate;
    private final MediaType mimeType;

    public Recording(DateTime startTime, DateTime endTime, Resolution resolution, Double framerate, MediaType mimeType) {
        super();
        // The required fields are checked in the order startTime, endTime, mimeType, so when
        // several are missing the NullPointerException message names the first of these.
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.endTime = endTime;
        this.resolution = resolution;
        this.framerate = framerate;
        Preconditions.checkNotNull(mimeType, "mimeType (MediaType) is a required field");
        this.mimeType = mimeType;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public Optional<Resolution> getResolution() {
        return Optional.ofNullable(resolution);
    }

    public Optional<Double> getFramerate() {
        return Optional.ofNullable(framerate);
    }

    public MediaType getMimeType() {
        return mimeType;
    }

    public static class Builder {
        private DateTime startTime;
        private DateTime endTime;
        private Resolution resolution;
        private Double framerate;
        private MediaType mimeType;

        public Builder() {
        }

        /**
         * Required fields are read directly and optional ones unwrapped to null, so build() on an
         * unchanged copy gives a Recording equal to original.
         */
        public Builder(Recording original) {
            this.startTime = original.getStartTime();
            this.endTime = original.getEndTime();
            this.resolution = original.getResolution().orElse(null);
            this.framerate = original.getFramerate().orElse(null);
            this.mimeType = original.getMimeType();
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder resolution(Resolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder framerate(Double framerate) {
            this.framerate = framerate;
            return this;
        }

        public Builder mimeType(MediaType mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Checks happen only here, in the constructor: builder().startTime(t).build() without
         * endTime or mimeType throws NullPointerException naming endTime.
         */
        public Recording build() {
            return new Recording(startTime, endTime, resolution, framerate, mimeType);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Recording))
            return false;
        Recording that = (Recording) other;
        // Times are compared with DateTime.equals, which also compares chronology and time zone,
        // so the same instant stored in two zones makes two recordings unequal.
        return Objects.equal(this.startTime, that.startTime) &&
                Objects.equal(this.endTime, that.endTime) &&
                Objects.equal(this.resolution, that.resolution) &&
                Objects.equal(this.framerate, that.framerate) &&
                Objects.equal(this.mimeType, that.mimeType);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal recordings hash alike.
        return Objects.hashCode(startTime, endTime, resolution, framerate, mimeType);
    }

    @Override
    public String toString() {
        // Null optional fields are dropped from the text.
        return MoreObjects.toStringHelper(Recording.class)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .add("resolution", resolution)
                .add("framerate", framerate)
                .add("mimeType", mimeType)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Recording copy) {
        return new Builder(copy);
    }
}
