package com.meldavik.vms.business.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.eventing.api.Event;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The bitrate measured on a data interface of a data source, sent on the INTERNAL_BITRATE topic.
 * dataSourceId is required.
 */
public class BitrateEvent implements Event {

    private final String dataSourceId;
    private final int dataInterfaceNumber;
    private final int bitrate;

    public BitrateEvent(String dataSourceId, int dataInterfaceNumber, int bitrate) {
        checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        this.dataInterfaceNumber = dataInterfaceNumber;
        this.bitrate = bitrate;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public int getDataInterfaceNumber() {
        return dataInterfaceNumber;
    }

    /**
     * In bits per second.
     */
    public int getBitrate() {
        return bitrate;
    }

    public static class Builder {
        private String dataSourceId;
        private int dataInterfaceNumber;
        private int bitrate;

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder dataInterfaceNumber(int dataInterfaceNumber) {
            this.dataInterfaceNumber = dataInterfaceNumber;
            return this;
        }

        public Builder bitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public BitrateEvent build() {
            return new BitrateEvent(dataSourceId, dataInterfaceNumber, bitrate);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BitrateEvent)) {
            return false;
        }
        BitrateEvent that = (BitrateEvent) other;
        return Objects.equal(dataSourceId, that.dataSourceId)
                && dataInterfaceNumber == that.dataInterfaceNumber
                && bitrate == that.bitrate;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dataSourceId, dataInterfaceNumber, bitrate);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(BitrateEvent.class)
                .add("dataSourceId", dataSourceId)
                .add("dataInterfaceNumber", dataInterfaceNumber)
                .add("bitrate", bitrate)
                .toString();
    }
}
