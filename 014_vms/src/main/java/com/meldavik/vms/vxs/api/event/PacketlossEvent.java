package com.meldavik.vms.vxs.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventType;

import java.util.Optional;

import org.joda.time.DateTime;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Reports the share of packets lost on a data source's stream, as a percentage. deviceId,
 * dataSourceId, lossPercent, time and type are required; source is optional.
 */
public class PacketlossEvent implements Event {

    private final String deviceId;
    private final String dataSourceId;
    private final Double lossPercent;

    private final String source;
    private final DateTime time;
    private final EventType type;

    public PacketlossEvent(String deviceId, String dataSourceId, Double lossPercent, String source, DateTime time,
                           EventType type) {
        checkNotNull(deviceId, "deviceId (String) is a required field");
        this.deviceId = deviceId;
        checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        checkNotNull(lossPercent, "lossPercent (Double) is a required field");
        this.lossPercent = lossPercent;

        this.source = source;
        checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;
        checkNotNull(type, "type (EventType) is a required field");
        this.type = type;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDataSourceId() {
        return this.dataSourceId;
    }

    /**
     * The loss in percent, for example 1.2 for 12 of 1000 packets.
     */
    public Double getLossPercent() {
        return this.lossPercent;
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
        private String deviceId;
        private String dataSourceId;
        private Double lossPercent;

        private String source;
        private DateTime time;
        private EventType type;

        /**
         * Stamps the current time and UNKNOWN type when the builder is created, as the other stream
         * events do.
         */
        public Builder() {
            this.time = DateTime.now();
            this.type = EventType.UNKNOWN;
        }

        public Builder(PacketlossEvent original) {
            this.deviceId = original.getDeviceId();
            this.dataSourceId = original.getDataSourceId();
            this.lossPercent = original.getLossPercent();
            this.source = original.getSource().orElse(null);
            this.time = original.getTime();
            this.type = original.getType();
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder lossPercent(Double lossPercent) {
            this.lossPercent = lossPercent;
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

        public PacketlossEvent build() {
            return new PacketlossEvent(deviceId, dataSourceId, lossPercent, source, time, type);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PacketlossEvent)) {
            return false;
        }
        PacketlossEvent that = (PacketlossEvent) other;
        return Objects.equal(deviceId, that.deviceId) &&
                Objects.equal(dataSourceId, that.dataSourceId) &&
                Objects.equal(lossPercent, that.lossPercent) &&
                Objects.equal(source, that.source) &&
                Objects.equal(time, that.time) &&
                Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceId, dataSourceId, lossPercent, source, time, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PacketlossEvent.class)
                .add("deviceId", deviceId)
                .add("dataSourceId", dataSourceId)
                .add("lossPercent", lossPercent)
                .add("source", source)
                .add("time", time)
                .add("type", type)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PacketlossEvent copy) {
        return new Builder(copy);
    }
}
