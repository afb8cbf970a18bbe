package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.serenity.util.SerenityMediaType;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Formats an export is written in, named in JSON by their media type.
 */
public enum ExportFormatEnum {
    /**
     * A zip archive of Matroska files, one per exported clip.
     */
    MkvZip(SerenityMediaType.APPLICATION_VND_MELDAVIK_MKVZIP, ".zip");

    private final String mediaType;
    private final String fileExtension;

    ExportFormatEnum(String mediaType, String fileExtension) {
        this.mediaType = mediaType;
        this.fileExtension = fileExtension;
    }

    @JsonValue
    @Override
    public String toString() {
        return mediaType;
    }

    /**
     * The extension, with its leading dot, of a file holding an export of this format.
     */
    public String toFileExtension() {
        return fileExtension;
    }

    /**
     * Case-insensitive match on the media type; an unknown value gives empty.
     */
    public static Optional<ExportFormatEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
