package com.meldavik.vms.discovery.common;

import com.google.common.base.MoreObjects;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.util.network.Host;

import java.util.Objects;
import java.util.Optional;

/**
 * Host, and port when known, of a discovered device; each discovery protocol adds what it finds.
 */
public abstract class DiscoveredDeviceInfo implements DiscoveredDevice {

    private final Host host;
    private final Integer port;

    protected DiscoveredDeviceInfo(Host host) {
        this(host, null);
    }

    protected DiscoveredDeviceInfo(Host host, Integer port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public Host getHost() {
        return host;
    }

    @Override
    public Optional<Integer> getPort() {
        return Optional.ofNullable(port);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        DiscoveredDeviceInfo that = (DiscoveredDeviceInfo) other;
        return Objects.equals(host, that.host) && Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("host", host).add("port", port).omitNullValues().toString();
    }
}
