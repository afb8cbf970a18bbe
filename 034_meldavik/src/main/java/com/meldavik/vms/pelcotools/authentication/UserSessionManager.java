package com.meldavik.vms.pelcotools.authentication;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of the users logged in to the tool, keyed by auth token. Sessions last until logout
 * or until the user's credentials change.
 */
public enum UserSessionManager {
    INSTANCE;

    private final Map<String, UserSession> sessions = new ConcurrentHashMap<>();

    public void add(UserSession session) {
        sessions.put(session.getSessionId(), session);
    }

    public Optional<UserSession> get(String sessionId) {
        return sessionId == null ? Optional.empty() : Optional.ofNullable(sessions.get(sessionId));
    }

    public Optional<UserSession> remove(String sessionId) {
        return sessionId == null ? Optional.empty() : Optional.ofNullable(sessions.remove(sessionId));
    }

    /**
     * True while at least one user is logged in; background work that only serves a user waits
     * until then.
     */
    public boolean hasLiveSessions() {
        return !sessions.isEmpty();
    }
}
