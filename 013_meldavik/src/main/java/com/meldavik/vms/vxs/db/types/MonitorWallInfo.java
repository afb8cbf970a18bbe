/*
 * Maps one row of the monitor_wall table to a mutable JPA entity with a sequence-generated key, a
 * required string id, an optional name, required positions and selections strings and a required
 * modification time. The nested Field enum describes each property by name, type, flags, getter
 * and setter, so code written against DbField can read and write values through functions.
 * Instances come either from the validating constructor, usually reached through Builder, or from
 * Hibernate's no-argument constructor. Each setter passes the old and new value to the inherited
 * modified hook before assigning, and shadow, merge and identity supply the base class with a
 * keyless copy, field-wise updates and a key condition.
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

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Class-level BatchSize lets Hibernate initialize up to 555 uninitialized instances of this entity
 * in one query instead of one query each.
 */
@SuppressWarnings("WeakerAccess")
@Entity
@Table(name = "monitor_wall")
@BatchSize(size = 555)
public class MonitorWallInfo extends EntityWithId {
    /**
     * With allocationSize 1 every insert takes the next value of the sequence directly; the key
     * stays null for a new instance unless set by hand.
     */
    @Id
    @SequenceGenerator(
        name = "monitor_wall_monitor_wall_id_seq",
        sequenceName = "monitor_wall_monitor_wall_id_seq",
        allocationSize = 1)
    @GeneratedValue(
        strategy = GenerationType.SEQUENCE,
        generator = "monitor_wall_monitor_wall_id_seq"
    )
    @Column(name = "monitor_wall_id")
    private Long monitorWallId;

    private String id;
    private String name;
    private String positions;
    private String selections;

    /**
     * DateTimeConverter translates between the Joda DateTime and the stored column value.
     */
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * The optional flag is true for exactly the two properties whose getters return Optional and
     * which the constructor lets be null; isJoin is false throughout because no property here is
     * an association.
     */
    public enum Field implements DbField<MonitorWallInfo> {
        MONITOR_WALL_ID("monitorWallId", Long.class, true, false, MonitorWallInfo::getMonitorWallId, MonitorWallInfo::setMonitorWallId),
        ID("id", String.class, false, false, MonitorWallInfo::getId, MonitorWallInfo::setId),
        NAME("name", String.class, true, false, MonitorWallInfo::getName, MonitorWallInfo::setName),
        POSITIONS("positions", String.class, false, false, MonitorWallInfo::getPositions, MonitorWallInfo::setPositions),
        SELECTIONS("selections", String.class, false, false, MonitorWallInfo::getSelections, MonitorWallInfo::setSelections),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, MonitorWallInfo::getLastModified, MonitorWallInfo::setLastModified),

        ;

        private final String name;
        private final Class<?> type;
        private final Function<MonitorWallInfo, Object> accessor;
        private final BiConsumer<MonitorWallInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<MonitorWallInfo, Object> accessor, BiConsumer<MonitorWallInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<MonitorWallInfo, Object>) setter;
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
        public Class<MonitorWallInfo> getEntityClass() {
            return MonitorWallInfo.class;
        }

        public Function<MonitorWallInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<MonitorWallInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Constructor for Hibernate
     */
    protected MonitorWallInfo() {
        // do nothing
    }

    /**
     * Guava checkNotNull throws NullPointerException with the given message when id, positions,
     * selections or lastModified is null. Fields are assigned directly, so modified is not called
     * while constructing.
     */
    public MonitorWallInfo(Long monitorWallId, String id, String name, String positions, String selections, DateTime lastModified) {
        this.monitorWallId = monitorWallId;

        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        this.name = name;

        Preconditions.checkNotNull(positions, "positions (String) is a required field");
        this.positions = positions;

        Preconditions.checkNotNull(selections, "selections (String) is a required field");
        this.selections = selections;

        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    public Optional<Long> getMonitorWallId() {
        return Optional.ofNullable(monitorWallId);
    }

    @Override
    public String getId() {
        return this.id;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public String getPositions() {
        return this.positions;
    }

    public String getSelections() {
        return this.selections;
    }

    public DateTime getLastModified() {
        return this.lastModified;
    }

    /**
     * Each setter reports to modified before the assignment and returns this for chaining; unlike
     * the constructor, none of them rejects null.
     */
    public MonitorWallInfo setMonitorWallId(Long monitorWallId) {
        modified(this.monitorWallId, monitorWallId, Field.MONITOR_WALL_ID);
        this.monitorWallId = monitorWallId;
        return this;
    }

    @Override
    public MonitorWallInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public MonitorWallInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public MonitorWallInfo setPositions(String positions) {
        modified(this.positions, positions, Field.POSITIONS);
        this.positions = positions;
        return this;
    }

    public MonitorWallInfo setSelections(String selections) {
        modified(this.selections, selections, Field.SELECTIONS);
        this.selections = selections;
        return this;
    }

    @Override
    public MonitorWallInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {
        private Long monitorWallId;
        private String id;
        private String name;
        /**
         * Defaults leave id as the only value that must be supplied: untouched, positions and
         * selections become "[]" and lastModified is the time this Builder was created, not the
         * time build runs.
         */
        private String positions = "[]";
        private String selections = "[]";
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Unwraps the Optional getters back to null, so building without changes gives an instance
         * equal to the original.
         */
        public Builder(MonitorWallInfo original) {
            this.monitorWallId = original.getMonitorWallId().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.positions = original.getPositions();
            this.selections = original.getSelections();
            this.lastModified = original.getLastModified();
        }

        public Builder monitorWallId(Long monitorWallId) {
            this.monitorWallId = monitorWallId;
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

        public Builder positions(String positions) {
            this.positions = positions;
            return this;
        }

        public Builder selections(String selections) {
            this.selections = selections;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Validation happens only here, through the constructor: a null id, or positions,
         * selections or lastModified set to null, throws NullPointerException.
         */
        public MonitorWallInfo build() {
            return new MonitorWallInfo(monitorWallId,
                                       id,
                                       name,
                                       positions,
                                       selections,
                                       lastModified);
        }
    }

    /** Compares all fields */
    @Override
    public boolean equals(Object other) {
        // lastModified takes part, so two walls differing only in modification time are unequal.
        if (this == other) return true;
        if (!(other instanceof MonitorWallInfo)) return false;
        MonitorWallInfo that = (MonitorWallInfo) other;
        return Objects.equal(this.monitorWallId, that.monitorWallId)
            && Objects.equal(this.id, that.id)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.positions, that.positions)
            && Objects.equal(this.selections, that.selections)
            && Objects.equal(this.lastModified, that.lastModified);
    }

    /** Includes all fields */
    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, so changing any of them through a setter
        // changes the hash of an instance already held in a hash-based collection.
        return Objects.hashCode(monitorWallId, id, name, positions, selections, lastModified);
    }

    /** Includes all fields */
    @Override
    public String toString() {
        // omitNullValues drops null entries, so an unsaved wall without a name prints without
        // monitorWallId and name.
        return MoreObjects.toStringHelper(MonitorWallInfo.class)
            .add("monitorWallId", monitorWallId)
            .add("id", id)
            .add("name", name)
            .add("positions", positions)
            .add("selections", selections)
            .add("lastModified", lastModified)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(MonitorWallInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<MonitorWallInfo> identity() {
        // Condition selecting this row by MONITOR_WALL_ID equal to the current key; the raw cast
        // adapts the result of isEqualTo to Operation<MonitorWallInfo>.
        return (Operation) Field.MONITOR_WALL_ID.isEqualTo(monitorWallId);
    }

    @Override
    public MonitorWallInfo shadow() {
        // Writes fields directly on a Hibernate-style instance, so neither validation nor modified
        // runs; every value but the database key is kept.
        MonitorWallInfo shadow = new MonitorWallInfo();
        shadow.monitorWallId = null;
        shadow.id = id;
        shadow.name = name;
        shadow.positions = positions;
        shadow.selections = selections;
        shadow.lastModified = lastModified;
        return shadow;
    }

    @Override
    public MonitorWallInfo merge(EntityBase that) {
        // Null or another entity type fails checkArgument with IllegalArgumentException.
        Preconditions.checkArgument(that instanceof MonitorWallInfo);
        return merge((MonitorWallInfo) that);
    }

    public MonitorWallInfo merge(MonitorWallInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    public MonitorWallInfo merge(MonitorWallInfo that, Set<Field> fieldsToMerge) {
        // Copies the listed properties from that through the setters, so each goes through
        // modified; MONITOR_WALL_ID is never copied even though merge(that) passes every constant,
        // so this instance keeps its own key.
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }

        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }

        if (fieldsToMerge.contains(Field.POSITIONS)) {
            this.setPositions(that.positions);
        }

        if (fieldsToMerge.contains(Field.SELECTIONS)) {
            this.setSelections(that.selections);
        }

        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }

        return this;
    }
}
