package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * A rectangle of the grid a pixel search divides the image into: left and top cell, width and
 * height in cells.
 */
public class Rectangle {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String HEIGHT = "h";
        public static final String LEFT = "l";
        public static final String TOP = "t";
        public static final String WIDTH = "w";
    }

    private final Integer height;
    private final Integer left;
    private final Integer top;
    private final Integer width;

    @JsonCreator
    public Rectangle(@JsonProperty(Field.HEIGHT) Integer height,
                     @JsonProperty(Field.LEFT) Integer left,
                     @JsonProperty(Field.TOP) Integer top,
                     @JsonProperty(Field.WIDTH) Integer width) {
        this.height = Preconditions.checkNotNull(height, "height (Integer) is a required field");
        this.left = Preconditions.checkNotNull(left, "left (Integer) is a required field");
        this.top = Preconditions.checkNotNull(top, "top (Integer) is a required field");
        this.width = Preconditions.checkNotNull(width, "width (Integer) is a required field");
    }

    @JsonProperty(Field.HEIGHT)
    public Integer getHeight() {
        return height;
    }

    @JsonProperty(Field.LEFT)
    public Integer getLeft() {
        return left;
    }

    @JsonProperty(Field.TOP)
    public Integer getTop() {
        return top;
    }

    @JsonProperty(Field.WIDTH)
    public Integer getWidth() {
        return width;
    }

    public static class Builder {

        private Integer height;
        private Integer left;
        private Integer top;
        private Integer width;

        public Builder() {
            // Nothing
        }

        public Builder(Rectangle original) {
            this.height = original.getHeight();
            this.left = original.getLeft();
            this.top = original.getTop();
            this.width = original.getWidth();
        }

        public Builder height(Integer height) {
            this.height = height;
            return this;
        }

        public Builder left(Integer left) {
            this.left = left;
            return this;
        }

        public Builder top(Integer top) {
            this.top = top;
            return this;
        }

        public Builder width(Integer width) {
            this.width = width;
            return this;
        }

        public Rectangle build() {
            return new Rectangle(height,
                    left,
                    top,
                    width);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Rectangle)) {
            return false;
        }
        Rectangle that = (Rectangle) other;
        return Objects.equal(this.height, that.height)
                && Objects.equal(this.left, that.left)
                && Objects.equal(this.top, that.top)
                && Objects.equal(this.width, that.width);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(height, left, top, width);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Rectangle.class)
                .add("height", height)
                .add("left", left)
                .add("top", top)
                .add("width", width)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Rectangle copy) {
        return new Builder(copy);
    }
}
