/*
 * Records that a data source's stream was lost. It carries the data source id, an optional name,
 * an optional source string, the time and an event type. Events are made either with the public
 * constructor or through the Builder, whose no-argument form stamps the current time and UNKNOWN
 * type and whose copy form starts from an existing event. Required values are checked only in the
 * constructor, so a builder left without a data source id, or given a null time or type, fails
 * when build() runs. All five fields take part in equality, so two losses of the same data source
 * at different times are different events.
 */
package com.meldavik.vms.vxs.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventType;

import java.util.Optional;

import org.joda.time.DateTime;

import static com.google.common.base.Preconditions.checkNotNull;

public class StreamLossEvent implements Event {

    private final String dataSourceId;
    private final String dataSourceName;

    private final String source;
    private final DateTime time;
    private final EventType type;

    /**
     * dataSourceId, time and type must be non-null or a NullPointerException names them.
     * dataSourceName and source may be null and read back as empty Optionals.
     */
    public StreamLossEvent(String dataSourceId, String dataSourceName, String source, DateTime time,
                           EventType type) {
        checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        this.dataSourceName = dataSourceName;

        this.source = source;
        checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;
        checkNotNull(type, "type (EventType) is a required field");
        this.type = type;
    }

    public String getDataSourceId() {
        return this.dataSourceId;
    }

    public Optional<String> getDataSourceName() {
        return Optional.ofNullable(this.dataSourceName);
    }

    @Override
    public Optional<String> getSource() {
        return Optional.ofNullable(this.source);
    }

    @Override
    public DateTime getTime() {
        return this.time;
    }

    @Override
    public EventType getType() {
        return this.type;
    }

    public static class Builder {
        private String dataSourceId;
        private String dataSourceName;

        private String source;
        private DateTime time;
        private EventType type;

        public Builder() {
            // The time is taken when the builder is created, not when build() is called, so a
            // builder reused for several events gives them all the same time unless time() is
            // called.
            this.time = DateTime.now();
            this.type = EventType.UNKNOWN;
        }

        /**
         * Copies all five values and turns empty Optionals back into nulls, so calling build() on
         * an untouched copy gives an event equal to original.
         */
        public Builder(StreamLossEvent original) {
            this.dataSourceId = original.getDataSourceId();
            this.dataSourceName = original.getDataSourceName().orElse(null);
            this.source = original.getSource().orElse(null);
            this.time = original.getTime();
            this.type = original.getType();
        }

        /**
         * No null check here; a null id is caught by the constructor during build().
         */
        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder dataSourceName(String dataSourceName) {
            this.dataSourceName = dataSourceName;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        public Builder type(EventType type) {
            this.type = type;
            return this;
        }

        public StreamLossEvent build() {
            return new StreamLossEvent(dataSourceId, dataSourceName, source, time, type);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also lets subclass instances compare equal when their five fields match.
        if (!(other instanceof StreamLossEvent)) {
            return false;
        }
        StreamLossEvent that = (StreamLossEvent) other;
        return Objects.equal(dataSourceId, that.dataSourceId) &&
                Objects.equal(dataSourceName, that.dataSourceName) &&
                Objects.equal(source, that.source) &&
                Objects.equal(time, that.time) &&
                Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dataSourceId, dataSourceName, source, time, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(StreamLossEvent.class)
                .add("dataSourceId", dataSourceId)
                .add("dataSourceName", dataSourceName)
                .add("source", source)
                .add("time", time)
                .add("type", type)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(StreamLossEvent copy) {
        return new Builder(copy);
    }
}
