package com.meldavik.vms.session.management.api;

import java.util.Collection;
import java.util.Optional;

/**
 * Registry of live sessions keyed by session id.
 */
public interface SessionManager {

    /**
     * Determines if there is an existing Session.
     * @param sessionId ID of Session to find
     * @return true if session exists. False otherwise
     */
    boolean hasSession(String sessionId);

    /**
     * Returns the requested session if it exists.
     * @param sessionId ID of Session to get
     * @return Optional of the Session if it exists
     */
    Optional<VmsSession> getSession(String sessionId);

    /**
     * Returns the requested Session, if it exists, and is the correct type.
     * @param sessionId ID of the Session to get
     * @param clazz the desired type of session
     * @param <T> the desired type of session
     * @return Optional of the Session if it exists and is the correct type.
     */
    <T> Optional<T> getSession(String sessionId, Class<T> clazz);

    /**
     * Shuts down a session of the specified type.
     * @param clazz the type of the session to shut down.
     */
    void killSessionOfType(Class<?> clazz);

    /**
     * Returns all sessions of the desired type.
     * @param clazz the desired type of session
     * @param <T> the desired type of session
     * @return A collection of all sessions of the desired type.
     */
    <T> Collection<T> getSessionsOfType(Class<T> clazz);

    /**
     * Adds a session to the list of existing sessions.
     * @param session the session to be added
     * @return the existing session with the same ID
     */
    Optional<VmsSession> addSession(VmsSession session);

    /**
     * Removes a Session from the Session Manager if it exists.
     * @param sessionId the ID of the session to be removed
     */
    void removeSession(String sessionId);

    /**
     * Intended to be run periodically to find sessions whose timers have expired.
     */
    void runCheckForTimedOutSessions();

}
