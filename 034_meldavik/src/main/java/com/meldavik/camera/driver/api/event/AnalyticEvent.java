/*
 * Represents an analytics detection reported by a camera as an Event whose event type is always
 * ANALYTIC, adding the kind of detection and optional zone and severity details. Instances are
 * made through Builder: builder() starts empty, builder(copy) preloads every field from an
 * existing event, the setters reject null, and build passes all values to the protected
 * constructor. Zone names, zone id, zone type and severity may stay unset; their getters then
 * return empty Optionals and toString leaves them out.
 */
package com.meldavik.camera.driver.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;

import java.util.Optional;

import org.joda.time.DateTime;

public class AnalyticEvent extends Event {
    private Type analyticType;
    private String zoneName;
    private String detectionZoneName;
    private String detectionZoneId;
    private DetectionZoneTypeEnum detectionZoneType;
    private Integer severity;

    /**
     * Names the kinds of detection an event can carry; the chosen one is stored as analyticType,
     * separate from the fixed ANALYTIC event type given to Event.
     */
    public enum Type {
        ABANDONED_OBJECT,
        ADAPTIVE_MOTION,
        DIRECTIONAL_MOTION,
        LOITERING,
        MOTION,
        OBJECT_IN_ZONE,
        OBJECT_COUNT,
        OBJECT_REMOVAL,
        SABOTAGE,
        STOPPED_VEHICLE,
        INTRUSION,
        TRIPWIRE,
        TOO_DARK,
        // Rule events of the camera's video analytics (see onvif.eventing.Val5EventHelper).
        OBJECT_CROSSES,
        OBJECT_ENTERS,
        OBJECT_LEAVES,
        OBJECT_LOITERING,
        OBJECT_NOT_PRESENT,
        OBJECT_PRESENT,
        OBJECT_PRESENT_REPEATED,
        OBJECT_STOPS,
        PROHIBITED_DIRECTION,
        CHANGE_IN_TEMPERATURE,
        SUDDEN_CHANGE_IN_TEMPERATURE,
        CROWD_SIZE_THRESHOLD,
        CROWD_SIZE_ANOMALY,
        CROWD_GROWTH_ANOMALY;
    }

    /**
     * The analytic fields are stored as given without checks, so any of them may be null.
     */
    protected AnalyticEvent(final String deviceId, final DateTime eventTime, final Type subType, final Boolean active, final String sourceId,
            final String zoneName, final String detectionZoneName, final String detectionZoneId,
            final DetectionZoneTypeEnum detectionZoneType, final Integer severity) {

        // The base event type is fixed here, so callers choose only the analytic sub-kind.
        super(deviceId, eventTime, DriverEventType.ANALYTIC, active, sourceId);

        this.analyticType = subType;
        this.zoneName = zoneName;
        this.detectionZoneName = detectionZoneName;
        this.detectionZoneId = detectionZoneId;
        this.detectionZoneType = detectionZoneType;
        this.severity = severity;
    }

    public Type getAnalyticType() {
        return this.analyticType;
    }

    public Optional<String> getZoneName() {
        return Optional.ofNullable(this.zoneName);
    }

    public Optional<String> getDetectionZoneName() {
        return Optional.ofNullable(this.detectionZoneName);
    }

    public Optional<String> getDetectionZoneId() {
        return Optional.ofNullable(this.detectionZoneId);
    }

    public Optional<DetectionZoneTypeEnum> getDetectionZoneType() {
        return Optional.ofNullable(this.detectionZoneType);
    }

    public Optional<Integer> getSeverity() {
        return Optional.ofNullable(this.severity);
    }

    public static class Builder {
        private String deviceId;
        private DateTime eventTime;
        private Boolean active;
        private String sourceId;
        private String zoneName;
        private String detectionZoneName;
        private String detectionZoneId;
        private DetectionZoneTypeEnum detectionZoneType;
        private Type analyticType;
        private Integer severity;

        /**
         * Private, so a Builder can only come from the static builder methods.
         */
        private Builder() {
            // block default instantiation
        }

        /**
         * Reads the base fields through Event's getters and the analytic fields directly, so null
         * zone and severity values stay null instead of passing through the Optional getters.
         */
        private Builder(final AnalyticEvent copy) {
            this.deviceId = copy.getDeviceId();
            this.eventTime = copy.getEventTime();
            this.active = copy.isActive();
            this.sourceId = copy.getSourceId();
            this.zoneName = copy.zoneName;
            this.detectionZoneName = copy.detectionZoneName;
            this.detectionZoneId = copy.detectionZoneId;
            this.detectionZoneType = copy.detectionZoneType;
            this.analyticType = copy.analyticType;
            this.severity = copy.severity;
        }

        /**
         * Throws NullPointerException for null and IllegalArgumentException for "", so a device id
         * set through this method is never empty.
         */
        public Builder deviceId(final String deviceId) {
            Preconditions.checkNotNull(deviceId);
            Preconditions.checkArgument(!deviceId.isEmpty(), "Device id must not be empty");
            this.deviceId = deviceId;
            return this;
        }

        public Builder eventTime(final DateTime eventTime) {
            Preconditions.checkNotNull(eventTime);
            this.eventTime = eventTime;
            return this;
        }

        public Builder active(final Boolean active) {
            Preconditions.checkNotNull(active);
            this.active = active;
            return this;
        }

        public Builder sourceId(final String sourceId) {
            Preconditions.checkNotNull(sourceId);
            this.sourceId = sourceId;
            return this;
        }

        /**
         * Each optional-field setter refuses null, so a field is left empty by skipping the call;
         * since no setter can clear a value, a copy builder keeps whatever the original carried.
         */
        public Builder zoneName(final String zoneName) {
            this.zoneName = Preconditions.checkNotNull(zoneName);
            return this;
        }

        public Builder detectionZoneName(final String detectionZoneName) {
            this.detectionZoneName = Preconditions.checkNotNull(detectionZoneName);
            return this;
        }

        public Builder detectionZoneId(final String detectionZoneId) {
            this.detectionZoneId = Preconditions.checkNotNull(detectionZoneId);
            return this;
        }

        public Builder detectionZoneType(final DetectionZoneTypeEnum detectionZoneType) {
            this.detectionZoneType = Preconditions.checkNotNull(detectionZoneType);
            return this;
        }

        public Builder analyticType(final Type type) {
            this.analyticType = Preconditions.checkNotNull(type);
            return this;
        }

        public Builder severity(final Integer severity) {
            this.severity = Preconditions.checkNotNull(severity);
            return this;
        }

        /**
         * Nothing is checked here: a field whose setter was never called, such as analyticType or
         * deviceId, is passed on as null.
         */
        public AnalyticEvent build() {
            return new AnalyticEvent(deviceId, eventTime, analyticType, active, sourceId, zoneName, detectionZoneName,
                    detectionZoneId, detectionZoneType, severity);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final AnalyticEvent copy) {
        return new Builder(copy);
    }

    @Override
    public String toString() {
        // omitNullValues hides every field without a value, so an event with no zone data or
        // severity prints without those entries.
        return MoreObjects.toStringHelper(this).add("deviceId", getDeviceId()).add("eventTime", getEventTime())
                .add("eventType", getEventType()).add("analyticType", getAnalyticType()).add("active", isActive())
                .add("sourceId", getSourceId()).add("zoneName", zoneName).add("detectionZoneName", detectionZoneName)
                .add("detectionZoneId", detectionZoneId).add("detectionZoneType", detectionZoneType)
                .add("severity", severity).omitNullValues().toString();
    }
}
