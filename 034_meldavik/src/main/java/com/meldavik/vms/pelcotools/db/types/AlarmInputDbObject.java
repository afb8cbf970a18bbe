/*
 * Maps one row of the alarm_input table to a JPA entity with a sequence-generated key, a required
 * string id, a required eager link to a DeviceDbObject, and optional name, description, state and
 * type. The nested Field enum describes each property to the DbField query layer, giving its name,
 * class, optional and join flags, and getter and setter lambdas. Instances come from the public
 * constructor or the Builder. The Builder fills in UNKNOWN defaults for state and type, and the
 * constructor rejects a null id or device. Setters and merge pass every change through modified.
 * The override of modified(Enum) also flags the owning device's ALARM_INPUTS field, so a change to
 * an alarm input marks its parent as changed too.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.AlarmInput.State;
import com.meldavik.vms.pelcotools.grpc.AlarmInput.Type;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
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
 * Class-level BatchSize lets Hibernate load up to 555 instances of this entity in one batch when
 * it resolves several of them at once.
 */
@Entity
@Table(name = "alarm_input")
@BatchSize(size = 555)
@SuppressWarnings("PMD.ExcessiveImports")
public class AlarmInputDbObject extends EntityWithId {
    /**
     * With allocationSize 1, each insert takes one value from the sequence. The key stays null
     * until the entity is persisted, which is why its getter returns an Optional.
     */
    @Id
    @SequenceGenerator(
            name = "alarm_input_alarm_input_id_seq",
            sequenceName = "alarm_input_alarm_input_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "alarm_input_alarm_input_id_seq")
    @Column(name = "alarm_input_id")
    private Long alarmInputId;

    /**
     * String identifier kept separately from the numeric key. The constructor requires it, but
     * identity() does not use it.
     */
    private String id;

    private String name;

    private String description;

    /**
     * Stored by constant name, so reordering the State constants is harmless, but renaming one
     * leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private State state;

    /**
     * Eager many-to-one join on device_id. It is left out of equals, hashCode and toString, and
     * merge and shadow never copy it.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceDbObject device;


    /**
     * Also stored by name. Field marks it optional even though the Builder defaults it to
     * UNKNOWN_TYPE.
     */
    @Enumerated(EnumType.STRING)
    private Type type;



    /**
     * Describes queryable fields of an {@link com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject}.
     */
    @SuppressWarnings({"PMD.ShortMethodName", "PMD.AvoidDuplicateLiterals"})
    public enum Field implements DbField<AlarmInputDbObject> {
        // Each constant gives the property name, its Java class, an optional flag, a join flag, a
        // getter and a setter. For optional properties the accessor returns the getter's Optional
        // rather than the bare value; for example ALARM_INPUT_ID yields Optional<Long> although
        // its class is Long. DEVICE is the only join.
        ALARM_INPUT_ID("alarmInputId", Long.class, true, false,
                AlarmInputDbObject::getAlarmInputId,
                AlarmInputDbObject::setAlarmInputId),
        ID("id", String.class, false, false,
                AlarmInputDbObject::getId,
                AlarmInputDbObject::setId),
        NAME("name", String.class, true, false,
                AlarmInputDbObject::getName,
                AlarmInputDbObject::setName),
        DESCRIPTION("description", String.class, true, false,
                AlarmInputDbObject::getDescription,
                AlarmInputDbObject::setDescription),
        STATE("state", State.class, true, false,
                AlarmInputDbObject::getState,
                AlarmInputDbObject::setState),
        DEVICE("device", DeviceDbObject.class, false, true,
                AlarmInputDbObject::getDevice,
                AlarmInputDbObject::setDevice),
        TYPE("type", Type.class, true, false,
                AlarmInputDbObject::getType,
                AlarmInputDbObject::setType);

        private final String name;
        private final Class<?> type;
        private final Function<AlarmInputDbObject, Object> accessor;
        private final BiConsumer<AlarmInputDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        // The type parameter V lets each setter reference keep its own parameter type before the
        // unchecked cast to Object. If a caller later passes a value of the wrong class, the
        // setter fails with ClassCastException inside the lambda, not at compile time.
        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<AlarmInputDbObject, Object> accessor,
                BiConsumer<AlarmInputDbObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<AlarmInputDbObject, Object>) setter;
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
        public Class<AlarmInputDbObject> getEntityClass() {
            return AlarmInputDbObject.class;
        }

        @Override
        public Function<AlarmInputDbObject, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<AlarmInputDbObject, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Leaves every field null, including the required id and device. shadow() also uses it.
     */
    @SuppressWarnings("unused") // Required for Hibernate
    protected AlarmInputDbObject() {
    }

    /**
     * Constructs a new instance.
     * @param alarmInputId {@link java.lang.Long}
     * @param id {@link java.lang.String}
     * @param name {@link java.lang.String}
     * @param description {@link java.lang.String}
     * @param state {@link State}
     * @param device {@link DeviceDbObject}
     * @param type {@link Type}
     */
    public AlarmInputDbObject(Long alarmInputId, String id, String name, String description, State state,
                              DeviceDbObject device, Type type) {
        // Null is allowed here and means the entity has not been saved yet.
        this.alarmInputId = alarmInputId;

        // The checks run in declaration order, so a null id throws NullPointerException with this
        // message before device is checked.
        Preconditions.checkNotNull(id, "id (String) is a required field");

        this.id = id;
        this.name = name;
        this.description = description;
        this.state = state;

        // The constructor enforces this, but setDevice accepts null without any check.
        Preconditions.checkNotNull(device, "device (DeviceDbObject) is a required field");

        this.device = device;
        this.type = type;
    }

    /**
     * Gets the {@link AlarmInputDbObject.Field#ALARM_INPUT_ID}.
     * @return Gets the value.
     */
    public Optional<Long> getAlarmInputId() {
        return Optional.ofNullable(alarmInputId);
    }



    /**
     * Gets the {@link AlarmInputDbObject.Field#ID}.
     * @return Gets the value.
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Gets the {@link AlarmInputDbObject.Field#NAME}.
     * @return Gets the value.
     */
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Gets the {@link AlarmInputDbObject.Field#DESCRIPTION}.
     * @return Gets the value.
     */
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    /**
     * Gets the {@link AlarmInputDbObject.Field#STATE}.
     * @return Gets the value.
     */
    public Optional<State> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * Gets the {@link AlarmInputDbObject.Field#DEVICE}.
     * @return Gets the value.
     */
    public DeviceDbObject getDevice() {
        return device;
    }

    /**
     * Gets the {@link AlarmInputDbObject.Field#TYPE}.
     * @return Gets the value.
     */
    public Optional<Type> getType() {
        return Optional.ofNullable(type);
    }



    /**
     * Sets the {@link AlarmInputDbObject.Field#ALARM_INPUT_ID}.
     * @param alarmInputId {@link Long} to set
     * @return Instance with modified value.
     */
    public AlarmInputDbObject setAlarmInputId(Long alarmInputId) {
        // The call comes before the assignment, so modified receives the old value of the field
        // alongside the new one. Each setter follows this same order.
        modified(this.alarmInputId, alarmInputId, Field.ALARM_INPUT_ID);
        this.alarmInputId = alarmInputId;
        return this;
    }



    /**
     * Sets the {@link AlarmInputDbObject.Field#ID}.
     * @param id {@link String} to set
     * @return Instance with modified value.
     */
    @Override
    public AlarmInputDbObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    /**
     * Sets the {@link AlarmInputDbObject.Field#NAME}.
     * @param name {@link String} to set
     * @return Instance with modified value.
     */
    public AlarmInputDbObject setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    /**
     * Sets the {@link AlarmInputDbObject.Field#DESCRIPTION}.
     * @param description {@link String} to set
     * @return Instance with modified value.
     */
    public AlarmInputDbObject setDescription(String description) {
        modified(this.description, description, Field.DESCRIPTION);
        this.description = description;
        return this;
    }

    /**
     * Sets the {@link AlarmInputDbObject.Field#STATE}.
     * @param state {@link State} to set
     * @return Instance with modified value.
     */
    public AlarmInputDbObject setState(State state) {
        modified(this.state, state, Field.STATE);
        this.state = state;
        return this;
    }

    /**
     * Sets the {@link AlarmInputDbObject.Field#DEVICE}.
     * @param device {@link DeviceDbObject} to set
     * @return Instance with modified value.
     */
    public AlarmInputDbObject setDevice(DeviceDbObject device) {
        modified(this.device, device, Field.DEVICE);
        this.device = device;
        return this;
    }



    /**
     * Sets the {@link AlarmInputDbObject.Field#TYPE}.
     * @param type {@link Type} to set
     * @return Instance with modified value.
     */
    public AlarmInputDbObject setType(Type type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    /**
     * A builder for {@link AlarmInputDbObject}.
     */
    @SuppressWarnings("unused")
    public static class Builder {
        private Long alarmInputId;
        private String id;
        private String name;
        private String description;
        /**
         * Because of these defaults, an entity built without calling state() or type() gets
         * UNKNOWN and UNKNOWN_TYPE instead of null. The id and device have no default, so build()
         * throws until both are set.
         */
        private State state = State.UNKNOWN;
        private DeviceDbObject device;
        private Type type = Type.UNKNOWN_TYPE;


        public Builder() {
        }

        /**
         * A null state or type on the original becomes UNKNOWN or UNKNOWN_TYPE in the copy. So a
         * copy of an entity whose state is null ends up with state UNKNOWN, and the two no longer
         * compare equal.
         */
        public Builder(AlarmInputDbObject original) {
            this.alarmInputId = original.getAlarmInputId().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.description = original.getDescription().orElse(null);
            this.state = original.getState().orElse(State.UNKNOWN);
            this.device = original.getDevice();
            this.type = original.getType().orElse(Type.UNKNOWN_TYPE);
        }

        public Builder alarmInputId(Long alarmInputId) {
            this.alarmInputId = alarmInputId;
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

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder state(State state) {
            this.state = state;
            return this;
        }



        public Builder device(DeviceDbObject device) {
            this.device = device;
            return this;
        }



        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        /**
         * Arguments are passed by position, so their order must match the constructor's
         * parameters. Each build() creates a new entity, but every entity from the same Builder
         * shares its device reference.
         */
        public AlarmInputDbObject build() {
            return new AlarmInputDbObject(this.alarmInputId, this.id, this.name, this.description, this.state,
                    this.device, this.type);
        }


    }

    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof AlarmInputDbObject)) {
            return false;
        }

        AlarmInputDbObject that = (AlarmInputDbObject) other;

        // Uses the six value fields and leaves device out. Two inputs with equal values on
        // different devices are therefore equal, and so are two unsaved ones whose keys are both
        // null.
        return Objects.equal(this.alarmInputId, that.alarmInputId)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.description, that.description)
                && Objects.equal(this.state, that.state)

                && Objects.equal(this.type, that.type);
    }

    /**
     * Covers the same six fields as equals. Changing any of them through a setter changes the
     * hash, so an instance held in a hash-based collection should not be mutated.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(alarmInputId
                , id
                , name
                , description
                , state
                , type
        );
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields from the output, and device is never printed.
        return MoreObjects.toStringHelper(AlarmInputDbObject.class)
                .add("alarmInputId", alarmInputId)
                .add("id", id)
                .add("name", name)
                .add("description", description)
                .add("state", state)
                .add("type", type)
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
    public static Builder builder(AlarmInputDbObject copy) {
        return new Builder(copy);
    }

    @Override
    public void modified(Enum field) {
        // The null check covers instances with no device, such as those from the no-argument
        // constructor or shadow(). The device is flagged before super.modified runs for this
        // entity's own field.
        if (this.device != null) {
            this.device.modified(DeviceDbObject.Field.ALARM_INPUTS);
        }
        super.modified(field);
    }

    @Override
    public Operation<AlarmInputDbObject> identity() {

        // Identity uses only the generated key, not the string id.
        return Field.ALARM_INPUT_ID.isEqualTo(this.alarmInputId);
    }

    @Override
    public AlarmInputDbObject shadow() {

        // Copies the value fields but nulls the key and device. Strings and enum constants are
        // immutable, so sharing them with the original needs no deeper copy.
        AlarmInputDbObject shadow = new AlarmInputDbObject();
        shadow.alarmInputId = null;
        shadow.id = this.id;
        shadow.name = this.name;
        shadow.description = this.description;
        shadow.state = this.state;
        shadow.device = null;
        shadow.type = this.type;

        return shadow;
    }

    @Override
    public AlarmInputDbObject merge(EntityBase that) {
        // A null argument fails instanceof as well, so both null and a different entity type throw
        // IllegalArgumentException.
        Preconditions.checkArgument(that instanceof AlarmInputDbObject);
        return merge((AlarmInputDbObject) that);
    }

    public AlarmInputDbObject merge(AlarmInputDbObject that) {
        // The full set includes ALARM_INPUT_ID and DEVICE, but the three-argument merge ignores
        // both.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies only ID, NAME, DESCRIPTION, STATE and TYPE, each through its setter so every copy
     * goes through modified. For example, with fieldsToMerge {NAME, DEVICE} only the name changes
     * and the device stays as it is.
     */
    public AlarmInputDbObject merge(AlarmInputDbObject that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.DESCRIPTION)) {
            setDescription(that.description);
        }
        if (fieldsToMerge.contains(Field.STATE)) {
            setState(that.state);
        }
        if (fieldsToMerge.contains(Field.TYPE)) {
            setType(that.type);
        }

        // Returns this entity, now updated, so calls can be chained.
        return this;
    }
}
