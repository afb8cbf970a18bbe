/*
 * Maps one row of the schedule table, with its data source types, data sources, triggers and
 * recorder device, to a JPA entity that also describes itself for generic field-driven code. Each
 * persisted property has a constant in the nested Field enum, which carries its name, type,
 * optional and join flags, accessor and setter, so code elsewhere can read or write properties
 * without naming the methods. Every setter and collection mutator reports the change through the
 * inherited modified call before it alters state. Builder supplies defaults and hands its values
 * to the public constructor, which enforces the required fields. shadow, merge and identity supply
 * a detached copy, a field-by-field update and a key-based filter, while equals, hashCode and
 * toString look only at the key and plain columns.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Stored type ScheduleInfo.
 */
@Entity
@Table(name = "schedule")
@BatchSize(size = 555)
public class ScheduleInfo extends EntityWithId {

    /**
     * With an allocation size of one, each new row draws one value from the sequence; the key
     * stays null until the provider persists the row.
     */
    @Id
    @SequenceGenerator(name = "schedule_schedule_id_seq", sequenceName = "schedule_schedule_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "schedule_schedule_id_seq")
    @Column(name = "schedule_id")
    private Long scheduleId;

    /**
     * Stored as the enum constant's name, so renaming a ScheduleActionEnum constant leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ScheduleActionEnum action;

    private String name;

    /**
     * Required by the public constructor; Builder starts it at false.
     */
    @Column(name = "all_data_sources")
    private Boolean allDataSources;

    /**
     * Required by the public constructor; Builder starts it at true.
     */
    private Boolean enabled;

    /**
     * Kept in its own table, one row per type keyed by schedule_id and stored by constant name; as
     * a Set it drops duplicates.
     */
    @Enumerated(EnumType.STRING)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "schedule_data_source_type", joinColumns = @JoinColumn(name = "schedule_id"))
    @Column(name = "value")
    private Set<DataSourceTypeEnum> dataSourceTypes;

    /**
     * A required string column separate from the numeric key; identity() filters on scheduleId,
     * not on this value.
     */
    private String id;

    /**
     * This side declares the join table, so adding or removing data sources here is what writes or
     * deletes schedule_data_source rows on flush.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "schedule_data_source", joinColumns = @JoinColumn(name = "schedule_id"), inverseJoinColumns = @JoinColumn(name = "data_source_id"))
    private Set<DataSourceInfo> dataSources;

    /**
     * The foreign key belongs to the trigger's schedule field; cascade ALL persists and deletes
     * triggers with the schedule, and orphanRemoval deletes a trigger taken out of this set.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "schedule")
    private Set<ScheduleTriggerInfo> scheduleTriggers;

    /**
     * Nullable link, loaded in the same fetch as the schedule.
     */
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo recorderDevice;

    /**
     * Stored through DateTimeConverter; Builder defaults it to the moment the builder was created.
     */
    @Column(name = "modified_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Constructor arguments run name, type, optional, join, accessor, setter; name must match the
     * Java field so generic queries can resolve it.
     */
    public enum Field implements DbField<ScheduleInfo> {
        SCHEDULE_ID("scheduleId", Long.class, true, false, ScheduleInfo::getScheduleId, ScheduleInfo::setScheduleId),
        ACTION("action", ScheduleActionEnum.class, false, false, ScheduleInfo::getAction, ScheduleInfo::setAction),
        NAME("name", String.class, true, false, ScheduleInfo::getName, ScheduleInfo::setName),
        ALL_DATA_SOURCES("allDataSources", Boolean.class, false, false, ScheduleInfo::isAllDataSources, ScheduleInfo::setAllDataSources),
        ENABLED("enabled", Boolean.class, false, false, ScheduleInfo::isEnabled, ScheduleInfo::setEnabled),
        /**
         * Set.class carries no element type, and with a null setter getSetter returns null, so
         * generic writers must go through the add, remove, clear or set methods.
         */
        DATASOURCETYPES("dataSourceTypes", Set.class, false, false, ScheduleInfo::getDataSourceTypes, null),
        ID("id", String.class, false, false, ScheduleInfo::getId, ScheduleInfo::setId),
        /**
         * The only constant built with the second constructor; for every other constant
         * getJoinType and getBackRef come back empty.
         */
        DATA_SOURCES("dataSources", Set.class, false, true, ScheduleInfo::getDataSources, null, DataSourceInfo.class, DataSourceInfo.Field.SCHEDULES),
        SCHEDULETRIGGERS("scheduleTriggers", Set.class, false, true, ScheduleInfo::getScheduleTriggers, null),
        RECORDER_DEVICE("recorderDevice", DeviceInfo.class, true, true, ScheduleInfo::getRecorderDevice, ScheduleInfo::setRecorderDevice),
        MODIFIED_TIME("lastModified", DateTime.class, false, false, ScheduleInfo::getLastModified, ScheduleInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<ScheduleInfo, Object> accessor;
        private final BiConsumer<ScheduleInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        /**
         * Not final because only the second constructor assigns them; they stay null for the other
         * constants.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<ScheduleInfo, Object> accessor, BiConsumer<ScheduleInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ScheduleInfo, Object>) setter;
        }

        /**
         * For a collection that another entity's field owns: joinType is that entity and backRef its field, so
         * the field can be used in semi-joins and anti-joins.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<ScheduleInfo, Object> accessor, BiConsumer<ScheduleInfo, V> setter,
                Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this(name, type, optional, isJoin, accessor, setter);
            // Unchecked casts widen the bounded wildcards to EntityBase so the getters can return
            // one fixed type.
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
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
        public Class<ScheduleInfo> getEntityClass() {
            return ScheduleInfo.class;
        }

        @Override
        public Function<ScheduleInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ScheduleInfo, Object> getSetter() {
            return setter;
        }

        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            // ofNullable turns the null left by the first constructor into an empty Optional.
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected ScheduleInfo() {
    }

    /**
     * Every argument but the optional ones (scheduleId, name, recorderDevice) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public ScheduleInfo(Long scheduleId, ScheduleActionEnum action, String name, Boolean allDataSources, Boolean enabled, Set<DataSourceTypeEnum> dataSourceTypes, String id, Set<DataSourceInfo> dataSources, Set<ScheduleTriggerInfo> scheduleTriggers, DeviceInfo recorderDevice, DateTime lastModified) {
        // Not checked: a schedule not yet persisted passes null and gets its key from the
        // sequence.
        this.scheduleId = scheduleId;
        Preconditions.checkNotNull(action, "action (ScheduleActionEnum) is a required field");
        this.action = action;
        this.name = name;
        Preconditions.checkNotNull(allDataSources, "allDataSources (Boolean) is a required field");
        this.allDataSources = allDataSources;
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        Preconditions.checkNotNull(dataSourceTypes, "dataSourceTypes (Set<DataSourceTypeEnum>) is a required field");
        this.dataSourceTypes = dataSourceTypes;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(dataSources, "dataSources (Set<DataSourceInfo>) is a required field");
        this.dataSources = dataSources;
        Preconditions.checkNotNull(scheduleTriggers, "scheduleTriggers (Set<ScheduleTriggerInfo>) is a required field");
        this.scheduleTriggers = scheduleTriggers;
        // Set only on the schedules a failover monitor keeps for the recorders it watches.
        this.recorderDevice = recorderDevice;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    /**
     * Empty until the row is persisted or a key is set.
     */
    public Optional<Long> getScheduleId() {
        return Optional.ofNullable(scheduleId);
    }

    public ScheduleActionEnum getAction() {
        return action;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Boolean isAllDataSources() {
        return allDataSources;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<DataSourceTypeEnum> getDataSourceTypes() {
        // Collections.unmodifiableSet throws NullPointerException on null, so calling this on a
        // shadow, whose collections are null, throws.
        return Collections.unmodifiableSet(dataSourceTypes);
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<DataSourceInfo> getDataSources() {
        return Collections.unmodifiableSet(dataSources);
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<ScheduleTriggerInfo> getScheduleTriggers() {
        return Collections.unmodifiableSet(scheduleTriggers);
    }

    public Optional<DeviceInfo> getRecorderDevice() {
        return Optional.ofNullable(recorderDevice);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * modified receives the old value before the assignment overwrites it; returning this lets
     * setters be chained.
     */
    public ScheduleInfo setScheduleId(Long scheduleId) {
        modified(this.scheduleId, scheduleId, Field.SCHEDULE_ID);
        this.scheduleId = scheduleId;
        return this;
    }

    public ScheduleInfo setAction(ScheduleActionEnum action) {
        modified(this.action, action, Field.ACTION);
        this.action = action;
        return this;
    }

    public ScheduleInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public ScheduleInfo setAllDataSources(Boolean allDataSources) {
        modified(this.allDataSources, allDataSources, Field.ALL_DATA_SOURCES);
        this.allDataSources = allDataSources;
        return this;
    }

    public ScheduleInfo setEnabled(Boolean enabled) {
        modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }

    public ScheduleInfo addDataSourceTypes(DataSourceTypeEnum dataSourceTypes) {
        // Reported as modified unconditionally, even when the element is already present, and no
        // old value is passed.
        modified(Field.DATASOURCETYPES);
        this.dataSourceTypes.add(dataSourceTypes);
        return this;
    }

    public ScheduleInfo addDataSourceTypes(Collection<DataSourceTypeEnum> dataSourceTypes) {
        modified(Field.DATASOURCETYPES);
        this.dataSourceTypes.addAll(dataSourceTypes);
        return this;
    }

    public ScheduleInfo removeDataSourceTypes(DataSourceTypeEnum dataSourceTypes) {
        modified(Field.DATASOURCETYPES);
        // Also reported when the element was not in the set.
        this.dataSourceTypes.remove(dataSourceTypes);
        return this;
    }

    public ScheduleInfo clearDataSourceTypes() {
        modified(Field.DATASOURCETYPES);
        dataSourceTypes.clear();
        return this;
    }

    /**
     * Stores the caller's set itself; later changes the caller makes to that set reach this entity
     * without any modified call.
     */
    public ScheduleInfo setDataSourceTypes(Set<DataSourceTypeEnum> dataSourceTypes) {
        modified(this.dataSourceTypes, dataSourceTypes, Field.DATASOURCETYPES);
        this.dataSourceTypes = dataSourceTypes;
        return this;
    }

    @Override
    public ScheduleInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public ScheduleInfo addDataSources(DataSourceInfo dataSources) {
        modified(Field.DATA_SOURCES);
        this.dataSources.add(dataSources);
        return this;
    }

    public ScheduleInfo addDataSources(Collection<DataSourceInfo> dataSources) {
        modified(Field.DATA_SOURCES);
        this.dataSources.addAll(dataSources);
        return this;
    }

    public ScheduleInfo removeDataSources(DataSourceInfo dataSources) {
        modified(Field.DATA_SOURCES);
        this.dataSources.remove(dataSources);
        return this;
    }

    public ScheduleInfo clearDataSources() {
        modified(Field.DATA_SOURCES);
        dataSources.clear();
        return this;
    }

    public ScheduleInfo setDataSources(Set<DataSourceInfo> dataSources) {
        modified(this.dataSources, dataSources, Field.DATA_SOURCES);
        this.dataSources = dataSources;
        return this;
    }

    public ScheduleInfo addScheduleTriggers(ScheduleTriggerInfo scheduleTriggers) {
        modified(Field.SCHEDULETRIGGERS);
        // Only this side's set changes; since the mapping is owned by the trigger's schedule
        // field, that field decides which schedule the stored trigger points to.
        this.scheduleTriggers.add(scheduleTriggers);
        return this;
    }

    public ScheduleInfo addScheduleTriggers(Collection<ScheduleTriggerInfo> scheduleTriggers) {
        modified(Field.SCHEDULETRIGGERS);
        this.scheduleTriggers.addAll(scheduleTriggers);
        return this;
    }

    public ScheduleInfo removeScheduleTriggers(ScheduleTriggerInfo scheduleTriggers) {
        modified(Field.SCHEDULETRIGGERS);
        this.scheduleTriggers.remove(scheduleTriggers);
        return this;
    }

    public ScheduleInfo clearScheduleTriggers() {
        modified(Field.SCHEDULETRIGGERS);
        scheduleTriggers.clear();
        return this;
    }

    public ScheduleInfo setScheduleTriggers(Set<ScheduleTriggerInfo> scheduleTriggers) {
        modified(this.scheduleTriggers, scheduleTriggers, Field.SCHEDULETRIGGERS);
        this.scheduleTriggers = scheduleTriggers;
        return this;
    }

    /**
     * Null is accepted and clears the device link.
     */
    public ScheduleInfo setRecorderDevice(DeviceInfo recorderDevice) {
        modified(this.recorderDevice, recorderDevice, Field.RECORDER_DEVICE);
        this.recorderDevice = recorderDevice;
        return this;
    }

    @Override
    public ScheduleInfo setLastModified(DateTime lastModified) {
        // Reached from merge as well as from callers, so merged timestamps are reported like any
        // other change.
        modified(this.lastModified, lastModified, Field.MODIFIED_TIME);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Collects values and defaults; nothing is checked until build().
     */
    public static class Builder {
        private Long scheduleId;
        /**
         * Example: builder().id("a").build() yields EVENT_SOURCE_RECORD, allDataSources false,
         * enabled true, three empty sets, no name, key or device.
         */
        private ScheduleActionEnum action = ScheduleActionEnum.EVENT_SOURCE_RECORD;
        private String name;
        private Boolean allDataSources = false;
        private Boolean enabled = true;
        private Set<DataSourceTypeEnum> dataSourceTypes = new HashSet<>();
        /**
         * No default, so build() throws NullPointerException with "id (String) is a required
         * field" unless id(...) was called.
         */
        private String id;
        private Set<DataSourceInfo> dataSources = new HashSet<>();
        private Set<ScheduleTriggerInfo> scheduleTriggers = new HashSet<>();
        private DeviceInfo recorderDevice;
        /**
         * Evaluated when the builder is created, not when build() runs.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(ScheduleInfo original) {
            // The original must not be a shadow: its collections are null and the getters used
            // below would throw.
            scheduleId = original.getScheduleId().orElse(null);
            action = original.action;
            name = original.getName().orElse(null);
            allDataSources = original.allDataSources;
            enabled = original.enabled;
            // The sets are new, but the DataSourceInfo and ScheduleTriggerInfo elements are the
            // same objects as the original's.
            addDataSourceTypes(original.getDataSourceTypes());
            id = original.id;
            addDataSources(original.getDataSources());
            addScheduleTriggers(original.getScheduleTriggers());
            recorderDevice = original.recorderDevice;
            lastModified = original.lastModified;
        }

        public Builder scheduleId(Long scheduleId) {
            this.scheduleId = scheduleId;
            return this;
        }

        public Builder action(ScheduleActionEnum action) {
            this.action = action;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder allDataSources(Boolean allDataSources) {
            this.allDataSources = allDataSources;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder addDataSourceTypes(DataSourceTypeEnum dataSourceTypes) {
            this.dataSourceTypes.add(dataSourceTypes);
            return this;
        }

        public Builder addDataSourceTypes(Collection<DataSourceTypeEnum> dataSourceTypes) {
            this.dataSourceTypes.addAll(dataSourceTypes);
            return this;
        }

        public Builder removeDataSourceTypes(DataSourceTypeEnum dataSourceTypes) {
            this.dataSourceTypes.remove(dataSourceTypes);
            return this;
        }

        public Builder clearDataSourceTypes() {
            dataSourceTypes.clear();
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder addDataSources(DataSourceInfo dataSources) {
            this.dataSources.add(dataSources);
            return this;
        }

        public Builder addDataSources(Collection<DataSourceInfo> dataSources) {
            this.dataSources.addAll(dataSources);
            return this;
        }

        public Builder removeDataSources(DataSourceInfo dataSources) {
            this.dataSources.remove(dataSources);
            return this;
        }

        public Builder clearDataSources() {
            dataSources.clear();
            return this;
        }

        public Builder addScheduleTriggers(ScheduleTriggerInfo scheduleTriggers) {
            this.scheduleTriggers.add(scheduleTriggers);
            return this;
        }

        public Builder addScheduleTriggers(Collection<ScheduleTriggerInfo> scheduleTriggers) {
            this.scheduleTriggers.addAll(scheduleTriggers);
            return this;
        }

        public Builder removeScheduleTriggers(ScheduleTriggerInfo scheduleTriggers) {
            this.scheduleTriggers.remove(scheduleTriggers);
            return this;
        }

        public Builder clearScheduleTriggers() {
            scheduleTriggers.clear();
            return this;
        }

        public Builder recorderDevice(DeviceInfo recorderDevice) {
            this.recorderDevice = recorderDevice;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public ScheduleInfo build() {
            // Calling build() twice yields two entities sharing the same set objects, and later
            // add or remove calls on the builder change both.
            return new ScheduleInfo(scheduleId, action, name, allDataSources, enabled, dataSourceTypes, id, dataSources, scheduleTriggers, recorderDevice, lastModified);
        }
    }

    /**
     * Compares the key and the column values; relations and collections are left out, so comparing never loads them.
     */
    @Override
    public boolean equals(Object other) {
        // Example: two unsaved schedules, both with a null key and the same columns, compare equal
        // even when their data sources differ.
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScheduleInfo)) {
            return false;
        }
        ScheduleInfo that = (ScheduleInfo) other;
        return Objects.equal(scheduleId, that.scheduleId)
                && Objects.equal(action, that.action)
                && Objects.equal(name, that.name)
                && Objects.equal(allDataSources, that.allDataSources)
                && Objects.equal(enabled, that.enabled)
                && Objects.equal(id, that.id)
                && Objects.equal(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal objects hash alike; the hash changes
        // whenever one of them changes, including when the key is assigned on persist, so a hash
        // set holding the instance no longer finds it afterwards.
        return Objects.hashCode(scheduleId, action, name, allDataSources, enabled, id, lastModified);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset fields, so a new unnamed schedule prints without scheduleId
        // or name.
        return MoreObjects.toStringHelper(ScheduleInfo.class)
                .add("scheduleId", scheduleId)
                .add("action", action)
                .add("name", name)
                .add("allDataSources", allDataSources)
                .add("enabled", enabled)
                .add("id", id)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same precondition as the copying Builder constructor: a shadow cannot be passed.
     */
    public static Builder builder(ScheduleInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<ScheduleInfo> identity() {
        // Reads the field directly, so the filter uses whatever key is held when it is called.
        return Field.SCHEDULE_ID.isEqualTo(scheduleId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public ScheduleInfo shadow() {
        // The protected constructor skips every required-field check, which leaves the three
        // collections null.
        ScheduleInfo shadow = new ScheduleInfo();
        shadow.scheduleId = scheduleId;
        shadow.action = action;
        shadow.name = name;
        shadow.allDataSources = allDataSources;
        shadow.enabled = enabled;
        shadow.id = id;
        // The device reference is shared with this entity, not copied.
        shadow.recorderDevice = recorderDevice;
        shadow.lastModified = lastModified;
        return shadow;
    }

    @Override
    public ScheduleInfo merge(EntityBase that) {
        // A null argument also fails here, because instanceof is false for null, and raises
        // IllegalArgumentException.
        Preconditions.checkArgument(that instanceof ScheduleInfo);
        return merge((ScheduleInfo) that);
    }

    public ScheduleInfo merge(ScheduleInfo that) {
        // The set also holds the key and collection constants, which the merge below has no branch
        // for and so ignores.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public ScheduleInfo merge(ScheduleInfo that, Set<Field> fieldsToMerge) {
        // Example: merge(other, EnumSet.of(Field.NAME, Field.DATA_SOURCES)) copies only the name;
        // the data sources stay as they were.
        if (fieldsToMerge.contains(Field.ACTION)) {
            setAction(that.action);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.ALL_DATA_SOURCES)) {
            setAllDataSources(that.allDataSources);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.RECORDER_DEVICE)) {
            // Going through the setter lets modified compare this device with the other entity's
            // before the reference is replaced.
            setRecorderDevice(that.recorderDevice);
        }
        if (fieldsToMerge.contains(Field.MODIFIED_TIME)) {
            setLastModified(that.lastModified);
        }
        return this;
    }
}
