/*
 * Maps the short drive-state codes printed in the controller tool's physical drive table to enum
 * constants. toString returns that code, and Jackson uses it as the serialized value.
 */
package com.meldavik.vms.hardware;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum AvagoDriveStatusEnum {

    FAILED("Failed"),
    OFFLINE("Offln"),
    ONLINE("Onln"),
    REBUILD("Rbld"),
    UNCONFIGURED_GOOD("UGood"),
    UNCONFIGURED_BAD("UBad");

    private final String status;

    private AvagoDriveStatusEnum(String status) {
        this.status = status;
    }

    @Override
    @JsonValue
    public String toString() {
        return status;
    }

    /**
     * Looks the code up among all constants through EnumUtil.toEnum. parsePhysicalDrive treats an
     * empty result as a FAILED drive with no progress value.
     */
    public static Optional<AvagoDriveStatusEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(AvagoDriveStatusEnum.values(), stringValue);
    }

}
