package com.meldavik.vms.failover.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.cluster.api.LoadItem;

import java.util.Optional;

/**
 * A camera of a failed recorder that a failover member takes over: the camera id, the recorder it
 * was assigned to, that recorder's data storage, and the camera's bitrate as its load. The data
 * storage may be absent; the recorder's own data storage is meant then.
 */
public class FailedDeviceAssignment implements LoadItem {
  private final String id;

  private final Integer load;

  private final String recorderId;

  private final String dataStorageId;

  @JsonCreator
  public FailedDeviceAssignment(
      @JsonProperty(Field.ID) String id,
      @JsonProperty(Field.LOAD) Integer load,
      @JsonProperty(Field.RECORDER_ID) String recorderId,
      @JsonProperty(Field.DATA_STORAGE_ID) String dataStorageId) {
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    Preconditions.checkNotNull(load, "load (Integer) is a required field");
    this.load = load;
    Preconditions.checkNotNull(recorderId, "recorderId (String) is a required field");
    this.recorderId = recorderId;
    this.dataStorageId = dataStorageId;
  }

  @Override
  @JsonProperty(Field.ID)
  public String getId() {
    return id;
  }

  @Override
  @JsonProperty(Field.LOAD)
  public Integer getLoad() {
    return load;
  }

  @JsonProperty(Field.RECORDER_ID)
  public String getRecorderId() {
    return recorderId;
  }

  @JsonProperty(Field.DATA_STORAGE_ID)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getDataStorageId() {
    return Optional.ofNullable(dataStorageId);
  }

  public static final class Field {
    public static final String ID = "id";

    public static final String LOAD = "load";

    public static final String RECORDER_ID = "recorder_id";

    public static final String DATA_STORAGE_ID = "data_storage_id";
  }

  public static class Builder {
    private String id;

    private Integer load;

    private String recorderId;

    private String dataStorageId;

    public Builder() {
      this.load = 0;
    }

    public Builder(FailedDeviceAssignment original) {
      this.id = original.getId();
      this.load = original.getLoad();
      this.recorderId = original.getRecorderId();
      this.dataStorageId = original.getDataStorageId().orElse(null);
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder load(Integer load) {
      this.load = load;
      return this;
    }

    public Builder recorderId(String recorderId) {
      this.recorderId = recorderId;
      return this;
    }

    public Builder dataStorageId(String dataStorageId) {
      this.dataStorageId = dataStorageId;
      return this;
    }

    public FailedDeviceAssignment build() {
      return new FailedDeviceAssignment(this.id, this.load, this.recorderId, this.dataStorageId);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof FailedDeviceAssignment)) {
      return false;
    }
    FailedDeviceAssignment that = (FailedDeviceAssignment) other;
    return Objects.equal(this.id, that.id)
        && Objects.equal(this.load, that.load)
        && Objects.equal(this.recorderId, that.recorderId)
        && Objects.equal(this.dataStorageId, that.dataStorageId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.id, this.load, this.recorderId, this.dataStorageId);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(FailedDeviceAssignment.class)
        .add("id", this.id)
        .add("load", this.load)
        .add("recorderId", this.recorderId)
        .add("dataStorageId", this.dataStorageId)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(FailedDeviceAssignment copy) {
    return new Builder(copy);
  }
}
