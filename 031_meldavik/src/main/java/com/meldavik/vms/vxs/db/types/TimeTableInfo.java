/*
 * Maps one row of the time_table table to a JPA entity that owns a list of weekly time ranges and
 * is linked to rules through a many-to-many join. The nested Field enum gives generic code a name,
 * type, getter and setter for each column, and says whether the column is optional or a join. Each
 * entity setter and list mutator reports the change through modified before it writes, so change
 * tracking sees every edit. The Builder fills defaults and calls the checking constructor, while
 * shadow, merge and identity let callers copy scalar values, overwrite one entity from another,
 * and match a stored row by its generated key.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Object that holds the TimeTable information
 * through its relation with a TimeRangeInfo object
 *
 */
@Entity
@Table(name="time_table")
@BatchSize(size=555)
public class TimeTableInfo extends EntityWithId {
    /**
     * Enum constants describing all fields of the {@link TimeTableInfo} entity.
     *
     */
    public enum Field implements DbField<TimeTableInfo> {
        /**
         * Field for retrieving the table id
         */
        TIME_TABLE_ID(
                "timetableId",
                Long.class,
                true,
                false,
                TimeTableInfo::getTimetableId,
                TimeTableInfo::setTimetableId),
        /**
         * Field for retrieving the name
         */
        NAME(
                "name",
                String.class,
                false,
                false,
                TimeTableInfo::getName,
                TimeTableInfo::setName),
        /**
         * Field for retrieving the id
         */
        ID(
                "id",
                String.class,
                false,
                false,
                TimeTableInfo::getId,
                TimeTableInfo::setId),
        /**
         * Field for retrieving the start date
         */
        START_DATE(
                "startDate",
                DateTime.class,
                true,
                false,
                TimeTableInfo::getStartDate,
                TimeTableInfo::setStartDate),
        /**
         * Field for retrieving the end date
         */
        END_DATE(
                "endDate",
                DateTime.class,
                true,
                false,
                TimeTableInfo::getEndDate,
                TimeTableInfo::setEndDate),
        /**
         * Field for retrieving the weekly time ranges
         */
        WEEKLY_TIME_RANGES(
                "weeklyTimeRanges",
                List.class,
                true,
                true,
                TimeTableInfo::getWeeklyTimeRanges,
                null),

        /**
         * Last-modified timestamp; not optional, which matches the constructor rejecting a null
         * value.
         */
        LAST_MODIFIED(
                "lastModified",
                DateTime.class,
                false,
                false,
                TimeTableInfo::getLastModified,
                TimeTableInfo::setLastModified),
                
        /**
         * Join to RuleInfo; the two extra arguments supply the joined entity type and the RuleInfo
         * field that points back here, so only this constant returns non-empty values from
         * getJoinType and getBackRef.
         */
        RULES(
                "rules",
                List.class,
                false,
                true,
                TimeTableInfo::getRules,
                null,
                RuleInfo.class,
                RuleInfo.Field.TIME_TABLES);

        /**
         * Metadata read through the DbField interface; the setter is null for the two list fields,
         * so generic code cannot assign them whole through this enum.
         */
        private final String name;
        private final Class<?> type;
        private final Function<TimeTableInfo, Object> accessor;
        private final BiConsumer<TimeTableInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        /**
         * Left non-final because the six-argument constructor never assigns them; they stay null
         * there.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        <V> Field(String name,
              Class<?> type,
              boolean optional,
              boolean isJoin,
              Function<TimeTableInfo, Object> accessor,
              BiConsumer<TimeTableInfo, V> setter,
              Class<? extends EntityBase> joinType,
              DbField<? extends EntityBase> backRef)
        {
            // Full form used by join fields that name a target entity and its back reference.
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // Unchecked casts widen the typed setter and join metadata to Object and EntityBase so
            // every constant fits one field type; a mismatched value type would fail only when the
            // setter is called.
            this.setter = (BiConsumer<TimeTableInfo, Object>) setter;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        <V> Field(String name,
              Class<?> type,
              boolean optional,
              boolean isJoin,
              Function<TimeTableInfo, Object> accessor,
              BiConsumer<TimeTableInfo, V> setter)
        {
            // Short form for plain columns and for WEEKLY_TIME_RANGES; joinType and backRef keep
            // their default null.
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<TimeTableInfo, Object>) setter;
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
        public Class<TimeTableInfo> getEntityClass() {
            return TimeTableInfo.class;
        }

        public Function<TimeTableInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<TimeTableInfo, Object> getSetter() {
            return setter;
        }

        /**
         * Wraps the nullable field, so constants built with the short constructor yield
         * Optional.empty().
         */
        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * Generated primary key; allocationSize 1 means each insert draws one value from the sequence,
     * and it is null until the entity is persisted.
     */
    @Id
    @javax.persistence.SequenceGenerator(
            name = "time_table_time_table_id_seq",
            sequenceName = "time_table_time_table_id_seq",
            allocationSize = 1
    )
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "time_table_time_table_id_seq"
    )
    @Column(name = "time_table_id")
    private Long timetableId;

    private String name;

    private String id;

    @Column(name = "start_date")
    @Convert(converter = DateTimeConverter.class)
    private DateTime startDate;

    @Column(name = "end_date")
    @Convert(converter = DateTimeConverter.class)
    private DateTime endDate;
    
    /**
     * Inverse side of the relation: TimeRangeInfo owns the foreign key through its timeTable
     * property, so that side must point here for a row to be linked. Loaded eagerly with the
     * parent; orphanRemoval deletes a range from the database once it leaves this list, and
     * deleting the table cascades to its ranges.
     */
    @BatchSize(size = 555)
    @OneToMany(
            fetch = FetchType.EAGER,
            cascade = CascadeType.REMOVE,
            orphanRemoval = true,
            mappedBy = "timeTable"
        )
    private List<TimeRangeInfo> weeklyTimeRanges;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Also the inverse side, mapped by RuleInfo.timeTables, so the join rows follow that owning
     * collection; loaded lazily on first access.
     */
    @BatchSize(size = 555)
    @ManyToMany(
        fetch = FetchType.LAZY,
        mappedBy = "timeTables"
       )
    private List<RuleInfo> rules;

    /** Only for frameworks */
    
    protected TimeTableInfo() {
      
    }

    /**
     * Builds a fully populated entity; use the Builder to get defaults for lastModified and the
     * lists.
     */
    public TimeTableInfo(Long timetableId,
                         String name,
                         String id,
                         DateTime startDate,
                         DateTime endDate,
                         List<TimeRangeInfo> weeklyTimeRanges,
                         DateTime lastModified,
                         List<RuleInfo> rules)
    {
        this.timetableId = timetableId;
        // Required fields fail fast with NullPointerException carrying the given message;
        // timetableId, dates and weeklyTimeRanges may be null.
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        // The list is stored by reference, so the entity shares it with the caller, such as the
        // Builder that passed it.
        this.weeklyTimeRanges = weeklyTimeRanges;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        Preconditions.checkNotNull(rules, "rules (List<RuleInfo>) is a required field");
        this.rules = rules;
    }

    /**
     * Absent until the database assigns a key, so callers must handle an empty result on unsaved
     * entities.
     */
    public Optional<Long> getTimetableId() {
        return Optional.ofNullable(timetableId);
    }

    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    public Optional<DateTime> getStartDate() {
        return Optional.ofNullable(startDate);
    }

    public Optional<DateTime> getEndDate() {
        return Optional.ofNullable(endDate);
    }

    /**
     * Returns a read-only view: callers cannot change it directly, but it reflects later changes
     * made through the add, remove, clear and set methods below.
     */
    public List<TimeRangeInfo> getWeeklyTimeRanges() {
        return Collections.unmodifiableList(weeklyTimeRanges);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public List<RuleInfo> getRules() {
        return Collections.unmodifiableList(rules);
    }

    /**
     * Each setter passes the old value, the new value and the matching Field to modified before
     * assigning, so the old value must still be in place when modified runs; each returns this for
     * chaining.
     */
    public TimeTableInfo setTimetableId(Long timetableId) {
        modified(this.timetableId, timetableId, Field.TIME_TABLE_ID);
        this.timetableId = timetableId;
        return this;
    }

    public TimeTableInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    @Override
    public TimeTableInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public TimeTableInfo setStartDate(DateTime startDate) {
        modified(this.startDate, startDate, Field.START_DATE);
        this.startDate = startDate;
        return this;
    }

    public TimeTableInfo setEndDate(DateTime endDate) {
        modified(this.endDate, endDate, Field.END_DATE);
        this.endDate = endDate;
        return this;
    }

    /**
     * List mutators call the one-argument modified overload, since no old and new value pair
     * exists for an in-place change.
     */
    public TimeTableInfo addWeeklyTimeRanges(TimeRangeInfo weeklyTimeRanges) {
        modified(Field.WEEKLY_TIME_RANGES);
        this.weeklyTimeRanges.add(weeklyTimeRanges);
        return this;
    }

    public TimeTableInfo addWeeklyTimeRanges(Collection<TimeRangeInfo> weeklyTimeRanges) {
        modified(Field.WEEKLY_TIME_RANGES);
        this.weeklyTimeRanges.addAll(weeklyTimeRanges);
        return this;
    }

    public TimeTableInfo removeWeeklyTimeRanges(TimeRangeInfo weeklyTimeRanges) {
        modified(Field.WEEKLY_TIME_RANGES);
        this.weeklyTimeRanges.remove(weeklyTimeRanges);
        return this;
    }

    public TimeTableInfo clearWeeklyTimeRanges() {
        modified(Field.WEEKLY_TIME_RANGES);
        weeklyTimeRanges.clear();
        return this;
    }

    /**
     * Replaces the whole list reference; unlike the mutators above, this passes both lists to
     * modified.
     */
    public TimeTableInfo setWeeklyTimeRanges(List<TimeRangeInfo> weeklyTimeRanges) {
        modified(this.weeklyTimeRanges, weeklyTimeRanges, Field.WEEKLY_TIME_RANGES);
        this.weeklyTimeRanges = weeklyTimeRanges;
        return this;
    }

    @Override
    public TimeTableInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public TimeTableInfo addRules(RuleInfo rules) {
        modified(Field.RULES);
        this.rules.add(rules);
        return this;
    }

    public TimeTableInfo addRules(Collection<RuleInfo> rules) {
        modified(Field.RULES);
        this.rules.addAll(rules);
        return this;
    }

    public TimeTableInfo removeRules(RuleInfo rules) {
        modified(Field.RULES);
        this.rules.remove(rules);
        return this;
    }

    public TimeTableInfo clearRules() {
        modified(Field.RULES);
        rules.clear();
        return this;
    }

    public TimeTableInfo setRules(List<RuleInfo> rules) {
        modified(this.rules, rules, Field.RULES);
        this.rules = rules;
        return this;
    }

    /**
     * Mutable staging object: unset lists start empty and lastModified starts at the time the
     * Builder is created, so build() only needs name and id to pass the constructor checks.
     */
    public static class Builder {
        private Long timetableId;
        private String name;
        private String id;
        private DateTime startDate;
        private DateTime endDate;
        private List<TimeRangeInfo> weeklyTimeRanges = new ArrayList<>();
        private DateTime lastModified = DateTime.now();
        private List<RuleInfo> rules = new ArrayList<>();

        public Builder() {
             
        }

        /**
         * Copies an existing entity; Optional fields are unwrapped to null when absent.
         */
        public Builder(TimeTableInfo original) {
            timetableId = original.getTimetableId().orElse(null);
            name = original.getName();
            id = original.getId();
            startDate = original.getStartDate().orElse(null);
            endDate = original.getEndDate().orElse(null);
            // addAll copies the original's elements into this builder's own list, so editing the
            // copy's list leaves the original's list untouched.
            addWeeklyTimeRanges(original.getWeeklyTimeRanges());
            lastModified = original.getLastModified();
            addRules(original.getRules());
        }

        public Builder timetableId(Long timetableId) {
            this.timetableId = timetableId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder startDate(DateTime startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(DateTime endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder addWeeklyTimeRanges(TimeRangeInfo weeklyTimeRanges) {
            this.weeklyTimeRanges.add(weeklyTimeRanges);
            return this;
        }

        public Builder addWeeklyTimeRanges(Collection<TimeRangeInfo> weeklyTimeRanges) {
            this.weeklyTimeRanges.addAll(weeklyTimeRanges);
            return this;
        }

        public Builder removeWeeklyTimeRanges(TimeRangeInfo weeklyTimeRanges) {
            this.weeklyTimeRanges.remove(weeklyTimeRanges);
            return this;
        }

        public Builder clearWeeklyTimeRanges() {
            weeklyTimeRanges.clear();
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder addRules(RuleInfo rules) {
            this.rules.add(rules);
            return this;
        }

        public Builder addRules(Collection<RuleInfo> rules) {
            this.rules.addAll(rules);
            return this;
        }

        public Builder removeRules(RuleInfo rules) {
            this.rules.remove(rules);
            return this;
        }

        public Builder clearRules() {
            rules.clear();
            return this;
        }

        /**
         * Hands over the builder's own list instances, so calling add or remove on the builder
         * after build() also changes the built entity's lists.
         */
        public TimeTableInfo build() {
            return new TimeTableInfo(
                    timetableId,
                    name,
                    id,
                    startDate,
                    endDate,
                    weeklyTimeRanges,
                    lastModified,
                    rules
            );
        }
    }

    /**
     * Compares seven fields and leaves out rules, which avoids loading the lazy rule collection.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof TimeTableInfo)) {
            return false;
        }

        TimeTableInfo that = (TimeTableInfo) other;

        // Two unsaved entities with equal values compare equal, because both have a null
        // timetableId.
        return Objects.equal(this.timetableId, that.timetableId) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.startDate, that.startDate) &&
                Objects.equal(this.endDate, that.endDate) &&
                Objects.equal(this.weeklyTimeRanges, that.weeklyTimeRanges) &&
                Objects.equal(this.lastModified, that.lastModified);
    }

    /**
     * Hashes the same seven fields that equals compares, so equal entities always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                timetableId,
                name,
                id,
                startDate,
                endDate,
                weeklyTimeRanges,
                lastModified);
    }

    /**
     * Null fields are dropped from the output; rules are left out like in equals.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(TimeTableInfo.class)
                .add("timetableId", timetableId)
                .add("name", name)
                .add("id", id)
                .add("startDate", startDate)
                .add("endDate", endDate)
                .add("weeklyTimeRanges", weeklyTimeRanges)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(TimeTableInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds a query condition that matches the stored row by primary key; on an unsaved entity it
     * compares against null.
     */
    @Override
    public Operation<TimeTableInfo> identity() {
        return Field.TIME_TABLE_ID.isEqualTo(timetableId);
    }

    /**
     * Copies only the scalar values: the key and both lists are null, so the copy looks like a
     * new, unsaved row with no relations.
     */
    @Override
    public TimeTableInfo shadow() {
        // Uses the protected no-argument constructor, which skips the constructor's checks, so a
        // null rules list is allowed here.
        TimeTableInfo shadow = new TimeTableInfo();
        shadow.timetableId = null;
        shadow.name = name;
        shadow.id = id;
        shadow.startDate = startDate;
        shadow.endDate = endDate;
        shadow.weeklyTimeRanges = null;
        shadow.lastModified = lastModified;
        shadow.rules = null;
        return shadow;
    }

    @Override
    public TimeTableInfo merge(EntityBase that) {
        // Any other type, null included, throws IllegalArgumentException.
        Preconditions.checkArgument(that instanceof TimeTableInfo);
        return merge((TimeTableInfo) that);
    }

    public TimeTableInfo merge(TimeTableInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies only NAME, ID, START_DATE, END_DATE and LAST_MODIFIED when they are in the set;
     * TIME_TABLE_ID and both lists are never merged. For example, merging with NAME and RULES
     * changes only the name. Each copy goes through the setter, so modified records it, and this
     * is returned.
     */
    public TimeTableInfo merge(TimeTableInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.START_DATE)) {
            setStartDate(that.startDate);
        }
        if (fieldsToMerge.contains(Field.END_DATE)) {
            setEndDate(that.endDate);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            setLastModified(that.lastModified);
        }
        return this;
    }
}
