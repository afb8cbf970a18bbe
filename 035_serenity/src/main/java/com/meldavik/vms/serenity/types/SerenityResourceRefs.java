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
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A collection of simplified resource references together with a collection header.
 *
 */
@SuppressWarnings({
    "PMD.TooManyMethods",
    "PMD.LongVariable"
})
public class SerenityResourceRefs extends SerenityResource
{
    // Never null; the constructor requires it. It is an ImmutableList, so a caller cannot change
    // it through getRefs.
    private final ImmutableList<ResourceRef> refs;
    // May be null when built from JSON without "collection_header"; the builder always fills it
    // in.
    private final CollectionHeader collectionHeader;

    /**
     * Strings used as keys in Maps to get the values contained in instances of this type.
     *
     */
    @SuppressWarnings("checkstyle:ConstantName")
    public static final class Field {
        public static final String VALUE = "value";
        public static final String COLLECTION_HEADER = "collection_header";
    }

    /**
     * Enumerations of each field of this type, which contains metadata about the fields.
     *
     */
    public enum FieldEnum implements SerenityField<SerenityResourceRefs> {
        /**
         * The array of ResourceRef instances.
         */
        VALUE(Field.VALUE, ImmutableList.class, SerenityResourceRefs::getRefs,
            SerenityField.ReadWriteEnum.R),
        /**
         * The collection header for this array.
         */
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class,
            SerenityResourceRefs::getCollectionHeader,
            SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<SerenityResourceRefs, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<SerenityResourceRefs, Object> accessor,
            SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() { return this.name; }

        public Class<?> getType() { return this.type; }

        @Override
        public Function<SerenityResourceRefs, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() { return this.rw; }
    }

    /**
     * Construct an instance of this class.
     *
     * @param resourceType Type of this resource.
     * @param lastModified Date time it was modified.
     * @param systemId System ID of the resource.
     * @param links Links to other resources that are related to this resource.
     * @param embedded Additional metadata about this resource.
     * @param limits Upper limits for the number of children of JSON collections.
     * @param trash Whether the resource has been deleted by the system.
     * @param refs The array of ResourceRef instances.  Required.
     * @param collectionHeader The collection header for this array.
     */
    @SuppressWarnings({
        "PMD.ExcessiveParameterList"
    })
    @JsonCreator
    public SerenityResourceRefs(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("value") ImmutableList<ResourceRef> refs,
            @JsonProperty("collection_header") CollectionHeader collectionHeader) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Only refs is mandatory; an absent "value" in JSON fails here, while a missing collection
        // header is allowed.
        Preconditions.checkNotNull(refs, "refs (ImmutableList<ResourceRef>) is a required field");
        this.refs = refs;
        this.collectionHeader = collectionHeader;
    }

    @JsonProperty ("value")
    /**
     * The array of ResourceRef instances.
     */
    public ImmutableList<ResourceRef> getRefs()
    {
        return this.refs;
    }

    // NON_EMPTY leaves out an empty Optional, so a null header is not written as JSON null.
    @JsonInclude (JsonInclude.Include.NON_EMPTY)
    @JsonProperty ("collection_header")
    /**
     * The collection header for this array.
     */
    public Optional<CollectionHeader> getCollectionHeader()
    {
        // Wraps the nullable field so callers must handle absence; the FieldEnum accessor
        // therefore yields an Optional, not a CollectionHeader.
        return Optional.ofNullable(this.collectionHeader);
    }

    /**
     * Builder class for {@link SerenityResourceRefs}.
     *
     */
    @SuppressWarnings({
        "checkstyle:HiddenField"
    })
    public static class Builder {
        // Defaults to RESOURCE_REFS; only the protected setter or the copy constructor overrides
        // it.
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RESOURCE_REFS;
        private DateTime lastModified;
        private String systemId;
        private java.util.Map<SerenityRelationEnum, URI> links =
                new HashMap<SerenityRelationEnum, URI>();
        private java.util.Map<SerenityRelationEnum, SerenityResource> embedded =
                new HashMap<SerenityRelationEnum, SerenityResource>();
        private java.util.Map<String, SerenityResource> limits =
                new HashMap<String, SerenityResource>();
        private Boolean trash;
        // A mutable working list; build() takes a snapshot, so refs added after build() do not
        // affect earlier results.
        private java.util.List<ResourceRef> refs =
                new ArrayList<ResourceRef>();
        private CollectionHeader collectionHeader;

        /**
         * Construct an instance of this Builder for {@link SerenityResourceRefs}.
         */
        public Builder() {}

        /**
         * Construct an instance of this Builder with values of another SerenityResourceRefs as
         * defaults.
         *
         * @param original Another instance of SerenityResourceRefs to take default values from.
         */
        public Builder(SerenityResourceRefs original)
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            // Appends to the refs already in this builder, which start empty in this constructor,
            // so the copy keeps the original's order.
            addRefs(original.getRefs());
            // A present header is copied as is, so it may describe counts that no longer match if
            // refs are later added or removed.
            this.collectionHeader = original.getCollectionHeader().orElse(null);
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * Date time it was modified.
         *
         * @param lastModified -
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * System ID of the resource.
         *
         * @param systemId -
         */
        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * Links to other resources that are related to this resource.
         *
         * @param k Relationship of linked resource to this one.
         * @param v URL to linked resource.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Links to other resources that are related to this resource.
         *
         * @param links Multiple links to other resources that are related to this resource.
         */
        public Builder addLinks(java.util.Map<SerenityRelationEnum, URI> links) {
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
         * Additional metadata about this resource.
         *
         * @param k Relationship of embedded metadata to this resource.
         * @param v Additional metadata about this resource.
         */
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        /**
         * Additional metadata about this resource.
         *
         * @param embedded Multiple additional metadata about this resource.
         */
        public Builder addEmbedded(java.util.Map<SerenityRelationEnum, SerenityResource> embedded) {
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
         * The upper limit for the number of children for a JSON collection. When a collection is
         * empty, the links in the limit node can be used to create the first child for the
         * collection.
         *
         * @param k Relationship of limit metadata to this resource.
         * @param v The upper limit for the number of children for a JSON
         *     collection.  When a collection is empty, the links in the limit node can be used to
         *     create the first child for the collection.
         */
        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        /**
         * The upper limit for the number of children for a JSON collection.  When a collection is
         * empty, the links in the limit node can be used to create the first child for the
         * collection.
         *
         * @param limits Multiple upper limits for the number of children for a JSON collection.
         *     When a collection is empty, the links in the limit node can be used to create the
         *     first child for the collection.
         */
        public Builder addLimits(java.util.Map<String, SerenityResource> limits) {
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
         * Whether the resource has been deleted by the system.
         *
         * @param trash -
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * The array of ResourceRef instances.
         *
         * @param value -
         */
        public Builder addRefs(ResourceRef value) {
            this.refs.add(value);
            return this;
        }

        /**
         * The array of ResourceRef instances.
         *
         * @param refs -
         */
        public Builder addRefs(java.util.Collection<ResourceRef> refs) {
            this.refs.addAll(refs);
            return this;
        }

        // Removes only the first equal element, leaving later duplicates in place.
        public Builder removeRefs(ResourceRef refs) {
            this.refs.remove(refs);
            return this;
        }

        public Builder clearRefs() {
            this.refs.clear();
            return this;
        }

        /**
         * The collection header for this array.
         *
         * @param collectionHeader -
         */
        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        // Clears all links first; with duplicate rels the last link in iteration order wins.
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);

            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Build an instance of SerenityResourceRefs with the values in this builder.
         *
         * @return SerenityResourceRefs instance.
         */
        public SerenityResourceRefs build() {
            // A header is made only when none was set: totalItems is the current ref count and
            // startIndex is 0, so 3 refs give totalItems 3, startIndex 0.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader =
                        CollectionHeader.builder().totalItems(this.refs.size()).startIndex(0)
                        .build();
            }
            // ImmutableList.copyOf throws on a null element, so addRefs(null) only fails here.
            return new SerenityResourceRefs(this.resourceType, this.lastModified, this.systemId,
                    ImmutableMap.copyOf(this.links), this.embedded,
                    ImmutableMap.copyOf(this.limits), this.trash, ImmutableList.copyOf(this.refs),
                    collectionHeader);
        }
    }

    /**
     * @param other Some object to compare to.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityResourceRefs)) {
            return false;
        }
        SerenityResourceRefs that = (SerenityResourceRefs) other;
        // Refs are compared in order, so the same refs in another order are not equal.
        return super.equals(that)
                && Objects.equal(this.refs, that.refs)
                && Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    /**
     * Hash based on all fields, including super.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.refs, this.collectionHeader);
    }

    /**
     * Convert this object to a String.  Not guaranteed to provide all content; intended for debug.
     */
    @Override
    public String toString() {
        // @formatter:off
        return MoreObjects.toStringHelper(SerenityResourceRefs.class)
                .add("refs", this.refs)
                .add("collectionHeader", this.collectionHeader)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
        // @formatter:on
    }

    /**
    * Construct an instance of a static inner Builder class for this type.
    */
    public static SerenityResourceRefs.Builder builder() {
        return new SerenityResourceRefs.Builder();
    }

    /**
     * Construct an instance of a static inner Builder class for this type.
     *
     * @param copy Another instance of SerenityResourceRefs from which to take values.
     */
    public static SerenityResourceRefs.Builder builder(SerenityResourceRefs copy) {
        return new SerenityResourceRefs.Builder(copy);
    }
}
