package com.meldavik.vms.mg.session;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.MonotonicInstant;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class adds basic session functionality to facilitate the
 * process of resource de-allocation associated with an active streaming
 * session. The main function is to track the configured idle timeout so
 * that expired sessions can be detected and their resources released.
 */
public abstract class AbstractSession {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractSession.class);
    /**
     * Cap applied to any requested idle timeout; larger values are clamped, not rejected.
     */
    private static final long MAX_TIMEOUT_SECONDS = TimeUnit.HOURS.toSeconds(12);

    private final String sessionId;
    private final long sessionTimeoutMS;


    private MonotonicInstant lastInteractionInstant;

    public AbstractSession(long activeDurationSeconds) {
        this(UUID.randomUUID().toString(), activeDurationSeconds);
    }

    /**
     * Creates a new session with the provided identifier and idle timeout
     * duration. If the session does not receive any interaction within
     * active timeout duration, it is marked for de-allocation.
     *
     * @param sessionId id to use for the session
     * @param activeDurationSeconds idle timeout period, capped at 12 hours; 0 means no timeout.
     */
    public AbstractSession(String sessionId, long activeDurationSeconds) {
        Preconditions.checkNotNull(sessionId);
        Preconditions.checkArgument(!sessionId.isEmpty());
        Preconditions.checkArgument(activeDurationSeconds >= 0);

        this.sessionId = sessionId;
        // Example: 86400 s is clamped to 43200 s, giving 43,200,000 ms; 0 stays 0 and disables
        // expiry.
        this.sessionTimeoutMS = TimeUnit.SECONDS.toMillis(
                activeDurationSeconds > MAX_TIMEOUT_SECONDS ? MAX_TIMEOUT_SECONDS : activeDurationSeconds);

        // The idle timer starts at construction, so a session that is never renewed expires one
        // timeout after creation.
        this.lastInteractionInstant = MonotonicInstant.now();
    }

    /**
     * Renews a session's lifetime with the TTL specified at its construction
     */
    public void renewActivePeriod() {
        LOG.trace("Refreshing client session {}", sessionId);
        // Uses a monotonic clock, so changes to the wall clock neither expire nor extend sessions.
        lastInteractionInstant = MonotonicInstant.now();
    }

    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @return true if a session's inactivity time is greater than its idle timeout duration 
     */
    public boolean hasEnded() {
        // A timeout of zero means the session never ends through inactivity.
        if (sessionTimeoutMS > 0) {
            MonotonicInstant now = MonotonicInstant.now();
            MonotonicInstant nowMinusTimeout = now.minus(sessionTimeoutMS);

            LOG.debug("Session [{}]. Now: [{}]. Timeout: [{}]. Now minus timeout: [{}]. Last interaction: [{}].",
                    sessionId, now.getMillis(), sessionTimeoutMS, nowMinusTimeout.getMillis(),
                    lastInteractionInstant.getMillis());

            // Strictly after: with a 30000 ms timeout, a session last touched exactly 30000 ms ago
            // has not ended yet.
            return nowMinusTimeout.isAfter(lastInteractionInstant);
        }
        return false;
    }

    /**
     * Only logs the timeout; releasing resources is left to shutdown().
     */
    public void receiveSessionEndedNotification() {
        LOG.info("Session [{}] timed out", sessionId);
    }

    public abstract double getSessionBitRate();

    /**
     * Permanently shuts down the session.
     */
    public abstract void shutdown();
}
