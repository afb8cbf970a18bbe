/*
 * Holds one boolean limit resource as an immutable value that Jackson builds from JSON through the
 * annotated constructor and writes back through the annotated getters, while SerenityResource
 * handles the shared resource fields. The nested Builder collects the same values in mutable form,
 * and its build method calls that same constructor, so the null check on the field name covers
 * JSON input and builder use alike. The copy builder turns each Optional getter back into a
 * nullable value, so an instance can be copied, changed and rebuilt. Field and FieldEnum expose
 * the three JSON names and getters as constants for code that reads fields by name.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/** A Limit resource of type boolean */
public class LimitBoolean extends SerenityResource {

    /**
     * Null when the JSON had no default_value; the getter reports that as an empty Optional rather
     * than as false.
     */
    private final Boolean defaultValue;
    private final String fieldName;
    /**
     * The allowed boolean values; may be null, which the getter reports as an empty Optional.
     */
    private final ImmutableList<Boolean> options;

    /**
     * Every instance, whether parsed or made by Builder.build, passes through here; the first
     * seven parameters go straight to SerenityResource.
     */
    @JsonCreator
    public LimitBoolean(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("default_value") Boolean defaultValue,
            @JsonProperty("field_name") String fieldName,
            @JsonProperty("options") ImmutableList<Boolean> options) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.defaultValue = defaultValue;
        // Only fieldName is required: a missing or null field_name fails with a
        // NullPointerException carrying this message, so neither parsing nor build() can produce
        // an instance without it.
        Preconditions.checkNotNull(fieldName, "fieldName (String) is a required field");
        this.fieldName = fieldName;
        this.options = options;
    }

    /**
     * NON_EMPTY leaves an absent value out of the written JSON instead of writing it as null.
     */
    @JsonProperty("default_value")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isDefaultValue() {
        return Optional.ofNullable(defaultValue);
    }

    @JsonProperty("field_name")
    public String getFieldName() {
        return fieldName;
    }

    @JsonProperty("options")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<Boolean>> getOptions() {
        return Optional.ofNullable(options);
    }

    /**
     * Mutable counterpart of LimitBoolean whose setters return this for chaining; nothing is
     * checked until build(), so a builder with no fieldName fails only there.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        /**
         * The three maps start empty, not null, so add, remove and clear calls work before
         * anything has been set.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean defaultValue;
        private String fieldName;
        private ImmutableList<Boolean> options;

        /**
         * Default builder constructor - initializes resource type to LIMIT_BOOLEAN.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.LIMIT_BOOLEAN;
        }

        /**
         * Copy builder constructor.
         * @param original the original instance to copy.
         */
        public Builder(LimitBoolean original) {
            this.resourceType = original.getResourceType();
            // Each Optional is turned back into a nullable value, so absent fields stay null and a
            // copy rebuilt without changes equals the original field by field.
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // The original's links, embedded resources and limits are merged into the builder's
            // own HashMaps, which later add, remove and clear calls then change.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.defaultValue = original.isDefaultValue().orElse(null);
            this.fieldName = original.getFieldName();
            this.options = original.getOptions().orElse(null);
        }

        /**
         * Protected, so only subclasses or code in this package can override the LIMIT_BOOLEAN
         * type set by the no-argument constructor.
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
         * An existing relation has its URI replaced, as HashMap.put does; a null key or value is
         * accepted here but makes ImmutableMap.copyOf in build() throw.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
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

        public Builder defaultValue(Boolean defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder options(ImmutableList<Boolean> options) {
            this.options = options;
            return this;
        }

        /**
         * Unlike addLinks, this replaces every link: the map is cleared, then each link's rel is
         * mapped to its href. When two links share a rel, the later one in iteration order wins. A
         * null collection fails the check before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public LimitBoolean build() {
            // Links and limits are frozen with ImmutableMap.copyOf, so later builder calls do not
            // change them in the built instance.
            return new LimitBoolean(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, defaultValue, fieldName, options);
        }
    }

    /**
     * Constants equal to the JSON property names in the annotations above.
     */
    public static final class Field {

        public static final String DEFAULT_VALUE = "default_value";
        public static final String FIELD_NAME = "field_name";
        public static final String OPTIONS = "options";
    }

    /**
     * Pairs each JSON name with a value type and a getter, so generic code can read a field
     * through getAccessor without naming the method; every entry is read-only (R).
     */
    public enum FieldEnum implements SerenityField<LimitBoolean> {
        DEFAULT_VALUE(Field.DEFAULT_VALUE, Boolean.class, LimitBoolean::isDefaultValue, ReadWriteEnum.R),
        FIELD_NAME(Field.FIELD_NAME, String.class, LimitBoolean::getFieldName, ReadWriteEnum.R),
        OPTIONS(Field.OPTIONS, ImmutableList.class, LimitBoolean::getOptions, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<LimitBoolean, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<LimitBoolean, Object> accessor, ReadWriteEnum rw) {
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
        public Function<LimitBoolean, Object> getAccessor() {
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
        if (!(other instanceof LimitBoolean)) {
            return false;
        }

        LimitBoolean that = (LimitBoolean) other;

        // Equal only when the base resource fields and all three limit fields match; two nulls
        // count as equal.
        return super.equals(that) &&
            Objects.equal(defaultValue, that.defaultValue) && Objects.equal(fieldName, that.fieldName) && Objects.equal(options, that.options);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances hash alike.
        return Objects.hashCode(super.hashCode(), defaultValue, fieldName, options);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset fields from the text; the base class's text appears under
        // super.
        return MoreObjects.toStringHelper(LimitBoolean.class)
            .add("defaultValue", defaultValue).add("fieldName", fieldName).add("options", options)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * fieldName must still be set before build() succeeds.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from every value of an existing instance, so callers can change a few fields and
     * build a new one.
     */
    public static Builder builder(LimitBoolean copy) {
        return new Builder(copy);
    }
}
