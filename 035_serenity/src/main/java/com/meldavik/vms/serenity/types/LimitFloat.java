/*
 * Holds one floating-point limit resource: a required field name plus an optional default, upper
 * bound and lower bound, all as nullable Doubles. Jackson creates instances through the annotated
 * constructor and serializes them through the Optional getters, while SerenityResource takes the
 * shared type, timestamp, id, link, embedded, limit and trash values. The nested Builder gathers
 * values in mutable form and hands them all to that same constructor in build(), so the
 * required-field check runs on every creation path. The Field constants and FieldEnum entries
 * expose the four JSON names and their getters for lookup by name.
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

/** A Limit resource of type float */
public class LimitFloat extends SerenityResource {

    /**
     * Null when absent from the JSON; getDefaultValue wraps it in an Optional.
     */
    private final Double defaultValue;
    private final String fieldName;
    /**
     * max and min are each nullable on their own; nothing here checks that min is at most max or
     * that the default lies between them, so min 5.0 with max 1.0 is accepted.
     */
    private final Double max;
    private final Double min;

    /**
     * The single construction path for both JSON parsing and Builder.build.
     */
    @JsonCreator
    public LimitFloat(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("default_value") Double defaultValue,
            @JsonProperty("field_name") String fieldName,
            @JsonProperty("max") Double max,
            @JsonProperty("min") Double min) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.defaultValue = defaultValue;
        // A null fieldName throws a NullPointerException with this message, so no LimitFloat
        // exists without a field name.
        Preconditions.checkNotNull(fieldName, "fieldName (String) is a required field");
        this.fieldName = fieldName;
        this.max = max;
        this.min = min;
    }

    /**
     * With NON_EMPTY, an empty Optional is left out of the written JSON rather than written as
     * null.
     */
    @JsonProperty("default_value")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getDefaultValue() {
        return Optional.ofNullable(defaultValue);
    }

    @JsonProperty("field_name")
    public String getFieldName() {
        return fieldName;
    }

    @JsonProperty("max")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getMax() {
        return Optional.ofNullable(max);
    }

    @JsonProperty("min")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getMin() {
        return Optional.ofNullable(min);
    }

    /**
     * Collects values without validating them; the fieldName check happens only when build() calls
     * the constructor.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        /**
         * Maps start empty rather than null, so map editing methods can be called straight away.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Double defaultValue;
        private String fieldName;
        private Double max;
        private Double min;

        /**
         * Default builder constructor - initializes resource type to LIMIT_FLOAT.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.LIMIT_FLOAT;
        }

        /**
         * Copy builder constructor.
         * @param original the original instance to copy.
         */
        public Builder(LimitFloat original) {
            // Optional getters are unwrapped with orElse(null), so absent values stay null and an
            // unchanged copy rebuilds to an equal instance.
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // The original's maps are merged into this builder's own HashMaps, which later edits
            // then act on.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.defaultValue = original.getDefaultValue().orElse(null);
            this.fieldName = original.getFieldName();
            this.max = original.getMax().orElse(null);
            this.min = original.getMin().orElse(null);
        }

        /**
         * Protected, so only subclasses or same-package code can change the LIMIT_FLOAT type set
         * by the no-argument constructor.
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

        /**
         * Putting an existing relation again replaces its URI; a null key or value is held until
         * build(), where ImmutableMap.copyOf throws on it.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged.
         */
        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            embedded.put(k, v);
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
            limits.put(k, v);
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

        public Builder defaultValue(Double defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        /**
         * Like min below, this takes any Double including null, which clears a bound copied from
         * an original.
         */
        public Builder max(Double max) {
            this.max = max;
            return this;
        }

        public Builder min(Double min) {
            this.min = min;
            return this;
        }

        /**
         * Replaces every link, not just adds: the map is cleared, then each link's rel maps to its
         * href, with the last link for a repeated rel winning. A null argument fails before the
         * clear.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public LimitFloat build() {
            // Links and limits are copied into ImmutableMaps here, so changing the builder
            // afterwards does not change the built instance.
            return new LimitFloat(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, defaultValue, fieldName, max, min);
        }
    }

    /**
     * Constants matching the JSON property names used in the annotations.
     */
    public static final class Field {

        public static final String DEFAULT_VALUE = "default_value";
        public static final String FIELD_NAME = "field_name";
        public static final String MAX = "max";
        public static final String MIN = "min";
    }

    /**
     * Each entry ties a JSON name to a value type and a getter so generic code can read fields by
     * name; all four are read-only (R).
     */
    public enum FieldEnum implements SerenityField<LimitFloat> {
        DEFAULT_VALUE(Field.DEFAULT_VALUE, Double.class, LimitFloat::getDefaultValue, ReadWriteEnum.R),
        FIELD_NAME(Field.FIELD_NAME, String.class, LimitFloat::getFieldName, ReadWriteEnum.R),
        MAX(Field.MAX, Double.class, LimitFloat::getMax, ReadWriteEnum.R),
        MIN(Field.MIN, Double.class, LimitFloat::getMin, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<LimitFloat, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<LimitFloat, Object> accessor, ReadWriteEnum rw) {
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
        public Function<LimitFloat, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LimitFloat)) {
            return false;
        }

        LimitFloat that = (LimitFloat) other;

        // Objects.equal on Doubles goes through Double.equals, so two NaN defaults count as equal,
        // while 0.0 and -0.0 do not.
        return super.equals(that) &&
            Objects.equal(defaultValue, that.defaultValue) && Objects.equal(fieldName, that.fieldName) && Objects.equal(max, that.max) && Objects.equal(min, that.min);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the same four fields equals compares, keeping equal
        // instances' hashes the same.
        return Objects.hashCode(super.hashCode(), defaultValue, fieldName, max, min);
    }

    @Override
    public String toString() {
        // Null fields are omitted by omitNullValues; the base class's text is nested under super.
        return MoreObjects.toStringHelper(LimitFloat.class)
            .add("defaultValue", defaultValue).add("fieldName", fieldName).add("max", max).add("min", min)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * A new builder already typed LIMIT_FLOAT; fieldName must still be set before build().
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Seeds a builder with every value of an existing instance, so callers can change some fields
     * and build a new one.
     */
    public static Builder builder(LimitFloat copy) {
        return new Builder(copy);
    }
}
