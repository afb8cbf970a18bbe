/*
 * Models a read-only collection of Export resources that Jackson reads from JSON or that code
 * assembles through the nested Builder. The file also declares its own relation, Rel.ESTIMATE.
 * Rel.util feeds two deserializers that read _links and _embedded into maps keyed by the
 * SerenityRel interface, so these relations and the shared ones can sit in one map. The creator
 * passes the shared fields to SerenityResource and keeps an optional header and a required list of
 * exports. The Builder gathers mutable values, build() freezes them and derives a header when none
 * was set, and FieldEnum lists the two own fields by JSON name, type, accessor and read-write
 * flag.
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

public class Exports extends SerenityResource {

    /**
     * The relations of the exports collection, besides the shared ones: estimate sizes an export
     * before it is made.
     */
    public enum Rel implements SerenityRel {
        /**
         * toString yields the relation path string. The two getters report ESTIMATE_EXPORT_REQUEST
         * as the resource type and CREATE as the operation for this relation.
         */
        ESTIMATE("/meldavik/rel/estimate", ResourceTypeEnum.ESTIMATE_EXPORT_REQUEST, CrudOperationEnum.CREATE);

        /**
         * Declared after the constants, which Java initializes before the other static fields, so
         * values() already holds ESTIMATE when this runs. It is shared by fromString and both
         * deserializers below, so a constant added to Rel reaches all three.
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
         * Delegates the lookup to the shared util and returns its Optional result unchanged.
         */
        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    /**
     * Reads "_links" by this resource's own relations first, then the shared ones.
     */
    public static class RelDeserializer extends RelsDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * Does for _embedded what RelDeserializer does for _links, using the same Rel.util, so
     * embedded resources and links are keyed by the same relations.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * Null when absent from the JSON or the builder; exposed as an Optional.
     */
    private final CollectionHeader collectionHeader;
    /**
     * Guaranteed non-null by the constructor's check; an empty list is allowed.
     */
    private final ImmutableList<Export> exports;

    /**
     * These names are used by the creator, the getters and FieldEnum, so renaming one changes the
     * JSON property in each of those places.
     */
    public static final class Field {

        public static final String COLLECTION_HEADER = "collection_header";
        public static final String EXPORTS = "exports";
    }

    /**
     * Both fields are read-only (ReadWriteEnum.R). The COLLECTION_HEADER accessor yields an
     * Optional, and the EXPORTS type is the raw ImmutableList class without its element type.
     */
    public enum FieldEnum implements SerenityField<Exports> {

        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Exports::getCollectionHeader,
                ReadWriteEnum.R),
        EXPORTS(Field.EXPORTS, ImmutableList.class, Exports::getExports, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Exports, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<Exports, Object> accessor,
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
        public Function<Exports, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * _links goes through RelDeserializer and _embedded through EmbedRelDeserializer, while the
     * other underscore properties pass straight to SerenityResource. A null exports list, as from
     * JSON without an exports key, fails the check with NullPointerException naming the field. A
     * missing header is kept as null.
     */
    @JsonCreator
    public Exports(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = RelDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
            @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
            @JsonProperty(Field.EXPORTS) ImmutableList<Export> exports) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        this.collectionHeader = collectionHeader;
        Preconditions.checkNotNull(exports, "exports (ImmutableList<Export>) is a required field");
        this.exports = exports;
    }

    /**
     * Builds a new Optional on each call. NON_EMPTY asks Jackson to omit the property when its
     * value counts as empty.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty(Field.EXPORTS)
    public ImmutableList<Export> getExports() {
        return exports;
    }

    /**
     * Accumulates values for one Exports and returns itself from every setter so calls can be
     * chained. Links, limits and the export list are copied into Guava immutable collections at
     * build time, so editing the builder afterwards leaves earlier results unchanged.
     */
    public static class Builder {

        /**
         * Defaults to EXPORTS; the protected setter and the copy constructor are the only ways to
         * change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.EXPORTS;
        private DateTime lastModified;
        private String systemId;
        /**
         * Keyed by the SerenityRel interface, so Rel.ESTIMATE and any other SerenityRel type can
         * be mixed in one map.
         */
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<Export> exports = new ArrayList<>();

        public Builder() {

        }

        /**
         * Every collection starts empty, so the add calls reproduce the original's maps and list
         * exactly, and absent Optionals become null again. Because the header is copied too,
         * build() will not re-derive it: an original with a header of 5 keeps that 5 even after
         * clearExports().
         */
        public Builder(Exports original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addExports(original.getExports());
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

        public Builder addLinks(SerenityRel k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * The wildcard accepts maps keyed by a narrower type, such as Map<Rel, URI>. On equal keys
         * the argument's URI replaces the current one.
         */
        public Builder addLinks(Map<? extends SerenityRel, URI> links) {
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

        /**
         * Accepts maps with narrower key and value types, such as Map<Rel, Export>. Entries for
         * keys that already exist are overwritten.
         */
        public Builder addEmbedded(Map<? extends SerenityRel, ? extends SerenityResource> embedded) {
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
         * One resource per name; putting a name again replaces the earlier value. Null names or
         * values are rejected only in build().
         */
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
         * Appends even if an equal Export is already present. Order is kept in the built list, and
         * a null element fails in build().
         */
        public Builder addExports(Export exports) {
            this.exports.add(exports);
            return this;
        }

        public Builder addExports(Collection<Export> exports) {
            this.exports.addAll(exports);
            return this;
        }

        /**
         * Only the first equal element is removed; if none is equal, the list is left as it was.
         */
        public Builder removeExports(Export exports) {
            this.exports.remove(exports);
            return this;
        }

        public Builder clearExports() {
            this.exports.clear();
            return this;
        }

        /**
         * Clears all existing links first and then stores each SerenityLink by its rel, so a later
         * link with the same rel replaces an earlier one. A null collection throws before the
         * clear, leaving the links intact.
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
         * When no header was set, it is derived from the current list: for example 5 exports give
         * totalItems 5 and startIndex 0.
         */
        public Exports build() {
            // Reads into a local so a derived header stays off the builder. A header set
            // explicitly is used as given, even when it disagrees: a header with totalItems 10
            // alongside 2 added exports stays at 10.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder().totalItems(exports.size()).startIndex(0).build();
            }
            // Guava's copyOf methods throw NullPointerException on any null key, value or element,
            // so bad entries added earlier fail at this point.
            return new Exports(resourceType, lastModified, systemId, ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits), trash, collectionHeader,
                    ImmutableList.copyOf(exports));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // An instanceof check, so a subclass instance may compare equal. The shared resource
        // fields are left to super.equals.
        if (!(other instanceof Exports)) {
            return false;
        }

        Exports that = (Exports) other;

        return super.equals(that)
                && Objects.equal(this.collectionHeader, that.collectionHeader)
                && Objects.equal(this.exports, that.exports);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps equal objects' hashes equal.
        return Objects.hashCode(super.hashCode(), collectionHeader, exports);
    }

    @Override
    public String toString() {
        // A null collectionHeader is left out of the text because of omitNullValues.
        return MoreObjects.toStringHelper(Exports.class)
                .add("collectionHeader", collectionHeader)
                .add("exports", exports)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Prefills a builder from copy, so one field can be changed without restating the rest.
     */
    public static Builder builder(Exports copy) {
        return new Builder(copy);
    }
}
