/*
 * Holds, in final fields, a request to record one data source: a start time, an optional end time,
 * event type, event id, framerate, optional source and a cache retention duration. The constructor
 * rejects null for every field except endTime and source, and the getters expose those two as
 * Optional. The nested Builder gives defaults for type (UNKNOWN), eventId (0) and cacheRetention
 * (zero), so build() fails only when time, dataSourceId or framerate are missing or when another
 * required field is set to null. equals, hashCode and toString all use the same eight fields.
 */
package com.meldavik.vms.scheduling.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;

import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class RecordActionEvent implements Event {

    @Override
    public DateTime getTime() { return time; }

    /**
     * @return optional of The time to stop recording.
     */
    public Optional<DateTime> getEndTime() { return Optional.ofNullable(endTime); }

    @Override
    public EventType getType() {
        return type;
    }

    /**
     * @return The DataSource ID to record.
     */
    public String getDataSourceId() { return dataSourceId; }

    /**
     * @return The ID of the event.
     */
    public Long getEventId() { return eventId; }

    /**
     * @return The framerate at which to record
     */
    public RecordFramerateEnum getFramerate() { return framerate; }

    /**
     * @return optional of The source that created this event.
     */
    @Override
    public Optional<String> getSource() { return Optional.ofNullable(source); }

    /**
     * @return How long to retain cache from start of recording
     */
    @Override
    public Duration getCacheRetention() { return cacheRetention; }

    private final DateTime time;
    /**
     * endTime and source are the only fields left nullable; their getters turn null into an empty
     * Optional.
     */
    private final DateTime endTime;
    private final EventType type;
    private final String dataSourceId;
    private final Long eventId;
    private final RecordFramerateEnum framerate;
    private final String source;
    private final Duration cacheRetention;

    /**
     * The checks run in field order, so when several arguments are null the NullPointerException
     * names the first one, for example time before framerate.
     */
    public RecordActionEvent(
             DateTime time,
             DateTime endTime,
             EventType type,
             String dataSourceId,
             Long eventId,
             RecordFramerateEnum framerate,
             String source,
             Duration cacheRetention) {
        Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;
        this.endTime = endTime;
        Preconditions.checkNotNull(type, "type (EventType) is a required field");
        this.type = type;
        Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        Preconditions.checkNotNull(eventId, "eventId (Long) is a required field");
        this.eventId = eventId;
        Preconditions.checkNotNull(framerate, "framerate (RecordFramerateEnum) is a required field");
        this.framerate = framerate;
        this.source = source;
        Preconditions.checkNotNull(cacheRetention, "cacheRetention (Duration) is a required field");
        this.cacheRetention = cacheRetention;
    }

    /**
     * Mutable holder of the constructor arguments; build() reads the current values on each call,
     * so two calls with no setter in between give two equal events.
     */
    public static class Builder {
        private DateTime time;
        private DateTime endTime;
        /**
         * These three defaults let build() succeed without setting type, eventId or
         * cacheRetention, unless a caller sets one of them to null.
         */
        private EventType type = EventType.UNKNOWN;
        private String dataSourceId;
        private Long eventId = 0L;
        private RecordFramerateEnum framerate;
        private String source;
        private Duration cacheRetention = Duration.ZERO;

        public Builder() {
        }

        /**
         * Unwraps the Optional getters back to null, so builder(event).build() gives an event
         * equal to the original; a null original throws NullPointerException on its first getter
         * call.
         */
        public Builder(RecordActionEvent original) {
            this.time = original.getTime();
            this.endTime = original.getEndTime().orElse(null);
            this.type = original.getType();
            this.dataSourceId = original.getDataSourceId();
            this.eventId = original.getEventId();
            this.framerate = original.getFramerate();
            this.source = original.getSource().orElse(null);
            this.cacheRetention = original.getCacheRetention();
        }

        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder type(EventType type) {
            this.type = type;
            return this;
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder eventId(Long eventId) {
            this.eventId = eventId;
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

        public Builder cacheRetention(Duration cacheRetention) {
            this.cacheRetention = cacheRetention;
            return this;
        }

        /**
         * Passes every value through unchecked; for example
         * builder().time(t).dataSourceId("x").build() throws NullPointerException because
         * framerate has no default.
         */
        public RecordActionEvent build() {
            return new RecordActionEvent(
                    time,
                    endTime,
                    type,
                    dataSourceId,
                    eventId,
                    framerate,
                    source,
                    cacheRetention);
        }
    }

    /**
     * Objects.equal is null-safe, which matters for endTime and source, the two fields that may be
     * null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RecordActionEvent)) {
            return false;
        }

        RecordActionEvent that = (RecordActionEvent) other;

        return Objects.equal(this.time, that.time) &&
                Objects.equal(this.endTime, that.endTime) &&
                Objects.equal(this.type, that.type) &&
                Objects.equal(this.dataSourceId, that.dataSourceId) &&
                Objects.equal(this.eventId, that.eventId) &&
                Objects.equal(this.framerate, that.framerate) &&
                Objects.equal(this.source, that.source) &&
                Objects.equal(this.cacheRetention, that.cacheRetention);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                time,
                endTime,
                type,
                dataSourceId,
                eventId,
                framerate,
                source,
                cacheRetention);
    }

    /**
     * omitNullValues drops endTime and source from the text when they were not set.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(RecordActionEvent.class)
                .add("time", time)
                .add("endTime", endTime)
                .add("type", type)
                .add("dataSourceId", dataSourceId)
                .add("eventId", eventId)
                .add("framerate", framerate)
                .add("source", source)
                .add("cacheRetention", cacheRetention)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RecordActionEvent copy) {
        return new Builder(copy);
    }
}
