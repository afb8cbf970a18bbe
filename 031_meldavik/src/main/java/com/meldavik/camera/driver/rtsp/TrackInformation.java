package com.meldavik.camera.driver.rtsp;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;

import java.util.Optional;

/**
 * Describes one RTSP track handed to a {@link MediaReceiver}: its number within the data source,
 * its media type and, when the SDP gave one, its rtpmap.
 */
public class TrackInformation {
    private final int trackNumber;
    private final MediaType mediaType;
    private final Optional<SdpRtpMap> rtpMap;

    public TrackInformation(int trackNumber, MediaType mediaType, Optional<SdpRtpMap> rtpMap) {
        this.trackNumber = trackNumber;
        this.mediaType = mediaType;
        this.rtpMap = rtpMap;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Optional<SdpRtpMap> getRtpMap() {
        return rtpMap;
    }
}
