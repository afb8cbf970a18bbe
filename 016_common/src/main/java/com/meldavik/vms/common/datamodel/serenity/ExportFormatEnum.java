/*
 * Lists the export output formats, each pairing a media type, used as its JSON and toString form,
 * with a file extension such as ".mp4".
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.util.serialization.EnumUtil;

public enum ExportFormatEnum {

    AVI("video/x-msvideo", ".avi"),
    MP4("video/mp4", ".mp4"),
    PEF("video/vnd.meldavik.export+pef", ".pef"),
    PPX("video/vnd.meldavik.export+ppx", ".ppx"),
    QuickTime("video/quicktime", ".qttf"),
    ZIP("application/zip", ".zip");

    private final String mediaType;
    private String fileExtension;

    ExportFormatEnum(String mediaType, String fileExtension) {
        this.mediaType = mediaType;
        this.fileExtension = fileExtension;
    }

    @Override
    @JsonValue
    public String toString() {
        return mediaType;
    }

    /**
     * @return the file extension (if any) used by the {@link ExportFormatEnum}
     */
    public String toFileExtension() {
        return this.fileExtension;
    }

    /**
     * Wraps the java.util.Optional result of EnumUtil.toEnum in a Guava Optional, matching the
     * Optional type used by the other lookups in this package, such as
     * EventSeverityEnum.fromInteger.
     */
    public static Optional<ExportFormatEnum> fromString(final String stringValue) {
        return Optional.fromJavaUtil(EnumUtil.toEnum(ExportFormatEnum.values(), stringValue));
    }

}
