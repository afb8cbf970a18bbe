/*
 * Models a read-only resource that holds only a required field name, on top of the common resource
 * data managed by SerenityResource. Jackson deserialization and Builder.build both end in the
 * annotated constructor, which rejects a missing field name. Serialization goes through the
 * annotated getter, and FieldEnum exposes that single property by JSON name, type and getter for
 * generic code. The instance cannot be changed; a modified copy comes from builder(original), the
 * setters, then build.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Equality, hashing and text form cover inherited state plus the field name.
 */
public class LimitObject extends SerenityResource {
    private final String fieldName;

    /**
     * Single wire name reused by the constructor, the getter and FieldEnum.
     */
    public static final class Field {
        public static final String FIELD_NAME = "field_name";
    }

    /**
     * Its one constant returns getFieldName's String when its accessor is applied, and is marked
     * R.
     */
    public enum FieldEnum implements SerenityField<LimitObject> {
        FIELD_NAME(Field.FIELD_NAME, String.class, LimitObject:: getFieldName, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<LimitObject, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<LimitObject, Object> accessor, ReadWriteEnum rw) {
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
        public Function<LimitObject, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Shared by Jackson and Builder.build; the underscore-prefixed properties go to
     * SerenityResource, and only field_name belongs to this type.
     */
    @JsonCreator
    public LimitObject(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_links")
            @JsonDeserialize(using = LinksDeserializer.class)
            ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.FIELD_NAME) String fieldName) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Missing field_name makes this throw NullPointerException with the given message, failing
        // deserialization or Builder.build.
        Preconditions.checkNotNull(fieldName, "fieldName (String) is a required field");
        this.fieldName = fieldName;
    }

    /**
     * Plain String rather than Optional because the constructor guarantees a non-null value.
     */
    @JsonProperty(Field.FIELD_NAME)
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Chainable, unsynchronized holder of constructor arguments; values are only checked when
     * build calls the constructor.
     */
    public static class Builder {
        
        /**
         * Preset to the object type tag; changed only by the copy constructor or the protected
         * setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.LIMIT_OBJECT;
        private DateTime lastModified;
        private String systemId;
        /**
         * Begin empty so build works with no links, embedded resources or limits.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String fieldName;

        public Builder() {}

        /**
         * Copies original's values, turning empty Optionals back into null and merging its maps
         * into this builder's own HashMaps, so later edits leave original untouched.
         */
        public Builder(LimitObject original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse( null );
            this.systemId = original.getSystemId().orElse( null );
            this.addLinks( original.getLinks() );
            this.addEmbedded( original.getEmbedded() );
            this.addLimits( original.getLimits() );
            this.trash = original.isTrash().orElse( null );
            this.fieldName = original.getFieldName();
        }

        /**
         * Protected, so retagging is limited to this package and subclasses.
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
         * Merges entries; relations already present take the new value, others remain.
         */
        public Builder addLinks(Map<SerenityRelationEnum,URI> links) {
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

        public Builder addEmbedded(SerenityRelationEnum k,SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum,SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        /**
         * Removing a key that is not present changes nothing.
         */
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

        /**
         * Same merge rule as addLinks, keyed by string instead of relation.
         */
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

        public Builder fieldName(String fieldName){
            this.fieldName = fieldName;
            return this;
        }

        /**
         * Clears then refills the link map from the collection, so the last link seen wins for a
         * repeated relation; the null check comes first, so a null argument leaves existing links
         * unchanged.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Produces a new instance per call. ImmutableMap.copyOf snapshots links and limits,
         * throwing NullPointerException on any null key or value.
         */
        public LimitObject build() {
            
            return new LimitObject(
                    resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    fieldName
            );
            
        }
    }

    /**
     * Subclass instances pass the instanceof test; inherited state is compared first, then the
     * field name null-safely.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LimitObject)) {
            return false;
        }

        LimitObject that = (LimitObject) other;
        return super.equals(that)
            && Objects.equal(this.fieldName, that.fieldName);
    }

    /**
     * Uses the same inputs as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            fieldName
        );
    }

    /**
     * omitNullValues would drop a null entry, though fieldName is never null after construction;
     * inherited state appears under super.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LimitObject.class)
                .add("fieldName", fieldName)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }
    
    /**
     * Static equivalents of the two Builder constructors.
     */
    public static Builder builder(){
        return new Builder();
    }

    public static Builder builder(LimitObject copy){
        return new Builder(copy);
    }
    
}
