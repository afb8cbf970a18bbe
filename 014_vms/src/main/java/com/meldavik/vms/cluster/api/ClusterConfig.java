/*
 * Holds the settings used to build a cluster: a name and password, a default key-value store
 * config, optional discovery and communication ports and a multicast flag, and lists of member
 * addresses and network interfaces. The Builder collects values, some with defaults, and hands
 * them to the constructor, which checks the required fields and copies the lists. The getters
 * expose the optional fields as Optional and the lists as read-only views. Builder(ClusterConfig)
 * reverses this so a config can be copied and altered, and equals and hashCode compare all eight
 * fields.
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
     * discoveryPort, multicastEnabled and communicationPort are the only fields allowed to be
     * null, and null here means the value was not set.
     */
    private final Integer discoveryPort;
    private final Boolean multicastEnabled;
    private final Integer communicationPort;
    private final List<String> memberAddresses;
    private final List<String> networkInterfaces;

    /**
     * Checks run in parameter order, so the first null required argument throws
     * NullPointerException with its message and nothing later is checked; for example, a Builder
     * on which name() was never called fails here when build() is called.
     */
    public ClusterConfig(String name, String password, KVStoreConfig defaultKVConfig, Integer discoveryPort,
                         Boolean multicastEnabled, Integer communicationPort, List<String> memberAddresses, List<String> networkInterfaces) {
        super();
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        Preconditions.checkNotNull(password, "password (String) is a required field");
        this.password = password;
        Preconditions.checkNotNull(defaultKVConfig, "defaultKVConfig (KVStoreConfig) is a required field");
        this.defaultKVConfig = defaultKVConfig;
        this.discoveryPort = discoveryPort;
        this.multicastEnabled = multicastEnabled;
        this.communicationPort = communicationPort;
        Preconditions.checkNotNull(memberAddresses, "memberAddresses (List<String>) is a required field");
        // The list is copied, so a Builder that keeps being changed after build() cannot change the
        // contents of this config.
        this.memberAddresses = new ArrayList<>(memberAddresses);
        Preconditions.checkNotNull(networkInterfaces, "networkInterfaces (List<String>) is a required field");
        this.networkInterfaces = new ArrayList<>(networkInterfaces);
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public KVStoreConfig getDefaultKVConfig() {
        return defaultKVConfig;
    }

    /**
     * Wraps the nullable field on each call, so a port that was never set reads as
     * Optional.empty() rather than null.
     */
    public Optional<Integer> getDiscoveryPort() {
        return Optional.ofNullable(discoveryPort);
    }

    public Optional<Boolean> isMulticastEnabled() {
        return Optional.ofNullable(multicastEnabled);
    }

    public Optional<Integer> getCommunicationPort() {
        return Optional.ofNullable(communicationPort);
    }

    public List<String> getMemberAddresses() {
        // This is a read-only view over the config's own copy of the list, so changes made through
        // the original list do not show up here.
        return Collections.unmodifiableList(memberAddresses);
    }

    public List<String> getNetworkInterfaces() {
        return Collections.unmodifiableList(networkInterfaces);
    }

    public static class Builder {
        private String name;
        private String password;
        /**
         * Each Builder starts with a KVStoreConfig holding that class's defaults and with empty
         * lists, so only name and password must be set before build().
         */
        private KVStoreConfig defaultKVConfig = KVStoreConfig.builder().build();
        private Integer discoveryPort;
        private Boolean multicastEnabled;
        private Integer communicationPort;
        private List<String> memberAddresses = new ArrayList<>();
        private List<String> networkInterfaces = new ArrayList<>();

        public Builder() {

        }

        public Builder(ClusterConfig original) {
            this.name = original.getName();
            this.password = original.getPassword();
            this.defaultKVConfig = original.getDefaultKVConfig();
            // orElse(null) turns an empty Optional back into the null the constructor accepts, so
            // builder(config).build() gives a config equal to the original.
            this.discoveryPort = original.getDiscoveryPort().orElse(null);
            this.multicastEnabled = original.isMulticastEnabled().orElse(null);
            this.communicationPort = original.getCommunicationPort().orElse(null);
            // Entries are added into the builder's own new lists, so editing the builder leaves
            // the original config untouched.
            addMemberAddresses(original.getMemberAddresses());
            addNetworkInterfaces(original.getNetworkInterfaces());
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

        public Builder communicationPort(Integer communicationPort) {
            this.communicationPort = communicationPort;
            return this;
        }

        /**
         * Appends one entry; duplicates are kept and their order carries into the built config.
         */
        public Builder addMemberAddresses(String memberAddresses) {
            this.memberAddresses.add(memberAddresses);
            return this;
        }

        /**
         * addAll appends in the collection's iteration order; a null collection throws
         * NullPointerException.
         */
        public Builder addMemberAddresses(Collection<String> memberAddresses) {
            this.memberAddresses.addAll(memberAddresses);
            return this;
        }

        /**
         * List.remove(Object) drops only the first equal entry, so an address added twice is still
         * listed once; removing an absent address does nothing.
         */
        public Builder removeMemberAddresses(String memberAddresses) {
            this.memberAddresses.remove(memberAddresses);
            return this;
        }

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

        public Builder removeNetworkInterfaces(String networkInterfaces) {
            this.networkInterfaces.remove(networkInterfaces);
            return this;
        }

        public Builder clearNetworkInterfaces() {
            this.networkInterfaces.clear();
            return this;
        }

        /**
         * Passes the builder's lists to the constructor, which copies them, so calling add or clear
         * after build() does not change the config that was built.
         */
        public ClusterConfig build() {
            return new ClusterConfig(
                    name,
                    password,
                    defaultKVConfig,
                    discoveryPort,
                    multicastEnabled,
                    communicationPort,
                    memberAddresses,
                    networkInterfaces);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClusterConfig)) {
            return false;
        }
        ClusterConfig that = (ClusterConfig)other;
        // Objects.equal treats two nulls as equal; lists compare by order, so member addresses [a,
        // b] and [b, a] make two configs unequal.
        return Objects.equal(this.name, that.name)
                && Objects.equal(this.password, that.password)
                && Objects.equal(this.defaultKVConfig, that.defaultKVConfig)
                && Objects.equal(this.discoveryPort, that.discoveryPort)
                && Objects.equal(this.multicastEnabled, that.multicastEnabled)
                && Objects.equal(this.communicationPort, that.communicationPort)
                && Objects.equal(this.memberAddresses, that.memberAddresses)
                && Objects.equal(this.networkInterfaces, that.networkInterfaces);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal configs always get equal
        // hash codes.
        return Objects.hashCode(
            this.name,
            this.password,
            this.defaultKVConfig,
            this.discoveryPort,
            this.multicastEnabled,
            this.communicationPort,
            this.memberAddresses,
            this.networkInterfaces);
    }

    @Override
    public String toString() {
        // omitNullValues leaves unset ports and an unset multicast flag out of the text.
        return MoreObjects.toStringHelper(ClusterConfig.class)
                .add("name", name)
                .add("password", password)
                .add("defaultKVConfig", defaultKVConfig)
                .add("discoveryPort", discoveryPort)
                .add("multicastEnabled", multicastEnabled)
                .add("communicationPort", communicationPort)
                .add("memberAddresses", memberAddresses)
                .add("networkInterfaces", networkInterfaces)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a Builder pre-filled from an existing config, for making a changed copy.
     */
    public static Builder builder(ClusterConfig copy) {
        return new Builder(copy);
    }
}
