package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Collection headers describe a collection's contents.
 */
public class CollectionHeader extends SerenityResource {

    // Field declaration fields
    public static final class Field {
        public static final String LIMITS = "limits";
        public static final String PARTIAL = "partial";
        public static final String START_INDEX = "start_index";
        public static final String TOTAL_ITEMS = "total_items";
    }


    /**
     * The CollectionHeader field enumerator provides a runtime reprentation of the fields of CollectionHeader.
     * 
     * This enumerator may be used to specify which fields are of interest on certain collection operations, by
     * specifying a subset of fields to be retrieved.  or updated on performing POST, PUT or PATCH operations.
     */ 
    public enum FieldEnum implements SerenityField<CollectionHeader> {
        /**
         * All four fields are read-only (R). Every accessor returns an Optional, so getAccessor()
         * yields Optional values, not the raw types.
         */
        LIMITS(Field.LIMITS, CollectionLimits.class, CollectionHeader::getCollectionLimits, SerenityField.ReadWriteEnum.R),
        PARTIAL(Field.PARTIAL, Boolean.class, CollectionHeader::isPartial, SerenityField.ReadWriteEnum.R),
        START_INDEX(Field.START_INDEX, Integer.class, CollectionHeader::getStartIndex, SerenityField.ReadWriteEnum.R),
        TOTAL_ITEMS(Field.TOTAL_ITEMS, Integer.class, CollectionHeader::getTotalItems, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<CollectionHeader, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        /**
         * Each constant binds a JSON name, a value type, an accessor and a read/write mode.
         */
        FieldEnum(String name, Class<?> type, Function<CollectionHeader, Object> accessor, SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public Function<CollectionHeader, Object> getAccessor() {
            return accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }

    }    

    // Serenity fields
    private final CollectionLimits collectionLimits;
    private final Boolean partial;
    private final Integer startIndex;
    private final Integer totalItems;


    /**
     * Jackson builds instances through this constructor. Unlike Clips, no field here is required,
     * and none is checked for null.
     */
    @JsonCreator
    public CollectionHeader(@JsonProperty("_type") ResourceTypeEnum resourceType,
                    @JsonProperty("_last_modified") DateTime lastModified,
                    @JsonProperty("_system_id") String systemId,
                    @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
                    @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                    @JsonProperty("_trash") Boolean trash,
                    @JsonProperty("limits") CollectionLimits collectionLimits,
                    @JsonProperty("partial") Boolean partial,
                    @JsonProperty("start_index") Integer startIndex,
                    @JsonProperty("total_items") Integer totalItems) {
        // The underscore-prefixed common fields are handled by SerenityResource.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Any of these four may be null. Each getter turns null into Optional.empty().
        this.collectionLimits = collectionLimits;
        this.partial = partial;
        this.startIndex = startIndex;
        this.totalItems = totalItems;
    }

    /**
     * 
     * The limits applicable to this collection
     *
     * @return
     *     The collectionLimits
     */
    @JsonProperty("limits")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionLimits> getCollectionLimits() {
        // With NON_EMPTY inclusion, an absent value is omitted from the serialized JSON. The same
        // applies to the other three getters.
        return Optional.ofNullable(collectionLimits);
    }

    /**
     * 
     * Indicates whether this collection is only a subset of all resources of this collection that were requested.
     * 
     * This field is present in collection headers only if the collection transaction allows partial responses, the
     * response is a collection, and the complete collection contains more than one resource.
     * 
     * When the value of this field is true, this collection is a sensible subset of a larger collection of the same
     * resource type, and the server has not populated the entire subset with transaction responses because the subset
     * was too large. The originating transaction may be replayed using offset and size fields to retrieve successive
     * subsets of the larger set, until a subset arrives with this field absent or false, indicating that the end of the
     * larger set has been reached.
     *
     * @return
     *     The partial
     */
    @JsonProperty("partial")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isPartial() {
        // A Boolean false is still present and still serialized; only null is reported as absent.
        return Optional.ofNullable(partial);
    }

    /**
     * 
     * The specific integral value representing this collection's offset into some larger set (in this cases, a full
     * collection), inclusive
     * 
     * This field is present in collection headers only if the collection transaction allows partial responses, the
     * response is a collection, and the full collection contains more than one resource.
     * 
     * When the value of this field is present, this collection is a sensible subset of a larger collection of the same
     * resource type. The originating transaction may be replayed using this field's value as a new offset, in
     * combination with a changed total_items field value on the transaction, to retrieve additional items in the larger
     * set before or after the current value of this field. Adding the move field value from the original transaction to
     * the collection's total_items field value, will return the next page of items in the collection.
     *
     * @return
     *     The startIndex
     */
    @JsonProperty("start_index")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getStartIndex() {
        // A start index of 0 is a present value and is serialized; only null is absent.
        return Optional.ofNullable(startIndex);
    }

    /**
     * The specific integral number representing the number of items in the collection currently being returned,
     * inclusive
     *
     * @return
     *     The totalItems
     */
    @JsonProperty("total_items")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getTotalItems() {
        // Counts the items in this response, not in the full larger set.
        return Optional.ofNullable(totalItems);
    }

    /**
     * A mutable builder. The link, embedded and limit maps start empty so the add/remove methods
     * need no null checks.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links;
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private CollectionLimits collectionLimits;
        private Boolean partial;
        private Integer startIndex;
        private Integer totalItems;


        /**
         * The type defaults to COLLECTION_HEADER.
         */
        public Builder() {
            // Initialize any fields that need to be here
            resourceType = ResourceTypeEnum.COLLECTION_HEADER;
            links = new HashMap<>();
            embedded = new HashMap<>();
            limits = new HashMap<>();
        }

        public Builder(CollectionHeader original) {
            // this() must run first: it creates the maps that the addX calls below write into.
            this();
            // Overwrites the default type with the one carried by the copied instance.
            resourceType = original.getResourceType();
            // Optional fields are unwrapped back to null, so absent fields stay absent in the
            // copy.
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            collectionLimits = original.getCollectionLimits().orElse(null);
            partial = original.isPartial().orElse(null);
            startIndex = original.getStartIndex().orElse(null);
            totalItems = original.getTotalItems().orElse(null);
        }

        /**
         * Set the resource type of this representation.  This value is automatically populated with the correct value, and is present here for completeness
         * @param resourceType    The resourceType for this CollectionHeader
         */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }


        /**
         * Set the last modified date of this CollectionHeader
         * @param lastModified    The lastModified for this CollectionHeader
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }


        /**
         * The system id of the vendor software creating this object
         *
         * @param systemId
         *     The system_id
         */
        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * A put for a relation that is already present replaces its URI.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Merges into the existing links. An entry in the argument wins over an existing entry
         * with the same relation.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }


        /**
         * A put for a relation that is already present replaces the embedded resource.
         */
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }


        /**
         * A put for a limit name that is already present replaces that limit.
         */
        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }


        /**
         * 
         * Indicates whether this entity or collection is in the trash.
         * 
         * This property is required if and only if this entity or collection's resource type is annotated as
         * "server/optional=*trash" or if this entity or collection has subordinate entities or collections that are
         * annotated as "server/optional=*trash".
         * 
         * When this property is true, this entity or collection has been deleted but not permanently removed from the
         * system. It has no interface representation for regular users, but it can still be returned by collection
         * requests if its "trash" collection field has been set to true.
         * 
         * This field is not present if this entity or collection is not in the trash.
         *
         * @param trash
         *     The trash
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }


        /**
         * 
         * The limits applicable to this collection
         *
         * @param collectionLimits
         *     The collectionLimits
         */
        public Builder collectionLimits(CollectionLimits collectionLimits) {
            this.collectionLimits = collectionLimits;
            return this;
        }


        /**
         * 
         * Indicates whether this collection is only a subset of all resources of this collection that were requested.
         * 
         * This field is present in collection headers only if the collection transaction allows partial responses, the
         * response is a collection, and the complete collection contains more than one resource.
         * 
         * When the value of this field is true, this collection is a sensible subset of a larger collection of the same
         * resource type, and the server has not populated the entire subset with transaction responses because the subset
         * was too large. The originating transaction may be replayed using offset and size fields to retrieve successive
         * subsets of the larger set, until a subset arrives with this field absent or false, indicating that the end of the
         * larger set has been reached.
         *
         * @param partial
         *     The partial
         */
        public Builder partial(Boolean partial) {
            this.partial = partial;
            return this;
        }


        /**
         * 
         * The specific integral value representing this collection's offset into some larger set (in this cases, a full
         * collection), inclusive
         * 
         * This field is present in collection headers only if the collection transaction allows partial responses, the
         * response is a collection, and the full collection contains more than one resource.
         * 
         * When the value of this field is present, this collection is a sensible subset of a larger collection of the same
         * resource type. The originating transaction may be replayed using this field's value as a new offset, in
         * combination with a changed total_items field value on the transaction, to retrieve additional items in the larger
         * set before or after the current value of this field. Adding the move field value from the original transaction to
         * the collection's total_items field value, will return the next page of items in the collection.
         *
         * @param startIndex
         *     The startIndex
         */
        public Builder startIndex(Integer startIndex) {
            this.startIndex = startIndex;
            return this;
        }


        /**
         * The specific integral number representing the number of items in the collection currently being returned,
         * inclusive
         *
         * @param totalItems
         *     The totalItems
         */
        public Builder totalItems(Integer totalItems) {
            // Takes the value as given. Clips.Builder sets it to the clip count only when it
            // derives a header itself.
            this.totalItems = totalItems;
            return this;
        }


        /**
         * The list of link objects for this resource
         *
         * @param links
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            // Clearing first makes this call replace all links instead of merging with them.
            this.links.clear();
            // Links are keyed by relation, so when two links share a rel, the later one in
            // iteration order wins.
            links.forEach(link -> { URI uri = this.links.put(link.getRel(), link.getHref());});
            return this;
        }

        /**
         * No defaults are filled in here: unset fields stay null and are serialized as absent.
         */
        public CollectionHeader build() {
            // Links and limits are copied into immutable maps, so later builder changes do not
            // alter this instance.
            return new CollectionHeader(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, collectionLimits, partial, startIndex, totalItems);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof CollectionHeader)) {
            return false;
        }

        CollectionHeader that = (CollectionHeader) other;

        // Equality also requires the common resource fields in SerenityResource to match.
        return super.equals(that) && 
                com.google.common.base.Objects.equal(this.collectionLimits, that.collectionLimits) &&
                com.google.common.base.Objects.equal(this.partial, that.partial) &&
                com.google.common.base.Objects.equal(this.startIndex, that.startIndex) &&
                com.google.common.base.Objects.equal(this.totalItems, that.totalItems);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the equals/hashCode contract.
        return com.google.common.base.Objects.hashCode(super.hashCode(), this.collectionLimits, this.partial, this.startIndex, this.totalItems);
    }

    @Override
    public String toString() {
        // omitNullValues leaves unset fields out of the output.
        return MoreObjects.toStringHelper(CollectionHeader.class)
                .add("collectionLimits", collectionLimits)
                .add("partial", partial)
                .add("startIndex", startIndex)
                .add("totalItems", totalItems)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CollectionHeader copy) {
        return new Builder(copy);
    }
}
