package com.meldavik.stargate.media.rtsp;

import com.google.common.net.MediaType;

/**
 * Content types of RTSP message bodies. toString gives the header form, so a constant can be set
 * as a Content-Type or Accept header value directly.
 */
public enum MimeType {
    ApplicationSDP(MediaType.create("application", "sdp")),
    TextParameters(MediaType.create("text", "parameters")),
    ApplicationText(MediaType.create("application", "text"));

    private final MediaType mediaType;

    MimeType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }
}
