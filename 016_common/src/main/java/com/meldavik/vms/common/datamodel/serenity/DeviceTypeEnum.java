/*
 * Lists the kinds of device and the lowercase code each is written as in JSON, since toString,
 * marked JsonValue, returns that code. fromString maps a string back to a constant through
 * EnumUtil and returns a Guava Optional.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.util.serialization.EnumUtil;

public enum DeviceTypeEnum {

    CAMERA ("camera"),
    DECODER ("decoder"),
    ENCODER ("encoder"),
    MANAGER ("manager"),
    RECORDER ("recorder"),
    UDI ("udi"),
    UI ("ui"),
    UNKNOWN ("unknown"),
    VCD ("vcd"),
    /**
     * These two codes differ from their constant names: CORE_SERVER is written as "core" and
     * MG_SERVER as "mg".
     */
    CORE_SERVER("core"),
    MG_SERVER("mg");

    private final String deviceType;

    DeviceTypeEnum(String deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    @JsonValue
    public String toString() {
        return deviceType;
    }

    public static Optional<DeviceTypeEnum> fromString(final String stringValue) {
        return Optional.fromJavaUtil(EnumUtil.toEnum(values(), stringValue));
    }
}
