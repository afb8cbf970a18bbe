/*
 * JPA entity for a row of the alarm_input table: an alarm input belonging to a camera device, with
 * a string id, an optional name and description, an alarm state and a last-modified time. The
 * database key alarmInputId comes from a sequence and stays null until the provider assigns it.
 * The Field enum describes each property by name, type, optionality and getter, and identity()
 * builds the key match from it. Objects are made through the Builder or the checking constructor,
 * while the setters change fields in place with no checks or change reporting. Equality and
 * hashing leave the parent device out.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.function.Function;

import javax.persistence.Entity;

import org.joda.time.DateTime;

import static com.google.common.base.Preconditions.checkNotNull;

@Entity
@javax.persistence.Table(name = "alarm_input")
public class AlarmInputInfo extends EntityWithId {

    /**
     * allocationSize 1 makes each new row take its key directly from the sequence, with no block
     * of ids reserved in memory.
     */
    @javax.persistence.Id
    @javax.persistence.SequenceGenerator(name = "alarm_input_alarm_input_id_seq", sequenceName = "alarm_input_alarm_input_id_seq", allocationSize = 1)
    @javax.persistence.GeneratedValue(strategy = javax.persistence.GenerationType.SEQUENCE, generator = "alarm_input_alarm_input_id_seq")
    @javax.persistence.Column(name = "alarm_input_id")
    private Long alarmInputId;

    private String id;

    /**
     * The owning device is loaded together with every alarm input, joined through the device_id
     * foreign key.
     */
    @javax.persistence.JoinColumn(name = "device_id")
    @javax.persistence.ManyToOne(fetch = javax.persistence.FetchType.EAGER)
    private CameraDeviceInfo parent;

    private String description;

    private String name;

    /**
     * Stored as the enum constant's name, so renaming a constant means existing rows no longer map
     * to it.
     */
    @javax.persistence.Enumerated(javax.persistence.EnumType.STRING)
    private AlarmStateEnum state;

    /**
     * DateTimeConverter maps the Joda time value to and from the column.
     */
    @javax.persistence.Column(name = "last_modified")
    @javax.persistence.Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Each constant's optional flag matches the constructor: the key, description and name may be
     * null, and the rest are checked. The accessor reads through the getter, so the optional
     * fields yield an Optional rather than the raw value.
     */
    public enum Field implements DbField<AlarmInputInfo> {
        ALARM_INPUT_ID("alarmInputId", Long.class, true, AlarmInputInfo::getAlarmInputId),
        ID("id", String.class, false, AlarmInputInfo::getId),
        PARENT("parent", CameraDeviceInfo.class, false, AlarmInputInfo::getParent),
        DESCRIPTION("description", String.class, true, AlarmInputInfo::getDescription),
        NAME("name", String.class, true, AlarmInputInfo::getName),
        STATE("state", AlarmStateEnum.class, false, AlarmInputInfo::getState),
        LAST_MODIFIED("lastModified", DateTime.class, false, AlarmInputInfo::getLastModified),;

        private final String name;
        private final Class<?> type;
        private final Function<AlarmInputInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<AlarmInputInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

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
        public Class<AlarmInputInfo> getEntityClass() {
            return AlarmInputInfo.class;
        }

        public Function<AlarmInputInfo, Object> getAccessor() {
            return this.accessor;
        }
    }

    /**
     * No-argument constructor for the persistence provider; it skips every null check.
     */
    protected AlarmInputInfo() {
    }

    /**
     * Pass a null alarmInputId for a row not yet saved. A null id, parent, state or lastModified
     * throws NullPointerException naming that field.
     */
    public AlarmInputInfo(Long alarmInputId, String id, CameraDeviceInfo parent, String description, String name, AlarmStateEnum state, DateTime lastModified) {
        this.alarmInputId = alarmInputId;
        checkNotNull(id, "id (String) is a required field");
        this.id = id;
        checkNotNull(parent, "parent (CameraDeviceInfo) is a required field");
        this.parent = parent;
        this.description = description;
        this.name = name;
        checkNotNull(state, "state (AlarmStateEnum) is a required field");
        this.state = state;
        checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    public Optional<Long> getAlarmInputId() {
        return Optional.ofNullable(this.alarmInputId);
    }

    @Override
    public String getId() {
        return this.id;
    }

    public CameraDeviceInfo getParent() {
        return this.parent;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(this.description);
    }

    public Optional<String> getName() {
        return Optional.ofNullable(this.name);
    }

    public AlarmStateEnum getState() {
        return this.state;
    }

    public DateTime getLastModified() {
        return this.lastModified;
    }

    /**
     * The setters return this for chaining and accept null even for required fields, because the
     * constructor's checks are not repeated here.
     */
    public AlarmInputInfo setAlarmInputId(Long alarmInputId) {
        this.alarmInputId = alarmInputId;
        return this;
    }

    public AlarmInputInfo setId(String id) {
        this.id = id;
        return this;
    }

    public AlarmInputInfo setParent(CameraDeviceInfo parent) {
        this.parent = parent;
        return this;
    }

    public AlarmInputInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public AlarmInputInfo setName(String name) {
        this.name = name;
        return this;
    }

    public AlarmInputInfo setState(AlarmStateEnum state) {
        this.state = state;
        return this;
    }

    public AlarmInputInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {
        private Long alarmInputId;
        private String id;
        private CameraDeviceInfo parent;
        private String description;
        private String name;
        private AlarmStateEnum state;
        private DateTime lastModified;

        /**
         * A new builder defaults lastModified to the moment of its creation, so build() succeeds
         * without it; id, parent and state still have to be set.
         */
        public Builder() {
            this.lastModified = DateTime.now();
        }

        /**
         * Copies every field, including the key and the same parent instance, so an untouched copy
         * builds an equal object that maps to the same row.
         */
        public Builder(AlarmInputInfo original) {
            this.alarmInputId = original.getAlarmInputId().orElse(null);
            this.id = original.getId();
            this.parent = original.getParent();
            this.description = original.getDescription().orElse(null);
            this.name = original.getName().orElse(null);
            this.state = original.getState();
            this.lastModified = original.getLastModified();
        }

        public Builder alarmInputId(Long alarmInputId) {
            this.alarmInputId = alarmInputId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder parent(CameraDeviceInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder state(AlarmStateEnum state) {
            this.state = state;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public AlarmInputInfo build() {
            return new AlarmInputInfo(alarmInputId, id, parent, description, name, state, lastModified);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlarmInputInfo)) {
            return false;
        }
        AlarmInputInfo that = (AlarmInputInfo) other;
        // parent is skipped here and in hashCode, so two inputs with equal values under different
        // devices are equal.
        return Objects.equal(alarmInputId, that.alarmInputId)
                && Objects.equal(id, that.id)
                && Objects.equal(description, that.description)
                && Objects.equal(name, that.name)
                && Objects.equal(state, that.state)
                && Objects.equal(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(alarmInputId, id, description, name, state, lastModified);
    }

    @Override
    public String toString() {
        // Embeds the parent's own toString text and leaves out a null key, description or name.
        return MoreObjects.toStringHelper(AlarmInputInfo.class)
                .add("alarmInputId", alarmInputId)
                .add("id", id)
                .add("parent", parent)
                .add("description", description)
                .add("name", name)
                .add("state", state)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AlarmInputInfo copy) {
        return new Builder(copy);
    }

    /**
     * Matches on the database key alone; the cast to the raw Operation type lets the result of
     * isEqualTo be returned as Operation<AlarmInputInfo>.
     */
    @Override
    public Operation<AlarmInputInfo> identity() {
        return (Operation) Field.ALARM_INPUT_ID.isEqualTo(alarmInputId);
    }
}
