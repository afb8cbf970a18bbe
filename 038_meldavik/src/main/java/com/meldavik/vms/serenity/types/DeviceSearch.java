/*
 * Holds optional search criteria for finding a device: driver type, host, port and credentials,
 * all nullable and never validated here. Jackson reads it through the annotated constructor and
 * writes it through the Optional getters, and code builds it with Builder. toString masks the
 * password while equals and hashCode still compare it.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.util.network.Host;

import java.util.Optional;

/**
 * Object for searching for a device
 *
 */
public class DeviceSearch {

    /**
     * JSON property names; the annotations below repeat them as literals.
     */
    public static final class Field {
        public static final String DRIVER_TYPE = "driver_type";
        public static final String HOST = "host";
        public static final String PASSWORD = "password";
        public static final String PORT = "port";
        public static final String USERNAME = "username";
    }

    private final String driverType;
    private final Host host;
    private final String password;
    private final Integer port;
    private final String username;

    /**
     * Any property may be absent or null and nothing is checked, so a search with no criteria at
     * all is accepted.
     */
    @JsonCreator
    public DeviceSearch(@JsonProperty("driver_type") String driverType,
            @JsonProperty("host") Host host,
            @JsonProperty("password") String password,
            @JsonProperty("port") Integer port,
            @JsonProperty("username") String username) {
        this.driverType = driverType;
        this.host = host;
        this.password = password;
        this.port = port;
        this.username = username;
    }

    @JsonProperty("driver_type")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDriverType() {
        return Optional.ofNullable(this.driverType);
    }

    @JsonProperty("host")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Host> getHost() {
        return Optional.ofNullable(this.host);
    }

    /**
     * Returns the password as stored; only toString hides it.
     */
    @JsonProperty("password")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPassword() {
        return Optional.ofNullable(this.password);
    }

    /**
     * An Integer so that an unset port stays null and is not mistaken for 0.
     */
    @JsonProperty("port")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPort() {
        return Optional.ofNullable(this.port);
    }

    @JsonProperty("username")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getUsername() {
        return Optional.ofNullable(this.username);
    }

    public static class Builder {
        private String driverType;
        private Host host;
        private String password;
        private Integer port;
        private String username;

        public Builder() {

        }

        /**
         * Copies all five fields, unwrapping each Optional back to null.
         */
        public Builder(DeviceSearch original) {
            this.driverType = original.getDriverType().orElse(null);
            this.host = original.getHost().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.port = original.getPort().orElse(null);
            this.username = original.getUsername().orElse(null);
        }

        public Builder driverType(String driverType) {
            this.driverType = driverType;
            return this;
        }

        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * Passes the fields to the constructor exactly as set, with no checks.
         */
        public DeviceSearch build() {
            return new DeviceSearch(driverType, host, password, port, username);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (! (other instanceof DeviceSearch)) {
            return false;
        }
        DeviceSearch that = (DeviceSearch) other;
        // The password takes part in the comparison, so two searches that differ only in password
        // are not equal.
        return Objects.equal(this.driverType, that.driverType) &&
                Objects.equal(this.host, that.host) &&
                Objects.equal(this.password, that.password) &&
                Objects.equal(this.port, that.port) &&
                Objects.equal(this.username, that.username);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hashCode(driverType, host, password, port, username);
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints "****" in place of a set password and leaves it out when null, because
        // omitNullValues drops null entries.
        return MoreObjects.toStringHelper(DeviceSearch.class)
                .add("driverType", driverType)
                .add("host", host)
                .add("password", password == null ? null : "****")
                .add("port", port)
                .add("username", username)
                .omitNullValues().toString();
    }

    /**
     * <p>A Builder for a DeviceSearch.</p>
     *
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * <p>Creates a builder for {@code DeviceSearch} instances,
     * with all fields initialized with the state of the given instance.</p>
     *
     * @return a DeviceSearch builder
     */
    public static Builder builder(DeviceSearch copy) {
        return new Builder(copy);
    }
}
