/*
 * Maps one row of license_feature_device, recording how many units of a license feature a device
 * uses, with eager links to that device and that feature. The Field enum describes each persisted
 * property to the generic db API: its name, type, nullable and join flags, and its getter and
 * setter. Setters report each change to EntityBase through modified() before they assign, shadow()
 * takes a snapshot of the current values, and merge() copies chosen fields from another instance
 * through those setters. Builder gathers values, and its build() goes through the checking
 * constructor.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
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

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "license_feature_device")
@BatchSize(size = 555)
public class LicenseFeatureDeviceInfo extends EntityBase {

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
     * Each constant takes, in order, the property name, its Java type, whether it may be null,
     * whether it is a relation, the getter and the setter. DEVICE and FEATURE are the joins, and
     * only the key is nullable.
     */
    public enum Field implements DbField<LicenseFeatureDeviceInfo> {
        /**
         * The accessor is getPk, which wraps the value in an Optional, so generic reads of this
         * field see Optional<Long> rather than Long.
         */
        LICENSE_FEATURE_DEVICE_ID("pk", Long.class, true, false, LicenseFeatureDeviceInfo::getPk, LicenseFeatureDeviceInfo::setPk),
        DEVICE("device", DeviceInfo.class, false, true, LicenseFeatureDeviceInfo::getDevice, LicenseFeatureDeviceInfo::setDevice),
        FEATURE("feature", LicenseFeatureInfo.class, false, true, LicenseFeatureDeviceInfo::getFeature, LicenseFeatureDeviceInfo::setFeature),
        COUNT_USED("countUsed", Integer.class, false, false, LicenseFeatureDeviceInfo::getCountUsed, LicenseFeatureDeviceInfo::setCountUsed);

        /**
         * This is the Java property name, not the column name: COUNT_USED is countUsed, while its
         * column is count_used.
         */
        private final String name;
        private final Class<?> type;
        private final Function<LicenseFeatureDeviceInfo, Object> accessor;
        private final BiConsumer<LicenseFeatureDeviceInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<LicenseFeatureDeviceInfo, Object> accessor, BiConsumer<LicenseFeatureDeviceInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<LicenseFeatureDeviceInfo, Object>) setter;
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
        public Class<LicenseFeatureDeviceInfo> getEntityClass() {
            return LicenseFeatureDeviceInfo.class;
        }

        @Override
        public Function<LicenseFeatureDeviceInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<LicenseFeatureDeviceInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected LicenseFeatureDeviceInfo() {
    }

    /**
     * Every argument but the optional ones (pk) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public LicenseFeatureDeviceInfo(Long pk, DeviceInfo device, LicenseFeatureInfo feature, Integer countUsed) {
        // pk may stay null for a new row; the sequence generator fills it in when the row is
        // persisted.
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

    public LicenseFeatureDeviceInfo setPk(Long pk) {
        // modified() is handed the old value before the assignment overwrites it; in the reverse
        // order it would receive the new value as both old and new.
        modified(this.pk, pk, Field.LICENSE_FEATURE_DEVICE_ID);
        this.pk = pk;
        return this;
    }

    public LicenseFeatureDeviceInfo setDevice(DeviceInfo device) {
        modified(this.device, device, Field.DEVICE);
        this.device = device;
        return this;
    }

    public LicenseFeatureDeviceInfo setFeature(LicenseFeatureInfo feature) {
        modified(this.feature, feature, Field.FEATURE);
        this.feature = feature;
        return this;
    }

    public LicenseFeatureDeviceInfo setCountUsed(Integer countUsed) {
        modified(this.countUsed, countUsed, Field.COUNT_USED);
        this.countUsed = countUsed;
        return this;
    }

    /**
     * Has no defaults: device, feature and countUsed must each be set before build(), while pk may
     * be left null for a row not yet saved.
     */
    public static class Builder {
        private Long pk;
        private DeviceInfo device;
        private LicenseFeatureInfo feature;
        private Integer countUsed;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(LicenseFeatureDeviceInfo original) {
            // getPk() unwraps to null when the original has no key yet, so a copy of an unsaved
            // entity stays unsaved.
            pk = original.getPk().orElse(null);
            device = original.device;
            feature = original.feature;
            countUsed = original.countUsed;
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
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public LicenseFeatureDeviceInfo build() {
            LicenseFeatureDeviceInfo built = new LicenseFeatureDeviceInfo(pk, device, feature, countUsed);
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
        if (!(other instanceof LicenseFeatureDeviceInfo)) {
            return false;
        }
        LicenseFeatureDeviceInfo that = (LicenseFeatureDeviceInfo) other;
        return Objects.equal(pk, that.pk)
                && Objects.equal(countUsed, that.countUsed);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so instances that are equal always hash
        // alike.
        return Objects.hashCode(pk, countUsed);
    }

    @Override
    public String toString() {
        // omitNullValues drops a null pk, so an unsaved link prints only its count, for example
        // LicenseFeatureDeviceInfo{countUsed=2}.
        return MoreObjects.toStringHelper(LicenseFeatureDeviceInfo.class)
                .add("pk", pk)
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
     * Identity is the database key.
     */
    @Override
    public Operation<LicenseFeatureDeviceInfo> identity() {
        // Builds a query operation on the key field from the current pk, so the row is matched by
        // its key alone.
        return Field.LICENSE_FEATURE_DEVICE_ID.isEqualTo(pk);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public LicenseFeatureDeviceInfo shadow() {
        // Goes through the protected constructor, so no null checks run. Fields are assigned
        // directly, bypassing modified(), so taking a shadow records no changes.
        LicenseFeatureDeviceInfo shadow = new LicenseFeatureDeviceInfo();
        shadow.pk = pk;
        shadow.device = device;
        shadow.feature = feature;
        shadow.countUsed = countUsed;
        return shadow;
    }

    @Override
    public LicenseFeatureDeviceInfo merge(EntityBase that) {
        // Throws IllegalArgumentException for null or for any other entity type, since neither
        // passes the instanceof test.
        Preconditions.checkArgument(that instanceof LicenseFeatureDeviceInfo);
        return merge((LicenseFeatureDeviceInfo) that);
    }

    public LicenseFeatureDeviceInfo merge(LicenseFeatureDeviceInfo that) {
        // In practice this merges device, feature and countUsed, the three fields that the
        // three-argument form handles.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public LicenseFeatureDeviceInfo merge(LicenseFeatureDeviceInfo that, Set<Field> fieldsToMerge) {
        // Each field is copied through its setter. For example, merging only {COUNT_USED} from an
        // instance with 5 into one with 3 calls setCountUsed(5), which reports the change from 3
        // to 5, while device and feature stay as they are. Null values are copied as they are,
        // with no required-field check.
        if (fieldsToMerge.contains(Field.DEVICE)) {
            setDevice(that.device);
        }
        if (fieldsToMerge.contains(Field.FEATURE)) {
            setFeature(that.feature);
        }
        if (fieldsToMerge.contains(Field.COUNT_USED)) {
            setCountUsed(that.countUsed);
        }
        return this;
    }
}
