/*
 * Models a PTZ preset resource that adds one optional integer index to the common resource fields
 * kept by SerenityResource. Jackson creates instances through the annotated constructor and
 * serializes them through the annotated getter. Code creates them through the nested Builder,
 * whose build method calls that same constructor. FieldEnum describes the index as SerenityField
 * metadata: its JSON name, type, accessor and access flag. The index field is final, so changing a
 * preset means builder(copy), setting new values, then build.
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
 * Equality, hashing and toString each extend the superclass result with the index, so two presets
 * match only when both the shared resource fields and the index match.
 */
public class NewPtzPreset extends SerenityResource {
    /** Index number for this PTZ Preset. */
    private final Integer index;

    /**
     * Field names for NewPtzPreset.
     */
    public static final class Field {
        /** Index number for this PTZ Preset. */
        public static final String INDEX = "index";
    }

    /**
     * Each constant pairs a JSON property name with a Java type, a getter reference and a
     * ReadWriteEnum flag; INDEX points at getIndex, so its accessor yields an Optional that is
     * empty when no index was set.
     */
    public enum FieldEnum implements SerenityField<NewPtzPreset> {
        /** Index number for this PTZ Preset. */
        INDEX("index", Integer.class, NewPtzPreset::getIndex, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewPtzPreset, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewPtzPreset, Object> accessor, ReadWriteEnum rw) {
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
        public Function<NewPtzPreset, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * NewPtzPreset constructor.
     */
    @JsonCreator
    public NewPtzPreset(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.INDEX) Integer index) {
        // The superclass constructor has to run first; the index is then stored as given, and null
        // is accepted and stands for an absent index.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.index = index;
    }

    /**
     * Returns the index number for this PTZ Preset.
     */
    @JsonProperty(Field.INDEX)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getIndex() {
        // Wrapping at read time keeps the field nullable for the constructor and Builder while
        // callers see an Optional; with NON_EMPTY above, an empty result lets Jackson leave the
        // index out of the output.
        return Optional.ofNullable(this.index);
    }

    /**
     * Builds a NewPtzPreset.
     */
    public static class Builder {

        /**
         * Defaults to NEW_PTZ_PRESET so a plain builder() produces the right _type; only the
         * protected resourceType setter changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_PTZ_PRESET;
        private DateTime lastModified;
        private String systemId;
        /**
         * Links, embedded resources and limits collect in mutable maps until build; the add
         * methods merge entries, and a repeated key replaces the earlier value.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer index;

        public Builder() {
            // do-nothing
        }

        /**
         * Copies every field of an existing preset, unwrapping the Optional getters back to
         * nullable values, so calling build on an unchanged builder gives a preset equal to the
         * original.
         */
        public Builder(NewPtzPreset original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.index = original.getIndex().orElse(null);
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

        public Builder index(Integer index) {
            this.index = index;
            return this;
        }

        /**
         * Replaces all current links rather than merging: the map is cleared, then each link is
         * put under its rel, so if two links share a rel the later one in iteration order wins. A
         * null collection fails at checkNotNull before anything is cleared.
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
         * ImmutableMap.copyOf snapshots links and limits, so later builder calls do not change
         * them on the built preset, and it throws NullPointerException if any key or value is
         * null. The same builder can be used to build further presets.
         */
        public NewPtzPreset build() {
            return new NewPtzPreset(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, index);
        }
    }

    /**
     * Implements the equality contract for NewPtzPreset.
     */
    @Override
    public boolean equals(Object other) {

        // Self check
        if (this == other) {
            return true;
        }

        // Instance of check
        if (!(other instanceof NewPtzPreset)) {
            return false;
        }

        // Typecast
        NewPtzPreset that = (NewPtzPreset) other;

        // Equality of the fields
        boolean result = true;
        // The superclass fields are compared first and && short-circuits, so the index is compared
        // only when they match; Objects.equal treats two null indexes as equal.
        result = result && super.equals(that);
        result = result && Objects.equal(this.index, that.index);

        return result;
    }

    /**
     * Implements the hash code contract for this class.
     */
    @Override
    public int hashCode() {

        // Combines the superclass hash with the index, the same fields equals uses, so equal
        // presets hash alike.
        return Objects.hashCode(super.hashCode(), index);
    }

    /**
     * Overrides the toString method.
     */
    @Override
    public String toString() {

        // omitNullValues drops the index entry when it is null; the superclass string appears
        // nested under the label super.
        return MoreObjects.toStringHelper(NewPtzPreset.class)
                .add(Field.INDEX, index)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewPtzPreset copy) {
        return new Builder(copy);
    }
}
