/*
 * Describes a marker to be posted: required x and y coordinates plus an optional direction, name
 * and resource reference. The private constructor serves both Jackson and Builder.build(). It
 * rejects a missing coordinate and wraps each optional input in a Guava Optional, so the getters
 * for those three fields never return null. Every marker passes a null etag to the parent.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceRef;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

/**
 * Represents a new marker used for when posting a marker to Serenity.
 */
public class NewMarker extends SerenityResource {
    /**
     * Absent when no direction was given; the field itself is never null.
     */
    private final Optional<Double> direction;
    private final Optional<String> name;
    private final Optional<ResourceRef> resourceRef;
    /**
     * Required; the constructor refuses null for both coordinates.
     */
    private final Double x;
    private final Double y;

    public static final class Field {
        public static final String DIRECTION = "direction";
        public static final String NAME = "name";
        public static final String RESOURCE_REF = "resource_ref";
        public static final String X = "x";
        public static final String Y = "y";
    }

    /**
     * Example: a builder with only x(1.0) set fails the y check with IllegalArgumentException
     * rather than NullPointerException, because checkArgument is used for the coordinates.
     */
    @JsonCreator
    private NewMarker(
            @JsonProperty(Field.DIRECTION) Double direction,
            @JsonProperty(Field.NAME) String name,
            @JsonProperty(Field.RESOURCE_REF) ResourceRef resourceRef,
            @JsonProperty(Field.X) Double x,
            @JsonProperty(Field.Y) Double y) {
        super(ResourceTypeEnum.NEW_MARKER, null);
        Preconditions.checkArgument(x != null);
        Preconditions.checkArgument(y != null);

        // fromNullable turns a null input into Optional.absent(), so two markers that both omitted
        // a field compare equal on it.
        this.direction = Optional.fromNullable(direction);
        this.name = Optional.fromNullable(name);
        this.resourceRef = Optional.fromNullable(resourceRef);
        this.x = x;
        this.y = y;
    }

    @JsonProperty(Field.DIRECTION)
    public Optional<Double> getDirection() {
        return direction;
    }

    @JsonProperty(Field.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(Field.RESOURCE_REF)
    public Optional<ResourceRef> getResourceRef() {
        return resourceRef;
    }

    @JsonProperty(Field.X)
    public Double getX() {
        return x;
    }

    @JsonProperty(Field.Y)
    public Double getY() {
        return y;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof NewMarker)) {
            return false;
        }

        NewMarker that = (NewMarker) other;

        return super.equals(other) &&
                Objects.equal(this.direction, that.direction) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.resourceRef, that.resourceRef) &&
                Objects.equal(this.x, that.x) &&
                Objects.equal(this.y, that.y);
    }

    @Override
    public int hashCode() {
        // Combines the parent's hash with the etag and all five fields by addition.
        return super.hashCode() + Objects.hashCode(etag, direction, name, resourceRef, x, y);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.DIRECTION, direction)
                .add(Field.NAME, name)
                .add(Field.RESOURCE_REF, resourceRef)
                .add(Field.X, x)
                .add(Field.Y, y)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reachable only through builder(), since its constructor is private. build() can be called
     * more than once, and each call creates a new marker from the current values.
     */
    public static final class Builder {
        private Double direction;
        private String name;
        private ResourceRef resourceRef;
        private Double x;
        private Double y;

        private Builder() {}

        public NewMarker build() {
            return new NewMarker(direction, name, resourceRef, x, y);
        }

        public Builder direction(Double direction) {
            this.direction = direction;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder resourceRef(ResourceRef resourceRef) {
            this.resourceRef = resourceRef;
            return this;
        }

        public Builder x(Double x) {
            this.x = x;
            return this;
        }

        public Builder y(Double y) {
            this.y = y;
            return this;
        }
    }
}
