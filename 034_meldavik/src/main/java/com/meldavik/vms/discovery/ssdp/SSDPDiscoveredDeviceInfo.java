/*
 * Holds what SSDP discovery learned about one device: the sending host kept by the base class, the
 * LOCATION URI of its description, the USN, and a parsed description document that only
 * setDdfRootDevice fills in. Instances come from the Builder, which must be given a location. The
 * port reported to callers is derived from that URI.
 */
package com.meldavik.vms.discovery.ssdp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.discovery.common.DiscoveredDeviceInfo;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.UriUtil;

import java.net.URI;
import java.util.Optional;

/*
 * SSDP discovery info.
 */
public class SSDPDiscoveredDeviceInfo extends DiscoveredDeviceInfo {

    private URI location;

    /**
     * Stays null until setDdfRootDevice is called; the builder never sets it.
     */
    private DdfRootDevice ddfRootDevice;

    /**
     * The unique service name the device answered with (its USN header).
     */
    private String usn;

    /**
     * A null location throws NullPointerException here, so Builder.build() fails when withLocation
     * was not given a value.
     */
    private SSDPDiscoveredDeviceInfo(final Host host, final URI location) {
        super(host);
        this.location = Preconditions.checkNotNull(location);
    }

    public DiscoveredDevice.DiscoveryProtocolType getDiscoveryProtocol() {
        return DiscoveredDevice.DiscoveryProtocolType.SSDP;
    }

    public URI getLocation() {
        return location;
    }

    public String getUsn() {
        return usn;
    }

    /**
     * Changes the URI that getPort(), toString() and equals() read.
     */
    public void setLocation(URI uri) {
        this.location = uri;
    }

    public Optional<DdfRootDevice> getDdfRootDevice() {
        return Optional.ofNullable(ddfRootDevice);
    }

    public void setDdfRootDevice(DdfRootDevice ddf) {
        this.ddfRootDevice = ddf;
    }

    @Override
    public Optional<Integer> getPort() {
        // UriUtil.getPortOrDefault derives the value from the location URI, so the port never
        // comes from the sender host.
        return Optional.of(UriUtil.getPortOrDefault(location));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(SSDPDiscoveredDeviceInfo.class)
                .add("host", getHost())
                .add("location", location)
                .toString();
    }

    /**
     * Equality uses the base-class state and location only. The private usn and DDF root device do
     * not take part, so two infos from one host with the same LOCATION but different USN compare
     * equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SSDPDiscoveredDeviceInfo)) {
            return false;
        }
        final SSDPDiscoveredDeviceInfo that = (SSDPDiscoveredDeviceInfo) other;
        return super.equals(that) && Objects.equal(location, that.location);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Host host;
        private URI location;
        private String usn;

        public Builder() {
            clear();
        }

        /**
         * Resets every field to null so one builder can be reused; each build() creates a fresh
         * info object.
         */
        public Builder clear() {
            host = null;
            location = null;
            usn = null;
            return this;
        }

        public Builder withHost(final Host host) {
            this.host = host;
            return this;
        }

        public Builder withLocation(URI location) {
            this.location = location;
            return this;
        }

        public Builder withUsn(String usn) {
            this.usn = usn;
            return this;
        }

        public SSDPDiscoveredDeviceInfo build() {
            final SSDPDiscoveredDeviceInfo info = new SSDPDiscoveredDeviceInfo(host, this.location);
            info.usn = this.usn;
            return info;
        }
    }
}
