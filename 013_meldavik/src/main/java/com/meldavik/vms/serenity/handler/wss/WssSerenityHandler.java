package com.meldavik.vms.serenity.handler.wss;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.meldavik.vms.http.JudiWebSocketServlet;
import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SubscriptionRequest;
import com.meldavik.vms.server.api.SerenitySocketInputStream;
import com.meldavik.vms.server.api.SerenitySubscribe;
import com.meldavik.vms.server.api.SerenityWssEndpoint;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriBuilder;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves subscriptions over WebSocket. A resource that can be subscribed to links its subscription
 * URI (SUBSCRIBE and UNSUBSCRIBE share it); a client connects there and sends a
 * SubscriptionRequest, the {@link SerenitySubscribe} method of the {@link SerenityWssEndpoint}
 * that answers for the type starts the subscription, and every resource it accepts is sent to the
 * client as JSON text. Closing the socket unsubscribes.
 */
@Component
@WebSocket(maxIdleTime = Integer.MAX_VALUE)
public class WssSerenityHandler {

    private static final Logger LOG = LoggerFactory.getLogger(WssSerenityHandler.class);
    static final String WSS_PATH = "/wss";
    /**
     * The resource type is the path segment after "/wss/", e.g. /wss/interests.
     */
    private static final Pattern TYPE_PATTERN = Pattern.compile("\\/wss\\/([^/]+)");
    private static final ObjectMapper objectMapper = ObjectMapperFactory.createDefaultMapper();

    private final HttpContentHost httpService;
    private final Set<SerenityWssEndpoint> endpoints;
    private final JudiWebSocketServlet webSocketServlet = new JudiWebSocketServlet();
    private final Map<ResourceTypeEnum, Subscriber> subscribers = new EnumMap<>(ResourceTypeEnum.class);
    /**
     * The running subscription of each connected socket.
     */
    private final Map<Session, Resource> subscriptions = new ConcurrentHashMap<>();

    @Inject
    public WssSerenityHandler(HttpContentHost httpService, Set<SerenityWssEndpoint> endpoints) {
        this.httpService = httpService;
        this.endpoints = endpoints;
    }

    /**
     * Where a client subscribes to (and unsubscribes from) the resources of the type.
     */
    public static URI buildSubscriptionUri(ResourceTypeEnum type) {
        return UriBuilder.fromPath(WSS_PATH).path(type.toString()).build();
    }

    @Activate
    public void start() {
        for (SerenityWssEndpoint endpoint : endpoints) {
            for (Method method : endpoint.getClass().getMethods()) {
                SerenitySubscribe subscribe = method.getAnnotation(SerenitySubscribe.class);
                if (subscribe != null) {
                    subscribers.put(subscribe.value(), new Subscriber(endpoint, method));
                }
            }
        }
        LOG.info("Subscriptions served for {}", subscribers.keySet());
        httpService.addServlet(WSS_PATH + "/*", webSocketServlet);
        webSocketServlet.setHandler(this);
    }

    @Deactivate
    public void stop() {
        webSocketServlet.setHandler(null);
        subscriptions.keySet().forEach(this::unsubscribe);
    }

    /**
     * A SubscriptionRequest starts the subscription of the socket's type; a later request replaces
     * it. Blank messages keep the connection alive and are ignored.
     */
    @OnWebSocketMessage
    public void onMessage(Session session, String message) {
        if (message.trim().isEmpty()) {
            return;
        }
        Optional<ResourceTypeEnum> type = typeOf(session.getUpgradeRequest().getRequestURI());
        Subscriber subscriber = type.map(subscribers::get).orElse(null);
        if (subscriber == null) {
            LOG.warn("No subscription for {}", session.getUpgradeRequest().getRequestURI());
            session.close(StatusCode.POLICY_VIOLATION, "No such subscription");
            return;
        }
        try {
            SubscriptionRequest request = objectMapper.readValue(message, SubscriptionRequest.class);
            Resource subscription = subscriber.subscribe(request, resource -> send(session, resource));
            Resource replaced = subscriptions.put(session, subscription);
            if (replaced != null) {
                replaced.close();
            }
        } catch (Exception ex) {
            LOG.warn("Failed to subscribe {} to {}", session.getRemoteAddress(), type.get(), ex);
            session.close(StatusCode.BAD_PAYLOAD, "Subscription failed");
        }
    }

    @OnWebSocketClose
    public void onClose(Session session, int closeCode, String closeReason) {
        unsubscribe(session);
    }

    @OnWebSocketError
    public void onError(Session session, Throwable cause) {
        LOG.warn("Web socket error", cause);
        unsubscribe(session);
    }

    private void unsubscribe(Session session) {
        Resource subscription = subscriptions.remove(session);
        if (subscription != null) {
            try {
                subscription.close();
            } catch (Exception ex) {
                LOG.warn("Failed to end a subscription", ex);
            }
        }
    }

    private void send(Session session, Object resource) {
        if (!session.isOpen()) {
            return;
        }
        try {
            session.getRemote().sendStringByFuture(objectMapper.writeValueAsString(resource));
        } catch (Exception ex) {
            LOG.warn("Failed to send to {}", session.getRemoteAddress(), ex);
        }
    }

    private static Optional<ResourceTypeEnum> typeOf(URI requestUri) {
        Matcher matcher = TYPE_PATTERN.matcher(requestUri.getPath());
        if (matcher.find()) {
            return Optional.of(ResourceTypeEnum.fromString(matcher.group(1)));
        }
        return Optional.empty();
    }

    /**
     * The subscription method of one endpoint.
     */
    private static final class Subscriber {
        private final SerenityWssEndpoint endpoint;
        private final Method method;

        Subscriber(SerenityWssEndpoint endpoint, Method method) {
            this.endpoint = endpoint;
            this.method = method;
        }

        Resource subscribe(SubscriptionRequest request, SerenitySocketInputStream stream) throws Exception {
            try {
                return (Resource) method.invoke(endpoint, request, stream);
            } catch (InvocationTargetException ex) {
                throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
            }
        }
    }
}
