package com.meldavik.vms.session.management.api;

/**
 * A session kept by the {@link SessionManager}: it times out unless refreshed, and is shut down
 * when it times out, turns unhealthy or is removed. {@link AbstractSession} is the usual base.
 */
public interface VmsSession {

    String getSessionId();

    /**
     * The data source the session serves.
     */
    String getDataSourceId();

    /**
     * Restarts the session's timeout.
     */
    void refresh();

    boolean isTimedOut();

    /**
     * Called when the session is ended because it timed out.
     */
    void onTimeOut();

    /**
     * Releases what the session holds; called once when the session ends.
     */
    void shutdown();

    boolean isHealthy();

    /**
     * Called when the session is ended because it turned unhealthy.
     */
    void onUnhealthyEnd();
}
