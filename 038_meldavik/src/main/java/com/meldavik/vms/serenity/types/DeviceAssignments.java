/*
 * Holds an immutable page of device assignments as a resource that Jackson can read and write,
 * with the shared resource metadata (type, timestamps, ids, links, embedded resources, limits,
 * trash flag) passed to the superclass. JSON input arrives through the annotated constructor,
 * whose links and embedded maps are decoded by the two nested deserializers. Code builds instances
 * through Builder, which gathers values in mutable maps and a list and copies links, limits and
 * assignments into immutable collections in build(). FieldEnum exposes the two own fields by JSON
 * name with accessors, and getItems() hands out the same list through the collection interface.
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
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;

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
 * A list of {@link DeviceAssignment} objects
 *
 */
public class DeviceAssignments extends SerenityResource implements SerenityCollection {

    public static final class Field {
        public static final String ASSIGNMENTS = "assignments";
        public static final String COLLECTION_HEADER = "collection_header";
    }

    /**
     * Describes each own field by JSON name, declared type, getter and read/write flag, and both
     * constants are marked ReadWriteEnum.R; generic code reads a field with
     * getAccessor().apply(instance).
     */
    public enum FieldEnum implements SerenityField<DeviceAssignments> {
        ASSIGNMENTS(Field.ASSIGNMENTS, ImmutableList.class, DeviceAssignments::getAssignments, ReadWriteEnum.R),
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, DeviceAssignments::getCollectionHeader, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DeviceAssignments, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<DeviceAssignments, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<DeviceAssignments, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    public static class RelDeserializer extends RelsDeserializer<BaseRel> {

        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(BaseRel.util);
        }
    }

    /**
     * Same pattern for "_embedded", turning it into rel-keyed resources through BaseRel.util.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> {

        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(BaseRel.util);
        }
    }

    /**
     * Never null after construction, because the constructor rejects a null list.
     */
    private final ImmutableList<DeviceAssignment> assignments;
    /**
     * May be null when the instance comes from JSON without a "collection_header"; build() always
     * fills it.
     */
    private final CollectionHeader collectionHeader;

    /**
     * Jackson entry point and Builder target. A missing or null "assignments" makes checkNotNull
     * throw NullPointerException with the required-field message, so an empty array is needed to
     * express no items; collectionHeader is stored as given, including null.
     */
    @JsonCreator
    public DeviceAssignments(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_tenant_id") String tenantId,
            @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
            @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("assignments") ImmutableList<DeviceAssignment> assignments,
            @JsonProperty("collection_header") CollectionHeader collectionHeader) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.assignments = Preconditions.checkNotNull(assignments, "assignments (ImmutableList<DeviceAssignment>) is a required field");
        this.collectionHeader = collectionHeader;
    }

    @JsonProperty("assignments")
    public ImmutableList<DeviceAssignment> getAssignments() {
        return assignments;
    }

    /**
     * Wraps the nullable header so callers get an empty Optional instead of null; NON_EMPTY asks
     * Jackson to leave the property out when there is nothing to write.
     */
    @Override
    @JsonProperty("collection_header")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(this.collectionHeader);
    }

    /**
     * Collects values for a new instance; every setter returns the builder for chaining, and
     * resourceType starts at DEVICE_ASSIGNMENTS.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DEVICE_ASSIGNMENTS;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<DeviceAssignment> assignments = new ArrayList<>();
        private CollectionHeader collectionHeader;

        public Builder() {

        }

        /**
         * Seeds the builder from an existing instance: Optional metadata is unwrapped to null, and
         * links, embedded, limits and assignments are added into this builder's own fresh
         * collections, so later add, remove or clear calls change only the builder.
         */
        public Builder(DeviceAssignments original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            addAssignments(original.getAssignments());
            this.collectionHeader = original.getCollectionHeader().orElse(null);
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder addLinks(SerenityRel k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRel links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRel k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRel, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRel embedded) {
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

        /**
         * <p>Sets the trash field.</p>
         * Indicates that the resource is in the trash.
         *
         * @param trash the trash field
         * @return This builder
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * Appends one item and keeps duplicates; removeAssignments uses List.remove, which drops
         * only the first equal entry.
         */
        public Builder addAssignments(DeviceAssignment assignments) {
            this.assignments.add(assignments);
            return this;
        }

        public Builder addAssignments(Collection<DeviceAssignment> assignments) {
            this.assignments.addAll(assignments);
            return this;
        }

        public Builder removeAssignments(DeviceAssignment assignments) {
            this.assignments.remove(assignments);
            return this;
        }

        public Builder clearAssignments() {
            this.assignments.clear();
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * <p>The helper method for converting a Collection of SerenityLinks into a
         * Map of SerenityLinks with the Rel as the key.</p>
         *
         * @param links the List of SerenityLinks
         * @return This builder
         */
        public Builder links(Collection<SerenityLink> links) {
            // Replaces the whole link map rather than merging into it; a null collection throws
            // NullPointerException, and when two links share a rel the later href wins.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public DeviceAssignments build() {
            // With no explicit header, derives one from the list: for 3 queued assignments the
            // header gets totalItems 3 and startIndex 0. The derived header is stored in the
            // builder, so a later build() after adding more items reuses it unless
            // collectionHeader(null) is called first.
            if (this.collectionHeader == null) {
                this.collectionHeader = CollectionHeader.builder()
                        .totalItems(this.assignments.size())
                        .startIndex(0)
                        .build();
            }
            // ImmutableMap.copyOf and ImmutableList.copyOf snapshot links, limits and assignments
            // and throw NullPointerException on any null key, value or element that was added;
            // embedded is handed over as the builder's own map.
            return new DeviceAssignments(resourceType, lastModified, systemId, tenantId,  ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits), trash,
                    ImmutableList.copyOf(assignments), collectionHeader);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (! (other instanceof DeviceAssignments)) {
            return false;
        }
        DeviceAssignments that = (DeviceAssignments) other;
        // instanceof lets subclass instances compare equal; equality needs the inherited fields,
        // the list in the same order and the header to match, and hashCode mixes the same values
        // so equal objects hash alike.
        return super.equals(that) &&
                Objects.equal(this.assignments, that.assignments) &&
                Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), assignments, collectionHeader);
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        // omitNullValues drops a null header from the text, and the superclass string is appended
        // under "super".
        return MoreObjects.toStringHelper(DeviceAssignments.class)
                .add("assignments", assignments)
                .add("collectionHeader", collectionHeader)
                .add("super", super.toString())
                .omitNullValues().toString();
    }

    /**
     * <p>A Builder for a DeviceAssignments.</p>
     *
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * <p>Creates a builder for {@code DeviceAssignments} instances,
     * with all fields initialized with the state of the given instance.</p>
     *
     * @return a DeviceAssignments builder
     */
    public static Builder builder(DeviceAssignments copy) {
        return new Builder(copy);
    }

    /**
     * Gets the list of items in this collection response.
     *
     * @return list of this collection response's items
     */
    @Override
    public ImmutableList<DeviceAssignment> getItems() {
        // Returns the same list as getAssignments(), which is how collection-generic code reaches
        // the items.
        return this.assignments;
    }
}
