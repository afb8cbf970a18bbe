/*
 * Maps a row of data_object to a JPA entity storing a string payload under a string id and client
 * type, with an optional owning UserInfo and a last-modified timestamp converted by
 * DateTimeConverter. The Field enum exposes each property's name, type, optional flag and getter
 * to generic query code, and identity() keys on the generated dataObjectId rather than the string
 * id. The constructor and Builder require id, clientType, data and lastModified; the Builder fills
 * lastModified with the current time unless told otherwise.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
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

import org.joda.time.DateTime;

@Entity
@Table(name = "data_object")
public class DataObjectInfo extends EntityWithId {

    /**
     * Null until the provider assigns it from the sequence on insert, one value per row since
     * allocationSize is 1.
     */
    @Id
    @SequenceGenerator(name = "data_object_data_object_id_seq", sequenceName = "data_object_data_object_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_object_data_object_id_seq")
    @Column(name="data_object_id")
    private Long dataObjectId;

    /**
     * A string id separate from the generated key; getId() returns it as the EntityWithId
     * override.
     */
    private String id;

    @Column(name="client_type")
    private String clientType;

    /**
     * toString leaves this payload out, though equals and hashCode include it.
     */
    private String data;

    /**
     * Eager, so the owner is loaded together with the data object; null is allowed, as the
     * optional flag and the constructor show.
     */
    @JoinColumn(name = "user_id")
    @ManyToOne(fetch=FetchType.EAGER)
    private UserInfo owner;

    /**
     * Read and written through DateTimeConverter, which turns the Joda DateTime into the column
     * value and back.
     */
    @Column(name="last_modified")
    @Convert(converter=DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * The optional flags match the constructor: only the key and owner may be null.
     */
    public static enum Field implements DbField<DataObjectInfo> {
        DATA_OBJECT_ID("dataObjectId", Long.class, true, DataObjectInfo::getDataObjectId),
        ID("id", String.class, false, DataObjectInfo::getId),
        CLIENT_TYPE("clientType", String.class, false, DataObjectInfo::getClientType),
        DATA("data", String.class, false, DataObjectInfo::getData),
        OWNER("owner", UserInfo.class, true, DataObjectInfo::getOwner),
        LAST_MODIFIED("lastModified", DateTime.class, false, DataObjectInfo::getLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<DataObjectInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional,
                Function<DataObjectInfo, Object> accessor) {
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
        public Class<DataObjectInfo> getEntityClass() {
            return DataObjectInfo.class;
        }

        public Function<DataObjectInfo, Object> getAccessor() {
            return accessor;
        }
    }

    protected DataObjectInfo() {
        // for JPA
    }

    public DataObjectInfo(Long dataObjectId, String id, String clientType, String data, UserInfo owner, DateTime lastModified) {
        this.dataObjectId = dataObjectId;
        // Each required field is checked and assigned in one step; the first null throws, for
        // example a null data gives "data (String) is a required field".
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.clientType = Preconditions.checkNotNull(clientType, "clientType (String) is a required field");
        this.data = Preconditions.checkNotNull(data, "data (String) is a required field");
        this.owner = owner;
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    }

    public Optional<Long> getDataObjectId() {
        return Optional.ofNullable(dataObjectId);
    }
    /**
     * Returns the string id, not the database key, which comes from getDataObjectId().
     */
    @Override
    public String getId() {
        return id;
    }
    public String getClientType() {
        return clientType;
    }
    public String getData() {
        return data;
    }
    public Optional<UserInfo> getOwner() {
        return Optional.ofNullable(owner);
    }
    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Setters accept any value, null included, and return this for chaining.
     */
    public DataObjectInfo setDataObjectId(Long dataObjectId) {
        this.dataObjectId = dataObjectId;
        return this;
    }
    public DataObjectInfo setId(String id) {
        this.id = id;
        return this;
    }
    public DataObjectInfo setClientType(String clientType) {
        this.clientType = clientType;
        return this;
    }
    public DataObjectInfo setData(String data) {
        this.data = data;
        return this;
    }
    public DataObjectInfo setOwner(UserInfo owner) {
        this.owner = owner;
        return this;
    }
    public DataObjectInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {

        private Long dataObjectId;

        private String id;

        private String clientType;

        private String data;

        private UserInfo owner;

        /**
         * Set when the builder is created, not when build() runs, so a builder kept for a while
         * stamps its creation time unless lastModified() is called.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
            // builder starts with blank slate
        }

        /**
         * Copies every value including the original's timestamp, which replaces the now() default;
         * the owner is the same reference, not a copy.
         */
        public Builder(DataObjectInfo original) {
            this.dataObjectId = original.getDataObjectId().orElse(null);
            this.id = original.getId();
            this.clientType = original.getClientType();
            this.data = original.getData();
            this.owner = original.getOwner().orElse(null);
            this.lastModified = original.getLastModified();
        }

        public Builder dataObjectId(Long dataObjectId) {
            this.dataObjectId = dataObjectId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder clientType(String clientType) {
            this.clientType = clientType;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder owner(UserInfo owner) {
            this.owner = owner;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public DataObjectInfo build() {
            // Goes through the checked constructor, so a missing id, clientType or data throws
            // here.
            return new DataObjectInfo(dataObjectId, id, clientType, data, owner, lastModified);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataObjectInfo)) {
            return false;
        }

        DataObjectInfo that = (DataObjectInfo) other;
        // All six fields take part, the owner through UserInfo's own equals().
        return
            Objects.equal(this.dataObjectId, that.dataObjectId) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.clientType, that.clientType) &&
            Objects.equal(this.data, that.data) &&
            Objects.equal(this.owner, that.owner) &&
            Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals(), so equal objects get equal hashes.
        return Objects.hashCode(dataObjectId, id, clientType, data, owner, lastModified);
    }

    @Override
    public String toString() {
        // data is not printed, and a null key or owner is dropped by omitNullValues.
        return MoreObjects.toStringHelper(DataObjectInfo.class)
                .add("dataObjectId", dataObjectId)
                .add("id", id)
                .add("clientType", clientType)
                .add("owner", owner)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DataObjectInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<DataObjectInfo> identity() {
        // Identity uses the generated dataObjectId, not the string id that getId() returns.
        return DataObjectInfo.Field.DATA_OBJECT_ID.isEqualTo(dataObjectId);
    }
}
