/*
 * Wraps an ordered, immutable list of DataObject entries together with an optional collection
 * header and links. Instances are built either by Jackson or by the Builder, both through one
 * private constructor. The data_objects list is the only required value. The etag handed to the
 * base is always null, so no instance of this collection carries an etag.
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

/**
 * A data model for sending and retrieving data from a server which represents
 * a buffer of data points
 * 
 */
public class DataObjects extends SerenityResource {

    public final static class Field {
        public final static String COLLECTION_HEADER = "collection_header";
        public final static String DATA_OBJECTS = "data_objects";
    }
    
    /**
     * Absent rather than null when no header is given, because both the JSON path and the builder
     * path wrap the header with fromNullable.
     */
    private final Optional<CollectionHeader> collectionHeader;
    private final ImmutableList<DataObject> dataObjects;
    
    /**
     * A null dataObjects throws NullPointerException, but an empty list is accepted. The links map
     * goes to the base unchanged, without the checkLinks step that DataObject applies.
     */
    @JsonCreator
    private DataObjects(@JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader, 
            @JsonProperty(Field.DATA_OBJECTS) ImmutableList<DataObject> dataObjects,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        super(ResourceTypeEnum.DATA_OBJECTS, null, links);

        this.collectionHeader = Optional.fromNullable(collectionHeader);
        this.dataObjects = Preconditions.checkNotNull(dataObjects);
    }

    @JsonProperty(Field.COLLECTION_HEADER)
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }

    @JsonProperty(Field.DATA_OBJECTS)
    public ImmutableList<DataObject> getDataObjects() {
        return dataObjects;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataObjects)) {
            return false;
        }
        DataObjects that = (DataObjects) other;

        // Compares links here as well as through super.equals. Header equality uses Optional
        // equality, so two absent headers match.
        return super.equals(other) && 
                Objects.equal(this.collectionHeader, that.collectionHeader) &&
                Objects.equal(this.dataObjects, that.dataObjects) && 
                Objects.equal(this.links, that.links);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(collectionHeader, dataObjects, links);
    }
    
    /**
     * Lists the header and the data objects after the base fields. Links are not added at this
     * level.
     */
    @Override
    public String toString() {
        return super.toStringHelper()
                    .add(Field.COLLECTION_HEADER, collectionHeader)
                    .add(Field.DATA_OBJECTS, dataObjects)
                    .toString();
    }

    /**
     * Return a new instance of the DataObjects builder to let you create
     * a DataObjects builder
     * 
     * @return a new instance of the DataObjects builder
     */
    public static Builder builder() {
        return new Builder();
    }
    
    public final static class Builder {
        
        private CollectionHeader collectionHeader;
        private ImmutableList<DataObject> dataObjects;
        private ImmutableMap<SerenityRelationEnum, URI> links;
        
        private Builder() {}
        
        /**
         * Builds with whatever has been set. Leaving dataObjects unset makes this throw
         * NullPointerException from the constructor.
         */
        public DataObjects build() {
            return new DataObjects(collectionHeader, dataObjects, links);
        }
        
        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }
        
        public Builder dataObjects(ImmutableList<DataObject> dataObjects) {
            this.dataObjects = dataObjects;
            return this;
        }
        
        /**
         * Turns the link list into the relation map through toMap, and each call replaces any
         * earlier links.
         */
        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = toMap(links);
            return this;
        }
    }
}
