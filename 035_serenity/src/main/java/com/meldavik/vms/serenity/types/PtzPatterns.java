/*
 * Holds a required list of PtzPattern entries and an optional collection header, on top of the
 * base fields that SerenityResource keeps. Jackson builds instances through the annotated
 * constructor and writes them through the annotated getters, and both use the property names
 * declared in Field. FieldEnum lets generic code read each property by name through a getter
 * reference. The Builder gathers values in mutable maps and a list. Its build step copies them
 * into the constructor's collection types and, when no header was set, derives one from the list
 * size.
 */
package com.meldavik.vms.serenity.types;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.meldavik.vms.serenity.SerenityField.ReadWriteEnum.R;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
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

public class PtzPatterns extends SerenityResource {

    /**
     * These property names are shared by the constructor annotations, the getter annotations and
     * FieldEnum, so changing one here changes the JSON name in all three places.
     */
    public static final class Field {

        public static final String COLLECTION_HEADER = "collection_header";
        public static final String PTZ_PATTERNS = "ptz_patterns";
    }

    /**
     * Each constant ties a property name to a declared type, a getter reference and the R flag.
     * PTZ_PATTERNS reports the raw ImmutableList class, so the PtzPattern element type is not
     * carried. The COLLECTION_HEADER accessor returns an Optional, so applying it yields the
     * wrapper rather than the header itself.
     */
    public enum FieldEnum implements SerenityField<PtzPatterns> {
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, PtzPatterns::getCollectionHeader, R),
        PTZ_PATTERNS(Field.PTZ_PATTERNS, ImmutableList.class, PtzPatterns::getPtzPatterns, R);

        private String name;
        private Class<?> type;
        private Function<PtzPatterns, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<PtzPatterns, Object> accessor, ReadWriteEnum rw) {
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
        public Function<PtzPatterns, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Null when neither the JSON nor the caller supplied a header; getCollectionHeader turns that
     * into an empty Optional.
     */
    private final CollectionHeader collectionHeader;
    /**
     * Never null, because the constructor rejects null, but it may be an empty list.
     */
    private final ImmutableList<PtzPattern> ptzPatterns;

    /**
     * Jackson passes null for any named property that is absent from the input, and the links
     * value is read through LinksDeserializer.
     */
    @JsonCreator
    public PtzPatterns(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
            @JsonProperty(Field.PTZ_PATTERNS) ImmutableList<PtzPattern> ptzPatterns) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        // A missing ptz_patterns property makes checkNotNull throw a NullPointerException with
        // this message, so deserialization of such JSON fails.
        this.ptzPatterns = checkNotNull(ptzPatterns, "ptzPatterns (ImmutableList<PtzPattern>) is a required field");
    }

    /**
     * NON_EMPTY asks Jackson to leave out an empty value, so an absent header is not written.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    /**
     * Without NON_EMPTY, the list is written even when it holds no patterns.
     */
    @JsonProperty(Field.PTZ_PATTERNS)
    public ImmutableList<PtzPattern> getPtzPatterns() {
        return ptzPatterns;
    }

    /**
     * The resource type starts as PTZ_PATTERNS, and the maps and list start empty, so add and
     * remove calls work before anything is set.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.PTZ_PATTERNS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links;
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<PtzPattern> ptzPatterns;

        public Builder() {

            links = new HashMap<>();
            embedded = new HashMap<>();
            limits = new HashMap<>();
            ptzPatterns = new ArrayList<>();
        }

        /**
         * this() must run first so that the maps and list exist before the add calls fill them.
         * Entries are copied in, so later builder edits leave the original's collections
         * untouched.
         */
        public Builder(PtzPatterns original) {
            this();
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            // Because the original's header is copied, build keeps it rather than deriving a new
            // one. For example, if the original has 3 patterns and a header with totalItems 3,
            // adding a fourth still yields totalItems 3 unless collectionHeader(null) is called
            // first.
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addPtzPatterns(original.getPtzPatterns());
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
         * put replaces any URI already stored for the same relation.
         */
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
         * The list accepts duplicates, so adding the same pattern twice keeps both copies in
         * order.
         */
        public Builder addPtzPatterns(PtzPattern ptzPatterns) {
            this.ptzPatterns.add(ptzPatterns);
            return this;
        }

        public Builder addPtzPatterns(Collection<PtzPattern> ptzPatterns) {
            this.ptzPatterns.addAll(ptzPatterns);
            return this;
        }

        /**
         * List.remove(Object) drops only the first equal occurrence.
         */
        public Builder removePtzPatterns(PtzPattern ptzPatterns) {
            this.ptzPatterns.remove(ptzPatterns);
            return this;
        }

        public Builder clearPtzPatterns() {
            this.ptzPatterns.clear();
            return this;
        }

        /**
         * Replaces every existing link with the given ones. When two links share a rel, the later
         * href wins. A null collection fails at checkNotNull.
         */
        public Builder links(Collection<SerenityLink> links) {
            checkNotNull(links);
            this.links.clear();
            links.forEach(l -> {
                URI uri = this.links.put(l.getRel(), l.getHref());
            });
            return this;
        }

        /**
         * Without an explicit header, build derives one that describes the whole list from the
         * start. For example, three patterns give totalItems 3 and startIndex 0.
         */
        public PtzPatterns build() {
            // A local copy is used so the builder field stays null, which lets a later build
            // derive a fresh header from the list at that time.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder().totalItems(ptzPatterns.size()).startIndex(0).build();
            }
            // ImmutableMap.copyOf and ImmutableList.copyOf throw NullPointerException on null
            // entries, so a null pattern or link added earlier only fails here.
            return new PtzPatterns(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(ptzPatterns));
        }
    }

    /**
     * The check is instanceof rather than an exact class match, so equality is decided by the base
     * fields, the header and the patterns. List equality depends on order, so the same patterns in
     * a different order are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof PtzPatterns)) {
            return false;
        }

        PtzPatterns that = (PtzPatterns) other;

        return super.equals(that)
            && Objects.equal(this.collectionHeader, that.collectionHeader)
            && Objects.equal(this.ptzPatterns, that.ptzPatterns);
    }

    /**
     * Hashes the same fields that equals compares, so equal objects get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
            collectionHeader, ptzPatterns);
    }

    /**
     * omitNullValues drops a null header from the output, and the base fields appear nested under
     * "super".
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PtzPatterns.class)
            .add("collectionHeader", collectionHeader)
            .add("ptzPatterns", ptzPatterns)
            .add("super", super.toString())
        .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PtzPatterns copy) {
        return new Builder(copy);
    }
}
