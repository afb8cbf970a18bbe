package com.meldavik.vms.business.api;

import java.util.Optional;

/**
 * Reads and changes the ports of the HTTP, HTTPS and RTSP servers; changed ports take effect when
 * the servers restart.
 */
public interface ServersManager {
    int getHttpPort();

    int getHttpsPort();

    int getRtspPort();

    void updateHttpPort(int port) throws PortConfigurationException;

    void updateHttpsPort(int port) throws PortConfigurationException;

    void updateRtspPort(int port) throws PortConfigurationException;

    /**
     * Changes the present ports together: all are stored or none.
     */
    void updatePorts(Optional<Integer> httpPort, Optional<Integer> httpsPort, Optional<Integer> rtspPort)
            throws PortConfigurationException;

    /**
     * Restarts the servers if a port was changed.
     */
    void applyPendingUpdates();

    void restartServers();

    boolean isReverseDnsLookupEnabled();

    void setReverseDnsLookupEnabled(boolean reverseDnsLookup);
}
