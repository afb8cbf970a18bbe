/*
 * Holds the settings of one monitored recorder as an immutable value that Jackson reads through
 * the @JsonCreator constructor and writes through the annotated getters, using the keys in the
 * nested Field class. The constructor rejects null for seven fields, and the getters return the
 * other six wrapped in Optional. The Builder presets five of the seven required fields, so a
 * caller using builder() must still set id and host before build(). builder(copy) unwraps each
 * Optional back to null, so builder(x).build() yields an object equal to x, since equals and
 * hashCode cover all thirteen fields.
 */
package com.meldavik.vms.failover.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.cluster.api.LoadItem;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.util.network.Host;

import java.util.Optional;

public class MonitoredRecorderConfig implements LoadItem {
  private final String id;

  private final String systemId;

  private final Host host;

  private final String name;

  private final String username;

  /**
   * Compared in equals and hashCode, but not added to the toString output.
   */
  private final String password;

  private final DeviceStateEnum state;

  private final DeviceStatusEnum status;

  /**
   * Only null is rejected; zero and negative values pass the constructor unchanged. The no-arg
   * Builder starts it at 1, and getLoad returns it as a plain Integer for LoadItem users.
   */
  private final Integer load;

  private final StreamSourceEnum videoStreamSource;

  private final StreamSourceEnum videoStreamSource2;

  /**
   * Required but not range-checked; the no-arg Builder starts it at 0.
   */
  private final Integer retentionLimit;

  private final Integer pruningThreshold;

  @JsonCreator
  public MonitoredRecorderConfig(
      @JsonProperty(Field.RECORDER_ID) String id,
      @JsonProperty(Field.SYSTEM_ID) String systemId,
      @JsonProperty(Field.IP) Host host,
      @JsonProperty(Field.NAME) String name,
      @JsonProperty(Field.USERNAME) String username,
      @JsonProperty(Field.PASSWORD) String password,
      @JsonProperty(Field.STATE) DeviceStateEnum state,
      @JsonProperty(Field.STATUS) DeviceStatusEnum status,
      @JsonProperty(Field.LOAD) Integer load,
      @JsonProperty(Field.VIDEO_STREAM_SOURCE) StreamSourceEnum videoStreamSource,
      @JsonProperty(Field.VIDEO_STREAM_SOURCE_2) StreamSourceEnum videoStreamSource2,
      @JsonProperty(Field.RETENTION_LIMIT) Integer retentionLimit,
      @JsonProperty(Field.PRUNING_THRESHOLD) Integer pruningThreshold) {
    // Each checkNotNull throws NullPointerException with the given message, so a required key
    // missing from the JSON, or a builder field left null, stops construction here and no object
    // is returned.
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    Preconditions.checkNotNull(systemId, "systemId (String) is a required field");
    this.systemId = systemId;
    Preconditions.checkNotNull(host, "host (Host) is a required field");
    this.host = host;
    // The six fields assigned without a check may be null; their getters hand them out as Optional
    // instead.
    this.name = name;
    this.username = username;
    this.password = password;
    Preconditions.checkNotNull(state, "state (DeviceStateEnum) is a required field");
    this.state = state;
    this.status = status;
    Preconditions.checkNotNull(load, "load (Integer) is a required field");
    this.load = load;
    Preconditions.checkNotNull(videoStreamSource, "videoStreamSource (StreamSourceEnum) is a required field");
    this.videoStreamSource = videoStreamSource;
    this.videoStreamSource2 = videoStreamSource2;
    Preconditions.checkNotNull(retentionLimit, "retentionLimit (Integer) is a required field");
    this.retentionLimit = retentionLimit;
    this.pruningThreshold = pruningThreshold;
  }

  @JsonProperty(Field.RECORDER_ID)
  public String getId() {
    return id;
  }

  @JsonProperty(Field.SYSTEM_ID)
  public String getSystemId() {
    return systemId;
  }

  @JsonProperty(Field.IP)
  public Host getHost() {
    return host;
  }

  /**
   * NON_EMPTY asks Jackson to leave the key out of the written JSON when the Optional is empty;
   * the other Optional getters here use the same setting.
   */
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

  @JsonProperty(Field.STATE)
  public DeviceStateEnum getState() {
    return state;
  }

  @JsonProperty(Field.STATUS)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<DeviceStatusEnum> getStatus() {
    return Optional.ofNullable(status);
  }

  @JsonProperty(Field.LOAD)
  public Integer getLoad() {
    return load;
  }

  @JsonProperty(Field.VIDEO_STREAM_SOURCE)
  public StreamSourceEnum getVideoStreamSource() {
    return videoStreamSource;
  }

  @JsonProperty(Field.VIDEO_STREAM_SOURCE_2)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<StreamSourceEnum> getVideoStreamSource2() {
    return Optional.ofNullable(videoStreamSource2);
  }

  @JsonProperty(Field.RETENTION_LIMIT)
  public Integer getRetentionLimit() {
    return retentionLimit;
  }

  @JsonProperty(Field.PRUNING_THRESHOLD)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getPruningThreshold() {
    return Optional.ofNullable(pruningThreshold);
  }

  /**
   * Key names shared by the constructor parameters and the getters, so an object written to JSON
   * reads back under the same keys; host is stored under the "ip" key.
   */
  public static final class Field {
    public static final String RECORDER_ID = "recorder_id";

    public static final String SYSTEM_ID = "system_id";

    public static final String IP = "ip";

    public static final String NAME = "name";

    public static final String USERNAME = "username";

    public static final String PASSWORD = "password";

    public static final String STATE = "state";

    public static final String STATUS = "status";

    public static final String LOAD = "load";

    public static final String VIDEO_STREAM_SOURCE = "video_stream_source";

    public static final String VIDEO_STREAM_SOURCE_2 = "video_stream_source_2";

    public static final String RETENTION_LIMIT = "retention_limit";

    public static final String PRUNING_THRESHOLD = "pruning_threshold";
  }

  public static class Builder {
    private String id;

    private String systemId;

    private Host host;

    private String name;

    private String username;

    private String password;

    private DeviceStateEnum state;

    private DeviceStatusEnum status;

    private Integer load;

    private StreamSourceEnum videoStreamSource;

    private StreamSourceEnum videoStreamSource2;

    private Integer retentionLimit;

    private Integer pruningThreshold;

    /**
     * Presets systemId, state, load, videoStreamSource and retentionLimit so they pass the
     * constructor's null checks; id and host stay null, and build() throws until both are set.
     */
    public Builder() {
      this.systemId = "";
      this.state = DeviceStateEnum.ONLINE;
      this.load = 1;
      this.videoStreamSource = StreamSourceEnum.PRIMARY;
      this.retentionLimit = 0;
    }

    /**
     * Unwraps each Optional with orElse(null) so that optional fields left empty stay null and the
     * copy builds to an object equal to the original.
     */
    public Builder(MonitoredRecorderConfig original) {
      this.id = original.getId();
      this.systemId = original.getSystemId();
      this.host = original.getHost();
      this.name = original.getName().orElse(null);
      this.username = original.getUsername().orElse(null);
      this.password = original.getPassword().orElse(null);
      this.state = original.getState();
      this.status = original.getStatus().orElse(null);
      this.load = original.getLoad();
      this.videoStreamSource = original.getVideoStreamSource();
      this.videoStreamSource2 = original.getVideoStreamSource2().orElse(null);
      this.retentionLimit = original.getRetentionLimit();
      this.pruningThreshold = original.getPruningThreshold().orElse(null);
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder systemId(String systemId) {
      this.systemId = systemId;
      return this;
    }

    public Builder host(Host host) {
      this.host = host;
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

    public Builder state(DeviceStateEnum state) {
      this.state = state;
      return this;
    }

    public Builder status(DeviceStatusEnum status) {
      this.status = status;
      return this;
    }

    public Builder load(Integer load) {
      this.load = load;
      return this;
    }

    public Builder videoStreamSource(StreamSourceEnum videoStreamSource) {
      this.videoStreamSource = videoStreamSource;
      return this;
    }

    public Builder videoStreamSource2(StreamSourceEnum videoStreamSource2) {
      this.videoStreamSource2 = videoStreamSource2;
      return this;
    }

    public Builder retentionLimit(Integer retentionLimit) {
      this.retentionLimit = retentionLimit;
      return this;
    }

    public Builder pruningThreshold(Integer pruningThreshold) {
      this.pruningThreshold = pruningThreshold;
      return this;
    }

    /**
     * Passes the builder's fields straight to the constructor, so all null checks happen here; the
     * builder keeps its state and can be changed and built again.
     */
    public MonitoredRecorderConfig build() {
      return new MonitoredRecorderConfig(
          this.id,
          this.systemId,
          this.host,
          this.name,
          this.username,
          this.password,
          this.state,
          this.status,
          this.load,
          this.videoStreamSource,
          this.videoStreamSource2,
          this.retentionLimit,
          this.pruningThreshold);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MonitoredRecorderConfig)) {
      return false;
    }
    MonitoredRecorderConfig that = (MonitoredRecorderConfig) other;
    // Compares every field, password included, so two configs that differ only in an optional
    // field such as pruningThreshold are not equal.
    return Objects.equal(this.id, that.id)
        && Objects.equal(this.systemId, that.systemId)
        && Objects.equal(this.host, that.host)
        && Objects.equal(this.name, that.name)
        && Objects.equal(this.username, that.username)
        && Objects.equal(this.password, that.password)
        && Objects.equal(this.state, that.state)
        && Objects.equal(this.status, that.status)
        && Objects.equal(this.load, that.load)
        && Objects.equal(this.videoStreamSource, that.videoStreamSource)
        && Objects.equal(this.videoStreamSource2, that.videoStreamSource2)
        && Objects.equal(this.retentionLimit, that.retentionLimit)
        && Objects.equal(this.pruningThreshold, that.pruningThreshold);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Hashes the same thirteen fields that equals compares, keeping equal objects at equal hash
    // codes.
    return Objects.hashCode(
        this.id,
        this.systemId,
        this.host,
        this.name,
        this.username,
        this.password,
        this.state,
        this.status,
        this.load,
        this.videoStreamSource,
        this.videoStreamSource2,
        this.retentionLimit,
        this.pruningThreshold);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Lists every field except password, and omitNullValues drops optional fields that are null,
    // e.g. a config with no name prints no name entry.
    return MoreObjects.toStringHelper(MonitoredRecorderConfig.class)
        .add("id", this.id)
        .add("systemId", this.systemId)
        .add("host", this.host)
        .add("name", this.name)
        .add("username", this.username)
        .add("state", this.state)
        .add("status", this.status)
        .add("load", this.load)
        .add("videoStreamSource", this.videoStreamSource)
        .add("videoStreamSource2", this.videoStreamSource2)
        .add("retentionLimit", this.retentionLimit)
        .add("pruningThreshold", this.pruningThreshold)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(MonitoredRecorderConfig copy) {
    return new Builder(copy);
  }
}
