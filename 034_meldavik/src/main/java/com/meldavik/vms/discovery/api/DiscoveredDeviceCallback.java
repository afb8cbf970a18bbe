package com.meldavik.vms.discovery.api;

import com.meldavik.camera.driver.api.DiscoveredDevice;

import java.util.List;

/**
 * Receives the answers of a multicast discovery as they come in.
 */
public interface DiscoveredDeviceCallback {

    /**
     * Called once when the plugin has finished searching.
     *
     * @param success      false when the search could not be made
     * @param errorMessage why it failed, or null on success
     */
    void discoveryComplete(boolean success, String errorMessage);

    /**
     * Called with the devices found in one answer.
     */
    void processDiscoveredDevices(List<DiscoveredDevice> discoveredDeviceInfos);
}
