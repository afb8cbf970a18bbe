/*
 * Wraps a list of Privilege resources, with an optional collection header, into an immutable
 * resource. It can be created by Jackson through the annotated constructor or by the Builder. Both
 * paths end in that constructor, which hands the shared metadata to SerenityResource and requires
 * the privileges list. The Builder collects privileges in a mutable list. When no header was
 * given, it derives one from the list size before freezing the list with ImmutableList.copyOf.
 * Both fields are read-only in FieldEnum.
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

public class Privileges
    extends SerenityResource
{

    /**
     * May be null when JSON omits collection_header, while Builder.build() always supplies one.
     */
    private final CollectionHeader collectionHeader;
    /**
     * Never null after construction, though it may be empty.
     */
    private final ImmutableList<Privilege> privileges;

    /**
     * Describes each field of this resource: its JSON name, type, accessor and read/write access.
     *
     */
    public enum FieldEnum
        implements SerenityField<Privileges>
    {

        /**
         * Both entries are read-only. PRIVILEGES reports the raw ImmutableList class, so getType
         * does not carry the element type. The COLLECTION_HEADER accessor yields an Optional
         * rather than the header itself.
         */
        COLLECTION_HEADER(
            "collection_header",
            CollectionHeader.class,
            Privileges::getCollectionHeader,
            ReadWriteEnum.R),
        PRIVILEGES(
            "privileges",
            ImmutableList.class,
            Privileges::getPrivileges,
            ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Privileges, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Privileges, Object> accessor, ReadWriteEnum rw) {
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

        public Function<Privileges, Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }


    /**
     * JSON property names of this resource.
     *
     */
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String PRIVILEGES = "privileges";
    }

    /**
     * A missing privileges property fails construction, while a missing collection_header is kept
     * as null. No check relates the header's numbers to the list's size.
     */
    @JsonCreator
    public Privileges(
        @JsonProperty("_type")
        ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified")
        DateTime lastModified,
        @JsonProperty("_system_id")
        String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links")
        ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded")
        Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits")
        ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash")
        Boolean trash,
        @JsonProperty("collection_header")
        CollectionHeader collectionHeader,
        @JsonProperty("privileges")
        ImmutableList<Privilege> privileges)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;

        Preconditions.checkNotNull(privileges, "privileges (ImmutableList<Privilege>) is a required field");
        this.privileges = privileges;
    }

    /**
     * NON_EMPTY leaves an absent header out of written JSON.
     */
    @JsonProperty("collection_header")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    /**
     * (Required)
     * 
     */
    @JsonProperty("privileges")
    public ImmutableList<Privilege> getPrivileges() {
        return privileges;
    }

    public static class Builder {

        /**
         * Defaults to PRIVILEGES, so a fresh builder produces the matching resource type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.PRIVILEGES;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        /**
         * Kept mutable so privileges can be added and removed one by one. Null elements are
         * accepted here but make build() throw, since ImmutableList.copyOf rejects nulls.
         */
        private List<Privilege> privileges = new ArrayList<>();

        public Builder() {
        }

        /**
         * Appends the original's privileges in order to the empty list, so the copy holds the same
         * elements in the same order. The original's header is carried over as is, even if
         * privileges are later added or removed, so it can stop matching the list.
         */
        public Builder(Privileges original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null)
            ;
            systemId = original.getSystemId().orElse(null)
            ;
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null)
            ;
            collectionHeader = original.getCollectionHeader().orElse(null)
            ;
            addPrivileges(original.getPrivileges());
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

        public Builder addPrivileges(Privilege privileges) {
            this.privileges.add(privileges);
            return this;
        }

        public Builder addPrivileges(Collection<Privilege> privileges) {
            this.privileges.addAll(privileges);
            return this;
        }

        /**
         * List.remove(Object) drops only the first element equal to the argument by
         * Privilege.equals; any later duplicates stay in the list.
         */
        public Builder removePrivileges(Privilege privileges) {
            this.privileges.remove(privileges);
            return this;
        }

        public Builder clearPrivileges() {
            this.privileges.clear();
            return this;
        }

        /**
         * Replaces rather than merges: existing links are cleared, then each link is put under its
         * rel, and a later link with the same rel overwrites an earlier one.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach((link)-> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        public Privileges build() {
            // Without an explicit header, describe the whole list starting at index 0
            CollectionHeader collectionHeader = this.collectionHeader;
            // Example: with three privileges added and no header set, the derived header has
            // totalItems 3 and startIndex 0. A header given through collectionHeader() is used
            // unchanged even if it disagrees with the list.
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder()
                    .totalItems(privileges.size())
                    .startIndex(0)
                    .build();
            }
            // The derived header lives only in a local variable and the builder's field stays
            // null. Calling build() again after more additions therefore derives a fresh header
            // from the new size.
            return new Privileges(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(privileges));
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof Privileges) == false) {
            return false;
        }
        Privileges that = ((Privileges) other);
        // The header takes part in equality, so two instances with the same privileges but
        // different headers are not equal.
        return (((super.equals(that)&&Objects.equal(collectionHeader, that.collectionHeader))&&Objects.equal(privileges, that.privileges)));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), collectionHeader, privileges);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Privileges.class).add("collectionHeader", collectionHeader).add("privileges", privileges).add("super", super.toString()).omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Privileges copy) {
        return new Builder(copy);
    }

}
