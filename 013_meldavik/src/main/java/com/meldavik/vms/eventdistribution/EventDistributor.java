package com.meldavik.vms.eventdistribution;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.translator.EventTranslator;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the clients' event sessions: a notification request is registered under a session id by
 * the user who posted it, and becomes an active session in the situation register once the
 * client connects under that id. A request the client does not connect for within
 * {@link #REQUEST_TTL_MILLIS} expires. Each event the system records or updates is translated for
 * the user of every session that wants its situation and handed to the pushers.
 */
@Component
public class EventDistributor implements SerenityEventNotifier {

    private static final Logger LOG = LoggerFactory.getLogger(EventDistributor.class);
    static final long REQUEST_TTL_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private static class PendingRequest {
        private final NotificationRequestWrapper request;
        private final long registeredAt;

        private PendingRequest(NotificationRequestWrapper request, long registeredAt) {
            this.request = request;
            this.registeredAt = registeredAt;
        }
    }

    private final SituationRegister situationRegister;
    private final Authorization auth;
    private final EventTranslator eventTranslator;
    /** A provider, since the pushers (the web socket handler) are built on this distributor. */
    private final Provider<Set<EventPusher>> pushers;
    private final Map<String, PendingRequest> pending = new ConcurrentHashMap<>();
    private final Map<String, NotificationRequestWrapper> active = new ConcurrentHashMap<>();

    @Inject
    EventDistributor(SituationRegister situationRegister, Authorization auth, EventTranslator eventTranslator,
            Provider<Set<EventPusher>> pushers) {
        this.situationRegister = situationRegister;
        this.auth = auth;
        this.eventTranslator = eventTranslator;
        this.pushers = pushers;
    }

    /**
     * Called while the request that posted the notification request is handled, so the session
     * belongs to that request's user.
     */
    public void registerNotificationRequest(String sessionId, NotificationRequest notificationRequest) {
        dropExpired();
        pending.put(sessionId, new PendingRequest(
                new NotificationRequestWrapper(AuthContext.getUserId(), notificationRequest, auth.getAuthorizationContext()),
                System.currentTimeMillis()));
    }

    /**
     * @throws IllegalStateException when no notification request was registered under the id, or
     *         it expired
     */
    public void activateSession(String sessionId) {
        dropExpired();
        PendingRequest request = pending.remove(sessionId);
        if (request == null) {
            throw new IllegalStateException("No notification request for session " + sessionId);
        }
        situationRegister.register(sessionId, request.request);
        active.put(sessionId, request.request);
        LOG.debug("Activated event session {} of user {}", sessionId, request.request.userId);
    }

    /**
     * The event is translated as each session's user, so a session gets only events its user may
     * see.
     */
    @Override
    public void notify(EventInfo event) {
        Long situationId = event.getSituation().flatMap(SituationInfo::getSituationId).orElse(null);
        if (situationId == null) {
            return;
        }
        Map<String, Events> sessionIdToEvents = new HashMap<>();
        for (String sessionId : situationRegister.getSessionsAndUsersNeedingSituation(situationId).keySet()) {
            NotificationRequestWrapper request = active.get(sessionId);
            if (request != null) {
                try (Resource runAs = auth.runAs(request.runAsContext)) {
                    eventTranslator.translate(event)
                            .ifPresent(translated -> sessionIdToEvents.put(sessionId, Events.builder().addEvents(translated).build()));
                }
            }
        }
        if (!sessionIdToEvents.isEmpty()) {
            pushers.get().forEach(pusher -> pusher.pushEvents(sessionIdToEvents));
        }
    }

    public void removeSession(String sessionId) {
        pending.remove(sessionId);
        if (active.remove(sessionId) != null) {
            situationRegister.unregister(sessionId);
        }
    }

    public void clear() {
        pending.clear();
        active.clear();
        situationRegister.clearAllSessions();
    }

    /**
     * The session's user, requested situation types and whether the user's own notifications are
     * sent, as text; empty texts for an unknown session.
     */
    public String[] getSessionInfo(String sessionId) {
        NotificationRequestWrapper request = active.get(sessionId);
        if (request == null) {
            return new String[] {"", "", ""};
        }
        return new String[] {
            String.valueOf(request.userId),
            String.valueOf(request.notificationRequest.getSituationTypes()),
            String.valueOf(request.notificationRequest.isUserNotification() == Boolean.TRUE)
        };
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        pending.values().removeIf(request -> now - request.registeredAt > REQUEST_TTL_MILLIS);
    }
}
