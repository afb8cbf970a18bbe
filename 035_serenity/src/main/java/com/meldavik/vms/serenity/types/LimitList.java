/*
 * Models a read-only resource naming a field and, optionally, the smallest and largest number of
 * items allowed for it, layered on the common resource data in SerenityResource. Deserialization
 * and Builder.build both go through the one annotated constructor, which insists on a field name.
 * The annotated getters drive serialization, and FieldEnum maps each JSON name to its value type
 * and getter for generic readers. Changes are made by copying through builder(original), adjusting
 * and calling build, since the instance itself has no setters.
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
 * Equality, hashing and text form include both inherited state and the three fields declared here.
 */
public class LimitList extends SerenityResource {
    private final String fieldName;
    /**
     * Nullable, and stored exactly as given, so either bound can be set without the other.
     */
    private final Integer maxItems;
    private final Integer minItems;

    /**
     * Wire names used in three places: constructor parameters, getter annotations and FieldEnum
     * constants.
     */
    public static final class Field {
        public static final String FIELD_NAME = "field_name";
        public static final String MAX_ITEMS = "max_items";
        public static final String MIN_ITEMS = "min_items";
    }

    /**
     * Each constant pairs a JSON name with its getter, so MIN_ITEMS.getAccessor().apply(list)
     * calls getMinItems and yields its Optional; all three are marked R.
     */
    public enum FieldEnum implements SerenityField<LimitList> {
        FIELD_NAME(Field.FIELD_NAME, String.class, LimitList:: getFieldName, ReadWriteEnum.R),
        MAX_ITEMS(Field.MAX_ITEMS, Integer.class, LimitList:: getMaxItems, ReadWriteEnum.R),
        MIN_ITEMS(Field.MIN_ITEMS, Integer.class, LimitList:: getMinItems, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<LimitList, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<LimitList, Object> accessor, ReadWriteEnum rw) {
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
        public Function<LimitList, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Entry point for both Jackson and Builder.build; the underscore-prefixed properties are
     * passed up to SerenityResource. Input {"field_name":"tags","max_items":5} gives getMaxItems()
     * equal to Optional.of(5) and an empty getMinItems().
     */
    @JsonCreator
    public LimitList(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_links")
            @JsonDeserialize(using = LinksDeserializer.class)
            ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.FIELD_NAME) String fieldName,
            @JsonProperty(Field.MAX_ITEMS) Integer maxItems,
            @JsonProperty(Field.MIN_ITEMS) Integer minItems) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Throws NullPointerException with this message when field_name is missing, which makes
        // deserialization fail and Builder.build fail if fieldName was left unset.
        Preconditions.checkNotNull(fieldName, "fieldName (String) is a required field");
        this.fieldName = fieldName;
        this.maxItems = maxItems;
        this.minItems = minItems;
    }

    @JsonProperty(Field.FIELD_NAME)
    public String getFieldName() {
        return fieldName;
    }

    /**
     * NON_EMPTY makes Jackson omit the property when the Optional is empty, so an unset max_items
     * is absent from the output rather than null.
     */
    @JsonProperty(Field.MAX_ITEMS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getMaxItems() {
        return Optional.ofNullable(maxItems);
    }

    @JsonProperty(Field.MIN_ITEMS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getMinItems() {
        return Optional.ofNullable(minItems);
    }

    /**
     * Chainable, unsynchronized collector of constructor arguments; no value is validated before
     * build.
     */
    public static class Builder {
        
        /**
         * Preset to the list type tag; the copy constructor and the protected setter are the only
         * ways it changes.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.LIMIT_LIST;
        private DateTime lastModified;
        private String systemId;
        /**
         * Start empty so a resource with no links, embedded resources or limits can be built
         * without extra calls.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String fieldName;
        private Integer maxItems;
        private Integer minItems;

        public Builder() {}

        /**
         * Unwraps each Optional from original back to null and copies the maps into this builder's
         * own HashMaps, so editing the builder never touches original;
         * builder(list).minItems(1).build() differs from list only in minItems.
         */
        public Builder(LimitList original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse( null );
            this.systemId = original.getSystemId().orElse( null );
            this.addLinks( original.getLinks() );
            this.addEmbedded( original.getEmbedded() );
            this.addLimits( original.getLimits() );
            this.trash = original.isTrash().orElse( null );
            this.fieldName = original.getFieldName();
            this.maxItems = original.getMaxItems().orElse( null );
            this.minItems = original.getMinItems().orElse( null );
        }

        /**
         * Protected, restricting retagging to this package and subclasses.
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
         * Adds all entries, overwriting only relations already present; the other entries are
         * kept.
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

        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            // Removing an absent key is a no-op for this and the other remove methods.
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

        public Builder fieldName(String fieldName){
            this.fieldName = fieldName;
            return this;
        }

        /**
         * Null unsets the bound, so the built object's getter returns empty.
         */
        public Builder maxItems(Integer maxItems){
            this.maxItems = maxItems;
            return this;
        }

        public Builder minItems(Integer minItems){
            this.minItems = minItems;
            return this;
        }

        /**
         * Unlike addLinks this replaces the whole map; duplicate relations in the collection keep
         * the last one iterated. The null check runs before clear, so a null argument leaves the
         * current links intact.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Every call makes a fresh instance from the current state. ImmutableMap.copyOf snapshots
         * links and limits and throws NullPointerException if either holds a null key or value.
         */
        public LimitList build() {
            
            return new LimitList(
                    resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    fieldName,
                    maxItems,
                    minItems
            );
            
        }
    }

    /**
     * instanceof admits subclasses; inherited state is checked through super.equals before the
     * three own fields, each compared null-safely.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LimitList)) {
            return false;
        }

        LimitList that = (LimitList) other;
        return super.equals(that)
            && Objects.equal(this.fieldName, that.fieldName)
            && Objects.equal(this.maxItems, that.maxItems)
            && Objects.equal(this.minItems, that.minItems);
    }

    /**
     * Hashes the same fields equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            fieldName,
            maxItems,
            minItems
        );
    }

    /**
     * Null fields are dropped by omitNullValues, and inherited state is nested under super.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LimitList.class)
                .add("fieldName", fieldName)
                .add("maxItems", maxItems)
                .add("minItems", minItems)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }
    
    /**
     * Static shortcuts for an empty builder or one seeded from an existing list.
     */
    public static Builder builder(){
        return new Builder();
    }

    public static Builder builder(LimitList copy){
        return new Builder(copy);
    }
    
}
