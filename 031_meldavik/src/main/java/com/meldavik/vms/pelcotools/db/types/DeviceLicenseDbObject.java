/*
 * Maps one licensed feature of a device to a JPA entity and tracks edits made to it. Each setter
 * passes the old and new value to modified(...) before overwriting the field, and the
 * modified(Enum) override also flags the owning device's LICENSES field. The Field enum lists
 * every column with its name, type, optional and join flags and getter/setter pair, so generic
 * code can read or write a column by enum constant. Instances come from the null-checking
 * constructor, usually through Builder, while shadow and merge copy only the non-key columns
 * between instances.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.DeviceLicense;
import com.meldavik.vms.util.expressions.Operation;

import java.sql.Date;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "device_license")
@BatchSize(size = 555)
@Inheritance(strategy = InheritanceType.JOINED)
public class DeviceLicenseDbObject extends EntityWithId {

    /**
     * Assigned by the caller, not generated; Builder defaults it to a random UUID string.
     */
    @Id
    private String id;

    /**
     * Eager many-to-one through the device_id foreign key, so loading a license also loads its
     * device.
     */
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    @BatchSize(size = 555)
    private DeviceDbObject device;

    @Column(name = "licensable_feature")
    private String licensablefeature;

    private Boolean licensed;

    /**
     * Stored as the constant's name, so renaming a DeviceLicense.Type constant breaks existing
     * rows while reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "license_type")
    private DeviceLicense.Type licenseType;

    /**
     * Nullable: the constructor accepts null here and the getter wraps the value in Optional.
     */
    @Column(name = "remaining_hours")
    private Integer remainingHours;

    @Column(name = "activation_date")
    private Date activationDate;

    /**
     * Each constant's optional flag matches the constructor's null checks: only REMAINING_HOURS
     * and ACTIVATION_DATE are optional, and only DEVICE is a join.
     */
    public enum Field implements DbField<DeviceLicenseDbObject> {
        ID(
                "id",
                String.class,
                false,
                false,
                DeviceLicenseDbObject::getId,
                DeviceLicenseDbObject::setId),
        DEVICE(
                "device",
                DeviceDbObject.class,
                false,
                true,
                DeviceLicenseDbObject::getDevice,
                DeviceLicenseDbObject::setDevice),
        LICENSABLE_FEATURE(
                "licensablefeature",
                String.class,
                false,
                false,
                DeviceLicenseDbObject::getLicensablefeature,
                DeviceLicenseDbObject::setLicensablefeature),
        LICENSED(
                "licensed",
                Boolean.class,
                false,
                false,
                DeviceLicenseDbObject::isLicensed,
                DeviceLicenseDbObject::setLicensed),
        LICENSE_TYPE(
                "licenseType",
                DeviceLicense.Type.class,
                false,
                false,
                DeviceLicenseDbObject::getLicenseType,
                DeviceLicenseDbObject::setLicenseType),
        /**
         * The accessor yields the Optional returned by getRemainingHours, while the setter takes a
         * plain Integer, so a value read through this constant cannot be passed straight back to
         * its setter; ACTIVATION_DATE behaves the same way.
         */
        REMAINING_HOURS(
                "remainingHours",
                Integer.class,
                true,
                false,
                DeviceLicenseDbObject::getRemainingHours,
                DeviceLicenseDbObject::setRemainingHours),
        ACTIVATION_DATE(
                "activationDate",
                Date.class,
                true,
                false,
                DeviceLicenseDbObject::getActivationDate,
                DeviceLicenseDbObject::setActivationDate);

        private final String name;
        private final Class<?> type;
        private final Function<DeviceLicenseDbObject, Object> accessor;
        private final BiConsumer<DeviceLicenseDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Arguments run name, type, optional, isJoin, accessor, setter; swapping the two booleans
         * in a constant would compile silently.
         */
        Field(
                final String name,
                final Class<?> type,
                final boolean optional,
                final boolean isJoin,
                final Function<DeviceLicenseDbObject, Object> accessor,
                final BiConsumer<DeviceLicenseDbObject, ?> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // Each setter reference accepts only its own column type, so the widening to Object
            // means callers must pass a value of getType().
            this.setter = (BiConsumer<DeviceLicenseDbObject, Object>) setter;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public boolean isOptional() {
            return optional;
        }

        public boolean isJoin() {
            return isJoin;
        }

        public Class<DeviceLicenseDbObject> getEntityClass() {
            return DeviceLicenseDbObject.class;
        }

        public Function<DeviceLicenseDbObject, Object> getAccessor() {
            return accessor;
        }

        public BiConsumer<DeviceLicenseDbObject, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Used by JPA and by shadow(); it skips every null check, so all fields start null.
     */
    protected DeviceLicenseDbObject() {
    }

    public DeviceLicenseDbObject(
            final String id,
            final DeviceDbObject device,
            final String licensablefeature,
            final Boolean licensed,
            final DeviceLicense.Type licenseType,
            final Integer remainingHours,
            final Date activationDate) {
        // Five columns are required; a null here throws NullPointerException with the column name
        // in the message.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        Preconditions.checkNotNull(device, "device (DeviceDbObject) is a required field");
        this.device = device;

        Preconditions.checkNotNull(licensablefeature, "licensablefeature (String) is a required field");
        this.licensablefeature = licensablefeature;

        Preconditions.checkNotNull(licensed, "licensed (Boolean) is a required field");
        this.licensed = licensed;

        Preconditions.checkNotNull(licenseType, "licenseType (DeviceLicense.Type) is a required field");
        this.licenseType = licenseType;

        // Optional columns, left null when absent.
        this.remainingHours = remainingHours;
        this.activationDate = activationDate;
    }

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

    public Boolean isLicensed() {
        return licensed;
    }

    public DeviceLicense.Type getLicenseType() {
        return licenseType;
    }

    /**
     * Wraps null as Optional.empty(); merge and equals read the raw field instead.
     */
    public Optional<Integer> getRemainingHours() {
        return Optional.ofNullable(this.remainingHours);
    }

    public Optional<Date> getActivationDate() {
        return Optional.ofNullable(this.activationDate);
    }

    @Override
    public DeviceLicenseDbObject setId(String id) {
        // modified is called before the assignment so it still receives the previous value;
        // swapping these two lines would pass the new value twice.
        modified(this.id, id, DeviceLicenseDbObject.Field.ID);
        this.id = id;
        return this;
    }

    public DeviceLicenseDbObject setDevice(DeviceDbObject device) {
        modified(this.device, device, DeviceLicenseDbObject.Field.DEVICE);
        this.device = device;
        return this;
    }

    public DeviceLicenseDbObject setLicensablefeature(String licensablefeature) {
        modified(this.licensablefeature, licensablefeature, DeviceLicenseDbObject.Field.LICENSABLE_FEATURE);
        this.licensablefeature = licensablefeature;
        return this;
    }

    public DeviceLicenseDbObject setLicensed(Boolean licensed) {
        modified(this.licensed, licensed, DeviceLicenseDbObject.Field.LICENSED);
        this.licensed = licensed;
        return this;
    }

    public DeviceLicenseDbObject setLicenseType(DeviceLicense.Type licenseType) {
        modified(this.licenseType, licenseType, DeviceLicenseDbObject.Field.LICENSE_TYPE);
        this.licenseType = licenseType;
        return this;
    }

    public DeviceLicenseDbObject setRemainingHours(Integer remainingHours) {
        modified(this.remainingHours, remainingHours, DeviceLicenseDbObject.Field.REMAINING_HOURS);
        this.remainingHours = remainingHours;
        return this;
    }

    public DeviceLicenseDbObject setActivationDate(Date activationDate) {
        modified(this.activationDate, activationDate, DeviceLicenseDbObject.Field.ACTIVATION_DATE);
        this.activationDate = activationDate;
        return this;
    }

    /**
     * Holds plain fields with no checks; validation happens only when build() calls the
     * constructor.
     */
    public static class Builder {
        /**
         * A fresh random id per Builder, so two builders that never call id(...) produce licenses
         * with different keys.
         */
        protected String id = UUID.randomUUID().toString();
        protected DeviceDbObject device;
        protected String licensablefeature;
        protected Boolean licensed = Boolean.FALSE;
        /**
         * Defaults give an unlicensed, non-permanent license unless overridden.
         */
        protected DeviceLicense.Type licenseType = DeviceLicense.Type.NON_PERMANENT;
        protected Integer remainingHours;
        protected Date activationDate;

        public Builder() {
        }

        /**
         * Unwraps the two Optional getters back to null so the copy keeps the same absent values.
         */
        public Builder(DeviceLicenseDbObject original) {
            this.id = original.getId();
            this.device = original.getDevice();
            this.licensablefeature = original.getLicensablefeature();
            this.licensed = original.isLicensed();
            this.licenseType = original.getLicenseType();
            this.remainingHours = original.getRemainingHours().orElse(null);
            this.activationDate = original.getActivationDate().orElse(null);
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder device(final DeviceDbObject device) {
            this.device = device;
            return this;
        }

        public Builder licensablefeature(final String licensablefeature) {
            this.licensablefeature = licensablefeature;
            return this;
        }

        public Builder licensed(final Boolean licensed) {
            this.licensed = licensed;
            return this;
        }

        public Builder licenseType(final DeviceLicense.Type licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public Builder remainingHours(final Integer remainingHours) {
            this.remainingHours = remainingHours;
            return this;
        }

        public Builder activationDate(final Date activationDate) {
            this.activationDate = activationDate;
            return this;
        }

        /**
         * Fails with NullPointerException unless device and licensablefeature were set, since they
         * have no default; for example builder().device(d).build() fails on licensablefeature.
         */
        public DeviceLicenseDbObject build() {
            return new DeviceLicenseDbObject(
                    id, device, licensablefeature, licensed, licenseType, remainingHours, activationDate);
        }
    }

    /**
     * Same result as builder(this).
     */
    public Builder copyBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceLicenseDbObject)) {
            return false;
        }
        final DeviceLicenseDbObject that = (DeviceLicenseDbObject) other;

        // The device is left out, so licenses with equal columns on different devices compare
        // equal; instanceof lets subclass instances compare equal too.
        return java.util.Objects.equals(this.id, that.id)
                && java.util.Objects.equals(this.licensablefeature, that.licensablefeature)
                && Objects.equal(this.licensed, that.licensed)
                && Objects.equal(this.licenseType, that.licenseType)
                && Objects.equal(this.remainingHours, that.remainingHours)
                && Objects.equal(this.activationDate, that.activationDate);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields equals compares, keeping equal objects' hashes the same.
        return Objects.hashCode(id, licensablefeature, licensed, licenseType, remainingHours, activationDate);
    }

    @Override
    public String toString() {
        // The device is left out, and null optional columns are dropped from the text.
        return MoreObjects.toStringHelper(DeviceLicenseDbObject.class)
                .add("id", id)
                .add("licensablefeature", licensablefeature)
                .add("licensed", licensed)
                .add("licenseType", licenseType)
                .add("remainingHours", remainingHours)
                .add("activationDate", activationDate)
                .omitNullValues()
                .toString();
    }

    public static DeviceLicenseDbObject.Builder builder() {
        return new DeviceLicenseDbObject.Builder();
    }

    public static DeviceLicenseDbObject.Builder builder(DeviceLicenseDbObject copy) {
        return new DeviceLicenseDbObject.Builder(copy);
    }

    @Override
    public void modified(Enum field) {
        // A changed license also marks the owning device's license list as changed
        if (this.device != null) {
            this.device.modified(DeviceDbObject.Field.LICENSES);
        }
        super.modified(field);
    }

    /**
     * Wraps an equality test on the ID column against this object's id; the raw cast gives it the
     * entity-typed Operation.
     */
    public Operation<DeviceLicenseDbObject> identity() {
        return (Operation) DeviceLicenseDbObject.Field.ID.isEqualTo(this.id);
    }

    @Override
    public DeviceLicenseDbObject shadow() {
        // Fields are written directly rather than through setters, so building a shadow reports no
        // modifications.
        DeviceLicenseDbObject shadow = new DeviceLicenseDbObject();
        // Key and device are cleared, leaving only the copyable license columns.
        shadow.id = null;
        shadow.device = null;
        shadow.licensablefeature = this.licensablefeature;
        shadow.licensed = this.licensed;
        shadow.licenseType = this.licenseType;
        shadow.remainingHours = this.remainingHours;
        shadow.activationDate = this.activationDate;
        return shadow;
    }

    @Override
    public DeviceLicenseDbObject merge(final EntityBase that) {
        // Any argument that is not a DeviceLicenseDbObject, null included, throws
        // IllegalArgumentException.
        Preconditions.checkArgument(that instanceof DeviceLicenseDbObject);
        return merge((DeviceLicenseDbObject) that);
    }

    public DeviceLicenseDbObject merge(final DeviceLicenseDbObject that) {
        // EnumSet.allOf includes ID and DEVICE, but the merge below never copies those two, so the
        // effect is to copy the five data columns.
        return merge(that, EnumSet.allOf(DeviceLicenseDbObject.Field.class));
    }

    /**
     * Copies the selected columns from that into this through the setters, so each copied value
     * goes through modified(...); id and device are never touched even when listed. For example,
     * merging with {LICENSED, ID} changes only licensed.
     */
    public DeviceLicenseDbObject merge(final DeviceLicenseDbObject that, final Set<DeviceLicenseDbObject.Field> fieldsToMerge) {
        if (fieldsToMerge.contains(DeviceLicenseDbObject.Field.LICENSABLE_FEATURE)) {
            this.setLicensablefeature(that.licensablefeature);
        }

        if (fieldsToMerge.contains(DeviceLicenseDbObject.Field.LICENSED)) {
            this.setLicensed(that.licensed);
        }

        if (fieldsToMerge.contains(DeviceLicenseDbObject.Field.LICENSE_TYPE)) {
            this.setLicenseType(that.licenseType);
        }

        if (fieldsToMerge.contains(DeviceLicenseDbObject.Field.REMAINING_HOURS)) {
            this.setRemainingHours(that.remainingHours);
        }

        if (fieldsToMerge.contains(DeviceLicenseDbObject.Field.ACTIVATION_DATE)) {
            this.setActivationDate(that.activationDate);
        }

        return this;
    }
}
