package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Objects;
import java.util.UUID;

/**
 * A driver a factory provides: its id (the driver type stored with each device it drives), name,
 * version and the devices it supports.
 */
public class DriverDescription {

    private final UUID driverId;
    private final int driverVersion;
    private final String name;
    private final ImmutableList<DeviceDescription> supportedDevices;

    private DriverDescription(UUID driverId, int driverVersion, String name,
            ImmutableList<DeviceDescription> supportedDevices) {
        this.driverId = driverId;
        this.driverVersion = driverVersion;
        this.name = name;
        this.supportedDevices = supportedDevices;
    }

    public UUID getDriverId() {
        return driverId;
    }

    public int getDriverVersion() {
        return driverVersion;
    }

    public String getName() {
        return name;
    }

    public ImmutableList<DeviceDescription> getSupportedDevices() {
        return supportedDevices;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DriverDescription)) {
            return false;
        }
        DriverDescription that = (DriverDescription) other;
        return driverId.equals(that.driverId) && driverVersion == that.driverVersion && name.equals(that.name)
                && supportedDevices.equals(that.supportedDevices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(driverId, driverVersion, name, supportedDevices);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DriverDescription.class).add("driverId", driverId)
                .add("driverVersion", driverVersion).add("name", name).add("supportedDevices", supportedDevices)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private UUID driverId;
        private int driverVersion;
        private String name;
        private ImmutableList<DeviceDescription> supportedDevices = ImmutableList.of();

        private Builder() {
        }

        public Builder driverId(UUID driverId) {
            this.driverId = driverId;
            return this;
        }

        public Builder driverVersion(int driverVersion) {
            this.driverVersion = driverVersion;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder supportedDevices(Iterable<DeviceDescription> supportedDevices) {
            this.supportedDevices = ImmutableList.copyOf(supportedDevices);
            return this;
        }

        /**
         * Driver id and name are required.
         */
        public DriverDescription build() {
            Preconditions.checkState(driverId != null, "Driver id must be set");
            Preconditions.checkState(name != null, "Name must be set");
            return new DriverDescription(driverId, driverVersion, name, supportedDevices);
        }
    }
}
