/*
 * Adapts a stored device record and its video data source count to the device view the licensing
 * library expects. The id, commissioned state and hardware flag are read from the wrapped
 * DeviceInfo on each call, while the count is fixed when the object is built. The licensing type
 * comes from the device type, and for recorders and all-in-one units also from the hardware flag.
 */
package com.meldavik.vms.vxpro.licensing;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingDeviceType;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Optional;

public class LicensingDeviceImpl implements LicensingDevice {
    private DeviceInfo device;
    private int videoDataSourceCount;

    public LicensingDeviceImpl(DeviceInfo dev, long videoCount) {
        this.device = dev;
        // The count arrives as a long from a stream count and is narrowed to int here.
        this.videoDataSourceCount = (int)videoCount;
    }


    @Override
    public String getId() {
        return device.getId();
    }

    @Override
    public int getVideoDataSourceCount() {
        return videoDataSourceCount;
    }

    @Override
    public boolean isCommissioned() {
        return device.isCommissioned();
    }

    @Override
    public boolean isNoTampering() {
        // This is a constant, and no tamper check is made for these devices.
        return true;
    }

    @Override
    public boolean isMeldavikHardware() {
        return device.isMeldavikHardware();
    }

    @Override
    public Optional<LicensingDeviceType> getLicensingDeviceType() {
        switch (device.getType()) {
        case CAMERA:
            return Optional.of(LicensingDeviceType.camera);
        case ENCODER:
            return Optional.of(LicensingDeviceType.encoder);
        // Recorders and all-in-one units map to the same two types, split only by whether the
        // hardware is Meldavik. Any other device type gives an empty result, and toString then prints
        // the type as null.
        case RECORDER: case ALL_IN_ONE:
            return Optional.of(device.isMeldavikHardware() ? LicensingDeviceType.pro_hw : LicensingDeviceType.pro_sw);
        default:
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        // Uses the getters rather than the fields, so each call re-reads the id and type from the
        // wrapped record.
        return MoreObjects.toStringHelper(LicensingDeviceImpl.class)
                .add("id", getId())
                .add("type", getLicensingDeviceType().orElse(null))
                .add("count", getVideoDataSourceCount())
                .toString();
    }
}
