package com.meldavik.vms.session.management.api;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.Timer;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base session with a started timeout timer; subclasses decide cleanup in shutdown().
 */
public abstract class AbstractSession implements VmsSession {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSession.class);

    private final String dataSourceId;
    private final String sessionId;
    private final Timer timeoutTimer;

    /**
     * Constructs new session.
     *
     * @param dataSourceId   Data Source ID of the device this session represents
     * @param timeoutSeconds session timeout in seconds, must be greater than 0
     */
    public AbstractSession(String dataSourceId, long timeoutSeconds) {
        // Each session made this way gets a fresh random UUID as its id.
        this(UUID.randomUUID().toString(), dataSourceId, timeoutSeconds);
    }

    /**
     * Constructs a new session with a given ID.
     * @param sessionId SessionId of the session
     * @param dataSourceId dataSourceId of the dataSource this session represents
     * @param timeoutSeconds The number of seconds after which this session should expire without a refresh.
     */
    public AbstractSession(String sessionId, String dataSourceId, long timeoutSeconds) {
        // Rejects zero and negative timeouts with IllegalArgumentException.
        Preconditions.checkArgument(timeoutSeconds > 0);
        // The long is cast to int, so values above Integer.MAX_VALUE wrap; the timer starts
        // counting at construction.
        this.timeoutTimer = Timer.createStarted((int) timeoutSeconds, TimeUnit.SECONDS);
        // Timer is created before the null checks, so a null id still throws but after a timer
        // exists.
        this.sessionId = Preconditions.checkNotNull(sessionId);
        this.dataSourceId = Preconditions.checkNotNull(dataSourceId);
    }

    /**
     * Gets the data source id.
     *
     * @return the data source id.
     */
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Refreshes the current session to override the timeout.
     */
    public void refresh() {
        LOG.trace("Refreshing session {}", sessionId);
        // Restarts the full timeout window from now rather than extending the remaining time.
        this.timeoutTimer.reset();
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Determines if the session has timed out.
     *
     * @return true if the session has timed out.
     */
    public boolean isTimedOut() {
        return timeoutTimer.hasExpired();
    }

    /**
     * Hook for subclasses; the base only logs.
     */
    public void onTimeOut() {
        LOG.debug("Timed out session {}", sessionId);
    }

    public abstract void shutdown();

    /**
     * Default is always healthy; subclasses override to report failure.
     */
    public boolean isHealthy() {
        return true;
    }

    public void onUnhealthyEnd() {
    }

}
