package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A point of an analytic zone or line in the camera image, in the coordinates the camera's
 * analytics use.
 */
public class Point {

    public static class Field {
        public static final String X = "x";
        public static final String Y = "y";
    }

    private final Double x;
    private final Double y;

    @JsonCreator
    public Point(@JsonProperty(Field.X) Double x,
                 @JsonProperty(Field.Y) Double y) {
        this.x = Preconditions.checkNotNull(x, "x (Double) is a required field");
        this.y = Preconditions.checkNotNull(y, "y (Double) is a required field");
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
        if (!(other instanceof Point)) {
            return false;
        }
        Point that = (Point) other;
        return Objects.equals(x, that.x)
                && Objects.equals(y, that.y);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Point.class)
                .add("x", x)
                .add("y", y)
                .omitNullValues()
                .toString();
    }
}
