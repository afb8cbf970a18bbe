/*
 * Represents a list of Tag resources with an optional collection header, built from JSON or
 * through Tags.Builder. The constructor requires the list, while the header may be null when it
 * comes from JSON. Tags.Builder.build always supplies a header, and when none was set it makes one
 * that counts the tags it holds. FieldEnum exposes both fields read-only for generic access, and
 * the builder collects tags in a mutable list that it freezes into an ImmutableList at build time.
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

public class Tags
extends SerenityResource
{

    /**
    * Field names.
    */
    public static final class Field
    {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String TAGS = "tags";
    }

    /**
    * List of fields, used to get field accessor functions.
    */
    public static enum FieldEnum implements SerenityField<Tags>
    {
        /**
         * The COLLECTION_HEADER accessor returns an Optional rather than a CollectionHeader, and
         * TAGS records the raw ImmutableList class because the element type is not kept at
         * runtime.
         */
        COLLECTION_HEADER (Field.COLLECTION_HEADER, CollectionHeader.class, Tags::getCollectionHeader, SerenityField.ReadWriteEnum.R),
        TAGS (Field.TAGS, ImmutableList.class, Tags::getTags, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Tags, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Tags, Object> accessor, SerenityField.ReadWriteEnum rw)
        {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName()
        {
            return this.name;
        }

        public Class<?> getType()
        {
            return this.type;
        }

        @Override
        public Function<Tags, Object> getAccessor()
        {
            return this.accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite()
        {
            return this.rw;
        }
    }

    private final CollectionHeader collectionHeader;
    private final ImmutableList<Tag> tags;

    @JsonCreator
    public Tags(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") org.joda.time.DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Tags.Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
        @JsonProperty(Tags.Field.TAGS) ImmutableList<Tag> tags)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        // Null is accepted here; getCollectionHeader turns it into Optional.empty.
        this.collectionHeader = collectionHeader;

        // In practice only JSON input without a tags key reaches this failure, because the builder
        // always passes a list, which may be empty.
        Preconditions.checkNotNull(tags, "tags (ImmutableList<Tag>) is a required field");
        this.tags = tags;

    }

    /**
    * Information about the collection.
    */
    @JsonProperty(Tags.Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader()
    {
        return Optional.ofNullable(this.collectionHeader);
    }

    /**
    * A list of tags.
    */
    @JsonProperty(Tags.Field.TAGS)
    public ImmutableList<Tag> getTags()
    {
        return this.tags;
    }

    public static class Builder
    {

        /**
         * Defaults to TAGS, so built collections carry that type unless the protected resourceType
         * setter changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.TAGS;
        private org.joda.time.DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
        private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        /**
         * The order of addTags calls becomes the order of the built list, and duplicates are kept.
         */
        private List<Tag> tags = new ArrayList<Tag>();

        public Builder()
        {
        }

        public Builder(Tags original)
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            // The original header is carried over unchanged; if tags are then added or removed,
            // its counts are not recomputed, because build only makes a default header when none
            // is set.
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            // Copies the tags into the builder's own list, so later add or remove calls do not
            // touch the original's immutable list.
            this.addTags(original.getTags());
        }

        protected Tags.Builder resourceType(ResourceTypeEnum resourceType)
        {
            this.resourceType = resourceType;
            return this;
        }

        public Tags.Builder lastModified(org.joda.time.DateTime lastModified)
        {
            this.lastModified = lastModified;
            return this;
        }

        public Tags.Builder systemId(String systemId)
        {
            this.systemId = systemId;
            return this;
        }

        public Tags.Builder addLinks(SerenityRelationEnum k, URI v)
        {
            this.links.put(k, v);
            return this;
        }

        public Tags.Builder addLinks(Map<SerenityRelationEnum, URI> links)
        {
            this.links.putAll(links);
            return this;
        }

        public Tags.Builder removeLinks(SerenityRelationEnum links)
        {
            this.links.remove(links);
            return this;
        }

        public Tags.Builder clearLinks()
        {
            this.links.clear();
            return this;
        }

        public Tags.Builder addEmbedded(SerenityRelationEnum k, SerenityResource v)
        {
            this.embedded.put(k, v);
            return this;
        }

        public Tags.Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded)
        {
            this.embedded.putAll(embedded);
            return this;
        }

        public Tags.Builder removeEmbedded(SerenityRelationEnum embedded)
        {
            this.embedded.remove(embedded);
            return this;
        }

        public Tags.Builder clearEmbedded()
        {
            this.embedded.clear();
            return this;
        }

        public Tags.Builder addLimits(String k, SerenityResource v)
        {
            this.limits.put(k, v);
            return this;
        }

        public Tags.Builder addLimits(Map<String, SerenityResource> limits)
        {
            this.limits.putAll(limits);
            return this;
        }

        public Tags.Builder removeLimits(String limits)
        {
            this.limits.remove(limits);
            return this;
        }

        public Tags.Builder clearLimits()
        {
            this.limits.clear();
            return this;
        }

        public Tags.Builder trash(Boolean trash)
        {
            this.trash = trash;
            return this;
        }

        public Tags.Builder collectionHeader(CollectionHeader collectionHeader)
        {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Tags.Builder addTags(Tag tags)
        {
            this.tags.add(tags);
            return this;
        }

        public Tags.Builder addTags(Collection<Tag> tags)
        {
            this.tags.addAll(tags);
            return this;
        }

        /**
         * Removes only the first element equal to the argument by Tag.equals; it does nothing if
         * no element matches.
         */
        public Tags.Builder removeTags(Tag tags)
        {
            this.tags.remove(tags);
            return this;
        }

        public Tags.Builder clearTags()
        {
            this.tags.clear();
            return this;
        }

        /**
         * Replaces all links with those given; when two links share a relation, the later one
         * wins, and a null collection throws NullPointerException.
         */
        public Tags.Builder links(Collection<SerenityLink> links)
        {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        public Tags build()
        {
            // The default header counts the tags present at build time and starts at index 0. For
            // example, three added tags give totalItems 3 and startIndex 0.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                // build a default collection header
                collectionHeader = CollectionHeader.builder()
                    .totalItems(this.tags.size())
                    .startIndex(0)
                    .build();
            }

            // ImmutableList.copyOf throws NullPointerException if a null Tag was added. An empty
            // builder still builds, giving an empty list and a default header with totalItems 0.
            return new Tags(this.resourceType, this.lastModified, this.systemId,
                    ImmutableMap.copyOf(this.links), this.embedded,
                    ImmutableMap.copyOf(this.limits), this.trash,
                    collectionHeader,
                    ImmutableList.copyOf(this.tags));
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof Tags)) return false;

        Tags that = (Tags) other;

        // The header is part of equality, so two collections holding the same tags but different
        // headers are not equal.
        return super.equals(that)
            && Objects.equal(this.collectionHeader, that.collectionHeader)
            && Objects.equal(this.tags, that.tags);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(
            super.hashCode(),
            collectionHeader,
            tags);
    }

    @Override
    public String toString()
    {
        // omitNullValues hides the header only when it is null, which can happen only for
        // instances deserialized without one.
        return MoreObjects.toStringHelper(Tags.class)
            .add("collectionHeader", collectionHeader)
            .add("tags", tags)
            .add("super", super.toString())
            .omitNullValues().toString();
    }

    public static Tags.Builder builder()
    {
        return new Builder();
    }

    public static Tags.Builder builder(Tags copy)
    {
        return new Builder(copy);
    }

}
