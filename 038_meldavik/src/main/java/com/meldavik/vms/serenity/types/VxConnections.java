/*
 * Immutable collection resource that holds an ordered list of VxConnection items and an optional
 * CollectionHeader, and advertises one link relation, ADD_CONNECTION. Jackson builds it through
 * the annotated constructor, resolving `_links` and `_embedded` keys with this class's own Rel
 * enum. The Builder appends connections to an ArrayList. When no header was set, build creates one
 * from the list size, then freezes the list with ImmutableList.copyOf. getItems and getConnections
 * return the same list, which is how it serves as a SerenityCollection.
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

public class VxConnections extends SerenityResource implements SerenityCollection {

    /**
     * Unlike VxConnectionRequest, which uses BaseRel, these deserializers resolve relation keys
     * against this class's Rel, so only its constants are recognised as keys.
     */
    public static class RelDeserializer extends RelsDeserializer<Rel> {

        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }

    }

    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {

        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }

    }

    public static final class Field {

        public static final String COLLECTION_HEADER = "collection_header";
        public static final String CONNECTIONS = "connections";

    }

    /**
     * COLLECTION_HEADER's accessor yields the Optional returned by getCollectionHeader, not a bare
     * CollectionHeader. CONNECTIONS is typed as the raw ImmutableList.class, with no element type
     * recorded.
     */
    public enum FieldEnum implements SerenityField<VxConnections> {

        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, VxConnections::getCollectionHeader, ReadWriteEnum.R),
        CONNECTIONS(Field.CONNECTIONS, ImmutableList.class, VxConnections::getConnections, ReadWriteEnum.R),
        ;

        private String name;
        private Class<?> type;
        private Function<VxConnections, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<VxConnections, Object> accessor, ReadWriteEnum rw) {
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
        public Function<VxConnections, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    /**
     * Relation keys for this collection. ADD_CONNECTION names a CREATE operation whose relation
     * resource type is RESOURCE_STRING.
     */
    public enum Rel implements SerenityRel {

        ADD_CONNECTION("/meldavik/rel/add_connection", ResourceTypeEnum.RESOURCE_STRING, CrudOperationEnum.CREATE),
        ;

        /**
         * Built from values() when the enum is initialised, and used by fromString and both
         * deserializers for lookups.
         */
        private static final EnumUtil<Rel> util = new EnumUtil<>(Rel.values());

        private String rel;
        private ResourceTypeEnum relType;
        private CrudOperationEnum crud;

        private Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        /**
         * Returns the rel path, such as "/meldavik/rel/add_connection", not the constant name.
         */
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

        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }

    }

    private final CollectionHeader collectionHeader;

    private final ImmutableList<VxConnection> connections;

    /**
     * collectionHeader may be null and stays null here; only the Builder supplies a default. A
     * null connections list is rejected with a NullPointerException.
     */
    @JsonCreator
    public VxConnections(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
        @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
        @JsonProperty(Field.CONNECTIONS) ImmutableList<VxConnection> connections) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        this.connections = Preconditions.checkNotNull(connections, "connections (ImmutableList<VxConnection>) is a required field");
    }

    /**
     * Wraps the nullable field. NON_EMPTY asks Jackson to leave the property out when the value
     * counts as empty.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Override
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty(Field.CONNECTIONS)
    public ImmutableList<VxConnection> getConnections() {
        return connections;
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.VX_CONNECTIONS;

        private DateTime lastModified;

        private String systemId;

        private String tenantId;

        private Map<SerenityRel, URI> links = new HashMap<>();

        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private CollectionHeader collectionHeader;

        /**
         * An ArrayList keeps insertion order and duplicates, so the same connection added twice
         * appears twice and is counted twice in a synthesized header.
         */
        private List<VxConnection> connections = new ArrayList<>();

        public Builder() {
        }

        /**
         * The original's header is copied along with its connections. After this, adding
         * connections leaves totalItems at the old count, because build synthesizes a header only
         * when the field is null. Call collectionHeader(null) to have it recomputed.
         */
        public Builder(VxConnections original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addConnections(original.getConnections());
        }
        /**
         * Protected, so only subclasses and this package can change the type away from
         * VX_CONNECTIONS.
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
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }
        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }
        public Builder addConnections(VxConnection connections) {
            this.connections.add(connections);
            return this;

        }
        /**
         * Appends in the collection's iteration order after any connections already present.
         */
        public Builder addConnections(Collection<VxConnection> connections) {
            this.connections.addAll(connections);
            return this;

        }
        /**
         * List.remove(Object) drops only the first element equal to the argument. Any other
         * duplicates remain.
         */
        public Builder removeConnections(VxConnection connections) {
            this.connections.remove(connections);
            return this;
        }
        public Builder clearConnections() {
            this.connections.clear();
            return this;
        }
        /**
         * Clears existing links before adding each rel→href pair, so the result holds only these
         * links. Duplicate rels keep the last href.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * When no header was supplied, build synthesizes one from the current list. With 3
         * connections the header records totalItems 3 and startIndex 0.
         */
        public VxConnections build() {
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder()
                    .totalItems(this.connections.size())
                    .startIndex(0)
                    .build();
            }
            // ImmutableList.copyOf and ImmutableMap.copyOf throw on null elements, keys or values,
            // so a null connection added earlier fails here rather than when it was added.
            return new VxConnections(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(connections));
        }

    }

    /**
     * Two collections with identical connections but different headers, for example different
     * startIndex values, are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VxConnections)) {
            return false;
        }
        VxConnections that = (VxConnections) other;
        return super.equals(that) &&
            Objects.equal(this.collectionHeader, that.collectionHeader) &&
            Objects.equal(this.connections, that.connections);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), collectionHeader, connections);
    }

    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(VxConnections.class)
            .add("collectionHeader", collectionHeader)
            .add("connections", connections)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(VxConnections copy) {
        return new Builder(copy);
    }

    /**
     * Narrows the inherited getRelLink lookup to this class's Rel keys.
     */
    public Optional<URI> getLinkUri(Rel rel) {
        return getRelLink(rel);
    }

    /**
     * Returns the embedded entry directly rather than as an Optional. Use hasEmbedded to tell
     * whether rel is present.
     */
    public SerenityResource getEmbedded(Rel rel) {
        return embedded.get(rel);
    }

    public boolean hasEmbedded(Rel rel) {
        return embedded.containsKey(rel);
    }

    /**
     * Same instance as getConnections(), so callers using the SerenityCollection view see exactly
     * the same list.
     */
    @Override
    public ImmutableList<VxConnection> getItems() {
        return connections;
    }

}
