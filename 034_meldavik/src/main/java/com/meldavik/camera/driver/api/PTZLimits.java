/*
 * Holds minimum and maximum pairs for pan, tilt and zoom, filled in through a Builder that checks
 * each pair. The Builder writes straight into one PTZLimits instance and build() returns that same
 * instance, so builder calls made after build() change the object already returned.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;

public class PTZLimits {

    private LimitPair panLimits;
    private LimitPair tiltLimits;
    private LimitPair zoomLimits;

    public LimitPair getPanLimits() {
        return panLimits;
    }

    public LimitPair getTiltLimits() {
        return tiltLimits;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || !(obj instanceof PTZLimits)) {
            return false;
        }

        PTZLimits other = (PTZLimits) obj;

        // Matches the six values pairwise, min against min and max against max, for pan, tilt and
        // zoom.
        return panLimits.getMin() == other.panLimits.getMin() && panLimits.getMax() == other.panLimits.getMax()
                && tiltLimits.getMin() == other.tiltLimits.getMin() && tiltLimits.getMax() == other.tiltLimits.getMax()
                && zoomLimits.getMin() == other.zoomLimits.getMin() && zoomLimits.getMax() == other.zoomLimits.getMax();
    }

    public LimitPair getZoomLimits() {
        return zoomLimits;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private PTZLimits ptzLimits;

        private Builder() {
            ptzLimits = new PTZLimits();
        }

        /**
         * Adopts the given instance itself rather than copying it, so later limit calls on this
         * builder modify that object.
         */
        public Builder copy(PTZLimits limits) {
            ptzLimits = limits;
            return this;
        }

        /**
         * Arguments come maximum first: panLimits(170, -170) stores max 170 and min -170, while
         * panLimits(-170, 170) fails with IllegalArgumentException. Tilt and zoom use the same
         * order and check.
         */
        public Builder panLimits(int max, int min) {
            Preconditions.checkArgument(min <= max);
            ptzLimits.panLimits = new LimitPair(max, min);
            return this;
        }

        public Builder tiltLimits(int max, int min) {
            Preconditions.checkArgument(min <= max);
            ptzLimits.tiltLimits = new LimitPair(max, min);
            return this;
        }

        public Builder zoomLimits(int max, int min) {
            Preconditions.checkArgument(min <= max);
            ptzLimits.zoomLimits = new LimitPair(max, min);
            return this;
        }

        public PTZLimits build() {
            return ptzLimits;
        }
    }
}
