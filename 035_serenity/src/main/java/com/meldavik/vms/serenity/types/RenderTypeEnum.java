package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * JSON uses the lowercase strings below rather than the constant names.
 */
public enum RenderTypeEnum {
    STD("standard"),
    EVO("evo"),
    OPTERA_180("optera.180"),
    OPTERA_270("optera.270"),
    OPTERA_360("optera.360");

    private final String value;

    RenderTypeEnum(String s) {
        value = s;
    }

    @JsonValue
    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Looks up a constant by its string value; no match gives an empty Optional.
     */
    public static Optional<RenderTypeEnum> fromString(String s) {
        return EnumUtil.toEnum(RenderTypeEnum.values(), s);
    }

    /**
     * The render type of a stored value: data sources store the constant's name ("OPTERA_180"),
     * the API writes the string value ("optera.180"); either is accepted. A null value has no
     * render type and gives null; any other string is refused with IllegalArgumentException.
     */
    public static RenderTypeEnum fromValue(String s) {
        if (s == null) {
            return null;
        }
        for (RenderTypeEnum renderType : values()) {
            if (renderType.name().equals(s) || renderType.value.equals(s)) {
                return renderType;
            }
        }
        throw new IllegalArgumentException("No render type " + s);
    }
}
