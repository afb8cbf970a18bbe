package com.meldavik.vms.mg.session;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;

import java.net.URI;

/**
 * Server side of a relayed RTSP session; each RTSP method is forwarded and its response returned.
 */
public interface OutgoingRtspSession {

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException
     *         when an error occurs relaying the request to a remote server.
     */
    RtspResponse options(final RtspRequest request) throws RtspServerException;

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException when an error occurs relaying the request to a remote server.
     */
    RtspResponse describe(final RtspRequest request) throws RtspServerException;

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException when an error occurs relaying the request to a remote server.
     */
    RtspResponse announce(final RtspRequest request) throws RtspServerException;

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException when an error occurs relaying the request to a remote server.
     */
    MediaSubsession setup(final RtspRequest request) throws RtspServerException;

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException when an error occurs relaying the request to a remote server.
     */
    RtspResponse play(final RtspRequest request) throws RtspServerException;

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException when an error occurs relaying the request to a remote server.
     */
    RtspResponse pause(final RtspRequest request) throws RtspServerException;

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException when an error occurs relaying the request to a remote server.
     */
    RtspResponse teardown(final RtspRequest request) throws RtspServerException;

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException when an error occurs relaying the request to a remote server.
     */
    RtspResponse getParameter(final RtspRequest request) throws RtspServerException;

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException when an error occurs relaying the request to a remote server.
     */
    RtspResponse setParameter(final RtspRequest request) throws RtspServerException;

    /**
     * @throws com.meldavik.stargate.media.rtsp.server.RtspServerException when an error occurs relaying the request to a remote server.
     */
    RtspResponse redirect(final RtspRequest request) throws RtspServerException;

    /**
     * May throw RtspServerException like the other methods.
     */
    RtspResponse record(final RtspRequest request) throws RtspServerException;

    boolean isValid();

    boolean isHealthy();

    boolean isStale();

    void shutdown();

    long getTimeoutSeconds();

    double getStreamBitRate(URI trackUri);

    URI getBaseUri();

    URI getContentBase();

    TransportTypeEnum getTransportType();

    boolean supportsUri(URI uri);

    /**
     * Called after construction and before play on recorded sessions.
     */
    void init();

    /**
     * Keeps the session from timing out.
     */
    void renewActivePeriod();

    boolean areMulticastPipesConnected();

    void connectMulticastPipesIfNeeded();

    void disconnectMulticastPipesIfNeeded();
}
