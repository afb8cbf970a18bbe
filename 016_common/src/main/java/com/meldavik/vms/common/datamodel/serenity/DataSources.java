/*
 * Immutable JSON-mapped collection of DataSource records with an optional collection header,
 * written and read under the keys data_sources and collection_header. Jackson uses the
 * two-argument creator and Builder.build() calls it too, so on every path the list must be
 * non-null, while a missing header becomes Optional.absent(). The one-argument constructor always
 * leaves the header absent.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class DataSources extends SerenityResource implements SerenityResourceCollection {

    public static final class Field {
        public static final String Q_FILTER = "q";
    }

    private static final String DATA_SOURCES_PROPERTY_NAME = "data_sources";
    private static final String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";

    private final ImmutableList<DataSource> dataSources;
    private final Optional<CollectionHeader> collectionHeader;

    public DataSources(ImmutableList<DataSource> dataSources) {
        // Only the resource type and a null etag reach the superclass; no links are supplied.
        super(ResourceTypeEnum.DATA_SOURCES, null);
        // checkNotNull makes a null list fail with NullPointerException, here and in the creator
        // below, so JSON without data_sources fails to deserialize.
        this.dataSources = Preconditions.checkNotNull(dataSources);
        this.collectionHeader = Optional.<CollectionHeader>absent();
    }

    @JsonCreator
    public DataSources(@JsonProperty(COLLECTION_HEADER_PROPERTY_NAME) CollectionHeader collectionHeader,
                       @JsonProperty(DATA_SOURCES_PROPERTY_NAME) ImmutableList<DataSource> dataSources) {
        super(ResourceTypeEnum.DATA_SOURCES, null);
        this.dataSources = Preconditions.checkNotNull(dataSources);
        this.collectionHeader = Optional.fromNullable(collectionHeader);
    }

    @JsonProperty(DATA_SOURCES_PROPERTY_NAME)
    public ImmutableList<DataSource> getDataSources() {
        return dataSources;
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
                .add("DataSources", dataSources)
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataSources)) return false;

        DataSources that = (DataSources) other;

        // Equal only when super.equals holds and both the header and the list match; list
        // comparison depends on order.
        return super.equals(other)
                && Objects.equal(this.collectionHeader, that.collectionHeader)
                && Objects.equal(this.dataSources, that.dataSources);
    }

    @Override
    public int hashCode() {
        // Sums the superclass hash with a hash of the header and the list, the two parts that
        // equals compares.
        return super.hashCode() + Objects.hashCode(collectionHeader, dataSources);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ImmutableList<DataSource> dataSources;
        private CollectionHeader collectionHeader;

        private Builder() { }

        /**
         * Reuses the source's list instance and unwraps an absent header to null, which build()
         * turns back into absent.
         */
        public Builder copy(DataSources copyFrom) {
            this.dataSources = copyFrom.dataSources;
            this.collectionHeader = copyFrom.collectionHeader.orNull();
            return this;
        }

        /**
         * Throws NullPointerException if dataSources() was never called, because the constructor
         * null-checks the list; an unset header is accepted and becomes absent.
         */
        public DataSources build() {
            return new DataSources(
                    collectionHeader,
                    dataSources);
        }

        public Builder dataSources(ImmutableList<DataSource> dataSources) {
            this.dataSources = dataSources;
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

    }
}
