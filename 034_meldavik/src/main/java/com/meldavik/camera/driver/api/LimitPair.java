package com.meldavik.camera.driver.api;

import java.util.Objects;

/**
 * Upper and lower bound of one control value (a velocity, a focus or iris position). The maximum
 * comes first.
 */
public class LimitPair {

    private final int max;
    private final int min;

    public LimitPair(int max, int min) {
        this.max = max;
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    /**
     * Whether value lies between min and max, both included.
     */
    public boolean contains(int value) {
        return value >= min && value <= max;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LimitPair)) {
            return false;
        }
        LimitPair that = (LimitPair) other;
        return max == that.max && min == that.min;
    }

    @Override
    public int hashCode() {
        return Objects.hash(max, min);
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
