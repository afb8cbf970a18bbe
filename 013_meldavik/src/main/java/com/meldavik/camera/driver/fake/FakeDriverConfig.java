/*
 * Holds the immutable settings of one fake camera driver, read from JSON through the annotated
 * constructor or assembled in code through the nested Builder. Both paths end in the same
 * constructor, which rejects null for every value except secondarySrc with a NullPointerException
 * from checkNotNull. The Field constants serve as the JSON keys for both the constructor
 * parameters and the getters, so reading and writing use identical names. Defaults seed only the
 * Builder; JSON input gets no defaults. equals, hashCode and toString all cover the same eleven
 * values.
 */
package com.meldavik.camera.driver.fake;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Optional;

import static com.google.common.base.Preconditions.checkNotNull;

public class FakeDriverConfig {
    /**
     * Starting values copied into every new Builder. source, driverId and subnet have no default,
     * so a Builder must be given them before build() or the constructor throws. Active time
     * defaults to exactly 10 (min and max are equal), and inactive time to a range of 1000 to
     * 1100.
     */
    public static final class Defaults {
        public static final Boolean SEND_EVENTS = false;
        public static final Integer TRACK_COUNT = 1;

        public static final Integer EVENT_MIN_ACTIVE_TIME = 10;
        public static final Integer EVENT_MAX_ACTIVE_TIME = 10;
        public static final Integer EVENT_MIN_INACTIVE_TIME = 1000;
        public static final Integer EVENT_MAX_INACTIVE_TIME = 1100;

        public static final String EVENT_TYPE = "motion";

    }

    /**
     * JSON key names. The keys mix styles: the first six are camelCase while the event timing and
     * type keys are snake_case, so input must spell each key exactly as written here.
     */
    public static final class Field {
        public static final String SOURCE = "source";
        public static final String SECONDARY_SRC = "secondarySrc";
        public static final String DRIVER_ID = "driverId";
        public static final String SUBNET ="subnet";
        public static final String SEND_EVENTS = "sendEvents";
        public static final String TRACK_COUNT = "trackCount";

        public static final String EVENT_MIN_ACTIVE_TIME = "event_min_active_time";
        public static final String EVENT_MAX_ACTIVE_TIME = "event_max_active_time";
        public static final String EVENT_MIN_INACTIVE_TIME = "event_min_inactive_time";
        public static final String EVENT_MAX_INACTIVE_TIME = "event_max_inactive_time";

        public static final String EVENT_TYPE = "event_type";
    }

    /**
     * Every field is final and set once in the constructor; only secondarySrc may hold null.
     */
    private final String source;
    private final String secondarySrc;
    private final String driverId;
    private final String subnet;
    private final Boolean sendEvents;
    private final Integer trackCount;
    private final Integer eventMinActiveTime;
    private final Integer eventMaxActiveTime;
    private final Integer eventMinInactiveTime;
    private final Integer eventMaxInactiveTime;
    private final String eventType;

    /**
     * Used by Jackson for deserialization and by Builder.build(). Each required value is checked
     * before it is stored, so the first null in parameter order decides the message: a JSON object
     * missing both driverId and subnet fails on driverId. A missing sendEvents or trackCount key
     * also fails here, because Jackson passes null rather than the Defaults values. The
     * constructor checks only for null; it does not compare the min and max times.
     */
    @JsonCreator
    public FakeDriverConfig(
            @JsonProperty(Field.SOURCE) String source,
            @JsonProperty(Field.SECONDARY_SRC) String secondarySrc,
            @JsonProperty(Field.DRIVER_ID) String driverId,
            @JsonProperty(Field.SUBNET) String subnet,
            @JsonProperty(Field.SEND_EVENTS) Boolean sendEvents,
            @JsonProperty(Field.TRACK_COUNT) Integer trackCount,
            @JsonProperty(Field.EVENT_MIN_ACTIVE_TIME) Integer eventMinActiveTime,
            @JsonProperty(Field.EVENT_MAX_ACTIVE_TIME) Integer eventMaxActiveTime,
            @JsonProperty(Field.EVENT_MIN_INACTIVE_TIME) Integer eventMinInactiveTime,
            @JsonProperty(Field.EVENT_MAX_INACTIVE_TIME) Integer eventMaxInactiveTime,
            @JsonProperty(Field.EVENT_TYPE) String eventType
    ) {
        checkNotNull(source, "source (String) is a required field");
        this.source = source;
        this.secondarySrc = secondarySrc;
        checkNotNull(driverId, "driverId (String) is a required field");
        this.driverId = driverId;
        checkNotNull(subnet, "subnet (String) is a required field");
        this.subnet = subnet;
        checkNotNull(sendEvents, "sendEvents (Boolean) is a required field");
        this.sendEvents = sendEvents;
        checkNotNull(trackCount, "trackCount (Integer) is a required field");
        this.trackCount = trackCount;
        checkNotNull(eventMinActiveTime, "eventMinActiveTime (Integer) is a required field");
        this.eventMinActiveTime = eventMinActiveTime;
        checkNotNull(eventMaxActiveTime, "eventMaxActiveTime (Integer) is a required field");
        this.eventMaxActiveTime = eventMaxActiveTime;
        checkNotNull(eventMinInactiveTime, "eventMinInactiveTime (Integer) is a required field");
        this.eventMinInactiveTime = eventMinInactiveTime;
        checkNotNull(eventMaxInactiveTime, "eventMaxInactiveTime (Integer) is a required field");
        this.eventMaxInactiveTime = eventMaxInactiveTime;
        checkNotNull(eventType, "eventType (String) is a required field");
        this.eventType = eventType;
    }

    @JsonProperty(Field.SOURCE)
    public String getSource() {
        return this.source;
    }

    /**
     * Wraps the nullable field on each call. NON_EMPTY marks the key to be left out of serialized
     * output when the Optional is empty.
     */
    @JsonProperty(Field.SECONDARY_SRC)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSecondarySrc() {
        return Optional.ofNullable(this.secondarySrc);
    }

    @JsonProperty(Field.DRIVER_ID)
    public String getDriverId() {
        return this.driverId;
    }

    @JsonProperty(Field.SUBNET)
    public String getSubnet() {
        return this.subnet;
    }

    /**
     * Although the method is named isSendEvents, the annotation makes Jackson write it under the
     * sendEvents key, matching the constructor parameter.
     */
    @JsonProperty(Field.SEND_EVENTS)
    public Boolean isSendEvents() {
        return this.sendEvents;
    }

    @JsonProperty(Field.TRACK_COUNT)
    public Integer getTrackCount() {
        return this.trackCount;
    }

    @JsonProperty(Field.EVENT_MIN_ACTIVE_TIME)
    public Integer getEventMinActiveTime() {
        return this.eventMinActiveTime;
    }

    @JsonProperty(Field.EVENT_MAX_ACTIVE_TIME)
    public Integer getEventMaxActiveTime() {
        return this.eventMaxActiveTime;
    }

    @JsonProperty(Field.EVENT_MIN_INACTIVE_TIME)
    public Integer getEventMinInactiveTime() {
        return this.eventMinInactiveTime;
    }

    @JsonProperty(Field.EVENT_MAX_INACTIVE_TIME)
    public Integer getEventMaxInactiveTime() {
        return this.eventMaxInactiveTime;
    }

    @JsonProperty(Field.EVENT_TYPE)
    public String getEventType() {
        return this.eventType;
    }

    /**
     * Mutable, with chained setters that each return this. Nothing is validated until build(), so
     * any setter accepts null and the failure surfaces only there.
     */
    public static class Builder {
        private String source;
        private String secondarySrc;
        private String driverId;
        private String subnet;
        private Boolean sendEvents = Defaults.SEND_EVENTS;
        private Integer trackCount = Defaults.TRACK_COUNT;
        private Integer eventMinActiveTime = Defaults.EVENT_MIN_ACTIVE_TIME;
        private Integer eventMaxActiveTime = Defaults.EVENT_MAX_ACTIVE_TIME;
        private Integer eventMinInactiveTime = Defaults.EVENT_MIN_INACTIVE_TIME;
        private Integer eventMaxInactiveTime = Defaults.EVENT_MAX_INACTIVE_TIME;
        private String eventType = Defaults.EVENT_TYPE;

        public Builder() {
        }

        /**
         * Copies every value from an existing config so a caller can change a few and build a
         * variant. An empty Optional from getSecondarySrc is unwrapped back to null, so building
         * without changes yields a config equal to the original.
         */
        public Builder(FakeDriverConfig original) {
            this.source = original.getSource();
            this.secondarySrc = original.getSecondarySrc().orElse(null);
            this.driverId = original.getDriverId();
            this.subnet = original.getSubnet();
            this.sendEvents = original.isSendEvents();
            this.trackCount = original.getTrackCount();
            this.eventMinActiveTime = original.getEventMinActiveTime();
            this.eventMaxActiveTime = original.getEventMaxActiveTime();
            this.eventMinInactiveTime = original.getEventMinInactiveTime();
            this.eventMaxInactiveTime = original.getEventMaxInactiveTime();
            this.eventType = original.getEventType();
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder secondarySrc(String secondarySrc) {
            this.secondarySrc = secondarySrc;
            return this;
        }

        public Builder driverId(String driverId) {
            this.driverId = driverId;
            return this;
        }

        public Builder subnet(String subnet) {
            this.subnet = subnet;
            return this;
        }

        public Builder sendEvents(Boolean sendEvents) {
            this.sendEvents = sendEvents;
            return this;
        }

        public Builder trackCount(Integer trackCount) {
            this.trackCount = trackCount;
            return this;
        }

        public Builder eventMinActiveTime(Integer eventMinActiveTime) {
            this.eventMinActiveTime = eventMinActiveTime;
            return this;
        }

        public Builder eventMaxActiveTime(Integer eventMaxActiveTime) {
            this.eventMaxActiveTime = eventMaxActiveTime;
            return this;
        }

        public Builder eventMinInactiveTime(Integer eventMinInactiveTime) {
            this.eventMinInactiveTime = eventMinInactiveTime;
            return this;
        }

        public Builder eventMaxInactiveTime(Integer eventMaxInactiveTime) {
            this.eventMaxInactiveTime = eventMaxInactiveTime;
            return this;
        }

        public Builder eventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        /**
         * Passes the values in the constructor's parameter order. A null required value, such as a
         * source never set on a fresh Builder, throws NullPointerException here.
         */
        public FakeDriverConfig build() {
            return new FakeDriverConfig(source, secondarySrc, driverId, subnet, sendEvents, trackCount, eventMinActiveTime, eventMaxActiveTime, eventMinInactiveTime, eventMaxInactiveTime, eventType);
        }
    }

    /**
     * Compares all eleven values with the null-tolerant Guava Objects.equal, using the raw
     * secondarySrc field rather than its Optional wrapper.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FakeDriverConfig)) {
            return false;
        }
        FakeDriverConfig that = (FakeDriverConfig) other;
        return Objects.equal(this.source, that.source)
                && Objects.equal(this.secondarySrc, that.secondarySrc)
                && Objects.equal(this.driverId, that.driverId)
                && Objects.equal(this.subnet, that.subnet)
                && Objects.equal(this.sendEvents, that.sendEvents)
                && Objects.equal(this.trackCount, that.trackCount)
                && Objects.equal(this.eventMinActiveTime, that.eventMinActiveTime)
                && Objects.equal(this.eventMaxActiveTime, that.eventMaxActiveTime)
                && Objects.equal(this.eventMinInactiveTime, that.eventMinInactiveTime)
                && Objects.equal(this.eventMaxInactiveTime, that.eventMaxInactiveTime)
                && Objects.equal(this.eventType, that.eventType);
    }

    /**
     * Hashes the same eleven values that equals compares, so equal configs always produce equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.source,
                this.secondarySrc,
                this.driverId,
                this.subnet,
                this.sendEvents,
                this.trackCount,
                this.eventMinActiveTime,
                this.eventMaxActiveTime,
                this.eventMinInactiveTime,
                this.eventMaxInactiveTime,
                this.eventType
        );
    }

    /**
     * omitNullValues drops any null entry from the text. In a constructed instance only
     * secondarySrc can be null, so it is the one key that may be missing.
     */
    @Override
    public String toString(){
        return MoreObjects.toStringHelper(FakeDriverConfig.class)
                .add("source", this.source)
                .add("secondarySrc", this.secondarySrc)
                .add("driverId", this.driverId)
                .add("subnet", this.subnet)
                .add("sendEvents", this.sendEvents)
                .add("trackCount", this.trackCount)
                .add("eventMinActiveTime", this.eventMinActiveTime)
                .add("eventMaxActiveTime", this.eventMaxActiveTime)
                .add("eventMinInactiveTime", this.eventMinInactiveTime)
                .add("eventMaxInactiveTime", this.eventMaxInactiveTime)
                .add("eventType", this.eventType)
                .omitNullValues()
                .toString();
    }

    /**
     * Returns a Builder pre-filled with Defaults.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a Builder seeded from the given config instead of from Defaults.
     */
    public static Builder builder(FakeDriverConfig copy){
        return new Builder(copy);
    }
}
