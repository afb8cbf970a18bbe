/*
 * Fixed set of feature names, parsed from text without regard to case and written to JSON as
 * lower-case names.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum BlacklistEnum {
    PTZ,
    PATTERNS,
    PRESETS,
    PRESET_CREATE,
    ZOOM_VELOCITY,
    VIEW_OBJECT,
    UDP_PTZ,
    ABSOLUTE_POSITION,
    STREAM_SETTINGS;

    private final static EnumUtil<BlacklistEnum> mapper = new EnumUtil<>(BlacklistEnum.values());

    /**
     * Upper-cases the input before the name lookup, so "ptz" and "Ptz" both find PTZ; a null input
     * throws NullPointerException from toUpperCase.
     */
    public static Optional<BlacklistEnum> fromString(String string) {
        return mapper.fromName(string.toUpperCase());
    }

    @Override
    @JsonValue
    public String toString() {
        return this.name().toLowerCase();
    }
}
