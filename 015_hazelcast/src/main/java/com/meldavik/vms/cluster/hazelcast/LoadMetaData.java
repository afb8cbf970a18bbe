/*
 * Immutable record of which member owns an item and how much load it carries, read and written as
 * JSON with snake_case property names. The constructor requires all three fields, so Builder.build
 * throws NullPointerException if any was left unset. builder(copy) changes one field, such as the
 * owner, while keeping the others; equals and hashCode cover all three.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class LoadMetaData {
    private final String ownerId;
    private final String itemId;
    private final Integer load;

    /**
     * Constants matching the JSON property names used in the annotations below.
     */
    public static final class Field {
        public static final String OWNER_ID = "owner_id";
        public static final String ITEM_ID = "item_id";
        public static final String LOAD = "load";
    }

    @JsonCreator
    public LoadMetaData(@JsonProperty("owner_id") String ownerId,
                                @JsonProperty("item_id") String itemId,
                                @JsonProperty("load") Integer load) {
        // Guava checkNotNull throws NullPointerException with this message, also when Jackson
        // reads a document lacking the field.
        Preconditions.checkNotNull(ownerId, "ownerId (String) is a required field");
        this.ownerId = ownerId;
        Preconditions.checkNotNull(itemId, "itemId (String) is a required field");
        this.itemId = itemId;
        Preconditions.checkNotNull(load, "load (Integer) is a required field");
        this.load = load;
    }

    @JsonProperty("owner_id")
    public String getOwnerId() {
        return ownerId;
    }

    @JsonProperty("item_id")
    public String getItemId() {
        return itemId;
    }

    @JsonProperty("load")
    public Integer getLoad() {
        return load;
    }

    public static class Builder {
        private String ownerId;
        private String itemId;
        private Integer load;

        public Builder() {
        }

        /**
         * Copies every field, so a rebuilt instance differs only in what is set afterwards.
         */
        public Builder(LoadMetaData original) {
            this.ownerId = original.getOwnerId();
            this.itemId = original.getItemId();
            this.load = original.getLoad();
        }

        public Builder ownerId(String ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        public Builder itemId(String itemId) {
            this.itemId = itemId;
            return this;
        }

        public Builder load(Integer load) {
            this.load = load;
            return this;
        }

        public LoadMetaData build() {
            return new LoadMetaData(ownerId, itemId, load);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof LoadMetaData)) {
            return false;
        }

        LoadMetaData that = (LoadMetaData) other;

        return Objects.equal(this.ownerId, that.ownerId) &&
            Objects.equal(this.itemId, that.itemId) &&
            Objects.equal(this.load, that.load);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ownerId, itemId, load);
    }

    @Override
    public String toString() {
        // No field can be null after construction, so omitNullValues drops nothing here.
        return MoreObjects.toStringHelper(LoadMetaData.class)
            .add("ownerId", ownerId)
            .add("itemId", itemId)
            .add("load", load)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(LoadMetaData copy) {
        return new Builder(copy);
    }
}
