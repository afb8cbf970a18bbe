package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.AccessPoint.State;
import com.meldavik.vms.pelcotools.grpc.AccessPoint.Status;
import com.meldavik.vms.pelcotools.grpc.AccessPoint.Type;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * Persistent access point owned by one device. Equality, hash and string form use only scalar
 * fields and the status set, never the device, so comparing two access points does not walk into
 * the device graph.
 */
@Entity
@Table(name = "access_point")
@BatchSize(size = 555)
@SuppressWarnings("PMD.ExcessiveImports")
public class AccessPointDbObject extends EntityWithId {
    @Id
    @SequenceGenerator(
            name = "access_point_access_point_id_seq",
            sequenceName = "access_point_access_point_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "access_point_access_point_id_seq")
    @Column(name = "access_point_id")
    private Long accessPointId;

    /**
     * Required business identifier; the public constructor rejects null, but the protected
     * no-argument constructor and setId do not check it.
     */
    private String id;

    private String name;

    @Enumerated(EnumType.STRING)
    private Type type;

    @Enumerated(EnumType.STRING)
    private State state;

    /**
     * Stored as rows of the access_status table keyed by access_point_id, one row per status
     * value, loaded eagerly with the entity.
     */
    @Enumerated(EnumType.STRING)
    @BatchSize(size = 555)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "access_status", joinColumns = @JoinColumn(name = "access_point_id"))
    @Column(name = "status")
    private Set<Status> status;

    /**
     * Eager many-to-one join; modified() reports every field change to this device as a change to
     * its access point collection.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceDbObject device;

    /**
     * Describes queryable fields of an {@link com.meldavik.vms.pelcotools.db.types.AccessPointDbObject}.
     */
    @SuppressWarnings({"PMD.ShortMethodName", "PMD.AvoidDuplicateLiterals"})
    public enum Field implements DbField<AccessPointDbObject> {
        // Flags in order are optional, then isJoin. ID, TYPE, STATUS and DEVICE are not optional,
        // which matches the constructor's null checks.
        ACCESS_POINT_ID("accessPointId", Long.class, true, false,
                AccessPointDbObject::getAccessPointId,
                AccessPointDbObject::setAccessPointId),
        ID("id", String.class, false, false,
                AccessPointDbObject::getId,
                AccessPointDbObject::setId),
        NAME("name", String.class, true, false,
                AccessPointDbObject::getName,
                AccessPointDbObject::setName),
        TYPE("type", Type.class, false, false,
                AccessPointDbObject::getType,
                AccessPointDbObject::setType),
        STATE("state", State.class, true, false,
                AccessPointDbObject::getState,
                AccessPointDbObject::setState),
        STATUS("status", Set.class, false, true,
                AccessPointDbObject::getStatus,
                null),
        DEVICE("device", DeviceDbObject.class, false, true,
                AccessPointDbObject::getDevice,
                AccessPointDbObject::setDevice);

        private final String name;
        private final Class<?> type;
        private final Function<AccessPointDbObject, Object> accessor;
        private final BiConsumer<AccessPointDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        // The setter is widened to take Object so each constant can pass a typed method reference.
        // A value of the wrong type fails with ClassCastException only when the setter runs.
        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<AccessPointDbObject, Object> accessor,
                BiConsumer<AccessPointDbObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<AccessPointDbObject, Object>) setter;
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
        public Class<AccessPointDbObject> getEntityClass() {
            return AccessPointDbObject.class;
        }

        @Override
        public Function<AccessPointDbObject, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<AccessPointDbObject, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Leaves every field null, including status; callers must not use the status mutators or
     * getStatus on such an instance until status is assigned.
     */
    @SuppressWarnings("unused") // Required for Hibernate
    protected AccessPointDbObject() {
    }

    /**
     * Constructs a new instance.
     * @param accessPointId {@link java.lang.Long}
     * @param id {@link java.lang.String}
     * @param name {@link java.lang.String}
     * @param type {@link Type}
     * @param state {@link State}
     * @param status {@link Set} of {@link Status}
     * @param device {@link DeviceDbObject}
     */
    public AccessPointDbObject(Long accessPointId, String id, String name, Type type, State state,
                               Set<Status> status, DeviceDbObject device) {
        this.accessPointId = accessPointId;

        // id, type, status and device are checked; accessPointId, name and state may be null. The
        // status set is stored as given and not copied, so later changes to it show up in this
        // entity.
        Preconditions.checkNotNull(id, "id (String) is a required field");

        this.id = id;
        this.name = name;

        Preconditions.checkNotNull(type, "type (Type) is a required field");

        this.type = type;
        this.state = state;

        Preconditions.checkNotNull(status, "status (Set<Status>) is a required field");

        this.status = status;

        Preconditions.checkNotNull(device, "device (DeviceDbObject) is a required field");

        this.device = device;
    }

    /**
     * Gets the {@link AccessPointDbObject.Field#ACCESS_POINT_ID}.
     * @return Gets the value.
     */
    public Optional<Long> getAccessPointId() {
        return Optional.ofNullable(accessPointId);
    }

    /**
     * Gets the {@link AccessPointDbObject.Field#ID}.
     * @return Gets the value.
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Gets the {@link AccessPointDbObject.Field#NAME}.
     * @return Gets the value.
     */
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Gets the {@link AccessPointDbObject.Field#TYPE}.
     * @return Gets the value.
     */
    public Type getType() {
        return type;
    }

    /**
     * Gets the {@link AccessPointDbObject.Field#STATE}.
     * @return Gets the value.
     */
    public Optional<State> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * Gets the {@link AccessPointDbObject.Field#STATUS}.
     * @return Gets the value.
     */
    public Set<Status> getStatus() {
        // Read-only view of the live set: it reflects later changes but cannot be modified through
        // it. It throws NullPointerException if status was never set.
        return Collections.unmodifiableSet(status);
    }

    /**
     * Gets the {@link AccessPointDbObject.Field#DEVICE}.
     * @return Gets the value.
     */
    public DeviceDbObject getDevice() {
        return device;
    }

    /**
     * Sets the {@link AccessPointDbObject.Field#ACCESS_POINT_ID}.
     * @param accessPointId {@link Long} to set
     * @return Instance with modified value.
     */
    public AccessPointDbObject setAccessPointId(Long accessPointId) {
        modified(this.accessPointId, accessPointId, Field.ACCESS_POINT_ID);
        this.accessPointId = accessPointId;
        return this;
    }

    /**
     * Sets the {@link AccessPointDbObject.Field#ID}.
     * @param id {@link String} to set
     * @return Instance with modified value.
     */
    @Override
    public AccessPointDbObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    /**
     * Sets the {@link AccessPointDbObject.Field#NAME}.
     * @param name {@link String} to set
     * @return Instance with modified value.
     */
    public AccessPointDbObject setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    /**
     * Sets the {@link AccessPointDbObject.Field#TYPE}.
     * @param type {@link Type} to set
     * @return Instance with modified value.
     */
    public AccessPointDbObject setType(Type type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    /**
     * Sets the {@link AccessPointDbObject.Field#STATE}.
     * @param state {@link State} to set
     * @return Instance with modified value.
     */
    public AccessPointDbObject setState(State state) {
        modified(this.state, state, Field.STATE);
        this.state = state;
        return this;
    }

    /**
     * Adds a value to the {@link AccessPointDbObject.Field#STATUS}.
     * @param status {@link Status} to add
     * @return Instance with modified value.
     */
    public AccessPointDbObject addStatus(Status status) {
        // The change is recorded before the set is mutated, and is recorded even when the add,
        // remove or clear leaves the set unchanged.
        modified(Field.STATUS);
        this.status.add(status);
        return this;
    }

    /**
     * Adds values to the {@link AccessPointDbObject.Field#STATUS}.
     * @param status {@link Collection} of {@link Status} to add
     * @return Instance with modified value.
     */
    public AccessPointDbObject addStatus(Collection<Status> status) {
        modified(Field.STATUS);
        this.status.addAll(status);
        return this;
    }

    /**
     * Removes a value from the {@link AccessPointDbObject.Field#STATUS}.
     * @param status {@link Status} to remove
     * @return Instance with modified value.
     */
    public AccessPointDbObject removeStatus(Status status) {
        modified(Field.STATUS);
        this.status.remove(status);
        return this;
    }

    /**
     * Clears all the values from the {@link AccessPointDbObject.Field#STATUS}.
     * @return Instance with modified value.
     */
    public AccessPointDbObject clearStatus() {
        modified(Field.STATUS);
        this.status.clear();
        return this;
    }

    /**
     * Sets the {@link AccessPointDbObject.Field#STATUS}.
     * @param status {@link Set} of {@link Status} to set
     * @return Instance with modified value.
     */
    public AccessPointDbObject setStatus(Set<Status> status) {
        // Replaces the set reference, so the caller's set becomes shared with this entity.
        modified(this.status, status, Field.STATUS);
        this.status = status;
        return this;
    }

    /**
     * Sets the {@link AccessPointDbObject.Field#DEVICE}.
     * @param device {@link DeviceDbObject} to set
     * @return Instance with modified value.
     */
    public AccessPointDbObject setDevice(DeviceDbObject device) {
        modified(this.device, device, Field.DEVICE);
        this.device = device;
        return this;
    }

    /**
     * A builder for {@link AccessPointDbObject}.
     */
    @SuppressWarnings("unused")
    public static class Builder {
        private Long accessPointId;
        private String id;
        private String name;
        private Type type;
        /**
         * Defaults keep the constructor checks satisfied for state and status. id, type and device
         * have no default and must be supplied, or build() throws.
         */
        private State state = State.UNKNOWN_STATE;
        private Set<Status> status = new HashSet<>();
        private DeviceDbObject device;


        public Builder() {
        }

        public Builder(AccessPointDbObject original) {
            this.accessPointId = original.getAccessPointId().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.type = original.getType();
            // A missing state becomes UNKNOWN_STATE, so a copy made through the builder never has
            // a null state.
            this.state = original.getState().orElse(State.UNKNOWN_STATE);
            // Copies the statuses into the builder's own HashSet instead of sharing the original's
            // set.
            this.addStatus(original.getStatus());
            this.device = original.getDevice();
        }

        public Builder accessPointId(Long accessPointId) {
            this.accessPointId = accessPointId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder state(State state) {
            this.state = state;
            return this;
        }


        public Builder addStatus(Status status) {
            this.status.add(status);
            return this;
        }

        public Builder addStatus(Collection<Status> status) {
            this.status.addAll(status);
            return this;
        }

        public Builder removeStatus(Status status) {
            this.status.remove(status);
            return this;
        }

        public Builder clearStatus() {
            this.status.clear();
            return this;
        }


        public Builder device(DeviceDbObject device) {
            this.device = device;
            return this;
        }


        /**
         * Passes the builder's own status set, so calling build() twice gives entities that share
         * one set, and later builder mutations change them too.
         */
        public AccessPointDbObject build() {
            return new AccessPointDbObject(this.accessPointId, this.id, this.name, this.type, this.state, this.status,
                    this.device);
        }


    }

    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof AccessPointDbObject)) {
            return false;
        }

        AccessPointDbObject that = (AccessPointDbObject) other;

        return Objects.equal(this.accessPointId, that.accessPointId)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.type, that.type)
                && Objects.equal(this.state, that.state)
                && Objects.equal(this.status, that.status)
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(accessPointId
                , id
                , name
                , type
                , state
                , status
                );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AccessPointDbObject.class)
                            .add("accessPointId", accessPointId)
                .add("id", id)
                .add("name", name)
                .add("type", type)
                .add("state", state)
                .add("status", status)
                .omitNullValues()
                .toString();
    }

    /**
     * Creates a new {@link Builder} instance.
     * @return A {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a new {@link Builder} instance by copying another instance.
     * @return A {@link Builder} instance.
     */
    public static Builder builder(AccessPointDbObject copy) {
        return new Builder(copy);
    }

    /**
     * Notifies the owning device first so its ACCESS_POINTS collection is marked dirty, then
     * records this entity's own field change. A null device, as on a shadow, skips that
     * notification.
     */
    @Override
    public void modified(Enum field) {
        if (this.device != null) {
            this.device.modified(DeviceDbObject.Field.ACCESS_POINTS);
        }
        super.modified(field);
    }

    @Override
    public Operation<AccessPointDbObject> identity() {

        // Identity is the generated key. Before persistence it is null, so the operation compares
        // against null.
        return Field.ACCESS_POINT_ID.isEqualTo(this.accessPointId);
    }

    /**
     * Copy without the generated key or the device, so it can be persisted as a new row. Status is
     * copied into a fresh HashSet so the copy and the source do not share one set.
     */
    @Override
    public AccessPointDbObject shadow() {

        AccessPointDbObject shadow = new AccessPointDbObject();
        shadow.accessPointId = null;
        shadow.id = this.id;
        shadow.name = this.name;
        shadow.type = this.type;
        shadow.state = this.state;
        shadow.status = new HashSet<>(this.status);
        shadow.device = null;

        return shadow;
    }

    @Override
    public AccessPointDbObject merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof AccessPointDbObject);
        return merge((AccessPointDbObject) that);
    }

    public AccessPointDbObject merge(AccessPointDbObject that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * ACCESS_POINT_ID and DEVICE are never merged, even when named in fieldsToMerge. STATUS copies
     * that's set into a fresh HashSet, so the two entities do not share one set.
     */
    public AccessPointDbObject merge(AccessPointDbObject that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.TYPE)) {
            setType(that.type);
        }
        if (fieldsToMerge.contains(Field.STATE)) {
            setState(that.state);
        }
        if (fieldsToMerge.contains(Field.STATUS)) {
            setStatus(that.status == null ? null : new HashSet<>(that.status));
        }

        return this;
    }
}
