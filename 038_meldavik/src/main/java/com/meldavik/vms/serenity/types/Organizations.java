/*
 * Organizations is a resource holding a required list of Organization items and an optional
 * collection header, on top of the shared resource state (type, timestamps, ids, links, embedded
 * resources, limits, trash flag) that it passes to SerenityResource. Jackson builds instances
 * through the annotated constructor, and the Rel deserializers turn relation strings in "_links"
 * and "_embedded" into Rel keys through Rel.util. Code can also build or copy instances with the
 * mutable Builder, which holds plain maps and a list and turns them into immutable ones in
 * build(). FieldEnum exposes both fields by name, type and accessor, and getItems lets generic
 * collection code reach the list.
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

public class Organizations extends SerenityResource implements SerenityCollection{
    /**
     * These strings are the JSON property names for the constructor, the getters and FieldEnum, so
     * changing one changes the wire format in all of those places.
     */
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String ORGANIZATIONS = "organizations";
    }

    /**
     * Each constant pairs a JSON name with a declared type, an accessor over an instance and a
     * read/write flag; both fields are marked R.
     */
    public enum FieldEnum implements SerenityField<Organizations> {
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, o -> o.getCollectionHeader(), ReadWriteEnum.R),
        ORGANIZATIONS(Field.ORGANIZATIONS, ImmutableList.class, o -> o.getOrganizations(), ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Organizations, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Organizations, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Organizations, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    public enum Rel implements SerenityRel {
        /**
         * The only relation: a rel path string that points at a NEW_ORGANIZATION resource with a
         * CREATE operation.
         */
        ADD_ORGANIZATION("/meldavik/rel/add_organization", ResourceTypeEnum.NEW_ORGANIZATION, CrudOperationEnum.CREATE);

        /**
         * This is declared after the constants, so getEnumConstants already sees them; fromString
         * and both deserializers share this one lookup table.
         */
        private static final EnumUtil<Rel> util = new EnumUtil<>(Rel.class.getEnumConstants());

        private String rel;
        private ResourceTypeEnum relType;

        private CrudOperationEnum crud;

        private Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        /**
         * Printing or concatenating a Rel gives the rel path, not the constant name.
         */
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
         * The lookup is delegated to util, and the result comes back as an Optional rather than a
         * thrown exception.
         */
        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    /**
     * The constructor uses this for "_links", so relation keys are resolved through Rel.util.
     */
    public static class RelDeserializer extends RelsDeserializer<Rel> {

        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * The constructor uses this for "_embedded", with the same Rel lookup as the links
     * deserializer.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {

        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * This may be null; getCollectionHeader wraps it in an Optional.
     */
    private final CollectionHeader collectionHeader;
    /**
     * This is never null once construction succeeds, because the constructor checks it.
     */
    private final ImmutableList<Organization> organizations;

    /**
     * The underscore-prefixed properties go unchanged to the superclass; only the last two belong
     * to this type.
     */
    @JsonCreator
    public Organizations(@JsonProperty("_type") ResourceTypeEnum resourceType,
                         @JsonProperty("_last_modified") DateTime lastModified,
                         @JsonProperty("_system_id") String systemId,
                         @JsonProperty("_tenant_id") String tenantId,
                         @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
                         @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
                         @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                         @JsonProperty("_trash") Boolean trash,
                         @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
                         @JsonProperty(Field.ORGANIZATIONS) ImmutableList<Organization> organizations) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        // A JSON body or builder call without organizations fails here with a NullPointerException
        // and this message, while a missing header is allowed.
        this.organizations = Preconditions.checkNotNull(organizations, "organizations (ImmutableList<Organization>) is a required field");
    }

    /**
     * With NON_EMPTY, Jackson leaves out the header property when it has no content.
     */
    @Override
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty(Field.ORGANIZATIONS)
    public ImmutableList<Organization> getOrganizations() {
        return organizations;
    }

    /**
     * The builder starts with type ORGANIZATIONS and empty, mutable collections, so add calls work
     * before any setter.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.ORGANIZATIONS;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<Organization> organizations = new ArrayList<>();

        public Builder() {
        }
        /**
         * The builder copies into its own HashMaps and ArrayList, so later add or remove calls
         * change only the builder, and absent Optionals become null.
         */
        public Builder(Organizations original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            // The header is kept as it is, so adding organizations afterwards does not update its
            // totalItems; build() makes a default only when this is null.
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addOrganizations(original.getOrganizations());
        }

        /**
         * This is protected, so only subclasses or same-package code can change the resource type.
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
        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }
        /**
         * Map.put replaces any URI already stored under the same relation.
         */
        public Builder addLinks(SerenityRel key, URI value) {
            links.put(key, value);
            return this;
        }
        public Builder addLinks(Map<SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;
        }
        /**
         * This removes the entry keyed by the given relation; an absent key is a no-op.
         */
        public Builder removeLinks(SerenityRel links) {
            this.links.remove(links);
            return this;
        }
        public Builder clearLinks() {
            this.links.clear();
            return this;
        }
        public Builder addEmbedded(SerenityRel key, SerenityResource value) {
            embedded.put(key, value);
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
        /**
         * Limits are keyed by plain strings rather than Rel values.
         */
        public Builder addLimits(String key, SerenityResource value) {
            limits.put(key, value);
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
         * The list keeps duplicates: adding the same organization twice leaves two entries and
         * counts twice in a default header.
         */
        public Builder addOrganizations(Organization organizations) {
            this.organizations.add(organizations);
            return this;
        }
        public Builder addOrganizations(Collection<Organization> organizations) {
            this.organizations.addAll(organizations);
            return this;
        }
        /**
         * List.remove(Object) drops only the first equal entry.
         */
        public Builder removeOrganizations(Organization organizations) {
            this.organizations.remove(organizations);
            return this;
        }
        public Builder clearOrganizations() {
            this.organizations.clear();
            return this;
        }
        /**
         * Unlike addLinks, this replaces every existing link; if two links share a rel, the later
         * one in iteration order wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Example: with no header set and 3 organizations added, the header becomes totalItems 3
         * and startIndex 0. The Guava copyOf calls throw NullPointerException on a null map key or
         * value, or on a null list element.
         */
        public Organizations build() {
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder().totalItems(organizations.size()).startIndex(0).build();
            }
            return new Organizations(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits),
                        trash, collectionHeader, ImmutableList.copyOf(organizations));
        }
    }

    /**
     * Using instanceof rather than a class check lets subclass instances be compared, and the
     * shared resource state is compared first through super.equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Organizations)) {
            return false;
        }
        Organizations that = (Organizations) other;
        return super.equals(that) &&
                Objects.equal(this.collectionHeader, that.collectionHeader) &&
                Objects.equal(this.organizations, that.organizations);
    }

    /**
     * This hashes the same fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), collectionHeader, organizations);
    }

    /**
     * omitNullValues leaves out a null header, so only fields that are set appear in the output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Organizations.class)
            .add("collectionHeader", collectionHeader)
            .add("organizations", organizations)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }
    /**
     * This is the same as new Builder(copy): the instance's state is loaded into a new mutable
     * builder.
     */
    public static Builder builder(Organizations copy) {
        return new Builder(copy);
    }
    /**
     * This narrows the superclass lookup to this type's Rel, so callers cannot pass a relation
     * from another resource.
     */
    public Optional<URI> getLinkUri(Rel rel) {
        return getRelLink(rel);
    }
    /**
     * Map.get gives null both when the key is missing and when it maps to null; use hasEmbedded to
     * tell those apart.
     */
    public SerenityResource getEmbedded(Rel rel) {
        return embedded.get(rel);
    }
    public boolean hasEmbedded(Rel rel) {
        return embedded.containsKey(rel);
    }

    /**
     * This returns the same list as getOrganizations, for code that handles any
     * SerenityCollection.
     */
    @Override
    public ImmutableList<Organization> getItems() {
        return organizations;
    }
}
