/*
 * Which camera stream is meant. Each constant carries its JSON string, and fromString maps a
 * string back through EnumUtil.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum StreamSourceEnum {
    PRIMARY("primary"),
    SECONDARY("secondary"),
    /**
     * Its string joins the other two with "+", so a single value selects both streams.
     */
    BOTH("primary+secondary");

    private final String streamSource;

    private StreamSourceEnum(String streamSource) {
        this.streamSource = streamSource;
    }

    @JsonValue
    @Override
    public String toString() {
        return streamSource;
    }

    public static Optional<StreamSourceEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(StreamSourceEnum.values(), stringValue);
    }
}
