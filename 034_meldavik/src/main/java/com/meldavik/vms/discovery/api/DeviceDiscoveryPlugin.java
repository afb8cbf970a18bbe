package com.meldavik.vms.discovery.api;

import com.meldavik.camera.driver.api.DiscoveredDevice;

import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * One device discovery protocol (SSDP, WS-Discovery ...): searches the LAN, or asks one address.
 */
public interface DeviceDiscoveryPlugin {

    /**
     * The plugin's display name; callers map it to the search protocol it implements.
     */
    String getName();

    /**
     * Whether the plugin can search the whole LAN with a multicast request.
     */
    default boolean supportsMulticastDiscovery() {
        return true;
    }

    /**
     * Sends the multicast search and hands each batch of answers to the callback until the timeout
     * runs out; then calls {@link DiscoveredDeviceCallback#discoveryComplete} exactly once.
     */
    void discoverDevices(long timeout, TimeUnit unit, DiscoveredDeviceCallback callback);

    /**
     * Asks one address directly (on the given port, else the protocol's port) and returns what it
     * answered within the timeout; empty when it did not answer.
     */
    List<DiscoveredDevice> discoverDevicesAtIP(InetAddress ip, Optional<Integer> port, long timeout, TimeUnit unit);
}
