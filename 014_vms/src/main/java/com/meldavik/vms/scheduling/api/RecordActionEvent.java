/*
 * Describes an Event for one data source: a start time, an optional end time, an event type, an
 * event id, a RecordFramerateEnum framerate and an optional source string. The constructor
 * requires time, type, data source id, event id and framerate. It stores end time and source as
 * nullable values that are exposed through Optional. The nested Builder gathers values without
 * checks and starts with UNKNOWN as the type and 0 as the event id, so only time, data source id
 * and framerate must be supplied before build(). Equality, hashing and the string form use all
 * seven fields.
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

public class RecordActionEvent implements Event {

    private final DateTime time;
    private final DateTime endTime;
    private final EventType type;
    private final String dataSourceId;
    private final Long eventId;
    private final RecordFramerateEnum framerate;
    private final String source;

    /**
     * Constructs the event data class.
     * 
     * @param time         The timestamp of this event
     * @param endTime      The end timestamp of the event 
     * @param type         The general event type of this event
     * @param dataSourceId The id of the data source for the event
     * @param eventId      The id of the actual event 
     * @param framerate    The framerate to record at when this event fires
     * @param source       The source of the event
     */
    public RecordActionEvent(DateTime time,
                             DateTime endTime,
                             EventType type,
                             String dataSourceId,
                             Long eventId,
                             RecordFramerateEnum framerate,
                             String source) {
        // Rejecting null here lets getTime return the field directly. The message names the
        // missing field.
        this.time = Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        // May be null, and no ordering against time is checked.
        this.endTime = endTime;
        this.type = Preconditions.checkNotNull(type, "type (EventType) is a required field");
        this.dataSourceId = Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.eventId = Preconditions.checkNotNull(eventId, "eventId (Long) is a required field");
        // The builder has no default for framerate, so a builder that never sets it fails at this
        // check.
        this.framerate = Preconditions.checkNotNull(framerate, "framerate (RecordFramerateEnum) is a required field");
        this.source = source;
    }

    @Override
    public DateTime getTime() {
        return time;
    }

    /**
     * Empty when no end time was given.
     */
    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    @Override
    public EventType getType() {
        return type;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public Long getEventId() {
        return eventId;
    }

    public RecordFramerateEnum getFramerate() {
        return framerate;
    }

    @Override
    public Optional<String> getSource() {
        // Empty when no source was given.
        return Optional.ofNullable(source);
    }
    
    
    /**
     * type starts as EventType.UNKNOWN and eventId as 0L, so both may be left unset. time,
     * dataSourceId and framerate have no defaults and must be set before build().
     */
    public static class Builder {

        private DateTime time;
        private DateTime endTime;
        /**
         * This default lets build() pass the type check when type() is never called. Calling
         * type(null) removes it and makes build() throw.
         */
        private EventType type = EventType.UNKNOWN;
        private String dataSourceId;
        /**
         * Likewise, eventId(null) replaces this default and makes build() throw.
         */
        private Long eventId = 0L;
        private RecordFramerateEnum framerate;
        private String source;

        public Builder() {
        }

        /**
         * Turns the Optional end time and source back into null, so building from an unchanged
         * copy yields an equal event.
         */
        public Builder(RecordActionEvent original) {
            this.time = original.getTime();
            this.endTime = original.getEndTime().orElse(null);
            this.type = original.getType();
            this.dataSourceId = original.getDataSourceId();
            this.eventId = original.getEventId();
            this.framerate = original.getFramerate();
            this.source = original.getSource().orElse(null);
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

        /**
         * Creates a new event on each call. A NullPointerException here means time, dataSourceId
         * or framerate was never set, or type or eventId was set to null.
         */
        public RecordActionEvent build() {
            return new RecordActionEvent(time,
                                         endTime,
                                         type,
                                         dataSourceId,
                                         eventId,
                                         framerate,
                                         source);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordActionEvent)) {
            return false;
        }
        final RecordActionEvent that = (RecordActionEvent) other;
        // All seven fields must match, so events that differ only in source or end time are
        // unequal. Matching nulls count as equal.
        return Objects.equal(this.time, that.time)
                      && Objects.equal(this.endTime, that.endTime)
                      && Objects.equal(this.type, that.type)
                      && Objects.equal(this.dataSourceId, that.dataSourceId)
                      && Objects.equal(this.eventId, that.eventId)
                      && Objects.equal(this.framerate, that.framerate)
                      && Objects.equal(this.source, that.source);
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, so equal events hash alike.
        return Objects.hashCode(time, endTime, type, dataSourceId, eventId, framerate, source);
    }

    @Override
    public String toString() {
        // Null end time and null source are left out of the output.
        return MoreObjects.toStringHelper(RecordActionEvent.class)
                          .add("time", time)
                          .add("endTime", endTime)
                          .add("type", type)
                          .add("dataSourceId", dataSourceId)
                          .add("eventId", eventId)
                          .add("framerate", framerate)
                          .add("source", source)
                          .omitNullValues()
                          .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copy's getters are read immediately, so copy must not be null.
     */
    public static Builder builder(RecordActionEvent copy) {
        return new Builder(copy);
    }

}
