package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.LocalTimeConverter;
import com.meldavik.vms.serenity.types.DayOfWeekEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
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
import org.joda.time.LocalTime;

/**
 * One weekly time range of a time table: a day of the week and a time of day it starts and ends.
 */
@Entity
@Table(name = "time_range")
@BatchSize(size = 555)
public class TimeRangeInfo extends EntityBase {

    @Id
    @SequenceGenerator(name = "time_range_time_range_id_seq", sequenceName = "time_range_time_range_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "time_range_time_range_id_seq")
    @Column(name = "time_range_id")
    private Long timeRangeId;

    @BatchSize(size = 555)
    @JoinColumn(name = "timetable_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private TimeTableInfo timeTable;

    @Column(name = "day")
    @Enumerated(EnumType.STRING)
    private DayOfWeekEnum day;

    @Column(name = "start_time")
    @Convert(converter = LocalTimeConverter.class)
    private LocalTime startTime;

    @Column(name = "end_time")
    @Convert(converter = LocalTimeConverter.class)
    private LocalTime endTime;

    public enum Field implements DbField<TimeRangeInfo> {
        TIME_RANGE_ID("timeRangeId", Long.class, true, false, TimeRangeInfo::getTimeRangeId, TimeRangeInfo::setTimeRangeId),
        TIME_TABLE("timeTable", TimeTableInfo.class, false, true, TimeRangeInfo::getTimeTable, TimeRangeInfo::setTimeTable),
        DAY("day", DayOfWeekEnum.class, false, false, TimeRangeInfo::getDay, TimeRangeInfo::setDay),
        START_TIME("startTime", LocalTime.class, false, false, TimeRangeInfo::getStartTime, TimeRangeInfo::setStartTime),
        END_TIME("endTime", LocalTime.class, false, false, TimeRangeInfo::getEndTime, TimeRangeInfo::setEndTime);

        private final String name;
        private final Class<?> type;
        private final Function<TimeRangeInfo, Object> accessor;
        private final BiConsumer<TimeRangeInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<TimeRangeInfo, Object> accessor, BiConsumer<TimeRangeInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<TimeRangeInfo, Object>) setter;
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
        public Class<TimeRangeInfo> getEntityClass() {
            return TimeRangeInfo.class;
        }

        @Override
        public Function<TimeRangeInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<TimeRangeInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected TimeRangeInfo() {
    }

    /**
     * Every argument but the optional ones (timeRangeId) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public TimeRangeInfo(Long timeRangeId, TimeTableInfo timeTable, DayOfWeekEnum day, LocalTime startTime, LocalTime endTime) {
        this.timeRangeId = timeRangeId;
        Preconditions.checkNotNull(timeTable, "timeTable (TimeTableInfo) is a required field");
        this.timeTable = timeTable;
        Preconditions.checkNotNull(day, "day (DayOfWeekEnum) is a required field");
        this.day = day;
        Preconditions.checkNotNull(startTime, "startTime (LocalTime) is a required field");
        this.startTime = startTime;
        Preconditions.checkNotNull(endTime, "endTime (LocalTime) is a required field");
        this.endTime = endTime;
    }

    public Optional<Long> getTimeRangeId() {
        return Optional.ofNullable(timeRangeId);
    }

    public TimeTableInfo getTimeTable() {
        return timeTable;
    }

    public DayOfWeekEnum getDay() {
        return day;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public TimeRangeInfo setTimeRangeId(Long timeRangeId) {
        modified(this.timeRangeId, timeRangeId, Field.TIME_RANGE_ID);
        this.timeRangeId = timeRangeId;
        return this;
    }

    public TimeRangeInfo setTimeTable(TimeTableInfo timeTable) {
        modified(this.timeTable, timeTable, Field.TIME_TABLE);
        this.timeTable = timeTable;
        return this;
    }

    public TimeRangeInfo setDay(DayOfWeekEnum day) {
        modified(this.day, day, Field.DAY);
        this.day = day;
        return this;
    }

    public TimeRangeInfo setStartTime(LocalTime startTime) {
        modified(this.startTime, startTime, Field.START_TIME);
        this.startTime = startTime;
        return this;
    }

    public TimeRangeInfo setEndTime(LocalTime endTime) {
        modified(this.endTime, endTime, Field.END_TIME);
        this.endTime = endTime;
        return this;
    }

    public static class Builder {
        private Long timeRangeId;
        private TimeTableInfo timeTable;
        private DayOfWeekEnum day;
        private LocalTime startTime;
        private LocalTime endTime;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(TimeRangeInfo original) {
            timeRangeId = original.getTimeRangeId().orElse(null);
            timeTable = original.timeTable;
            day = original.day;
            startTime = original.startTime;
            endTime = original.endTime;
        }

        public Builder timeRangeId(Long timeRangeId) {
            this.timeRangeId = timeRangeId;
            return this;
        }

        public Builder timeTable(TimeTableInfo timeTable) {
            this.timeTable = timeTable;
            return this;
        }

        public Builder day(DayOfWeekEnum day) {
            this.day = day;
            return this;
        }

        public Builder startTime(LocalTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(LocalTime endTime) {
            this.endTime = endTime;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public TimeRangeInfo build() {
            return new TimeRangeInfo(timeRangeId, timeTable, day, startTime, endTime);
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
        if (!(other instanceof TimeRangeInfo)) {
            return false;
        }
        TimeRangeInfo that = (TimeRangeInfo) other;
        return Objects.equal(timeRangeId, that.timeRangeId)
                && Objects.equal(day, that.day)
                && Objects.equal(startTime, that.startTime)
                && Objects.equal(endTime, that.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(timeRangeId, day, startTime, endTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(TimeRangeInfo.class)
                .add("timeRangeId", timeRangeId)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(TimeRangeInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<TimeRangeInfo> identity() {
        return Field.TIME_RANGE_ID.isEqualTo(timeRangeId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public TimeRangeInfo shadow() {
        TimeRangeInfo shadow = new TimeRangeInfo();
        shadow.timeRangeId = timeRangeId;
        shadow.timeTable = timeTable;
        shadow.day = day;
        shadow.startTime = startTime;
        shadow.endTime = endTime;
        return shadow;
    }

    @Override
    public TimeRangeInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof TimeRangeInfo);
        return merge((TimeRangeInfo) that);
    }

    public TimeRangeInfo merge(TimeRangeInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public TimeRangeInfo merge(TimeRangeInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.TIME_TABLE)) {
            setTimeTable(that.timeTable);
        }
        if (fieldsToMerge.contains(Field.DAY)) {
            setDay(that.day);
        }
        if (fieldsToMerge.contains(Field.START_TIME)) {
            setStartTime(that.startTime);
        }
        if (fieldsToMerge.contains(Field.END_TIME)) {
            setEndTime(that.endTime);
        }
        return this;
    }
}
