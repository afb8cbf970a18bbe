package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * The kinds of report the system makes.
 */
public enum ReportTypeEnum {
    CAMERA("camera"),
    CAMERA_ROLE_ACCESS("camera_role_access"),
    DEVICE("device"),
    EVENT("event"),
    LICENSE("license"),
    LINE_COUNT("line_count"),
    RECORDING_GAP("recording_gap"),
    ROLE("role"),
    STORAGE("storage"),
    SYSTEM_STATUS("system_status"),
    USER("user"),
    USER_ACTION("user_action"),
    __INVALID("An unknown value");

    private final String value;

    ReportTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The wire form, used in JSON as well.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    /**
     * Case-insensitive match on the wire form; an unknown value gives empty.
     */
    public static Optional<ReportTypeEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
