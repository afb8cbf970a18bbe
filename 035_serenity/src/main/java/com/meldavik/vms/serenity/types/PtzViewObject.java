/*
 * Models a resource with three optional integer coordinates x, y and z, together with the common
 * resource fields of SerenityResource. Jackson creates it through the annotated constructor and
 * serializes it through the getters, which return Optionals. Code uses the nested Builder, either
 * fresh or seeded from an existing instance. No coordinate is required. The range check on x and y
 * is in validate(), which neither the constructor nor build() calls, so callers must run it
 * themselves before relying on those limits.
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class PtzViewObject extends SerenityResource {

    /**
     * Null when absent; the getter turns null into an empty Optional.
     */
    private final Integer x;
    private final Integer y;
    private final Integer z;
    public static final class Field {

        public static final String X = "x";
        public static final String Y = "y";
        public static final String Z = "z";

    }

    /**
     * The accessor of each entry returns the getter's Optional, not a bare Integer; all three
     * entries are read-only (R).
     */
    public enum FieldEnum implements SerenityField<PtzViewObject> {

        X("x", Integer.class, PtzViewObject::getX, ReadWriteEnum.R),
        Y("y", Integer.class, PtzViewObject::getY, ReadWriteEnum.R),
        Z("z", Integer.class, PtzViewObject::getZ, ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        private Function<PtzViewObject, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<PtzViewObject, Object> accessor, ReadWriteEnum rw) {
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
        public Function<PtzViewObject, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }

    }

    /**
     * No argument is checked here, so out-of-range or null coordinates are accepted as given; a
     * coordinate missing from the JSON arrives as null.
     */
    @JsonCreator
    public PtzViewObject(
            @JsonProperty("_type") final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") final DateTime lastModified,
            @JsonProperty("_system_id") final String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") final Boolean trash, 
            @JsonProperty("x") final Integer x,
            @JsonProperty("y") final Integer y,
            @JsonProperty("z") Integer z
    ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * NON_EMPTY keeps an absent coordinate out of the serialized JSON instead of writing null.
     */
    @JsonProperty("x")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getX() {
        return Optional.ofNullable(x);
    }

    @JsonProperty("y")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getY() {
        return Optional.ofNullable(y);
    }

    @JsonProperty("z")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getZ() {
        return Optional.ofNullable(z);
    }

    /**
     * x and y are offsets in percent of the field of view (a driver maps 100 to the edge of the
     * view), so each must lie in -100..100; otherwise 400 Bad Request.
     */
    public void validate() {
        // Bounds are passed as longs. For example, x = 150 or y = -101 is rejected, while x = 100
        // and y = -100 pass. This method does not check z.
        SerenityPreconditions.checkValueInRange(x, -100L, 100L, Field.X, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValueInRange(y, -100L, 100L, Field.Y, SerenityPreconditions.BadRequest);
    }

    /**
     * Chainable builder with no required field, so build() on a fresh builder gives a resource
     * with only its default type and empty maps.
     */
    public static class Builder {

        /**
         * Defaults to this class's resource type; the protected setter lets only subclasses or
         * same-package code change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.PTZ_VIEW_OBJECT;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer x;
        private Integer y;
        private Integer z;


        public Builder() {
        }

        /**
         * Unwraps each Optional to null and copies the maps into the builder's own HashMaps, so
         * edits made here do not change the original's maps.
         */
        public Builder(PtzViewObject original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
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

        /**
         * Not range-checked; a value outside -100..100 only fails once validate() is called on the
         * built object.
         */
        public Builder x(Integer x) {
            this.x = x;
            return this;
        }

        public Builder y(Integer y) {
            this.y = y;
            return this;
        }

        public Builder z(Integer z) {
            this.z = z;
            return this;
        }

        /**
         * Replaces all links set so far; if two links share a rel, the later one wins, and a null
         * collection throws before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Does not call validate(); the immutable copies of links and limits throw
         * NullPointerException on null keys or values.
         */
        public PtzViewObject build() {
            return new PtzViewObject(
                    resourceType, lastModified, systemId,
                    ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits),
                    trash, x, y, z);
        }

    }

    /**
     * Coordinates are compared with null-tolerant Objects.equal, so two objects that both lack z
     * still match on z.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PtzViewObject)) {
            return false;
        }
        PtzViewObject that = (PtzViewObject) other;
        return super.equals(that)
                && Objects.equal(this.x, that.x)
                && Objects.equal(this.y, that.y)
                && Objects.equal(this.z, that.z);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.x,
                this.y,
                this.z
        );
    }

    @Override
    public String toString() {
        // Null coordinates are omitted; for x = 5, y null and z = 2 only x and z appear next to
        // the super entry.
        return MoreObjects.toStringHelper(PtzViewObject.class)
                .add("x", x)
                .add("y", y)
                .add("z", z)
                .add("super", super.toString()).omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PtzViewObject copy) {
        return new Builder(copy);
    }

}
