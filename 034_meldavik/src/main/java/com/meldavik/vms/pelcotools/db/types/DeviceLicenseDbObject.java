package com.meldavik.vms.pelcotools.db.types;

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
 * Stored in table device_license. With JOINED inheritance, any subclass keeps its own columns in a
 * separate table that is joined to this one on the key.
 */
@Entity
@Table(name = "device_license")
@BatchSize(size = 555)
@Inheritance(strategy = InheritanceType.JOINED)
public class DeviceLicenseDbObject extends EntityWithId {
    /**
     * Each constant ties a property name to its Java type, an optional flag, a join flag and the
     * getter and setter, so generic code can read and write fields through the enum. The optional
     * flags here are all false, matching the null checks in the full constructor.
     */
    public enum Field implements DbField<DeviceLicenseDbObject> {
        ID("id", String.class, false, false, DeviceLicenseDbObject::getId, DeviceLicenseDbObject::setId),
        /**
         * DEVICE is the only join field. equals, hashCode, toString, shadow and merge all skip it.
         */
        DEVICE("device", DeviceDbObject.class, false, true, DeviceLicenseDbObject::getDevice, DeviceLicenseDbObject::setDevice),
        LICENSABLE_FEATURE("licensablefeature", String.class, false, false, DeviceLicenseDbObject::getLicensablefeature, DeviceLicenseDbObject::setLicensablefeature),
        LICENSED("licensed", Boolean.class, false, false, DeviceLicenseDbObject::isLicensed, DeviceLicenseDbObject::setLicensed),
        ;

        private final String name;
        private final Class<?> type;
        private final Function<DeviceLicenseDbObject, Object> accessor;
        @SuppressWarnings("unchecked")
        private final BiConsumer<DeviceLicenseDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The setter parameter takes a wildcard so method references with any value type fit. It
         * is stored as taking Object, so a setter that is passed a value of the wrong type fails
         * with ClassCastException when it is called.
         */
        <V> Field(final String name, final Class<?> type, final boolean optional, final boolean isJoin,
            final Function<DeviceLicenseDbObject, Object> accessor, final BiConsumer<DeviceLicenseDbObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // We've just created a valid lambda. Trust us, this is safe.
            this.setter = (BiConsumer<DeviceLicenseDbObject, Object>) setter;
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
        public Class<DeviceLicenseDbObject> getEntityClass() {
            return DeviceLicenseDbObject.class;
        }

        @Override
        public Function<DeviceLicenseDbObject, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<DeviceLicenseDbObject, Object> getSetter() {
            return setter;
        }
    }

    @Id
    private String id;
    /**
     * An eager fetch means loading a license also loads its device in the same operation.
     */
    @BatchSize(size = 555)
    @JoinColumn (name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceDbObject device;
    @Column (name = "licensable_feature")
    private String licensablefeature;
    private Boolean licensed;

    // Persistent classes must have a default constructor.
    protected DeviceLicenseDbObject() {
    }

    // Constructor accepting all of the fields in the object.
    // The Builder's build() method calls this.
    public DeviceLicenseDbObject(String id, DeviceDbObject device, String licensablefeature, Boolean licensed) {
        // All four values are required, so build() throws NullPointerException unless the Builder
        // has a device and a licensablefeature. The Builder gives neither a default.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(device, "device (DeviceDbObject) is a required field");
        this.device = device;
        Preconditions.checkNotNull(licensablefeature, "licensablefeature (String) is a required field");
        this.licensablefeature = licensablefeature;
        Preconditions.checkNotNull(licensed, "licensed (Boolean) is a required field");
        this.licensed = licensed;
    }

    // Use getters to access private properties.
    @Override
    public String getId() {
        return id;
    }
    public DeviceDbObject getDevice() {
        return device;
    }
    public String getLicensablefeature() {
        return licensablefeature;
    }
    /**
     * This returns the boxed value, which can be null after setLicensed(null) or on an instance
     * made by the no-argument constructor. Unboxing it directly can throw.
     */
    public Boolean isLicensed() {
        return licensed;
    }

    // For modifiable properties, add "setters" here. These only set the property and the return value.
    // Notify the framework that a field was modified as the first step.
    // It is allowable to call the setter with the same value that the object already has.
    @Override
    public DeviceLicenseDbObject setId(String id) {
        // The change is reported before the assignment, so the old value is still in the field
        // when modified sees it.
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }
    public DeviceLicenseDbObject setDevice(DeviceDbObject device) {
        modified(this.device, device, Field.DEVICE);
        this.device = device;
        return this;
    }
    public DeviceLicenseDbObject setLicensablefeature(String licensablefeature) {
        modified(this.licensablefeature, licensablefeature, Field.LICENSABLE_FEATURE);
        this.licensablefeature = licensablefeature;
        return this;
    }
    public DeviceLicenseDbObject setLicensed(Boolean licensed) {
        modified(this.licensed, licensed, Field.LICENSED);
        this.licensed = licensed;
        return this;
    }

    // All objects should have a Builder to provide a way to create new objects of this type.
    // All Builders have a default constructor that sets all fields to defaults,
    // and a constructor that makes a copy of another object of the same type with all fields unchanged.
    public static class Builder {
        protected String id;
        protected DeviceDbObject device;
        protected String licensablefeature;
        protected Boolean licensed;

        {
            // The instance initializer runs before both Builder constructors. A new Builder gets a
            // fresh random UUID and licensed set to false. The copy constructor then overwrites
            // both with the original's values.
            id = UUID.randomUUID().toString();
            licensed = Boolean.FALSE;
        }

        public Builder() {
        }

        public Builder(DeviceLicenseDbObject original) {
            id = original.getId();
            // The copy shares the original's DeviceDbObject reference; the device itself is not
            // copied.
            device = original.getDevice();
            licensablefeature = original.getLicensablefeature();
            licensed = original.isLicensed();
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }
        public Builder device(DeviceDbObject device) {
            this.device = device;
            return this;
        }
        public Builder licensablefeature(String licensablefeature) {
            this.licensablefeature = licensablefeature;
            return this;
        }
        public Builder licensed(Boolean licensed) {
            this.licensed = licensed;
            return this;
        }

        public DeviceLicenseDbObject build() {
            return new DeviceLicenseDbObject(id, device, licensablefeature, licensed);
        }
    }

    // Returns a Builder initialized from this object.
    public Builder copyBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // This uses instanceof rather than a class comparison, so an instance of a subclass can be
        // equal to an instance of this class.
        if (!(other instanceof DeviceLicenseDbObject)) {
            return false;
        }
        DeviceLicenseDbObject that = (DeviceLicenseDbObject) other;

        // Compare the fields with Objects.equal; the device join is not compared.
        return Objects.equal(this.id, that.id) &&
            Objects.equal(this.licensablefeature, that.licensablefeature) &&
            Objects.equal(this.licensed, that.licensed);
    }

    // And make a matching hash code
    @Override
    public int hashCode() {
        return Objects.hashCode(id, licensablefeature, licensed);
    }

    // Produce a toString() listing the non-null fields.
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DeviceLicenseDbObject.class)
            .add("id", id)
            .add("licensablefeature", licensablefeature)
            .add("licensed", licensed)
            .omitNullValues()
            .toString();
    }

    // Add two static methods to create a Builder: get a default Builder, and get a copying Builder
    public static Builder builder() {
        return new Builder();
    }
    public static Builder builder(DeviceLicenseDbObject copy) {
        return new Builder(copy);
    }

    // For entities with a join field, tell that object it was modified too.
    @Override
    public void modified(Enum field) {
        // A change to a license is also reported to its owning device as a change to
        // DeviceDbObject.Field.LICENSES. When there is no device, only this object is marked.
        if (device != null) {
            device.modified(DeviceDbObject.Field.LICENSES);
        }
        super.modified(field);
    }

    // Create an Operation that can find or filter on the identity of this object.
    // Applications should use this rather than Field.ID.isEqualTo(getId()).
    public Operation<DeviceLicenseDbObject> identity() {
        // The raw cast turns the field-typed operation into one typed for this entity. It matches
        // only rows whose id equals this id.
        return (Operation) Field.ID.isEqualTo(id);
    }

    // Create a copy of this object that can be inserted or updated in the database or elsewhere.
    // The id and the device join are left null.
    @Override
    public DeviceLicenseDbObject shadow() {
        // The shadow is built with the no-argument constructor, so the required-field checks do
        // not run. id and device stay null until the caller sets them.
        DeviceLicenseDbObject shadow = new DeviceLicenseDbObject();
        shadow.id = null;
        shadow.device = null;
        shadow.licensablefeature = this.licensablefeature;  // Strings are immutable
        shadow.licensed = this.licensed;
        return shadow;
    }

    // Shortcut to merge all fields unconditionally
    @Override
    public DeviceLicenseDbObject merge(EntityBase that) {
        // Throws IllegalArgumentException when that is null or is not a DeviceLicenseDbObject.
        Preconditions.checkArgument(that instanceof DeviceLicenseDbObject);
        return merge((DeviceLicenseDbObject) that);
    }
    public DeviceLicenseDbObject merge(DeviceLicenseDbObject that) {
        // The full set includes ID and DEVICE, but the set-based merge ignores both, so only the
        // feature and the flag are copied.
        return merge(that, EnumSet.allOf(Field.class));
    }

    // Assign the desired non-id fields.
    // The device join is not merged.
    public DeviceLicenseDbObject merge(DeviceLicenseDbObject that, Set<Field> fieldsToMerge) {
        // Values go through the setters so each copied field is reported as modified. A null in
        // that is copied as-is, which bypasses the constructor's null checks.
        if (fieldsToMerge.contains(Field.LICENSABLE_FEATURE)) {
            this.setLicensablefeature(that.licensablefeature);
        }
        if (fieldsToMerge.contains(Field.LICENSED)) {
            this.setLicensed(that.licensed);
        }
        return this;
    }
}
