/*
 * Event marking the end of a schedule for one data source, holding a time, event type, data source
 * id and schedule trigger id in final fields. All four are required, and the constructor throws
 * NullPointerException on any null. Its Builder defaults time to the moment the Builder is created
 * and type to UNKNOWN, so only the two ids must be set before build(). equals, hashCode and
 * toString cover all four fields.
 */
package com.meldavik.vms.scheduling.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventType;

import org.joda.time.DateTime;

public class ScheduleEndEvent implements Event {

    @Override
    public DateTime getTime() {
        return time;
    }

    @Override
    public EventType getType() {
        return type;
    }

    /**
     * @return The DataSource ID.
     */
    public String getDataSourceId() { return dataSourceId; }

    /**
     * @return The ID of the schedule trigger.
     */
    public String getScheduleTriggerId() { return scheduleTriggerId; }

    private final DateTime time;
    private final EventType type;
    private final String dataSourceId;
    private final String scheduleTriggerId;

    /**
     * Checks run in the order time, type, dataSourceId, scheduleTriggerId, so the exception
     * message names the first null among them.
     */
    public ScheduleEndEvent(
             DateTime time,
             EventType type,
             String dataSourceId,
             String scheduleTriggerId) {
        Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;
        Preconditions.checkNotNull(type, "type (EventType) is a required field");
        this.type = type;
        Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        Preconditions.checkNotNull(scheduleTriggerId, "scheduleTriggerId (String) is a required field");
        this.scheduleTriggerId = scheduleTriggerId;
    }

    public static class Builder {
        /**
         * DateTime.now() runs when the Builder is created, not when build() is called, so a
         * Builder created and built ten seconds later carries the earlier time; the copy
         * constructor and time() overwrite it.
         */
        private DateTime time = DateTime.now();
        private EventType type = EventType.UNKNOWN;
        private String dataSourceId;
        private String scheduleTriggerId;

        public Builder() {
        }

        /**
         * Every field of an existing event is non-null, so a copied Builder can build again
         * without setting anything.
         */
        public Builder(ScheduleEndEvent original) {
            this.time = original.getTime();
            this.type = original.getType();
            this.dataSourceId = original.getDataSourceId();
            this.scheduleTriggerId = original.getScheduleTriggerId();
        }

        public Builder time(DateTime time) {
            this.time = time;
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

        public Builder scheduleTriggerId(String scheduleTriggerId) {
            this.scheduleTriggerId = scheduleTriggerId;
            return this;
        }

        /**
         * Throws NullPointerException if dataSourceId or scheduleTriggerId was never set, since
         * neither has a default.
         */
        public ScheduleEndEvent build() {
            return new ScheduleEndEvent(
                    time,
                    type,
                    dataSourceId,
                    scheduleTriggerId);
        }
    }

    /**
     * time is part of equality, so two events with the same ids and type but built from Builders
     * created at different moments are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ScheduleEndEvent)) {
            return false;
        }

        ScheduleEndEvent that = (ScheduleEndEvent) other;

        return Objects.equal(this.time, that.time) &&
                Objects.equal(this.type, that.type) &&
                Objects.equal(this.dataSourceId, that.dataSourceId) &&
                Objects.equal(this.scheduleTriggerId, that.scheduleTriggerId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                time,
                type,
                dataSourceId,
                scheduleTriggerId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ScheduleEndEvent.class)
                .add("time", time)
                .add("type", type)
                .add("dataSourceId", dataSourceId)
                .add("scheduleTriggerId", scheduleTriggerId)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A null copy throws NullPointerException when the copy constructor reads its first getter.
     */
    public static Builder builder(ScheduleEndEvent copy) {
        return new Builder(copy);
    }
}
