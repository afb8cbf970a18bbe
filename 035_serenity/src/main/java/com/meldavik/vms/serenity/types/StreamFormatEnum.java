/*
 * Stream encodings, each paired with the string used for it in JSON. toString returns that string,
 * and Jackson serializes through it. fromString maps a string back to a constant through EnumUtil.
 * fromMediaType maps a MediaType to a constant by its type and subtype.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.net.MediaType;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Locale;
import java.util.Optional;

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

    public static Optional<StreamFormatEnum> fromString(String protocol) {
        return EnumUtil.toEnum(StreamFormatEnum.values(), protocol);
    }

    /**
     * The encoding of a media type, by its subtype (parameters are ignored): video/h264,
     * video/h265, video/mp4v-es (MPEG-4), video/jpeg or video/mjpeg, audio/pcmu or audio/pcma
     * (G.711) and application/vnd.onvif.metadata. Other media types give empty.
     */
    public static Optional<StreamFormatEnum> fromMediaType(MediaType mediaType) {
        // A null media type gives an empty result rather than an exception.
        if (mediaType == null) {
            return Optional.empty();
        }
        // Lowercasing with Locale.ROOT makes the match case-insensitive and independent of the
        // default locale. For example, "VIDEO/H264; profile-level-id=42e01f" becomes "video/h264"
        // and yields H264, since parameters are not part of the key.
        String type = mediaType.type().toLowerCase(Locale.ROOT);
        String subtype = mediaType.subtype().toLowerCase(Locale.ROOT);
        switch (type + "/" + subtype) {
            case "video/h264":
                return Optional.of(H264);
            case "video/h265":
                return Optional.of(H265);
            case "video/mp4v-es":
                return Optional.of(MPEG4);
            case "video/jpeg":
            case "video/mjpeg":
                return Optional.of(JPEG);
            // Both PCMU and PCMA yield the same G711 constant, so the companding variant is not
            // kept.
            case "audio/pcmu":
            case "audio/pcma":
                return Optional.of(G711);
            case "application/vnd.onvif.metadata":
                return Optional.of(METADATA);
            // Unmatched types give empty, so this method never returns __INVALID.
            default:
                return Optional.empty();
        }
    }
}
