/*
 * Holds one preset resource with a required name, plus an optional description, digital flag,
 * index and three Double values x, y and z, beside the base fields that SerenityResource keeps.
 * Jackson creates instances through the annotated constructor and writes them through the getters,
 * both keyed by the names in Field. FieldEnum lets generic code reach each property by name, and
 * every entry carries the R flag. The Builder gathers values and build hands them to the
 * constructor, which is the only place the required name is checked.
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

public class PtzPreset extends SerenityResource {

    /**
     * Property names shared by the constructor annotations, the getter annotations and FieldEnum,
     * so one edit here renames the JSON property everywhere.
     */
    public static final class Field {

        public static final String DESCRIPTION = "description";
        public static final String DIGITAL = "digital";
        public static final String INDEX = "index";
        public static final String NAME = "name";
        public static final String X = "x";
        public static final String Y = "y";
        public static final String Z = "z";
    }

    /**
     * All accessors except NAME return an Optional, so applying one yields the wrapper, while the
     * Class it reports, such as Double.class, is the content type. NAME returns its String
     * directly.
     */
    public enum FieldEnum implements SerenityField<PtzPreset> {
        DESCRIPTION(Field.DESCRIPTION, String.class, PtzPreset::getDescription, R),
        DIGITAL(Field.DIGITAL, Boolean.class, PtzPreset::isDigital, R),
        INDEX(Field.INDEX, Integer.class, PtzPreset::getIndex, R),
        NAME(Field.NAME, String.class, PtzPreset::getName, R),
        X(Field.X, Double.class, PtzPreset::getX, R),
        Y(Field.Y, Double.class, PtzPreset::getY, R),
        Z(Field.Z, Double.class, PtzPreset::getZ, R);

        private String name;
        private Class<?> type;
        private Function<PtzPreset, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<PtzPreset, Object> accessor, ReadWriteEnum rw) {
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
        public Function<PtzPreset, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Every field here except name may be null, and each getter for them wraps the value in an
     * Optional.
     */
    private final String description;
    private final Boolean digital;
    private final Integer index;
    private final String name;
    private final Double x;
    private final Double y;
    private final Double z;

    /**
     * Properties absent from the JSON arrive as null, and only name is checked, so a preset with
     * nothing but a name deserializes.
     */
    @JsonCreator
    public PtzPreset(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.DESCRIPTION) String description,
            @JsonProperty(Field.DIGITAL) Boolean digital,
            @JsonProperty(Field.INDEX) Integer index,
            @JsonProperty(Field.NAME) String name,
            @JsonProperty(Field.X) Double x,
            @JsonProperty(Field.Y) Double y,
            @JsonProperty(Field.Z) Double z) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.description = description;
        this.digital = digital;
        this.index = index;
        // Without a name, checkNotNull throws a NullPointerException with this message, both from
        // Jackson and from Builder.build.
        this.name = checkNotNull(name, "name (String) is a required field");
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @JsonProperty(Field.DESCRIPTION)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    /**
     * The explicit JsonProperty fixes the JSON name as "digital" even though the getter uses an
     * "is" prefix.
     */
    @JsonProperty(Field.DIGITAL)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Boolean> isDigital() {
        return Optional.ofNullable(digital);
    }

    @JsonProperty(Field.INDEX)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Integer> getIndex() {
        return Optional.ofNullable(index);
    }

    /**
     * Name has no NON_EMPTY and is not wrapped, because the constructor guarantees it is present.
     */
    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(Field.X)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Double> getX() {
        return Optional.ofNullable(x);
    }

    @JsonProperty(Field.Y)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Double> getY() {
        return Optional.ofNullable(y);
    }

    @JsonProperty(Field.Z)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Double> getZ() {
        return Optional.ofNullable(z);
    }

    /**
     * The resource type starts as PTZ_PRESET and name starts null, so build fails until name is
     * given a value.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.PTZ_PRESET;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links;
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private String description;
        private Boolean digital;
        private Integer index;
        private String name;
        private Double x;
        private Double y;
        private Double z;

        public Builder() {

            links = new HashMap<>();
            embedded = new HashMap<>();
            limits = new HashMap<>();
        }

        /**
         * this() must run first so the three maps exist before addLinks, addEmbedded and addLimits
         * copy entries into them. Each optional getter is unwrapped back to null so absent values
         * stay absent.
         */
        public Builder(PtzPreset original) {
            this();
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.description = original.getDescription().orElse(null);
            this.digital = original.isDigital().orElse(null);
            this.index = original.getIndex().orElse(null);
            // getName returns a plain String, so it is copied without orElse.
            this.name = original.getName();
            this.x = original.getX().orElse(null);
            this.y = original.getY().orElse(null);
            this.z = original.getZ().orElse(null);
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
         * put replaces any URI already held for that relation.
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

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder digital(Boolean digital) {
            this.digital = digital;
            return this;
        }

        public Builder index(Integer index) {
            this.index = index;
            return this;
        }

        /**
         * This is the only setter whose value build requires; passing null makes build throw.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Passing null clears the value, so getX on the built preset returns an empty Optional;
         * the same holds for y and z.
         */
        public Builder x(Double x) {
            this.x = x;
            return this;
        }

        public Builder y(Double y) {
            this.y = y;
            return this;
        }

        public Builder z(Double z) {
            this.z = z;
            return this;
        }

        /**
         * Clears all earlier links and then stores each one by rel, so the last link with a given
         * rel wins. A null collection fails at checkNotNull.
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
         * Links and limits are copied into ImmutableMaps, which reject null keys or values. For
         * example, builder().index(2).build() throws a NullPointerException for the missing name,
         * while builder().name("Gate").build() gives a preset whose optional getters are all
         * empty.
         */
        public PtzPreset build() {
            return new PtzPreset(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, description, digital, index, name, x, y, z);
        }
    }

    /**
     * The check is instanceof rather than an exact class match. Double fields are compared with
     * Double.equals, so 0.0 and -0.0 are unequal while NaN equals NaN.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof PtzPreset)) {
            return false;
        }

        PtzPreset that = (PtzPreset) other;

        return super.equals(that)
            && Objects.equal(this.description, that.description)
            && Objects.equal(this.digital, that.digital)
            && Objects.equal(this.index, that.index)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.x, that.x)
            && Objects.equal(this.y, that.y)
            && Objects.equal(this.z, that.z);
    }

    /**
     * Combines the base hash with the same fields that equals compares, so equal presets hash
     * alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
            description, digital, index, name, x, y, z);
    }

    /**
     * omitNullValues leaves out unset optional fields, so a preset with only a name prints just
     * the name and the nested "super" entry.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PtzPreset.class)
            .add("description", description)
            .add("digital", digital)
            .add("index", index)
            .add("name", name)
            .add("x", x)
            .add("y", y)
            .add("z", z)
            .add("super", super.toString())
        .omitNullValues().toString();
    }

    /**
     * Starts an empty builder in which name must still be set before build.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from a copy of an existing preset, so single fields can be changed and a new instance
     * built.
     */
    public static Builder builder(PtzPreset copy) {
        return new Builder(copy);
    }
}
