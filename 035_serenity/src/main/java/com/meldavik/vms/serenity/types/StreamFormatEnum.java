package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Stream encodings; the lowercase wire string is used both for JSON output and for lookup by
 * fromString.
 */
public enum StreamFormatEnum {
    H265("h265"),
    H264("h264"),
    MPEG4("mpeg4"),
    JPEG("jpeg"),
    G711("g.711"),
    METADATA("metadata"),
    __INVALID("An unknown value");


    private final String format;

    private StreamFormatEnum(String streamProtocol) {
        this.format = streamProtocol;
    }

    @JsonValue
    @Override
    public String toString() {
        return format;
    }

    /**
     * Returns empty when no constant matches rather than throwing.
     */
    public static Optional<StreamFormatEnum> fromString(String protocol) {
        return EnumUtil.toEnum(StreamFormatEnum.values(), protocol);
    }
}
