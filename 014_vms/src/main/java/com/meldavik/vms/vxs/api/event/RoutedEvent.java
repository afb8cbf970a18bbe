/*
 * Holds one event record: device, time, optional data source and alarm index, event type and
 * active flag, each set once in the constructor. Instances come from a Builder. builder() starts
 * empty and builder(copy) starts from an existing event. Its setters chain, and build() hands the
 * values to the protected constructor, which rejects a missing device id, time, type or active
 * flag. The data source id and alarm index may stay null and are exposed as Optional. Equality,
 * hashing and toString all use the same six fields.
 */
package com.meldavik.vms.vxs.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.joda.time.DateTime;

public class RoutedEvent {
    private String deviceId;
    private DateTime eventTime;
    private String dataSourceId;
    private String alarmIndex;
    private EventType eventType;
    private Boolean active;

    /**
     * Only dataSourceId and alarmIndex may be null. A null in any other field throws
     * NullPointerException naming that field, so a Builder whose required setter was never called
     * fails here, at build().
     */
    protected RoutedEvent(String deviceId, DateTime eventTime, String dataSourceId, String alarmIndex, EventType eventType, Boolean active) {
        Preconditions.checkNotNull(deviceId, "deviceId (String) is a required field");
        Preconditions.checkNotNull(eventTime, "eventTime (DateTime) is a required field");
        Preconditions.checkNotNull(eventType, "eventType (EventType) is a required field");
        Preconditions.checkNotNull(active, "active (Boolean) is a required field");
        this.deviceId = deviceId;
        this.eventTime = eventTime;
        this.dataSourceId = dataSourceId;
        this.alarmIndex = alarmIndex;
        this.eventType = eventType;
        this.active = active;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DateTime getEventTime() {
        return eventTime;
    }

    /**
     * Wraps the nullable field so callers get Optional.empty() instead of null when no data source
     * was set.
     */
    public Optional<String> getDataSourceId() {
        return Optional.ofNullable(dataSourceId);
    }

    public Optional<String> getAlarmIndex() {
        return Optional.ofNullable(alarmIndex);
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Never null, because the constructor checks it.
     */
    public Boolean isActive() {
        return active;
    }

    /**
     * The builder for immutable objects of type RoutedEvent
     */
    public static class Builder {
        private String deviceId;
        private DateTime eventTime;
        private String dataSourceId;
        private String alarmIndex;
        private EventType eventType;
        private Boolean active;

        private Builder() {
        }

        /**
         * Unwraps the Optionals back to nulls so absent values stay absent in the copy; the
         * eventTime instance is shared, not copied.
         */
        private Builder(RoutedEvent copy) {
            this.deviceId = copy.getDeviceId();
            this.eventTime = copy.getEventTime();
            this.dataSourceId = copy.getDataSourceId().orElse(null);
            this.alarmIndex = copy.getAlarmIndex().orElse(null);
            this.eventType = copy.getEventType();
            this.active = copy.isActive();
        }

        /**
         * Required setters reject null at once, so the error points at the call that passed it
         * rather than at build().
         */
        public Builder deviceId(String deviceId) {
            Preconditions.checkNotNull(deviceId);
            this.deviceId = deviceId;
            return this;
        }

        public Builder eventTime(DateTime eventTime) {
            Preconditions.checkNotNull(eventTime);
            this.eventTime = eventTime;
            return this;
        }

        /**
         * Accepts null, which clears a value inherited from a copied event.
         */
        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder alarmIndex(String alarmIndex) {
            this.alarmIndex = alarmIndex;
            return this;
        }

        public Builder eventType(EventType eventType) {
            Preconditions.checkNotNull(eventType);
            this.eventType = eventType;
            return this;
        }

        public Builder active(Boolean active) {
            Preconditions.checkNotNull(active);
            this.active = active;
            return this;
        }

        /**
         * Creates a new RoutedEvent on each call, so one builder can yield several events, each
         * after further setter calls.
         */
        public RoutedEvent build() {
            return new RoutedEvent(deviceId, eventTime, dataSourceId, alarmIndex, eventType, active);
        }
    }

    /**
     * Return a new builder for immutable objects of type RoutedEvent
     *
     * @return the new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Return a new builder for immutable objects of type RoutedEvent based on the object provided as the argument
     *
     * @param copy the object to copy the values from - the object copied is not modified
     * @return the new Builder
     */
    public static Builder builder(RoutedEvent copy) {
        return new Builder(copy);
    }

    @Override
    public String toString() {
        // omitNullValues leaves an absent dataSourceId or alarmIndex out of the text instead of
        // printing null.
        return MoreObjects.toStringHelper(this)
                .add("deviceId", deviceId)
                .add("eventTime", eventTime)
                .add("dataSourceId", dataSourceId)
                .add("alarmIndex", alarmIndex)
                .add("eventType", eventType)
                .add("active", active)
                .omitNullValues()
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // isAssignableFrom also admits subclasses, so a subclass instance with the same six field
        // values counts as equal.
        if (other == null || !RoutedEvent.class.isAssignableFrom(other.getClass())) {
            return false;
        }

        RoutedEvent that = (RoutedEvent) other;
        return Objects.equal(this.deviceId, that.deviceId)
                && Objects.equal(this.eventTime, that.eventTime)
                && Objects.equal(this.dataSourceId, that.dataSourceId)
                && Objects.equal(this.alarmIndex, that.alarmIndex)
                && Objects.equal(this.eventType, that.eventType)
                && Objects.equal(this.active, that.active);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal events get equal hash codes.
        return Objects.hashCode(
                this.deviceId,
                this.eventTime,
                this.dataSourceId,
                this.alarmIndex,
                this.eventType,
                this.active);
    }
}
