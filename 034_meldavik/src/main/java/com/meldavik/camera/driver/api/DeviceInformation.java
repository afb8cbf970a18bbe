package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * What a device reports about itself. Fields a driver doesn't know stay null, except the device
 * type, which is UNKNOWN then.
 */
public class DeviceInformation {

    private final String id;
    private final String vendor;
    private final String modelNumber;
    private final String firmwareVersion;
    private final String serialNumber;
    private final String macAddress;
    private volatile String friendlyName;
    private final DeviceTypeEnum deviceType;

    private DeviceInformation(Builder builder) {
        this.id = builder.id;
        this.vendor = builder.vendor;
        this.modelNumber = builder.modelNumber;
        this.firmwareVersion = builder.firmwareVersion;
        this.serialNumber = builder.serialNumber;
        this.macAddress = builder.macAddress;
        this.friendlyName = builder.friendlyName;
        this.deviceType = builder.deviceType;
    }

    /**
     * Id of the device, unique and stable for it (the ddid it is stored under).
     */
    public String getId() {
        return id;
    }

    public String getVendor() {
        return vendor;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * The name the device gives itself; when it gives none, vendor and model, or the id.
     */
    public String getDeviceName() {
        if (friendlyName != null) {
            return friendlyName;
        }
        if (vendor != null && modelNumber != null) {
            return vendor + " " + modelNumber;
        }
        return id;
    }

    /**
     * Renames the device, as a driver learns its name.
     */
    public void setDeviceName(String deviceName) {
        this.friendlyName = deviceName;
    }

    public DeviceTypeEnum getDeviceType() {
        return deviceType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceInformation)) {
            return false;
        }
        DeviceInformation that = (DeviceInformation) other;
        return Objects.equals(id, that.id) && Objects.equals(vendor, that.vendor)
                && Objects.equals(modelNumber, that.modelNumber)
                && Objects.equals(firmwareVersion, that.firmwareVersion)
                && Objects.equals(serialNumber, that.serialNumber) && Objects.equals(macAddress, that.macAddress)
                && Objects.equals(friendlyName, that.friendlyName) && deviceType == that.deviceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, vendor, modelNumber, firmwareVersion, serialNumber, macAddress, friendlyName,
                deviceType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DeviceInformation.class).add("id", id).add("vendor", vendor)
                .add("modelNumber", modelNumber).add("firmwareVersion", firmwareVersion)
                .add("serialNumber", serialNumber).add("macAddress", macAddress).add("friendlyName", friendlyName)
                .add("deviceType", deviceType).omitNullValues().toString();
    }

    /**
     * A builder holding every value of this information, for making modified copies.
     */
    public Builder copyBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from every value of the given information, for making modified copies.
     */
    public static Builder builder(DeviceInformation copy) {
        return new Builder(copy);
    }

    public static class Builder {
        private String id;
        private String vendor;
        private String modelNumber;
        private String firmwareVersion;
        private String serialNumber;
        private String macAddress;
        private String friendlyName;
        private DeviceTypeEnum deviceType = DeviceTypeEnum.UNKNOWN;

        public Builder() {
        }

        public Builder(DeviceInformation original) {
            this.id = original.id;
            this.vendor = original.vendor;
            this.modelNumber = original.modelNumber;
            this.firmwareVersion = original.firmwareVersion;
            this.serialNumber = original.serialNumber;
            this.macAddress = original.macAddress;
            this.friendlyName = original.friendlyName;
            this.deviceType = original.deviceType;
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withVendor(String vendor) {
            this.vendor = vendor;
            return this;
        }

        public Builder withModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
            return this;
        }

        public Builder withFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return this;
        }

        public Builder withSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder withMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public Builder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public Builder withDeviceType(DeviceTypeEnum deviceType) {
            this.deviceType = Objects.requireNonNull(deviceType);
            return this;
        }

        public DeviceInformation build() {
            return new DeviceInformation(this);
        }
    }
}
