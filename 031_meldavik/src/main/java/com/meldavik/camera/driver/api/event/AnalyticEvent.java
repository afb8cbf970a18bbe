/*
 * Represents a camera analytic alarm, such as motion or a tripwire, as an Event whose driver event
 * type is always ANALYTIC, adding the analytic subtype and an optional zone name. Instances come
 * from the Builder, which builder() starts empty and builder(copy) pre-fills from an existing
 * event so that single fields can be changed. Builder setters reject null, but build performs no
 * checks of its own, so unset fields reach the Event constructor as null.
 */
package com.meldavik.camera.driver.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;

import java.util.Optional;

import org.joda.time.DateTime;

public class AnalyticEvent extends Event {

    public static enum Type {
        ABANDONED_OBJECT,
        ADAPTIVE_MOTION, DIRECTIONAL_MOTION,
        LOITERING,
        MOTION,
        OBJECT_COUNT, OBJECT_REMOVAL, SABOTAGE, STOPPED_VEHICLE,
        INTRUSION,
        TRIPWIRE, TOO_DARK;
    }

    private Type analyticType;
    /**
     * May be null; getZoneName wraps it in an Optional, and toString leaves it out when it is
     * absent.
     */
    private String zoneName;

    protected AnalyticEvent(String deviceId, DateTime eventTime, Type subType, Boolean active, String sourceId,
            String zoneName) {

        super(deviceId, eventTime, DriverEventType.ANALYTIC, active, sourceId);

        this.analyticType = subType;
        this.zoneName = zoneName;
    }

    public Type getAnalyticType() {
        return this.analyticType;
    }

    public Optional<String> getZoneName() {
        return Optional.ofNullable(this.zoneName);
    }

    public static class Builder {

        private String deviceId;
        private DateTime eventTime;
        private Boolean active;
        private String sourceId;

        private String zoneName;
        private Type analyticType;

        private Builder() {
        }

        /**
         * Base fields are read through the Event getters. Since zoneName has no Builder setter, a
         * copy builder is the only Builder path that carries a zone over.
         */
        private Builder(AnalyticEvent copy) {
            this.deviceId = copy.getDeviceId();
            this.eventTime = copy.getEventTime();
            this.active = copy.isActive();
            this.sourceId = copy.getSourceId();

            this.zoneName = copy.zoneName;
            this.analyticType = copy.analyticType;
        }

        public Builder deviceId(String deviceId) {
            // A null id throws NullPointerException, and an empty id throws
            // IllegalArgumentException.
            Preconditions.checkNotNull(deviceId);
            Preconditions.checkArgument(!deviceId.isEmpty(), "Device id must not be empty");
            this.deviceId = deviceId;
            return this;
        }

        public Builder eventTime(DateTime eventTime) {
            Preconditions.checkNotNull(eventTime);
            this.eventTime = eventTime;
            return this;
        }

        public Builder active(Boolean active) {
            Preconditions.checkNotNull(active);
            this.active = active;
            return this;
        }

        public Builder sourceId(String sourceId) {
            Preconditions.checkNotNull(sourceId);
            this.sourceId = sourceId;
            return this;
        }

        public Builder analyticType(Type type) {
            this.analyticType = Preconditions.checkNotNull(type);
            return this;
        }

        /**
         * Passes the fields as they stand, so with builder() and no setters called, every argument
         * is null.
         */
        public AnalyticEvent build() {
            return new AnalyticEvent(deviceId, eventTime, analyticType, active, sourceId, zoneName);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AnalyticEvent copy) {
        return new Builder(copy);
    }

    /**
     * omitNullValues drops any null entry, such as the zone on events built without one.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("deviceId", this.getDeviceId())
                .add("eventTime", this.getEventTime()).add("eventType", this.getEventType())
                .add("analyticType", this.getAnalyticType())
                .add("active", this.isActive())
                .add("sourceId", this.getSourceId())
                .add("zoneName", this.zoneName)
                .omitNullValues().toString();
    }
}
