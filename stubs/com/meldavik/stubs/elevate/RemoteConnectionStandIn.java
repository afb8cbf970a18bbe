// Stand-in for the remote cloud service of the remote connection (VxPro's
// ConfigVxConnectionHandler, ConnectionManagerImpl, ElevateClient, ConnectionEventWebSocket and
// TunnelClient), which can't be had here. It serves, over HTTPS on the address VxPro is told with
// the X-Elevate-Host header (ElevateClient always uses port 443), the serenity resources those
// classes read: /system/versions, /system with its connections and event_wss links, the
// connections (added with the portal token, then reached with each connection's own token, sent
// base64-encoded in X-Serenity-Token), a connection's organizations and its request_chisel_tunnel link, and a
// WebSocket that pushes the connection events. Its tunnel endpoint (plain HTTP on tunnelport)
// takes the registrations of the tunnel-client stand-in (stubs/elevate/chisel). State is kept in
// memory; the operator's side is two requests on the HTTPS port:
//   POST /control/connections/{id}/approve (or /disable, /enable) and GET /control/state.
//
//   java -cp ... com.meldavik.stubs.elevate.RemoteConnectionStandIn address=127.0.36.2 port=443 \
//       tunnelport=28810 keystore=run/vxpro/keystore.jks password=password token=PORTAL-TOKEN organization=Harbor
//
// See README.md, stubs/.

package com.meldavik.stubs.elevate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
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

public final class RemoteConnectionStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String TYPE = "application/vnd.meldavik.resource+json";

    private final Map<String, String> settings;
    private final Set<String> portalTokens = ConcurrentHashMap.newKeySet();
    /** Connections by id, each with its token, status and (once asked for) its tunnel. */
    private final Map<String, ObjectNode> connections = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, ObjectNode> tunnels = new HashMap<>();
    private final Set<Session> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextPort;

    RemoteConnectionStandIn(Map<String, String> settings) {
        this.settings = settings;
        portalTokens.add(settings.getOrDefault("token", "PORTAL-TOKEN"));
        nextPort = new AtomicInteger(Integer.parseInt(settings.getOrDefault("reservedport", "40000")));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length != 2) {
                System.err.println("Arguments are name=value: address, port, tunnelport, keystore, password, token, organization");
                System.exit(2);
            }
            settings.put(kv[0], kv[1]);
        }
        new RemoteConnectionStandIn(settings).start();
    }

    void start() throws Exception {
        Server server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(settings.get("keystore"));
        ssl.setKeyStorePassword(settings.getOrDefault("password", "password"));
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector service = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
        service.setHost(settings.getOrDefault("address", "127.0.0.1"));
        service.setPort(Integer.parseInt(settings.getOrDefault("port", "443")));
        ServerConnector tunnel = new ServerConnector(server);
        tunnel.setHost(service.getHost());
        tunnel.setPort(Integer.parseInt(settings.getOrDefault("tunnelport", "28810")));
        server.addConnector(service);
        server.addConnector(tunnel);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> new EventSocket());
            }
        }), "/events/ws");
        context.addServlet(new ServletHolder(new Api()), "/*");
        server.setHandler(context);
        server.start();
        System.out.println("Remote connection stand-in on https://" + service.getHost() + ":" + service.getPort()
                + ", tunnels on http://" + tunnel.getHost() + ":" + tunnel.getPort());
        server.join();
    }

    @WebSocket
    public class EventSocket {
        @OnWebSocketConnect
        public void connected(Session session) {
            sockets.add(session);
            System.out.println("Event socket connected from " + session.getRemoteAddress());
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
            String method = req.getMethod();
            System.out.println(method + " " + path + (req.getQueryString() == null ? "" : "?" + req.getQueryString())
                    + (req.getHeader("X-Serenity-Token") == null ? "" : " with a token"));
            synchronized (RemoteConnectionStandIn.this) {
                if (req.getLocalPort() == Integer.parseInt(settings.getOrDefault("tunnelport", "28810"))) {
                    tunnelRequest(req, resp, path);
                } else if (path.startsWith("/control/")) {
                    control(resp, method, path);
                } else if (path.equals("/system/versions")) {
                    send(resp, 200, node("versions").put("current_version", "5.9").set("supported_versions", JSON.createArrayNode().add("5.9")));
                } else if (!authorized(req)) {
                    send(resp, 401, JSON.createObjectNode().put("_type", "error").put("code", "unauthenticated").put("message", "Invalid token"));
                } else {
                    serenity(req, resp, method, path);
                }
            }
        }
    }

    /** The token comes base64-encoded in X-Serenity-Token (or plain as the auth_token cookie). */
    private boolean authorized(HttpServletRequest req) {
        String token = req.getHeader("X-Serenity-Token");
        if (token != null) {
            try {
                token = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if (cookie.getName().equals("auth_token")) {
                    token = cookie.getValue();
                }
            }
        }
        return token != null && (portalTokens.contains(token) || tokens.containsValue(token));
    }

    private void serenity(HttpServletRequest req, HttpServletResponse resp, String method, String path) throws IOException {
        String[] parts = path.split("/");
        if (path.equals("/system")) {
            ObjectNode system = node("system").put("id", "remote-service").put("name", settings.getOrDefault("name", "Remote service"));
            links(system).put("self", "/system").put("/meldavik/rel/connections", "/system/connections")
                    .put("/meldavik/rel/event_wss", "/system/event_wss");
            send(resp, 200, system);
        } else if (path.equals("/system/event_wss") && method.equals("POST")) {
            resp.setHeader("Location", "wss://" + req.getLocalAddr() + ":" + req.getLocalPort() + "/events/ws");
            resp.setStatus(201);
        } else if (path.equals("/system/connections") && method.equals("GET")) {
            ObjectNode list = node("vxconnections");
            links(list).put("/meldavik/rel/add_connection", "/system/connections");
            ArrayNode items = list.putArray("connections");
            String id = req.getParameter("id");
            connections.values().stream().filter(c -> id == null || c.get("id").asText().equals(id)).forEach(items::add);
            send(resp, 200, list);
        } else if (path.equals("/system/connections") && method.equals("POST")) {
            JsonNode body = JSON.readTree(req.getInputStream());
            String id = UUID.randomUUID().toString();
            ObjectNode connection = node("vxconnection").put("id", id).put("status", "pending")
                    .put("system_host", body.path("system_host").asText()).put("system_name", body.path("system_name").asText("unnamed"));
            String self = "/system/connections/" + id;
            links(connection).put("self", self).put("/meldavik/rel/delete", self)
                    .put("/meldavik/rel/organizations", self + "/organizations")
                    .put("/meldavik/rel/request_chisel_tunnel", self + "/tunnel");
            connections.put(id, connection);
            tokens.put(id, UUID.randomUUID().toString());
            resp.setHeader("Location", self);
            send(resp, 201, node("resourcestring").put("value", tokens.get(id)));
        } else if (parts.length >= 4 && parts[2].equals("connections") && connections.containsKey(parts[3])) {
            ObjectNode connection = connections.get(parts[3]);
            if (parts.length == 4 && method.equals("GET")) {
                send(resp, 200, connection);
            } else if (parts.length == 4 && method.equals("DELETE")) {
                connections.remove(parts[3]);
                tokens.remove(parts[3]);
                resp.setStatus(204);
            } else if (parts.length == 5 && parts[4].equals("organizations")) {
                ObjectNode orgs = node("organizations");
                ObjectNode org = node("organization").put("id", "org-" + settings.getOrDefault("organization", "default"))
                        .put("name", settings.getOrDefault("organization", "default"));
                orgs.putArray("organizations").add(org);
                send(resp, 200, orgs);
            } else if (parts.length == 5 && parts[4].equals("tunnel") && method.equals("POST")) {
                if (!connection.get("status").asText().equals("connected")) {
                    send(resp, 409, JSON.createObjectNode().put("_type", "error").put("code", "conflict").put("message", "Connection not approved"));
                    return;
                }
                int port = nextPort.getAndIncrement();
                ObjectNode tunnel = node("chiseltunnel").put("url", "http://" + req.getLocalAddr() + ":" + settings.getOrDefault("tunnelport", "28810"))
                        .put("reserved_port", port).put("credential", parts[3].substring(0, 8) + ":" + UUID.randomUUID())
                        .put("fingerprint", Integer.toHexString(port * 7919));
                tunnels.put(String.valueOf(port), tunnel.deepCopy().put("connection", parts[3]));
                send(resp, 200, tunnel);
            } else {
                resp.setStatus(404);
            }
        } else {
            send(resp, 404, JSON.createObjectNode().put("_type", "error").put("code", "invalid_value").put("message", "Not present"));
        }
    }

    /** The tunnel client registers (POST /register) and leaves (POST /unregister) with the tunnel it was given. */
    private void tunnelRequest(HttpServletRequest req, HttpServletResponse resp, String path) throws IOException {
        JsonNode body = JSON.readTree(req.getInputStream());
        String remote = body.path("remote").asText();
        String[] r = remote.split(":");
        ObjectNode tunnel = r.length >= 4 ? tunnels.get(r[r.length - 3]) : null;
        if (tunnel == null || !tunnel.get("credential").asText().equals(body.path("auth").asText())
                || !tunnel.get("fingerprint").asText().equals(body.path("fingerprint").asText())) {
            send(resp, 403, JSON.createObjectNode().put("error", "unknown tunnel or wrong credential"));
            return;
        }
        if (path.equals("/register")) {
            tunnel.put("client", req.getRemoteAddr()).put("remote", remote).put("since", Instant.now().toString());
        } else {
            tunnel.remove("client");
        }
        send(resp, 200, tunnel);
    }

    private void control(HttpServletResponse resp, String method, String path) throws IOException {
        String[] parts = path.split("/");
        if (path.equals("/control/state")) {
            ObjectNode state = JSON.createObjectNode();
            state.putArray("connections").addAll(connections.values());
            state.putArray("tunnels").addAll(tunnels.values());
            send(resp, 200, state);
            return;
        }
        ObjectNode connection = parts.length == 5 && method.equals("POST") ? connections.get(parts[3]) : null;
        Map<String, String[]> actions = Map.of("approve", new String[] {"connected", "admin/vx_connection_approved"},
                "disable", new String[] {"disabled", "admin/vx_connection_disabled"},
                "enable", new String[] {"connected", "admin/vx_connection_enabled"});
        if (connection == null || !actions.containsKey(parts[4])) {
            send(resp, 404, JSON.createObjectNode().put("error", "no such connection or action"));
            return;
        }
        connection.put("status", actions.get(parts[4])[0]);
        push(parts[3], actions.get(parts[4])[1]);
        send(resp, 200, connection);
    }

    /** Sends the connection's event to every open event socket. */
    private void push(String connectionId, String situation) throws IOException {
        String now = Instant.now().toString();
        ObjectNode event = node("event").put("id", UUID.randomUUID().toString()).put("situation_type", situation)
                .put("source_device_id", "remote-service").put("time", now).put("ack_state", "no_ack_needed")
                .put("ack_time", now).put("audible_notify", false).put("severity", 1);
        event.putObject("properties").put("vx_connection_id", connectionId);
        ObjectNode events = node("events");
        events.putArray("events").add(event);
        for (Session socket : sockets) {
            socket.getRemote().sendString(JSON.writeValueAsString(events));
        }
    }

    private static ObjectNode node(String type) {
        ObjectNode node = JSON.createObjectNode().put("_type", type);
        node.putObject("_links");
        return node;
    }

    private static ObjectNode links(ObjectNode node) {
        return (ObjectNode) node.get("_links");
    }

    private static void send(HttpServletResponse resp, int status, JsonNode body) throws IOException {
        resp.setStatus(status);
        resp.setContentType(TYPE);
        resp.getOutputStream().write(JSON.writeValueAsBytes(body));
    }
}
