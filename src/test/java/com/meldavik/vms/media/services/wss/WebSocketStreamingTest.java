package com.meldavik.vms.media.services.wss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.server.AbstractRtspHandler;
import com.meldavik.stargate.media.rtsp.server.RtspSpoofingHelper;
import com.meldavik.stargate.media.rtsp.server.SelectiveRtspHandler;
import com.meldavik.stargate.media.rtsp.server.ServerRequestAttrs;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.auth.api.SerenityUserPasswordCredentials;
import com.meldavik.vms.auth.api.SimpleAuthentication;
import com.meldavik.vms.http.api.HttpContentHost;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A browser-style client streams RTSP over a WebSocket: the streaming handler is served
 * on an embedded Jetty the way the HTTP host serves it, and the client is the WebSocket RTSP client
 * the program uses for ws:// data interfaces.
 */
class WebSocketStreamingTest {

    /** Answers DESCRIBE for "/live" streams, as the live RTSP handler does. */
    private static final class LiveHandler extends AbstractRtspHandler implements SelectiveRtspHandler {
        @Override
        public boolean handles(RtspRequest request) {
            return request.uri().getPath().startsWith("/live");
        }

        @Override
        public RtspResponse handleDescribe(RtspRequest request) {
            // As the live handler does, the answer is built for the address the request came in on.
            request.getAttribute(ServerRequestAttrs.LOCAL_ADDRESS, InetSocketAddress.class).get();
            return RtspSpoofingHelper.handleDescribe(request, false);
        }
    }

    private Server jetty;
    private WebSocketStreamingHandler streaming;
    private WebSocketClient client;
    private int port;

    @BeforeEach
    void start() throws Exception {
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        jetty.setHandler(context);
        // The HTTP host as the program's Jetty embedder is to the handler: it adds the servlet.
        HttpContentHost host = (HttpContentHost) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpContentHost.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addServlet")) {
                        context.addServlet(new ServletHolder((Servlet) args[1]), (String) args[0]);
                    }
                    return null;
                });
        SimpleAuthentication authentication = credentials -> {
            SerenityUserPasswordCredentials user = (SerenityUserPasswordCredentials) credentials;
            if (!"admin".equals(user.getUser()) || !"secret".equals(user.getPassword())) {
                throw new AuthenticationException("Bad credentials");
            }
            return SerenityPrincipal.builder().domain(user.getDomain()).user(user.getUser()).build();
        };
        streaming = new WebSocketStreamingHandler(ImmutableSet.of(new LiveHandler()), host, authentication);
        streaming.startAsService();
        jetty.start();
        port = connector.getLocalPort();
        client = new WebSocketClient();
        client.start();
    }

    @AfterEach
    void stop() throws Exception {
        client.stop();
        streaming.stop();
        jetty.stop();
    }

    @Test
    void describeTravelsOverTheWebSocketAndTheAnswerComesBack() throws Exception {
        URI uri = URI.create("ws://127.0.0.1:" + port + "/stream?ws_real_path=/live/camera1");
        WssRtspClient rtsp = new WssRtspClient(client, uri, new Credentials("admin", "secret"));
        try {
            rtsp.inititialize();
            RtspResponse describe = rtsp.describe(uri);

            assertEquals(200, describe.status().code());
            assertTrue(describe.getContentAsString().contains("m=video"), describe.getContentAsString());
        } finally {
            rtsp.close();
        }
    }

    @Test
    void wrongPasswordClosesTheWebSocket() {
        URI uri = URI.create("ws://127.0.0.1:" + port + "/stream?ws_real_path=/live/camera1");
        WssRtspClient rtsp = new WssRtspClient(client, uri, new Credentials("admin", "guess"));
        try {
            assertThrows(IllegalStateException.class, rtsp::inititialize);
        } finally {
            rtsp.close();
        }
    }
}
