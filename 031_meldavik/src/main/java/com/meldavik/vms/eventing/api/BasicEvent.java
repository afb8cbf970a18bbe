/*
 * Holds one event as a required time, type and device id plus optional data source, alarm, zone,
 * framerate and source details, and an active flag. The constructor rejects a null time, type or
 * device id with a NullPointerException. Optional values are kept as null and handed out wrapped
 * in Optional. The Builder gathers values in mutable fields, and build() passes them all to the
 * constructor, so the required-field checks happen only when build() is called.
 * builder(BasicEvent) copies an event so a changed copy can be made, and equals, hashCode and
 * toString all cover the same ten fields.
 */
package com.meldavik.vms.eventing.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A manually-constructable implementation of Event
 */
public class BasicEvent implements Event {

    private final DateTime time;

    private final EventType type;

    private final String deviceId;

    private final String dataSourceId;

    private final String alarmId;

    private final Integer alarmIndex;

    private final String zoneName;

    private final RecordFramerateEnum framerate;

    private final String source;

    private final boolean active;

    /**
     * Create a BasicEvent from values.
     *
     * @param time (DateTime)
     * @param type (EventType) value
     * @param deviceId (String)
     * @param dataSourceId (String) optional
     * @param alarmId (String) optional
     * @param alarmIndex (Integer) optional
     * @param zoneName (String) optional
     * @param framerate (RecordFramerateEnum) optional
     * @param source (String) optional
     * @param active (boolean)
     */
    public BasicEvent(DateTime time,
        EventType type,
        String deviceId,
        String dataSourceId,
        String alarmId,
        Integer alarmIndex,
        String zoneName,
        RecordFramerateEnum framerate,
        String source,
        boolean active) {
        // The required fields fail fast here, so an event can never exist without a time, type or
        // device id; for example a Builder that never had time() called throws from build().
        this.time = Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.type = Preconditions.checkNotNull(type, "type (EventType) is a required field");
        this.deviceId = Preconditions.checkNotNull(deviceId, "deviceId (String) is a required field");
        // These optional fields may be null; each getter wraps its field with Optional.ofNullable,
        // so callers see Optional.empty() rather than null.
        this.dataSourceId = dataSourceId;
        this.alarmId = alarmId;
        this.alarmIndex = alarmIndex;
        this.zoneName = zoneName;
        this.framerate = framerate;
        this.source = source;
        this.active = Preconditions.checkNotNull(active, "active (boolean) is a required field");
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
        return Optional.ofNullable(dataSourceId);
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

    public Optional<RecordFramerateEnum> getFramerate() {
        return Optional.ofNullable(framerate);
    }

    @Override
    public Optional<String> getSource() {
        return Optional.ofNullable(source);
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Build a BasicEvent.
     */
    public static class Builder {
        /**
         * All builder fields start as null, so time, type and deviceId must be set before build()
         * or the constructor throws.
         */
        private DateTime time;

        private EventType type;

        private String deviceId;

        private String dataSourceId;

        private String alarmId;

        private Integer alarmIndex;

        private String zoneName;

        private RecordFramerateEnum framerate;

        private String source;

        /**
         * Left at the primitive default of false when active(...) is never called.
         */
        private boolean active;

        public Builder() {
        }

        /**
         * Unwraps each Optional back to null with orElse(null), so an absent value in the original
         * stays absent in the copy and in anything built from it.
         */
        public Builder(BasicEvent original) {
            this.time = original.getTime();
            this.type = original.getType();
            this.deviceId = original.getDeviceId();
            this.dataSourceId = original.getDataSourceId().orElse(null);
            this.alarmId = original.getAlarmId().orElse(null);
            this.alarmIndex = original.getAlarmIndex().orElse(null);
            this.zoneName = original.getZoneName().orElse(null);
            this.framerate = original.getFramerate().orElse(null);
            this.source = original.getSource().orElse(null);
            this.active = original.getActive();
        }

        /**
         * Set the time.
         */
        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        /**
         * Set the eventType value.
         */
        public Builder type(EventType type) {
            this.type = type;
            return this;
        }

        /**
         * Set the deviceId.
         */
        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Set the dataSourceId.
         */
        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        /**
         * Set the alarmId.
         */
        public Builder alarmId(String alarmId) {
            this.alarmId = alarmId;
            return this;
        }

        /**
         * Set the alarmIndex.
         */
        public Builder alarmIndex(Integer alarmIndex) {
            this.alarmIndex = alarmIndex;
            return this;
        }

        /**
         * Set the zoneName.
         */
        public Builder zoneName(String zoneName) {
            this.zoneName = zoneName;
            return this;
        }

        /**
         * Set the framerate.
         */
        public Builder framerate(RecordFramerateEnum framerate) {
            this.framerate = framerate;
            return this;
        }

        /**
         * Set the source.
         */
        public Builder source(String source) {
            this.source = source;
            return this;
        }

        /**
         * Set the active.
         */
        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        /**
         * Construct a {@code BasicEvent} from the current builder.
         */
        public BasicEvent build() {
            // A builder can be changed and built again; each call creates a new event from the
            // values the builder holds at that moment.
            return new BasicEvent(time, type, deviceId, dataSourceId, alarmId, alarmIndex, zoneName, framerate, source, active);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An instanceof test rather than a class comparison, so an instance of a subclass can
        // compare equal to a BasicEvent with the same field values.
        if (!(other instanceof BasicEvent)) {
            return false;
        }

        BasicEvent that = (BasicEvent) other;
        // Objects.equal treats two nulls as equal, so two events that both lack, for example, an
        // alarm id still match on that field.
        return Objects.equal(time, that.time)
          && Objects.equal(type, that.type)
          && Objects.equal(deviceId, that.deviceId)
          && Objects.equal(dataSourceId, that.dataSourceId)
          && Objects.equal(alarmId, that.alarmId)
          && Objects.equal(alarmIndex, that.alarmIndex)
          && Objects.equal(zoneName, that.zoneName)
          && Objects.equal(framerate, that.framerate)
          && Objects.equal(source, that.source)
          && Objects.equal(active, that.active);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps equal events at equal hash codes.
        return Objects.hashCode(time, type, deviceId, dataSourceId, alarmId, alarmIndex, zoneName, framerate, source, active);
    }

    @Override
    public String toString() {
        // omitNullValues drops the optional fields that are unset, while active is a primitive and
        // is always printed, e.g. BasicEvent{time=…, type=motion, deviceId=cam1, active=false};
        // type prints in lowercase because EventType overrides toString.
        return MoreObjects.toStringHelper(BasicEvent.class)
          .add("time", time)
          .add("type", type)
          .add("deviceId", deviceId)
          .add("dataSourceId", dataSourceId)
          .add("alarmId", alarmId)
          .add("alarmIndex", alarmIndex)
          .add("zoneName", zoneName)
          .add("framerate", framerate)
          .add("source", source)
          .add("active", active)
            .omitNullValues()
          .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Return a new {@code Builder} initialized with the values of the given {@code BasicEvent}.
     */
    public static Builder builder(BasicEvent copy) {
        return new Builder(copy);
    }

}
