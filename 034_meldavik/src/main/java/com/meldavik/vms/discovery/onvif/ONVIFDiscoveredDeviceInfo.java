package com.meldavik.vms.discovery.onvif;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.discovery.common.DiscoveredDeviceInfo;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A device that answered a WS-Discovery probe: the service addresses (XAddrs) it offers and the
 * scopes (name, hardware, location ...) it announced, when it announced any.
 */
public class ONVIFDiscoveredDeviceInfo extends DiscoveredDeviceInfo {

    private final ImmutableList<URI> xAddrs;
    private final ImmutableList<URI> scopes;

    private ONVIFDiscoveredDeviceInfo(Builder builder) {
        super(Objects.requireNonNull(builder.host));
        this.xAddrs = builder.xAddrs.build();
        this.scopes = builder.scopes == null ? null : builder.scopes.build();
    }

    @Override
    public DiscoveredDevice.DiscoveryProtocolType getDiscoveryProtocol() {
        return DiscoveredDevice.DiscoveryProtocolType.ONVIF_WS_DISCOVERY;
    }

    public List<URI> getXAddrs() {
        return xAddrs;
    }

    public Optional<List<URI>> getScopes() {
        return Optional.ofNullable(scopes);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ONVIFDiscoveredDeviceInfo)) {
            return false;
        }
        ONVIFDiscoveredDeviceInfo that = (ONVIFDiscoveredDeviceInfo) other;
        return super.equals(that) && xAddrs.equals(that.xAddrs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), xAddrs);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ONVIFDiscoveredDeviceInfo.class)
                .add("host", getHost())
                .add("xAddrs", xAddrs)
                .add("scopes", scopes)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Host host;
        private final ImmutableList.Builder<URI> xAddrs = ImmutableList.builder();
        private ImmutableList.Builder<URI> scopes;

        public Builder withHost(Host host) {
            this.host = host;
            return this;
        }

        public Builder addXAddr(URI xAddr) {
            xAddrs.add(xAddr);
            return this;
        }

        public Builder addScope(URI scope) {
            if (scopes == null) {
                scopes = ImmutableList.builder();
            }
            scopes.add(scope);
            return this;
        }

        public ONVIFDiscoveredDeviceInfo build() {
            return new ONVIFDiscoveredDeviceInfo(this);
        }
    }
}
