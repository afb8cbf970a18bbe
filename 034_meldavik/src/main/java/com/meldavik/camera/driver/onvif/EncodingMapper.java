package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.VideoFormat;

import java.util.Locale;
import java.util.Optional;

import org.onvif.ver10.schema.VideoEncodingMimeNames;

/**
 * Maps between ONVIF encoding names (media1 JPEG/MPEG4/H264, media2 JPEG/MPV4-ES/H264/H265) and the
 * driver API's video formats.
 */
public final class EncodingMapper {

    private EncodingMapper() {
    }

    /**
     * Unknown or missing encodings give VideoFormat.UNKNOWN.
     */
    public static VideoFormat toVideoFormat(String encoding) {
        if (encoding == null) {
            return VideoFormat.UNKNOWN;
        }
        switch (encoding.toUpperCase(Locale.ROOT)) {
            case "JPEG":
            case "MJPEG":
                return VideoFormat.MJPEG;
            case "MPEG4":
            case "MPV4-ES":
                return VideoFormat.MPEG4;
            case "H264":
                return VideoFormat.H264;
            case "H265":
                return VideoFormat.H265;
            default:
                return VideoFormat.UNKNOWN;
        }
    }

    /**
     * Takes a video format name (as a stream setting carries it) or an ONVIF encoding name; empty
     * when ONVIF has no name for it.
     */
    public static Optional<VideoEncodingMimeNames> toVideoEncodingMimeNames(String format) {
        switch (toVideoFormat(format)) {
            case MJPEG:
                return Optional.of(VideoEncodingMimeNames.JPEG);
            case MPEG4:
                return Optional.of(VideoEncodingMimeNames.MPV_4_ES);
            case H264:
                return Optional.of(VideoEncodingMimeNames.H_264);
            case H265:
                return Optional.of(VideoEncodingMimeNames.H_265);
            default:
                return Optional.empty();
        }
    }
}
