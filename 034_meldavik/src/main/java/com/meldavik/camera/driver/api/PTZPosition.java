package com.meldavik.camera.driver.api;

import java.util.Objects;
import java.util.Optional;

/**
 * Pan (x), tilt (y) and zoom (z) values, as a position or as velocities. An empty axis is one the
 * value doesn't give (not reported, or left unchanged when set).
 */
public class PTZPosition {

    private Optional<Integer> x;
    private Optional<Integer> y;
    private Optional<Integer> z;

    /**
     * No axis given.
     */
    public PTZPosition() {
        this(Optional.empty(), Optional.empty(), Optional.empty());
    }

    public PTZPosition(int x, int y, int z) {
        this(Optional.of(x), Optional.of(y), Optional.of(z));
    }

    public PTZPosition(Optional<Integer> x, Optional<Integer> y, Optional<Integer> z) {
        this.x = Objects.requireNonNull(x);
        this.y = Objects.requireNonNull(y);
        this.z = Objects.requireNonNull(z);
    }

    public Optional<Integer> getX() {
        return x;
    }

    public void setX(Optional<Integer> x) {
        this.x = Objects.requireNonNull(x);
    }

    public Optional<Integer> getY() {
        return y;
    }

    public void setY(Optional<Integer> y) {
        this.y = Objects.requireNonNull(y);
    }

    public Optional<Integer> getZ() {
        return z;
    }

    public void setZ(Optional<Integer> z) {
        this.z = Objects.requireNonNull(z);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PTZPosition)) {
            return false;
        }
        PTZPosition that = (PTZPosition) other;
        return x.equals(that.x) && y.equals(that.y) && z.equals(that.z);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "PTZPosition[x=" + x.orElse(null) + ", y=" + y.orElse(null) + ", z=" + z.orElse(null) + "]";
    }
}
