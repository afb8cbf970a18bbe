/*
 * Serves RTSP sessions carried over WebSocket connections below /stream by bridging each session
 * into its own Netty channel. Activation registers the servlet with the HTTP host, points the
 * servlet at this object and starts a once-a-minute pinger. onConnect authenticates the upgrade
 * request from base64 headers or an auth_token cookie. It then builds a channel that decodes RTSP
 * requests, answers them through a WebSocketRtspServerHandler over the shared selective handlers,
 * and sends encoded responses back to the session. Incoming text and binary frames are written
 * into the session's channel from sessionChannelMap, and a close or an error removes that entry.
 */
package com.meldavik.vms.media.services.wss;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.stargate.media.rtsp.netty.RtspRequestDecoder;
import com.meldavik.stargate.media.rtsp.server.SelectiveHandlerContainer;
import com.meldavik.stargate.media.rtsp.server.SelectiveRtspHandler;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.SerenityAuthTokenCredentials;
import com.meldavik.vms.auth.api.SerenityCredentials;
import com.meldavik.vms.auth.api.SerenityUserPasswordCredentials;
import com.meldavik.vms.auth.api.SimpleAuthentication;
import com.meldavik.vms.http.JudiWebSocketServlet;
import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.rtsp.RtspEncoder;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.Servlet;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Created only when the wss-streaming feature is present; the endpoint-level idle time is
 * effectively unlimited, and each authenticated session gets its own five-minute timeout in
 * onConnect.
 */
@Component
@Condition(target = ConditionUtil.class, method="hasFeature", args="wss-streaming")
@WebSocket(maxIdleTime = Integer.MAX_VALUE)
public class WebSocketStreamingHandler {

    public static final Logger LOG = LoggerFactory.getLogger(WebSocketStreamingHandler.class);
    public static final String PATH = "/stream";
    private JudiWebSocketServlet webSocketServlet = new JudiWebSocketServlet();
    /**
     * Shared by every session's server handler for computing responses; stop uses shutdownNow, so
     * work still running is interrupted.
     */
    private ExecutorService webSocketResponseHandler = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("websocket-response-handler-%d").build());
    /**
     * Runs sendPing every minute, which keeps authenticated sessions well inside their five-minute
     * idle timeout.
     */
    private PeriodicTaskExecutor pinger = new PeriodicTaskExecutor("WS-Ping", 1, TimeUnit.MINUTES);
    private SelectiveHandlerContainer handler = new SelectiveHandlerContainer();
    private HttpContentHost httpService;
    private SimpleAuthentication authentication;
    /**
     * Holds only sessions that passed authentication and setup; an entry is added at the end of
     * onConnect and removed on close or error.
     */
    private final ConcurrentHashMap<Session, EmbeddedChannel> sessionChannelMap = new ConcurrentHashMap<>();

    @Inject
    public WebSocketStreamingHandler(
            Set<SelectiveRtspHandler> handlers,
            HttpContentHost httpService,
            SimpleAuthentication authentication) {
        // All injected handlers go into one container, which every session's server handler uses.
        handlers.forEach(handler::bindSelectiveHandler);
        this.httpService = httpService;
        this.authentication = authentication;
    }

    @Activate
    public void startAsService() {
        // The wildcard lets any path below /stream reach the servlet.
        httpService.addServlet(PATH + "/*", webSocketServlet);
        // start itself does not register the servlet; only this activation path does.
        start();
    }

    public void start() {
        // Pass through the handler to the webSocketServlet.
        webSocketServlet.setHandler(this);
        pinger.start((RunnableWithCatch) this::sendPing);
        LOG.info("websocket handler started");
    }

    @Deactivate
    public void stop() {
        webSocketResponseHandler.shutdownNow();
        // Stop handling.
        webSocketServlet.setHandler(null);
        // Clean up the connected sessions.
        sessionChannelMap.values().forEach(s -> s.close());
        sessionChannelMap.keySet().forEach(c -> c.close());
        sessionChannelMap.clear();
        handler.shutdown();
        pinger.stop();
    }



    @OnWebSocketConnect
    public void onConnect(Session session) {
        LOG.debug("New web socket connection {}", session.getUpgradeRequest().getRequestURI());
        // Left null when no usable credentials are found, which makes the session close as
        // unauthorized.
        SerenityCredentials auth = null;
        String user = session.getUpgradeRequest().getHeader("X-Serenity-User");
        String password = session.getUpgradeRequest().getHeader("X-Serenity-Password");

        // Header credentials take precedence: when a user header is present the cookie is never
        // read, and a user without a password leaves auth null.
        if (user != null) {
            if (password != null) {
                // User, password and domain are all base64-decoded; a missing domain header
                // defaults to LOCAL.
                String domain = Optional.ofNullable(session.getUpgradeRequest().getHeader("X-Serenity-Domain"))
                        .map(StringUtils::base64Decode).orElse("LOCAL");
                auth = SerenityUserPasswordCredentials.builder().domain(domain)
                        .user(StringUtils.base64Decode(user))
                        .password(StringUtils.base64Decode(password))
                        .build();
            }
        } else  {
            // Only the first cookie named auth_token is used.
            String authToken = session.getUpgradeRequest().getCookies().stream().filter(c -> c.getName().equals("auth_token"))
                    .findFirst().map(t -> t.getValue()).orElse(null);
            if (authToken != null) {
                auth = new SerenityAuthTokenCredentials(authToken);
            }
        }
        if (auth != null) {
            try {
                authentication.simpleAuthentication(auth);
                // The first frame is sent right away because WssRtspClient waits only one second
                // for one after connecting.
                session.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
                session.getRemote().sendStringByFuture(" ");
                WebSocketChanneld channelId = new WebSocketChanneld(UUID.randomUUID().toString());
                // Each session gets its own channel and server handler instance, while the handler
                // container and the response pool are shared.
                WebSocketChannel channel = new WebSocketChannel(
                        channelId,
                        session,
                        new RtspRequestDecoder(),
                        new WebSocketRtspServerHandler(handler, webSocketResponseHandler),
                        new SendToWebSocketSession(session),
                        new RtspEncoder());
                // The entry is added only after the channel is fully built, so a failed setup
                // leaves nothing in the map.
                sessionChannelMap.put(session, channel);
            } catch (AuthenticationException ex) {
                LOG.warn("Websocket authentication failed");
                session.close(StatusCode.POLICY_VIOLATION, "Unauthorized");
            } catch (Exception e) {
                LOG.error("Websocket setup failed", e);
                session.close();
            }
        } else {
            session.close(StatusCode.POLICY_VIOLATION, "Unauthorized");
        }
    }

    @OnWebSocketMessage
    public void onMessage(Session session, String data) {
        EmbeddedChannel channel = sessionChannelMap.get(session);
        // Text frames become UTF-8 bytes, so both frame types feed the same RTSP decoder.
        ByteBuf encodedMessage = Unpooled.wrappedBuffer(data.getBytes(StandardCharsets.UTF_8));
        channel.writeInbound(encodedMessage);
    }

    @OnWebSocketMessage
    public void onMessage(Session session, byte[] data, int offset, int length) {
        EmbeddedChannel channel = sessionChannelMap.get(session);
        // The buffer wraps the frame's array without copying, limited to the given offset and
        // length.
        ByteBuf encodedMessage = Unpooled.wrappedBuffer(data, offset, length);
        channel.writeInbound(encodedMessage);
    }

    @OnWebSocketClose
    public void onClose(Session session, int closeCode, String closeReason) {
        LOG.debug("Web socket connection has been closed");
        cleanUpSession(session);
    }

    @OnWebSocketError
    public void onError(Session session, Throwable cause) {
        LOG.warn("Web socket error", cause);
        cleanUpSession(session);
    }

    private void cleanUpSession(Session session) {
        // Close and error can both arrive for one session; remove returns null the second time, so
        // the channel is closed only once.
        session.close();
        EmbeddedChannel channel = sessionChannelMap.remove(session);
        if (channel != null) {
            channel.close();
        }
    }

    private void sendPing() {
        // Sends the same single-space text frame that onConnect sends first.
        sessionChannelMap.keySet().forEach(session -> session.getRemote().sendStringByFuture(" "));
    }

    public Servlet getServlet() {
        return webSocketServlet;
    }
}
