/*
 * Streams live events to web socket clients in two steps. A POSTed NotificationRequest is wrapped
 * together with the caller's authorization context and cached under a random UUID, and the client
 * then opens the returned URI ending in that UUID. onConnect finds the wrapper from the path
 * suffix and keeps the session. notify walks the sessions, skips events the request did not ask
 * for, translates each remaining event under the stored context, and sends it as JSON without
 * waiting. A single background thread waits on each send and drops sessions whose send fails.
 */
package com.meldavik.vms.serenity.handler.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.http.api.WebSocketManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.translator.EventTranslator;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.felix.service.command.Descriptor;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The websocket support provided will provide a way for a user to receive live events,
 * whenever one would otherwise have triggered a Notification Request notification
 * (provided the user has permission to see the event).
 * <p>
 * Filtering by {@link SituationInfo}/{@link RoleInfo}
 * <p>
 * Web sockets returned to clients will respect notification requests and only notify the client
 * with events of situation types that they have requested, or, for user notifications, of
 * situations which notify one of the user's roles.
 * <p>
 * When a {@link NotificationRequest} is POSTed, it is cached under a generated request ID and the
 * web socket URI containing that ID is returned. A subsequent web socket connection to that URI
 * is stored alongside the cached notification request.
 * <p>
 * The event bus calls notify(event) on this service, the connected web sockets which requested
 * the event are looked up and the event is serialized and sent over.
 */
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_EVENT_WSS)
@WebSocket(maxIdleTime = Integer.MAX_VALUE)
@Authorized(ResourceTypeEnum.NOTIFICATION_REQUEST)
@Path(EventWebSocketHandler.NEW_WEBSOCKET_PATH)
@Component(immediate = true, service = { SerenityEventNotifier.class, RestSingleton.class, EventWebSocketHandler.class })
public class EventWebSocketHandler implements SerenityEventNotifier, RestSingleton {

    public static final String NEW_WEBSOCKET_PATH = "/system/new_web_socket";
    public static final Logger LOG = LoggerFactory.getLogger(EventWebSocketHandler.class);
    public static final String PATH = "/websocket";
    // Beyond 50 pending requests Guava evicts entries, and a client that later connects with an
    // evicted ID is closed in onConnect.
    private static final int REQUEST_CACHE_SIZE = 50;
    // Takes everything after the first "/websocket/" in the path, so "/websocket/abc" yields "abc"
    // and any later slashes stay part of the ID.
    private static final Pattern REQUEST_ID_PATTERN = Pattern.compile("\\/websocket\\/(.*)");
    private static final ObjectMapper objectMapper = ObjectMapperFactory.createDefaultMapper();
    // A cache entry is not removed on connect, so several sessions opened with the same ID share
    // one wrapper and its cached situation list.
    private final Map<Session, NotificationRequestWrapper> sessions = new ConcurrentHashMap<>();
    private AtomicReference<WebSocketManager> webSocketManagerRef = new AtomicReference<>();
    // Tells setWebSocketManager whether start has already run; a manager bound before activation
    // is installed by start instead.
    private AtomicBoolean isActivated = new AtomicBoolean(false);
    private final Cache<String, NotificationRequestWrapper> webSocketRequestCache;
    private Authorization auth;
    private DataStore dataStore;
    private EventTranslator eventTranslator;
    private Resource cmds;
    // Runs every minute, below the five-minute idle timeout that onConnect sets, so quiet sessions
    // receive traffic before they time out.
    private PeriodicTaskExecutor pinger = new PeriodicTaskExecutor("WS-Ping", 1, TimeUnit.MINUTES);
    // Single thread, so send results are checked one after another, and each check can wait up to
    // 10 seconds before the next one starts.
    private ExecutorService webSocketResponseHandler = Executors.newSingleThreadExecutor();

    public EventWebSocketHandler(){

        // Entries expire one day after being written, whether or not a client has connected with
        // them.
        webSocketRequestCache = CacheBuilder.newBuilder()
                .maximumSize(REQUEST_CACHE_SIZE)
                .expireAfterWrite(1, TimeUnit.DAYS)
                .build();
    }


    // Holds one request, the authorization context it was registered under, and, for user
    // notifications, a lazily loaded list of situations reached through the user's roles.
    private class NotificationRequestWrapper {
        NotificationRequest req;
        // Authorization context captured at registration, used when sending events
        Object runAsContext;
        /**
         * Starts true so the first getSituations call reads from the data store.
         */
        private boolean invalid = true;
        private List<SituationInfo>situations = Collections.emptyList();
        /**
         * Set only for user notifications; isEventRequested calls getSituations only in that case.
         */
        private Query<SituationInfo> situationsQuery;

        NotificationRequestWrapper(NotificationRequest req) {
            this.req = req;
            // Captured on the thread that builds the wrapper, so it reflects whoever is authorized
            // during registration, not at connect time.
            runAsContext = auth.getAuthorizationContext();
            if (req.isUserNotification()) {
                Operation<RoleInfo> rolesQ = RoleInfo.Field.USERS.contains(auth.getContextUser().get());
                Operation<NotificationInfo> notificationQ = NotificationInfo.Field.ROLES.semiJoin(rolesQ);
                // Selects situations with notify set whose notifications name a role containing
                // the current user; distinct keeps a situation reached through several roles from
                // appearing twice.
                situationsQuery = Query.and(SituationInfo.Field.NOTIFICATIONS.semiJoin(notificationQ), SituationInfo.Field.NOTIFY.isEqualTo(true))
                        .distinct(true);
            }
        }

        /**
         * Reloads only when marked invalid, then serves the same list. Synchronized so an
         * invalidate cannot land between the read and the flag reset and be lost.
         */
        synchronized List<SituationInfo>getSituations() {
            if (invalid) {
                situations = dataStore.readAll(SituationInfo.class, situationsQuery);
                invalid = false;
            }
            return situations;
        }

        synchronized void invalidateCache() {
            invalid = true;
        }
    }

    @Reference
    public void bindEventTranslator(EventTranslator eventTranslator) {
        this.eventTranslator = eventTranslator;
    }

    @Reference
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
    protected void setWebSocketManager(WebSocketManager webSocketManager) {
        // After activation the manager gets this handler at once; before it, start picks it up
        // from the stored reference.
        if(isActivated.get()) {
            webSocketManager.setHandler(this);
        }

        webSocketManagerRef.set(webSocketManager);
    }

    protected void unsetWebSocketManager(WebSocketManager webSocketManager) {
        // Clears the reference only if it still holds this manager, so unbinding an old manager
        // after a new one was set keeps the new one.
        webSocketManagerRef.compareAndSet(webSocketManager, null);
    }

    @Activate
    protected void start() {
        isActivated.set(true);
        WebSocketManager webSocketManager = webSocketManagerRef.get();
        if(webSocketManager != null) {
            webSocketManager.setHandler(this);
        }

        // The returned Resource is closed in stop to unregister the command.
        cmds = CommandHandlerUtil.registerHandler(this, "meldavik", "wss");
        pinger.start((RunnableWithCatch) this::sendPing);
    }

    @Deactivate
    protected void stop() {
        // shutdownNow drops pending send checks, so sessions with a failed send are not removed by
        // them; the loop below closes every session anyway.
        webSocketResponseHandler.shutdownNow();
        cmds.close();
        isActivated.set(false);
        pinger.stop();
        WebSocketManager webSocketManager = webSocketManagerRef.get();
        if(webSocketManager != null) {
            webSocketManager.setHandler(null);
        }

        for(Map.Entry<Session, NotificationRequestWrapper> entry : sessions.entrySet()) {
            entry.getKey().close();
        }
        sessions.clear();
    }

    private void sendPing() {
        // Ping results are not awaited or checked.
        sessions.keySet().forEach(session -> session.getRemote().sendStringByFuture(" "));
    }

    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response newNotificationRequest(@Context UriInfo uri,
                                           NotificationRequest notificationRequest) {
        Preconditions.checkNotNull(notificationRequest, Preconditions.BadRequest, "Must provide a NotificationRequest");
        // A random UUID makes the socket URI hard to guess and serves as the cache key.
        String generatedId = UUID.randomUUID().toString();
        newNotificationRequest(generatedId, notificationRequest);

        String host = uri.getRequestUri().getHost();
        int port = uri.getRequestUri().getPort();
        String scheme = (uri.getRequestUri().getScheme().equalsIgnoreCase("https") ? "wss" : "ws");

        URI wsuri = UriBuilder.fromPath(PATH)
                .scheme(scheme)
                .host(host)
                .port(port)
                .path(generatedId)
                .build();
        LOG.debug("New WebSocket {} ({})", wsuri, uri.getRequestUri());

        // 202 Accepted, with the socket URI in the Location header.
        return Response.accepted()
                .location(wsuri)
                .build();
    }

    // Lets other code register a request under its own ID; the wrapper still takes the calling
    // thread's authorization context.
    public void newNotificationRequest(String id, NotificationRequest notificationRequest) {
        webSocketRequestCache.put(id, new NotificationRequestWrapper(notificationRequest));
    }


    /**
     * Notification (via websocket) of new event, determine whether
     * this user is interested in receiving this type of event,
     * and then use the auth to see if the user can actually see
     * it.
     * <p>
     * If user can see the event then serialize and send,
     * otherwise drop.
     */
    @Override
    public void notify(EventInfo event) {

        // Cheap exit, taken without the lock, when no client is connected.
        if (sessions.size() == 0) {
            LOG.debug("Bail out");
            return;
        }
        // Same lock as onConnect, onClose and onError, so those paths cannot add or remove
        // sessions during a broadcast.
        synchronized (sessions) {
            LOG.debug("Broadcasting event {} to {} clients", event.getSituationType(), sessions.size());

            for (Map.Entry<Session, NotificationRequestWrapper> entry : sessions.entrySet()) {
                Session session = entry.getKey();
                if (!session.isOpen()) {
                    LOG.warn("Unexpectedly found a closed web socket connection");
                    // Removing during iteration is allowed because ConcurrentHashMap iterators are
                    // weakly consistent.
                    sessions.remove(session);
                    continue;
                }

                NotificationRequestWrapper notificationRequest = entry.getValue();

                if(!isEventRequested(notificationRequest, event)) {
                    LOG.trace("User {} does not want this event [{}]", notificationRequest.runAsContext, notificationRequest.req.isUserNotification());
                    continue;
                }

                // try-with-resources ends the run-as scope after each session, so one client's
                // context never carries into the next.
                try (Resource runAsContext = auth.runAs(notificationRequest.runAsContext)) {
                    // The translate() performs authorization around the event.
                    Optional<Event> trEventOpt = eventTranslator.translate(event);
                    if (trEventOpt.isPresent()) {
                        // Each event goes out as a one-element Events collection.
                        Events events = Events.builder()
                                .addEvents(trEventOpt.get())
                                .build();
                        String strJson = objectMapper.writeValueAsString(events);
                        Future<Void> future = session.getRemote().sendStringByFuture(strJson);
                        // Passes the future to the background thread so notify does not block on
                        // slow clients.
                        handleWebSocketResponse(future, session);
                        LOG.trace("User {} is allowed to see this event", notificationRequest.runAsContext);
                    } else {
                        LOG.trace("User {} is not allowed to see this event", notificationRequest.runAsContext);
                    }
                } catch (JsonProcessingException ex) {
                    LOG.warn("Failed to serialize event: {}", event, ex);
                }
            }
        }
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        LOG.debug("New web socket connection {}", session.getUpgradeRequest().getRequestURI());
        String requestId = getRequestIdFromRequestUri(session.getUpgradeRequest().getRequestURI());
        NotificationRequestWrapper notificationRequest = webSocketRequestCache.getIfPresent(requestId);

        // An unknown, evicted or expired ID closes the socket at once.
        if (notificationRequest == null) {
            LOG.warn("Received a invalid request ID: {}", requestId);
            session.close();
        } else {
            // Five minutes replaces the annotation's unlimited idle time for this session; the
            // one-minute ping keeps it alive.
            session.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
            synchronized (sessions) {
                sessions.put(session, notificationRequest);
            }
        }
    }

    @OnWebSocketClose
    public void onClose(Session session, int closeCode, String closeReason) {
        LOG.debug("Web socket connection has been closed");
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    @OnWebSocketError
    public void onError(Session session, Throwable cause) {
        LOG.warn("Web socket error", cause);
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    // Example: "/websocket/abc" returns "abc"; a path without "/websocket/" returns an empty
    // string.
    protected String getRequestIdFromRequestUri(URI requestUri) {
        String path = requestUri.getPath();

        Matcher matcher = REQUEST_ID_PATTERN.matcher(path);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    protected boolean isEventRequested(NotificationRequestWrapper wrapper, EventInfo event) {
        // Situation types named in the request match first, for any request kind.
        if (wrapper.req.getSituationTypes().contains(event.getSituationType())) {
            return true;
        }
        // For user notifications, a situation of the same type matches. If that situation names a
        // source device, the event's device ID must equal it, so an event with no device fails; a
        // situation without a device matches any source.
        if (wrapper.req.isUserNotification()) {
            return wrapper.getSituations().stream()
                                        .filter(s -> s.getType().equals(event.getSituationType()))
                                        .anyMatch(s -> {
                                            if (s.getSourceDeviceId().isPresent()) {
                                                return s.getSourceDeviceId()
                                                        .get()
                                                        .equals(event.getSourceDevice()
                                                                .map(DeviceInfo::getId)
                                                                .orElse(null));
                                            }
                                            return true;
                                        });
        }
        return false;
    }

    @Descriptor("Prints stats about connected web sockets")
    public void wss() {
        OutputTable table = new OutputTable.Builder().header("Web Socket stats")
                        .column("Client")
                        .column("User")
                        .column("Requested Situations")
                        .column("User Notifications")
                        .build();
        sessions.forEach((s, w) -> {
            table.addRow(new Object[] {
                            s.getRemoteAddress(),
                            w.runAsContext,
                            w.req.getSituationTypes(),
                            w.situations.stream()
                                        .map(SituationInfo::getType)
                                        .collect(Collectors.toSet())
            });
        });
        table.print(System.out::println);
    }

    // Marks every wrapper stale, both connected and still pending in the cache, so the next
    // user-notification check rereads situations from the data store.
    public void invalidateCachedNotifications() {
        sessions.values().forEach(NotificationRequestWrapper::invalidateCache);
        webSocketRequestCache.asMap().values().forEach(NotificationRequestWrapper::invalidateCache);
    }

    private void handleWebSocketResponse(Future<Void> responseFuture, Session session) {
        webSocketResponseHandler.execute(() -> {
           try {
               // Waits up to 10 seconds; a failure or timeout removes the session without the
               // sessions lock and disconnects it, ignoring any exception from disconnect.
               responseFuture.get(10, TimeUnit.SECONDS);
           } catch(Exception e) {
               LOG.warn("Failed attempting to retrieve websocket response", e);
               sessions.remove(session);
               Suppressor.start().doSuppressed(session::disconnect).suppress();
           }
        });
    }
}
