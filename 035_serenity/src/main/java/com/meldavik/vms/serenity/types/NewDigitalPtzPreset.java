/*
 * Models a digital PTZ preset resource: an optional description, a required name and three
 * required Double coordinates x, y and z, on top of the shared resource metadata passed to
 * SerenityResource. Jackson creates instances through the annotated constructor, which reads the
 * JSON keys declared in Field. The same key constants label the getters for output and the
 * FieldEnum entries. The fields are final, so changed copies go through Builder, which starts from
 * defaults or from an existing preset and then calls the same constructor in build(). That way the
 * required-field checks run on both paths.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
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
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewDigitalPtzPreset extends SerenityResource {

    /**
     * The only one of the four own values allowed to be null; the constructor rejects null for
     * name, x, y and z.
     */
    private final String description;
    private final String name;
    private final Double x;
    private final Double y;
    private final Double z;

/**
 * Keeps each JSON key in one place so the constructor parameters, getter annotations and FieldEnum
 * entries cannot drift apart; changing a value here changes the key read and written on the wire.
 */
public static final class Field {
    public final static String DESCRIPTION = "description";
    public final static String NAME = "name";
    public final static String X = "x";
    public final static String Y = "y";
    public final static String Z = "z";
}

/**
 * Exposes each property as SerenityField metadata: its JSON key, its declared class, a getter
 * function that reads the value from an instance, and its access flag, which is R for all five
 * entries.
 */
public enum FieldEnum implements SerenityField<NewDigitalPtzPreset> {

    DESCRIPTION(Field.DESCRIPTION,String.class,NewDigitalPtzPreset::getDescription, SerenityField.ReadWriteEnum.R),
    NAME(Field.NAME,String.class,NewDigitalPtzPreset::getName, SerenityField.ReadWriteEnum.R),
    X(Field.X,Double.class,NewDigitalPtzPreset::getX, SerenityField.ReadWriteEnum.R),
    Y(Field.Y,Double.class,NewDigitalPtzPreset::getY, SerenityField.ReadWriteEnum.R),
    Z(Field.Z,Double.class,NewDigitalPtzPreset::getZ, SerenityField.ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<NewDigitalPtzPreset, Object> accessor;
    private SerenityField.ReadWriteEnum rw;

    FieldEnum(String name,Class<?> type, Function<NewDigitalPtzPreset,Object> accessor,SerenityField.ReadWriteEnum rw) {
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

    public Function<NewDigitalPtzPreset, Object> getAccessor() {
        return accessor;
    }

    public SerenityField.ReadWriteEnum getReadWrite() {
        return rw;
    }
}

    /**
     * Keys beginning with an underscore go to the superclass, and plain keys fill this type's
     * fields. The superclass runs first, then the null checks in order name, x, y, z. For example,
     * JSON with a name but no "x" stops at the x check with the message "x (Double) is a required
     * field".
     */
    @JsonCreator
    public NewDigitalPtzPreset (
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.DESCRIPTION)String description,
        @JsonProperty(Field.NAME)String name,
        @JsonProperty(Field.X)Double x,
        @JsonProperty(Field.Y)Double y,
        @JsonProperty(Field.Z)Double z
    ) {
        super(resourceType,lastModified,systemId,links,embedded,limits,trash);
        this.description = description;

        Preconditions.checkNotNull(name,"name (String) is a required field");
        this.name = name;

        Preconditions.checkNotNull(x,"x (Double) is a required field");
        this.x = x;

        Preconditions.checkNotNull(y,"y (Double) is a required field");
        this.y = y;

        Preconditions.checkNotNull(z,"z (Double) is a required field");
        this.z = z;

    }

    /**
     * Wraps the nullable field so callers get an empty Optional instead of null; NON_EMPTY asks
     * Jackson to leave an empty value out of serialized output.
     */
    @JsonProperty(Field.DESCRIPTION) @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(Field.X)
    public Double getX() {
        return x;
    }

    @JsonProperty(Field.Y)
    public Double getY() {
        return y;
    }

    @JsonProperty(Field.Z)
    public Double getZ() {
        return z;
    }

    /**
     * A mutable collector that checks nothing itself; every rule is enforced only when build()
     * reaches the constructor.
     */
    public static class Builder{

        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links;
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private String description;
        private String name;
        private Double x;
        private Double y;
        private Double z;

        /**
         * Presets the resource type and creates empty maps so the add and remove calls work at
         * once. Name, x, y and z stay null, so calling build() right away fails at the name check.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.NEW_DIGITAL_PTZ_PRESET;
            this.links=new HashMap<>();
            this.embedded=new HashMap<>();
            this.limits=new HashMap<>();
        }

        /**
         * Unwraps the Optional getters back to null so absent values stay absent. Each map is a
         * fresh HashMap filled by putAll, so adding or removing entries here leaves the original's
         * maps unchanged, though the entry objects are shared.
         */
        public Builder(NewDigitalPtzPreset original) {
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
            this.description = original.getDescription().orElse(null);
            this.name = original.getName();
            this.x = original.getX();
            this.y = original.getY();
            this.z = original.getZ();

        }



    /**
     * Protected, so only subclasses or classes in this package can override the preset type chosen
     * by the constructors.
     */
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

    /**
     * A second put for the same relation replaces the earlier URI.
     */
    public Builder addLinks(SerenityRelationEnum k, URI v) {
        links.put(k,v);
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

    public Builder description(String description) {
        this.description= description;
        return this;
    }

    public Builder name(String name) {
        this.name= name;
        return this;
    }

    public Builder x(Double x) {
        this.x= x;
        return this;
    }

    public Builder y(Double y) {
        this.y= y;
        return this;
    }

    public Builder z(Double z) {
        this.z= z;
        return this;
    }


    /**
     * Replaces every link rather than adding to them. A null collection fails at checkNotNull.
     * When two links share a relation, the later one in iteration order wins: self->a then self->b
     * leaves only self->b.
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
         * ImmutableMap.copyOf freezes links and limits and throws NullPointerException on a null
         * key or value. So addLinks(rel, null) is accepted by the builder but fails here, before
         * the constructor's own checks.
         */
        public NewDigitalPtzPreset build() {

            return new NewDigitalPtzPreset(this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.description,
                this.name,
                this.x,
                this.y,
                this.z
            );
        }
    }

    /**
     * Requires the same type and equal superclass state. Objects.equal treats two nulls as equal.
     * The Double fields use Double.equals, so 0.0 and -0.0 differ while NaN equals NaN.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if ( ! (other instanceof  NewDigitalPtzPreset)) return false;
        NewDigitalPtzPreset that = (NewDigitalPtzPreset ) other;
        return super.equals(that) &&
            com.google.common.base.Objects.equal(this.description,that.description)  &&
            com.google.common.base.Objects.equal(this.name,that.name)  &&
            com.google.common.base.Objects.equal(this.x,that.x)  &&
            com.google.common.base.Objects.equal(this.y,that.y)  &&
            com.google.common.base.Objects.equal(this.z,that.z) ;
    }

    /**
     * Hashes the superclass hash with the same five fields equals compares, so equal presets
     * always hash alike.
     */
    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(super.hashCode(), this.description, this.name, this.x, this.y, this.z);
    }

    /**
     * omitNullValues drops a null description from the text. The superclass string is added as a
     * nested "super" entry after the own fields.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewDigitalPtzPreset.class)
            .add("description", this.description)
            .add("name", this.name)
            .add("x", this.x)
            .add("y", this.y)
            .add("z", this.z)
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
    public static Builder builder( NewDigitalPtzPreset copy) {
        return new Builder( copy );
    }

}
