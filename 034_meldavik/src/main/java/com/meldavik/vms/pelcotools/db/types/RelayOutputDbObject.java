/*
 * Maps one row of the relay_output table: a generated numeric key, a separate required string id,
 * optional name, description and state, a required enabled flag, and the device the relay belongs
 * to. The Field enum exposes each property with its type, flags and getter and setter pair for
 * generic reading and writing, and each setter passes old value, new value and Field key to the
 * inherited modified method before assigning. The overridden modified(Enum) also marks the owning
 * device's RELAY_OUTPUTS field whenever that hook runs for a relay. The Builder fills defaults for
 * enabled and state, and shadow and merge copy the descriptive fields while leaving key and device
 * alone.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.RelayOutput;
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

@Entity
@Table(
    name = "relay_output")
@BatchSize(size = 555)
public class RelayOutputDbObject
    extends EntityWithId
{

    /**
     * Generated from the sequence one value at a time (allocationSize 1) and null until the row is
     * persisted, hence the Optional getter.
     */
    @Id
    @SequenceGenerator(name = "relay_output_relay_output_id_seq", sequenceName = "relay_output_relay_output_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "relay_output_relay_output_id_seq")
    @Column(name = "relay_output_id")
    private Long relayOutputId;
    /**
     * A second identifier besides the generated key; required by the constructor and compared in
     * equals, but identity() uses the numeric key instead.
     */
    private String id;
    private String name;
    private String description;
    /**
     * Boxed so null can occur: the constructor rejects it, while setEnabled accepts it.
     */
    private Boolean enabled;
    /**
     * Stored as the enum constant's name, so renaming a RelayOutput.State constant changes what is
     * written and stops existing rows holding the old name from being read back.
     */
    @Enumerated(EnumType.STRING)
    private RelayOutput.State state;
    /**
     * Eager many-to-one through device_id: loading a relay also loads its device, and many relays
     * may share one device.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceDbObject device;

    public enum Field
        implements DbField<RelayOutputDbObject>
    {


        RELAY_OUTPUT_ID("relayOutputId", Long.class, true, false, RelayOutputDbObject::getRelayOutputId, RelayOutputDbObject::setRelayOutputId),
        ID("id", String.class, false, false, RelayOutputDbObject::getId, RelayOutputDbObject::setId),
        /**
         * NAME, DESCRIPTION and STATE are the optional entries and their getters return Optional;
         * DEVICE is the only join.
         */
        NAME("name", String.class, true, false, RelayOutputDbObject::getName, RelayOutputDbObject::setName),
        DESCRIPTION("description", String.class, true, false, RelayOutputDbObject::getDescription, RelayOutputDbObject::setDescription),
        ENABLED("enabled", Boolean.class, false, false, RelayOutputDbObject::isEnabled, RelayOutputDbObject::setEnabled),
        STATE("state", RelayOutput.State.class, true, false, RelayOutputDbObject::getState, RelayOutputDbObject::setState),
        DEVICE("device", DeviceDbObject.class, false, true, RelayOutputDbObject::getDevice, RelayOutputDbObject::setDevice);
        private final String name;
        private final Class<?> type;
        private final Function<RelayOutputDbObject, Object> accessor;
        private final BiConsumer<RelayOutputDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The unchecked cast widens each typed setter reference to take Object, so a value of the
         * wrong type given to the setter from getSetter fails with ClassCastException only when
         * applied.
         */
        private <T> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<RelayOutputDbObject, Object> accessor, BiConsumer<RelayOutputDbObject, T> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<RelayOutputDbObject, Object>) setter;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        @Override
        public boolean isOptional() {
            return this.optional;
        }

        @Override
        public boolean isJoin() {
            return this.isJoin;
        }

        @Override
        public Class<RelayOutputDbObject> getEntityClass() {
            return RelayOutputDbObject.class;
        }

        @Override
        public Function<RelayOutputDbObject, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public BiConsumer<RelayOutputDbObject, Object> getSetter() {
            return this.setter;
        }
    }

    /**
     * For the persistence provider; bypasses the null checks on id, enabled and device.
     */
    protected RelayOutputDbObject() {
    }

    /**
     * Throws NullPointerException when id, enabled or device is null; the key, name, description
     * and state may be null.
     */
    public RelayOutputDbObject(Long relayOutputId, String id, String name, String description, Boolean enabled, RelayOutput.State state, DeviceDbObject device) {
        this.relayOutputId = relayOutputId;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = name;
        this.description = description;
        this.enabled = Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.state = state;
        this.device = Preconditions.checkNotNull(device, "device (DeviceDbObject) is a required field");
    }

    public Optional<Long> getRelayOutputId() {
        return Optional.ofNullable(this.relayOutputId);
    }

    public String getId() {
        return this.id;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(this.name);
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(this.description);
    }

    /**
     * Returns the boxed value as is, which can be null only if it was set so after construction.
     */
    public Boolean isEnabled() {
        return this.enabled;
    }

    public Optional<RelayOutput.State> getState() {
        return Optional.ofNullable(this.state);
    }

    public DeviceDbObject getDevice() {
        return this.device;
    }

    public RelayOutputDbObject setRelayOutputId(Long relayOutputId) {
        modified(this.relayOutputId, relayOutputId, Field.RELAY_OUTPUT_ID);
        this.relayOutputId = relayOutputId;
        return this;
    }

    public RelayOutputDbObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public RelayOutputDbObject setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public RelayOutputDbObject setDescription(String description) {
        modified(this.description, description, Field.DESCRIPTION);
        this.description = description;
        return this;
    }

    public RelayOutputDbObject setEnabled(Boolean enabled) {
        modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }

    public RelayOutputDbObject setState(RelayOutput.State state) {
        modified(this.state, state, Field.STATE);
        this.state = state;
        return this;
    }

    public RelayOutputDbObject setDevice(DeviceDbObject device) {
        modified(this.device, device, Field.DEVICE);
        this.device = device;
        return this;
    }

    /**
     * The defaults mean build() needs only id and device: builder().id("r1").device(d).build()
     * yields enabled false and state UNKNOWN with no key, name or description.
     */
    public static class Builder {

        private Long relayOutputId;
        private String id;
        private String name;
        private String description;
        private Boolean enabled = false;
        private RelayOutput.State state = RelayOutput.State.UNKNOWN;
        private DeviceDbObject device;

        public Builder() {
        }

        /**
         * An absent state becomes UNKNOWN in the copy, so a copy of an object whose state is null
         * does not equal the original. A null enabled is copied as is and makes build() throw.
         */
        public Builder(RelayOutputDbObject original) {
            this.relayOutputId = original.getRelayOutputId().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.description = original.getDescription().orElse(null);
            this.enabled = original.isEnabled();
            this.state = original.getState().orElse(RelayOutput.State.UNKNOWN);
            this.device = original.getDevice();
        }

        public Builder relayOutputId(Long relayOutputId) {
            this.relayOutputId = relayOutputId;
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

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder state(RelayOutput.State state) {
            this.state = state;
            return this;
        }

        public Builder device(DeviceDbObject device) {
            this.device = device;
            return this;
        }

        public RelayOutputDbObject build() {
            return new RelayOutputDbObject(this.relayOutputId, this.id, this.name, this.description, this.enabled, this.state, this.device);
        }
    }

    /**
     * The device is left out of equality and hashing, so two relays that differ only in device
     * compare equal and hash alike.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RelayOutputDbObject)) {
            return false;
        }
        RelayOutputDbObject that = (RelayOutputDbObject) other;
        return Objects.equal(this.relayOutputId, that.relayOutputId) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.name, that.name) &&
            Objects.equal(this.description, that.description) &&
            Objects.equal(this.enabled, that.enabled) &&
            Objects.equal(this.state, that.state);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.relayOutputId, this.id, this.name, this.description, this.enabled, this.state);
    }

    /**
     * The device is also left out of the text, and null fields are dropped.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(RelayOutputDbObject.class)
            .add("relayOutputId", this.relayOutputId)
            .add("id", this.id)
            .add("name", this.name)
            .add("description", this.description)
            .add("enabled", this.enabled)
            .add("state", this.state)
            .omitNullValues()
            .toString();
    }
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RelayOutputDbObject copy) {
        return new Builder(copy);
    }

    /**
     * Before the base handling of this object's field, flags the owning device's RELAY_OUTPUTS
     * field when a device is set; with no device only the base call runs.
     */
    @Override
    public void modified(Enum field) {
        if (this.device != null) {
            this.device.modified(DeviceDbObject.Field.RELAY_OUTPUTS);
        }
        super.modified(field);
    }

    /**
     * Condition on the generated key, which is null before the relay is persisted, not on the
     * string id.
     */
    public Operation<RelayOutputDbObject> identity() {
        return (Operation) Field.RELAY_OUTPUT_ID.isEqualTo(this.relayOutputId);
    }

    /**
     * Copies id, name, description, enabled and state, leaving the key and device null.
     */
    @Override
    public RelayOutputDbObject shadow() {
        RelayOutputDbObject shadow = new RelayOutputDbObject();
        shadow.relayOutputId = null;
        shadow.id = this.id;
        shadow.name = this.name;
        shadow.description = this.description;
        shadow.enabled = this.enabled;
        shadow.state = this.state;
        shadow.device = null;
        return shadow;
    }

    /**
     * checkArgument throws IllegalArgumentException for any other entity type and for null.
     */
    @Override
    public RelayOutputDbObject merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof RelayOutputDbObject);
        return merge((RelayOutputDbObject) that);
    }

    public RelayOutputDbObject merge(RelayOutputDbObject that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies ID, NAME, DESCRIPTION, ENABLED and STATE when listed, in that order, through their
     * setters; RELAY_OUTPUT_ID and DEVICE are never merged. Nulls are copied too: merging from a
     * relay whose name is null over one named "A" leaves the name null.
     */
    public RelayOutputDbObject merge(RelayOutputDbObject that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.DESCRIPTION)) {
            setDescription(that.description);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.STATE)) {
            setState(that.state);
        }
        return this;
    }
}
