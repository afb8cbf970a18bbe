/*
 * Holds a marker patch whose x, y, direction, name and resource reference are each optional. Any
 * of them that is missing or null in the JSON becomes absent, so a caller can apply only the
 * fields that were sent. No value is range-checked.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.meldavik.vms.common.datamodel.ResourceRef;

/**
 * Patch marker resource
 *
 */
public class PatchMarker {

    public static final class Field {

        public static final String DIRECTION = "direction";
        public static final String NAME = "name";
        public static final String RESOURCE_REF = "resource_ref";
        public static final String X = "x";
        public static final String Y = "y";

    }

    /**
     * x and y are independent: either may be present without the other.
     */
    private final Optional<Double> x;

    private final Optional<Double> y;

    private final Optional<String> name;

    private final Optional<ResourceRef> resourceRef;

    /**
     * Any double is kept as given, including negative values.
     */
    private final Optional<Double> direction;

    /**
     * Jackson binds parameters by property name, so their order need not match the order in the
     * JSON.
     */
    @JsonCreator
    public PatchMarker(@JsonProperty(Field.X) Double x, @JsonProperty(Field.Y) Double y,
                       @JsonProperty(Field.NAME) String name,
                       @JsonProperty(Field.RESOURCE_REF) ResourceRef resourceRef,
                       @JsonProperty(Field.DIRECTION) Double direction) {
        this.x = Optional.<Double>fromNullable(x);
        this.y = Optional.<Double>fromNullable(y);
        this.direction = Optional.<Double>fromNullable(direction);
        this.name = Optional.<String>fromNullable(name);
        // A present reference is stored without any check of what it points to.
        this.resourceRef =
                Optional.<ResourceRef>fromNullable(resourceRef);
    }

    @JsonProperty(Field.X)
    public Optional<Double> getX() {
        return x;
    }

    @JsonProperty(Field.Y)
    public Optional<Double> getY() {
        return y;
    }

    @JsonProperty(Field.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(Field.RESOURCE_REF)
    public Optional<ResourceRef> getResourceRef() {
        return resourceRef;
    }

    @JsonProperty(Field.DIRECTION)
    public Optional<Double> getDirection() {
        return direction;
    }
}
