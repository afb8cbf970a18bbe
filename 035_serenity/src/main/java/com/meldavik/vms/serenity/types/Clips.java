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

/**
 * Clips resources contain a collection header and a collection of clip resources specified by the clips request schema.
 */
public class Clips extends SerenityResource {

    // Field declaration fields
    public static final class Field {
        public static final String CLIPS = "clips";
        public static final String COLLECTION_HEADER = "collection_header";
    }


    /**
     * The Clips field enumerator provides a runtime reprentation of the fields of Clips.
     * 
     * This enumerator may be used to specify which fields are of interest on certain collection operations, by
     * specifying a subset of fields to be retrieved.  or updated on performing POST, PUT or PATCH operations.
     */ 
    public enum FieldEnum implements SerenityField<Clips> {
        /**
         * Both fields are read-only (R). The COLLECTION_HEADER accessor returns an Optional, not a
         * CollectionHeader, so callers using getAccessor() see Optional for that field.
         */
        CLIPS(Field.CLIPS, ImmutableList.class, Clips::getClips, SerenityField.ReadWriteEnum.R),
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Clips::getCollectionHeader, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Clips, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        /**
         * Each constant binds a JSON name, a value type, an accessor and a read/write mode, so
         * field selection can work without reflection.
         */
        FieldEnum(String name, Class<?> type, Function<Clips, Object> accessor, SerenityField.ReadWriteEnum rw) {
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

        public Function<Clips, Object> getAccessor() {
            return accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }

    }    

    // Serenity fields
    private final ImmutableList<Clip> clips;
    private final CollectionHeader collectionHeader;


    /**
     * Jackson builds instances through this constructor. The underscore-prefixed properties are
     * the common resource fields, and they go to SerenityResource.
     */
    @JsonCreator
    public Clips(@JsonProperty("_type") ResourceTypeEnum resourceType,
                    @JsonProperty("_last_modified") DateTime lastModified,
                    @JsonProperty("_system_id") String systemId,
                    @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
                    @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                    @JsonProperty("_trash") Boolean trash,
                    @JsonProperty("clips") ImmutableList<Clip> clips,
                    @JsonProperty("collection_header") CollectionHeader collectionHeader) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // clips is required: a missing or null "clips" property fails here with a
        // NullPointerException, during deserialization or in build(). An empty list is accepted.
        this.clips = Preconditions.checkNotNull(clips, "clips (ImmutableList<Clip>) is a required field");
        // The header is optional and may be null. The getter wraps it in an Optional instead of
        // exposing null.
        this.collectionHeader = collectionHeader;
    }

    /**
     * A list of clip resources, required
     *
     * @return
     *     The clips
     */
    @JsonProperty("clips")
    public ImmutableList<Clip> getClips() {
        // The list is an ImmutableList, so callers cannot change the resource's contents through
        // it.
        return clips;
    }

    /**
     * 
     * The collection header for clips, might not be present.
     *
     * @return
     *     The collectionHeader
     */
    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        // An absent header yields Optional.empty(). With NON_EMPTY inclusion, the property is then
        // left out of the serialized JSON.
        return Optional.ofNullable(collectionHeader);
    }

    /**
     * A mutable builder. Collections start empty, not null, so the add/remove methods can be
     * called in any order.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links;
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private List<Clip> clips;
        private CollectionHeader collectionHeader;


        /**
         * The type defaults to CLIPS, so a plain builder needs no resourceType call.
         */
        public Builder() {
            // Initialize any fields that need to be here
            resourceType = ResourceTypeEnum.CLIPS;
            links = new HashMap<>();
            embedded = new HashMap<>();
            limits = new HashMap<>();
            clips = new ArrayList<>();
        }

        public Builder(Clips original) {
            // this() must run first: it creates the maps and the list that the addX calls below
            // write into.
            this();
            // Overwrites the default CLIPS type with whatever type the copied instance carries.
            resourceType = original.getResourceType();
            // Optional fields are unwrapped back to null, so a field that was absent in the
            // original stays absent in the copy.
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            // The clips are added to the builder's own list, so changes to the builder do not
            // touch the original's immutable list.
            addClips(original.getClips());
            // The original's header is carried over as is. build() then keeps it instead of
            // computing a new one from the clip count.
            collectionHeader = original.getCollectionHeader().orElse(null);
        }

        /**
         * Set the resource type of this representation.  This value is automatically populated with the correct value, and is present here for completeness
         * @param resourceType    The resourceType for this Clips
         */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }


        /**
         * Set the last modified date of this Clips
         * @param lastModified    The lastModified for this Clips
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
         * A list of clip resources, required
         *
         * @param clips
         *     The clips
         */
        public Builder addClips(Clip clips) {
            // Duplicates are kept; the list keeps insertion order, and build() preserves that
            // order.
            this.clips.add(clips);
            return this;
        }

        public Builder addClips(Collection<Clip> clips) {
            // Appends in the collection's iteration order. A null collection throws a
            // NullPointerException.
            this.clips.addAll(clips);
            return this;
        }

        public Builder removeClips(Clip clips) {
            // Removes only the first clip that is equal to the argument. Further equal copies
            // stay.
            this.clips.remove(clips);
            return this;
        }

        public Builder clearClips() {
            this.clips.clear();
            return this;
        }


        /**
         * 
         * The collection header for clips, might not be present.
         *
         * @param collectionHeader
         *     The collectionHeader
         */
        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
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

        public Clips build() {
            // When no header has been set, one is derived from the clips. For example, 3 clips
            // give totalItems 3 and startIndex 0.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder().totalItems(clips.size()).startIndex(0).build();
            }
            // Links, limits and clips are copied into immutable collections, so later builder
            // changes do not alter this instance.
            return new Clips(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, ImmutableList.copyOf(clips), collectionHeader);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Clips)) {
            return false;
        }

        Clips that = (Clips) other;

        // Equality also requires the common resource fields in SerenityResource to match, not only
        // the clips and the header.
        return super.equals(that) && 
                com.google.common.base.Objects.equal(this.clips, that.clips) &&
                com.google.common.base.Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the equals/hashCode contract.
        return com.google.common.base.Objects.hashCode(super.hashCode(), this.clips, this.collectionHeader);
    }

    @Override
    public String toString() {
        // omitNullValues leaves an absent header out of the output.
        return MoreObjects.toStringHelper(Clips.class)
                .add("clips", clips)
                .add("collectionHeader", collectionHeader)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder pre-filled from the given instance, for making modified copies.
     */
    public static Builder builder(Clips copy) {
        return new Builder(copy);
    }
}
