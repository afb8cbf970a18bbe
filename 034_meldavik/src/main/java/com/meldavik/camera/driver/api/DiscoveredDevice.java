package com.meldavik.camera.driver.api;

import com.meldavik.vms.util.network.Host;

import java.util.Optional;

/**
 * A device found on the network by a discovery protocol, which factories can be asked to drive.
 */
public interface DiscoveredDevice {

    enum DiscoveryProtocolType {
        SSDP,
        ONVIF_WS_DISCOVERY,
        OTHER
    }

    Host getHost();

    /**
     * Port the device answers on, when the discovery tells it.
     */
    Optional<Integer> getPort();

    DiscoveryProtocolType getDiscoveryProtocol();
}
