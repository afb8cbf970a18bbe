/*
 * Picks an RTSP client for each URI. A wss URI gets a WssRtspClient that shares one Jetty
 * WebSocket client, and any other URI gets a standard RtspClient. start creates and starts the
 * shared client, so it must run before build is asked for a wss URI; stop shuts that client down.
 */
package com.meldavik.vms.media.services.wss;

import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.rtsp.client.BaseRtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.vms.domain.experts.DataInterfaceExpert;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;

import java.net.URI;
import java.util.Optional;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class WssOrRtspClientFactory implements BaseRtspClient.RtspClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(WssOrRtspClientFactory.class);
    private WebSocketClient wssClient;

    @Activate
    public void start() throws Exception {
        SslContextFactory sslContextFactory = new SslContextFactory();
        // With HTTPS identification, TLS connections check the server certificate against the host
        // name.
        sslContextFactory.setEndpointIdentificationAlgorithm("HTTPS");
        wssClient = new WebSocketClient(sslContextFactory);
        wssClient.start();
    }

    @Deactivate
    public void stop() throws Exception {
        wssClient.stop();
    }

    @Override
    public BaseRtspClient build(URI uri, Optional<Credentials> credentials) {
        if (DataInterfaceExpert.isWss(uri)) {
            LOG.debug("Creating wss rtsp client for {}", uri);
            // Absent credentials are passed on as null.
            return new WssRtspClient(wssClient, uri, credentials.orElse(null));
        } else {
            LOG.debug("Creating standard rtsp client for {}", uri);
            return new RtspClient(uri, credentials.orElse(null), true);
        }
    }
}
