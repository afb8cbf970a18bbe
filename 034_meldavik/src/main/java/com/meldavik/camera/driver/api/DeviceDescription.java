package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A kind of device a driver supports: its vendor, the models ("ALL" for every one) and its type.
 */
public class DeviceDescription {

    private final String vendor;
    private final String model;
    private final DeviceTypeEnum deviceType;

    public DeviceDescription(String vendor, String model, DeviceTypeEnum deviceType) {
        this.vendor = Objects.requireNonNull(vendor);
        this.model = Objects.requireNonNull(model);
        this.deviceType = Objects.requireNonNull(deviceType);
    }

    public String getVendor() {
        return vendor;
    }

    public String getModel() {
        return model;
    }

    public DeviceTypeEnum getDeviceType() {
        return deviceType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceDescription)) {
            return false;
        }
        DeviceDescription that = (DeviceDescription) other;
        return vendor.equals(that.vendor) && model.equals(that.model) && deviceType == that.deviceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(vendor, model, deviceType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DeviceDescription.class).add("vendor", vendor).add("model", model)
                .add("deviceType", deviceType).toString();
    }
}
