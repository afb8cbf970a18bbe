/*
 * Immutable JSON-mapped collection of DataSession records with an optional collection header,
 * written and read under the keys data_sessions and collection_header. Jackson uses the
 * two-argument creator, and Builder.build() calls the same constructor, so a missing header
 * becomes Optional.absent() on both paths. The one-argument constructor always leaves the header
 * absent. The list is stored as passed, with no null check.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class DataSessions extends SerenityResource implements SerenityResourceCollection {
    private static final String DATA_SESSIONS_PROPERTY_NAME = "data_sessions";
    private static final String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";

    private final ImmutableList<DataSession> dataSessions;
    private final Optional<CollectionHeader> collectionHeader;

    public DataSessions(ImmutableList<DataSession> dataSessions) {
        // Only the resource type and a null etag reach the superclass; no links are supplied in
        // either constructor.
        super(ResourceTypeEnum.DATA_SESSIONS, null);
        this.dataSessions = dataSessions;
        this.collectionHeader = Optional.absent();
    }
    @JsonCreator
    public DataSessions(@JsonProperty(COLLECTION_HEADER_PROPERTY_NAME) CollectionHeader collectionHeader,
                            @JsonProperty(DATA_SESSIONS_PROPERTY_NAME) ImmutableList<DataSession> dataSessions) {
        super(ResourceTypeEnum.DATA_SESSIONS, null);
        this.dataSessions = dataSessions;
        this.collectionHeader = Optional.fromNullable(collectionHeader);
    }

    @JsonProperty(DATA_SESSIONS_PROPERTY_NAME)
    public ImmutableList<DataSession> getDataSessions() {
        return dataSessions;
    }

    @Override
    @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME)
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add("collectionHeader", collectionHeader)
                .add("DataSessions", dataSessions)
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataSessions)) return false;

        DataSessions that = (DataSessions) other;

        // Equal only if super.equals holds and both the header and the list match; ImmutableList
        // equality depends on order, so the same sessions in a different order are not equal.
        return super.equals(other)
                && Objects.equal(this.collectionHeader, that.collectionHeader)
                && Objects.equal(this.dataSessions, that.dataSessions);
    }

    @Override
    public int hashCode() {
        // Sums the superclass hash with a hash of the header and the list, the same parts that
        // equals compares.
        return super.hashCode() + Objects.hashCode(collectionHeader, dataSessions);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ImmutableList<DataSession> dataSessions;
        private CollectionHeader collectionHeader;

        private Builder() { }

        /**
         * Reuses the source's ImmutableList instance and unwraps an absent header to null, so
         * build() then gives an equal collection.
         */
        public Builder copy(DataSessions copyFrom) {
            this.dataSessions = copyFrom.dataSessions;
            this.collectionHeader = copyFrom.collectionHeader.orNull();
            return this;
        }
        /**
         * Unset fields go through as null: a missing header becomes absent, and a missing list is
         * stored as null.
         */
        public DataSessions build() {
            return new DataSessions(
                    collectionHeader,
                    dataSessions);
        }

        public Builder dataSessions(ImmutableList<DataSession> dataSessions) {
            this.dataSessions = dataSessions;
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

    }
}
