package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * One row of license_feature_device, linking a device to a license feature with the number of
 * units that device uses.
 */
@Entity
@Table(name = "license_feature_device")
public class LicenseFeatureDeviceInfo extends EntityBase {
/**
 * Ids come from the named database sequence one at a time (allocationSize 1), so pk stays null
 * until the entity is persisted.
 */
@Id
@Column(name = "license_feature_device_id")
@SequenceGenerator(name = "license_feature_device_license_feature_device_id_seq", sequenceName = "license_feature_device_license_feature_device_id_seq", allocationSize = 1)
@GeneratedValue(generator = "license_feature_device_license_feature_device_id_seq", strategy = GenerationType.SEQUENCE)
private Long pk;
@JoinColumn(name = "device_id")
@ManyToOne(fetch = FetchType.EAGER)
private DeviceInfo device;
@JoinColumn(name = "license_feature_id")
@ManyToOne(fetch = FetchType.EAGER)
private LicenseFeatureInfo feature;
@Column(name = "count_used")
private Integer countUsed;

/**
 * Field names match the Java properties, not the column names. LICENSE_FEATURE_DEVICE_ID is the
 * only optional one, because it is unset before insert.
 */
public static enum Field implements DbField<LicenseFeatureDeviceInfo> {
LICENSE_FEATURE_DEVICE_ID("pk", Long.class, true, LicenseFeatureDeviceInfo::getPk),
DEVICE("device", DeviceInfo.class, false, LicenseFeatureDeviceInfo::getDevice),
FEATURE("feature", LicenseFeatureInfo.class, false, LicenseFeatureDeviceInfo::getFeature),
COUNT_USED("countUsed", Integer.class, false, LicenseFeatureDeviceInfo::getCountUsed);

private final String name;
private final Class<?> type;
private final Function<LicenseFeatureDeviceInfo, Object> accessor;
private final boolean optional;

Field(String name, Class<?> type, boolean optional, Function<LicenseFeatureDeviceInfo, Object> accessor) {
this.name = name;
this.type = type;
this.optional = optional;
this.accessor = accessor;
}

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
public Class<LicenseFeatureDeviceInfo> getEntityClass() {
return LicenseFeatureDeviceInfo.class;
}

public Function<LicenseFeatureDeviceInfo, Object> getAccessor() {
return accessor;
}
}

protected LicenseFeatureDeviceInfo() {
// no-arg constructor required by JPA
}

/**
 * pk may be null for a new row, but device, feature and countUsed must not be. A null one throws
 * NullPointerException after any earlier fields have been assigned.
 */
public LicenseFeatureDeviceInfo(Long pk, DeviceInfo device, LicenseFeatureInfo feature, Integer countUsed) {

this.pk = pk;
Preconditions.checkNotNull(device, "device (DeviceInfo) is a required field");
this.device = device;
Preconditions.checkNotNull(feature, "feature (LicenseFeatureInfo) is a required field");
this.feature = feature;
Preconditions.checkNotNull(countUsed, "countUsed (Integer) is a required field");
this.countUsed = countUsed;
}

public Optional<Long> getPk() {
return Optional.ofNullable(pk);
}

public DeviceInfo getDevice() {
return device;
}

public LicenseFeatureInfo getFeature() {
return feature;
}

public Integer getCountUsed() {
return countUsed;
}

/**
 * Setters skip the constructor's null checks, so a required field can still be cleared here.
 */
public LicenseFeatureDeviceInfo setPk(Long pk) {
this.pk = pk;
return this;
}

public LicenseFeatureDeviceInfo setDevice(DeviceInfo device) {
this.device = device;
return this;
}

public LicenseFeatureDeviceInfo setFeature(LicenseFeatureInfo feature) {
this.feature = feature;
return this;
}

public LicenseFeatureDeviceInfo setCountUsed(Integer countUsed) {
this.countUsed = countUsed;
return this;
}

public static class Builder {

private Long pk;
private DeviceInfo device;
private LicenseFeatureInfo feature;
private Integer countUsed;

public Builder() {

}

public Builder(LicenseFeatureDeviceInfo original) {
this.pk = original.getPk().orElse(null);
this.device = original.getDevice();
this.feature = original.getFeature();
this.countUsed = original.getCountUsed();
}

public Builder pk(Long pk) {
this.pk = pk;
return this;
}

public Builder device(DeviceInfo device) {
this.device = device;
return this;
}

public Builder feature(LicenseFeatureInfo feature) {
this.feature = feature;
return this;
}

public Builder countUsed(Integer countUsed) {
this.countUsed = countUsed;
return this;
}

/**
 * Throws NullPointerException unless device, feature and countUsed were set, since this Builder
 * has no defaults.
 */
public LicenseFeatureDeviceInfo build() {
return new LicenseFeatureDeviceInfo(pk, device, feature, countUsed);
}

}

/**
 * feature is left out of equality, so two links that differ only in feature compare equal;
 * hashCode uses the same fields to stay consistent.
 */
@Override
public boolean equals(Object other) {
if (this == other) {
return true;
} else if (!(other instanceof LicenseFeatureDeviceInfo)) {
return false;
} else {
LicenseFeatureDeviceInfo that = (LicenseFeatureDeviceInfo) other;
return (Objects.equal(this.pk, that.pk))
&& (Objects.equal(this.device, that.device))
&& (Objects.equal(this.countUsed, that.countUsed));
}
}

@Override
public int hashCode() {
return Objects.hashCode(pk, device, countUsed);
}

@Override
public String toString() {
return MoreObjects.toStringHelper(LicenseFeatureDeviceInfo.class)
.add("pk", pk)
.add("device", device)
.add("feature", feature)
.add("countUsed", countUsed)
.omitNullValues()
.toString();
}

public static Builder builder() {
return new Builder();
}

public static Builder builder(LicenseFeatureDeviceInfo copy) {
return new Builder(copy);
}

/**
 * Matches on pk alone. An unsaved instance yields a match on a null key.
 */
@Override
public Operation<LicenseFeatureDeviceInfo> identity() {
return Field.LICENSE_FEATURE_DEVICE_ID.isEqualTo(pk);
}
}
