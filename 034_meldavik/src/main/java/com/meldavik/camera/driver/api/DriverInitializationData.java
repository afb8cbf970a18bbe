/*
 * Holds the values a camera driver is given to start up: credentials, a driver type id, an opaque
 * string, the host, a port, device information and endpoint URIs. Only host is required; every
 * other value may be null and is read back through an Optional getter. The nested Builder collects
 * values with chained setters and passes them all to the constructor in build(), and builder(copy)
 * seeds a Builder from an existing instance so a caller can change a few fields. Instances are
 * compared, hashed and printed over all seven fields.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class DriverInitializationData {

    private final Credentials credentials;
    private final UUID driverType;
    /**
     * Stored and returned as given; nothing here parses it.
     */
    private final String opaqueDriverData;
    private final Host host;
    private final Integer port;
    private final DeviceInformation deviceInfo;
    /**
     * The set is kept as the reference passed in, not copied, so changes made to it through
     * another reference show up in getEndpoints(), equals and hashCode.
     */
    private final Set<URI> endpoints;

    public DriverInitializationData(Credentials credentials, UUID driverType, String opaqueDriverData, Host host, Integer port,
            DeviceInformation deviceInfo, Set<URI> endpoints) {
        super();
        this.credentials = credentials;
        this.driverType = driverType;
        this.opaqueDriverData = opaqueDriverData;
        // A null host throws NullPointerException with this message. This is the only check, so an
        // instance with host set and every other value null is valid.
        Preconditions.checkNotNull(host, "host (Host) is a required field");
        this.host = host;
        this.port = port;
        this.deviceInfo = deviceInfo;
        this.endpoints = endpoints;
    }

    public Optional<Credentials> getCredentials() {
        return Optional.ofNullable(credentials);
    }

    public Optional<UUID> getDriverType() {
        return Optional.ofNullable(driverType);
    }

    public Optional<String> getOpaqueDriverData() {
        return Optional.ofNullable(opaqueDriverData);
    }

    /**
     * Returned directly, without Optional, because the constructor guarantees it is non-null.
     */
    public Host getHost() {
        return host;
    }

    public Optional<Integer> getPort() {
        return Optional.ofNullable(port);
    }

    public Optional<DeviceInformation> getDeviceInfo() {
        return Optional.ofNullable(deviceInfo);
    }

    public Optional<Set<URI>> getEndpoints() {
        return Optional.ofNullable(endpoints);
    }

    public static class Builder {
        private Credentials credentials;
        private UUID driverType;
        private String opaqueDriverData;
        private Host host;
        private Integer port;
        private DeviceInformation deviceInfo;
        private Set<URI> endpoints;

        public Builder() {
        }

        /**
         * Each Optional is unwrapped back to null, so build() on an unchanged copy produces an
         * instance equal to original.
         */
        public Builder(DriverInitializationData original) {
            this.credentials = original.getCredentials().orElse(null);
            this.driverType = original.getDriverType().orElse(null);
            this.opaqueDriverData = original.getOpaqueDriverData().orElse(null);
            this.host = original.getHost();
            this.port = original.getPort().orElse(null);
            this.deviceInfo = original.getDeviceInfo().orElse(null);
            this.endpoints = original.getEndpoints().orElse(null);
        }

        public Builder credentials(Credentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder driverType(UUID driverType) {
            this.driverType = driverType;
            return this;
        }

        public Builder opaqueDriverData(String opaqueDriverData) {
            this.opaqueDriverData = opaqueDriverData;
            return this;
        }

        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder deviceInfo(DeviceInformation deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        public Builder endpoints(Set<URI> endpoints) {
            this.endpoints = endpoints;
            return this;
        }

        /**
         * Host is checked only here, through the constructor: builder().port(554).build() throws
         * NullPointerException, while builder().host(h).build() succeeds with every Optional
         * getter empty.
         */
        public DriverInitializationData build() {
            return new DriverInitializationData(credentials, driverType, opaqueDriverData, host, port, deviceInfo, endpoints);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DriverInitializationData))
            return false;
        DriverInitializationData that = (DriverInitializationData) other;
        // Each field is compared null-safely, so two instances that both lack a port still compare
        // equal; the instanceof test lets a subclass instance compare equal as well.
        return Objects.equal(this.credentials, that.credentials) &&
                Objects.equal(this.driverType, that.driverType) &&
                Objects.equal(this.opaqueDriverData, that.opaqueDriverData) &&
                Objects.equal(this.host, that.host) &&
                Objects.equal(this.port, that.port) &&
                Objects.equal(this.deviceInfo, that.deviceInfo) &&
                Objects.equal(this.endpoints, that.endpoints);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields that equals compares, so equal instances always get
        // equal hash codes.
        return Objects.hashCode(credentials, driverType, opaqueDriverData, host, port, deviceInfo, endpoints);
    }

    @Override
    public String toString() {
        // Null fields are left out of the text, so an instance with only host set prints just that
        // field.
        return MoreObjects.toStringHelper(DriverInitializationData.class)
                .add("credentials", credentials)
                .add("driverType", driverType)
                .add("opaqueDriverData", opaqueDriverData)
                .add("host", host)
                .add("port", port)
                .add("deviceInfo", deviceInfo)
                .add("endpoints", endpoints)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy); a null copy fails with NullPointerException when the Builder
     * calls its getters.
     */
    public static Builder builder(DriverInitializationData copy) {
        return new Builder(copy);
    }
}
