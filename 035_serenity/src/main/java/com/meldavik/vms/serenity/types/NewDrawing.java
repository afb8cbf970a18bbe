/*
 * Models a drawing resource whose only own value is a required name, layered on the metadata held
 * by SerenityResource. JSON is read through the annotated constructor using the key in Field, and
 * the getter writes the same key back out. Builder gathers values mutably, either from scratch or
 * copied from an existing drawing, and build() passes them to that constructor, so the name check
 * applies however an instance is made. equals, hashCode and toString combine the superclass state
 * with the name.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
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

public class NewDrawing extends SerenityResource {

    /**
     * Never null after construction, because the constructor checks it.
     */
    private final String name;

/**
 * Single source for the JSON key, shared by the constructor parameter, the getter annotation and
 * the FieldEnum entry.
 */
public static final class Field {
    public final static String NAME = "name";
}

/**
 * Describes the name property for generic SerenityField code: key, String class, getter and access
 * flag R.
 */
public enum FieldEnum implements SerenityField<NewDrawing> {

    NAME(Field.NAME,String.class,NewDrawing::getName, SerenityField.ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<NewDrawing, Object> accessor;
    private SerenityField.ReadWriteEnum rw;

    FieldEnum(String name,Class<?> type, Function<NewDrawing,Object> accessor,SerenityField.ReadWriteEnum rw) {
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

    public Function<NewDrawing, Object> getAccessor() {
        return accessor;
    }

    public SerenityField.ReadWriteEnum getReadWrite() {
        return rw;
    }
}

    /**
     * Underscore keys feed the superclass constructor first. Then JSON lacking "name" stops at the
     * check with "name (String) is a required field".
     */
    @JsonCreator
    public NewDrawing (
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.NAME)String name
    ) {
        super(resourceType,lastModified,systemId,links,embedded,limits,trash);

        Preconditions.checkNotNull(name,"name (String) is a required field");
        this.name = name;

    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    /**
     * Holds values without validation; the missing-name error surfaces only from build().
     */
    public static class Builder{

        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links;
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private String name;

        /**
         * Fixes the type to NEW_DRAWING and prepares empty maps so add, remove and clear calls
         * need no setup. Name stays null until set, so build() on a fresh builder fails.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.NEW_DRAWING;
            this.links=new HashMap<>();
            this.embedded=new HashMap<>();
            this.limits=new HashMap<>();
        }

        /**
         * Turns the original's Optional metadata back into nullable fields. Each map is rebuilt as
         * a new HashMap, so edits to the copy do not touch the original's maps.
         */
        public Builder(NewDrawing original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.links= new HashMap<>();
            addLinks(original.getLinks());
            this.embedded= new HashMap<>();
            addEmbedded(original.getEmbedded());
            this.limits= new HashMap<>();
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.name = original.getName();

        }



    protected Builder resourceType(ResourceTypeEnum resourceType) {
        this.resourceType=resourceType;
        return this;
    }

    public Builder lastModified(DateTime lastModified) {
        this.lastModified= lastModified;
        return this;
    }

    public Builder systemId(String systemId) {
        this.systemId= systemId;
        return this;
    }

    public Builder addLinks(SerenityRelationEnum k, URI v) {
        links.put(k,v);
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
        embedded.put(k,v);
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

    public Builder addLimits(String  k, SerenityResource v) {
        limits.put(k,v);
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
        this.trash= trash;
        return this;
    }

    public Builder name(String name) {
        this.name= name;
        return this;
    }


    /**
     * Clears existing links before adding the new ones. A repeated relation keeps the last href
     * seen, and a null collection is rejected by checkNotNull.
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
         * Links and limits become immutable copies, and ImmutableMap.copyOf throws
         * NullPointerException on any null key or value. The constructor then checks the name.
         */
        public NewDrawing build() {

            return new NewDrawing(this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.name
            );
        }
    }

    /**
     * Equal only to another NewDrawing with equal superclass state and a name equal under
     * Objects.equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if ( ! (other instanceof  NewDrawing)) return false;
        NewDrawing that = (NewDrawing ) other;
        return super.equals(that) &&
            com.google.common.base.Objects.equal(this.name,that.name) ;
    }

    /**
     * Uses the superclass hash plus name, the same inputs as equals, so equal drawings hash the
     * same.
     */
    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(super.hashCode(), this.name);
    }

    /**
     * The name comes first, then the superclass text under "super"; null entries are omitted.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewDrawing.class)
            .add("name", this.name)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Create a builder for this object.
     * @return builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
       * Create a builder for this object, initialized with the given object.
       * @param copy object to copy
       * @return builder
       */
    public static Builder builder( NewDrawing copy) {
        return new Builder( copy );
    }

}
