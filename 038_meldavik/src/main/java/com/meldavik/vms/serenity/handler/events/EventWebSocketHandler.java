/*
 * Delivers events to clients over WebSockets in two steps. A POST stores the client's
 * NotificationRequest with the EventDistributor under a fresh UUID and answers with a
 * "/websocket/<id>" location. The client then opens a socket at that path, and onConnect activates
 * the id with the distributor and keeps the Session in a map keyed by the id. The distributor
 * later calls pushEvents with events per id, which are serialized to JSON and sent asynchronously.
 * A background task waits up to 10 seconds for each send to complete and drops the client if it
 * does not. Closing, errors and failed sends all remove the entry from both the map and the
 * distributor. A ping task writes a single space to every socket each minute, and the wss shell
 * command lists the open sessions.
 */
package com.meldavik.vms.serenity.handler.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.eventdistribution.EventDistributor;
import com.meldavik.vms.eventdistribution.EventPusher;
import com.meldavik.vms.http.JudiWebSocketServlet;
import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@WebSocket(maxIdleTime = Integer.MAX_VALUE)
@Authorized(ResourceTypeEnum.NOTIFICATION_REQUEST)
@Path(EventWebSocketHandler.NEW_WEBSOCKET_PATH)
@SystemLink(
        value = SystemRepresentation.Rel.EVENT_WSS,
        modes = {
                ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXCORE,
                ProductInformation.ProductType.VXS,
                ProductInformation.ProductType.VXANALYTICS,
                ProductInformation.ProductType.ELEVATE
        }
)
public class EventWebSocketHandler implements RestSingleton, EventPusher {

    // Path of the POST that creates a notification request; {version} is a path template segment.
    public static final String NEW_WEBSOCKET_PATH = "/system/{version}/new_web_socket";

    private static final Logger LOG = LoggerFactory.getLogger(EventWebSocketHandler.class);
    private static final String WEB_SOCKET_PATH = "/websocket";
    // Captures everything after "/websocket/" in a request path, e.g. "/websocket/1234-abcd"
    // yields "1234-abcd". Because find is used, the prefix may appear anywhere in the path, and
    // "/websocket/" alone yields an empty id rather than none.
    private static final Pattern SESSION_ID_PATTERN = Pattern.compile("\\" + WEB_SOCKET_PATH + "\\/(.*)");
    private static final ObjectMapper objectMapper = ObjectMapperFactory.createDefaultMapper();

    private JudiWebSocketServlet webSocketServlet = new JudiWebSocketServlet();
    private AtomicBoolean isActivated = new AtomicBoolean(false);
    // Runs sendPing once a minute after start.
    private PeriodicTaskExecutor pinger = new PeriodicTaskExecutor("WS-Ping", 1, TimeUnit.MINUTES);
    // A cached pool, so each send being awaited can get its own thread and one slow client does
    // not hold up the checks for others.
    private ExecutorService webSocketResponseHandler = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("websocket-response-handler-%d").build());
    // Maps the UUID given out by newNotificationRequest to the open socket. It is read and changed
    // from socket callbacks, the ping task, the response watchers, pushes and the shell command.
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    private EventDistributor distributor;
    private HttpContentHost httpService;

    @Inject
    public EventWebSocketHandler(EventDistributor distributor, HttpContentHost httpService) {
        this.distributor = distributor;
        this.httpService = httpService;
    }

    @Activate
    public 	void start() {
        isActivated.set(true);
        // The servlet serves every path under "/websocket/", and this object then becomes its
        // handler so socket callbacks reach onConnect, onClose and onError.
        httpService.addServlet(WEB_SOCKET_PATH + "/*", webSocketServlet);
        webSocketServlet.setHandler(this);
        CommandHandlerUtil.registerHandlers(this);
        pinger.start((RunnableWithCatch)this::sendPing);
    }

    @Deactivate
    public void stop() {
        // shutdownNow interrupts any send still being awaited. Every stored socket is then closed
        // and the map cleared, and distributor.clear drops the registered requests.
        webSocketResponseHandler.shutdownNow();
        isActivated.set(false);
        pinger.stop();
        webSocketServlet.setHandler(null);
        sessions.values().forEach(s -> s.close());
        sessions.clear();
        distributor.clear();
    }

    private void sendPing() {
        // A single space acts as the keepalive; the returned future is ignored.
        sessions.values().forEach(session -> session.getRemote().sendStringByFuture(" "));
    }

    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response newNotificationRequest(@Context UriInfo uri, NotificationRequest notificationRequest) {
        // A missing body is rejected as BadRequest before any id is created.
        SerenityPreconditions.checkNotNull(notificationRequest, SerenityPreconditions.BadRequest, "Must provide a NotificationRequest");

        String sessionId = UUID.randomUUID().toString();
        // The request waits in the distributor under this id until a socket presents the id and
        // activateSession is called.
        distributor.registerNotificationRequest(sessionId, notificationRequest);
        URI wsuri = UriBuilder.fromPath(WEB_SOCKET_PATH).path(sessionId).build();
        LOG.debug("New WebSocket {} ({})", wsuri, uri.getRequestUri());
        // The answer is 202 Accepted with a relative Location of "/websocket/<id>", where the
        // client must open its socket.
        return Response.accepted().location(wsuri).build();
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        LOG.debug("New web socket connection {}", session.getUpgradeRequest().getRequestURI());
        // The id is null only when the path does not match SESSION_ID_PATTERN.
        String sessionId = getSessionIdFromRequestUri(session.getUpgradeRequest().getRequestURI()).orElse(null);

        if (sessionId == null) {
            LOG.warn("Received a invalid session ID: {}", sessionId);
            session.close(StatusCode.POLICY_VIOLATION, "No session id");
        } else {
            try {
                // An IllegalStateException from activateSession is treated as an unknown or
                // expired id, and the socket is closed with POLICY_VIOLATION.
                distributor.activateSession(sessionId);
                // Five minutes is longer than the one-minute ping interval, so a socket that
                // receives pings is not closed as idle.
                session.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
                session.getRemote().sendStringByFuture(" "); // Send ping on connection.
                // The session is stored only after activation succeeds, so pushEvents never writes
                // to an id the distributor rejected.
                sessions.put(sessionId, session);
            } catch (IllegalStateException e) {
                LOG.warn("Received a session ID that was not registered with a NotificationRequest (or the NotificationRequest TTLd): {}", sessionId);
                session.close(StatusCode.POLICY_VIOLATION, "No NotificationRequest available to create session");
            }
        }
    }

    private Optional<String> getSessionIdFromRequestUri(URI requestUri) {
        String path = requestUri.getPath();
        Matcher matcher = SESSION_ID_PATTERN.matcher(path);
        if (matcher.find()) {
            return Optional.ofNullable(matcher.group(1));
        }
        return Optional.empty();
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

    // Close and error callbacks give only the Session, so the map is searched linearly by value.
    // At most the first match is removed from both the map and the distributor. A socket that was
    // never stored, such as one rejected in onConnect, leaves everything unchanged.
    private void cleanUpSession(Session session) {
        Iterator<Map.Entry<String, Session>> iter = sessions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Session> entry = iter.next();
            if (entry.getValue().equals(session)) {
                distributor.removeSession(entry.getKey());
                iter.remove();
                break;
            }
        }
    }

    @Override
    public void pushEvents(Map<String, Events> sessionIdToEvents) {
        // With no open sockets the whole push is skipped, and events for ids with no stored socket
        // are skipped in the loop below.
        if (sessions.size() == 0) {
            LOG.debug("Bail out");
            return;
        }
        LOG.debug("Broadcasting events [{}]", sessionIdToEvents);
        for (Map.Entry<String, Events> entry : sessionIdToEvents.entrySet()) {

            String sessionId = entry.getKey();
            Session session = sessions.get(sessionId);
            if (session != null && session.isOpen()) {

                Events events = entry.getValue();
                try {
                    try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 50, "Sending event to %s", session.getRemoteAddress())) {
                        String strJson = objectMapper.writeValueAsString(events);
                        // The send returns at once. handleWebSocketResponse checks its completion
                        // on another thread, so this loop does not block on a slow client.
                        Future<Void> future = session.getRemote().sendStringByFuture(strJson);
                        handleWebSocketResponse(future, session);
                    }
                } catch (JsonProcessingException ex) {
                    LOG.warn("Failed to serialize event: {}", events, ex);
                } catch (Exception ex) {
                    if (session.isOpen()) {
                        LOG.warn("Failed to send event to client {}", session.getRemoteAddress(), ex);
                    } else {
                        LOG.info("Session closed while sending event to client {}", session.getRemoteAddress());
                    }
                }
            } else if (session != null) {
                LOG.warn("Unexpectedly found a closed web socket connection");
                cleanUpSession(session);
            }
        }
    }

    @Command(description = "Prints stats about connected web sockets")
    public void wss(ShellPrintWriter printWriter) {
        OutputTable table =
            OutputTable.builder()
            .title("Web Socket stats")
            .columns("Client",
                "User",
                "Requested Situations",
                "User Notifications"
                )
            .shellPrintWriter(printWriter)
            .build();
        sessions.forEach((sessionId, session) -> {
            // The array from getSessionInfo is read at indexes 0 to 2, so it must hold at least
            // three entries.
            String[] userSituationsAndUserSituations = distributor.getSessionInfo(sessionId);
            table.addRow(session.getRemoteAddress(),
                userSituationsAndUserSituations[0],
                userSituationsAndUserSituations[1],
                userSituationsAndUserSituations[2]
                );
        });
        table.print();
    }

    private void handleWebSocketResponse(Future<Void> responseFuture, Session session) {
        // Any failure ends the session, including a timeout after 10 seconds, an interrupt from
        // stop's shutdownNow, or a failed send. The session is removed from both maps, and errors
        // from disconnect are suppressed.
        webSocketResponseHandler.execute(() -> {
            try {
                // Wait no more than 10 seconds for the client to acknowledge
                // the distributed event. If the client does not ack the event,
                // assume that the client is dead; a live client is free to
                // re-attempt a websocket connection.
                responseFuture.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.warn("Failed attempting to retrieve websocket response", e);
                cleanUpSession(session);
                Suppressor.start()
                    .doSuppressed(() -> session.disconnect())
                .suppress();
            }
        });
    }

}
