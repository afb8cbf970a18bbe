/*
 * Models a read-only collection resource that holds a list of PTZ presets and an optional
 * collection header, on top of the common resource fields that SerenityResource handles. Jackson
 * creates instances through the annotated constructor and writes them back through the annotated
 * getters. Code creates them through the nested Builder, either empty or seeded from an existing
 * instance. Builder.build() fills in a header when none is set, so built instances always carry
 * one, while deserialized instances may lack it. The preset list is the only field the constructor
 * insists on.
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

public class PtzPresets extends SerenityResource {

    /**
     * Null when the JSON had no header; callers see it only through the Optional from its getter.
     */
    private final CollectionHeader collectionHeader;
    /**
     * Never null after construction, and being an ImmutableList it cannot change once the instance
     * exists.
     */
    private final ImmutableList<PtzPreset> ptzPresets;
    /**
     * JSON property names as constants; they match the strings used in the Jackson annotations and
     * in FieldEnum.
     */
    public static final class Field {

        public static final String COLLECTION_HEADER = "collection_header";
        public static final String PTZ_PRESETS = "ptz_presets";

    }

    /**
     * Describes each field by JSON name, declared type, getter and access mode, so generic code
     * can read fields without naming the getters; both entries are marked read-only (R).
     */
    public enum FieldEnum implements SerenityField<PtzPresets> {

        COLLECTION_HEADER("collection_header", CollectionHeader.class, PtzPresets::getCollectionHeader, ReadWriteEnum.R),
        PTZ_PRESETS("ptz_presets", ImmutableList.class, PtzPresets::getPtzPresets, ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        /**
         * When applied to an instance it returns whatever the getter returns, so for
         * COLLECTION_HEADER the result is an Optional rather than the header itself.
         */
        private Function<PtzPresets, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<PtzPresets, Object> accessor, ReadWriteEnum rw) {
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

        @Override
        public Function<PtzPresets, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }

    }

    /**
     * Jackson passes the underscore-prefixed properties on to the superclass and the two remaining
     * properties to this class. A missing or null ptz_presets makes the null check below throw
     * NullPointerException with its message, which fails deserialization. A missing
     * collection_header is allowed and stays null.
     */
    @JsonCreator
    public PtzPresets(
            @JsonProperty("_type") final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") final DateTime lastModified,
            @JsonProperty("_system_id") final String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") final Boolean trash, 
            @JsonProperty("collection_header") final CollectionHeader collectionHeader,
            @JsonProperty("ptz_presets") ImmutableList<PtzPreset> ptzPresets
    ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        this.ptzPresets = Preconditions.checkNotNull(ptzPresets,
                "ptzPresets (ImmutableList<PtzPreset>) is a required field");
    }

    /**
     * Wraps the possibly null header; NON_EMPTY keeps an absent header out of the serialized JSON
     * instead of writing null.
     */
    @JsonProperty("collection_header")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty("ptz_presets")
    public ImmutableList<PtzPreset> getPtzPresets() {
        return ptzPresets;
    }

    /**
     * Mutable and chainable, since every setter returns the same builder; build() can be called
     * more than once, and each call copies the current state into a new instance.
     */
    public static class Builder {

        /**
         * Defaults to this class's resource type; only subclasses or code in the same package can
         * change it, through the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.PTZ_PRESETS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        /**
         * Starts empty, so calling build() without any addPtzPresets call gives an empty list
         * rather than tripping the constructor's null check.
         */
        private List<PtzPreset> ptzPresets = new ArrayList<>();


        public Builder() {
        }

        /**
         * Optionals are unwrapped to null, and maps and presets are copied entry by entry into the
         * builder's own collections, so editing the builder leaves the original's collections as
         * they were. The original's header is copied too, so build() keeps that header and does
         * not recount presets added or removed afterwards; collectionHeader(null) brings back the
         * derived one.
         */
        public Builder(PtzPresets original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            addPtzPresets(original.getPtzPresets());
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

        /**
         * A key that is already present has its URI replaced.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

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
         * Duplicates are kept; a null element is accepted here but makes build() throw, because
         * ImmutableList.copyOf rejects nulls.
         */
        public Builder addPtzPresets(PtzPreset ptzPresets) {
            this.ptzPresets.add(ptzPresets);
            return this;
        }

        public Builder addPtzPresets(Collection<PtzPreset> ptzPresets) {
            this.ptzPresets.addAll(ptzPresets);
            return this;
        }

        /**
         * List.remove(Object) drops only the first element equal to the argument, so of two equal
         * presets one stays; a preset that is not present is ignored.
         */
        public Builder removePtzPresets(PtzPreset ptzPresets) {
            this.ptzPresets.remove(ptzPresets);
            return this;
        }

        public Builder clearPtzPresets() {
            this.ptzPresets.clear();
            return this;
        }

        /**
         * Replaces every link set so far rather than adding to them; if two links share a rel, the
         * later one in iteration order wins. A null collection throws before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * When no header was set, one is derived from the current list. For example, 3 presets
         * give totalItems 3 and startIndex 0.
         */
        public PtzPresets build() {
            // Kept in a local so the derived header is not stored in the builder; a later build()
            // after more presets are added derives a fresh count, and an empty list gives
            // totalItems 0.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder()
                   .totalItems(this.ptzPresets.size())
                     .startIndex(0)
                      .build();
            }
            // Links and limits go into immutable copies, which throw NullPointerException on any
            // null key or value; the preset list is snapshotted, so later builder changes do not
            // reach this instance.
            return new PtzPresets(
                    resourceType, lastModified, systemId,
                    ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits),
                    trash, collectionHeader, ImmutableList.copyOf(ptzPresets));
        }

    }

    /**
     * True only for another PtzPresets whose common fields match by the superclass equals and
     * whose header and list match; lists compare element by element in order, so the same presets
     * in a different order are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PtzPresets)) {
            return false;
        }
        PtzPresets that = (PtzPresets) other;
        return super.equals(that)
                && Objects.equal(this.collectionHeader, that.collectionHeader)
                && Objects.equal(this.ptzPresets, that.ptzPresets);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal instances hash alike.
        return Objects.hashCode(
                super.hashCode(),
                this.collectionHeader,
                this.ptzPresets
        );
    }

    @Override
    public String toString() {
        // omitNullValues drops the header entry when it is null; the superclass string is nested
        // under "super".
        return MoreObjects.toStringHelper(PtzPresets.class)
                .add("collectionHeader", collectionHeader)
                .add("ptzPresets", ptzPresets)
                .add("super", super.toString()).omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PtzPresets copy) {
        return new Builder(copy);
    }

}
