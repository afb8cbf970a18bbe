/*
 * Maps one row of license_feature: a feature granted by a parent LicenseInfo, with its provided
 * and used counts, name, version, optional expiration, status flags, checksum and hidden flag. It
 * owns the LicenseFeatureDeviceInfo links that record usage per device, in a lazy set that
 * cascades to them. The Field enum exposes each property to the generic db API. Setters and the
 * device add/remove methods report changes through modified() before they mutate anything,
 * shadow() snapshots the scalar values and the parent, and merge() copies chosen fields through
 * the setters. Builder supplies defaults, so only id, name, version and parent have to be given.
 */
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
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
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

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "license_feature")
@BatchSize(size = 555)
public class LicenseFeatureInfo extends EntityWithId {

    @Id
    @Column(name = "license_feature_id")
    @SequenceGenerator(name = "license_feature_license_feature_id_seq", sequenceName = "license_feature_license_feature_id_seq", allocationSize = 1)
    @GeneratedValue(generator = "license_feature_license_feature_id_seq", strategy = GenerationType.SEQUENCE)
    private Long licenseFeatureId;

    /**
     * Not the database key: this string id is what the EntityWithId getId/setId overrides use,
     * while licenseFeatureId is the generated primary key.
     */
    private String id;

    /**
     * The Java name count maps to the column count_provided; queries through Field use the name
     * count.
     */
    @Column(name = "count_provided")
    private Integer count;

    private Integer used;

    private String name;

    private String version;

    /**
     * Stored through DateTimeConverter, which converts the Joda DateTime to and from the database
     * column value.
     */
    @Convert(converter = DateTimeConverter.class)
    private DateTime expiration;

    private Boolean expired;

    private Boolean trashed;

    private Integer checksum;

    @JoinColumn(name = "license_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private LicenseInfo parent;

    /**
     * mappedBy = "feature" means the foreign key is written from each link's feature field, not
     * from this set, so a link added here must point at this feature to be stored against it.
     * CascadeType.ALL persists and removes links together with this feature, and orphanRemoval
     * deletes a link's row once it is taken out of the set.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "feature")
    private Set<LicenseFeatureDeviceInfo> devices;

    /**
     * Hidden features are kept but not listed to clients.
     */
    @Column(name = "hidden")
    private Boolean hidden;

    /**
     * Each constant takes the property name, Java type, nullable flag, join flag, getter and
     * setter. LICENSE_FEATURE_ID, COUNT and EXPIRATION are the nullable ones, matching the getters
     * that return Optional, and PARENT and DEVICES are the joins.
     */
    public enum Field implements DbField<LicenseFeatureInfo> {
        LICENSE_FEATURE_ID("licenseFeatureId", Long.class, true, false, LicenseFeatureInfo::getLicenseFeatureId, LicenseFeatureInfo::setLicenseFeatureId),
        ID("id", String.class, false, false, LicenseFeatureInfo::getId, LicenseFeatureInfo::setId),
        /**
         * The accessor getCount returns Optional<Integer>, so generic reads see the wrapper, not
         * the Integer; the same holds for LICENSE_FEATURE_ID and EXPIRATION.
         */
        COUNT("count", Integer.class, true, false, LicenseFeatureInfo::getCount, LicenseFeatureInfo::setCount),
        USED("used", Integer.class, false, false, LicenseFeatureInfo::getUsed, LicenseFeatureInfo::setUsed),
        NAME("name", String.class, false, false, LicenseFeatureInfo::getName, LicenseFeatureInfo::setName),
        VERSION("version", String.class, false, false, LicenseFeatureInfo::getVersion, LicenseFeatureInfo::setVersion),
        EXPIRATION("expiration", DateTime.class, true, false, LicenseFeatureInfo::getExpiration, LicenseFeatureInfo::setExpiration),
        EXPIRED("expired", Boolean.class, false, false, LicenseFeatureInfo::isExpired, LicenseFeatureInfo::setExpired),
        TRASHED("trashed", Boolean.class, false, false, LicenseFeatureInfo::isTrashed, LicenseFeatureInfo::setTrashed),
        CHECKSUM("checksum", Integer.class, false, false, LicenseFeatureInfo::getChecksum, LicenseFeatureInfo::setChecksum),
        PARENT("parent", LicenseInfo.class, false, true, LicenseFeatureInfo::getParent, LicenseFeatureInfo::setParent),
        /**
         * Set.class is the raw type, and the accessor returns the unmodifiable view, so generic
         * code can read the links but must change them through the entity's methods.
         */
        DEVICES("devices", Set.class, false, true, LicenseFeatureInfo::getDevices, null),
        HIDDEN("hidden", Boolean.class, false, false, LicenseFeatureInfo::isHidden, LicenseFeatureInfo::setHidden);

        private final String name;
        private final Class<?> type;
        private final Function<LicenseFeatureInfo, Object> accessor;
        private final BiConsumer<LicenseFeatureInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<LicenseFeatureInfo, Object> accessor, BiConsumer<LicenseFeatureInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<LicenseFeatureInfo, Object>) setter;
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
        public Class<LicenseFeatureInfo> getEntityClass() {
            return LicenseFeatureInfo.class;
        }

        @Override
        public Function<LicenseFeatureInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<LicenseFeatureInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected LicenseFeatureInfo() {
    }

    /**
     * Every argument but the optional ones (licenseFeatureId, count, expiration) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public LicenseFeatureInfo(Long licenseFeatureId, String id, Integer count, Integer used, String name, String version, DateTime expiration, Boolean expired, Boolean trashed, Integer checksum, LicenseInfo parent, Set<LicenseFeatureDeviceInfo> devices, Boolean hidden) {
        // The checks run in parameter order, so when several required values are null the
        // exception names the first one, for example id before name.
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
        Preconditions.checkNotNull(hidden, "hidden (Boolean) is a required field");
        this.hidden = hidden;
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
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<LicenseFeatureDeviceInfo> getDevices() {
        // Collections.unmodifiableSet throws NullPointerException on null, so this fails on a
        // shadow, whose devices field is null.
        return Collections.unmodifiableSet(devices);
    }

    public Boolean isHidden() {
        return hidden;
    }

    public LicenseFeatureInfo setLicenseFeatureId(Long licenseFeatureId) {
        // modified() gets the old value before it is overwritten; every setter in this class keeps
        // that order.
        modified(this.licenseFeatureId, licenseFeatureId, Field.LICENSE_FEATURE_ID);
        this.licenseFeatureId = licenseFeatureId;
        return this;
    }

    @Override
    public LicenseFeatureInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public LicenseFeatureInfo setCount(Integer count) {
        modified(this.count, count, Field.COUNT);
        this.count = count;
        return this;
    }

    public LicenseFeatureInfo setUsed(Integer used) {
        modified(this.used, used, Field.USED);
        this.used = used;
        return this;
    }

    public LicenseFeatureInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public LicenseFeatureInfo setVersion(String version) {
        modified(this.version, version, Field.VERSION);
        this.version = version;
        return this;
    }

    public LicenseFeatureInfo setExpiration(DateTime expiration) {
        modified(this.expiration, expiration, Field.EXPIRATION);
        this.expiration = expiration;
        return this;
    }

    public LicenseFeatureInfo setExpired(Boolean expired) {
        modified(this.expired, expired, Field.EXPIRED);
        this.expired = expired;
        return this;
    }

    public LicenseFeatureInfo setTrashed(Boolean trashed) {
        modified(this.trashed, trashed, Field.TRASHED);
        this.trashed = trashed;
        return this;
    }

    public LicenseFeatureInfo setChecksum(Integer checksum) {
        modified(this.checksum, checksum, Field.CHECKSUM);
        this.checksum = checksum;
        return this;
    }

    public LicenseFeatureInfo setParent(LicenseInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public LicenseFeatureInfo addDevices(LicenseFeatureDeviceInfo devices) {
        // The one-argument modified() marks DEVICES as changed without passing any values, and it
        // runs before the set is touched. Adding a link equal to one already present, by key and
        // count, leaves the set unchanged but still marks DEVICES.
        modified(Field.DEVICES);
        this.devices.add(devices);
        return this;
    }

    public LicenseFeatureInfo addDevices(Collection<LicenseFeatureDeviceInfo> devices) {
        modified(Field.DEVICES);
        // An empty collection adds nothing, yet DEVICES is still marked as modified.
        this.devices.addAll(devices);
        return this;
    }

    public LicenseFeatureInfo removeDevices(LicenseFeatureDeviceInfo devices) {
        modified(Field.DEVICES);
        // Because of orphanRemoval, the removed link's row is deleted at flush. Removing a link
        // that is not in the set changes nothing but still marks DEVICES.
        this.devices.remove(devices);
        return this;
    }

    public LicenseFeatureInfo clearDevices() {
        modified(Field.DEVICES);
        // Empties the live set in place, so every link becomes an orphan and its row is deleted at
        // flush.
        devices.clear();
        return this;
    }

    public LicenseFeatureInfo setDevices(Set<LicenseFeatureDeviceInfo> devices) {
        // Unlike the other device methods, this replaces the set reference itself and passes both
        // the old and new sets to modified(); the given set is stored without copying.
        modified(this.devices, devices, Field.DEVICES);
        this.devices = devices;
        return this;
    }

    public LicenseFeatureInfo setHidden(Boolean hidden) {
        modified(this.hidden, hidden, Field.HIDDEN);
        this.hidden = hidden;
        return this;
    }

    /**
     * Starts with used and checksum at 0, expired, trashed and hidden false, and an empty HashSet
     * of devices, so build() needs only id, name, version and parent. For example,
     * builder().id(i).name(n).version(v).parent(p).build() gives used 0, and getCount() returns an
     * empty Optional.
     */
    public static class Builder {
        private Long licenseFeatureId;
        private String id;
        private Integer count;
        private Integer used = 0;
        private String name;
        private String version;
        private DateTime expiration;
        private Boolean expired = Boolean.FALSE;
        private Boolean trashed = Boolean.FALSE;
        private Integer checksum = 0;
        private LicenseInfo parent;
        private Set<LicenseFeatureDeviceInfo> devices = new HashSet<>();
        private Boolean hidden = Boolean.FALSE;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(LicenseFeatureInfo original) {
            // Nullable values are read through their Optional getters and unwrapped back to null
            // when they are empty.
            licenseFeatureId = original.getLicenseFeatureId().orElse(null);
            id = original.id;
            count = original.getCount().orElse(null);
            used = original.used;
            name = original.name;
            version = original.version;
            expiration = original.getExpiration().orElse(null);
            expired = original.expired;
            trashed = original.trashed;
            checksum = original.checksum;
            parent = original.parent;
            // Goes through getDevices(), so copying a shadow fails here with NullPointerException;
            // the links put into the new set are the original's own instances.
            addDevices(original.getDevices());
            hidden = original.hidden;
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

        /**
         * Builder changes call no modified(); they only shape the set that build() passes on.
         */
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
            devices.clear();
            return this;
        }

        public Builder hidden(Boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public LicenseFeatureInfo build() {
            // The entity keeps this builder's own devices set, so a second build(), or a later
            // addDevices on the builder, shares that one set across entities.
            LicenseFeatureInfo built = new LicenseFeatureInfo(licenseFeatureId, id, count, used, name, version, expiration, expired, trashed, checksum, parent, devices, hidden);
            return built;
        }
    }

    /**
     * Compares the key and the column values; relations and collections are left out, so comparing never loads them.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LicenseFeatureInfo)) {
            return false;
        }
        LicenseFeatureInfo that = (LicenseFeatureInfo) other;
        // Two features that differ only in hidden, false against true, are not equal, while a
        // different parent or a different device set does not affect the result.
        return Objects.equal(licenseFeatureId, that.licenseFeatureId)
                && Objects.equal(id, that.id)
                && Objects.equal(count, that.count)
                && Objects.equal(used, that.used)
                && Objects.equal(name, that.name)
                && Objects.equal(version, that.version)
                && Objects.equal(expiration, that.expiration)
                && Objects.equal(expired, that.expired)
                && Objects.equal(trashed, that.trashed)
                && Objects.equal(checksum, that.checksum)
                && Objects.equal(hidden, that.hidden);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven values that equals compares, so equal instances always get equal
        // hashes.
        return Objects.hashCode(licenseFeatureId, id, count, used, name, version, expiration, expired, trashed, checksum, hidden);
    }

    @Override
    public String toString() {
        // parent and devices are not printed, so toString never walks into the license or loads
        // the lazy set. omitNullValues drops an unset key, count or expiration.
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
                .add("checksum", checksum)
                .add("hidden", hidden)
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
     * Identity is the database key.
     */
    @Override
    public Operation<LicenseFeatureInfo> identity() {
        // Matches on the generated key only, not on the string id.
        return Field.LICENSE_FEATURE_ID.isEqualTo(licenseFeatureId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public LicenseFeatureInfo shadow() {
        // Fields are assigned directly, so no modified() call is made and no null check runs.
        LicenseFeatureInfo shadow = new LicenseFeatureInfo();
        shadow.licenseFeatureId = licenseFeatureId;
        shadow.id = id;
        shadow.count = count;
        shadow.used = used;
        shadow.name = name;
        shadow.version = version;
        shadow.expiration = expiration;
        shadow.expired = expired;
        shadow.trashed = trashed;
        shadow.checksum = checksum;
        shadow.parent = parent;
        shadow.hidden = hidden;
        return shadow;
    }

    @Override
    public LicenseFeatureInfo merge(EntityBase that) {
        // null, or an entity of another type, fails the instanceof test and throws
        // IllegalArgumentException.
        Preconditions.checkArgument(that instanceof LicenseFeatureInfo);
        return merge((LicenseFeatureInfo) that);
    }

    public LicenseFeatureInfo merge(LicenseFeatureInfo that) {
        // Passes every Field, but LICENSE_FEATURE_ID and DEVICES have no branch in the
        // three-argument form, so eleven of the thirteen fields are copied.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public LicenseFeatureInfo merge(LicenseFeatureInfo that, Set<Field> fieldsToMerge) {
        // Each listed field is copied through its setter, null or not. For example, merging {USED}
        // from an instance with used 4 into one with used 1 calls setUsed(4) and reports that
        // change, while the other fields keep their values. Required fields are not checked again,
        // so a null id in that is copied as it is.
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.COUNT)) {
            setCount(that.count);
        }
        if (fieldsToMerge.contains(Field.USED)) {
            setUsed(that.used);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.VERSION)) {
            setVersion(that.version);
        }
        if (fieldsToMerge.contains(Field.EXPIRATION)) {
            setExpiration(that.expiration);
        }
        if (fieldsToMerge.contains(Field.EXPIRED)) {
            setExpired(that.expired);
        }
        if (fieldsToMerge.contains(Field.TRASHED)) {
            setTrashed(that.trashed);
        }
        if (fieldsToMerge.contains(Field.CHECKSUM)) {
            setChecksum(that.checksum);
        }
        if (fieldsToMerge.contains(Field.PARENT)) {
            setParent(that.parent);
        }
        if (fieldsToMerge.contains(Field.HIDDEN)) {
            setHidden(that.hidden);
        }
        return this;
    }
}
