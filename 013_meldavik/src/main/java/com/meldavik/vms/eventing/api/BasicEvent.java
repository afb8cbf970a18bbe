/*
 * Holds one device event whose time, type, device id and cache retention must be non-null, while
 * the remaining fields may be absent. Callers normally fill a mutable Builder, either empty or
 * seeded from an existing event, and call build(), which hands every value to the constructor
 * where the required-field checks run. Optional fields are kept as nulls internally and handed out
 * wrapped in Optional; the Builder copy constructor unwraps them back to null, so a round trip
 * keeps them absent. Equality, hashing and the text form all cover the full set of sixteen fields.
 */
package com.meldavik.vms.eventing.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.event.DetectionZoneTypeEnum;
import com.meldavik.camera.driver.api.event.RecordingJobStateEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;

import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BasicEvent implements Event {

    /**
     * Fields left null by the builder stay null here and reach callers only as Optional.empty()
     * from their getters.
     */
    private final DateTime time;
    private final EventType type;
    private final String deviceId;
    private final String dataSourceId;
    private final String detectionZoneName;
    private final String detectionZoneId;
    private final DetectionZoneTypeEnum detectionZoneType;
    private final String alarmId;
    private final Integer alarmIndex;
    private final String zoneName;
    private final Integer severity;
    private final RecordFramerateEnum framerate;
    private final String source;
    private final boolean active;
    private final Duration cacheRetention;
    private final RecordingJobStateEnum recordingState;

    /**
     * Throws NullPointerException carrying the given message when time, type, deviceId or
     * cacheRetention is null; every other object field is stored as given, including null.
     */
    public BasicEvent(DateTime time, EventType type, String deviceId, String dataSourceId, String detectionZoneName, String detectionZoneId, DetectionZoneTypeEnum detectionZoneType, String alarmId, Integer alarmIndex, String zoneName, Integer severity, RecordFramerateEnum framerate, String source, boolean active, Duration cacheRetention, RecordingJobStateEnum recordingState) {
        Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;

        Preconditions.checkNotNull(type, "type (EventType) is a required field");
        this.type = type;

        Preconditions.checkNotNull(deviceId, "deviceId (String) is a required field");
        this.deviceId = deviceId;

        this.dataSourceId = dataSourceId;

        this.detectionZoneName = detectionZoneName;

        this.detectionZoneId = detectionZoneId;

        this.detectionZoneType = detectionZoneType;

        this.alarmId = alarmId;

        this.alarmIndex = alarmIndex;

        this.zoneName = zoneName;

        this.severity = severity;

        this.framerate = framerate;

        this.source = source;

        Preconditions.checkNotNull(active, "active (boolean) is a required field");
        this.active = active;

        // cacheRetention has no Optional getter, so a null is refused here; the builder supplies
        // Duration.ZERO when none is set.
        Preconditions.checkNotNull(cacheRetention, "cacheRetention (Duration) is a required field");
        this.cacheRetention = cacheRetention;

        this.recordingState = recordingState;
    }

    @Override
    public DateTime getTime() {
        return time;
    }

    @Override
    public EventType getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Optional<String> getDataSourceId() {
        // Optional.ofNullable turns a missing data source id into Optional.empty() rather than
        // null; the other Optional getters below follow the same pattern.
        return Optional.ofNullable(dataSourceId);
    }

    public Optional<String> getDetectionZoneName() {
        return Optional.ofNullable(detectionZoneName);
    }

    public Optional<String> getDetectionZoneId() {
        return Optional.ofNullable(detectionZoneId);
    }

    public Optional<DetectionZoneTypeEnum> getDetectionZoneType() {
        return Optional.ofNullable(detectionZoneType);
    }

    public Optional<String> getAlarmId() {
        return Optional.ofNullable(alarmId);
    }

    public Optional<Integer> getAlarmIndex() {
        return Optional.ofNullable(alarmIndex);
    }

    public Optional<String> getZoneName() {
        return Optional.ofNullable(zoneName);
    }

    public Optional<Integer> getSeverity() {
        return Optional.ofNullable(severity);
    }

    public Optional<RecordFramerateEnum> getFramerate() {
        return Optional.ofNullable(framerate);
    }

    @Override
    public Optional<String> getSource() {
        return Optional.ofNullable(source);
    }

    /**
     * Plain boolean, so an event built without calling active(...) reports false.
     */
    public boolean getActive() {
        return active;
    }

    @Override
    public Duration getCacheRetention() {
        return cacheRetention;
    }

    public Optional<RecordingJobStateEnum> getRecordingState() {
        return Optional.ofNullable(recordingState);
    }

    /**
     * Mutable accumulator for BasicEvent values. Setters do no checking and return this for
     * chaining, so validation happens only inside build(). One builder can produce several events,
     * each from the values held at that moment, and calling a setter again simply overwrites the
     * earlier value.
     */
    @SuppressWarnings("Duplicates")
    public static class Builder {
        private DateTime time;
        private EventType type;
        private String deviceId;
        private String dataSourceId;
        private String detectionZoneName;
        private String detectionZoneId;
        private DetectionZoneTypeEnum detectionZoneType;
        private String alarmId;
        private Integer alarmIndex;
        private String zoneName;
        private Integer severity;
        private RecordFramerateEnum framerate;
        private String source;
        private boolean active;
        /**
         * Defaulting to zero lets a builder that never sets retention still pass the non-null
         * check in the constructor.
         */
        private Duration cacheRetention = Duration.ZERO;
        private RecordingJobStateEnum recordingState;

        public Builder() {
        }

        /**
         * Seeds every field from an existing event, and orElse(null) undoes the Optional wrapping
         * so absent values stay absent. Example: an event with no alarm index copies to a builder
         * whose alarmIndex is null, and build() then gives an event equal to the original.
         */
        public Builder(BasicEvent original) {
            time = original.getTime();
            type = original.getType();
            deviceId = original.getDeviceId();
            dataSourceId = original.getDataSourceId().orElse(null);
            detectionZoneName = original.getDetectionZoneName().orElse(null);
            detectionZoneId = original.getDetectionZoneId().orElse(null);
            detectionZoneType = original.getDetectionZoneType().orElse(null);
            alarmId = original.getAlarmId().orElse(null);
            alarmIndex = original.getAlarmIndex().orElse(null);
            zoneName = original.getZoneName().orElse(null);
            severity = original.getSeverity().orElse(null);
            framerate = original.getFramerate().orElse(null);
            source = original.getSource().orElse(null);
            active = original.getActive();
            cacheRetention = original.getCacheRetention();
            recordingState = original.getRecordingState().orElse(null);
        }

        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        public Builder type(EventType type) {
            this.type = type;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder detectionZoneName(String detectionZoneName) {
            this.detectionZoneName = detectionZoneName;
            return this;
        }

        public Builder detectionZoneId(String detectionZoneId) {
            this.detectionZoneId = detectionZoneId;
            return this;
        }

        public Builder detectionZoneType(DetectionZoneTypeEnum detectionZoneType) {
            this.detectionZoneType = detectionZoneType;
            return this;
        }

        public Builder alarmId(String alarmId) {
            this.alarmId = alarmId;
            return this;
        }

        public Builder alarmIndex(Integer alarmIndex) {
            this.alarmIndex = alarmIndex;
            return this;
        }

        public Builder zoneName(String zoneName) {
            this.zoneName = zoneName;
            return this;
        }

        public Builder severity(Integer severity) {
            this.severity = severity;
            return this;
        }

        public Builder framerate(RecordFramerateEnum framerate) {
            this.framerate = framerate;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        /**
         * A null passed here is accepted, but build() then throws NullPointerException from the
         * constructor check.
         */
        public Builder cacheRetention(Duration cacheRetention) {
            this.cacheRetention = cacheRetention;
            return this;
        }

        public Builder recordingState(RecordingJobStateEnum recordingState) {
            this.recordingState = recordingState;
            return this;
        }

        /**
         * Required values are checked only now. A builder with no time, type or deviceId throws
         * NullPointerException here, and the message names the missing field.
         */
        public BasicEvent build() {
            return new BasicEvent(time, type, deviceId, dataSourceId, detectionZoneName, detectionZoneId, detectionZoneType, alarmId, alarmIndex, zoneName, severity, framerate, source, active, cacheRetention, recordingState);
        }
    }

    /**
     * Two events are equal only when all sixteen fields match. Objects.equal treats two nulls as
     * equal, and the instanceof test also returns false for a null argument.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof BasicEvent)) {
            return false;
        }

        BasicEvent that = (BasicEvent) other;
        return Objects.equal(time, that.time) &&
                Objects.equal(type, that.type) &&
                Objects.equal(deviceId, that.deviceId) &&
                Objects.equal(dataSourceId, that.dataSourceId) &&
                Objects.equal(detectionZoneName, that.detectionZoneName) &&
                Objects.equal(detectionZoneId, that.detectionZoneId) &&
                Objects.equal(detectionZoneType, that.detectionZoneType) &&
                Objects.equal(alarmId, that.alarmId) &&
                Objects.equal(alarmIndex, that.alarmIndex) &&
                Objects.equal(zoneName, that.zoneName) &&
                Objects.equal(severity, that.severity) &&
                Objects.equal(framerate, that.framerate) &&
                Objects.equal(source, that.source) &&
                Objects.equal(active, that.active) &&
                Objects.equal(cacheRetention, that.cacheRetention) &&
                Objects.equal(recordingState, that.recordingState);
    }

    @Override
    public int hashCode() {
        // Hashes the same sixteen fields that equals compares, so equal events always get equal
        // hash codes.
        return Objects.hashCode(time, type, deviceId, dataSourceId, detectionZoneName, detectionZoneId, detectionZoneType, alarmId, alarmIndex, zoneName, severity, framerate, source, active, cacheRetention, recordingState);
    }

    @Override
    public String toString() {
        // omitNullValues drops absent optional fields from the text. An event holding only the
        // required values therefore prints just time, type, deviceId, active and cacheRetention.
        return MoreObjects.toStringHelper(BasicEvent.class)
                .add("time", time)
                .add("type", type)
                .add("deviceId", deviceId)
                .add("dataSourceId", dataSourceId)
                .add("detectionZoneName", detectionZoneName)
                .add("detectionZoneId", detectionZoneId)
                .add("detectionZoneType", detectionZoneType)
                .add("alarmId", alarmId)
                .add("alarmIndex", alarmIndex)
                .add("zoneName", zoneName)
                .add("severity", severity)
                .add("framerate", framerate)
                .add("source", source)
                .add("active", active)
                .add("cacheRetention", cacheRetention)
                .add("recordingState", recordingState)
                .omitNullValues()
                .toString();
    }

    /**
     * Starts an empty builder; time, type and deviceId must be set before build().
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from a copy of an existing event, for making a changed variant while the original
     * stays as it was.
     */
    public static Builder builder(BasicEvent copy) {
        return new Builder(copy);
    }
}
