package com.meldavik.vms.discovery.api;

import com.meldavik.vms.serenity.types.DiscoveryRequest;

/**
 * Searches the network for devices with the discovery plugins and adds what it finds as devices of this system.
 */
public interface DiscoveryProcessor {

    /**
     * Starts a discovery run as the request asks (the protocols to use, or the addresses to add, and the credentials
     * to try). The run goes on in the background; its progress is kept in the discovery status of this server.
     */
    void runDiscovery(DiscoveryRequest discoveryRequest);
}
