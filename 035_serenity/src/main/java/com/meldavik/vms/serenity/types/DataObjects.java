/*
 * Models a collection resource: an ordered list of DataObject values with an optional
 * CollectionHeader, on top of the same common resource fields and the same Jackson pattern as
 * DataObject. Both FieldEnum entries are read-only. The Builder collects elements in a mutable
 * list and, when build() finds no header set, makes one from the list size, so builder output
 * always has a header while a JSON-read instance may lack one. Only the list is required; an empty
 * list is accepted.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class DataObjects extends SerenityResource {
    /**
     * May be null when the JSON has no collection_header; the getter wraps it in an Optional.
     */
    private final CollectionHeader collectionHeader;
    private final ImmutableList<DataObject> dataObjects;

    public static final class Field {

        public static final String COLLECTION_HEADER = "collection_header";
        public static final String DATA_OBJECTS = "data_objects";

    }

    public enum FieldEnum implements SerenityField<DataObjects> {
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, DataObjects::getCollectionHeader, ReadWriteEnum.R),
        /**
         * The declared class is the raw ImmutableList, so the element type is not carried by this
         * entry.
         */
        DATA_OBJECTS(Field.DATA_OBJECTS, ImmutableList.class, DataObjects::getDataObjects, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DataObjects,Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(final String name, Class<?> type, Function<DataObjects,Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }
        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return this.type;
        }

        @Override
        public Function<DataObjects,Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }

    }

    @JsonCreator
    public DataObjects(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified")  DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_links")
        @JsonDeserialize(using = LinksDeserializer.class)
        ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("collection_header") CollectionHeader collectionHeader,
        @JsonProperty("data_objects") ImmutableList<DataObject> dataObjects

    ) {

        super(
            resourceType,
            lastModified,
            systemId,
            links,
            embedded,
            limits,
            trash
        );
        // Not checked, unlike dataObjects below.
        this.collectionHeader = collectionHeader;

        // Only null is rejected; an empty list passes.
        Preconditions.checkNotNull(dataObjects, "dataObjects (ImmutableList<DataObject>) is a required field");
        this.dataObjects = dataObjects;
    }
    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }
    @JsonProperty("data_objects")
    public ImmutableList<DataObject> getDataObjects() {
        return dataObjects;
    }

    public static Builder builder() {
        return new Builder();

    }

    public static Builder builder(DataObjects copy) {
        return new Builder(copy);
    }

    public static class Builder {
        /**
         * Defaults to DATA_OBJECTS; the setter is protected, as in DataObject.Builder.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DATA_OBJECTS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        /**
         * Keeps insertion order and allows duplicates; build() copies it, so later builder edits
         * do not change built instances.
         */
        private List<DataObject> dataObjects = new ArrayList<>();

        public Builder() {
        }

        /**
         * The original's header is copied as well, so build() will not recompute it: copying a
         * 3-element collection whose header says 3 items and adding one more still yields a header
         * of 3 unless collectionHeader(null) is called first.
         */
        public Builder(DataObjects original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            collectionHeader = original.getCollectionHeader().orElse(null);
            addDataObjects(original.getDataObjects());
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> elements) {
            links.putAll(elements);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum k) {
            links.remove(k);
            return this;
        }

        public Builder clearLinks() {
            links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> elements) {
            embedded.putAll(elements);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum k) {
            embedded.remove(k);
            return this;
        }

        public Builder clearEmbedded() {
            embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> elements) {
            limits.putAll(elements);
            return this;
        }

        public Builder removeLimits(String k) {
            limits.remove(k);
            return this;
        }

        public Builder clearLimits() {
            limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder addDataObjects(DataObject elt) {
            dataObjects.add(elt);
            return this;
        }

        public Builder addDataObjects(Collection<DataObject> elements) {
            dataObjects.addAll(elements);
            return this;
        }

        public Builder removeDataObjects(DataObject elt) {
            // List.remove(Object) removes only the first element equal under DataObject.equals;
            // further duplicates stay.
            dataObjects.remove(elt);
            return this;
        }

        public Builder clearDataObjects() {
            dataObjects.clear();
            return this;
        }

	    /**
	     * Replaces all gathered links; on repeated relations the last link wins, and a null
	     * collection throws NullPointerException.
	     */
	    public Builder links(Collection<SerenityLink> links) {
		    Preconditions.checkNotNull(links);
		    this.links.clear();

		    links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
		    return this;
	    }

         public DataObjects build() {
            // Without an explicit header, describe the whole list from index 0
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                // Building with 3 objects gives totalItems 3 and startIndex 0.
                collectionHeader = CollectionHeader.builder().totalItems(dataObjects.size()).startIndex(0).build();
            }
            // ImmutableList.copyOf throws NullPointerException if any element added to the builder
            // was null.
            return new DataObjects(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(dataObjects));
         }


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
        // The header takes part in equality, so two collections with the same elements but
        // different headers are not equal.
        return super.equals(that) && Objects.equal(collectionHeader, that.collectionHeader)
                && Objects.equal(dataObjects, that.dataObjects);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), collectionHeader, dataObjects);
    }

    @Override
    public String toString() {
        // omitNullValues drops a missing header from the text.
        return MoreObjects.toStringHelper(DataObjects.class).add("collectionHeader", collectionHeader)
                .add("dataObjects", dataObjects).add("super", super.toString()).omitNullValues().toString();
    }

}
