/*
 * Lists the two reported device states with their lowercase codes. toString returns the code,
 * which JsonValue makes the serialized form, and fromString turns a string back into a constant
 * through EnumUtil, wrapped in a Guava Optional.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.util.serialization.EnumUtil;

public enum DeviceStateEnum {

    ONLINE("online"),
    OFFLINE("offline");

    private final String deviceState;

    DeviceStateEnum(String deviceState) {
        this.deviceState = deviceState;
    }

    @Override
    @JsonValue
    public String toString() {
        return deviceState;
    }

    public static Optional<DeviceStateEnum> fromString(final String stringValue) {
        return Optional.fromJavaUtil(EnumUtil.toEnum(values(), stringValue));
    }
}
