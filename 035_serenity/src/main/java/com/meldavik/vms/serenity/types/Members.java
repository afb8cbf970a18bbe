/*
 * Models a resource that wraps an ordered list of Member entries with an optional collection
 * header, on top of the shared SerenityResource state. Jackson reads it through the annotated
 * constructor and writes it through the annotated getters. Code builds or edits instances with the
 * nested Builder, which gathers fields in mutable collections and freezes them on build. When no
 * header is given, the builder fills one in from the member count. FieldEnum exposes both fields
 * as read-only descriptors with accessors, and equals, hashCode and toString cover the inherited
 * state plus both fields.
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

public class Members extends SerenityResource {

    /**
     * Absent only when the Jackson constructor receives no header; Builder.build always passes a
     * non-null one.
     */
    private final CollectionHeader collectionHeader;

    /**
     * Required and ordered: a null list makes construction fail, but an empty list is accepted.
     */
    private final ImmutableList<Member> members;

    /**
     * String constants equal to the JSON property names, for code that refers to fields by name.
     */
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String MEMBERS = "members";
    }

    /**
     * Each constant pairs a JSON name with a declared type, an accessor on Members and a
     * read/write flag; both fields here are read-only.
     */
    public enum FieldEnum implements SerenityField<Members> {
        COLLECTION_HEADER("collection_header", CollectionHeader.class, Members::getCollectionHeader, SerenityField.ReadWriteEnum.R),
        MEMBERS("members", ImmutableList.class, Members::getMembers, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Members, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Members, Object> accessor, SerenityField.ReadWriteEnum rw) {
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

        public Function<Members, Object> getAccessor() {
            return accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    @JsonCreator
    public Members(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("collection_header") CollectionHeader collectionHeader,
        @JsonProperty("members") ImmutableList<Member> members) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        // A null list throws NullPointerException with this message, while a null header is
        // accepted and later surfaces as an empty Optional.
        Preconditions.checkNotNull(members, "members (ImmutableList<Member>) is a required field");
        this.members = members;
    }

    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty("members")
    public ImmutableList<Member> getMembers() {
        return members;
    }

    /**
     * Fields start empty or null, so add and remove calls work without setup; build copies links,
     * limits and members into immutable collections.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType;

        private DateTime lastModified;

        private String systemId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private CollectionHeader collectionHeader;

        private List<Member> members = new ArrayList<>();

        /**
         * New builders default the type to MEMBERS; the setter for it is protected.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.MEMBERS;
        }

        /**
         * Copies every field of an existing instance, unwrapping Optionals back to null, so a
         * caller can change a few fields and rebuild.
         */
        public Builder(Members original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addMembers(original.getMembers());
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

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Duplicates are kept, and removeMembers drops only the first equal entry.
         */
        public Builder addMembers(Member members) {
            this.members.add(members);
            return this;
        }

        public Builder addMembers(Collection<Member> members) {
            this.members.addAll(members);
            return this;
        }

        public Builder removeMembers(Member members) {
            this.members.remove(members);
            return this;
        }

        public Builder clearMembers() {
            this.members.clear();
            return this;
        }

        /**
         * Replaces all current links, keyed by relation; when two links share a relation the later
         * one wins, e.g. X to a then X to b leaves only X to b.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        public Members build() {
            CollectionHeader collectionHeader = this.collectionHeader;
            // Without an explicit header one is derived from the list: three added members give
            // totalItems 3 and startIndex 0. An explicit header is passed through unchanged, even
            // if its totals differ from the list.
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder()
                    .totalItems(this.members.size())
                    .startIndex(0)
                    .build();
            }
            return new Members(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                collectionHeader,
                ImmutableList.copyOf(members));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Members)) {
            return false;
        }

        Members that = (Members) other;

        // Lists compare element by element in order, so the same members in another order are not
        // equal.
        return super.equals(that)
            && Objects.equal(collectionHeader, that.collectionHeader)
            && Objects.equal(members, that.members);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, which keeps the two consistent.
        return Objects.hashCode(super.hashCode(), collectionHeader, members);
    }

    @Override
    public String toString() {
        // Null fields are omitted, so an instance read by Jackson without a header prints no
        // collectionHeader entry.
        return MoreObjects.toStringHelper(Members.class)
            .add("collectionHeader", collectionHeader)
            .add("members", members)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shorthand for the copy constructor of Builder.
     */
    public static Builder builder(Members copy) {
        return new Builder(copy);
    }
}
