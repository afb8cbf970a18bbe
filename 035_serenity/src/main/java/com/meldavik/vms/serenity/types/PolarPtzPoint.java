package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A pan/tilt position of a PTZ camera, as sent to the camera for linked PTZ.
 */
public class PolarPtzPoint {

    public static class Field {
        public static final String PAN = "pan";
        public static final String TILT = "tilt";
    }

    private final Double pan;
    private final Double tilt;

    @JsonCreator
    public PolarPtzPoint(@JsonProperty(Field.PAN) Double pan,
                         @JsonProperty(Field.TILT) Double tilt) {
        this.pan = Preconditions.checkNotNull(pan, "pan (Double) is a required field");
        this.tilt = Preconditions.checkNotNull(tilt, "tilt (Double) is a required field");
    }

    @JsonProperty(Field.PAN)
    public Double getPan() {
        return pan;
    }

    @JsonProperty(Field.TILT)
    public Double getTilt() {
        return tilt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PolarPtzPoint)) {
            return false;
        }
        PolarPtzPoint that = (PolarPtzPoint) other;
        return Objects.equals(pan, that.pan)
                && Objects.equals(tilt, that.tilt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pan, tilt);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PolarPtzPoint.class)
                .add("pan", pan)
                .add("tilt", tilt)
                .omitNullValues()
                .toString();
    }
}
