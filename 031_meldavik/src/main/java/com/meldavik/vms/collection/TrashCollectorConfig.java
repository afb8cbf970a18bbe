/*
 * Holds one required setting, the collection interval in minutes, which Jackson reads and writes
 * under the key collection_interval_minutes. Instances are created either by Jackson through the
 * annotated constructor or by the Builder. Both paths go through the same constructor, so the
 * interval is checked for null in one place. Equality, hashing and the text form all depend on
 * that single field.
 */
package com.meldavik.vms.collection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class TrashCollectorConfig {
    private final Integer collectionIntervalMinutes;

    public static final class Field {
        public static final String COLLECTION_INTERVAL_MINUTES = "collection_interval_minutes";
    }

    @JsonCreator
    public TrashCollectorConfig(
            @JsonProperty(Field.COLLECTION_INTERVAL_MINUTES) final Integer collectionIntervalMinutes) {
        // A JSON document without the key, or a Builder set to null, ends here with a
        // NullPointerException carrying this message.
        Preconditions.checkNotNull(collectionIntervalMinutes,
                "collectionIntervalMinutes (Integer) is a required field");
        this.collectionIntervalMinutes = collectionIntervalMinutes;
    }

    @JsonProperty(Field.COLLECTION_INTERVAL_MINUTES)
    public Integer getCollectionIntervalMinutes() {
        return collectionIntervalMinutes;
    }

    public static class Builder {
        /**
         * The default is 60 * 24 * 7 = 10080 minutes, which is one week.
         */
        private Integer collectionIntervalMinutes = 60 * 24 * 7;

        public Builder() {
        }

        /**
         * Starts from the original's interval so that callers can change only what they set.
         */
        public Builder(final TrashCollectorConfig original) {
            this.collectionIntervalMinutes = original.getCollectionIntervalMinutes();
        }

        public Builder collectionIntervalMinutes(Integer collectionIntervalMinutes) {
            this.collectionIntervalMinutes = collectionIntervalMinutes;
            return this;
        }

        public TrashCollectorConfig build() {
            // This setter accepts null, so a null interval is rejected only at this point.
            return new TrashCollectorConfig(collectionIntervalMinutes);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof test also accepts subclasses, because the class is not final.
        if (!(other instanceof TrashCollectorConfig)) {
            return false;
        }

        TrashCollectorConfig that = (TrashCollectorConfig) other;

        return Objects.equal(this.collectionIntervalMinutes, that.collectionIntervalMinutes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(collectionIntervalMinutes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(TrashCollectorConfig.class)
                .add("collectionIntervalMinutes", collectionIntervalMinutes)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(TrashCollectorConfig copy) {
        return new Builder(copy);
    }
}
