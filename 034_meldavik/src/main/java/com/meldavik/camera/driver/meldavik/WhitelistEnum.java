/*
 * Names two switchable features; they parse from text case-insensitively and serialize in lower
 * case.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum WhitelistEnum {
    ENABLE_DISABLE_DIGITAL_ZOOM,
    ENABLE_DISABLE_PTZ;

    private static final EnumUtil<WhitelistEnum> mapper = new EnumUtil<>(WhitelistEnum.values());

    /**
     * Upper-cases the input before the lookup, so the lower-case JSON form parses back; null input
     * throws.
     */
    public static Optional<WhitelistEnum> fromString(String string) {
        return mapper.fromName(string.toUpperCase());
    }

    @Override
    @JsonValue
    public String toString() {
        // JSON form, e.g. enable_disable_ptz.
        return name().toLowerCase();
    }
}
