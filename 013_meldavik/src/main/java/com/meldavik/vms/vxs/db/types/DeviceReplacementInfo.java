/*
 * Maps one row of the device_replacement table, which records that a device with a given old id
 * was replaced by a DeviceInfo, when that happened, and an optional string map of options. The
 * nested Field enum exposes each property by name, type, flags and getter/setter pair for generic
 * code. Setters record each change through the inherited modified(old, new, field) before
 * assigning. The key is a sequence-generated Long that stays null until a value is assigned, so
 * getPk and getOptions wrap their nullable values in Optional. merge copies the value fields from
 * another instance but never the key or the device link.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "device_replacement")
@BatchSize(size = 555)
@SuppressWarnings("unused") // "unused" accessors
public class DeviceReplacementInfo extends EntityBase {

  // ------------------ Database table field definitions ------------------
  public enum Field implements DbField<DeviceReplacementInfo> {

    /**
     * The accessor returns the Optional from getPk, while the setter takes a plain Long, so
     * generic readers see an Optional wrapper rather than a Long. Marked optional because the key
     * is null until a sequence value is assigned.
     */
    DEVICE_REPLACEMENT_ID(
        "pk",
        Long.class,
        true,
        false,
        DeviceReplacementInfo::getPk,

        DeviceReplacementInfo::setPk
    ),

    /**
     * A plain string column rather than a join, so the old device id is kept even without a
     * matching DeviceInfo row.
     */
    OLD_DEVICE_ID(
        "oldDeviceId",
        String.class,
        false,
        false,
        DeviceReplacementInfo::getOldDeviceId,

        DeviceReplacementInfo::setOldDeviceId
    ),

    /**
     * REPLACEMENT_DEVICE is the only join entry; it maps the many-to-one link to the device that
     * took over.
     */
    REPLACEMENT_DEVICE(
        "replacementDevice",
        DeviceInfo.class,
        false,
        true,
        DeviceReplacementInfo::getReplacementDevice,

        DeviceReplacementInfo::setReplacementDevice
    ),

    /**
     * Declared as Map.class, but the accessor returns Optional of the map, so readers get an empty
     * Optional when no options are stored.
     */
    REPLACEMENT_OPTIONS(
        "options",
        Map.class,
        true,
        false,
        DeviceReplacementInfo::getOptions,

        DeviceReplacementInfo::setOptions
    ),

    TIME(
        "time",
        DateTime.class,
        false,
        false,
        DeviceReplacementInfo::getTime,

        DeviceReplacementInfo::setTime
    );

    private final String name;
    private final Class<?> type;
    private final Function<DeviceReplacementInfo, Object> accessor;
    private final BiConsumer<DeviceReplacementInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    @SuppressWarnings("unchecked")
    <T> Field(String name, Class<?> type,
               boolean optional, boolean isJoin,
               Function<DeviceReplacementInfo, Object> accessor,
               BiConsumer<DeviceReplacementInfo, T> setter) {

      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;

      this.accessor = accessor;
      // This erased cast lets typed setters be stored as Object consumers; a wrongly typed value
      // fails with ClassCastException only when the setter runs.
      this.setter = (BiConsumer<DeviceReplacementInfo, Object>) setter;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Class<?> getType() {
      return type;
    }

    @Override
    public boolean isOptional() {
      return optional;
    }

    @Override
    public boolean isJoin() {
      return isJoin;
    }

    @Override
    public Class<DeviceReplacementInfo> getEntityClass() {
      return DeviceReplacementInfo.class;
    }

    public Function<DeviceReplacementInfo, Object> getAccessor() {
      return accessor;
    }

    @Override
    public BiConsumer<DeviceReplacementInfo, Object> getSetter() {
      return setter;
    }
  }

  // ------------------ Persistence properties ------------------
  @Id
  @SequenceGenerator(
      name = "device_replacement_device_replacement_id_seq",
      sequenceName = "device_replacement_device_replacement_id_seq",
      allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE,
      generator = "device_replacement_device_replacement_id_seq")
  @Column(name = "device_replacement_id")
  private Long pk;

  /**
   * Stored as a bare id, so no foreign key ties it to an existing device row.
   */
  @Column(name = "old_device_id")
  private String oldDeviceId;

  /**
   * Fetched eagerly through the device_id foreign key together with the replacement row.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "device_id")
  @ManyToOne(fetch = FetchType.EAGER)
  private DeviceInfo replacementDevice;

  /**
   * FlatMapConverter stores the whole string map in the single replacement_options column.
   */
  @Column(name = "replacement_options")
  @Convert(converter = FlatMapConverter.class)
  private Map<String, String> options;

  /**
   * DateTimeConverter handles the Joda DateTime value, stored in a column with the default name
   * time.
   */
  @Convert(converter = DateTimeConverter.class)
  private DateTime time;

  // ------------------ Ctors ------------------
  protected DeviceReplacementInfo() {
    // Required by JPA
  }

  public DeviceReplacementInfo(Long pk,
                               String oldDeviceId,
                               DeviceInfo replacementDevice,
                               Map<String, String> options,
                               DateTime time) {

    // pk and options are accepted as null; only oldDeviceId, replacementDevice and time are
    // checked and throw NullPointerException when missing.
    this.pk = pk;

    Preconditions.checkNotNull(oldDeviceId, "oldDeviceId (String) is a required field");
    this.oldDeviceId = oldDeviceId;

    Preconditions.checkNotNull(replacementDevice,
        "replacementDevice (DeviceInfo) is a required field");
    this.replacementDevice = replacementDevice;

    this.options = options;

    Preconditions.checkNotNull(time, "time (DateTime) is a required field");
    this.time = time;
  }

  // ------------------ Property accessors ------------------
  @SuppressWarnings("squid:S1172")
  public Optional<Long> getPk() {
    // A null key, as on an entity not yet given a sequence value, comes back as Optional.empty().
    return Optional.ofNullable(pk);
  }

  public String getOldDeviceId() {
    return oldDeviceId;
  }

  public DeviceInfo getReplacementDevice() {
    return replacementDevice;
  }

  public Optional<Map<String, String>> getOptions() {
    return Optional.ofNullable(options);
  }

  public DateTime getTime() {
    return time;
  }

  // ------------------ Property mutators ------------------
  public DeviceReplacementInfo setPk(Long pk) {
    // Records the change against the old key before overwriting it; returning this allows chained
    // calls.
    modified(this.pk, pk, Field.DEVICE_REPLACEMENT_ID);
    this.pk = pk;
    return this;
  }

  public DeviceReplacementInfo setOldDeviceId(String oldDeviceId) {
    modified(this.oldDeviceId, oldDeviceId, Field.OLD_DEVICE_ID);
    this.oldDeviceId = oldDeviceId;
    return this;
  }

  public DeviceReplacementInfo setReplacementDevice(DeviceInfo replacementDevice) {
    modified(this.replacementDevice, replacementDevice, Field.REPLACEMENT_DEVICE);
    this.replacementDevice = replacementDevice;
    return this;
  }

  public DeviceReplacementInfo setOptions(Map<String, String> options) {
    modified(this.options, options, Field.REPLACEMENT_OPTIONS);
    this.options = options;
    return this;
  }

  public DeviceReplacementInfo setTime(DateTime time) {
    modified(this.time, time, Field.TIME);
    this.time = time;
    return this;
  }

  // ------------------ Builder ------------------
  public static class Builder {
    /**
     * pk defaults to null, so a built entity starts without a key.
     */
    private Long pk;
    private String oldDeviceId;
    private DeviceInfo replacementDevice;
    private Map<String, String> options;
    /**
     * time is captured when the Builder is constructed, not when build() runs, so a builder kept
     * around produces an older timestamp.
     */
    private DateTime time = DateTime.now();

    public Builder() {
    }

    public Builder(DeviceReplacementInfo original) {
      // Unwraps the Optionals back to nulls and keeps the same pk, so building from a copy yields
      // an entity with the original key.
      pk = original.getPk().orElse(null);
      oldDeviceId = original.getOldDeviceId();
      replacementDevice = original.getReplacementDevice();
      options = original.getOptions().orElse(null);
      time = original.getTime();
    }

    public Builder pk(
        Long pk) {
      this.pk = pk;
      return this;
    }

    public Builder oldDeviceId(
        String oldDeviceId) {
      this.oldDeviceId = oldDeviceId;
      return this;
    }

    public Builder replacementDevice(
        DeviceInfo replacementDevice) {
      this.replacementDevice = replacementDevice;
      return this;
    }

    public Builder options(
        Map<String, String> options) {
      this.options = options;
      return this;
    }

    public Builder time(
        DateTime time) {
      this.time = time;
      return this;
    }

    public DeviceReplacementInfo build() {
      // Goes through the validating constructor, so a builder missing oldDeviceId or
      // replacementDevice throws NullPointerException here.
      return new DeviceReplacementInfo(pk, oldDeviceId, replacementDevice, options, time);
    }
  }

  // ------------------ Object equivalence ------------------
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DeviceReplacementInfo)) {
      return false;
    }
    DeviceReplacementInfo that = (DeviceReplacementInfo) other;
    // replacementDevice is left out of equality and hashCode. Two entries not yet given a key
    // (both pk null) with the same old id, options and time therefore compare equal.
    return Objects.equal(this.pk, that.pk)
        && Objects.equal(this.oldDeviceId, that.oldDeviceId)
        && Objects.equal(this.options, that.options)
        && Objects.equal(this.time, that.time);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(pk, oldDeviceId, options, time);
  }

  // ------------------ To string ------------------
  @Override
  public String toString() {
    // Unlike equality, this includes replacementDevice, so printing also calls the DeviceInfo's
    // toString.
    return MoreObjects.toStringHelper(DeviceReplacementInfo.class)
        .add("pk", pk)
        .add("oldDeviceId", oldDeviceId)
        .add("replacementDevice", replacementDevice)
        .add("options", options)
        .add("time", time)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(DeviceReplacementInfo copy) {
    return new Builder(copy);
  }

  // ------------------ Other methods ------------------
  @Override
  public Operation<DeviceReplacementInfo> identity() {
    // For an entity whose pk is still null, this predicate compares the key column with null.
    return Field.DEVICE_REPLACEMENT_ID.isEqualTo(pk);
  }

  @Override
  public DeviceReplacementInfo shadow() {
    // No-ctor instance copying all properties, minus the primary key
    DeviceReplacementInfo shadow = new DeviceReplacementInfo();

    // The shadow drops the key and the device link; options is the same map reference, so changes
    // to that map show through both instances.
    shadow.pk = null;
    shadow.oldDeviceId = oldDeviceId;
    shadow.replacementDevice = null;
    shadow.options = options;
    shadow.time = time;

    return shadow;
  }

  @Override
  public DeviceReplacementInfo merge(EntityBase that) {
    // A null or wrong-typed argument fails instanceof and throws IllegalArgumentException.
    Preconditions.checkArgument(that instanceof DeviceReplacementInfo);
    return merge((DeviceReplacementInfo) that);
  }

  public DeviceReplacementInfo merge(DeviceReplacementInfo that) {
    return merge(that, EnumSet.allOf(Field.class));
  }

  public DeviceReplacementInfo merge(DeviceReplacementInfo that, Set<Field> fieldsToMerge) {
    // Cannot merge pk -- it is initialized when entity is created

    if (fieldsToMerge.contains(Field.OLD_DEVICE_ID)) {
      // Uses the setter so the merge is recorded as a modification of this entity.
      setOldDeviceId(that.oldDeviceId);
    }

    // Cannot merge replacementDevice without merging the DeviceInfo object too

    if (fieldsToMerge.contains(Field.REPLACEMENT_OPTIONS)) {
      // Assigns the other instance's map reference directly, so both entities share one map after
      // the merge.
      setOptions(that.options);
    }

    if (fieldsToMerge.contains(Field.TIME)) {
      setTime(that.time);
    }

    return this;
  }

}
