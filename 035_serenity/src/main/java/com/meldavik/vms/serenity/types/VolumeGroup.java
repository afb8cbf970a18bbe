/*
 * Models a volume group resource whose JSON form Jackson reads through the annotated constructor,
 * and whose Java form is created or copied through the nested Builder. Patch carries a partial
 * update of the two writable fields, archive and name, together with a set of keys recording which
 * of them were actually set. FieldEnum lists each readable field with its type, getter and
 * read/write mode. The id, name and volumes fields must be non-null at construction, while archive
 * may be absent. Equality, hashing and string form combine these fields with the state held by
 * SerenityResource.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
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
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.joda.time.DateTime;

/**
 * Fields are final and assigned only in the constructor; the common resource metadata (type,
 * links, embedded, limits, trash and similar) lives in SerenityResource.
 */
public class VolumeGroup extends SerenityResource {
    /**
     * VolumeGroup.Field is a convenience class that can be used as follows:
     *
     * <pre>
     * {
     *     &#064;code
     *     Criteria c = Criteria.builder().in(VolumeGroup.Field.NAME, Arrays.asList("a", "b")).build();
     * }
     * </pre>
     */
    public static final class Field {
        /**
         * Flag that sets whether the volume is in archive mode
         */
        public static final String ARCHIVE = "archive";

        /**
         * ID for the volume group
         */
        public static final String ID = "id";

        /**
         * Source system assigned friendly name of the volume group
         */
        public static final String NAME = "name";

        /**
         * List of volumes associated with the volume group
         */
        public static final String VOLUMES = "volumes";
    }

    /**
     * VolumeGroup.FieldEnum is a list of readable fields in VolumeGroup, each
     * with its type, accessor and read/write mode.
     */
    public enum FieldEnum implements SerenityField<VolumeGroup> {
        /**
         * The two RW entries, ARCHIVE and NAME, are exactly the fields Patch can carry; ID and
         * VOLUMES are read-only and Patch has no setter for them.
         */
        ARCHIVE("archive", Boolean.class, VolumeGroup::isArchive,
                SerenityField.ReadWriteEnum.RW),
        ID("id", String.class, VolumeGroup::getId, SerenityField.ReadWriteEnum.R),
        NAME("name", String.class, VolumeGroup::getName,
                SerenityField.ReadWriteEnum.RW),
        VOLUMES("volumes", ImmutableList.class, VolumeGroup::getVolumes,
                SerenityField.ReadWriteEnum.R);

        /**
         * Set once by the enum constructor; each constant supplies its JSON name, value type,
         * getter reference and read/write mode.
         */
        private String name;
        private Class<?> type;
        private java.util.function.Function<VolumeGroup, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(final String name, final Class<?> type,
                final java.util.function.Function<VolumeGroup, Object> accessor,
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
        public java.util.function.Function<VolumeGroup, Object> getAccessor() {
            return accessor;
        }

        /** {@inheritDoc} */
        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Object to allow for generation of a patch only including set (non-clear)
     * fields
     */
    public static class Patch extends SerenityPatch {
        /**
         * A null here can mean either "not set" or "explicitly set to null"; which one applies is
         * decided only by whether the key is in the patch key set.
         */
        private Boolean archive;

        private String name;

        /**
         * Jackson uses this no-arg creator and starts with an empty key set; each JSON property
         * then goes through the annotated setters or setUnknown, and those record the key.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Keys and values are taken independently, so a value whose key is not in patchKeys is
         * still stored but isArchiveSet or isNameSet reports false for it.
         */
        public Patch(final Set<String> patchKeys, final Boolean archive,
                final String name) {
            super(patchKeys);
            this.archive = archive;
            this.name = name;
        }

        /**
         * @param archive
         *            Flag that sets whether the volume is in archive mode
         */
        @JsonProperty("archive")
        public Patch setArchive(final Boolean archive) {
            // The key is recorded even when archive is null, so setArchive(null) yields a patch
            // that explicitly sets the field to null rather than leaving it out.
            addKey("archive");
            this.archive = archive;
            return this;
        }

        /**
         * @param name
         *            Source system assigned friendly name of the volume group
         */
        @JsonProperty("name")
        public Patch setName(final String name) {
            addKey("name");
            this.name = name;
            return this;
        }

        /**
         * @return {@code true} if and only if this patch has a value for the
         *         {@code archive} field
         */
        public boolean isArchiveSet() {
            return isSet("archive");
        }

        /**
         * @return {@link OptionallySet} containing the value for the
         *         {@code archive} field
         */
        public OptionallySet<Boolean> isArchive() {
            // Pairs the stored value with its set flag, so a null archive whose key is set stays
            // distinguishable from a field the patch never touched.
            return OptionallySet.of(archive, isSet("archive"));
        }

        /**
         * @return {@code true} if and only if this patch has a value for the
         *         {@code name} field
         */
        public boolean isNameSet() {
            return isSet("name");
        }

        /**
         * @return {@link OptionallySet} containing the value for the
         *         {@code name} field
         */
        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet("name"));
        }

        /**
         * Builder class for {@link Patch}
         */
        public static class Builder {
            /**
             * Collects the keys for the Patch being built; the value setters below add their own
             * key, and the addPatchKeys methods can add keys that have no value setter.
             */
            private Set<String> patchKeys = new HashSet<>();
            private Boolean archive;
            private String name;

            public Builder() {
                // empty builder
            }

            /**
             * Copies all keys of the original, then the two values, so a copy reports the same
             * fields as set.
             */
            public Builder(final Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.archive = original.isArchive().orElse(null);
                this.name = original.getName().orElse(null);
            }

            public Builder addPatchKeys(final String patchKeys) {

                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(final Collection<String> patchKeys) {

                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Only the key is dropped and the stored value is kept; for example archive(true)
             * followed by removePatchKeys("archive") builds a patch holding true but reporting
             * archive as unset.
             */
            public Builder removePatchKeys(final String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                patchKeys.clear();
                return this;
            }

            /**
             * Marks the key even for null, the same way Patch.setArchive does.
             */
            public Builder archive(final Boolean archive) {
                this.addPatchKeys("archive");

                this.archive = archive;
                return this;
            }

            public Builder name(final String name) {
                this.addPatchKeys("name");

                this.name = name;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, archive, name);
            }
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }

            final Patch that = (Patch) other;

            // Two patches are equal only if the superclass comparison succeeds and both archive
            // and name match, with nulls counting as equal to each other.
            return super.equals(that) && Objects.equal(archive, that.archive)
                    && Objects.equal(name, that.name);
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            // Uses the same fields as equals, keeping equal patches on equal hash codes.
            return Objects.hashCode(super.hashCode(), archive, name);
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // omitNullValues drops null fields from the output, so an unset or null archive does
            // not appear.
            return MoreObjects.toStringHelper(Patch.class).add("archive", archive)
                    .add("name", name).add("super", super.toString()).omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(final Patch copy) {
            return new Builder(copy);
        }

        /** {@inheritDoc} */
        @Override
        protected void serializeHelper(final BiConsumer<String, Object> out) {

            // Both values go to the consumer on every call, whether or not their keys are set and
            // whether or not they are null.
            out.accept("archive", archive);
            out.accept("name", name);
        }

        /**
         * @param value
         *            Any value which has been deserialized from the underlying
         *            JSON but does not correspond to a named field
         */
        @JsonAnySetter
        protected void setUnknown(final String key, final Object value) {

            // An unrecognised JSON property is recorded as a set key, but its value is not stored
            // anywhere in this class.
            addKey(key);
        }
    }

    /**
     * Nullable; isArchive wraps it in an Optional, and equals, hashCode and toString treat null as
     * a value of its own.
     */
    private final Boolean archive;

    private final String id;

    private final String name;

    /**
     * Never null after construction; an empty list is allowed.
     */
    private final ImmutableList<Volume> volumes;

    @JsonCreator
    public VolumeGroup(
            @JsonProperty("_type") final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") final DateTime lastModified,
            @JsonProperty("_system_id") final String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") final Boolean trash,
            @JsonProperty(value = "archive") final Boolean archive,
            @JsonProperty(value = "id") final String id,
            @JsonProperty(value = "name") final String name,
            @JsonProperty(value = "volumes") final ImmutableList<Volume> volumes) {
        // The superclass takes all underscore-prefixed metadata before the group's own fields are
        // checked and assigned.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.archive = archive;
        // Preconditions.checkNotNull throws NullPointerException with the given message, so JSON
        // lacking "id", "name" or "volumes" fails here instead of building a partial object.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = Preconditions.checkNotNull(name,
                "name (String) is a required field");
        this.volumes = Preconditions.checkNotNull(volumes,
                "volumes (ImmutableList<Volume>) is a required field");
    }

    /**
     * @return Flag that sets whether the volume is in archive mode
     */
    @JsonProperty("archive")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isArchive() {
        // Returns an empty Optional when archive was not supplied; the annotation marks empty
        // values for leaving out of serialized output.
        return Optional.ofNullable(archive);
    }

    /**
     * @return ID for the volume group
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * @return Source system assigned friendly name of the volume group
     */
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * @return List of volumes associated with the volume group
     */
    @JsonProperty("volumes")
    public ImmutableList<Volume> getVolumes() {
        return volumes;
    }

    /**
     * Builder class for {@link VolumeGroup}
     */
    public static class Builder {
        /**
         * New builders default to VOLUME_GROUP, so callers only need resourceType for a different
         * type, and that setter is protected.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.VOLUME_GROUP;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean archive;
        private String id;
        private String name;
        /**
         * Starts empty, so a builder never given volumes still passes the constructor's non-null
         * check with an empty list.
         */
        private List<Volume> volumes = new ArrayList<>();

        public Builder() {
            // empty builder
        }

        /**
         * Unwraps the original's Optional getters to null and copies its maps and volumes into
         * this builder's own mutable collections, so later edits on the builder do not touch the
         * original.
         */
        public Builder(final VolumeGroup original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.archive = original.isArchive().orElse(null);
            this.id = original.getId();
            this.name = original.getName();
            this.addVolumes(original.getVolumes());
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
         * putAll copies every entry, overwriting existing relations; a null map throws
         * NullPointerException.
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

        public Builder archive(final Boolean archive) {

            this.archive = archive;
            return this;
        }

        public Builder id(final String id) {

            this.id = id;
            return this;
        }

        public Builder name(final String name) {

            this.name = name;
            return this;
        }

        /**
         * Duplicates are kept and order is preserved, so adding the same volume twice gives a list
         * of two.
         */
        public Builder addVolumes(final Volume volumes) {

            this.volumes.add(volumes);
            return this;
        }

        public Builder addVolumes(final Collection<Volume> volumes) {

            this.volumes.addAll(volumes);
            return this;
        }

        /**
         * List.remove(Object) drops only the first element equal to the argument; for [a, b, a],
         * removing a leaves [b, a].
         */
        public Builder removeVolumes(final Volume volumes) {
            this.volumes.remove(volumes);
            return this;
        }

        public Builder clearVolumes() {
            volumes.clear();
            return this;
        }

        /**
         * Replaces all links: the map is cleared first, then each link is put by its relation, so
         * when two links share a relation the later one wins; a null collection throws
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

        /**
         * id and name must have been set or the constructor throws; ImmutableMap.copyOf and
         * ImmutableList.copyOf reject null keys and values, so a null URI, limit or volume added
         * earlier fails here, and their copies keep later builder edits out of the built object.
         */
        public VolumeGroup build() {
            return new VolumeGroup(resourceType, lastModified, systemId,
                    ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits),
                    trash, archive, id, name, ImmutableList.copyOf(volumes));
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VolumeGroup)) {
            return false;
        }

        final VolumeGroup that = (VolumeGroup) other;

        // Equality requires the superclass comparison plus matching archive, id, name and volumes,
        // with volumes compared element by element in order.
        return super.equals(that) && Objects.equal(archive, that.archive)
                && Objects.equal(id, that.id) && Objects.equal(name, that.name)
                && Objects.equal(volumes, that.volumes);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hashCode(super.hashCode(), archive, id, name, volumes);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // omitNullValues leaves out a null archive; the other fields of this class are never null.
        return MoreObjects.toStringHelper(VolumeGroup.class).add("archive", archive)
                .add("id", id).add("name", name).add("volumes", volumes)
                .add("super", super.toString()).omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy): a builder preloaded with every field of copy, ready for changes
     * before build.
     */
    public static Builder builder(final VolumeGroup copy) {
        return new Builder(copy);
    }
}
