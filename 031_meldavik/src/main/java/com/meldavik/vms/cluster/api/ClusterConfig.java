/*
 * Holds the settings for joining a cluster: name, password, default KV store settings, discovery
 * and communication ports with their flags, known member addresses, network interfaces and SSL
 * settings. Callers set values on the nested Builder and call build(), which hands them to the
 * constructor. The constructor checks the required fields and copies both lists. The five port and
 * flag values may stay null; their getters wrap them in Optional. Builder(ClusterConfig) lets a
 * caller change a few fields of an existing config and build a new one.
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

/**
 *  Instances of ClusterConfig are immutable
 */
public class ClusterConfig {

  /*
   * The name of the cluster
   */
  private final String name;

  /*
   * The password used to authenticate memberships in the cluster
   */
  private final String password;


  /*
   * The default configuration for any KVStore instantiated without a specific KVStoreConfig.
   */
  private final KVStoreConfig defaultKVConfig;


  /* The port for system discovery */
  private final Integer discoveryPort;

  /* Whether discovery should use multicast */
  private final Boolean multicastEnabled;

  /* The port used by TCP-IP communication */
  private final Integer communicationPort;

  /* Whether the communication port should auto increment on bind error */
  private final Boolean portAutoIncrement;


  /* Max port retries used when bind port already in use */
  private final Integer portCount;


  /* The list of known cluster member addresses */
  private final List<String> memberAddresses;

  /* The list of network interfaces to listen on */
  private final List<String> networkInterfaces;

  /* The SSL configuration details for hazelcast cluster communication */
  private final ClusterSslConfig sslConfig;


  /**
   * Name, password, defaultKVConfig, both lists and sslConfig must be non-null, or checkNotNull
   * throws NullPointerException with the given message. The port and flag values may be null,
   * meaning unset. Both lists are copied into new ArrayLists, so later changes to the caller's or
   * builder's lists do not reach this instance. Null elements inside the lists are not checked.
   */
  public ClusterConfig(String name, String password, KVStoreConfig defaultKVConfig, Integer discoveryPort, Boolean multicastEnabled, Integer communicationPort, Boolean portAutoIncrement, Integer portCount, List<String> memberAddresses, List<String> networkInterfaces, ClusterSslConfig sslConfig) {
    Preconditions.checkNotNull(name, "name (String) is a required field");
    this.name = name;
    Preconditions.checkNotNull(password, "password (String) is a required field");
    this.password = password;
    Preconditions.checkNotNull(defaultKVConfig, "defaultKVConfig (KVStoreConfig) is a required field");
    this.defaultKVConfig = defaultKVConfig;
    this.discoveryPort = discoveryPort;
    this.multicastEnabled = multicastEnabled;
    this.communicationPort = communicationPort;
    this.portAutoIncrement = portAutoIncrement;
    this.portCount = portCount;
    Preconditions.checkNotNull(memberAddresses, "memberAddresses (List<String>) is a required field");
    this.memberAddresses = new ArrayList<>(memberAddresses);
    Preconditions.checkNotNull(networkInterfaces, "networkInterfaces (List<String>) is a required field");
    this.networkInterfaces = new ArrayList<>(networkInterfaces);
    Preconditions.checkNotNull(sslConfig, "sslConfig (ClusterSslConfig) is a required field");
    this.sslConfig = sslConfig;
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
   * A null field becomes Optional.empty(). For example, a builder that never calls discoveryPort
   * yields an empty Optional here, not a default port number.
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

  public Optional<Boolean> isPortAutoIncrement() {
    return Optional.ofNullable(portAutoIncrement);
  }

  public Optional<Integer> getPortCount() {
    return Optional.ofNullable(portCount);
  }

  /**
   * Returns an unmodifiable view of the private copy, so calling add on the result throws
   * UnsupportedOperationException.
   */
  public List<String> getMemberAddresses() {
    return Collections.unmodifiableList(memberAddresses);
  }

  public List<String> getNetworkInterfaces() {
    return Collections.unmodifiableList(networkInterfaces);
  }

  public ClusterSslConfig getSslConfig() {
    return sslConfig;
  }


  public static class Builder {

    private String name;

    private String password;

    /**
     * These defaults let a Builder that only sets name and password build without error, because
     * the KV config, both lists and the SSL config start non-null. Name and password start null,
     * so build() throws if either is never set.
     */
    private KVStoreConfig defaultKVConfig = KVStoreConfig.builder().build();

    private Integer discoveryPort;

    private Boolean multicastEnabled;

    private Integer communicationPort;

    private Boolean portAutoIncrement;

    private Integer portCount;

    private List<String> memberAddresses = new ArrayList<>();

    private List<String> networkInterfaces = new ArrayList<>();

    private ClusterSslConfig sslConfig = ClusterSslConfig.builder().build();

    public Builder() {
    }

    /**
     * Unwraps each Optional back to null so an unset value stays unset. The lists are added to
     * this builder's own empty lists rather than shared, so editing the builder leaves the
     * original config unchanged.
     */
    public Builder(ClusterConfig original) {
      this.name = original.getName();
      this.password = original.getPassword();
      this.defaultKVConfig = original.getDefaultKVConfig();
      this.discoveryPort = original.getDiscoveryPort().orElse(null);
      this.multicastEnabled = original.isMulticastEnabled().orElse(null);
      this.communicationPort = original.getCommunicationPort().orElse(null);
      this.portAutoIncrement = original.isPortAutoIncrement().orElse(null);
      this.portCount = original.getPortCount().orElse(null);
      this.addMemberAddresses(original.getMemberAddresses());
      this.addNetworkInterfaces(original.getNetworkInterfaces());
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

    /**
     * Configuration element: default KVStore Configuration
     */
    public Builder defaultKVConfig(KVStoreConfig defaultKVConfig) {
      this.defaultKVConfig = defaultKVConfig;
      return this;
    }

    public Builder discoveryPort(Integer discoveryPort) {
      this.discoveryPort = discoveryPort;
      return this;
    }

    /**
     * Helps specify whether discovery should occur with multicast or tcp-ip
     * True indicates use multicast, False indicates use tcp-ip
     */
    public Builder multicastEnabled(Boolean multicastEnabled) {
      this.multicastEnabled = multicastEnabled;
      return this;
    }

    public Builder communicationPort(Integer communicationPort) {
      this.communicationPort = communicationPort;
      return this;
    }

    /**
     * Allows the communication port to be auto incremented on errors (typically due to port in use)
     */
    public Builder portAutoIncrement(Boolean portAutoIncrement) {
      this.portAutoIncrement = portAutoIncrement;
      return this;
    }

    /**
     * Maximum number of retries to find an open port
     */
    public Builder portCount(Integer portCount) {
      this.portCount = portCount;
      return this;
    }

    /**
     * Adds a single member address to the list of known members
     */
    public Builder addMemberAddresses(String memberAddresses) {
      // Duplicates are kept and insertion order is preserved. Adding "a" twice gives a list with
      // two "a" entries.
      this.memberAddresses.add(memberAddresses);
      return this;
    }

    /**
     * Adds the list of member address to the list of known member addresses
     */
    public Builder addMemberAddresses(Collection<String> memberAddresses) {
      this.memberAddresses.addAll(memberAddresses);
      return this;
    }

    /**
     * List.remove(Object) drops only the first equal entry. If "a" was added twice, one "a"
     * remains. A value that is not present leaves the list unchanged.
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
     * Sets the SSL configuration values for hazelcast communication
     */
    public Builder sslConfig(ClusterSslConfig sslConfig) {
      this.sslConfig = sslConfig;
      return this;
    }

    /**
     * Passes the builder's live lists, but the constructor copies them. The builder can therefore
     * be reused, and later additions do not affect configs already built. A setter called with
     * null for a required field makes this call throw NullPointerException.
     */
    public ClusterConfig build() {
      return new ClusterConfig(name, password, defaultKVConfig, discoveryPort, multicastEnabled, communicationPort, portAutoIncrement, portCount, memberAddresses, networkInterfaces, sslConfig);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof ClusterConfig))
      return false;
    ClusterConfig that = (ClusterConfig) other;
    // Compares all eleven fields with null-safe Objects.equal, including password and list order.
    // Two configs with the same addresses in a different order are unequal.
    return (Objects.equal(this.name, that.name)) &&
        (Objects.equal(this.password, that.password)) &&
        (Objects.equal(this.defaultKVConfig, that.defaultKVConfig)) &&
        (Objects.equal(this.discoveryPort, that.discoveryPort)) &&
        (Objects.equal(this.multicastEnabled, that.multicastEnabled)) &&
        (Objects.equal(this.communicationPort, that.communicationPort)) &&
        (Objects.equal(this.portAutoIncrement, that.portAutoIncrement)) &&
        (Objects.equal(this.portCount, that.portCount)) &&
        (Objects.equal(this.memberAddresses, that.memberAddresses)) &&
        (Objects.equal(this.networkInterfaces, that.networkInterfaces)) &&
        (Objects.equal(this.sslConfig, that.sslConfig));
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal configs give equal hash codes.
    return Objects.hashCode(name, password, defaultKVConfig, discoveryPort, multicastEnabled, communicationPort, portAutoIncrement, portCount, memberAddresses, networkInterfaces, sslConfig);
  }

  @Override
  public String toString() {
    // Password is not added, and omitNullValues drops unset port and flag values. A config with
    // only name and password set shows name, defaultKVConfig, both lists and sslConfig.
    return MoreObjects.toStringHelper(ClusterConfig.class)
        .add("name", name)
        .add("defaultKVConfig", defaultKVConfig)
        .add("discoveryPort", discoveryPort)
        .add("multicastEnabled", multicastEnabled)
        .add("communicationPort", communicationPort)
        .add("portAutoIncrement", portAutoIncrement)
        .add("portCount", portCount)
        .add("memberAddresses", memberAddresses)
        .add("networkInterfaces", networkInterfaces)
        .add("sslConfig", sslConfig)
        .omitNullValues()
        .toString();
  }

  /**
   * Starts from the Builder defaults: an empty KV config built with its own defaults, empty lists
   * and a default SSL config.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as new Builder(original). Build after changing fields to get a modified copy, since this
   * class has no setters.
   */
  public static Builder builder(ClusterConfig original) {
    return new Builder(original);
  }
}
