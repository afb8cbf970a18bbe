/*
 * Roles is a collection resource that holds a required list of Role entries, an optional
 * collection header and the shared metadata passed to SerenityResource. Rel names the two
 * relations specific to this collection, each tied to the resource type it points at and the CRUD
 * operation it stands for. RelDeserializer and EmbedRelDeserializer give Rel's lookup table to
 * generic deserializers, so that keys under "_links" and "_embedded" can resolve to these
 * relations. Builder gathers roles in a mutable list. When no header is given, it creates one from
 * the list size with start index 0.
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
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.serialization.EnumUtil;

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
 * Roles
 *
 */
public class Roles extends SerenityResource {

    /**
     * The relations of the roles collection, besides the shared ones.
     */
    public enum Rel implements SerenityRel {
        /**
         * Each constant holds the relation path returned by toString, the resource type the
         * relation points at and its CRUD operation. ADD_ROLE targets ROLE with CREATE, and
         * PERMISSION_SCHEMA targets PERMISSION_SCHEMA with READ.
         */
        ADD_ROLE("/meldavik/rel/add_role", ResourceTypeEnum.ROLE, CrudOperationEnum.CREATE),
        PERMISSION_SCHEMA("/meldavik/rel/permission_schema", ResourceTypeEnum.PERMISSION_SCHEMA, CrudOperationEnum.READ);

        /**
         * Built once from values(). fromString and both deserializers use this one table, so a
         * constant added to Rel is picked up by all three.
         */
        static final EnumUtil<Rel> util = new EnumUtil<>(values());

        private final String rel;
        private final ResourceTypeEnum relType;
        private final CrudOperationEnum crud;

        Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        @Override
        public String toString() {
            return rel;
        }

        @Override
        public ResourceTypeEnum getRelationResourceType() {
            return relType;
        }

        @Override
        public CrudOperationEnum getCrudOperationEnum() {
            return crud;
        }

        /**
         * Delegates to util and returns an Optional, so callers must handle input that matches no
         * constant.
         */
        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    /**
     * Reads "_links" by this resource's own relations first, then the shared ones.
     */
    public static class RelDeserializer extends RelsDeserializer<Rel> {
        /**
         * The deserializer base classes are serializable, so each subclass fixes its own
         * serialVersionUID.
         */
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * Gives Rel's table to the "_embedded" deserializer, the counterpart of RelDeserializer for
     * "_links".
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * collectionHeader may be null when it comes from JSON, because only Builder.build() fills in
     * a default. roles is never null after construction.
     */
    private final CollectionHeader collectionHeader;
    private final ImmutableList<Role> roles;

    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String ROLES = "roles";
    }

    public enum FieldEnum implements SerenityField<Roles> {
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Roles::getCollectionHeader, SerenityField.ReadWriteEnum.R),
        /**
         * The stored type is the raw ImmutableList class, so the Role element type is not recorded
         * here. Both fields are read-only.
         */
        ROLES(Field.ROLES, ImmutableList.class, Roles::getRoles, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Roles, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        private FieldEnum(final String name, final Class<?> type, final Function<Roles, Object> accessor, SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return this.type;
        }

        public Function<Roles, Object> getAccessor() {
            return this.accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Unlike Role, this constructor reads "_links" and "_embedded" with the Rel-aware
     * deserializers, so the map keys can be Rel constants as well as shared relations.
     * collectionHeader is stored without a check.
     */
    @JsonCreator
    public Roles(
        @JsonProperty("_type") final ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") final DateTime lastModified,
        @JsonProperty("_system_id") final String systemId,
        @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") final ImmutableMap<SerenityRel, URI> links,
        @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") final Map<SerenityRel, SerenityResource> embedded,
        @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") final Boolean trash,
        @JsonProperty("collection_header") final CollectionHeader collectionHeader,
        @JsonProperty("roles") final ImmutableList<Role> roles)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        // A missing "roles" property throws a NullPointerException, but an empty list is accepted.
        this.roles = Preconditions.checkNotNull(roles, "roles (ImmutableList<Role>) is a required field");
    }

    /**
     * Collection header
     */
    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        // A null header becomes an empty Optional. With NON_EMPTY, Jackson leaves an absent header
        // out of the serialized output instead of writing null.
        return Optional.ofNullable(this.collectionHeader);
    }

    /**
     * List of roles
     */
    @JsonProperty("roles")
    public ImmutableList<Role> getRoles() {
        return this.roles;
    }

    /**
     * The resource type defaults to ROLES, and the roles list starts empty. The header stays null
     * unless it is set, and build() fills that case in.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.ROLES;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<Role> roles = new ArrayList<>();

        public Builder() {
        }

        /**
         * The original's header is copied as it is, possibly null. Its roles are appended to this
         * builder's own list, so editing the builder does not change the original's immutable
         * list.
         */
        public Builder(final Roles original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            addRoles(original.getRoles());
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

        public Builder addLinks(final SerenityRel k, final URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * The wildcard accepts maps keyed by a narrower type, such as Map<Rel, URI>. A Rel-keyed
         * map can be added without casting.
         */
        public Builder addLinks(final Map<? extends SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(final SerenityRel links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(final SerenityRel k, final SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(final Map<? extends SerenityRel, ? extends SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(final SerenityRel embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(final String k, final SerenityResource v) {
            this.limits.put(k, v);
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
            this.limits.clear();
            return this;
        }

        public Builder trash(final Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder collectionHeader(final CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Appends in order and keeps duplicates. removeRoles removes only the first element equal
         * to its argument by Role.equals.
         */
        public Builder addRoles(final Role roles) {
            this.roles.add(roles);
            return this;
        }

        public Builder addRoles(final Collection<Role> roles) {
            this.roles.addAll(roles);
            return this;
        }

        public Builder removeRoles(final Role roles) {
            this.roles.remove(roles);
            return this;
        }

        public Builder clearRoles() {
            this.roles.clear();
            return this;
        }

        /**
         * Clears all links, then adds one entry per link. A later link with the same relation
         * replaces an earlier one, and a null collection throws.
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
         * If no header was set, one is created with totalItems equal to the list size and
         * startIndex 0. For example, three added roles give totalItems 3. A header that was set is
         * used unchanged, even when its count differs from the list. ImmutableList.copyOf throws
         * if any role in the list is null.
         */
        public Roles build() {
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder()
                    .totalItems(this.roles.size())
                    .startIndex(0)
                    .build();
            }
            return new Roles(
                this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                collectionHeader,
                ImmutableList.copyOf(this.roles));
        }
    }

    /**
     * The roles lists are compared element by element in order. The same roles in a different
     * order make two collections unequal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if(!(other instanceof Roles)) return false;

        final Roles that = (Roles) other;
        return super.equals(that) &&
            Objects.equal(this.collectionHeader, that.collectionHeader) &&
            Objects.equal(this.roles, that.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.collectionHeader, this.roles);
    }

    /**
     * omitNullValues leaves out a null collectionHeader, which can occur when the object came from
     * JSON without one.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Roles.class)
            .add("collectionHeader", this.collectionHeader)
            .add("roles", this.roles)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Roles copy) {
        return new Builder(copy);
    }

}
