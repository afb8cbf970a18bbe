/*
 * Models a read-only collection resource that lists export players; Jackson builds it from JSON,
 * and code can build it through the nested Builder. The annotated constructor hands the shared
 * resource fields to SerenityResource and keeps its own two: an optional collection header and a
 * required list of ExportPlayer values. The Builder gathers values in mutable maps and a list, and
 * build() turns them into the immutable forms the constructor takes, filling in a header when none
 * was given. FieldEnum describes each own field by JSON name, declared type, accessor and
 * read-write flag, for code that handles fields generically.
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

public class ExportPlayers extends SerenityResource {

    /**
     * Null when neither the JSON nor the builder supplied one; callers read it as an Optional
     * through getCollectionHeader.
     */
    private final CollectionHeader collectionHeader;
    /**
     * Never null after construction, because the constructor rejects null, but it may be empty.
     */
    private final ImmutableList<ExportPlayer> exportPlayers;

    /**
     * These names are used by the creator, the getters and FieldEnum alike, so changing one here
     * changes the JSON property name in all three places.
     */
    public static final class Field {

        public static final String COLLECTION_HEADER = "collection_header";
        public static final String EXPORT_PLAYERS = "export_players";
    }

    /**
     * Both constants are marked ReadWriteEnum.R. The COLLECTION_HEADER accessor returns the
     * Optional from getCollectionHeader rather than a bare CollectionHeader. EXPORT_PLAYERS
     * records only the raw ImmutableList class, so the element type is not available from getType.
     */
    public enum FieldEnum implements SerenityField<ExportPlayers> {

        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, ExportPlayers::getCollectionHeader,
                ReadWriteEnum.R),
        EXPORT_PLAYERS(Field.EXPORT_PLAYERS, ImmutableList.class, ExportPlayers::getExportPlayers, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<ExportPlayers, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<ExportPlayers, Object> accessor,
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
        public Function<ExportPlayers, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Jackson binds each argument by the property name in its annotation. The underscore-prefixed
     * ones belong to SerenityResource, and _links is read through LinksDeserializer. A null
     * exportPlayers, such as JSON without an export_players key, makes the check throw
     * NullPointerException with the given message. A missing header is just stored as null.
     */
    @JsonCreator
    public ExportPlayers(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
            @JsonProperty(Field.EXPORT_PLAYERS) ImmutableList<ExportPlayer> exportPlayers) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        this.collectionHeader = collectionHeader;
        Preconditions.checkNotNull(exportPlayers, "exportPlayers (ImmutableList<ExportPlayer>) is a required field");
        this.exportPlayers = exportPlayers;
    }

    /**
     * Wraps the nullable field on each call. NON_EMPTY asks Jackson to leave the property out of
     * the output when its value counts as empty.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty(Field.EXPORT_PLAYERS)
    public ImmutableList<ExportPlayer> getExportPlayers() {
        return exportPlayers;
    }

    /**
     * Collects values for one ExportPlayers and returns itself from each setter so calls can be
     * chained. build() snapshots links, limits and the player list with Guava copies, so later
     * edits to the builder do not reach an object that has already been built.
     */
    public static class Builder {

        /**
         * Defaults to EXPORT_PLAYERS; only the protected setter or the copy constructor changes
         * it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.EXPORT_PLAYERS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<ExportPlayer> exportPlayers = new ArrayList<>();

        public Builder() {

        }

        /**
         * The collections start empty, so the add calls leave exact copies of the original's maps
         * and list. Absent Optionals turn back into null. The header is copied as well, so it
         * stays fixed: if the original's header says 3 and one player is then added, build() still
         * uses the header that says 3 instead of deriving 4.
         */
        public Builder(ExportPlayers original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addExportPlayers(original.getExportPlayers());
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

        /**
         * An existing key gets its URI replaced. A null URI is accepted here, but it makes
         * ImmutableMap.copyOf in build() throw NullPointerException.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Merges into the current links; when a key is in both maps, the argument's URI wins.
         */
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

        /**
         * Same rules as links: one value per key, and a null key or value is only rejected later,
         * in build().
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
         * Duplicates are kept and insertion order is preserved into the built list. A null element
         * fails in build().
         */
        public Builder addExportPlayers(ExportPlayer exportPlayers) {
            this.exportPlayers.add(exportPlayers);
            return this;
        }

        public Builder addExportPlayers(Collection<ExportPlayer> exportPlayers) {
            this.exportPlayers.addAll(exportPlayers);
            return this;
        }

        /**
         * List.remove drops only the first element equal to the argument; if no element is equal,
         * nothing changes.
         */
        public Builder removeExportPlayers(ExportPlayer exportPlayers) {
            this.exportPlayers.remove(exportPlayers);
            return this;
        }

        public Builder clearExportPlayers() {
            this.exportPlayers.clear();
            return this;
        }

        /**
         * Replaces the links rather than merging them. The map is cleared and each SerenityLink is
         * stored under its rel, so when two links share a rel the later one wins. A null
         * collection fails the check before anything is cleared.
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
         * When no header was set, one is derived from the current list: for example 3 players give
         * totalItems 3 and startIndex 0.
         */
        public ExportPlayers build() {
            // Uses a local copy so the derived header is never stored on the builder. Calling
            // build() again after adding players therefore derives a new total.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder().totalItems(exportPlayers.size()).startIndex(0).build();
            }
            // ImmutableMap.copyOf and ImmutableList.copyOf throw NullPointerException on null
            // keys, values or elements, so bad entries surface here.
            return new ExportPlayers(resourceType, lastModified, systemId, ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits), trash, collectionHeader,
                    ImmutableList.copyOf(exportPlayers));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // An instanceof test rather than a class comparison, so an instance of a subclass can
        // compare equal. super.equals covers the shared resource fields.
        if (!(other instanceof ExportPlayers)) {
            return false;
        }

        ExportPlayers that = (ExportPlayers) other;

        return super.equals(that)
                && Objects.equal(this.collectionHeader, that.collectionHeader)
                && Objects.equal(this.exportPlayers, that.exportPlayers);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so objects that are equal also hash alike.
        return Objects.hashCode(super.hashCode(), collectionHeader, exportPlayers);
    }

    @Override
    public String toString() {
        // omitNullValues drops a null collectionHeader from the text.
        return MoreObjects.toStringHelper(ExportPlayers.class)
                .add("collectionHeader", collectionHeader)
                .add("exportPlayers", exportPlayers)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder prefilled from copy, for making a changed version of an existing resource.
     */
    public static Builder builder(ExportPlayers copy) {
        return new Builder(copy);
    }
}
