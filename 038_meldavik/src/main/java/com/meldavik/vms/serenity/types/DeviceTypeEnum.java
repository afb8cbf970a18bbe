package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * The JSON form is the string passed to each constant, not the constant name. For example,
 * CORE_SERVER is "core" and VX_DATABASE is "database".
 */
public enum DeviceTypeEnum {

    ACCESS_CONTROLLER("access_controller"),
    ACCESORY_SERVER("acc"),
    ALL_IN_ONE("all_in_one"),
    ANALYTIC_SERVER("analytic_server"),
    CAMERA("camera"),
    CORE_SERVER("core"),
    CMG("core_mg"),
    DECODER("decoder"),
    ELEVATE("elevate"),
    ENCODER("encoder"),
    MANAGER("manager"),
    MG_SERVER("mg"),
    MONITOR("monitor"),
    RECORDER("recorder"),
    UDI("udi"),
    UI("ui"),
    /**
     * Jackson maps an unrecognized string to this constant only when
     * READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE is enabled.
     */
    @JsonEnumDefaultValue UNKNOWN("unknown"),
    VCD("vcd"),
    EXTERNAL("external"),
    GENERIC("generic"),
    VX_DATABASE("database");

    private final String deviceType;

    private DeviceTypeEnum(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Convert a String to a DeviceTypeEnum.
     *
     * @param stringValue the string form of the device type
     * @return the equivalent DeviceTypeEnum for the passed in String or empty if it does not exist
     */
    public static Optional<DeviceTypeEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(values(), stringValue);
    }

    /** {@inheritDoc} */
    @Override
    @JsonValue
    public String toString() {
        return deviceType;
    }
}
