/*
 * Models a collection of data storages as a JSON resource. The list sits under data_storages,
 * alongside an optional collection_header and links, and the class builds on SerenityResource with
 * the DATA_STORAGES type and no etag. One constructor serves code that only has a list. The other
 * is the Jackson creator, and Builder.build also calls it. Both reject a null list, so a builder
 * needs dataStorages set before build.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

public class DataStorages extends SerenityResource implements SerenityResourceCollection {

    /**
     * Property names used by both the creator parameters and the getters, so reading and writing
     * use the same keys.
     */
    private static final String DATA_STORAGES_PROPERTY_NAME = "data_storages";
    private static final String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";
    private final ImmutableList<DataStorage> dataStorages;
    private final Optional<CollectionHeader> collectionHeader;

    /**
     * Passes no links to the superclass and leaves the header absent.
     */
    public DataStorages(ImmutableList<DataStorage> dataSources) {
        super(ResourceTypeEnum.DATA_STORAGES, null);
        this.dataStorages = Preconditions.checkNotNull(dataSources);
        this.collectionHeader = Optional.absent();
    }

    @JsonCreator
    public DataStorages(@JsonProperty(DATA_STORAGES_PROPERTY_NAME) ImmutableList<DataStorage> dataStorages,
                        @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME) CollectionHeader collectionHeader,
                        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // The etag is always null for the collection; links pass straight through to the
        // superclass.
        super(ResourceTypeEnum.DATA_STORAGES, null, links);
        this.dataStorages = Preconditions.checkNotNull(dataStorages);
        // A missing header becomes absent, which getCollectionHeader reports as part of
        // SerenityResourceCollection.
        this.collectionHeader = Optional.fromNullable(collectionHeader);
    }

    @JsonProperty(DATA_STORAGES_PROPERTY_NAME)
    public ImmutableList<DataStorage> getDataStorages() {
        return dataStorages;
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
                .add("DataStorages", dataStorages)
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DataStorages)) {
            return false;
        }

        DataStorages that = (DataStorages) other;

        // Compares superclass state, header and list; the list comparison relies on
        // DataStorage.equals for each element in order.
        return super.equals(other)
                && Objects.equal(collectionHeader, that.collectionHeader)
                && Objects.equal(dataStorages, that.dataStorages);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to the hash of the same fields equals uses, keeping the two
        // consistent.
        return super.hashCode() + Objects.hashCode(collectionHeader, dataStorages);
    }

    public static final class Field {
        public final static String Q_FILTER = "q";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ImmutableList<DataStorage> dataStorages;
        private CollectionHeader collectionHeader;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        /**
         * Copies only the list and the header. Links already set on this builder stay as they
         * were, and the source's links are not carried over.
         */
        public Builder copy(DataStorages copyFrom) {
            this.dataStorages = copyFrom.dataStorages;
            this.collectionHeader = copyFrom.collectionHeader.orNull();
            return this;
        }

        /**
         * A null list throws NullPointerException from the constructor; a null header or null
         * links are accepted.
         */
        public DataStorages build() {
            return new DataStorages(dataStorages, collectionHeader, links);
        }

        public Builder dataStorages(ImmutableList<DataStorage> dataSources) {
            this.dataStorages = dataSources;
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            // Converts the link list into the relation-to-URI map the constructor takes.
            this.links = SerenityResource.toMap(links);
            return this;
        }
    }
}
