/*
 * Holds what an SSDP response reports about one device: its USN and its location URI, next to the
 * host kept by the base class. Instances are made only through the nested Builder. Each of its
 * setters stores one value and returns the builder, and build() passes whatever has been set,
 * nulls included, to the private constructor. Equality combines the base-class comparison with the
 * location and the USN.
 */
package com.meldavik.vms.discovery.ssdp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.discovery.common.DiscoveredDeviceInfo;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.UriUtil;

import java.net.URI;
import java.util.Optional;

/**
 * SSDP implementation of {@link DiscoveredDeviceInfo}. This contains information such as USN and LOCATION
 * parts of SSDP response.
 *
 */
public class SSDPDiscoveredDeviceInfo extends DiscoveredDeviceInfo {

    private String usn;
    /**
     * Holds the LOCATION URI of the response and is exposed through getLocation().
     */
    private URI position;

    private SSDPDiscoveredDeviceInfo(Host host, String usn, URI position) {
        super(host);
        this.usn = usn;
        this.position = position;
    }

    public DiscoveredDevice.DiscoveryProtocolType getDiscoveryProtocol() {
        return DiscoveredDevice.DiscoveryProtocolType.SSDP;
    }

    public URI getLocation() {
        return position;
    }

    public String getUsn() {
        return usn;
    }

    @Override
    public Optional<Integer> getPort() {
        // The port comes from the location URI via UriUtil, which supplies a default when the URI
        // states none, so this Optional is never empty.
        return Optional.of(UriUtil.getPortOrDefault(position));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(SSDPDiscoveredDeviceInfo.class)
                .add("usn", usn)
                .add("host", getHost())
                .add("location", position)
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof check also accepts subclasses of this type.
        if (!(other instanceof SSDPDiscoveredDeviceInfo)) {
            return false;
        }

        SSDPDiscoveredDeviceInfo that = (SSDPDiscoveredDeviceInfo) other;

        // Objects.equal treats two nulls as equal, so instances built with unset USN or location
        // still compare without error.
        return super.equals(that) && Objects.equal(this.position, that.position) &&
                Objects.equal(this.usn, that.usn);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Host host;
        private String usn;
        private URI position;

        public Builder() {
            clear();
        }

        /**
         * Resets all three fields to null so one builder can be reused for another device.
         */
        public Builder clear() {
            this.host = null;
            this.usn = null;
            this.position = null;
            return this;
        }

        public Builder withHost(Host host) {
            this.host = host;
            return this;
        }

        public Builder withUsn(String usn) {
            this.usn = usn;
            return this;
        }

        public Builder withLocation(URI location) {
            this.position = location;
            return this;
        }

        public SSDPDiscoveredDeviceInfo build() {
            // No field is checked here, so any value that was never set reaches the instance as
            // null.
            return new SSDPDiscoveredDeviceInfo(host, usn, position);
        }

    }
}
