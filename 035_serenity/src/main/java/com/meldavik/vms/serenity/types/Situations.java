/*
 * An immutable collection resource that holds a list of Situation entries and an optional
 * collection header on top of the shared resource state in SerenityResource. Jackson builds
 * instances through the annotated constructor, and code builds them through Builder. Builder
 * collects values in mutable maps and a list. build() snapshots them into immutable collections
 * and, when no header was given, derives one from the list size. FieldEnum describes each own
 * field by JSON name, Java type, getter and read/write mode, so generic code can read fields
 * without naming the getters.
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

public class Situations extends SerenityResource {

    /**
     * JSON property names shared by the getter annotations and FieldEnum, so renaming a constant
     * changes both together.
     */
    public static final class Field {

        public static final String COLLECTION_HEADER = "collection_header";
        public static final String SITUATIONS = "situations";
    }

    /**
     * Per-field metadata for the two own fields. Both are marked ReadWriteEnum.R, so neither is
     * listed as writable.
     */
    public enum FieldEnum implements SerenityField<Situations> {

        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Situations::getCollectionHeader,
                ReadWriteEnum.R),
        SITUATIONS(Field.SITUATIONS, ImmutableList.class, Situations::getSituations, ReadWriteEnum.R);

        private String name;

        @SuppressWarnings("rawtypes")
        private Class<?> type;

        /**
         * Applying this to an instance returns exactly what the matching getter returns, for
         * example the Optional from getCollectionHeader rather than the bare header.
         */
        private Function<Situations, Object> accessor;

        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<Situations, Object> accessor, ReadWriteEnum rw) {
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

        public Function<Situations, Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }
    /**
     * May be null. It is exposed only through an Optional.
     */
    private final CollectionHeader collectionHeader;
    /**
     * Never null once constructed, because the constructor checks it. It may be empty.
     */
    private final ImmutableList<Situation> situations;

    /**
     * Jackson entry point: the underscore-prefixed base properties go to the superclass, "_links"
     * is read through LinksDeserializer, and the last two parameters are this type's own fields.
     */
    @JsonCreator
    public Situations(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("collection_header") CollectionHeader collectionHeader,
            @JsonProperty("situations") ImmutableList<Situation> situations) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        // A JSON body without "situations", or with a null value for it, fails here with a
        // NullPointerException carrying this message. An empty array is accepted.
        this.situations = Preconditions.checkNotNull(situations, "situations (ImmutableList<Situation>) is a required field");
    }

    /**
     * An absent header becomes an empty Optional, which NON_EMPTY leaves out of serialized output.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty(Field.SITUATIONS)
    public ImmutableList<Situation> getSituations() {
        return situations;
    }

    /**
     * Mutable collector for a Situations. Each setter returns the same builder for chaining, and
     * build() can be called repeatedly.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links;
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<Situation> situations;

        {
            // The resource type defaults to SITUATIONS, and the maps and list start empty so the
            // add/remove methods work without any setup call.
            this.resourceType = ResourceTypeEnum.SITUATIONS;
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
            this.situations = new ArrayList<>();
        }

        public Builder() {
        }

        /**
         * Copies every value from an existing instance, including its header. Because the header
         * is then non-null, build() keeps it as is: adding situations after copying leaves its
         * totalItems unchanged unless collectionHeader(null) is called first.
         */
        public Builder(Situations original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addSituations(original.getSituations());
        }

        /**
         * Protected, so callers outside the package or subclasses keep the SITUATIONS default.
         */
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

        /**
         * Puts into a HashMap, so a relation that is already present has its URI replaced.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged.
         */
        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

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

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Appends in call order. Duplicates are kept, so adding the same situation twice gives two
         * entries and a derived totalItems one higher.
         */
        public Builder addSituations(Situation situations) {
            this.situations.add(situations);
            return this;
        }

        public Builder addSituations(Collection<Situation> situations) {
            this.situations.addAll(situations);
            return this;
        }

        /**
         * List.remove(Object) removes only the first equal entry. With [a, a] the result is [a].
         */
        public Builder removeSituations(Situation situations) {
            this.situations.remove(situations);
            return this;
        }

        public Builder clearSituations() {
            this.situations.clear();
            return this;
        }

        /**
         * Replaces all links rather than adding to them. A null collection throws before the map
         * is cleared. When two links share a rel, the later one in iteration order wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Without an explicit header, each build derives one from the current list.
         */
        public Situations build() {
            // Without an explicit header, describe the whole list starting at index 0.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                // For example, three situations added and no header set give totalItems 3 and
                // startIndex 0. Because the result goes into a local variable, the builder's own
                // field stays null, so a later build counts the list as it is then.
                collectionHeader = CollectionHeader.builder().totalItems(situations.size()).startIndex(0).build();
            }
            // Guava copyOf snapshots the links, limits and situations, so later builder changes
            // don't reach the built object. It also rejects null elements, keys and values, so a
            // null situation added earlier fails here with a NullPointerException.
            return new Situations(
                    resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    collectionHeader,
                    ImmutableList.copyOf(situations));
        }

    }

    /**
     * Equal only when the superclass state, the header and the situations list all match. The list
     * compares element by element in order, so the same entries in another order are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Situations)) {
            return false;
        }
        Situations that = (Situations) other;
        return super.equals(that)
                && Objects.equal(this.collectionHeader, that.collectionHeader)
                && Objects.equal(this.situations, that.situations);
    }

    /**
     * Hashes the same state that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), collectionHeader, situations);
    }

    /**
     * Null fields such as a missing header are left out of the text.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Situations.class)
                .add("collectionHeader", collectionHeader)
                .add("situations", situations)
                .add("super", super.toString())
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Situations copy) {
        return new Builder(copy);
    }

}
