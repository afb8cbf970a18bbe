/*
 * Mutable pair of nullable pan and tilt values with chaining setters and value equality.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class PTZPoint {

    private Double pan;
    private Double tilt;

    public PTZPoint(Double pan, Double tilt) {
        this.pan = pan;
        this.tilt = tilt;
    }


    public Double getPan() {
        return pan;
    }

    public Double getTilt() {
        return tilt;
    }

    /**
     * Returns this so calls chain, as in new PTZPoint(0.0, 0.0).setPan(0.5).setTilt(-0.2).
     */
    public PTZPoint setPan(Double pan) {
        this.pan = pan;
        return this;
    }

    public PTZPoint setTilt(Double tilt) {
        this.tilt = tilt;
        return this;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("pan", pan)
            .add("tilt", tilt)
            .omitNullValues()
            .toString();
    }

    @Override
    public int hashCode() {
        // The hash follows pan and tilt, so changing either after the point is placed in a
        // hash-based collection leaves it under the wrong hash.
        return Objects.hash(pan, tilt);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PTZPoint)) {
            return false;
        }
        final PTZPoint that = (PTZPoint) obj;

        // Uses Double.equals, so 0.0 and -0.0 differ and NaN equals NaN.
        return Objects.equals(this.pan, that.pan) &&
                Objects.equals(this.tilt, that.tilt);
    }
}
