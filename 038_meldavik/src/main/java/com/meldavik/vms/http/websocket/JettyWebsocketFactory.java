package com.meldavik.vms.http.websocket;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Static factory for Jetty WebSocket clients; the private constructor keeps it from being
 * instantiated.
 */
public class JettyWebsocketFactory {
    private JettyWebsocketFactory() {}

    public static WebSocketClient createNew() {
        // The SSL context uses the platform's default trust settings, so server certificates are validated.
        HttpClient httpClient = new HttpClient(new SslContextFactory.Client());
        // Each call builds a new client around its own HttpClient.
        return new WebSocketClient(httpClient);
    }
}
