package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * One PTZ preset of a data source. Only the name is required; the other fields are optional.
 */
public class PtzPreset extends SerenityResource {

    public static final class Field {
        public static final String DESCRIPTION = "description";
        public static final String DIGITAL = "digital";
        public static final String INDEX = "index";
        public static final String NAME = "name";
        public static final String X = "x";
        public static final String Y = "y";
        public static final String Z = "z";
    }

    private final Optional<String> description;
    private final Optional<Boolean> digital;
    private final Optional<Integer> index;
    private final String name;
    private final Optional<Double> x;
    private final Optional<Double> y;
    private final Optional<Double> z;

    @JsonCreator
    private PtzPreset(@JsonProperty(Field.DESCRIPTION) final String description,
                      @JsonProperty(Field.DIGITAL) final Boolean digital,
                      @JsonProperty(Field.INDEX) final Integer index,
                      @JsonProperty(Field.NAME) final String name,
                      @JsonProperty(Field.X) final Double x,
                      @JsonProperty(Field.Y) final Double y,
                      @JsonProperty(Field.Z) final Double z,
                      @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links) {
        super(ResourceTypeEnum.PTZ_PRESET, NULL_ETAG, links);
        this.name = Preconditions.checkNotNull(name);
        this.description = Optional.fromNullable(description);
        this.digital = Optional.fromNullable(digital);
        this.index = Optional.fromNullable(index);
        this.x = Optional.fromNullable(x);
        this.y = Optional.fromNullable(y);
        this.z = Optional.fromNullable(z);
    }

    @JsonProperty(Field.DESCRIPTION)
    public Optional<String> getDescription() {
        return description;
    }

    @JsonProperty(Field.DIGITAL)
    public Optional<Boolean> isDigital() {
        return digital;
    }

    @JsonProperty(Field.INDEX)
    public Optional<Integer> getIndex() {
        return index;
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(Field.X)
    public Optional<Double> getX() {
        return x;
    }

    @JsonProperty(Field.Y)
    public Optional<Double> getY() {
        return y;
    }

    @JsonProperty(Field.Z)
    public Optional<Double> getZ() {
        return z;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PtzPreset)) {
            return false;
        }
        final PtzPreset that = (PtzPreset) other;
        return super.equals(other)
                && Objects.equal(description, that.description)
                && Objects.equal(digital, that.digital)
                && Objects.equal(index, that.index)
                && Objects.equal(name, that.name)
                && Objects.equal(x, that.x)
                && Objects.equal(y, that.y)
                && Objects.equal(z, that.z);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(description, digital, index, name, x, y, z);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(Field.DESCRIPTION, description)
                .add(Field.DIGITAL, digital)
                .add(Field.INDEX, index)
                .add(Field.NAME, name)
                .add(Field.X, x)
                .add(Field.Y, y)
                .add(Field.Z, z)
                .toString();
    }
}
