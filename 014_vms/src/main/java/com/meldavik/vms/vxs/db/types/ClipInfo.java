/*
 * Maps one row of the clip table: a span tied to a data source, with an event type, a start time,
 * an optional end time, an open flag and a framerate. Each setter passes the old value, the new
 * value and its Field to the inherited modified(...) before assigning. merge copies chosen fields
 * through those same setters, so every change takes one path. Field pairs each property with
 * getter and setter references, identity() builds an equality expression on the key, and shadow()
 * snapshots the current values. Builder supplies defaults for two fields, and the public
 * constructor rejects a missing required one.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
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
import org.joda.time.DateTime;

/**
 * Lets Hibernate initialize lazy clip references in batches of up to 555 per query instead of one
 * query each.
 */
@Entity
@Table(name = "clip")
@BatchSize(size = 555)
public class ClipInfo extends EntityBase {

    /**
     * allocationSize 1 makes each insert draw one value from clip_clip_id_seq, with no block
     * reserved in advance. The key stays null until then, which is why CLIP_ID is optional.
     */
    @Id
    @SequenceGenerator(name = "clip_clip_id_seq", sequenceName = "clip_clip_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "clip_clip_id_seq")
    @Column(name = "clip_id")
    private Long clipId;

    /**
     * Lazy many-to-one on data_source_id. Field marks this as the only join, and equals, hashCode
     * and toString skip it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "data_source_id")
    private DataSourceInfo dataSource;

    @Column(name = "event_type")
    private String eventType;

    @Column(name = "start_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime startTime;

    @Column(name = "end_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime endTime;

    private Boolean open;

    /**
     * Stored as the constant's ordinal. Reordering or inserting constants in RecordFramerateEnum
     * therefore changes what existing rows mean.
     */
    @Enumerated(EnumType.ORDINAL)
    private RecordFramerateEnum framerate;

    /**
     * Every constant carries both a getter and a setter reference. The setter is the entity's own,
     * so writing through getSetter() also records the change. Only CLIP_ID and END_TIME are
     * optional, and their getters return an Optional rather than the raw value.
     */
    public enum Field implements DbField<ClipInfo> {
        CLIP_ID("clipId", Long.class, true, false, ClipInfo::getClipId, ClipInfo::setClipId),
        DATA_SOURCE("dataSource", DataSourceInfo.class, false, true, ClipInfo::getDataSource, ClipInfo::setDataSource),
        EVENT_TYPE("eventType", String.class, false, false, ClipInfo::getEventType, ClipInfo::setEventType),
        START_TIME("startTime", DateTime.class, false, false, ClipInfo::getStartTime, ClipInfo::setStartTime),
        END_TIME("endTime", DateTime.class, true, false, ClipInfo::getEndTime, ClipInfo::setEndTime),
        OPEN("open", Boolean.class, false, false, ClipInfo::isOpen, ClipInfo::setOpen),
        FRAMERATE("framerate", RecordFramerateEnum.class, false, false, ClipInfo::getFramerate, ClipInfo::setFramerate);

        private final String name;
        private final Class<?> type;
        private final Function<ClipInfo, Object> accessor;
        private final BiConsumer<ClipInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<ClipInfo, Object> accessor, BiConsumer<ClipInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ClipInfo, Object>) setter;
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
        public Class<ClipInfo> getEntityClass() {
            return ClipInfo.class;
        }

        @Override
        public Function<ClipInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ClipInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected ClipInfo() {
    }

    /**
     * Every argument but the optional ones (clipId, endTime) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public ClipInfo(Long clipId, DataSourceInfo dataSource, String eventType, DateTime startTime, DateTime endTime, Boolean open, RecordFramerateEnum framerate) {
        // The checks run in parameter order, so when several values are missing the message names
        // the first; for example, both dataSource and eventType null reports dataSource.
        this.clipId = clipId;
        Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
        this.dataSource = dataSource;
        Preconditions.checkNotNull(eventType, "eventType (String) is a required field");
        this.eventType = eventType;
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        this.endTime = endTime;
        Preconditions.checkNotNull(open, "open (Boolean) is a required field");
        this.open = open;
        Preconditions.checkNotNull(framerate, "framerate (RecordFramerateEnum) is a required field");
        this.framerate = framerate;
    }

    /**
     * Empty while no key has been set.
     */
    public Optional<Long> getClipId() {
        return Optional.ofNullable(clipId);
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    public String getEventType() {
        return eventType;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    public Boolean isOpen() {
        return open;
    }

    public RecordFramerateEnum getFramerate() {
        return framerate;
    }

    public ClipInfo setClipId(Long clipId) {
        // modified(...) needs the old value, so it must run before the assignment overwrites it;
        // every setter below keeps this order. The setters accept null even for required columns.
        modified(this.clipId, clipId, Field.CLIP_ID);
        this.clipId = clipId;
        return this;
    }

    public ClipInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    public ClipInfo setEventType(String eventType) {
        modified(this.eventType, eventType, Field.EVENT_TYPE);
        this.eventType = eventType;
        return this;
    }

    public ClipInfo setStartTime(DateTime startTime) {
        modified(this.startTime, startTime, Field.START_TIME);
        this.startTime = startTime;
        return this;
    }

    public ClipInfo setEndTime(DateTime endTime) {
        modified(this.endTime, endTime, Field.END_TIME);
        this.endTime = endTime;
        return this;
    }

    public ClipInfo setOpen(Boolean open) {
        modified(this.open, open, Field.OPEN);
        this.open = open;
        return this;
    }

    public ClipInfo setFramerate(RecordFramerateEnum framerate) {
        modified(this.framerate, framerate, Field.FRAMERATE);
        this.framerate = framerate;
        return this;
    }

    public static class Builder {
        private Long clipId;
        private DataSourceInfo dataSource;
        private String eventType;
        private DateTime startTime;
        private DateTime endTime;
        /**
         * Defaults are open = true and NORMAL framerate. dataSource, eventType and startTime have
         * none, so build() throws NullPointerException until all three are set.
         */
        private Boolean open = true;
        private RecordFramerateEnum framerate = RecordFramerateEnum.NORMAL;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(ClipInfo original) {
            // Reads the fields directly, except the two optional ones, which are unwrapped from
            // their Optional getters.
            clipId = original.getClipId().orElse(null);
            dataSource = original.dataSource;
            eventType = original.eventType;
            startTime = original.startTime;
            endTime = original.getEndTime().orElse(null);
            open = original.open;
            framerate = original.framerate;
        }

        public Builder clipId(Long clipId) {
            this.clipId = clipId;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder eventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder open(Boolean open) {
            this.open = open;
            return this;
        }

        public Builder framerate(RecordFramerateEnum framerate) {
            this.framerate = framerate;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public ClipInfo build() {
            // A clip with neither clipId nor endTime is valid, since both may be null.
            return new ClipInfo(clipId, dataSource, eventType, startTime, endTime, open, framerate);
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
        if (!(other instanceof ClipInfo)) {
            return false;
        }
        ClipInfo that = (ClipInfo) other;
        // Two unsaved clips with the same column values compare equal, because both clipIds are
        // null and Objects.equal treats null as equal to null.
        return Objects.equal(clipId, that.clipId)
                && Objects.equal(eventType, that.eventType)
                && Objects.equal(startTime, that.startTime)
                && Objects.equal(endTime, that.endTime)
                && Objects.equal(open, that.open)
                && Objects.equal(framerate, that.framerate);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal clips get equal hashes.
        return Objects.hashCode(clipId, eventType, startTime, endTime, open, framerate);
    }

    @Override
    public String toString() {
        // omitNullValues hides a missing endTime or an unassigned key.
        return MoreObjects.toStringHelper(ClipInfo.class)
                .add("clipId", clipId)
                .add("eventType", eventType)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .add("open", open)
                .add("framerate", framerate)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ClipInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<ClipInfo> identity() {
        return Field.CLIP_ID.isEqualTo(clipId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public ClipInfo shadow() {
        // Assigns the fields directly rather than through the setters, so taking a shadow records
        // no modification.
        ClipInfo shadow = new ClipInfo();
        shadow.clipId = clipId;
        shadow.dataSource = dataSource;
        shadow.eventType = eventType;
        shadow.startTime = startTime;
        shadow.endTime = endTime;
        shadow.open = open;
        shadow.framerate = framerate;
        return shadow;
    }

    @Override
    public ClipInfo merge(EntityBase that) {
        // A null or non-ClipInfo argument fails here with IllegalArgumentException, before the
        // cast.
        Preconditions.checkArgument(that instanceof ClipInfo);
        return merge((ClipInfo) that);
    }

    public ClipInfo merge(ClipInfo that) {
        // Copies every listed field as it stands. For example, if that clip's endTime is null,
        // this clip's endTime is cleared.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public ClipInfo merge(ClipInfo that, Set<Field> fieldsToMerge) {
        // Each branch is independent: merge(that, EnumSet.of(Field.OPEN)) changes only open and
        // leaves the other columns. Because the setters accept null, a required field such as
        // dataSource can become null here.
        if (fieldsToMerge.contains(Field.DATA_SOURCE)) {
            setDataSource(that.dataSource);
        }
        if (fieldsToMerge.contains(Field.EVENT_TYPE)) {
            setEventType(that.eventType);
        }
        if (fieldsToMerge.contains(Field.START_TIME)) {
            setStartTime(that.startTime);
        }
        if (fieldsToMerge.contains(Field.END_TIME)) {
            setEndTime(that.endTime);
        }
        if (fieldsToMerge.contains(Field.OPEN)) {
            setOpen(that.open);
        }
        if (fieldsToMerge.contains(Field.FRAMERATE)) {
            setFramerate(that.framerate);
        }
        return this;
    }
}
