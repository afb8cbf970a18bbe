package com.meldavik.vms.media.access.api;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.rtp.RtpPayloadType;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.DiagnosticContext;

import java.util.Optional;

/**
 * Per-track methods take an index, presumably from 0 up to getTrackCount() minus 1.
 */
public interface MediaDataSource {
    int getTrackCount();

    Source getTrackSource(int index, boolean transcodeVideo);

    boolean isHealthy();

    MediaType getMediaType();

    /**
     * Empty when the track has no format parameters.
     */
    Optional<String> getTrackFmtp(int index);

    int getClockRate();

    /**
     * The RTP payload type of the source's packets: the static JPEG type (26) for MJPEG, else the
     * first dynamic type (96), which is what the RTSP handlers put in the SDP for a video track,
     * unless the source says otherwise.
     */
    default byte getPayloadType() {
        return getMediaType().is(MediaTypes.MJPEG) ? RtpPayloadType.JPEG.value() : RtpPayloadType.DYNAMIC.value();
    }

    void requestSyncPoint();

    /**
     * Empty when the source offers no multicast information.
     */
    Optional<MulticastInformation> getMulticastConnectionInformation();

    String getSsrc();

    /**
     * The SSRC of one track; the tracks of a source share the source's SSRC.
     */
    default String getSsrc(int trackNumber) {
        return getSsrc();
    }

    Optional<Resolution> getResolution();

    /**
     * The returned Resource represents the multicast session just established.
     */
    Resource establishMulticastSession();

    /**
     * Empty when the frame rate is not known.
     */
    Optional<Double> getFrameRate();

    /**
     * Each subclass must construct and maintain a valid {@link DiagnosticContext}
     * @return a filled-out diagnostic context representing the current state of the device
     */
    DiagnosticContext getDiagnosticContext();
}
