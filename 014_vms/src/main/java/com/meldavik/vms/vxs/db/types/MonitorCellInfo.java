/*
 * Maps one monitor_cell row: a cell at an index within a parent MonitorInfo, with lastModified and
 * timeAnchor timestamps, an optional time, an optional speed and an optional DataSourceInfo. New
 * instances come from the public constructor or the Builder, and both reject a null lastModified,
 * timeAnchor, index or parent; the Builder also defaults both timestamps to the moment it was
 * created. Each setter hands the old value, the new value and its Field constant to modified()
 * from EntityBase, and setLastModified overrides a supertype method. merge() copies chosen fields
 * through those setters, while equals, hashCode and toString cover only the key and the scalar
 * columns.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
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

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "monitor_cell")
@BatchSize(size = 555)
public class MonitorCellInfo extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "monitor_cell_monitor_cell_id_seq")
    @SequenceGenerator(name = "monitor_cell_monitor_cell_id_seq", sequenceName = "monitor_cell_monitor_cell_id_seq", allocationSize = 1)
    @Column(name = "monitor_cell_id")
    private Long monitorCellId;

    @Column(name="last_modified")
    @Convert(converter=DateTimeConverter.class)
    private DateTime lastModified;

    @Convert(converter=DateTimeConverter.class)
    private DateTime time;

    @Column(name="time_anchor")
    @Convert(converter=DateTimeConverter.class)
    private DateTime timeAnchor;

    /**
     * The property is index but the column is cell_index.
     */
    @Column(name="cell_index")
    private Integer index;

    private Double speed;

    /**
     * Required and fetched lazily, so the MonitorInfo loads only when first used.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="monitor_id")
    private MonitorInfo parent;

    /**
     * Optional and fetched eagerly, so loading a cell also loads its DataSourceInfo when one is
     * set.
     */
    @ManyToOne(fetch=FetchType.EAGER)
    @JoinColumn(name="data_source_id")
    private DataSourceInfo dataSource;

    /**
     * The two booleans after the type are optional, then isJoin. The optional flags match the
     * getters that return Optional (key, time, speed, dataSource), so those accessors yield an
     * Optional while the setters take the bare value.
     */
    public enum Field implements DbField<MonitorCellInfo> {
        MONITOR_CELL_ID("monitorCellId", Long.class, true, false, MonitorCellInfo::getMonitorCellId, MonitorCellInfo::setMonitorCellId),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, MonitorCellInfo::getLastModified, MonitorCellInfo::setLastModified),
        TIME("time", DateTime.class, true, false, MonitorCellInfo::getTime, MonitorCellInfo::setTime),
        TIME_ANCHOR("timeAnchor", DateTime.class, false, false, MonitorCellInfo::getTimeAnchor, MonitorCellInfo::setTimeAnchor),
        /**
         * The constant is CELL_INDEX, but its name is the property name index, not the column
         * name.
         */
        CELL_INDEX("index", Integer.class, false, false, MonitorCellInfo::getIndex, MonitorCellInfo::setIndex),
        SPEED("speed", Double.class, true, false, MonitorCellInfo::getSpeed, MonitorCellInfo::setSpeed),
        PARENT("parent", MonitorInfo.class, false, true, MonitorCellInfo::getParent, MonitorCellInfo::setParent),
        /**
         * DATASOURCE is the only field that is both optional and a join.
         */
        DATASOURCE("dataSource", DataSourceInfo.class, true, true, MonitorCellInfo::getDataSource, MonitorCellInfo::setDataSource);

        private final String name;
        private final Class<?> type;
        private final Function<MonitorCellInfo, Object> accessor;
        private final BiConsumer<MonitorCellInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<MonitorCellInfo, Object> accessor, BiConsumer<MonitorCellInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<MonitorCellInfo, Object>) setter;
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
        public Class<MonitorCellInfo> getEntityClass() {
            return MonitorCellInfo.class;
        }

        @Override
        public Function<MonitorCellInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<MonitorCellInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected MonitorCellInfo() {
    }

    /**
     * Every argument but the optional ones (monitorCellId, time, speed, dataSource) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public MonitorCellInfo(Long monitorCellId, DateTime lastModified, DateTime time, DateTime timeAnchor, Integer index, Double speed, MonitorInfo parent, DataSourceInfo dataSource) {
        // monitorCellId stays null for a new row until the sequence fills it on persist.
        this.monitorCellId = monitorCellId;
        // The checks run in order lastModified, timeAnchor, index, parent, so with both index and
        // parent null the message names index.
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        this.time = time;
        Preconditions.checkNotNull(timeAnchor, "timeAnchor (DateTime) is a required field");
        this.timeAnchor = timeAnchor;
        Preconditions.checkNotNull(index, "index (Integer) is a required field");
        this.index = index;
        this.speed = speed;
        Preconditions.checkNotNull(parent, "parent (MonitorInfo) is a required field");
        this.parent = parent;
        this.dataSource = dataSource;
    }

    public Optional<Long> getMonitorCellId() {
        return Optional.ofNullable(monitorCellId);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public Optional<DateTime> getTime() {
        return Optional.ofNullable(time);
    }

    public DateTime getTimeAnchor() {
        return timeAnchor;
    }

    public Integer getIndex() {
        return index;
    }

    public Optional<Double> getSpeed() {
        return Optional.ofNullable(speed);
    }

    public MonitorInfo getParent() {
        return parent;
    }

    public Optional<DataSourceInfo> getDataSource() {
        return Optional.ofNullable(dataSource);
    }

    public MonitorCellInfo setMonitorCellId(Long monitorCellId) {
        // Each setter calls modified() while the field still holds the old value, then assigns and
        // returns this so calls can be chained.
        modified(this.monitorCellId, monitorCellId, Field.MONITOR_CELL_ID);
        this.monitorCellId = monitorCellId;
        return this;
    }

    /**
     * A supertype declares setLastModified, so it can be called without knowing the concrete
     * class; it still goes through modified() like the other setters.
     */
    @Override
    public MonitorCellInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public MonitorCellInfo setTime(DateTime time) {
        modified(this.time, time, Field.TIME);
        this.time = time;
        return this;
    }

    public MonitorCellInfo setTimeAnchor(DateTime timeAnchor) {
        modified(this.timeAnchor, timeAnchor, Field.TIME_ANCHOR);
        this.timeAnchor = timeAnchor;
        return this;
    }

    public MonitorCellInfo setIndex(Integer index) {
        modified(this.index, index, Field.CELL_INDEX);
        this.index = index;
        return this;
    }

    public MonitorCellInfo setSpeed(Double speed) {
        modified(this.speed, speed, Field.SPEED);
        this.speed = speed;
        return this;
    }

    public MonitorCellInfo setParent(MonitorInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public MonitorCellInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATASOURCE);
        this.dataSource = dataSource;
        return this;
    }

    /**
     * Holds values with no checks of its own; validation happens only in build() through the
     * entity constructor. Because both timestamps have defaults, only index and parent must be
     * supplied.
     */
    public static class Builder {
        private Long monitorCellId;
        /**
         * Taken once, when the builder is created, not when build() runs: a builder created at
         * 10:00 and built at 10:05 stamps 10:00.
         */
        private DateTime lastModified = DateTime.now();
        private DateTime time;
        /**
         * Field initializers run top to bottom, so this copies the instant set just above and both
         * defaults are the same DateTime. Calling lastModified(...) later leaves timeAnchor at the
         * creation time.
         */
        private DateTime timeAnchor = this.lastModified;
        private Integer index;
        private Double speed;
        private MonitorInfo parent;
        private DataSourceInfo dataSource;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(MonitorCellInfo original) {
            // All eight values come from the original and replace both timestamp defaults, so a
            // copy keeps its original times.
            monitorCellId = original.getMonitorCellId().orElse(null);
            lastModified = original.lastModified;
            time = original.getTime().orElse(null);
            timeAnchor = original.timeAnchor;
            index = original.index;
            speed = original.getSpeed().orElse(null);
            parent = original.parent;
            dataSource = original.getDataSource().orElse(null);
        }

        public Builder monitorCellId(Long monitorCellId) {
            this.monitorCellId = monitorCellId;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        public Builder timeAnchor(DateTime timeAnchor) {
            this.timeAnchor = timeAnchor;
            return this;
        }

        public Builder index(Integer index) {
            this.index = index;
            return this;
        }

        public Builder speed(Double speed) {
            this.speed = speed;
            return this;
        }

        public Builder parent(MonitorInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public MonitorCellInfo build() {
            // Example: builder().parent(m).build() throws NullPointerException naming index, since
            // both timestamps were already defaulted.
            return new MonitorCellInfo(monitorCellId, lastModified, time, timeAnchor, index, speed, parent, dataSource);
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
        if (!(other instanceof MonitorCellInfo)) {
            return false;
        }
        MonitorCellInfo that = (MonitorCellInfo) other;
        // parent and dataSource are left out, so cells in different monitors can be equal. For
        // example, two unsaved cells with null keys, the same times, index 0 and null speed
        // compare equal. Double.equals treats NaN as equal to NaN and 0.0 as unequal to -0.0.
        return Objects.equal(monitorCellId, that.monitorCellId)
                && Objects.equal(lastModified, that.lastModified)
                && Objects.equal(time, that.time)
                && Objects.equal(timeAnchor, that.timeAnchor)
                && Objects.equal(index, that.index)
                && Objects.equal(speed, that.speed);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal cells hash alike; the value changes once
        // the key is assigned or any of these columns is set.
        return Objects.hashCode(monitorCellId, lastModified, time, timeAnchor, index, speed);
    }

    @Override
    public String toString() {
        // Relations are left out, and omitNullValues drops unset entries: a new cell without key,
        // time or speed prints only lastModified, timeAnchor and index.
        return MoreObjects.toStringHelper(MonitorCellInfo.class)
                .add("monitorCellId", monitorCellId)
                .add("lastModified", lastModified)
                .add("time", time)
                .add("timeAnchor", timeAnchor)
                .add("index", index)
                .add("speed", speed)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(MonitorCellInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<MonitorCellInfo> identity() {
        // Passes the current key as it stands, null included.
        return Field.MONITOR_CELL_ID.isEqualTo(monitorCellId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public MonitorCellInfo shadow() {
        // The protected constructor skips the required-field checks, and direct assignment skips
        // modified(). The references, parent and dataSource included, are shared with this entity
        // rather than cloned.
        MonitorCellInfo shadow = new MonitorCellInfo();
        shadow.monitorCellId = monitorCellId;
        shadow.lastModified = lastModified;
        shadow.time = time;
        shadow.timeAnchor = timeAnchor;
        shadow.index = index;
        shadow.speed = speed;
        shadow.parent = parent;
        shadow.dataSource = dataSource;
        return shadow;
    }

    @Override
    public MonitorCellInfo merge(EntityBase that) {
        // A null argument or another entity type fails here with IllegalArgumentException before
        // any field is touched.
        Preconditions.checkArgument(that instanceof MonitorCellInfo);
        return merge((MonitorCellInfo) that);
    }

    public MonitorCellInfo merge(MonitorCellInfo that) {
        // allOf includes MONITOR_CELL_ID, but the three-argument merge has no branch for it.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public MonitorCellInfo merge(MonitorCellInfo that, Set<Field> fieldsToMerge) {
        // Each listed field is copied through its setter even when unchanged, in enum order, so
        // modified() sees every one. With an empty set this returns at once without reading that.
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            setLastModified(that.lastModified);
        }
        if (fieldsToMerge.contains(Field.TIME)) {
            setTime(that.time);
        }
        if (fieldsToMerge.contains(Field.TIME_ANCHOR)) {
            setTimeAnchor(that.timeAnchor);
        }
        if (fieldsToMerge.contains(Field.CELL_INDEX)) {
            setIndex(that.index);
        }
        if (fieldsToMerge.contains(Field.SPEED)) {
            setSpeed(that.speed);
        }
        if (fieldsToMerge.contains(Field.PARENT)) {
            setParent(that.parent);
        }
        if (fieldsToMerge.contains(Field.DATASOURCE)) {
            setDataSource(that.dataSource);
        }
        return this;
    }
}
