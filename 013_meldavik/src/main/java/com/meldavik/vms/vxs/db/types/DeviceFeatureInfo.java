/*
 * Maps one row of the device_feature table, which records whether a named licensable feature is
 * licensed on one device. The nested Field enum describes each persisted property by name, Java
 * type, optional and join flags, and a getter and setter pair, so generic code can read and write
 * properties without knowing this class. Each setter records the change through the inherited
 * modified(old, new, field) before assigning the value. The modified(Enum) override also flags the
 * owning device's LICENSABLE_FEATURES field, so a feature change shows up as a change to its
 * device. New instances come from the public constructor or the Builder, and both require all four
 * values to be non-null.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * JOINED inheritance keeps subclass columns in their own tables, joined to device_feature by key;
 * batch size 555 lets Hibernate load up to that many of these entities in one query.
 */
@Entity
@Table(name = "device_feature")
@BatchSize(size = 555)
@Inheritance(strategy = InheritanceType.JOINED)
@SuppressWarnings("unused") // "unused" accessors
public class DeviceFeatureInfo extends EntityWithId {

  // ------------------ Database table field definitions ------------------
  public enum Field implements DbField<DeviceFeatureInfo> {

    /**
     * Entry arguments are, in order: property name, Java type, optional flag, join flag, accessor
     * and setter; no entry here is optional.
     */
    ID(
        "id",
        String.class,
        false,
        false,
        DeviceFeatureInfo::getId,

        DeviceFeatureInfo::setId
    ),

    /**
     * DEVICE is the only entry with the join flag set, because it maps a many-to-one link to a
     * DeviceInfo row rather than a plain column.
     */
    DEVICE(
        "device",
        DeviceInfo.class,
        false,
        true,
        DeviceFeatureInfo::getDevice,

        DeviceFeatureInfo::setDevice
    ),

    /**
     * The name is the Java property name, which differs from the column name licensable_feature
     * declared on the field below.
     */
    LICENSABLE_FEATURE(
        "licensablefeature",
        String.class,
        false,
        false,
        DeviceFeatureInfo::getLicensablefeature,

        DeviceFeatureInfo::setLicensablefeature
    ),

    /**
     * The accessor is isLicensed, which returns a Boolean rather than a primitive, so a null value
     * passes through unchanged.
     */
    LICENSED(
        "licensed",
        Boolean.class,
        false,
        false,
        DeviceFeatureInfo::isLicensed,

        DeviceFeatureInfo::setLicensed
    );

    private final String name;
    private final Class<?> type;
    private final Function<DeviceFeatureInfo, Object> accessor;
    private final BiConsumer<DeviceFeatureInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    <T> Field(String name, Class<?> type,
               boolean optional, boolean isJoin,
               Function<DeviceFeatureInfo, Object> accessor,
               BiConsumer<DeviceFeatureInfo, T> setter) {

      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;

      this.accessor = accessor;
      // The generic T lets typed method references such as setDevice(DeviceInfo) be passed in.
      // After this erased cast, a value of the wrong type fails with ClassCastException only when
      // the setter is invoked.
      this.setter = (BiConsumer<DeviceFeatureInfo, Object>) setter;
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
    public Class<DeviceFeatureInfo> getEntityClass() {
      return DeviceFeatureInfo.class;
    }

    public Function<DeviceFeatureInfo, Object> getAccessor() {
      return accessor;
    }

    @Override
    public BiConsumer<DeviceFeatureInfo, Object> getSetter() {
      return setter;
    }
  }

  // ------------------ Persistence properties ------------------
  @Id
  private String id;

  /**
   * Loaded eagerly with the feature through the device_id foreign key, so getDevice never needs a
   * later lazy fetch.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "device_id")
  @ManyToOne(fetch = FetchType.EAGER)
  private DeviceInfo device;

  @Column(name = "licensable_feature")
  private String licensablefeature;

  private Boolean licensed;

  // ------------------ Ctors ------------------
  protected DeviceFeatureInfo() {
    // Required by JPA
  }

  public DeviceFeatureInfo(String id,
                           DeviceInfo device,
                           String licensablefeature,
                           Boolean licensed) {

    // Every field is mandatory here, and a null argument throws NullPointerException with the
    // given message before any later field is assigned.
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;

    Preconditions.checkNotNull(device, "device (DeviceInfo) is a required field");
    this.device = device;

    Preconditions.checkNotNull(licensablefeature, "licensablefeature (String) is a required field");
    this.licensablefeature = licensablefeature;

    Preconditions.checkNotNull(licensed, "licensed (Boolean) is a required field");
    this.licensed = licensed;
  }

  // ------------------ Property accessors ------------------
  @Override
  @SuppressWarnings("squid:S1172")
  public String getId() {
    return id;
  }

  public DeviceInfo getDevice() {
    return device;
  }

  public String getLicensablefeature() {
    return licensablefeature;
  }

  @SuppressWarnings("squid:S1126")
  public Boolean isLicensed() {
    return licensed;
  }

  // ------------------ Property mutators ------------------
  @Override
  public DeviceFeatureInfo setId(String id) {
    // The change is recorded while this.id still holds the old value, so the tracker can compare
    // old and new; returning this allows chained calls.
    modified(this.id, id, Field.ID);
    this.id = id;
    return this;
  }

  public DeviceFeatureInfo setDevice(DeviceInfo device) {
    modified(this.device, device, Field.DEVICE);
    this.device = device;
    return this;
  }

  public DeviceFeatureInfo setLicensablefeature(String licensablefeature) {
    modified(this.licensablefeature, licensablefeature, Field.LICENSABLE_FEATURE);
    this.licensablefeature = licensablefeature;
    return this;
  }

  public DeviceFeatureInfo setLicensed(Boolean licensed) {
    modified(this.licensed, licensed, Field.LICENSED);
    this.licensed = licensed;
    return this;
  }

  // ------------------ Builder ------------------
  public static class Builder {
    /**
     * Each Builder draws its own random UUID as the default id, so two builders never share a key
     * unless id() is called.
     */
    protected String id = java.util.UUID.randomUUID().toString();
    protected DeviceInfo device;
    protected String licensablefeature;
    /**
     * licensed defaults to FALSE, but device and licensablefeature have no default, so build()
     * throws NullPointerException unless both are set.
     */
    protected Boolean licensed = Boolean.FALSE;

    public Builder() {
    }

    /**
     * Copies the original's id as well, so building from a copy yields an entity with the same
     * key.
     */
    public Builder(DeviceFeatureInfo original) {
      id = original.getId();
      device = original.getDevice();
      licensablefeature = original.getLicensablefeature();
      licensed = original.isLicensed();
    }

    public Builder id(
        String id) {
      this.id = id;
      return this;
    }

    public Builder device(
        DeviceInfo device) {
      this.device = device;
      return this;
    }

    public Builder licensablefeature(
        String licensablefeature) {
      this.licensablefeature = licensablefeature;
      return this;
    }

    public Builder licensed(
        Boolean licensed) {
      this.licensed = licensed;
      return this;
    }

    public DeviceFeatureInfo build() {
      return new DeviceFeatureInfo(id, device, licensablefeature, licensed);
    }
  }

  public Builder copyBuilder() {
    return new Builder(this);
  }

  // ------------------ Object equivalence ------------------
  @Override
  public boolean equals(Object other) {
    // Equality and hashCode use id, licensablefeature and licensed only; the device link is left
    // out, so two features with equal values on different devices compare equal.
    if (this == other) {
      return true;
    }
    if (!(other instanceof DeviceFeatureInfo)) {
      return false;
    }
    DeviceFeatureInfo that = (DeviceFeatureInfo) other;
    return Objects.equal(this.id, that.id)
        && Objects.equal(this.licensablefeature, that.licensablefeature)
        && Objects.equal(this.licensed, that.licensed);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id, licensablefeature, licensed);
  }

  // ------------------ To string ------------------
  @Override
  public String toString() {
    // Leaves out device and drops null values, so a JPA-built instance whose properties have not
    // yet been loaded prints only the class name.
    return MoreObjects.toStringHelper(DeviceFeatureInfo.class)
        .add("id", id)
        .add("licensablefeature", licensablefeature)
        .add("licensed", licensed)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(DeviceFeatureInfo copy) {
    return new Builder(copy);
  }

  // ------------------ Other methods ------------------

  @Override
  public void modified(Enum field) {
    // A null device, as in a shadow or a freshly JPA-constructed instance, skips the propagation,
    // and the change is still passed to the superclass.
    if (device != null) {
      device.modified(DeviceInfo.Field.LICENSABLE_FEATURES);
    }
    super.modified(field);
  }

  @Override
  public Operation<DeviceFeatureInfo> identity() {
    // Builds a query predicate matching the row whose id equals this instance's id.
    return Field.ID.isEqualTo(id);
  }

  @Override
  public DeviceFeatureInfo shadow() {
    // No-ctor instance copying all properties, minus the primary key
    DeviceFeatureInfo shadow = new DeviceFeatureInfo();

    // Both the key and the device link are cleared, so the shadow carries only the two value
    // fields and notifies no device when modified.
    shadow.id = null;
    shadow.device = null;
    shadow.licensablefeature = licensablefeature;
    shadow.licensed = licensed;

    return shadow;
  }

  @Override
  public DeviceFeatureInfo merge(EntityBase that) {
    // A null or wrong-typed argument fails instanceof and throws IllegalArgumentException.
    Preconditions.checkArgument(that instanceof DeviceFeatureInfo);
    return merge((DeviceFeatureInfo) that);
  }

  public DeviceFeatureInfo merge(DeviceFeatureInfo that) {
    // ID and DEVICE are in this set too, but the three-argument merge ignores them.
    return merge(that, EnumSet.allOf(Field.class));
  }

  public DeviceFeatureInfo merge(DeviceFeatureInfo that, Set<Field> fieldsToMerge) {
    // Cannot merge id -- it is initialized when entity is created

    if (fieldsToMerge.contains(Field.LICENSABLE_FEATURE)) {
      // Goes through the setter rather than the field, so the merged value is recorded as a
      // modification and propagated to the device.
      setLicensablefeature(that.licensablefeature);
    }

    if (fieldsToMerge.contains(Field.LICENSED)) {
      setLicensed(that.licensed);
    }

    return this;
  }

}
