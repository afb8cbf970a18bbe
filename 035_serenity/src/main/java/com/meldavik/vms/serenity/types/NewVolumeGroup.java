/*
 * Models a volume group resource with a required name and an optional archive flag, on top of the
 * shared resource metadata (type, last-modified time, system id, links, embedded resources,
 * limits, trash flag) handled by SerenityResource. Jackson creates instances through the annotated
 * constructor, which hands the underscore-prefixed metadata to the superclass and rejects a
 * missing name. The nested Builder keeps mutable working copies of every field and produces a new
 * instance in build(), freezing links and limits into ImmutableMaps on the way. FieldEnum pairs
 * each JSON field name with its Java type, getter and read/write flag for code that handles fields
 * generically.
 */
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

public class NewVolumeGroup extends SerenityResource {

    /**
     * Null when the JSON had no archive value or the builder never set one; isArchive turns that
     * null into an empty Optional.
     */
    private final Boolean archive;
    /**
     * Never null once constructed, because the constructor rejects a null name.
     */
    private final String name;

    /**
     * Constants hold the JSON property names used by the constructor and getters, and also serve
     * as the labels in toString.
     */
    public static final class Field {
        public static final String ARCHIVE = "archive";
        public static final String NAME = "name";
    }

    /**
     * Each constant ties a JSON field name to its declared class, a getter reference and a
     * read/write flag. Both entries are marked R.
     */
    public enum FieldEnum implements SerenityField<NewVolumeGroup> {
        ARCHIVE(Field.ARCHIVE, Boolean.class, NewVolumeGroup::isArchive, ReadWriteEnum.R),
        NAME(Field.NAME, String.class, NewVolumeGroup::getName, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewVolumeGroup,Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewVolumeGroup,Object> accessor, ReadWriteEnum rw) {
            this.name     = name;
            this.type     = type;
            this.accessor = accessor;
            this.rw       = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public Function<NewVolumeGroup,Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Jackson calls this with values taken from the JSON keys named in each annotation. Absent
     * keys arrive as null, and only name is checked here; the rest go to the superclass
     * unvalidated.
     */
    @JsonCreator
    public NewVolumeGroup(@JsonProperty("_type") ResourceTypeEnum resourceType,
                           @JsonProperty("_last_modified") DateTime lastModified,
                           @JsonProperty("_system_id") String systemId,
                           @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
                           @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
                           @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits,
                           @JsonProperty("_trash") Boolean trash,
                           @JsonProperty("archive") Boolean archive,
                           @JsonProperty("name") String name)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.archive = archive;
        // A JSON body or builder without a name fails here with a NullPointerException carrying
        // this message, so no instance can exist with a null name.
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
    }

    /**
     * Defines whether this volume group can be archived to.
     */
    @JsonProperty("archive")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isArchive() {
        // A stored null becomes Optional.empty(), so callers never see null from this getter.
        // NON_EMPTY asks Jackson to leave the property out of output when it judges the value
        // empty.
        return Optional.ofNullable(archive);
    }

    /**
     * Volume group name.
     */
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * The builder's fields mirror the constructor's parameters. Collections are kept in mutable
     * HashMaps until build() copies them.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType;
        private org.joda.time.DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum,URI> links;
        private Map<SerenityRelationEnum,SerenityResource> embedded;
        private Map<String,SerenityResource> limits;
        private Boolean trash;
        private Boolean archive;
        private String name;

        /**
         * Only the resource type and the three maps get starting values; lastModified, systemId,
         * trash, archive and name stay null. Calling build() without name() therefore throws.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.NEW_VOLUME_GROUP;
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
        }

        /**
         * Copies every value from an existing instance so a modified variant can be built. Links,
         * embedded and limits go into fresh HashMaps, so later edits to the builder do not touch
         * the original's maps.
         */
        public Builder(NewVolumeGroup original) {
            this.resourceType = original.getResourceType();
            // orElse(null) converts the getter's Optional back into the nullable form the builder
            // stores.
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.links = new HashMap<>();
            this.addLinks(original.getLinks());
            this.embedded = new HashMap<>();
            this.addEmbedded(original.getEmbedded());
            this.limits = new HashMap<>();
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.archive = original.isArchive().orElse(null);
            this.name = original.getName();
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(org.joda.time.DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * Uses HashMap.put, so an existing entry for the same relation is replaced rather than
         * duplicated.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Entries already in the builder with the same keys are overwritten by the supplied map's
         * values.
         */
        public Builder addLinks(Map<SerenityRelationEnum,URI> links) {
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

        public Builder addEmbedded(Map<SerenityRelationEnum,SerenityResource> embedded) {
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

        public Builder addLimits(Map<String,SerenityResource> limits) {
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

        public Builder archive(Boolean archive) {
            this.archive = archive;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Replaces every current link with the given ones. When two links share a relation,
         * HashMap.put keeps the later one; for example, two links with the same rel and hrefs A
         * then B leave only B. A null collection fails immediately on the checkNotNull.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * ImmutableMap.copyOf throws a NullPointerException if any link or limit key or value is
         * null. The constructor then throws if name was never set.
         */
        public NewVolumeGroup build() {
            return new NewVolumeGroup(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, archive, name);
        }
    }

    /**
     * Two instances are equal only if the superclass fields match and archive and name are equal.
     * Objects.equal treats two nulls as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewVolumeGroup)) {
            return false;
        }
        NewVolumeGroup that = (NewVolumeGroup) other;
        return super.equals(that) &&
               Objects.equal(this.archive, that.archive) &&
               Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the same two fields that equals compares, so equal
        // objects hash the same.
        return Objects.hashCode(super.hashCode(), archive, name);
    }

    @Override
    public String toString() {
        // omitNullValues drops archive from the output when it is null; the superclass text is
        // nested under the "super" label.
        return MoreObjects.toStringHelper(NewVolumeGroup.class)
                .add( Field.ARCHIVE, archive )
        .add( Field.NAME, name )
        .add("super", super.toString())
        .omitNullValues()
        .toString();
    }

    /**
     * Starts an empty builder whose resource type is NEW_VOLUME_GROUP.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder preloaded with every value from the given instance.
     */
    public static Builder builder(NewVolumeGroup copy) {
        return new Builder(copy);
    }
}
