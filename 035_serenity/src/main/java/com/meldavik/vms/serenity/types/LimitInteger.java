/*
 * Models a read-only resource with a required field name and optional default, lower and upper
 * integer values, on top of the shared resource data handled by SerenityResource. Jackson creates
 * instances through the annotated constructor and writes them out through the annotated getters.
 * Code creates them through Builder, whose build method calls that same constructor, so the
 * field-name check runs on both paths. FieldEnum gives generic access to each of this type's own
 * properties by JSON name, value type and getter. Instances have no setters; to change one, call
 * builder(original), then the setters, then build.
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
 * Equality, hashing and text form cover both the inherited resource state and the four fields
 * declared here.
 */
public class LimitInteger extends SerenityResource {
    /**
     * May be null when absent; the getters wrap the nullable ones in Optional so callers never
     * handle the null directly.
     */
    private final Integer defaultValue;
    private final String fieldName;
    private final Integer max;
    private final Integer min;

    /**
     * JSON property names shared by the constructor, the getters and FieldEnum, so changing a
     * constant changes the wire name in all three places.
     */
    public static final class Field {
        public static final String DEFAULT_VALUE = "default_value";
        public static final String FIELD_NAME = "field_name";
        public static final String MAX = "max";
        public static final String MIN = "min";
    }

    /**
     * Lets generic code read a property without knowing the getter, for example
     * MAX.getAccessor().apply(limit) calls getMax and yields whatever it returns: an Optional for
     * the three nullable properties, a String for FIELD_NAME. Every constant is flagged R.
     */
    public enum FieldEnum implements SerenityField<LimitInteger> {
        DEFAULT_VALUE(Field.DEFAULT_VALUE, Integer.class, LimitInteger:: getDefaultValue, ReadWriteEnum.R),
        FIELD_NAME(Field.FIELD_NAME, String.class, LimitInteger:: getFieldName, ReadWriteEnum.R),
        MAX(Field.MAX, Integer.class, LimitInteger:: getMax, ReadWriteEnum.R),
        MIN(Field.MIN, Integer.class, LimitInteger:: getMin, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<LimitInteger, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<LimitInteger, Object> accessor, ReadWriteEnum rw) {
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
        public Function<LimitInteger, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Used both by Jackson and by Builder.build; the underscore-prefixed properties go to
     * SerenityResource, the last four are this type's own. For input
     * {"field_name":"count","min":0}, getMin returns Optional.of(0) while getMax and
     * getDefaultValue return empty.
     */
    @JsonCreator
    public LimitInteger(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_links")
            @JsonDeserialize(using = LinksDeserializer.class)
            ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.DEFAULT_VALUE) Integer defaultValue,
            @JsonProperty(Field.FIELD_NAME) String fieldName,
            @JsonProperty(Field.MAX) Integer max,
            @JsonProperty(Field.MIN) Integer min) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.defaultValue = defaultValue;
        // A null field name throws NullPointerException with this message, so a JSON document
        // without field_name fails to deserialize and Builder.build fails if fieldName was never
        // set.
        Preconditions.checkNotNull(fieldName, "fieldName (String) is a required field");
        this.fieldName = fieldName;
        this.max = max;
        this.min = min;
    }

    /**
     * With NON_EMPTY, Jackson skips the property when the returned Optional is empty, so an unset
     * default_value is not written out.
     */
    @JsonProperty(Field.DEFAULT_VALUE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getDefaultValue() {
        return Optional.ofNullable(defaultValue);
    }

    /**
     * Not wrapped in Optional because the constructor has already rejected null.
     */
    @JsonProperty(Field.FIELD_NAME)
    public String getFieldName() {
        return fieldName;
    }

    @JsonProperty(Field.MAX)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getMax() {
        return Optional.ofNullable(max);
    }

    @JsonProperty(Field.MIN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getMin() {
        return Optional.ofNullable(min);
    }

    /**
     * Mutable accumulator whose setters return this for chaining; it uses plain HashMaps with no
     * synchronization, and nothing is checked until build.
     */
    public static class Builder {
        
        /**
         * Preset so a fresh builder produces the matching type tag; only the copy constructor or
         * the protected setter change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.LIMIT_INTEGER;
        private DateTime lastModified;
        private String systemId;
        /**
         * These maps start empty, so build works even when no links, embedded resources or limits
         * were added.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer defaultValue;
        private String fieldName;
        private Integer max;
        private Integer min;

        public Builder() {}

        /**
         * Copies every value from original, turning each empty Optional back into null, so build
         * passes the same values to the constructor unless a setter runs first;
         * builder(limit).max(10).build() yields a copy differing only in max.
         */
        public Builder(LimitInteger original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse( null );
            this.systemId = original.getSystemId().orElse( null );
            // Goes through the merge methods, so the entries land in this builder's own HashMaps
            // and later add or remove calls leave original's maps alone.
            this.addLinks( original.getLinks() );
            this.addEmbedded( original.getEmbedded() );
            this.addLimits( original.getLimits() );
            this.trash = original.isTrash().orElse( null );
            this.defaultValue = original.getDefaultValue().orElse( null );
            this.fieldName = original.getFieldName();
            this.max = original.getMax().orElse( null );
            this.min = original.getMin().orElse( null );
        }

        /**
         * Protected, so only code in this package or a subclass can retag what build produces.
         */
        protected Builder resourceType(ResourceTypeEnum resourceType){
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified){
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId){
            this.systemId = systemId;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum k,URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Merges instead of replacing: a relation already present is overwritten by the value from
         * links, other entries stay.
         */
        public Builder addLinks(Map<SerenityRelationEnum,URI> links) {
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

        public Builder addEmbedded(SerenityRelationEnum k,SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum,SerenityResource> embedded) {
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

        public Builder addLimits(String k,SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String,SerenityResource> limits) {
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

        public Builder trash(Boolean trash){
            this.trash = trash;
            return this;
        }

        /**
         * Passing null unsets the value, making the matching getter return empty on the built
         * object; max and min behave the same way.
         */
        public Builder defaultValue(Integer defaultValue){
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder fieldName(String fieldName){
            this.fieldName = fieldName;
            return this;
        }

        public Builder max(Integer max){
            this.max = max;
            return this;
        }

        public Builder min(Integer min){
            this.min = min;
            return this;
        }

        /**
         * Replaces all links at once: the map is cleared, then each link is stored under its
         * relation, so when two links share a relation the later one in iteration order wins. A
         * null collection fails before the clear, so the existing links survive that failure.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Builds a new instance from the current state on every call, so one builder can produce
         * several objects. Links and limits are snapshotted with ImmutableMap.copyOf, which throws
         * NullPointerException on a null key or value.
         */
        public LimitInteger build() {
            
            return new LimitInteger(
                    resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    defaultValue,
                    fieldName,
                    max,
                    min
            );
            
        }
    }

    /**
     * The instanceof test also accepts subclasses; inherited state is compared first, then each
     * own field null-safely through Objects.equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LimitInteger)) {
            return false;
        }

        LimitInteger that = (LimitInteger) other;
        return super.equals(that)
            && Objects.equal(this.defaultValue, that.defaultValue)
            && Objects.equal(this.fieldName, that.fieldName)
            && Objects.equal(this.max, that.max)
            && Objects.equal(this.min, that.min);
    }

    /**
     * Combines exactly the fields that equals compares, so equal objects get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            defaultValue,
            fieldName,
            max,
            min
        );
    }

    /**
     * omitNullValues drops unset optional fields from the output; inherited state appears nested
     * under the super entry.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LimitInteger.class)
                .add("defaultValue", defaultValue)
                .add("fieldName", fieldName)
                .add("max", max)
                .add("min", min)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }
    
    /**
     * Shortcuts for the two Builder constructors, the second starting from a copy of an existing
     * instance.
     */
    public static Builder builder(){
        return new Builder();
    }

    public static Builder builder(LimitInteger copy){
        return new Builder(copy);
    }
    
}
