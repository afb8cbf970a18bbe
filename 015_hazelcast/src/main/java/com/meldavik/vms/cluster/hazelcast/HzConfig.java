/*
 * Holds the Hazelcast network settings a member uses: ports, member and interface lists, multicast
 * discovery and ICMP ping options. An instance is created either by Jackson from a JSON object
 * whose snake_case keys are in Field, or by Builder, which starts from defaults or from an
 * existing config and ends in the same constructor. Both paths go through the same null checks.
 * The getters carry the same keys as the constructor, so writing an instance to JSON and reading
 * it back yields an equal object. equals, hashCode and toString each cover all eleven fields.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

public class HzConfig {

    /**
     * The fields are boxed so that a JSON property left out arrives as null; the constructor
     * rejects that for every field except the two lists.
     */
    private final Integer communicationPort;
    private final Boolean portAutoIncrement;
    private final Integer portCount;
    private final Integer discoveryPort;
    /**
     * May be null; getMemberAddresses wraps it in an Optional instead of exposing null.
     */
    private final List<String> memberAddresses;
    private final Boolean multicastDiscoveryEnabled;
    private final Boolean networkInterfacesEnabled;
    private final List<String> networkInterfaces;
    private final Integer icmpPingTimeoutMs;
    private final Boolean icmpPingEnabled;
    private final Integer icmpPingTtl;

    /**
     * These keys are shared by the constructor parameters and the getters, so changing one renames
     * the property for both reading and writing JSON.
     */
    public static final class Field {
        public static final String COMMUNICATION_PORT = "communication_port";
        public static final String PORT_AUTO_INCREMENT = "port_auto_increment";
        public static final String PORT_COUNT = "port_count";
        public static final String DISCOVERY_PORT = "discovery_port";
        public static final String MEMBER_ADDRESSES = "member_addresses";
        public static final String MULTICAST_DISCOVERY_ENABLED = "multicast_discovery_enabled";
        public static final String NETWORK_INTERFACES_ENABLED = "network_interfaces_enabled";
        public static final String NETWORK_INTERFACES = "network_interfaces";
        public static final String ICMP_PING_TIMEOUT_MILLIS = "icmp_ping_timeout_millis";
        public static final String ICMP_PING_ENABLED = "icmp_ping_enabled";
        public static final String ICMP_PING_TTL = "icmp_ping_ttl";
    }

    /**
     * The parameter order here differs from the field order: the two port-range values come last.
     * Builder.build must pass its values in this order.
     */
    @JsonCreator
    public HzConfig(
        @JsonProperty(Field.COMMUNICATION_PORT) Integer communicationPort,
        @JsonProperty(Field.DISCOVERY_PORT) Integer discoveryPort,
        @JsonProperty(Field.MEMBER_ADDRESSES) List<String> memberAddresses,
        @JsonProperty(Field.MULTICAST_DISCOVERY_ENABLED) Boolean multicastDiscoveryEnabled,
        @JsonProperty(Field.NETWORK_INTERFACES_ENABLED) Boolean networkInterfacesEnabled,
        @JsonProperty(Field.NETWORK_INTERFACES) List<String> networkInterfaces,
        @JsonProperty(Field.ICMP_PING_TIMEOUT_MILLIS) Integer icmpPingTimeoutMs,
        @JsonProperty(Field.ICMP_PING_ENABLED) Boolean icmpPingEnabled,
        @JsonProperty(Field.ICMP_PING_TTL) Integer icmpPingTtl,
        @JsonProperty(Field.PORT_AUTO_INCREMENT) Boolean portAutoIncrement,
        @JsonProperty(Field.PORT_COUNT) Integer portCount
    ) {
        // Each required value is checked with checkNotNull, which throws NullPointerException
        // carrying the given message. For example, a JSON object with no "discovery_port" key
        // fails with "discoveryPort (Integer) is a required field". No range checks are made on
        // ports, counts or timeouts.
        this.communicationPort = Preconditions.checkNotNull(communicationPort,
                "communicationPort (Integer) is a required field");
        this.discoveryPort = Preconditions.checkNotNull(discoveryPort, "discoveryPort (Integer) is a required field");
        // Not checked: a missing list stays null here and becomes an empty Optional in the getter.
        this.memberAddresses = memberAddresses;
        this.multicastDiscoveryEnabled = Preconditions.checkNotNull(multicastDiscoveryEnabled,
                "multicastDiscoveryEnabled (Boolean) is a required field");
        this.networkInterfacesEnabled = Preconditions.checkNotNull(networkInterfacesEnabled,
                "networkInterfacesEnabled (Boolean) is a required field");
        // Not checked, like memberAddresses; it may be null even when networkInterfacesEnabled is
        // true.
        this.networkInterfaces = networkInterfaces;
        this.icmpPingTimeoutMs = Preconditions.checkNotNull(icmpPingTimeoutMs,
                "icmpPingTimeoutMs (Integer) is a required field");
        this.icmpPingEnabled = Preconditions.checkNotNull(icmpPingEnabled,
                "icmpPingEnabled (Boolean) is a required field");
        this.icmpPingTtl = Preconditions.checkNotNull(icmpPingTtl, "icmpPingTtl (Integer) is a required field");
        this.portAutoIncrement = Preconditions.checkNotNull(portAutoIncrement,
                "portAutoIncrement (Boolean) is a required field");
        this.portCount = Preconditions.checkNotNull(portCount, "portCount (Integer) is a required field");
    }

    @JsonProperty(Field.COMMUNICATION_PORT)
    public Integer getCommunicationPort() {
        return communicationPort;
    }

    @JsonProperty(Field.DISCOVERY_PORT)
    public Integer getDiscoveryPort() {
        return discoveryPort;
    }

    /**
     * NON_EMPTY asks Jackson to leave this property out of the output when its value counts as
     * empty.
     */
    @JsonProperty(Field.MEMBER_ADDRESSES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<List<String>> getMemberAddresses() {
        // Optional.ofNullable turns the null stored for a missing list into Optional.empty().
        return Optional.ofNullable(memberAddresses);
    }

    @JsonProperty(Field.MULTICAST_DISCOVERY_ENABLED)
    public Boolean isMulticastDiscoveryEnabled() {
        return multicastDiscoveryEnabled;
    }

    @JsonProperty(Field.NETWORK_INTERFACES_ENABLED)
    public Boolean isNetworkInterfacesEnabled() {
        return networkInterfacesEnabled;
    }

    /**
     * Same handling as member_addresses: optional, and marked NON_EMPTY for output.
     */
    @JsonProperty(Field.NETWORK_INTERFACES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<List<String>> getNetworkInterfaces() {
        return Optional.ofNullable(networkInterfaces);
    }

    @JsonProperty(Field.ICMP_PING_TIMEOUT_MILLIS)
    public Integer getIcmpPingTimeoutMs() {
        return icmpPingTimeoutMs;
    }

    @JsonProperty(Field.ICMP_PING_ENABLED)
    public Boolean isIcmpPingEnabled() {
        return icmpPingEnabled;
    }

    @JsonProperty(Field.ICMP_PING_TTL)
    public Integer getIcmpPingTtl() {
        return icmpPingTtl;
    }

    /**
     * Whether a member takes the next port up when the communication port is in use.
     */
    @JsonProperty(Field.PORT_AUTO_INCREMENT)
    public Boolean isPortAutoIncrement() {
        return portAutoIncrement;
    }

    /**
     * How many ports from the communication port up a member may take.
     */
    @JsonProperty(Field.PORT_COUNT)
    public Integer getPortCount() {
        return portCount;
    }

    /**
     * Collects values in mutable fields and validates nothing until build(). Setters accept null,
     * so a call such as builder().communicationPort(null).build() fails only in the constructor,
     * with a NullPointerException.
     */
    public static class Builder {
        /**
         * Defaults: communication port 6001, discovery port 54327, multicast discovery on,
         * interface selection off, ICMP ping off with a 1000 ms timeout and a TTL of 10, and
         * Hazelcast's own port range: auto-increment over 100 ports.
         */
        private Integer communicationPort = 6001;
        private Integer discoveryPort = 54327;
        /**
         * Stays null unless it is set, so a default-built config reports no member addresses.
         */
        private List<String> memberAddresses;
        private Boolean multicastDiscoveryEnabled = true;
        private Boolean networkInterfacesEnabled = false;
        /**
         * Also null by default; networkInterfacesEnabled is false by default, so the two defaults
         * agree.
         */
        private List<String> networkInterfaces;
        private Integer icmpPingTimeoutMs = 1000;
        private Boolean icmpPingEnabled = false;
        private Integer icmpPingTtl = 10;
        private Boolean portAutoIncrement = true;
        private Integer portCount = 100;

        public Builder() {}

        /**
         * Copies every value of an existing config, so a changed copy can be made without touching
         * the original.
         */
        public Builder(HzConfig original) {
            this.communicationPort = original.getCommunicationPort();
            this.discoveryPort = original.getDiscoveryPort();
            // orElse(null) turns an absent list back into the null the constructor accepts. The
            // same list instance is then shared by the original and the copy.
            this.memberAddresses = original.getMemberAddresses().orElse(null);
            this.multicastDiscoveryEnabled = original.isMulticastDiscoveryEnabled();
            this.networkInterfacesEnabled = original.isNetworkInterfacesEnabled();
            this.networkInterfaces = original.getNetworkInterfaces().orElse(null);
            this.icmpPingTimeoutMs = original.getIcmpPingTimeoutMs();
            this.icmpPingEnabled = original.isIcmpPingEnabled();
            this.icmpPingTtl = original.getIcmpPingTtl();
            this.portAutoIncrement = original.isPortAutoIncrement();
            this.portCount = original.getPortCount();
        }

        public Builder communicationPort(Integer communicationPort) {
            this.communicationPort = communicationPort;
            return this;
        }

        public Builder discoveryPort(Integer discoveryPort) {
            this.discoveryPort = discoveryPort;
            return this;
        }

        public Builder memberAddresses(List<String> memberAddresses) {
            this.memberAddresses = memberAddresses;
            return this;
        }

        public Builder multicastDiscoveryEnabled(Boolean multicastDiscoveryEnabled) {
            this.multicastDiscoveryEnabled = multicastDiscoveryEnabled;
            return this;
        }

        public Builder networkInterfacesEnabled(Boolean networkInterfacesEnabled) {
            this.networkInterfacesEnabled = networkInterfacesEnabled;
            return this;
        }

        public Builder networkInterfaces(List<String> networkInterfaces) {
            this.networkInterfaces = networkInterfaces;
            return this;
        }

        public Builder icmpPingTimeoutMs(Integer icmpPingTimeoutMs) {
            this.icmpPingTimeoutMs = icmpPingTimeoutMs;
            return this;
        }

        public Builder icmpPingEnabled(Boolean icmpPingEnabled) {
            this.icmpPingEnabled = icmpPingEnabled;
            return this;
        }

        public Builder icmpPingTtl(Integer icmpPingTtl) {
            this.icmpPingTtl = icmpPingTtl;
            return this;
        }

        public Builder portAutoIncrement(Boolean portAutoIncrement) {
            this.portAutoIncrement = portAutoIncrement;
            return this;
        }

        public Builder portCount(Integer portCount) {
            this.portCount = portCount;
            return this;
        }

        /**
         * The arguments follow the constructor's parameter order, not the field order. Several
         * adjacent parameters share a type, such as the two Integer ports, so swapping them here
         * would still compile but give wrong values.
         */
        public HzConfig build() {
            return new HzConfig(
                this.communicationPort,
                this.discoveryPort,
                this.memberAddresses,
                this.multicastDiscoveryEnabled,
                this.networkInterfacesEnabled,
                this.networkInterfaces,
                this.icmpPingTimeoutMs,
                this.icmpPingEnabled,
                this.icmpPingTtl,
                this.portAutoIncrement,
                this.portCount
            );
        }
    }

    /**
     * instanceof rather than a class comparison, so an instance of a subclass can compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HzConfig)) {
            return false;
        }
        HzConfig that = (HzConfig) other;
        // Objects.equal is null-safe, so two configs that both lack a list still compare equal.
        // Lists compare by their elements.
        return Objects.equal(this.communicationPort, that.communicationPort) &&
            Objects.equal(this.discoveryPort, that.discoveryPort) &&
            Objects.equal(this.memberAddresses, that.memberAddresses) &&
            Objects.equal(this.multicastDiscoveryEnabled, that.multicastDiscoveryEnabled) &&
            Objects.equal(this.networkInterfacesEnabled, that.networkInterfacesEnabled) &&
            Objects.equal(this.networkInterfaces, that.networkInterfaces) &&
            Objects.equal(this.icmpPingTimeoutMs, that.icmpPingTimeoutMs) &&
            Objects.equal(this.icmpPingEnabled, that.icmpPingEnabled) &&
            Objects.equal(this.icmpPingTtl, that.icmpPingTtl) &&
            Objects.equal(this.portAutoIncrement, that.portAutoIncrement) &&
            Objects.equal(this.portCount, that.portCount);
    }

    @Override
    public int hashCode() {
        // Uses the same eleven fields as equals, so equal configs hash alike.
        return Objects.hashCode(
            communicationPort,
            discoveryPort,
            memberAddresses,
            multicastDiscoveryEnabled,
            networkInterfacesEnabled,
            networkInterfaces,
            icmpPingTimeoutMs,
            icmpPingEnabled,
            icmpPingTtl,
            portAutoIncrement,
            portCount
        );
    }

    @Override
    public String toString() {
        // omitNullValues drops fields that are null, which in practice are the two optional lists.
        return MoreObjects.toStringHelper(HzConfig.class)
            .add("communicationPort", communicationPort)
            .add("discoveryPort", discoveryPort)
            .add("memberAddresses", memberAddresses)
            .add("multicastDiscoveryEnabled", multicastDiscoveryEnabled)
            .add("networkInterfacesEnabled", networkInterfacesEnabled)
            .add("networkInterfaces", networkInterfaces)
            .add("icmpPingTimeoutMs", icmpPingTimeoutMs)
            .add("icmpPingEnabled", icmpPingEnabled)
            .add("icmpPingTtl", icmpPingTtl)
            .add("portAutoIncrement", portAutoIncrement)
            .add("portCount", portCount)
            .omitNullValues()
            .toString();
    }

    /**
     * Returns a builder holding the defaults listed on Builder's fields.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder seeded from an existing config, for changing a few values of it.
     */
    public static Builder builder(HzConfig copy) {
        return new Builder(copy);
    }
}
