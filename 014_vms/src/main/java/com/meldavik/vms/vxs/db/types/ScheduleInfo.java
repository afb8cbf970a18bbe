package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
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

import org.joda.time.DateTime;

@Entity
@Table(name = "schedule")
public class ScheduleInfo extends EntityWithId {
    /**
     * The optional flag marks scheduleId and name, the fields a valid instance may leave null;
     * every other field is treated as required. The type for the three set fields is the raw Set,
     * so the element type is not recorded.
     */
    public static enum Field implements DbField<ScheduleInfo> {
        SCHEDULE_ID("scheduleId", Long.class, true, ScheduleInfo::getScheduleId), 
        ACTION("action", ScheduleActionEnum.class, false, ScheduleInfo::getAction), 
        NAME("name", String.class, true, ScheduleInfo::getName), 
        ALL_DATA_SOURCES("allDataSources", Boolean.class, false, ScheduleInfo::isAllDataSources), 
        ENABLED("enabled", Boolean.class, false, ScheduleInfo::isEnabled), 
        DATASOURCETYPES("dataSourceTypes", Set.class, false, ScheduleInfo::getDataSourceTypes),
        ID("id", String.class, false, ScheduleInfo::getId),
        DATASOURCES("dataSources", Set.class, false, ScheduleInfo::getDataSources), 
        SCHEDULETRIGGERS("scheduleTriggers", Set.class, false, ScheduleInfo::getScheduleTriggers), 
        RECORDERDEVICE("recorderDevice", RecorderDeviceInfo.class, false, ScheduleInfo::getRecorderDevice), 
        /**
         * The field is exposed as "lastModified" even though the column is modified_time.
         */
        MODIFIED_TIME("lastModified", DateTime.class, false, ScheduleInfo::getLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<ScheduleInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<ScheduleInfo, Object> accessor) {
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
        public Class<ScheduleInfo> getEntityClass() {
            return ScheduleInfo.class;
        }

        public Function<ScheduleInfo, Object> getAccessor() {
            return accessor;
        }
    }

    @Id
    @SequenceGenerator(name = "schedule_schedule_id_seq", sequenceName = "schedule_schedule_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "schedule_schedule_id_seq")
    @Column(name = "schedule_id")
    private Long scheduleId;

    /**
     * Stored by enum name, not ordinal, so reordering constants is harmless but renaming one is
     * not.
     */
    @Enumerated(EnumType.STRING)

    private ScheduleActionEnum action;


    private String name;

    @Column(name = "all_data_sources")
    private Boolean allDataSources;


    private Boolean enabled;

    /**
     * Stored as one row per enum name in a side table keyed by schedule_id; renaming an enum
     * constant breaks rows already saved.
     */
    @Enumerated(EnumType.STRING)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "schedule_data_source_type", joinColumns = @JoinColumn(name = "schedule_id"))
    @Column(name = "value")

    private Set<DataSourceTypeEnum> dataSourceTypes;

    private String id;

    /**
     * The data sources are only linked through the join table; nothing cascades, so each data
     * source must already be persisted before the schedule is saved.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "schedule_data_source", joinColumns = @JoinColumn(name = "schedule_id"), inverseJoinColumns = @JoinColumn(name = "data_source_id"))
    private Set<DataSourceInfo> dataSources;

    /**
     * Triggers are owned by this schedule: saves and deletes cascade to them, and a trigger
     * removed from the set is deleted as an orphan. The owning column lives on the trigger's
     * schedule field.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "schedule")
    private Set<ScheduleTriggerInfo> scheduleTriggers;

    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private RecorderDeviceInfo recorderDevice;

    @Column(name = "modified_time")
    @Convert(converter = DateTimeConverter.class)

    private DateTime lastModified;


    /**
     * Needed by JPA to build instances from rows; it skips the required-field checks, so loaded
     * entities rely on the database for those values.
     */
    protected ScheduleInfo() {
    }

    /**
     * Only scheduleId and name may be null here; each other argument is checked and a null one
     * throws NullPointerException with the field's message.
     */
    public ScheduleInfo(Long scheduleId, ScheduleActionEnum action, String name, Boolean allDataSources, Boolean enabled, Set<DataSourceTypeEnum> dataSourceTypes, String id, Set<DataSourceInfo> dataSources, Set<ScheduleTriggerInfo> scheduleTriggers, RecorderDeviceInfo recorderDevice, DateTime lastModified) {
        this.scheduleId = scheduleId;
        Preconditions.checkNotNull(action, "action (ScheduleActionEnum) is a required field");
        this.action = action;
        this.name = name;
        Preconditions.checkNotNull(allDataSources, "allDataSources (Boolean) is a required field");
        this.allDataSources = allDataSources;
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        Preconditions.checkNotNull(dataSourceTypes, "dataSourceTypes (Set<DataSourceTypeEnum>) is a required field");
        // The caller's set is stored as is, not copied, so the add/remove/clear methods below
        // mutate the caller's collection too. The Builder passes its own sets in, so they are
        // shared with the built object.
        this.dataSourceTypes = dataSourceTypes;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(dataSources, "dataSources (Set<DataSourceInfo>) is a required field");
        this.dataSources = dataSources;
        Preconditions.checkNotNull(scheduleTriggers, "scheduleTriggers (Set<ScheduleTriggerInfo>) is a required field");
        this.scheduleTriggers = scheduleTriggers;
        Preconditions.checkNotNull(recorderDevice, "recorderDevice (RecorderDeviceInfo) is a required field");
        this.recorderDevice = recorderDevice;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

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
     * The read-only view still reflects later changes made through the add/remove/clear methods;
     * changes go through those methods, not through this set.
     */
    public Set<DataSourceTypeEnum> getDataSourceTypes() {
        return Collections.unmodifiableSet(dataSourceTypes);
    }

    @Override
    public String getId() {
        return id;
    }

    public Set<DataSourceInfo> getDataSources() {
        return Collections.unmodifiableSet(dataSources);
    }

    public Set<ScheduleTriggerInfo> getScheduleTriggers() {
        return Collections.unmodifiableSet(scheduleTriggers);
    }

    public RecorderDeviceInfo getRecorderDevice() {
        return recorderDevice;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * The setters do no null checks, so they can break the non-null rule the constructor enforces
     * for the required fields.
     */
    public ScheduleInfo setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
        return this;
    }

    public ScheduleInfo setAction(ScheduleActionEnum action) {
        this.action = action;
        return this;
    }

    public ScheduleInfo setName(String name) {
        this.name = name;
        return this;
    }

    public ScheduleInfo setAllDataSources(Boolean allDataSources) {
        this.allDataSources = allDataSources;
        return this;
    }

    public ScheduleInfo setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ScheduleInfo addDataSourceTypes(DataSourceTypeEnum dataSourceTypes) {
        this.dataSourceTypes.add(dataSourceTypes);
        return this;
    }

    public ScheduleInfo addDataSourceTypes(Collection<DataSourceTypeEnum> dataSourceTypes) {
        this.dataSourceTypes.addAll(dataSourceTypes);
        return this;
    }

    public ScheduleInfo removeDataSourceTypes(DataSourceTypeEnum dataSourceTypes) {
        this.dataSourceTypes.remove(dataSourceTypes);
        return this;
    }

    public ScheduleInfo clearDataSourceTypes() {
        this.dataSourceTypes.clear();
        return this;
    }

    public ScheduleInfo setId(String id) {
        this.id = id;
        return this;
    }

    public ScheduleInfo addDataSources(DataSourceInfo dataSources) {
        this.dataSources.add(dataSources);
        return this;
    }

    public ScheduleInfo addDataSources(Collection<DataSourceInfo> dataSources) {
        this.dataSources.addAll(dataSources);
        return this;
    }

    public ScheduleInfo removeDataSources(DataSourceInfo dataSources) {
        this.dataSources.remove(dataSources);
        return this;
    }

    public ScheduleInfo clearDataSources() {
        this.dataSources.clear();
        return this;
    }

    public ScheduleInfo addScheduleTriggers(ScheduleTriggerInfo scheduleTriggers) {
        this.scheduleTriggers.add(scheduleTriggers);
        return this;
    }

    public ScheduleInfo addScheduleTriggers(Collection<ScheduleTriggerInfo> scheduleTriggers) {
        this.scheduleTriggers.addAll(scheduleTriggers);
        return this;
    }

    public ScheduleInfo removeScheduleTriggers(ScheduleTriggerInfo scheduleTriggers) {
        this.scheduleTriggers.remove(scheduleTriggers);
        return this;
    }

    public ScheduleInfo clearScheduleTriggers() {
        this.scheduleTriggers.clear();
        return this;
    }

    public ScheduleInfo setRecorderDevice(RecorderDeviceInfo recorderDevice) {
        this.recorderDevice = recorderDevice;
        return this;
    }

    public ScheduleInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {
        private Long scheduleId;
        /**
         * Defaults make action, allDataSources, enabled, the three sets and lastModified valid out
         * of the box; id and recorderDevice have none, so build() throws until both are set.
         */
        private ScheduleActionEnum action = ScheduleActionEnum.EVENT_SOURCE_RECORD;
        private String name;
        private Boolean allDataSources = false;
        private Boolean enabled = true;

        private Set<DataSourceTypeEnum> dataSourceTypes = new HashSet<>();
        private String id;
        private Set<DataSourceInfo> dataSources = new HashSet<>();
        private Set<ScheduleTriggerInfo> scheduleTriggers = new HashSet<>();
        private RecorderDeviceInfo recorderDevice;
        /**
         * Taken when the Builder is created, not when build() is called.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Copies the collections into this builder's own sets, so editing the copy's sets does not
         * touch the original's. The referenced data sources, triggers and device are still the
         * same objects.
         */
        public Builder(ScheduleInfo original) {
            this.scheduleId = original.getScheduleId().orElse(null);
            this.action = original.getAction();
            this.name = original.getName().orElse(null);
            this.allDataSources = original.isAllDataSources();
            this.enabled = original.isEnabled();
            addDataSourceTypes(original.getDataSourceTypes());
            this.id = original.getId();
            addDataSources(original.getDataSources());
            addScheduleTriggers(original.getScheduleTriggers());
            this.recorderDevice = original.getRecorderDevice();
            this.lastModified = original.getLastModified();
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
            this.dataSourceTypes.clear();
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
            this.dataSources.clear();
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
            this.scheduleTriggers.clear();
            return this;
        }

        public Builder recorderDevice(RecorderDeviceInfo recorderDevice) {
            this.recorderDevice = recorderDevice;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Hands over this builder's set instances, so calling build() twice gives objects sharing
         * the same sets, and later edits on the builder show up in them.
         */
        public ScheduleInfo build() {
            return new ScheduleInfo(scheduleId, action, name, allDataSources, enabled, dataSourceTypes, id, dataSources, scheduleTriggers, recorderDevice, lastModified);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScheduleInfo)) {
            return false;
        }
        ScheduleInfo that = (ScheduleInfo) other;
        // Compares every field except recorderDevice, so two schedules differing only in device
        // are equal; hashCode leaves out the same field to stay consistent with this.
        return Objects.equal(scheduleId, that.scheduleId) &&
                Objects.equal(action, that.action) &&
                Objects.equal(name, that.name) &&
                Objects.equal(allDataSources, that.allDataSources) &&
                Objects.equal(enabled, that.enabled) &&
                Objects.equal(dataSourceTypes, that.dataSourceTypes) &&
                Objects.equal(id, that.id) &&
                Objects.equal(dataSources, that.dataSources) &&
                Objects.equal(scheduleTriggers, that.scheduleTriggers) &&
                Objects.equal(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Includes the mutable sets and scheduleId, so the hash changes when a trigger is added or
        // the key is assigned on save; an instance held in a HashSet or map key across such a
        // change can no longer be found.
        return Objects.hashCode(scheduleId, action, name, allDataSources, enabled, dataSourceTypes, id, dataSources, scheduleTriggers, lastModified);
    }

    @Override
    public String toString() {
        // Leaves out dataSources and recorderDevice, and omitNullValues drops an unset name or
        // scheduleId from the output.
        return MoreObjects.toStringHelper(ScheduleInfo.class)
                .add("scheduleId", scheduleId)
                .add("action", action)
                .add("name", name)
                .add("allDataSources", allDataSources)
                .add("enabled", enabled)
                .add("dataSourceTypes", dataSourceTypes)
                .add("id", id)
                .add("scheduleTriggers", scheduleTriggers)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ScheduleInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<ScheduleInfo> identity() {
        // Matches on the generated key alone, so an unsaved instance (null scheduleId) yields a
        // condition on a null key rather than on its other fields.
        return (Operation) Field.SCHEDULE_ID.isEqualTo(scheduleId);
    }
}
