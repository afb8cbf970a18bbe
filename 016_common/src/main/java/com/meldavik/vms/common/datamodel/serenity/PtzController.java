/*
 * Immutable model of a PTZ controller resource, read from and written to JSON by Jackson. The
 * private constructor is the JSON creator, and each getter is bound to the same property-name
 * constant, so changing one constant renames the property for both reading and writing. Every
 * numeric and lock field is nullable on input and stored as a Guava Optional, so a missing JSON
 * property becomes absent rather than null. Other code builds instances through Builder, whose
 * setters take plain nullable values and whose build calls the same constructor; copy unwraps an
 * existing instance back into those values for editing.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

public class PtzController extends SerenityResource {

    /**
     * These names are used by the creator parameters, the getter annotations and the toString keys
     * alike; the expiry key is lock_expire_time even though the field is named lockedExpireTime.
     */
    public static final String FOCUS_PROPERTY_NAME = "focus";
    public static final String IRIS_PROPERTY_NAME = "iris";
    public static final String VFOCUS_PROPERTY_NAME = "vfocus";
    public static final String VIRIS_PROPERTY_NAME = "viris";
    public static final String VX_PROPERTY_NAME = "vx";
    public static final String VY_PROPERTY_NAME = "vy";
    public static final String VZ_PROPERTY_NAME = "vz";
    public static final String X_PROPERTY_NAME = "x";
    public static final String Y_PROPERTY_NAME = "y";
    public static final String Z_PROPERTY_NAME = "z";
    public static final String LOCKED_PROPERTY_NAME = "locked";
    public static final String LOCKED_EXPIRE_TIME_PROPERTY_NAME = "lock_expire_time";

    /**
     * None of these fields is ever null: an absent Optional stands for a property that was missing
     * or null in the input.
     */
    private final Optional<Integer> focus;
    private final Optional<Integer> iris;
    private final Optional<Integer> vfocus;
    private final Optional<Integer> viris;
    private final Optional<Integer> vx;
    private final Optional<Integer> vy;
    private final Optional<Integer> vz;
    private final Optional<Integer> x;
    private final Optional<Integer> y;
    private final Optional<Integer> z;
    private final Optional<Boolean> locked;
    private final Optional<Integer> lockedExpireTime;

    @JsonCreator
    private PtzController(
            @JsonProperty(FOCUS_PROPERTY_NAME) Integer focus,
            @JsonProperty(IRIS_PROPERTY_NAME) Integer iris,
            @JsonProperty(VFOCUS_PROPERTY_NAME) Integer vfocus,
            @JsonProperty(VIRIS_PROPERTY_NAME) Integer viris,
            @JsonProperty(VX_PROPERTY_NAME) Integer vx,
            @JsonProperty(VY_PROPERTY_NAME) Integer vy,
            @JsonProperty(VZ_PROPERTY_NAME) Integer vz,
            @JsonProperty(X_PROPERTY_NAME) Integer x,
            @JsonProperty(Y_PROPERTY_NAME) Integer y,
            @JsonProperty(Z_PROPERTY_NAME) Integer z,
            @JsonProperty(LOCKED_PROPERTY_NAME) Boolean locked,
            @JsonProperty(LOCKED_EXPIRE_TIME_PROPERTY_NAME) Integer lockExpireTime,
            @JsonProperty("_limits") LimitsContainer limits,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // The etag is always passed as null, and limits is forwarded as given; a null links map is
        // replaced by an empty one, so this constructor never hands null links to the superclass.
        super(ResourceTypeEnum.PTZ_CONTROLLER,
                null,
                links == null ? ImmutableMap.<SerenityRelationEnum, URI>of() : links,
                limits);
        // fromNullable turns a null argument into absent, so both Jackson with missing properties
        // and Builder with unset values produce absent fields.
        this.focus = Optional.fromNullable(focus);
        this.iris = Optional.fromNullable(iris);
        this.vfocus = Optional.fromNullable(vfocus);
        this.viris = Optional.fromNullable(viris);
        this.vx = Optional.fromNullable(vx);
        this.vy = Optional.fromNullable(vy);
        this.vz = Optional.fromNullable(vz);
        this.x = Optional.fromNullable(x);
        this.y = Optional.fromNullable(y);
        this.z = Optional.fromNullable(z);
        this.locked = Optional.fromNullable(locked);
        this.lockedExpireTime = Optional.fromNullable(lockExpireTime);
    }

    /**
     * Each getter returns the stored Optional unchanged, and its annotation makes Jackson write it
     * under the same name the creator reads, so the JSON round-trips.
     */
    @JsonProperty(FOCUS_PROPERTY_NAME)
    public Optional<Integer> getFocus() {
        return focus;
    }

    @JsonProperty(IRIS_PROPERTY_NAME)
    public Optional<Integer> getIris() {
        return iris;
    }

    @JsonProperty(VFOCUS_PROPERTY_NAME)
    public Optional<Integer> getVfocus() {
        return vfocus;
    }

    @JsonProperty(VIRIS_PROPERTY_NAME)
    public Optional<Integer> getViris() {
        return viris;
    }

    @JsonProperty(VX_PROPERTY_NAME)
    public Optional<Integer> getVx() {
        return vx;
    }

    @JsonProperty(VY_PROPERTY_NAME)
    public Optional<Integer> getVy() {
        return vy;
    }

    @JsonProperty(VZ_PROPERTY_NAME)
    public Optional<Integer> getVz() {
        return vz;
    }

    @JsonProperty(X_PROPERTY_NAME)
    public Optional<Integer> getX() {
        return x;
    }

    @JsonProperty(Y_PROPERTY_NAME)
    public Optional<Integer> getY() {
        return y;
    }

    @JsonProperty(Z_PROPERTY_NAME)
    public Optional<Integer> getZ() {
        return z;
    }

    @JsonProperty(LOCKED_PROPERTY_NAME)
    public Optional<Boolean> getLocked() {
        return locked;
    }

    @JsonProperty(LOCKED_EXPIRE_TIME_PROPERTY_NAME)
    public Optional<Integer> getLockExpireTime() {
        return lockedExpireTime;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PtzController)) return false;

        PtzController that = (PtzController) other;
        // super.equals runs first, so inherited state must also match; Optional equality then
        // compares contents, so two absent values are equal and absent never equals present.
        return super.equals(other) &&
                Objects.equal(this.focus, that.focus) &&
                Objects.equal(this.iris, that.iris) &&
                Objects.equal(this.vfocus, that.vfocus) &&
                Objects.equal(this.viris, that.viris) &&
                Objects.equal(this.vx, that.vx) &&
                Objects.equal(this.vy, that.vy) &&
                Objects.equal(this.vz, that.vz) &&
                Objects.equal(this.x, that.x) &&
                Objects.equal(this.y, that.y) &&
                Objects.equal(this.z, that.z) &&
                Objects.equal(this.locked, that.locked) &&
                Objects.equal(this.lockedExpireTime, that.lockedExpireTime);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to a hash of the same twelve fields that equals compares, so
        // equal instances give equal hashes; int addition wraps if the sum leaves the int range.
        return super.hashCode() + Objects.hashCode(
                focus,
                iris,
                vfocus,
                viris,
                vx,
                vy,
                vz,
                x,
                y,
                z,
                locked,
                lockedExpireTime
                );
    }

    @Override
    public String toString() {
        // Extends the superclass's string helper with each field under its JSON name; the values
        // are non-null Optionals, so absent fields still appear in the output.
        return toStringHelper()
                .add(FOCUS_PROPERTY_NAME, focus)
                .add(IRIS_PROPERTY_NAME, iris)
                .add(VFOCUS_PROPERTY_NAME, vfocus)
                .add(VIRIS_PROPERTY_NAME, viris)
                .add(VX_PROPERTY_NAME, vx)
                .add(VY_PROPERTY_NAME, vy)
                .add(VZ_PROPERTY_NAME, vz)
                .add(X_PROPERTY_NAME, x)
                .add(Y_PROPERTY_NAME, y)
                .add(Z_PROPERTY_NAME, z)
                .add(LOCKED_PROPERTY_NAME, locked)
                .add(LOCKED_EXPIRE_TIME_PROPERTY_NAME, lockedExpireTime)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable staging for a PtzController whose fields hold plain nullable values, with null
     * meaning absent; nothing is validated, and the constructor accepts null for every field.
     */
    public static final class Builder {

        private Integer focus;
        private Integer iris;
        private Integer vfocus;
        private Integer viris;
        private Integer vx;
        private Integer vy;
        private Integer vz;
        private Integer x;
        private Integer y;
        private Integer z;
        private Boolean locked;
        private Integer lockedExpireTime;
        /**
         * limits is held as a raw map and wrapped in a LimitsContainer only at build, while links
         * is stored already converted to the relation-to-URI map that the constructor expects.
         */
        private ImmutableMap<String, SerenityResource> limits;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {}

        public PtzController build() {
            // A new LimitsContainer is created on every build from the current limits map, which
            // is null if neither limits nor copy has set it.
            return new PtzController(
                    focus,
                    iris,
                    vfocus,
                    viris,
                    vx,
                    vy,
                    vz,
                    x,
                    y,
                    z,
                    locked,
                    lockedExpireTime,
                    new LimitsContainer(limits),
                    links);
        }

        /**
         * Loads every field from an existing instance, including the inherited limits and links,
         * by unwrapping each Optional to its value or null; later setter calls then edit only the
         * builder, and rep keeps its final fields.
         */
        public Builder copy(PtzController rep) {
            this.focus = rep.focus.orNull();
            this.iris = rep.iris.orNull();
            this.vfocus = rep.vfocus.orNull();
            this.viris = rep.viris.orNull();
            this.vx = rep.vx.orNull();
            this.vy = rep.vy.orNull();
            this.vz = rep.vz.orNull();
            this.x = rep.x.orNull();
            this.y = rep.y.orNull();
            this.z = rep.z.orNull();
            this.locked = rep.locked.orNull();
            this.lockedExpireTime = rep.lockedExpireTime.orNull();
            this.limits = rep.limits.orNull();
            this.links = rep.links.orNull();
            return this;
        }

        public Builder limits(ImmutableMap<String,SerenityResource> limits) {
            this.limits = limits;
            return this;
        }

        /**
         * The link list is converted through SerenityResource.toMap when it is set, so build
         * passes the ready map straight to the constructor.
         */
        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(links);
            return this;
        }

        public Builder focus(Integer focus) {
            this.focus = focus;
            return this;
        }

        public Builder iris(Integer iris) {
            this.iris = iris;
            return this;
        }

        public Builder vfocus(Integer vfocus) {
            this.vfocus = vfocus;
            return this;
        }

        public Builder viris(Integer viris) {
            this.viris = viris;
            return this;
        }

        public Builder vx(Integer vx) {
            this.vx = vx;
            return this;
        }

        public Builder vy(Integer vy) {
            this.vy = vy;
            return this;
        }

        public Builder vz(Integer vz) {
            this.vz = vz;
            return this;
        }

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

        public Builder locked(Boolean locked) {
            this.locked = locked;
            return this;
        }

        /**
         * Writes lockedExpireTime, which build passes to the constructor as its lock_expire_time
         * argument.
         */
        public Builder lockExpireTime(Integer lockExpireTime) {
            this.lockedExpireTime = lockExpireTime;
            return this;
        }
    }
}
