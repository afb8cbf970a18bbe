package com.meldavik.camera.driver.api;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;

/**
 * Encoding of a video stream, with the media type its RTP stream is described by.
 */
public enum VideoFormat {
    H264(MediaTypes.H264),
    H265(MediaTypes.H265),
    MPEG4(MediaTypes.MPEG4),
    MJPEG(MediaTypes.MJPEG),
    UNKNOWN(MediaType.ANY_VIDEO_TYPE);

    private final MediaType mediaType;

    VideoFormat(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
