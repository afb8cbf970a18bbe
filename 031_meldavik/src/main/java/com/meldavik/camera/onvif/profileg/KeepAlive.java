/*
 * Keeps an RTSP session open by sending a GET_PARAMETER request carrying the session identifier to
 * the stream URI on every interval of the periodic executor, reconnecting the client first if it
 * has dropped. The result of the most recent attempt is kept as a flag that drives the health
 * check.
 */
package com.meldavik.camera.onvif.profileg;

import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.vms.util.threading.PeriodicExecutor;

import io.netty.handler.codec.rtsp.RtspMethods;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keep-alive
 */
class KeepAlive extends PeriodicExecutor {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(OnvifProfileGAudioReplayControl.class);

    /**
     * Client
     */
    private RtspClient client;

    /**
     * RTSP URL
     */
    private URI rtspUri;

    /**
     * Session identifier
     */
    private String sessionId;

    /**
     * Failed flag
     */
    private boolean failed = false;

    /**
     * Constructor.
     *
     * @param keepaliveTimeout Timeout
     * @param client RTSP client
     * @param rtspUri RTSP URI
     * @param sessionId Session identifier
     */
    KeepAlive(long keepaliveTimeout, RtspClient client, URI rtspUri, String sessionId) {
        // The first period argument is capped at 5 while the second is the full timeout, both in
        // seconds; for a 60 second timeout this passes 5 and 60, for a 3 second timeout it passes
        // 3 and 3.
        super(Math.min(5, keepaliveTimeout), keepaliveTimeout, TimeUnit.SECONDS);
        this.client = client;
        this.rtspUri = rtspUri;
        this.sessionId = sessionId;
    }

    @Override
    protected String serviceName() {
        return "KeepAlive-" + rtspUri;
    }

    @Override
    protected void onInterval() {
        try {
            // A disconnected client is reset before the request so that a dropped connection is
            // re-established rather than failing every interval.
            if (!client.isConnected()) {
                client.reset();
            }
            client.sendRequest(new RtspRequestBuilder(RtspMethods.GET_PARAMETER, rtspUri).session(sessionId).build());
            // The flag reflects only the latest attempt, so one successful request after failures
            // makes the task healthy again.
            failed = false;
        } catch (RtspClientException rce) {
            LOG.error("Failed to do keep-alive for '{}'", rtspUri, rce);
            failed = true;
        }
    }

    @Override
    public boolean isHealthy() {
        return !failed;
    }
}
