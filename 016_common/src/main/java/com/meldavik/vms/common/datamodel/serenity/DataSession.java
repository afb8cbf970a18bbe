/*
 * Immutable JSON-mapped record of one data session: the data interface it uses, an id, optional
 * quality, speed, time and x/y resolution values, and resource links. Jackson builds instances
 * through the private creator constructor. Builder.build() calls that same constructor, so on both
 * paths a missing numeric or time value becomes Optional.absent() in one place. Builder.copy
 * unwraps each Optional back to null, so copy(s).build() passes the original raw values and yields
 * an equal object. Getters carry the same Field names the creator reads, so written JSON uses the
 * same keys.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

import org.joda.time.DateTime;

public class DataSession extends SerenityResource {

    /**
     * JSON key names shared by the creator parameters, the getters and toString, so renaming a
     * constant here changes both reading and writing.
     */
    public static final class Field {
        public static final String DATA_INTERFACE = "data_interface";
        public static final String ID = "id";
        public static final String QUALITY = "quality";
        public static final String SPEED = "speed";
        public static final String TIME = "time";
        public static final String X_RESOLUTION = "x_resolution";
        public static final String Y_RESOLUTION = "y_resolution";
    }

    /**
     * Stored as given with no null check, so a session built without a data interface or id keeps
     * null here.
     */
    private final DataInterface dataInterface;
    private final String id;
    /**
     * These five fields are absent when the JSON omits the key or sends null, because the
     * constructor wraps each nullable with Optional.fromNullable.
     */
    private final Optional<Integer> quality;
    private final Optional<Integer> speed;
    private final Optional<DateTime> time;
    private final Optional<Integer> xResolution;
    private final Optional<Integer> yResolution;

    @JsonCreator
    private DataSession(@JsonProperty(Field.DATA_INTERFACE) DataInterface dataInterface,
                        @JsonProperty(Field.ID) String id,
                        @JsonProperty(Field.QUALITY) Integer quality,
                        @JsonProperty(Field.SPEED) Integer speed,
                        @JsonProperty(Field.TIME) DateTime time,
                        @JsonProperty(Field.X_RESOLUTION) Integer xResolution,
                        @JsonProperty(Field.Y_RESOLUTION) Integer yResolution,
                        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // The etag is always NULL_ETAG: it is never read from JSON and Builder has no way to set
        // it, so only the links pass through checkLinks on their way to the superclass.
        super(ResourceTypeEnum.DATA_SESSION, NULL_ETAG, checkLinks(links));
        this.dataInterface = dataInterface;
        this.id = id;
        this.quality = Optional.fromNullable(quality);
        this.speed = Optional.fromNullable(speed);
        this.time = Optional.fromNullable(time);
        this.xResolution = Optional.fromNullable(xResolution);
        this.yResolution = Optional.fromNullable(yResolution);
    }

    @JsonProperty(Field.DATA_INTERFACE)
    public DataInterface getDataInterface() {
        return dataInterface;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.QUALITY)
    public Optional<Integer> getQuality() {
        return quality;
    }

    @JsonProperty(Field.SPEED)
    public Optional<Integer> getSpeed() {
        return speed;
    }

    @JsonProperty(Field.TIME)
    public Optional<DateTime> getTime() {
        return time;
    }

    @JsonProperty(Field.X_RESOLUTION)
    public Optional<Integer> getXResolution() {
        return xResolution;
    }

    @JsonProperty(Field.Y_RESOLUTION)
    public Optional<Integer> getYResolution() {
        return yResolution;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataSession)) return false;

        DataSession that = (DataSession) other;

        // Requires super.equals to hold and each of the seven fields here to match;
        // Optional.absent() equals only another absent value, so a session with no quality differs
        // from any session whose quality is set.
        return super.equals(other)
                && Objects.equal(this.dataInterface, that.dataInterface)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.quality, that.quality)
                && Objects.equal(this.speed, that.speed)
                && Objects.equal(this.time, that.time)
                && Objects.equal(this.xResolution, that.xResolution)
                && Objects.equal(this.yResolution, that.yResolution);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to a hash of the same seven fields that equals compares, so
        // equal objects hash alike; int addition just wraps on overflow.
        return super.hashCode() + Objects.hashCode(dataInterface, id, quality, speed, time, xResolution, yResolution);
    }

    @Override
    public String toString() {
        // Starts from the superclass helper so inherited state prints first, then the fields here
        // under their JSON key names; each Optional prints in its own form, such as
        // Optional.absent().
        return super.toStringHelper()
                .add(Field.DATA_INTERFACE, dataInterface)
                .add(Field.ID, id)
                .add(Field.QUALITY, quality)
                .add(Field.SPEED, speed)
                .add(Field.TIME, time)
                .add(Field.X_RESOLUTION, xResolution)
                .add(Field.Y_RESOLUTION, yResolution)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable holder of raw nullable values with no validation; each setter returns this for
     * chaining, and every build() call makes a new DataSession from the current values.
     */
    public static final class Builder {
        private DataInterface dataInterface;
        private String id;
        private Integer quality;
        private Integer speed;
        private DateTime time;
        private Integer xResolution;
        private Integer yResolution;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() { }

        /**
         * Overwrites every builder field, links included, from rhs; orNull turns each absent
         * Optional back into null so build() wraps it the same way again. Example: rhs with
         * quality absent leaves quality null here, and the rebuilt session again has quality
         * absent.
         */
        public Builder copy(DataSession rhs) {
            this.dataInterface = rhs.dataInterface;
            this.id = rhs.id;
            this.quality = rhs.quality.orNull();
            this.speed = rhs.speed.orNull();
            this.time = rhs.time.orNull();
            this.xResolution = rhs.xResolution.orNull();
            this.yResolution = rhs.yResolution.orNull();
            this.links = rhs.links.orNull();
            return this;
        }

        /**
         * Passes links exactly as stored; if neither links() nor copy() was called, they reach
         * checkLinks as null.
         */
        public DataSession build() {
            return new DataSession(dataInterface, id, quality, speed, time, xResolution, yResolution, links);
        }

        public Builder dataInterface(DataInterface dataInterface) {
            this.dataInterface = dataInterface;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder quality(Integer quality) {
            this.quality = quality;
            return this;
        }

        public Builder speed(Integer speed) {
            this.speed = speed;
            return this;
        }

        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        public Builder xResolution(Integer xResolution) {
            this.xResolution = xResolution;
            return this;
        }

        public Builder yResolution(Integer yResolution) {
            this.yResolution = yResolution;
            return this;
        }

        /**
         * checkNotNull rejects a null list with NullPointerException; toMap then converts the
         * SerenityLink list into the relation-to-URI map form the constructor takes.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }
    }
}
