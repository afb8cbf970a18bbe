package com.meldavik.vms.pelcotools.authentication;

import com.google.common.base.MoreObjects;

/**
 * A logged in tool user: the auth token handed out at login, the user it belongs to and the name
 * of the client application that logged in.
 */
public class UserSession {
    private final String sessionId;
    private final Long userId;
    private final String clientName;

    public UserSession(String sessionId, Long userId, String clientName) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.clientName = clientName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getClientName() {
        return clientName;
    }

    @Override
    public String toString() {
        // The session id is the auth token, so it is left out.
        return MoreObjects.toStringHelper(this).add("userId", userId).add("clientName", clientName).toString();
    }
}
