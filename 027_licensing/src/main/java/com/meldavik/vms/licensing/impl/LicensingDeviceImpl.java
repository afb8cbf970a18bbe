/*
 * Carries a device's id, type, commissioning state, hardware flag and video source count, with
 * value-based equality over all five fields.
 */
package com.meldavik.vms.licensing.impl;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingDeviceType;

import java.util.Objects;
import java.util.Optional;

public class LicensingDeviceImpl implements LicensingDevice {

    private String id;
    private LicensingDeviceType deviceType;
    private boolean commissioned;
    private boolean meldavikHardware;
    private int videoDataSourceCount;

    public LicensingDeviceImpl(String id, boolean commissioned, LicensingDeviceType deviceType, boolean meldavikHardware, int videoDataSourceCount) {
        this.id = id;
        this.commissioned = commissioned;
        this.meldavikHardware = meldavikHardware;
        this.videoDataSourceCount = videoDataSourceCount;
        this.deviceType = deviceType;
    }

    @Override
    public Optional<LicensingDeviceType> getLicensingDeviceType() {
        // A null device type given to the constructor is reported as an empty Optional rather than
        // as null.
        return Optional.ofNullable(this.deviceType);
    }

    @Override
    public int getVideoDataSourceCount() {
        return videoDataSourceCount;
    }

    @Override
    public boolean isCommissioned() {
        return commissioned;
    }

    @Override
    public boolean isNoTampering() {
        // Always reports the device as untampered; no field feeds this answer.
        return true;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isMeldavikHardware() {
        return meldavikHardware;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires exactly the same class, so an instance never equals a subclass instance or
        // another LicensingDevice implementation.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LicensingDeviceImpl rhs = (LicensingDeviceImpl) obj;
        // All five fields must match. The id uses null-safe equality and the device type is
        // compared by reference, so two devices with null ids and otherwise equal fields are
        // equal.
        return Objects.equals(id, rhs.id)
                && commissioned == rhs.commissioned
                && meldavikHardware == rhs.meldavikHardware
                && deviceType == rhs.deviceType
                && videoDataSourceCount == rhs.videoDataSourceCount;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal devices produce equal hash
        // codes.
        return Objects.hash(id, deviceType, commissioned, meldavikHardware, videoDataSourceCount);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("id", id)
                          .add("commissioned", commissioned)
                          .add("meldavikHardware", meldavikHardware)
                          .add("deviceType", deviceType)
                          .add("videoDataSourceCount", videoDataSourceCount)
                          .toString();
    }

}
