package com.meldavik.vms.failover.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

/**
 * A camera assigned to a monitored recorder, as the failover monitor keeps it in the cluster so a
 * failover member can record it when the recorder fails. The id is the camera id qualified by the
 * recorder id (see QualifiedIdentity). id, host and driver are required; the rest may be absent.
 * An absent set of enabled data source ids means every data source is enabled.
 */
public class MonitoredDevice {
  private final String id;

  private final Host host;

  private final Integer port;

  private final String driver;

  private final String driverData;

  private final Set<URI> endpoints;

  private final String name;

  private final String username;

  private final String password;

  private final Set<String> enabledDataSourceIds;

  @JsonCreator
  public MonitoredDevice(
      @JsonProperty(Field.ID) String id,
      @JsonProperty(Field.HOST) Host host,
      @JsonProperty(Field.PORT) Integer port,
      @JsonProperty(Field.DRIVER) String driver,
      @JsonProperty(Field.DRIVER_DATA) String driverData,
      @JsonProperty(Field.ENDPOINTS) Set<URI> endpoints,
      @JsonProperty(Field.NAME) String name,
      @JsonProperty(Field.USERNAME) String username,
      @JsonProperty(Field.PASSWORD) String password,
      @JsonProperty(Field.ENABLED_DATA_SOURCE_IDS) Set<String> enabledDataSourceIds) {
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    Preconditions.checkNotNull(host, "host (Host) is a required field");
    this.host = host;
    this.port = port;
    Preconditions.checkNotNull(driver, "driver (String) is a required field");
    this.driver = driver;
    this.driverData = driverData;
    this.endpoints = endpoints;
    this.name = name;
    this.username = username;
    this.password = password;
    this.enabledDataSourceIds = enabledDataSourceIds;
  }

  @JsonProperty(Field.ID)
  public String getId() {
    return id;
  }

  @JsonProperty(Field.HOST)
  public Host getHost() {
    return host;
  }

  @JsonProperty(Field.PORT)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getPort() {
    return Optional.ofNullable(port);
  }

  @JsonProperty(Field.DRIVER)
  public String getDriver() {
    return driver;
  }

  @JsonProperty(Field.DRIVER_DATA)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getDriverData() {
    return Optional.ofNullable(driverData);
  }

  @JsonProperty(Field.ENDPOINTS)
  @JsonInclude(JsonInclude.Include.NON_ABSENT)
  public Optional<Set<URI>> getEndpoints() {
    return Optional.ofNullable(endpoints);
  }

  @JsonProperty(Field.NAME)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getName() {
    return Optional.ofNullable(name);
  }

  @JsonProperty(Field.USERNAME)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getUsername() {
    return Optional.ofNullable(username);
  }

  @JsonProperty(Field.PASSWORD)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getPassword() {
    return Optional.ofNullable(password);
  }

  /**
   * NON_ABSENT keeps an empty set in the JSON: an empty set (nothing enabled) differs from an
   * absent one (everything enabled).
   */
  @JsonProperty(Field.ENABLED_DATA_SOURCE_IDS)
  @JsonInclude(JsonInclude.Include.NON_ABSENT)
  public Optional<Set<String>> getEnabledDataSourceIds() {
    return Optional.ofNullable(enabledDataSourceIds);
  }

  public static final class Field {
    public static final String ID = "id";

    public static final String HOST = "host";

    public static final String PORT = "port";

    public static final String DRIVER = "driver";

    public static final String DRIVER_DATA = "driver_data";

    public static final String ENDPOINTS = "endpoints";

    public static final String NAME = "name";

    public static final String USERNAME = "username";

    public static final String PASSWORD = "password";

    public static final String ENABLED_DATA_SOURCE_IDS = "enabled_data_source_ids";
  }

  public static class Builder {
    private String id;

    private Host host;

    private Integer port;

    private String driver;

    private String driverData;

    private Set<URI> endpoints;

    private String name;

    private String username;

    private String password;

    private Set<String> enabledDataSourceIds;

    public Builder() {
    }

    public Builder(MonitoredDevice original) {
      this.id = original.getId();
      this.host = original.getHost();
      this.port = original.getPort().orElse(null);
      this.driver = original.getDriver();
      this.driverData = original.getDriverData().orElse(null);
      this.endpoints = original.getEndpoints().orElse(null);
      this.name = original.getName().orElse(null);
      this.username = original.getUsername().orElse(null);
      this.password = original.getPassword().orElse(null);
      this.enabledDataSourceIds = original.getEnabledDataSourceIds().orElse(null);
    }

    public Builder id(String id) {
      this.id = id;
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

    public Builder driver(String driver) {
      this.driver = driver;
      return this;
    }

    public Builder driverData(String driverData) {
      this.driverData = driverData;
      return this;
    }

    public Builder endpoints(Set<URI> endpoints) {
      this.endpoints = endpoints;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    public Builder enabledDataSourceIds(Set<String> enabledDataSourceIds) {
      this.enabledDataSourceIds = enabledDataSourceIds;
      return this;
    }

    public MonitoredDevice build() {
      return new MonitoredDevice(
          this.id,
          this.host,
          this.port,
          this.driver,
          this.driverData,
          this.endpoints,
          this.name,
          this.username,
          this.password,
          this.enabledDataSourceIds);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MonitoredDevice)) {
      return false;
    }
    MonitoredDevice that = (MonitoredDevice) other;
    return Objects.equal(this.id, that.id)
        && Objects.equal(this.host, that.host)
        && Objects.equal(this.port, that.port)
        && Objects.equal(this.driver, that.driver)
        && Objects.equal(this.driverData, that.driverData)
        && Objects.equal(this.endpoints, that.endpoints)
        && Objects.equal(this.name, that.name)
        && Objects.equal(this.username, that.username)
        && Objects.equal(this.password, that.password)
        && Objects.equal(this.enabledDataSourceIds, that.enabledDataSourceIds);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(
        this.id,
        this.host,
        this.port,
        this.driver,
        this.driverData,
        this.endpoints,
        this.name,
        this.username,
        this.password,
        this.enabledDataSourceIds);
  }

  @Override
  public String toString() {
    // The password is left out.
    return MoreObjects.toStringHelper(MonitoredDevice.class)
        .add("id", this.id)
        .add("host", this.host)
        .add("port", this.port)
        .add("driver", this.driver)
        .add("driverData", this.driverData)
        .add("endpoints", this.endpoints)
        .add("name", this.name)
        .add("username", this.username)
        .add("enabledDataSourceIds", this.enabledDataSourceIds)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(MonitoredDevice copy) {
    return new Builder(copy);
  }
}
