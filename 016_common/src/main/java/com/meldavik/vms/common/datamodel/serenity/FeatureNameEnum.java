/*
 * Enumerates the license feature names, each written to JSON as its hyphenated string and tagged
 * with a system tier and, for some, the device type it applies to. fromString maps a string back
 * through EnumUtil.toEnum, and fromDeviceType scans all constants to collect those tied to a given
 * device type.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.ArrayList;
import java.util.List;

public enum FeatureNameEnum {
    ENT_ID("ENT-ID", SystemTierEnum.ENT, DeviceTypeEnum.CORE_SERVER),
    ENT_CMG("ENT-CMG", SystemTierEnum.ENT),
    ENT_CORE("ENT-CORE", SystemTierEnum.ENT, DeviceTypeEnum.CORE_SERVER),
    ENT_MGW("ENT-MGW", SystemTierEnum.ENT, DeviceTypeEnum.MG_SERVER),
    ENT_NSM("ENT-NSM", SystemTierEnum.ENT, DeviceTypeEnum.RECORDER),
    ULT_AGG("ULT-AGG", SystemTierEnum.ULT),
    ULT_CMG("ULT-CMG", SystemTierEnum.ULT),
    ULT_CORE("ULT-CORE", SystemTierEnum.ULT, DeviceTypeEnum.CORE_SERVER),
    ULT_MGW("ULT-MGW", SystemTierEnum.ULT, DeviceTypeEnum.MG_SERVER),
    ULT_NSM("ULT-NSM", SystemTierEnum.ULT, DeviceTypeEnum.RECORDER),
    UP_ENT_CORE("UP-ENT-CORE", SystemTierEnum.ENT),
    UP_ENT_MGW("UP-ENT-MGW", SystemTierEnum.ENT),
    /**
     * The two grace features carry SystemTierEnum.NONE and no device type, so fromDeviceType never
     * returns them.
     */
    VX_DEVICE_GRACE("VX-DEVICE-GRACE", SystemTierEnum.NONE),
    VX_SITE_GRACE("VX-SITE-GRACE", SystemTierEnum.NONE);

    private final String featureName;
    private final SystemTierEnum systemTier;
    /**
     * Left null by the two-argument constructor, which getDeviceType turns into an absent
     * Optional.
     */
    private DeviceTypeEnum deviceType;

    FeatureNameEnum(final String featureName, final SystemTierEnum systemTier) {
        this.featureName = featureName;
        this.systemTier = systemTier;
    }

    FeatureNameEnum(final String featureName, final SystemTierEnum systemTier, final DeviceTypeEnum deviceType) {
        this.featureName = featureName;
        this.systemTier = systemTier;
        this.deviceType = deviceType;
    }

    @JsonValue
    @Override
    public String toString() {
        return featureName;
    }

    public Optional<DeviceTypeEnum> getDeviceType() {
        return Optional.fromNullable(deviceType);
    }

    public SystemTierEnum getSystemTierEnum() { return systemTier; }

    public static Optional<FeatureNameEnum> fromString(final String value) {
        return Optional.fromJavaUtil(EnumUtil.toEnum(FeatureNameEnum.values(), value));
    }

    /**
     * Returns a new mutable list in declaration order; for example CORE_SERVER gives ENT_ID,
     * ENT_CORE and ULT_CORE. Constants without a device type never match, and a null argument
     * yields an empty list.
     */
    public static List<FeatureNameEnum> fromDeviceType(final DeviceTypeEnum deviceType) {
        final List<FeatureNameEnum> featureNameList = new ArrayList<>();
        for (final FeatureNameEnum featureNameEnum : FeatureNameEnum.values()) {
            if (featureNameEnum.getDeviceType().isPresent() && featureNameEnum.getDeviceType().get().equals(deviceType)) {
                featureNameList.add(featureNameEnum);
            }
        }
        return featureNameList;
    }
}
