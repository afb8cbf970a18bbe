package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * The direction of a wrong-way zone: a point of the image the direction runs through and
 * its angle.
 */
public class Vector {

    public static class Field {
        public static final String X = "x";
        public static final String Y = "y";
        public static final String ANGLE = "angle";
    }

    private final Double x;
    private final Double y;
    private final Double angle;

    @JsonCreator
    public Vector(@JsonProperty(Field.X) Double x,
                  @JsonProperty(Field.Y) Double y,
                  @JsonProperty(Field.ANGLE) Double angle) {
        this.x = Preconditions.checkNotNull(x, "x (Double) is a required field");
        this.y = Preconditions.checkNotNull(y, "y (Double) is a required field");
        this.angle = Preconditions.checkNotNull(angle, "angle (Double) is a required field");
    }

    @JsonProperty(Field.X)
    public Double getX() {
        return x;
    }

    @JsonProperty(Field.Y)
    public Double getY() {
        return y;
    }

    @JsonProperty(Field.ANGLE)
    public Double getAngle() {
        return angle;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Vector)) {
            return false;
        }
        Vector that = (Vector) other;
        return Objects.equals(x, that.x)
                && Objects.equals(y, that.y)
                && Objects.equals(angle, that.angle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, angle);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Vector.class)
                .add("x", x)
                .add("y", y)
                .add("angle", angle)
                .omitNullValues()
                .toString();
    }
}
