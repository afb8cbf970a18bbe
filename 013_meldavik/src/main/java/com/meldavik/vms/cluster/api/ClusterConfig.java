/*
 * Holds the settings used to form a cluster: name, password, default key-value store settings,
 * discovery and communication ports, connection flags, member addresses, network interfaces and
 * SSL settings. The constructor rejects null for the name, password, store config, both lists and
 * the SSL config. The port and flag fields may be null and are exposed as Optional, so an unset
 * value can be told apart from a set one. Builder gathers values through chained setters and has
 * non-null defaults for the store config, lists and SSL config, and build() hands them to the
 * constructor. builder(copy) starts a builder from an existing config so single fields can be
 * changed; equals and hashCode cover every field, while toString leaves out the password.
 */
package com.meldavik.vms.cluster.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ClusterConfig {
    private final String name;
    private final String password;
    private final KVStoreConfig defaultKVConfig;
    /**
     * These six port and flag fields are nullable, where null means unset, and their getters wrap
     * them in Optional rather than substituting a default.
     */
    private final Integer discoveryPort;
    private final Boolean multicastEnabled;
    private final Boolean allowConnectTimeout;
    private final Integer communicationPort;
    private final Boolean portAutoIncrement;
    private final Integer portCount;
    /**
     * Never null once constructed, but may be empty, and since it is a List it may hold the same
     * address more than once.
     */
    private final List<String> memberAddresses;
    private final List<String> networkInterfaces;
    private final ClusterSslConfig sslConfig;

    public ClusterConfig(
          String name,
          String password,
          KVStoreConfig defaultKVConfig,
          Integer discoveryPort,
          Boolean multicastEnabled,
          Boolean allowConnectTimeout,
          Integer communicationPort,
          Boolean portAutoIncrement,
          Integer portCount,
          List<String> memberAddresses,
          List<String> networkInterfaces,
          ClusterSslConfig sslConfig) {
        // Each checkNotNull throws NullPointerException carrying the given message, so a config
        // missing a required field cannot be constructed; the nullable port and flag fields are
        // stored exactly as given.
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        Preconditions.checkNotNull(password, "password (String) is a required field");
        this.password = password;
        Preconditions.checkNotNull(defaultKVConfig, "defaultKVConfig (KVStoreConfig) is a required field");
        this.defaultKVConfig = defaultKVConfig;
        this.discoveryPort = discoveryPort;
        this.multicastEnabled = multicastEnabled;
        this.allowConnectTimeout = allowConnectTimeout;
        this.communicationPort = communicationPort;
        this.portAutoIncrement = portAutoIncrement;
        this.portCount = portCount;
        Preconditions.checkNotNull(memberAddresses, "memberAddresses (List<String>) is a required field");
        this.memberAddresses = memberAddresses;
        Preconditions.checkNotNull(networkInterfaces, "networkInterfaces (List<String>) is a required field");
        this.networkInterfaces = networkInterfaces;
        Preconditions.checkNotNull(sslConfig, "sslConfig (ClusterSslConfig) is a required field");
        this.sslConfig = sslConfig;
    }

    public String getName() { return name; }

    public String getPassword() { return password; }

    public KVStoreConfig getDefaultKVConfig() { return defaultKVConfig; }

    /**
     * @return The cluster discovery port.
     */
    public Optional<Integer> getDiscoveryPort() { return Optional.ofNullable(discoveryPort); }

    /**
     * @return True will enable multicast discovery of cluster members. False will not use multicast discovery,
     * and {@link #getMemberAddresses()} will be used.
     */
    public Optional<Boolean> isMulticastEnabled() { return Optional.ofNullable(multicastEnabled); }

    /**
     * @return true will force communication timeouts. false will disable the connect timeout.
     */
    public Optional<Boolean> isAllowConnectTimeout() { return Optional.ofNullable(allowConnectTimeout); }

    /**
     * @return The port for the intra cluster communication.
     */
    public Optional<Integer> getCommunicationPort() { return Optional.ofNullable(communicationPort); }

    /**
     * @return Controls if the communication port can auto-increment until an open port is found.
     * e.g. if the communication port is 9300 then this could be incremented to 9301, 9302, etc until
     * available port is found.
     */
    public Optional<Boolean> isPortAutoIncrement() { return Optional.ofNullable(portAutoIncrement); }

    /**
     * @return If the communication-port supports port auto-incrementing. Then the number of ports attempted.
     */
    public Optional<Integer> getPortCount() { return Optional.ofNullable(portCount); }

    /**
     * @return A list of cluster member addresses to be used when multicast discovery is disabled.
     * You should specify these IP addresses in the format "IP" (i.e. 192.168.0.3), or "IP:Port" (i.e. 192.168.0.3:9300).
     * You can also specify a range of ports for example: 192.168.0.3:9300-9400.
     */
    public List<String> getMemberAddresses() { return Collections.unmodifiableList(memberAddresses); }

    /**
     * @return A list of network interfaces to use for the cluster.
     * e.g. 192.168.4.2
     */
    public List<String> getNetworkInterfaces() { return Collections.unmodifiableList(networkInterfaces); }

    public ClusterSslConfig getSslConfig() { return sslConfig; }

    /**
     * Collects values for a ClusterConfig; every setter returns this so calls can be chained, and
     * nothing is validated until build() calls the constructor.
     */
    public static class Builder {
        /**
         * name and password start null, so build() throws NullPointerException unless both have
         * been set.
         */
        private String name;
        private String password;
        /**
         * The store config, both lists and the SSL config start non-null so a builder with only
         * name and password set can build; explicitly setting any of them to null makes build()
         * throw.
         */
        private KVStoreConfig defaultKVConfig = KVStoreConfig.builder().build();
        private Integer discoveryPort;
        private Boolean multicastEnabled;
        private Boolean allowConnectTimeout;
        private Integer communicationPort;
        private Boolean portAutoIncrement;
        private Integer portCount;
        private List<String> memberAddresses = new ArrayList<>();
        private List<String> networkInterfaces = new ArrayList<>();
        private ClusterSslConfig sslConfig = ClusterSslConfig.builder().build();

        public Builder() {
        }

        /**
         * Optional getters are turned back into null with orElse(null) so an unset value stays
         * unset in the copy, and the lists are added element by element into this builder's own
         * ArrayLists, so adding or removing entries here leaves the original config's lists
         * unchanged.
         */
        public Builder(ClusterConfig original) {
            this.name = original.getName();
            this.password = original.getPassword();
            this.defaultKVConfig = original.getDefaultKVConfig();
            this.discoveryPort = original.getDiscoveryPort().orElse(null);
            this.multicastEnabled = original.isMulticastEnabled().orElse(null);
            this.allowConnectTimeout = original.isAllowConnectTimeout().orElse(null);
            this.communicationPort = original.getCommunicationPort().orElse(null);
            this.portAutoIncrement = original.isPortAutoIncrement().orElse(null);
            this.portCount = original.getPortCount().orElse(null);
            addMemberAddresses(original.getMemberAddresses());
            addNetworkInterfaces(original.getNetworkInterfaces());
            this.sslConfig = original.getSslConfig();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder defaultKVConfig(KVStoreConfig defaultKVConfig) {
            this.defaultKVConfig = defaultKVConfig;
            return this;
        }

        public Builder discoveryPort(Integer discoveryPort) {
            this.discoveryPort = discoveryPort;
            return this;
        }

        public Builder multicastEnabled(Boolean multicastEnabled) {
            this.multicastEnabled = multicastEnabled;
            return this;
        }

        public Builder allowConnectTimeout(Boolean allowConnectTimeout) {
            this.allowConnectTimeout = allowConnectTimeout;
            return this;
        }

        public Builder communicationPort(Integer communicationPort) {
            this.communicationPort = communicationPort;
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
         * Appends one address; duplicates are kept, so adding the same address twice stores it
         * twice.
         */
        public Builder addMemberAddresses(String memberAddresses) {
            this.memberAddresses.add(memberAddresses);
            return this;
        }

        public Builder addMemberAddresses(Collection<String> memberAddresses) {
            this.memberAddresses.addAll(memberAddresses);
            return this;
        }

        /**
         * List.remove(Object) drops only the first equal entry, so an address added twice is still
         * present once after one call; an address not in the list is ignored.
         */
        public Builder removeMemberAddresses(String memberAddresses) {
            this.memberAddresses.remove(memberAddresses);
            return this;
        }

        /**
         * Empties the list, including any addresses carried over by the copy constructor, so a
         * fresh set can be added.
         */
        public Builder clearMemberAddresses() {
            this.memberAddresses.clear();
            return this;
        }

        public Builder addNetworkInterfaces(String networkInterfaces) {
            this.networkInterfaces.add(networkInterfaces);
            return this;
        }

        public Builder addNetworkInterfaces(Collection<String> networkInterfaces) {
            this.networkInterfaces.addAll(networkInterfaces);
            return this;
        }

        /**
         * As with member addresses, only the first equal entry is removed and a missing entry is
         * ignored.
         */
        public Builder removeNetworkInterfaces(String networkInterfaces) {
            this.networkInterfaces.remove(networkInterfaces);
            return this;
        }

        public Builder clearNetworkInterfaces() {
            this.networkInterfaces.clear();
            return this;
        }

        public Builder sslConfig(ClusterSslConfig sslConfig) {
            this.sslConfig = sslConfig;
            return this;
        }

        /**
         * Passes the builder's current values to the constructor, which performs the null checks,
         * so build() is where a missing name or password surfaces.
         */
        public ClusterConfig build() {
            return new ClusterConfig(
                    this.name,
                    this.password,
                    this.defaultKVConfig,
                    this.discoveryPort,
                    this.multicastEnabled,
                    this.allowConnectTimeout,
                    this.communicationPort,
                    this.portAutoIncrement,
                    this.portCount,
                    this.memberAddresses,
                    this.networkInterfaces,
                    this.sslConfig);
        }
    }

    /**
     * Compares every field, including password, with null-safe Objects.equal; the lists compare
     * element by element in order, so the same addresses listed in a different order make two
     * configs unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClusterConfig)) {
            return false;
        }
        final ClusterConfig that = (ClusterConfig) other;
        return Objects.equal(this.name, that.name)
            && Objects.equal(this.password, that.password)
            && Objects.equal(this.defaultKVConfig, that.defaultKVConfig)
            && Objects.equal(this.discoveryPort, that.discoveryPort)
            && Objects.equal(this.multicastEnabled, that.multicastEnabled)
            && Objects.equal(this.allowConnectTimeout, that.allowConnectTimeout)
            && Objects.equal(this.communicationPort, that.communicationPort)
            && Objects.equal(this.portAutoIncrement, that.portAutoIncrement)
            && Objects.equal(this.portCount, that.portCount)
            && Objects.equal(this.memberAddresses, that.memberAddresses)
            && Objects.equal(this.networkInterfaces, that.networkInterfaces)
            && Objects.equal(this.sslConfig, that.sslConfig);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal configs always give equal
        // hash codes.
        return Objects.hashCode(name, password, defaultKVConfig, discoveryPort, multicastEnabled, allowConnectTimeout,
            communicationPort, portAutoIncrement, portCount, memberAddresses, networkInterfaces, sslConfig);
    }

    @Override
    public String toString() {
        // Lists every field except password, and omitNullValues drops unset ports and flags; for
        // example, a config with only name and password set prints name, defaultKVConfig, the two
        // lists and sslConfig.
        return MoreObjects.toStringHelper(ClusterConfig.class)
            .add("name", name)
            .add("defaultKVConfig", defaultKVConfig)
            .add("discoveryPort", discoveryPort)
            .add("multicastEnabled", multicastEnabled)
            .add("allowConnectTimeout", allowConnectTimeout)
            .add("communicationPort", communicationPort)
            .add("portAutoIncrement", portAutoIncrement)
            .add("portCount", portCount)
            .add("memberAddresses", memberAddresses)
            .add("networkInterfaces", networkInterfaces)
            .add("sslConfig", sslConfig)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Shorthand for new Builder(copy); the copy constructor describes how lists and unset values
     * are carried over.
     */
    public static Builder builder(ClusterConfig copy) { return new Builder(copy); }
}
