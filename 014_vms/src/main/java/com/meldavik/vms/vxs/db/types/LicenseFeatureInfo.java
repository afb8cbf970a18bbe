package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * One row of license_feature, owned by a LicenseInfo parent and owning its device links.
 */
@Entity
@Table(name = "license_feature")
public class LicenseFeatureInfo extends EntityWithId {
@Id
@Column(name = "license_feature_id")
@SequenceGenerator(name = "license_feature_license_feature_id_seq", sequenceName = "license_feature_license_feature_id_seq", allocationSize = 1)
@GeneratedValue(generator = "license_feature_license_feature_id_seq", strategy = GenerationType.SEQUENCE)
private Long licenseFeatureId;
/**
 * id is the string identifier returned by getId(), separate from the numeric key licenseFeatureId.
 */
private String id;
/**
 * The stored column is count_provided. Count stays nullable and is exposed as an Optional.
 */
@Column(name = "count_provided")
private Integer count;
private Integer used;
private String name;
private String version;
@Convert(converter = DateTimeConverter.class)
private DateTime expiration;
private Boolean expired;
private Boolean trashed;
private Integer checksum;
@JoinColumn(name = "license_id")
@ManyToOne(fetch = FetchType.EAGER)
private LicenseInfo parent;
/**
 * Device links are loaded lazily and owned through their feature property. CascadeType.ALL with
 * orphanRemoval means a link removed from this set is deleted when the feature is saved.
 */
@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "feature")
private Set<LicenseFeatureDeviceInfo> devices;

public static enum Field implements DbField<LicenseFeatureInfo> {
LICENSE_FEATURE_ID("licenseFeatureId", Long.class, true, LicenseFeatureInfo::getLicenseFeatureId),
ID("id", String.class, false, LicenseFeatureInfo::getId),
COUNT("count", Integer.class, true, LicenseFeatureInfo::getCount),
USED("used", Integer.class, false, LicenseFeatureInfo::getUsed),
NAME("name", String.class, false, LicenseFeatureInfo::getName),
VERSION("version", String.class, false, LicenseFeatureInfo::getVersion),
EXPIRATION("expiration", DateTime.class, true, LicenseFeatureInfo::getExpiration),
EXPIRED("expired", Boolean.class, false, LicenseFeatureInfo::isExpired),
TRASHED("trashed", Boolean.class, false, LicenseFeatureInfo::isTrashed),
CHECKSUM("checksum", Integer.class, false, LicenseFeatureInfo::getChecksum),
PARENT("parent", LicenseInfo.class, false, LicenseFeatureInfo::getParent),
/**
 * DEVICES is a collection join: joinType names the element entity, and backRef names the field on
 * it that points back to this feature.
 */
DEVICES("devices", Set.class, false, LicenseFeatureInfo::getDevices, LicenseFeatureDeviceInfo.class, LicenseFeatureDeviceInfo.Field.FEATURE);

private final String name;
private final Class<?> type;
private final Function<LicenseFeatureInfo, Object> accessor;
private final boolean optional;
/**
 * joinType and backRef stay null for every constant except DEVICES, and the getters return them as
 * empty Optionals.
 */
private Class<EntityBase> joinType;
private DbField<EntityBase> backRef;

Field(String name, Class<?> type, boolean optional, Function<LicenseFeatureInfo, Object> accessor,
      Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
this.name = name;
this.type = type;
this.optional = optional;
this.accessor = accessor;
// These unchecked casts only widen the generic type so fields of any entity can be stored
// together.
this.joinType = (Class<EntityBase>) joinType;
this.backRef = (DbField<EntityBase>) backRef;
}

Field(String name, Class<?> type, boolean optional, Function<LicenseFeatureInfo, Object> accessor) {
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
public Class<LicenseFeatureInfo> getEntityClass() {
return LicenseFeatureInfo.class;
}

public Function<LicenseFeatureInfo, Object> getAccessor() {
return accessor;
}

@Override
public Optional<Class<EntityBase>> getJoinType() {
return Optional.ofNullable(joinType);
}

@Override
public Optional<DbField<EntityBase>> getBackRef() {
return Optional.ofNullable(backRef);
}
}

protected LicenseFeatureInfo() {
// no-arg constructor required by JPA
}

/**
 * licenseFeatureId, count and expiration may be null. Every other argument is required and is
 * checked in order, so the first null one throws NullPointerException. The devices set is kept as
 * given, not copied.
 */
public LicenseFeatureInfo(Long licenseFeatureId, String id, Integer count, Integer used, String name,
                          String version, DateTime expiration, Boolean expired, Boolean trashed, Integer checksum,
                          LicenseInfo parent, Set<LicenseFeatureDeviceInfo> devices) {

this.licenseFeatureId = licenseFeatureId;
Preconditions.checkNotNull(id, "id (String) is a required field");
this.id = id;
this.count = count;
Preconditions.checkNotNull(used, "used (Integer) is a required field");
this.used = used;
Preconditions.checkNotNull(name, "name (String) is a required field");
this.name = name;
Preconditions.checkNotNull(version, "version (String) is a required field");
this.version = version;
this.expiration = expiration;
Preconditions.checkNotNull(expired, "expired (Boolean) is a required field");
this.expired = expired;
Preconditions.checkNotNull(trashed, "trashed (Boolean) is a required field");
this.trashed = trashed;
Preconditions.checkNotNull(checksum, "checksum (Integer) is a required field");
this.checksum = checksum;
Preconditions.checkNotNull(parent, "parent (LicenseInfo) is a required field");
this.parent = parent;
Preconditions.checkNotNull(devices, "devices (Set<LicenseFeatureDeviceInfo>) is a required field");
this.devices = devices;
}

public Optional<Long> getLicenseFeatureId() {
return Optional.ofNullable(licenseFeatureId);
}

@Override
public String getId() {
return id;
}

public Optional<Integer> getCount() {
return Optional.ofNullable(count);
}

public Integer getUsed() {
return used;
}

public String getName() {
return name;
}

public String getVersion() {
return version;
}

public Optional<DateTime> getExpiration() {
return Optional.ofNullable(expiration);
}

public Boolean isExpired() {
return expired;
}

public Boolean isTrashed() {
return trashed;
}

public Integer getChecksum() {
return checksum;
}

public LicenseInfo getParent() {
return parent;
}

/**
 * The returned view is read-only, so callers must change links through addDevices, removeDevices
 * and clearDevices. Those methods update the set that JPA tracks.
 */
public Set<LicenseFeatureDeviceInfo> getDevices() {
return Collections.unmodifiableSet(devices);
}

public LicenseFeatureInfo setLicenseFeatureId(Long licenseFeatureId) {
this.licenseFeatureId = licenseFeatureId;
return this;
}

public LicenseFeatureInfo setId(String id) {
this.id = id;
return this;
}

public LicenseFeatureInfo setCount(Integer count) {
this.count = count;
return this;
}

public LicenseFeatureInfo setUsed(Integer used) {
this.used = used;
return this;
}

public LicenseFeatureInfo setName(String name) {
this.name = name;
return this;
}

public LicenseFeatureInfo setVersion(String version) {
this.version = version;
return this;
}

public LicenseFeatureInfo setExpiration(DateTime expiration) {
this.expiration = expiration;
return this;
}

public LicenseFeatureInfo setExpired(Boolean expired) {
this.expired = expired;
return this;
}

public LicenseFeatureInfo setTrashed(Boolean trashed) {
this.trashed = trashed;
return this;
}

public LicenseFeatureInfo setChecksum(Integer checksum) {
this.checksum = checksum;
return this;
}

public LicenseFeatureInfo setParent(LicenseInfo parent) {
this.parent = parent;
return this;
}

/**
 * Adding a link here does not set that link's feature. The link must already point to this
 * feature, because the mapping is owned by the feature property on the link.
 */
public LicenseFeatureInfo addDevices(LicenseFeatureDeviceInfo devices) {
this.devices.add(devices);
return this;
}

public LicenseFeatureInfo addDevices(Collection<LicenseFeatureDeviceInfo> devices) {
this.devices.addAll(devices);
return this;
}

/**
 * With orphanRemoval, removing a link from this set deletes its row on the next flush.
 */
public LicenseFeatureInfo removeDevices(LicenseFeatureDeviceInfo devices) {
this.devices.remove(devices);
return this;
}

public LicenseFeatureInfo clearDevices() {
this.devices.clear();
return this;
}

public static class Builder {

private Long licenseFeatureId;
private String id;
private Integer count;
/**
 * Defaults let a new feature be built by setting only id, name, version and parent: used 0, both
 * flags false, checksum 0, and an empty device set.
 */
private Integer used = 0;
private String name;
private String version;
private DateTime expiration;
private Boolean expired = Boolean.FALSE;
private Boolean trashed = Boolean.FALSE;
private Integer checksum = 0;
private LicenseInfo parent;
private Set<LicenseFeatureDeviceInfo> devices = new HashSet<>();

public Builder() {

}

/**
 * The copy gets its own device set holding the same link objects, so adding or removing links on
 * the copy leaves the original's set unchanged.
 */
public Builder(LicenseFeatureInfo original) {
this.licenseFeatureId = original.getLicenseFeatureId().orElse(null);
this.id = original.getId();
this.count = original.getCount().orElse(null);
this.used = original.getUsed();
this.name = original.getName();
this.version = original.getVersion();
this.expiration = original.getExpiration().orElse(null);
this.expired = original.isExpired();
this.trashed = original.isTrashed();
this.checksum = original.getChecksum();
this.parent = original.getParent();
this.addDevices(original.getDevices());
}

public Builder licenseFeatureId(Long licenseFeatureId) {
this.licenseFeatureId = licenseFeatureId;
return this;
}

public Builder id(String id) {
this.id = id;
return this;
}

public Builder count(Integer count) {
this.count = count;
return this;
}

public Builder used(Integer used) {
this.used = used;
return this;
}

public Builder name(String name) {
this.name = name;
return this;
}

public Builder version(String version) {
this.version = version;
return this;
}

public Builder expiration(DateTime expiration) {
this.expiration = expiration;
return this;
}

public Builder expired(Boolean expired) {
this.expired = expired;
return this;
}

public Builder trashed(Boolean trashed) {
this.trashed = trashed;
return this;
}

public Builder checksum(Integer checksum) {
this.checksum = checksum;
return this;
}

public Builder parent(LicenseInfo parent) {
this.parent = parent;
return this;
}

public Builder addDevices(LicenseFeatureDeviceInfo devices) {
this.devices.add(devices);
return this;
}

public Builder addDevices(Collection<LicenseFeatureDeviceInfo> devices) {
this.devices.addAll(devices);
return this;
}

public Builder removeDevices(LicenseFeatureDeviceInfo devices) {
this.devices.remove(devices);
return this;
}

public Builder clearDevices() {
this.devices.clear();
return this;
}

/**
 * The builder's set itself is passed to the entity, so building twice from one Builder gives two
 * entities that share one device set.
 */
public LicenseFeatureInfo build() {
return new LicenseFeatureInfo(licenseFeatureId, id, count, used, name, version, expiration, expired, trashed, checksum, parent, devices);
}

}

/**
 * parent and devices are left out of equality, which avoids loading the lazy device set and
 * walking back into the links.
 */
@Override
public boolean equals(Object other) {
if (this == other) {
return true;
} else if (!(other instanceof LicenseFeatureInfo)) {
return false;
} else {
LicenseFeatureInfo that = (LicenseFeatureInfo) other;
return (Objects.equal(this.licenseFeatureId, that.licenseFeatureId))
&& (Objects.equal(this.id, that.id))
&& (Objects.equal(this.count, that.count))
&& (Objects.equal(this.used, that.used))
&& (Objects.equal(this.name, that.name))
&& (Objects.equal(this.version, that.version))
&& (Objects.equal(this.expiration, that.expiration))
&& (Objects.equal(this.expired, that.expired))
&& (Objects.equal(this.trashed, that.trashed))
&& (Objects.equal(this.checksum, that.checksum));
}
}

@Override
public int hashCode() {
return Objects.hashCode(licenseFeatureId, id, count, used, name, version, expiration, expired, trashed, checksum);
}

/**
 * devices is left out of the text so printing does not load the lazy set. checksum is also not
 * shown.
 */
@Override
public String toString() {
return MoreObjects.toStringHelper(LicenseFeatureInfo.class)
.add("licenseFeatureId", licenseFeatureId)
.add("id", id)
.add("count", count)
.add("used", used)
.add("name", name)
.add("version", version)
.add("expiration", expiration)
.add("expired", expired)
.add("trashed", trashed)
.add("parent", parent)
.omitNullValues()
.toString();
}

public static Builder builder() {
return new Builder();
}

public static Builder builder(LicenseFeatureInfo copy) {
return new Builder(copy);
}

/**
 * Matches on licenseFeatureId alone, not on the string id.
 */
@Override
public Operation<LicenseFeatureInfo> identity() {
return Field.LICENSE_FEATURE_ID.isEqualTo(licenseFeatureId);
}
}
