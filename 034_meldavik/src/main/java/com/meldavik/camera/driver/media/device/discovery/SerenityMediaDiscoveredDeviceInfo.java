/*
 * Host and port for a discovered Serenity media device, which always reports its discovery
 * protocol as OTHER.
 */
package com.meldavik.camera.driver.media.device.discovery;

import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.discovery.common.DiscoveredDeviceInfo;
import com.meldavik.vms.util.network.Host;

public class SerenityMediaDiscoveredDeviceInfo extends DiscoveredDeviceInfo {
    protected SerenityMediaDiscoveredDeviceInfo(Host host, Integer port) {
        super(host, port);
    }

    public DiscoveredDevice.DiscoveryProtocolType getDiscoveryProtocol() {
        return DiscoveredDevice.DiscoveryProtocolType.OTHER;
    }

}
