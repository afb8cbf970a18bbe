package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Tells which other device of the same driver a device (a metadata stream, an audio input) goes
 * with: the id of that device and its kind.
 */
public class DeviceAssociation {

    public enum Type {
        VIDEO,
        AUDIO
    }

    private final String id;
    private final Type type;

    public DeviceAssociation(String id, Type type) {
        this.id = Objects.requireNonNull(id);
        this.type = Objects.requireNonNull(type);
    }

    public String getAssociatedId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceAssociation)) {
            return false;
        }
        DeviceAssociation that = (DeviceAssociation) other;
        return id.equals(that.id) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DeviceAssociation.class).add("id", id).add("type", type).toString();
    }
}
