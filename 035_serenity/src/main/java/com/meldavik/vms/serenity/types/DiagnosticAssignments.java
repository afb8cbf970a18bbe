/*
 * Holds a diagnostic-assignments resource: four optional readings (bitrate, data sources and their
 * maxima) on top of the shared resource metadata kept by SerenityResource. Jackson creates
 * instances through the annotated constructor and writes them back through the Optional getters.
 * Builder gathers values step by step, or copies an existing instance, and build() passes them to
 * that same constructor. FieldEnum ties each JSON key to its Java type and getter so generic code
 * can read fields by name, and marks all four read-only.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Diagnostic Assignments Request Type
 */
public class DiagnosticAssignments extends SerenityResource {

    /**
     * Each reading may be null when the server sent no value. No range or sign is checked, so a
     * zero or negative bitrate is stored as given.
     */
    private final Double bitrate;
    private final Integer dataSources;
    private final Double maxBitrate;
    private final Integer maxDataSources;

    /**
     * Wire names of the four fields. They match the literal keys on the constructor and the getter
     * annotations, so renaming only one side would break reading or writing that key.
     */
    public static final class Field {
        public static final String BITRATE = "bitrate";
        public static final String DATA_SOURCES = "data_sources";
        public static final String MAX_BITRATE = "max_bitrate";
        public static final String MAX_DATA_SOURCES = "max_data_sources";
    }

    /**
     * Describes each field to generic code: wire name, declared Java type, getter and access mode.
     * The accessor returns whatever the getter returns, so here it yields an Optional, e.g.
     * Optional.of(2.5) for bitrate, not the bare Double named by the type.
     */
    public enum FieldEnum implements SerenityField<DiagnosticAssignments> {
        BITRATE(Field.BITRATE, Double.class, DiagnosticAssignments::getBitrate, SerenityField.ReadWriteEnum.R),
        DATA_SOURCES(Field.DATA_SOURCES, Integer.class, DiagnosticAssignments::getDataSources, SerenityField.ReadWriteEnum.R),
        MAX_BITRATE(Field.MAX_BITRATE, Double.class, DiagnosticAssignments::getMaxBitrate, SerenityField.ReadWriteEnum.R),
        MAX_DATA_SOURCES(Field.MAX_DATA_SOURCES, Integer.class, DiagnosticAssignments::getMaxDataSources, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DiagnosticAssignments, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name,
                  Class<?> type,
                  Function<DiagnosticAssignments, Object> accessor,
                  SerenityField.ReadWriteEnum rw) {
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

        @Override
        public Function<DiagnosticAssignments, Object> getAccessor() {
            return accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Jackson entry point. Underscore-prefixed keys carry the shared metadata and go to the
     * superclass, and the plain keys fill this type's fields. None of the four readings is
     * required, so a body without them still deserializes with those fields null.
     */
    @JsonCreator
    public DiagnosticAssignments(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("bitrate") Double bitrate,
        @JsonProperty("data_sources") Integer dataSources,
        @JsonProperty("max_bitrate") Double maxBitrate,
        @JsonProperty("max_data_sources") Integer maxDataSources
     ) {

        super(resourceType, lastModified, systemId, links, embedded, limits, trash);


        this.bitrate = bitrate;
        
        this.dataSources = dataSources;
        
        this.maxBitrate = maxBitrate;
        
        this.maxDataSources = maxDataSources;
        
    }

    /**
     * Wraps the stored value so callers test presence instead of null. With NON_EMPTY an absent
     * value is left out of the written JSON rather than sent as null; the other three getters
     * follow the same pattern.
     */
    @JsonProperty(Field.BITRATE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getBitrate() {
        return Optional.ofNullable(bitrate);
    }

    @JsonProperty(Field.DATA_SOURCES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getDataSources() {
        return Optional.ofNullable(dataSources);
    }

    @JsonProperty(Field.MAX_BITRATE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getMaxBitrate() {
        return Optional.ofNullable(maxBitrate);
    }

    @JsonProperty(Field.MAX_DATA_SOURCES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getMaxDataSources() {
        return Optional.ofNullable(maxDataSources);
    }

    /**
     * Mutable staging area. Each setter returns this for chaining, and build() may be called
     * repeatedly, each time making a new instance from the current state.
     */
    public static class Builder {
        /**
         * Defaults the type tag so a fresh builder yields a diagnostic-assignments resource
         * without calling resourceType.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_ASSIGNMENTS;
        private DateTime lastModified;
        private String systemId;
        /**
         * HashMap accepts null keys and values, but build() copies links and limits with
         * ImmutableMap.copyOf, which rejects nulls, so a null entry there fails only at build
         * time.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Double bitrate;
        private Integer dataSources;
        private Double maxBitrate;
        private Integer maxDataSources;

        public Builder() {
        }

        /**
         * Copies every field of an existing instance, unwrapping each absent Optional back to
         * null. Map entries are merged into this builder's own maps, so later edits here leave the
         * original's maps untouched.
         */
        public Builder(DiagnosticAssignments original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.bitrate = original.getBitrate().orElse(null);
            this.dataSources = original.getDataSources().orElse(null);
            this.maxBitrate = original.getMaxBitrate().orElse(null);
            this.maxDataSources = original.getMaxDataSources().orElse(null);
        }

        /**
         * Protected, so only subclasses or same-package code can change the type tag.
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

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Merges rather than replaces: keys not in the argument stay, and keys present in both
         * take the argument's value.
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

        public Builder bitrate(Double bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder dataSources(Integer dataSources) {
            this.dataSources = dataSources;
            return this;
        }

        public Builder maxBitrate(Double maxBitrate) {
            this.maxBitrate = maxBitrate;
            return this;
        }

        public Builder maxDataSources(Integer maxDataSources) {
            this.maxDataSources = maxDataSources;
            return this;
        }

        /**
         * Replaces all links with those in the collection, keyed by relation. If two links share a
         * relation, the later one in iteration order wins, e.g. links to /a then /b under one rel
         * leave only /b. A null collection throws before the clear, so existing links are kept.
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
         * Links and limits are snapshotted into immutable maps here, so later builder changes do
         * not alter those copies in the built instance.
         */
        public DiagnosticAssignments build() {
            return new DiagnosticAssignments(
                this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                this.trash,
                this.bitrate,
                this.dataSources,
                this.maxBitrate,
                this.maxDataSources
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiagnosticAssignments)) {
            return false;
        }

        DiagnosticAssignments that = (DiagnosticAssignments) other;

        // Compares superclass metadata first, then the four readings with null-safe equality, so
        // two instances both lacking bitrate match on it, while 2.5 against null does not.
        return super.equals(that) &&
            Objects.equal(this.bitrate, that.bitrate) &&
            Objects.equal(this.dataSources, that.dataSources) &&
            Objects.equal(this.maxBitrate, that.maxBitrate) &&
            Objects.equal(this.maxDataSources, that.maxDataSources);
    }

    /**
     * Mixes the superclass hash with the same four fields used by equals, so equal instances hash
     * alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            bitrate, dataSources, maxBitrate, maxDataSources
        );
    }

    /**
     * Null readings are skipped, so an instance with only bitrate 2.5 prints that reading and the
     * superclass text.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DiagnosticAssignments.class)
            .add("bitrate", bitrate)
            .add("dataSources", dataSources)
            .add("maxBitrate", maxBitrate)
            .add("maxDataSources", maxDataSources)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DiagnosticAssignments copy) {
        return new Builder(copy);
    }
}
