/*
 * Lets clients subscribe to pushed events over WebSockets in two steps. A POST registers a
 * NotificationRequest with the distributor under a fresh random session id and answers 202 with a
 * Location of /websocket/<id>. The client then opens a socket on that path, and onConnect
 * activates the id with the distributor and keeps the socket in the sessions map. The distributor
 * hands per-id event batches to pushEvents, which serializes each batch to JSON and sends it
 * asynchronously, with a pool thread waiting on each send. Close, error, a socket found closed and
 * a failed send all go through cleanUpSession; start mounts the servlet and starts the pinger, and
 * stop tears both down.
 */
package com.meldavik.vms.serenity.handler.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.eventdistribution.EventDistributor;
import com.meldavik.vms.eventdistribution.EventPusher;
import com.meldavik.vms.http.JudiWebSocketServlet;
import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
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
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_EVENT_WSS)
public class EventWebSocketHandler implements RestSingleton, EventPusher {

    /**
     * Template path; {version} is filled in from the request by the REST layer.
     */
    public static final String NEW_WEBSOCKET_PATH = "/system/{version}/new_web_socket";

    private static final Logger LOG = LoggerFactory.getLogger(EventWebSocketHandler.class);
    private static final String WEB_SOCKET_PATH = "/websocket";
    /**
     * Captures everything after "/websocket/", e.g. the path "/websocket/ab-12" yields "ab-12";
     * matching uses find, so text before "/websocket/" is allowed.
     */
    private static final Pattern SESSION_ID_PATTERN = Pattern.compile("\\/websocket\\/(.*)");
    private final static ObjectMapper objectMapper = ObjectMapperFactory.createDefaultMapper();
    private JudiWebSocketServlet webSocketServlet = new JudiWebSocketServlet();
    private AtomicBoolean isActivated = new AtomicBoolean(false);
    /**
     * Runs sendPing once a minute, well inside the 5-minute idle timeout that onConnect sets on
     * each socket.
     */
    private PeriodicTaskExecutor pinger = new PeriodicTaskExecutor("WS-Ping", 1L, TimeUnit.MINUTES);
    /**
     * Threads here only wait on send futures, so the cached pool grows with the number of sends
     * still in flight.
     */
    private ExecutorService webSocketResponseHandler =
            Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("websocket-response-handler-%d").build());

    private EventDistributor distributor;
    private HttpContentHost httpService;
    /**
     * Keyed by the UUID handed out by newNotificationRequest. It is concurrent because the ping
     * thread, socket callbacks, pushEvents and the response-handler threads all read or change it.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    @Inject
    public EventWebSocketHandler(EventDistributor distributor, HttpContentHost httpService) {
        this.distributor = distributor;
        this.httpService = httpService;
    }

    @Activate
    public void start() {
        isActivated.set(true);
        httpService.addServlet("/websocket/*", webSocketServlet);
        webSocketServlet.setHandler(this);
        CommandHandlerUtil.registerHandlers(this);
        pinger.start((RunnableWithCatch) this::sendPing);
    }

    @Deactivate
    public void stop() {
        // shutdownNow interrupts the threads waiting on sends, which drops them into the catch in
        // handleWebSocketResponse. The map is cleared after closing, whether or not the close
        // callbacks have already removed entries.
        webSocketResponseHandler.shutdownNow();
        isActivated.set(false);
        pinger.stop();
        webSocketServlet.setHandler(null);
        sessions.values().forEach(s->s.close());
        sessions.clear();
        distributor.clear();
    }

    private void sendPing() {
        // The returned futures are ignored, so a failed ping is not noticed here.
        sessions.values().forEach(session -> session.getRemote().sendStringByFuture(" "));
    }

    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response newNotificationRequest(@Context UriInfo uri, NotificationRequest notificationRequest){
        SerenityPreconditions.checkNotNull(notificationRequest,
                SerenityPreconditions.BadRequest, "Must provide a NotificationRequest");

        // The same UUID is the distributor key and the last path segment of the socket URI
        // returned to the client.
        String sessionId = UUID.randomUUID().toString();
        distributor.registerNotificationRequest(sessionId, notificationRequest);
        // For id "ab-12" this gives the relative Location "/websocket/ab-12".
        URI wsuri = UriBuilder.fromPath(WEB_SOCKET_PATH).path(sessionId).build();
        LOG.debug("New WebSocket {} ({})", wsuri, uri.getRequestUri());
        return Response.accepted().location(wsuri).build();
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        LOG.debug("New web socket connection {}", session.getUpgradeRequest().getRequestURI());

        String sessionId = getSessionIdFromRequestUri(session.getUpgradeRequest().getRequestURI()).orElse(null);

        // A path that does not match SESSION_ID_PATTERN gets no id and is closed with a
        // policy-violation status.
        if (sessionId == null) {
            LOG.warn("Received a invalid session ID: {}", sessionId);
            session.close(StatusCode.POLICY_VIOLATION, "No session id");
        } else {
            try {
                // An IllegalStateException from here is treated as an id that was never registered
                // or whose request has expired.
                distributor.activateSession(sessionId);
                // The socket is stored only after activation succeeds, so a rejected id never
                // reaches the map that pushEvents and sendPing read.
                session.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
                session.getRemote().sendStringByFuture(" ");
                sessions.put(sessionId, session);
            } catch (IllegalStateException e) {
                LOG.warn("Received a session ID that was not registered with a NotificationRequest (or the NotificationRequest TTLd): {}",
                        sessionId);
                session.close(StatusCode.POLICY_VIOLATION, "No NotificationRequest available to create session");
            }
        }
    }

    private Optional<String> getSessionIdFromRequestUri(URI requestUri) {
        String path = requestUri.getPath();
        Matcher matcher = SESSION_ID_PATTERN.matcher(path);
        if (matcher.find()) {
            // With ".*" the group is never null after a match, but "/websocket/" alone yields an
            // empty id, which is passed on to activateSession.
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

    /**
     * The map is keyed by id, so the socket is found by a linear scan over values. Only the first
     * match is removed. A second call for the same socket finds nothing and does nothing.
     */
    private void cleanUpSession(Session session) {
        Iterator<Map.Entry<String, Session>> iter = sessions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,Session> entry = iter.next();
            if (entry.getValue().equals(session)) {
                distributor.removeSession(entry.getKey());
                iter.remove();
                break;
            }
        }
    }

    @Override
    public void pushEvents(final Map<String, Events> sessionIdToEvents){
        // With no sockets connected, the batch is dropped before it is logged or serialized.
        if ( sessions.size() == 0){
            LOG.debug("Bail out");
            return;
        }
        LOG.debug("Broadcasting events [{}]", sessionIdToEvents);

        for ( Map.Entry<String,Events> entry : sessionIdToEvents.entrySet() ) {
            String sessionId = entry.getKey();
            Session session = sessions.get(sessionId);
            // Ids with no socket in the map, for example registered but not yet connected, are
            // skipped without a log.
            if ( session != null && session.isOpen() ){
                Events events = entry.getValue();
                try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG,50, "Sending event to %s", session.getRemoteAddress())){
                    String strJson = objectMapper.writeValueAsString(events);
                    Future<Void> future = session.getRemote().sendStringByFuture(strJson);
                    // The send is asynchronous. The catch below only sees failures raised while
                    // starting it; delivery failures surface on the response-handler thread.
                    handleWebSocketResponse(future, session);
                } catch (JsonProcessingException ex){
                    LOG.warn("Failed to serialize event: {}", events, ex);
                } catch (Exception ex){
                    if ( session.isOpen() ) {
                        LOG.warn("Failed to send event to client {}", session.getRemoteAddress(), ex);
                    } else {
                        LOG.info("Session closed while sending event to client {}", session.getRemoteAddress());
                    }
                }
            } else if (session != null){
                LOG.warn("Unexpectedly found a closed web socket connection");
                // Safe inside the loop because the loop walks sessionIdToEvents, not the sessions
                // map.
                cleanUpSession(session);
            }
        }
    }

    @Command(description = "Prints stats about connected web sockets")
    public void wss(ShellPrintWriter printWriter){
        OutputTable table = OutputTable.builder()
                .title("Web Socket stats")
                .columns("Client", "User", "Requested Situations", "User Notifications")
                .shellPrintWriter(printWriter)
                .build();
        sessions.forEach((sessionId, session) -> {
            // The array is read at indexes 0 to 2, matching the User, Requested Situations and
            // User Notifications columns.
            String[] userSituationsAndUserSituations = distributor.getSessionInfo(sessionId);
            table.addRow(session.getRemoteAddress(), userSituationsAndUserSituations[0],
                    userSituationsAndUserSituations[1], userSituationsAndUserSituations[2]);
        });
        table.print();
    }

    /**
     * If a send does not complete within 10 seconds, fails or is interrupted, the socket is
     * dropped from the map, the distributor is told, and the socket is disconnected. Any exception
     * from disconnect is suppressed.
     */
    private void handleWebSocketResponse(Future<Void> responseFuture, Session session) {
        webSocketResponseHandler.execute(() -> {
            try {
                responseFuture.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.warn("Failed attempting to retrieve websocket response", e);
                cleanUpSession(session);
                Suppressor.start()
                        .doSuppressed(session::disconnect)
                        .suppress();
            }
        });
    }
}
