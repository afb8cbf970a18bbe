/*
 * Reports that a data source's stream is available again, identified by a required data source id
 * and an optional name. It is built through the public constructor or through the Builder, whose
 * copy form starts from an existing event. The id is checked only when the constructor runs, so
 * calling build() on a builder without an id throws NullPointerException. It keeps no time or type
 * field of its own.
 */
package com.meldavik.vms.vxs.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.eventing.api.Event;

import java.util.Optional;

import static com.google.common.base.Preconditions.checkNotNull;

public class StreamRestoredEvent implements Event {

    private final String dataSourceId;
    private final String dataSourceName;

    /**
     * Only dataSourceId is required; a null name reads back from getDataSourceName as an empty
     * Optional.
     */
    public StreamRestoredEvent(String dataSourceId, String dataSourceName) {
        checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceId() {
        return this.dataSourceId;
    }

    public Optional<String> getDataSourceName() {
        return Optional.ofNullable(this.dataSourceName);
    }

    public static class Builder {
        private String dataSourceId;
        private String dataSourceName;

        public Builder() {
        }

        /**
         * Unwraps the original's optional name back to null, so building an untouched copy gives
         * an equal event.
         */
        public Builder(StreamRestoredEvent original) {
            this.dataSourceId = original.getDataSourceId();
            this.dataSourceName = original.getDataSourceName().orElse(null);
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder dataSourceName(String dataSourceName) {
            this.dataSourceName = dataSourceName;
            return this;
        }

        public StreamRestoredEvent build() {
            return new StreamRestoredEvent(dataSourceId, dataSourceName);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StreamRestoredEvent)) {
            return false;
        }
        StreamRestoredEvent that = (StreamRestoredEvent) other;
        // Equality covers both fields, so the same data source reported with and without a name
        // gives unequal events.
        return Objects.equal(dataSourceId, that.dataSourceId) &&
                Objects.equal(dataSourceName, that.dataSourceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dataSourceId, dataSourceName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(StreamRestoredEvent.class)
                .add("dataSourceId", dataSourceId)
                .add("dataSourceName", dataSourceName)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(StreamRestoredEvent copy) {
        return new Builder(copy);
    }
}
