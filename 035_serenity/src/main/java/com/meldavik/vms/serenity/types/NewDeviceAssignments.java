/*
 * Immutable collection resource that carries a required list of NewDeviceAssignment and a
 * collection header, with the common SerenityResource fields. Jackson fills it through the
 * annotated constructor; the nested Builder collects assignments in an ArrayList, and build()
 * makes a default header (total = list size, start index 0) when none was set. An instance made by
 * the builder therefore always has a header, while one from JSON may lack it. Field and FieldEnum
 * give generic, read-only access to both members through SerenityField.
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

public class NewDeviceAssignments
    extends SerenityResource
{
    /**
     * Kept in the order supplied; may be empty but never null.
     */
    private final ImmutableList<NewDeviceAssignment> assignments;
    /**
     * Null only when JSON omitted collection_header; the builder always supplies one.
     */
    private final CollectionHeader collectionHeader;

    @JsonCreator
    public NewDeviceAssignments(
            @JsonProperty("_type")ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified")DateTime lastModified,
            @JsonProperty("_system_id")String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links")ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded")Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits")ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash")Boolean trash,
            @JsonProperty("assignments")ImmutableList<NewDeviceAssignment> assignments,
            @JsonProperty("collection_header")CollectionHeader collectionHeader) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // An empty list passes; only a null list, whether from missing JSON or a direct
        // constructor call, throws NullPointerException with this message.
        Preconditions.checkNotNull(assignments, "assignments (ImmutableList<NewDeviceAssignment>) is a required field");
        this.assignments = assignments;
        this.collectionHeader = collectionHeader;
    }

    @JsonProperty("assignments")
    public ImmutableList<NewDeviceAssignment> getAssignments() {
        return assignments;
    }

    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    public static class Builder {

        /**
         * Defaults to the collection type; only the protected resourceType method changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_DEVICE_ASSIGNMENTS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        /**
         * ArrayList keeps insertion order and allows the same assignment to be added twice.
         */
        private List<NewDeviceAssignment> assignments = new ArrayList<>();
        private CollectionHeader collectionHeader;

        public Builder() {  }

        /**
         * The copied header is reused unchanged by build(), so its totalItems is not recounted.
         * For example, copying a 3-item collection whose header says 3 and adding one assignment
         * still builds with totalItems 3 unless collectionHeader(null) is called first.
         */
        public Builder(NewDeviceAssignments original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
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

        public Builder addAssignments(NewDeviceAssignment assignments) {
            this.assignments.add(assignments);
            return this;
        }

        public Builder addAssignments(Collection<NewDeviceAssignment> assignments) {
            this.assignments.addAll(assignments);
            return this;
        }

        /**
         * List.remove(Object) removes only the first element equal to the argument, as judged by
         * NewDeviceAssignment.equals; no match leaves the list unchanged.
         */
        public Builder removeAssignments(NewDeviceAssignment assignments) {
            this.assignments.remove(assignments);
            return this;
        }

        public Builder clearAssignments() {
            this.assignments.clear();
            return this;
        }

        /**
         * Passing null makes build() derive a fresh header from the current list.
         */
        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Clears existing links first, then maps each rel to its href; a later link with the same
         * rel overwrites an earlier one, and a null collection throws NullPointerException.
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
         * A local copy is used so a derived header is not stored back into the builder; a later
         * build() after more adds derives again. Example: three assignments and no header give
         * totalItems 3, startIndex 0.
         */
        public NewDeviceAssignments build() {
            CollectionHeader collectionHeader = this.collectionHeader;
            if(collectionHeader == null) {
                collectionHeader = CollectionHeader.builder()
                        .totalItems(assignments.size())
                        .startIndex(0)
                        .build();
            }
            // ImmutableList.copyOf snapshots the list and throws NullPointerException if any
            // assignment is null; links and limits are frozen the same way.
            return new NewDeviceAssignments(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, ImmutableList.copyOf(assignments), collectionHeader);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof NewDeviceAssignments)) {
            return false;
        }

        NewDeviceAssignments that = (NewDeviceAssignments) other;

        // Adds the list (order-sensitive) and header to the superclass comparison; hashCode below
        // hashes the same values.
        return super.equals(that) &&
                Objects.equal(this.assignments, that.assignments) &&
                Objects.equal(this.collectionHeader, that.collectionHeader);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.assignments, this.collectionHeader);
    }

    @Override
    public String toString() {
        // Null header is omitted from the output; the assignment list prints each element's own
        // toString.
        return MoreObjects.toStringHelper(NewDeviceAssignments.class)
                .add("assignments", assignments)
                .add("collectionHeader", collectionHeader)
                .add("super", super.toString()).omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewDeviceAssignments copy) {
        return new Builder(copy);
    }

    public static final class Field {
        public static final String ASSIGNMENTS = "assignments";
        public static final String COLLECTION_HEADER = "collection_header";
    }

    /**
     * Both entries are read-only; COLLECTION_HEADER's accessor yields Optional<CollectionHeader>
     * although its declared type is CollectionHeader.class.
     */
    public enum FieldEnum implements SerenityField<NewDeviceAssignments> {
        ASSIGNMENTS(Field.ASSIGNMENTS, ImmutableList.class, NewDeviceAssignments::getAssignments, ReadWriteEnum.R),
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, NewDeviceAssignments::getCollectionHeader, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewDeviceAssignments, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewDeviceAssignments, Object> accessor,
                ReadWriteEnum rw) {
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
        public Function<NewDeviceAssignments, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }
}
