/*
 * Holds an immutable list of ManualRecording resources and an optional collection header, along
 * with the base resource fields passed to SerenityResource. The @JsonCreator constructor handles
 * JSON input and requires the list, although the list may be empty. Builder gathers recordings in
 * an ArrayList, and at build time it creates a header with totalItems set to the list size when
 * none was given. So built objects always have a header, while deserialized ones have one only if
 * the JSON had collection_header. FieldEnum describes both fields as R.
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

public class ManualRecordings extends SerenityResource {

    /**
     * Keeps recordings in the order given; duplicates are allowed.
     */
    private final ImmutableList<ManualRecording> manualRecordings;
    /**
     * Null when the JSON lacked collection_header; getCollectionHeader wraps it in an Optional.
     */
    private final CollectionHeader collectionHeader;

    public static final class Field {
        public static final String MANUAL_RECORDINGS = "manual_recordings";
        public static final String COLLECTION_HEADER = "collection_header";
    }

    /**
     * MANUAL_RECORDINGS records the raw ImmutableList class, and COLLECTION_HEADER's accessor
     * yields the Optional returned by getCollectionHeader.
     */
    public enum FieldEnum implements SerenityField<ManualRecordings>
    {
        MANUAL_RECORDINGS(Field.MANUAL_RECORDINGS, ImmutableList.class, ManualRecordings::getManualRecordings, ReadWriteEnum.R),
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, ManualRecordings::getCollectionHeader, ReadWriteEnum.R),
        ;

        private String name;
        private Class<?> type;
        private Function<ManualRecordings, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum ( String name, Class<?> type, Function<ManualRecordings, Object> accessor,
                ReadWriteEnum rw ) {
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
        public Function<ManualRecordings, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * A JSON body without manual_recordings fails here; an empty array yields an empty collection.
     */
    @JsonCreator
    public ManualRecordings(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("manual_recordings") ImmutableList<ManualRecording> manualRecordings,
            @JsonProperty("collection_header") CollectionHeader collectionHeader) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Only the list is checked; collectionHeader may be null here, since the default header is
        // filled in only by Builder.build.
        Preconditions.checkNotNull(manualRecordings, "manualRecordings (ImmutableList<ManualRecording>) is a required field");
        this.manualRecordings = manualRecordings;
        this.collectionHeader = collectionHeader;
    }

    @JsonProperty("manual_recordings")
    public ImmutableList<ManualRecording> getManualRecordings() {
        return manualRecordings;
    }

    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    /**
     * Starts with resourceType MANUAL_RECORDINGS, an empty list and no header, so calling build
     * straight away gives an empty collection whose header has totalItems 0.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.MANUAL_RECORDINGS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<ManualRecording> manualRecordings = new ArrayList<>();
        private CollectionHeader collectionHeader;

        public Builder() {
        }

        /**
         * The original header is copied as well, so build keeps it instead of recounting. For
         * example, copying 3 recordings with totalItems 3 and then adding one still gives
         * totalItems 3, unless collectionHeader(null) is called first.
         */
        public Builder(ManualRecordings original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse((DateTime) null);
            this.systemId = original.getSystemId().orElse((String) null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse((Boolean) null);
            this.addManualRecordings(original.getManualRecordings());
            this.collectionHeader = original.getCollectionHeader().orElse((CollectionHeader) null);
        }

        protected Builder resourceType( final ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified( final DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId( final String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder addLinks( final SerenityRelationEnum k, final URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(final SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded( final SerenityRelationEnum k, final SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(final Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(final SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits( final String k, final SerenityResource v) {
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

        public Builder trash( final Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * Appends to the end; adding the same recording twice stores it twice.
         */
        public Builder addManualRecordings( final ManualRecording manualRecordings ) {
            this.manualRecordings.add(manualRecordings);
            return this;
        }

        /**
         * addAll appends in the collection's iteration order; a null collection throws a
         * NullPointerException.
         */
        public Builder addManualRecordings(final Collection<ManualRecording> manualRecordings) {
            this.manualRecordings.addAll(manualRecordings);
            return this;
        }

        /**
         * List.remove(Object) removes only the first element equal under ManualRecording.equals;
         * later duplicates stay.
         */
        public Builder removeManualRecordings(final ManualRecording manualRecordings) {
            this.manualRecordings.remove(manualRecordings);
            return this;
        }

        public Builder clearManualRecordings() {
            this.manualRecordings.clear();
            return this;
        }

        /**
         * Passing null brings back the default header that build computes from the list.
         */
        public Builder collectionHeader( final CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Replaces every link; a null collection fails the check before clear, so the existing
         * links survive. When rels repeat, the later link wins.
         */
        public Builder links(final Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * If no header was set, one is made from the current list, starting at index 0. For
         * example, 3 recordings give totalItems 3 and startIndex 0.
         */
        public ManualRecordings build() {
            // Default collection header creation.
            CollectionHeader collectionHeader = this.collectionHeader;
            // A header set explicitly is used as is, even when its count differs from the list
            // size; the default is computed only when none was set.
            if (collectionHeader == null)
                collectionHeader = CollectionHeader.builder()
                        .totalItems(manualRecordings.size())
                        .startIndex(0)
                        .build();
            // ImmutableList.copyOf throws a NullPointerException if a null recording was added,
            // and ImmutableMap.copyOf does the same for null link or limit entries.
            return new ManualRecordings(resourceType, lastModified, systemId, ImmutableMap.copyOf(links),
                embedded, ImmutableMap.copyOf(limits), trash, ImmutableList.copyOf(manualRecordings),
                collectionHeader);
        }

    }

    /**
     * The header takes part in equality, so two collections holding the same recordings with
     * different headers are unequal; list comparison depends on order.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManualRecordings)) {
            return false;
        }
        ManualRecordings that = (ManualRecordings) other;
        return super.equals(that) &&
            Objects.equal(manualRecordings, that.manualRecordings) &&
            Objects.equal(collectionHeader, that.collectionHeader);
    }

    /**
     * Hashes the same fields that equals compares, starting with the base hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            manualRecordings,
            collectionHeader);
    }

    /**
     * Prints every recording through its own toString, so output grows with the list; a null
     * header is omitted.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ManualRecordings.class)
            .add("manualRecordings", manualRecordings)
            .add("collectionHeader", collectionHeader)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * The header is left unset, so build derives it from the recordings added.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * For copy-and-modify; the header carries over unchanged, as noted on the copying constructor.
     */
    public static Builder builder(final ManualRecordings copy) {
        return new Builder(copy);
    }

}
