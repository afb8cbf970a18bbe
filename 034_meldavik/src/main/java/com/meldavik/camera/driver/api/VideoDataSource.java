package com.meldavik.camera.driver.api;

import java.util.Optional;

/**
 * A video stream. Data goes either frame by frame to a VideoReceiver or, when isRTPSupported, as
 * the camera's RTP packets to an RTPReceiver. Tracks are numbered from 1.
 */
public interface VideoDataSource extends DataSource {

    @Override
    default DataSourceType getType() {
        return DataSourceType.VIDEO;
    }

    VideoEncoderConfiguration getVideoEncoderConfiguration();

    void setVideoReceiver(VideoReceiver receiver);

    Optional<VideoReceiver> getVideoReceiver();

    void clearVideoReceiver();

    boolean isRTPSupported();

    void setRTPReceiver(RTPReceiver receiver);

    Optional<RTPReceiver> getRTPReceiver();

    void clearRTPReceiver();

    /**
     * The SDP format parameters (fmtp) of the given track.
     */
    Optional<String> getSourceParameters(int trackNumber);

    int getNumberOfTracks();

    /**
     * Asks the camera for a key frame soon. The request is a hint: a source whose camera can't be
     * asked delivers its next key frame when the camera sends it.
     */
    default void requestSynchronizationPoint() {
        // Nothing to ask: the camera's own key frame interval applies.
    }
}
