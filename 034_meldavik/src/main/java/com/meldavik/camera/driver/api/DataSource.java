package com.meldavik.camera.driver.api;

import com.meldavik.vms.util.debug.DiagnosticContext;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * One stream of a device (video, audio or metadata). It is initialized, then started to deliver
 * data to the receiver set on it, and stopped. Operations a source doesn't offer throw
 * UnsupportedOperationException.
 */
public interface DataSource {

    String getId();

    DataSourceType getType();

    /**
     * Prepares the stream (negotiates it with the device) without delivering data.
     */
    void initialize();

    boolean isInitialized();

    void start();

    void stop();

    /**
     * False when the stream is broken and should be set up again.
     */
    default boolean isSessionHealthy() {
        return true;
    }

    /**
     * URIs other programs can take the stream from.
     */
    default List<StreamingUri> getStreamingUris() {
        return Collections.emptyList();
    }

    /**
     * Where the stream is sent by multicast, for sources that send it so.
     */
    default Optional<MulticastInformation> getMulticastConnectionInformation() {
        return Optional.empty();
    }

    /**
     * Only for sources received over RTSP.
     */
    default void setTransportPreference(TransportPreference transportPreference) {
        throw new UnsupportedOperationException("Data source is not received over RTSP");
    }

    /**
     * RTSP URI the stream is received from, for sources received over RTSP.
     */
    default URI getRtspEndpoint() {
        throw new UnsupportedOperationException("Data source is not received over RTSP");
    }

    default Optional<URI> getUnicastRtspEndpoint() {
        return Optional.empty();
    }

    default Optional<URI> getMulticastRtspEndpoint() {
        return Optional.empty();
    }

    default void connectMulticastStreams() {
        throw new UnsupportedOperationException("Data source is not received by multicast");
    }

    default void disconnectMulticastStreams() {
        throw new UnsupportedOperationException("Data source is not received by multicast");
    }

    /**
     * State the source publishes for diagnostics.
     */
    default DiagnosticContext getDiagnosticContext() {
        return new DiagnosticContext("data.source", getId());
    }
}
