/*
 * Models a collection response holding a list of volume groups plus an optional collection header,
 * read from JSON by Jackson through the annotated constructor or assembled with the nested
 * Builder. The constructor requires the list but allows a missing header, while Builder.build
 * always supplies one, generating it from the list size when none was given. FieldEnum exposes
 * both fields as read-only with their getters. Equality, hashing and string form combine the
 * header and list with the state held by SerenityResource.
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

import org.joda.time.DateTime;

public class VolumeGroups extends SerenityResource {
    /**
     * VolumeGroups.Field is a convenience class that can be used as follows:
     *
     * <pre>
     * {
     *     &#064;code
     *     Criteria c = Criteria.builder().in(VolumeGroups.Field.VOLUME_GROUPS, Arrays.asList("a", "b")).build();
     * }
     * </pre>
     */
    public static final class Field {
        /**
         * Header summarizing the collection, including the total item count
         */
        public static final String COLLECTION_HEADER = "collection_header";

        /**
         * Collection of VolumeGroup
         */
        public static final String VOLUME_GROUPS = "volume_groups";
    }

    /**
     * VolumeGroups.FieldEnum is a list of readable fields in VolumeGroups, each
     * with its type, accessor and read/write mode.
     */
    public enum FieldEnum implements SerenityField<VolumeGroups> {
        /**
         * Both fields are read-only, and no Patch type is declared here, so a collection is only
         * read or built, never patched.
         */
        COLLECTION_HEADER("collection_header", CollectionHeader.class,
                VolumeGroups::getCollectionHeader, SerenityField.ReadWriteEnum.R),
        VOLUME_GROUPS("volume_groups", ImmutableList.class,
                VolumeGroups::getVolumeGroups, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private java.util.function.Function<VolumeGroups, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(final String name, final Class<?> type,
                final java.util.function.Function<VolumeGroups, Object> accessor,
                final SerenityField.ReadWriteEnum rw) {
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

        /** {@inheritDoc} */
        @Override
        public java.util.function.Function<VolumeGroups, Object> getAccessor() {
            return accessor;
        }

        /** {@inheritDoc} */
        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * May be null when the object comes from JSON or the constructor directly; objects made with
     * Builder.build always have a header.
     */
    private final CollectionHeader collectionHeader;

    private final ImmutableList<VolumeGroup> volumeGroups;

    @JsonCreator
    public VolumeGroups(
            @JsonProperty("_type") final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") final DateTime lastModified,
            @JsonProperty("_system_id") final String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") final Boolean trash,
            @JsonProperty(value = "collection_header") final CollectionHeader collectionHeader,
            @JsonProperty(value = "volume_groups") final ImmutableList<VolumeGroup> volumeGroups) {
        // The superclass takes the underscore-prefixed metadata; only volumeGroups is checked, and
        // a null list throws NullPointerException with the given message.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        this.volumeGroups = Preconditions.checkNotNull(volumeGroups,
                "volumeGroups (ImmutableList<VolumeGroup>) is a required field");
    }

    /**
     * @return Header summarizing the collection, including the total item
     *         count
     */
    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        // Empty when no header was supplied; the annotation marks empty values for leaving out of
        // serialized output.
        return Optional.ofNullable(collectionHeader);
    }

    /**
     * @return Collection of VolumeGroup
     */
    @JsonProperty("volume_groups")
    public ImmutableList<VolumeGroup> getVolumeGroups() {
        return volumeGroups;
    }

    /**
     * Builder class for {@link VolumeGroups}
     */
    public static class Builder {
        /**
         * New builders default to VOLUME_GROUPS; the setter to change it is protected.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.VOLUME_GROUPS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        /**
         * Starts empty, so build with no groups passes the constructor check and generates a
         * header with totalItems 0.
         */
        private List<VolumeGroup> volumeGroups = new ArrayList<>();

        public Builder() {
            // empty builder
        }

        /**
         * Copies the original's header as well, so if groups are added or removed on this builder,
         * build keeps the copied header and its old total; setting collectionHeader(null) makes
         * build generate a fresh one.
         */
        public Builder(final VolumeGroups original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addVolumeGroups(original.getVolumeGroups());
        }

        protected Builder resourceType(final ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(final DateTime lastModified) {

            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(final String systemId) {

            this.systemId = systemId;
            return this;
        }

        /**
         * Map.put replaces any URI already stored for the same relation.
         */
        public Builder addLinks(final SerenityRelationEnum k, final URI v) {

            links.put(k, v);
            return this;
        }

        /**
         * putAll overwrites existing relations; a null map throws NullPointerException.
         */
        public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {

            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(final SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            links.clear();
            return this;
        }

        public Builder addEmbedded(final SerenityRelationEnum k,
                final SerenityResource v) {

            embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(
                final Map<SerenityRelationEnum, SerenityResource> embedded) {

            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(final SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            embedded.clear();
            return this;
        }

        public Builder addLimits(final String k, final SerenityResource v) {

            limits.put(k, v);
            return this;
        }

        public Builder addLimits(final Map<String, SerenityResource> limits) {

            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(final String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            limits.clear();
            return this;
        }

        public Builder trash(final Boolean trash) {

            this.trash = trash;
            return this;
        }

        /**
         * Passing null here, or never calling it, makes build generate a header from the list
         * size.
         */
        public Builder collectionHeader(final CollectionHeader collectionHeader) {

            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Duplicates are kept and order is preserved; each copy counts toward a generated header's
         * totalItems.
         */
        public Builder addVolumeGroups(final VolumeGroup volumeGroups) {

            this.volumeGroups.add(volumeGroups);
            return this;
        }

        public Builder addVolumeGroups(final Collection<VolumeGroup> volumeGroups) {

            this.volumeGroups.addAll(volumeGroups);
            return this;
        }

        /**
         * Removes only the first element equal to the argument.
         */
        public Builder removeVolumeGroups(final VolumeGroup volumeGroups) {
            this.volumeGroups.remove(volumeGroups);
            return this;
        }

        public Builder clearVolumeGroups() {
            volumeGroups.clear();
            return this;
        }

        /**
         * Replaces all links: the map is cleared first and each link is put by its relation, so
         * the later of two links with the same relation wins; a null collection throws
         * NullPointerException.
         */
        public Builder links(final Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                final URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        public VolumeGroups build() {
            // A header is generated only when none was given, taking the current list size as the
            // total, for example three groups give totalItems 3 and startIndex 0.
            CollectionHeader collectionHeader = this.collectionHeader;
            // An explicit header is used as given, even if its totalItems differs from the list
            // size.
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder()
                        .totalItems(volumeGroups.size()).startIndex(0).build();
            }
            // ImmutableMap.copyOf and ImmutableList.copyOf reject null entries, so a null URI,
            // limit or group added earlier fails here, and the copies keep later builder edits out
            // of the built object.
            return new VolumeGroups(resourceType, lastModified, systemId,
                    ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits),
                    trash, collectionHeader, ImmutableList.copyOf(volumeGroups));
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VolumeGroups)) {
            return false;
        }

        final VolumeGroups that = (VolumeGroups) other;

        // The header is part of equality, so two collections with the same groups differ when one
        // has a generated header and the other, read from JSON without one, has null.
        return super.equals(that) && Objects.equal(collectionHeader, that.collectionHeader)
                && Objects.equal(volumeGroups, that.volumeGroups);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hashCode(super.hashCode(), collectionHeader, volumeGroups);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // omitNullValues leaves out a null header, so only collections built without Builder can
        // print without one.
        return MoreObjects.toStringHelper(VolumeGroups.class)
                .add("collectionHeader", collectionHeader)
                .add("volumeGroups", volumeGroups).add("super", super.toString())
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy), including the copied header described on that constructor.
     */
    public static Builder builder(final VolumeGroups copy) {
        return new Builder(copy);
    }
}
