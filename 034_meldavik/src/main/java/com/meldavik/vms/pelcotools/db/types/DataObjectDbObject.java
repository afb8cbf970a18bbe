/*
 * Maps one row of the data_object table through JPA: a generated numeric key, a string id and
 * string data, and an optional, eagerly loaded link to a device row through device_id. Instances
 * come from the public constructor, from the Builder (which calls that constructor, so id and data
 * must be non-null at build time), or from the fluent setters, which skip those null checks. The
 * nested Field enum pairs each property name and type with a getter, so that generic code can read
 * values and form conditions such as the one identity() returns. shadow() makes a keyless copy of
 * the content, and merge() overwrites this row's content while it keeps its own key.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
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
 * DataObjectDbObject.java - Structs that will be used to hand off between persistence layer.
 * Persistent data object for the table data_object
 */
@Entity
@Table(name = "data_object")
public class DataObjectDbObject extends EntityWithId {

    /**
     * The sequence has allocationSize 1, so each insert takes the next sequence value. Until then
     * the key is null, which is why getDataObjectId returns an Optional.
     */
    @Id
    @SequenceGenerator(name = "data_object_data_object_id_seq", sequenceName = "data_object_data_object_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_object_data_object_id_seq")
    @Column(name = "data_object_id")
    private Long dataObjectId;
    private String id;
    private String data;
    /**
     * The owner may be null. EAGER fetch means that loading a data object also loads its device
     * row.
     */
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceDbObject owner;

    /**
     * Each constant ties a property name and its Java type to a getter. Getters that return
     * Optional (DATA_OBJECT_ID, OWNER) yield the Optional itself and not the raw value.
     */
    public static enum Field implements DbField<DataObjectDbObject> {
        DATA_OBJECT_ID("dataObjectId", Long.class, DataObjectDbObject::getDataObjectId),
        ID("id", String.class, DataObjectDbObject::getId),
        DATA("data", String.class, DataObjectDbObject::getData),
        OWNER("owner", DeviceDbObject.class, DataObjectDbObject::getOwner);

        String name;
        Class<?> type;
        Function<DataObjectDbObject, Object> accessor;

        private Field(String name, Class<?> type, Function<DataObjectDbObject, Object> accessor) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return this.type;
        }

        public Class<DataObjectDbObject> getEntityClass() {
            return DataObjectDbObject.class;
        }

        public Function<DataObjectDbObject, Object> getAccessor() {
            return accessor;
        }
    }

    /**
     * JPA and shadow() use this constructor; it leaves every field null and bypasses the null
     * checks.
     */
    protected DataObjectDbObject() {
    }

    /**
     * A null id or data throws NullPointerException with the given message. A null dataObjectId
     * marks a row that is not yet saved.
     */
    public DataObjectDbObject(Long dataObjectId, String id, String data, DeviceDbObject owner) {
        this.dataObjectId = dataObjectId;

        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        Preconditions.checkNotNull(data, "data (String) is a required field");
        this.data = data;
        this.owner = owner;
    }

    public Optional<Long> getDataObjectId() {
        return Optional.ofNullable(dataObjectId);
    }

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    public Optional<DeviceDbObject> getOwner() {
        return Optional.ofNullable(owner);
    }

    /**
     * Like the other setters, this returns this for chaining and accepts null, unlike the
     * constructor.
     */
    public DataObjectDbObject setDataObjectId(Long dataObjectId) {
        this.dataObjectId = dataObjectId;
        return this;
    }

    public DataObjectDbObject setId(String id) {
        this.id = id;
        return this;
    }

    public DataObjectDbObject setData(String data) {
        this.data = data;
        return this;
    }

    public DataObjectDbObject setOwner(DeviceDbObject owner) {
        this.owner = owner;
        return this;
    }


    public static class Builder {
        private Long dataObjectId;
        private String id;
        private String data;
        private DeviceDbObject owner;

        public Builder() {
        }

        /**
         * Unwraps the Optionals back to null so that build() reproduces the original, key
         * included.
         */
        public Builder(DataObjectDbObject original) {
            this.dataObjectId = original.getDataObjectId().orElse(null);
            this.id = original.getId();
            this.data = original.getData();
            this.owner = original.getOwner().orElse(null);
        }

        public Builder dataObjectId(Long dataObjectId) {
            this.dataObjectId = dataObjectId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder owner(DeviceDbObject owner) {
            this.owner = owner;
            return this;
        }


        /**
         * Throws NullPointerException here if id or data was never set.
         */
        public DataObjectDbObject build() {
            return new DataObjectDbObject(
                    this.dataObjectId,
                    this.id,
                    this.data,
                    this.owner
            );
        }
    }

    /**
     * The generated key and the owner take part in equality, so a saved row never equals its
     * shadow(), whose key is null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataObjectDbObject)) return false;
        DataObjectDbObject that = (DataObjectDbObject) other;
        return Objects.equal(this.dataObjectId, that.dataObjectId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.data, that.data) &&
                Objects.equal(this.owner, that.owner);
    }

    /**
     * Uses the same fields as equals. Changing any of them, including the key assigned on insert,
     * changes the hash while the object sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(dataObjectId, id, data, owner);
    }

    /**
     * The data field is left out, and null fields are skipped.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DataObjectDbObject.class)
                .add("dataObjectId", dataObjectId)
                .add("id", id)
                .add("owner", owner)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DataObjectDbObject copy) {
        return new Builder(copy);
    }

    /**
     * The condition is built from the key's current value, so on an unsaved object it compares
     * against null.
     */
    public Operation<DataObjectDbObject> identity() {
        return (Operation) DataObjectDbObject.Field.DATA_OBJECT_ID.isEqualTo(dataObjectId);
    }

    /**
     * Copies the data fields with dataObjectId left null.
     */
    @Override
    public DataObjectDbObject shadow() {
        DataObjectDbObject shadow = new DataObjectDbObject();

        shadow.dataObjectId = null;
        shadow.id = this.id;
        shadow.data = this.data;
        shadow.owner = this.owner;

        return shadow;
    }

    /**
     * Takes id, data and owner from the other data object; this row keeps its own key. Throws
     * IllegalArgumentException for any other entity type.
     */
    @Override
    public DataObjectDbObject merge(EntityBase that) {
        // A null argument also fails this check, because instanceof is false for null. The owner
        // is shared by reference, not copied.
        Preconditions.checkArgument(that instanceof DataObjectDbObject);
        DataObjectDbObject other = (DataObjectDbObject) that;
        setId(other.id);
        setData(other.data);
        setOwner(other.owner);
        return this;
    }

}
