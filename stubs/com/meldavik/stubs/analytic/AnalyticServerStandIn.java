// Stand-in for the analytic server, another product of the maker (ProductType
// VXANALYTICS) that speaks the serenity API and can't be had here. Written from the calls of 034
// server.manager.analyticserver.AnalyticServerSynchronizer: GET /system with its event_wss,
// analytic_sessions and configuration links; the analytic sessions, paged (start_index, count),
// with their behaviours embedded and the add link; a session's GET, PATCH and DELETE, a
// behaviour's PATCH and DELETE, and a session's behaviours with their add link; the configuration
// with its analytic link, whose x_resolution is read and patched; and the notification request
// POST, whose Location is a WebSocket that pushes the analytic events of the situation types the
// request names. VxPro also drives an analytic server with its serenity media-device driver
// (DeviceUtil forces it), which reads the device's state through /system's device link: the
// local device and its data sources (none; its events come through the synchronizer's socket).
// It serves HTTP, or HTTPS when the port ends in 443 (as the synchronizer chooses; keystore= and
// keystorepassword= then), and takes the serenity credential headers of user= and password=.
// State is kept in memory. The operator's side: POST
// /control/analytic?session=<id>&situation=analytic/object_in_zone[&behavior=<id>] raises that
// event on the session's data source, as an analysed scene would.
//
//   java -cp ... com.meldavik.stubs.analytic.AnalyticServerStandIn address=10.3.0.3 port=9093 user=admin password=admin
//
// See README.md, stubs/.

package com.meldavik.stubs.analytic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.AnalyticBehavior;
import com.meldavik.vms.serenity.types.AnalyticBehaviors;
import com.meldavik.vms.serenity.types.AnalyticSession;
import com.meldavik.vms.serenity.types.AnalyticSessions;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigAnalytic;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.NewAnalyticBehavior;
import com.meldavik.vms.serenity.types.NewAnalyticSession;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.joda.time.DateTime;

public final class AnalyticServerStandIn {
    private static final ObjectMapper JSON = ObjectMapperFactory.createDefaultMapper();
    private static final String TYPE = "application/vnd.meldavik.resource+json";
    private static final String SESSIONS = "/system/analytic_sessions";

    private final Map<String, String> settings;
    private final String systemId;
    /** Sessions by id, as the synchronizer made them, each with its behaviours by id. */
    private final Map<String, StoredSession> sessions = new LinkedHashMap<>();
    private Integer xResolution;
    /** The situation types of each notification request, by its id. */
    private final Map<String, List<String>> requests = new HashMap<>();
    private final Map<Session, List<String>> sockets = new ConcurrentHashMap<>();

    private static final class StoredSession {
        NewAnalyticSession created;
        String dataEncodingId;
        URI source;
        final Map<String, AnalyticBehavior> behaviors = new LinkedHashMap<>();
    }

    AnalyticServerStandIn(Map<String, String> settings) {
        this.settings = settings;
        this.systemId = settings.getOrDefault("id", UUID.randomUUID().toString());
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length != 2) {
                System.err.println("Arguments are name=value: address, port, user, password, keystore, keystorepassword, id");
                System.exit(2);
            }
            settings.put(kv[0], kv[1]);
        }
        new AnalyticServerStandIn(settings).start();
    }

    void start() throws Exception {
        Server server = new Server();
        int port = Integer.parseInt(settings.getOrDefault("port", "9093"));
        ServerConnector connector;
        if (port % 1000 == 443) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(settings.get("keystore"));
            ssl.setKeyStorePassword(settings.getOrDefault("keystorepassword", "password"));
            connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(new HttpConfiguration()));
        } else {
            connector = new ServerConnector(server);
        }
        connector.setHost(settings.getOrDefault("address", "127.0.0.1"));
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> new EventSocket(request.getRequestPath().split("/")[2]));
            }
        }), "/events/*");
        context.addServlet(new ServletHolder(new Api()), "/*");
        server.setHandler(context);
        server.start();
        System.out.println("Analytic server stand-in " + systemId + " on " + (port % 1000 == 443 ? "https" : "http") + "://"
                + connector.getHost() + ":" + port);
        server.join();
    }

    @WebSocket
    public class EventSocket {
        private final String requestId;

        EventSocket(String requestId) {
            this.requestId = requestId;
        }

        @OnWebSocketConnect
        public void connected(Session session) {
            synchronized (AnalyticServerStandIn.this) {
                sockets.put(session, requests.getOrDefault(requestId, List.of()));
            }
            System.out.println("Event socket " + requestId + " connected from " + session.getRemoteAddress());
        }

        @OnWebSocketClose
        public void closed(Session session, int code, String reason) {
            sockets.remove(session);
        }
    }

    private class Api extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI();
            System.out.println(req.getMethod() + " " + path + (req.getQueryString() == null ? "" : "?" + req.getQueryString()));
            synchronized (AnalyticServerStandIn.this) {
                try {
                    if (path.startsWith("/control/")) {
                        control(req, resp);
                    } else if (!authorized(req)) {
                        error(resp, 401, "unauthenticated", "Invalid user or password");
                    } else {
                        serenity(req, resp, req.getMethod(), path);
                    }
                } catch (IOException | RuntimeException e) {
                    error(resp, 400, "invalid_value", String.valueOf(e.getMessage()));
                }
            }
        }
    }

    private boolean authorized(HttpServletRequest req) {
        return settings.getOrDefault("user", "admin").equals(decoded(req.getHeader("X-Serenity-User")))
                && settings.getOrDefault("password", "admin").equals(decoded(req.getHeader("X-Serenity-Password")));
    }

    private static String decoded(String header) {
        try {
            return header == null ? null : new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void serenity(HttpServletRequest req, HttpServletResponse resp, String method, String path) throws IOException {
        String[] parts = path.split("/");
        if (path.equals("/system") && method.equals("GET")) {
            send(resp, 200, SystemRepresentation.builder().id(systemId).name(settings.getOrDefault("name", "Analytic server"))
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_EVENT_WSS, URI.create("/system/notifications"))
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_SESSIONS, URI.create(SESSIONS))
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION, URI.create("/system/config"))
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_DEVICE, URI.create("/system/device")).build());
        } else if (path.equals("/system/device") && method.equals("GET")) {
            send(resp, 200, Device.builder().id(systemId).ip(new Ip(req.getLocalAddr())).type(DeviceTypeEnum.ANALYTIC_SERVER)
                    .state(DeviceStateEnum.ONLINE).commissioned(true).name(settings.getOrDefault("name", "Analytic server"))
                    .vendor("Meldavik").model("VideoXpert Analytics").version("1.0")
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, URI.create("/system/device/data_sources")).build());
        } else if (path.equals("/system/device/data_sources") && method.equals("GET")) {
            send(resp, 200, DataSources.builder().build());
        } else if (path.equals("/system/notifications") && method.equals("POST")) {
            NotificationRequest request = JSON.readValue(req.getInputStream(), NotificationRequest.class);
            String id = UUID.randomUUID().toString();
            requests.put(id, request.getSituationTypes());
            resp.setHeader("Location", (req.isSecure() ? "wss" : "ws") + "://" + req.getLocalAddr() + ":" + req.getLocalPort()
                    + "/events/" + id);
            resp.setStatus(201);
        } else if (path.equals("/system/config") && method.equals("GET")) {
            send(resp, 200, Config.builder()
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC, URI.create("/system/config/analytic")).build());
        } else if (path.equals("/system/config/analytic") && method.equals("GET")) {
            send(resp, 200, ConfigAnalytic.builder().xResolution(xResolution)
                    .addLinks(SerenityRelationEnum.EDIT, URI.create("/system/config/analytic")).build());
        } else if (path.equals("/system/config/analytic") && method.equals("PATCH")) {
            ConfigAnalytic.Patch patch = JSON.readValue(req.getInputStream(), ConfigAnalytic.Patch.class);
            patch.getXResolution().ifSet(v -> xResolution = v.orElse(null));
            resp.setStatus(204);
        } else if (path.equals(SESSIONS) && method.equals("GET")) {
            sessionsPage(req, resp);
        } else if (path.equals(SESSIONS) && method.equals("POST")) {
            NewAnalyticSession created = JSON.readValue(req.getInputStream(), NewAnalyticSession.class);
            String id = created.getId().orElse(UUID.randomUUID().toString());
            if (sessions.containsKey(id)) {
                error(resp, 409, "conflict", "Session " + id + " exists");
                return;
            }
            StoredSession session = new StoredSession();
            session.created = created;
            session.dataEncodingId = created.getDataEncodingId().orElse(null);
            session.source = created.getSource().orElse(null);
            sessions.put(id, session);
            resp.setHeader("Location", SESSIONS + "/" + id);
            resp.setHeader("X-Resource-Id", id);
            resp.setStatus(201);
        } else if (parts.length >= 4 && path.startsWith(SESSIONS + "/") && sessions.containsKey(parts[3])) {
            session(req, resp, method, parts);
        } else {
            error(resp, 404, "invalid_value", "Not present");
        }
    }

    private void session(HttpServletRequest req, HttpServletResponse resp, String method, String[] parts) throws IOException {
        String id = parts[3];
        StoredSession session = sessions.get(id);
        if (parts.length == 4 && method.equals("GET")) {
            send(resp, 200, session(id, false));
        } else if (parts.length == 4 && method.equals("PATCH")) {
            AnalyticSession.Patch patch = JSON.readValue(req.getInputStream(), AnalyticSession.Patch.class);
            patch.getDataEncodingId().ifSet(v -> session.dataEncodingId = v.orElse(null));
            patch.getSource().ifSet(v -> session.source = v.orElse(null));
            resp.setStatus(204);
        } else if (parts.length == 4 && method.equals("DELETE")) {
            sessions.remove(id);
            resp.setStatus(204);
        } else if (parts.length == 5 && parts[4].equals("analytic_behaviors") && method.equals("GET")) {
            send(resp, 200, behaviors(id));
        } else if (parts.length == 5 && parts[4].equals("analytic_behaviors") && method.equals("POST")) {
            NewAnalyticBehavior created = JSON.readValue(req.getInputStream(), NewAnalyticBehavior.class);
            String behaviorId = created.getId().orElse(UUID.randomUUID().toString());
            if (session.behaviors.containsKey(behaviorId)) {
                error(resp, 409, "conflict", "Behavior " + behaviorId + " exists");
                return;
            }
            URI self = URI.create(SESSIONS + "/" + id + "/analytic_behaviors/" + behaviorId);
            session.behaviors.put(behaviorId, AnalyticBehavior.builder().id(behaviorId).behaviorType(created.getBehaviorType())
                    .objectType(created.getObjectType()).objectZone(created.getObjectZone().orElse(null))
                    .objectCounter(created.getObjectCounter().orElse(null)).enabled(created.isEnabled().orElse(true))
                    .name(created.getName().orElse(null)).sensitivity(created.getSensitivity().orElse(50))
                    .severity(created.getSeverity().orElse(null)).systemId(systemId)
                    .addLinks(SerenityRelationEnum.EDIT, self).addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, self).build());
            resp.setHeader("Location", self.toString());
            resp.setHeader("X-Resource-Id", behaviorId);
            resp.setStatus(201);
        } else if (parts.length == 6 && parts[4].equals("analytic_behaviors") && session.behaviors.containsKey(parts[5])) {
            AnalyticBehavior behavior = session.behaviors.get(parts[5]);
            if (method.equals("PATCH")) {
                AnalyticBehavior.Patch patch = JSON.readValue(req.getInputStream(), AnalyticBehavior.Patch.class);
                AnalyticBehavior.Builder changed = AnalyticBehavior.builder(behavior);
                patch.isEnabled().ifSet(v -> changed.enabled(v.orElse(true)));
                patch.getName().ifSet(v -> changed.name(v.orElse(null)));
                patch.getObjectCounter().ifSet(v -> changed.objectCounter(v.orElse(null)));
                patch.getObjectType().ifSet(v -> v.ifPresent(changed::objectType));
                patch.getObjectZone().ifSet(v -> changed.objectZone(v.orElse(null)));
                patch.getSensitivity().ifSet(v -> changed.sensitivity(v.orElse(50)));
                patch.getSeverity().ifSet(v -> changed.severity(v.orElse(null)));
                session.behaviors.put(parts[5], changed.build());
                resp.setStatus(204);
            } else if (method.equals("DELETE")) {
                session.behaviors.remove(parts[5]);
                resp.setStatus(204);
            } else {
                error(resp, 404, "invalid_value", "Not present");
            }
        } else {
            error(resp, 404, "invalid_value", "Not present");
        }
    }

    /** One page of sessions: start_index (0) and count (100); next links on while more follow. */
    private void sessionsPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int start = Integer.parseInt(req.getParameter("start_index") == null ? "0" : req.getParameter("start_index"));
        int count = Integer.parseInt(req.getParameter("count") == null ? "100" : req.getParameter("count"));
        String embed = req.getParameter("embed");
        boolean embedBehaviors = embed != null && embed.contains(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_BEHAVIORS.toString());
        List<String> ids = new ArrayList<>(sessions.keySet());
        List<AnalyticSession> page = new ArrayList<>();
        for (int i = start; i < Math.min(ids.size(), start + count); i++) {
            page.add(session(ids.get(i), embedBehaviors));
        }
        CollectionHeader.Builder header = CollectionHeader.builder().startIndex(start).totalItems(ids.size());
        if (start + count < ids.size()) {
            StringBuilder next = new StringBuilder(SESSIONS + "?start_index=" + (start + count) + "&count=" + count);
            if (embed != null) {
                next.append("&embed=").append(java.net.URLEncoder.encode(embed, StandardCharsets.UTF_8));
            }
            header.addLinks(SerenityRelationEnum.NEXT, URI.create(next.toString()));
        }
        send(resp, 200, AnalyticSessions.builder().analyticSessions(page).collectionHeader(header.build())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_SESSION, URI.create(SESSIONS)).build());
    }

    private AnalyticSession session(String id, boolean embedBehaviors) {
        StoredSession stored = sessions.get(id);
        URI self = URI.create(SESSIONS + "/" + id);
        URI behaviors = URI.create(self + "/analytic_behaviors");
        AnalyticSession.Builder session = AnalyticSession.builder().id(id).dataEncodingId(stored.dataEncodingId)
                .source(stored.source).systemId(systemId)
                .addLinks(SerenityRelationEnum.EDIT, self).addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, self)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_BEHAVIORS, behaviors)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_BEHAVIOR, behaviors);
        if (embedBehaviors) {
            session.addEmbedded(SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_BEHAVIORS, behaviors(id));
        }
        return session.build();
    }

    private AnalyticBehaviors behaviors(String sessionId) {
        URI link = URI.create(SESSIONS + "/" + sessionId + "/analytic_behaviors");
        return AnalyticBehaviors.builder().analyticBehaviors(sessions.get(sessionId).behaviors.values())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_BEHAVIOR, link).build();
    }

    /** Raises an analytic event on a session's data source, to every socket whose request names its situation type. */
    private void control(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StoredSession session = sessions.get(String.valueOf(req.getParameter("session")));
        String situation = req.getParameter("situation") == null ? "analytic/object_in_zone" : req.getParameter("situation");
        AnalyticBehavior behavior = session == null || req.getParameter("behavior") == null ? null
                : session.behaviors.get(req.getParameter("behavior"));
        if (!req.getRequestURI().equals("/control/analytic") || !req.getMethod().equals("POST") || session == null
                || (req.getParameter("behavior") != null && behavior == null)) {
            error(resp, 404, "invalid_value", "POST /control/analytic?session=<id>&situation=<type>[&behavior=<id>]");
            return;
        }
        DateTime now = DateTime.now();
        Event.Builder event = Event.builder().id(UUID.randomUUID().toString()).situationType(situation).sourceDeviceId(systemId)
                .time(now).ackState(AckStateEnum.NO_ACK_NEEDED).ackTime(now).audibleNotify(false)
                .severity(behavior == null ? 1 : behavior.getSeverity().orElse(1))
                .addProperties("analytic_session_id", session.created.getId().orElse(null));
        if (session.created.getDataSourceId() != null) {
            event.addProperties("data_source_id", session.created.getDataSourceId());
        }
        if (behavior != null) {
            event.addProperties("analytic_behavior_id", behavior.getId());
            behavior.getName().ifPresent(n -> event.addProperties("analytic_behavior_name", n));
        }
        Events events = Events.builder().addEvents(event.build()).build();
        int sent = 0;
        for (Map.Entry<Session, List<String>> socket : sockets.entrySet()) {
            if (socket.getValue().contains(situation)) {
                socket.getKey().getRemote().sendString(JSON.writeValueAsString(events));
                sent++;
            }
        }
        resp.setStatus(200);
        resp.setContentType("application/json");
        resp.getOutputStream().write(("{\"sent_to\":" + sent + ",\"event\":" + JSON.writeValueAsString(events.getEvents().get(0)) + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType(TYPE);
        resp.getOutputStream().write(JSON.writeValueAsBytes(body));
    }

    private static void error(HttpServletResponse resp, int status, String code, String message) throws IOException {
        resp.setStatus(status);
        resp.setContentType(TYPE);
        resp.getOutputStream().write(JSON.writeValueAsBytes(Map.of("_type", "error", "code", code, "message", message)));
    }
}
