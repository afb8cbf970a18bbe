/*
 * Holds a wrong-way zone setting as an immutable value that Jackson reads and writes as JSON: an
 * optional minimum trigger angle, a required vector and a required list of points. The Builder
 * gathers points in a mutable list and freezes it into an ImmutableList at build time, so the
 * finished object cannot be changed through the list it exposes.
 */
package com.meldavik.vms.vxs.db.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.serenity.types.Point;
import com.meldavik.vms.serenity.types.Vector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "class", visible = true)
public class ObjectWrongWayZoneDbType {

    private static final String MIN_TRIGGER_ANGLE = "min_trigger_angle";
    private static final String VECTOR            = "vector";
    private static final String ZONE              = "zone";

    private final Integer minTriggerAngle;
    private final Vector vector;
    private final ImmutableList<Point> zone;

    /**
     * Jackson passes null for a missing key; a missing vector or zone is rejected here with
     * NullPointerException, while a missing angle stays null and reads back as an empty Optional.
     */
    @JsonCreator
    public ObjectWrongWayZoneDbType(@JsonProperty(value = MIN_TRIGGER_ANGLE, required = false) Integer minTriggerAngle,
                                    @JsonProperty(value = VECTOR) Vector vector,
                                    @JsonProperty(value = ZONE) ImmutableList<Point> zone
    ) {
        this.minTriggerAngle = minTriggerAngle;
        Preconditions.checkNotNull(vector, "vector (Vector) is a required field");
        this.vector = vector;
        Preconditions.checkNotNull(zone, "zone (ImmutableList<Point>) is a required field");
        this.zone = zone;
    }

    @JsonProperty(MIN_TRIGGER_ANGLE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getMinTriggerAngle() {
        return Optional.ofNullable(minTriggerAngle);
    }

    @JsonProperty(VECTOR)
    public Vector getVector() {
        return vector;
    }

    @JsonProperty(ZONE)
    public ImmutableList<Point> getZone() {
        return zone;
    }


    /**
     * Points keep insertion order and duplicates are allowed; the list starts empty, so building
     * without adding points gives an empty zone rather than failing the null check.
     */
    public static class Builder {
        private Integer minTriggerAngle;
        private Vector vector;
        private List<Point> zone;


        public Builder() {
            zone = new ArrayList<>();
        }

        /**
         * Copies the original's points into a fresh list, so edits to this Builder never touch the
         * original's list.
         */
        public Builder(ObjectWrongWayZoneDbType original) {
            this.minTriggerAngle = original.getMinTriggerAngle().orElse(null);
            this.vector = original.getVector();
            this.zone = new ArrayList<>();
            this.addZone(original.getZone());
        }

        public Builder minTriggerAngle(Integer minTriggerAngle) {
            this.minTriggerAngle = minTriggerAngle;
            return this;
        }

        public Builder vector(Vector vector) {
            this.vector = vector;
            return this;
        }


        public Builder addZone(Point zone) {
            this.zone.add(zone);
            return this;
        }

        public Builder addZone(Collection<Point> zone) {
            this.zone.addAll(zone);
            return this;
        }

        /**
         * Removes only the first point equal to the argument; nothing happens if none matches.
         */
        public Builder removeZone(Point zone) {
            this.zone.remove(zone);
            return this;
        }

        public Builder clearZone() {
            this.zone.clear();
            return this;
        }


        public ObjectWrongWayZoneDbType build() {
            // ImmutableList.copyOf throws NullPointerException on null elements, so a null point
            // added to the Builder fails here rather than when it was added.
            return new ObjectWrongWayZoneDbType(minTriggerAngle, vector, ImmutableList.copyOf(zone));
        }
    }


    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof ObjectWrongWayZoneDbType))
            return false;

        ObjectWrongWayZoneDbType that = (ObjectWrongWayZoneDbType) other;
        // The zone comparison is order-sensitive: the same points in a different order make the
        // two values unequal.
        return Objects.equal(this.minTriggerAngle, that.minTriggerAngle) &&
               Objects.equal(this.vector, that.vector) &&
               Objects.equal(this.zone, that.zone);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.minTriggerAngle, this.vector, this.zone);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ObjectWrongWayZoneDbType copy) {
        return new Builder(copy);
    }
}
