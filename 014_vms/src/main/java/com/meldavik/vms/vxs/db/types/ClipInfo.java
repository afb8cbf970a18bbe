package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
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

import org.joda.time.DateTime;

/**
 * JPA entity for a row in the clip table, a recording span belonging to one data source. The end
 * time stays empty while the clip is open.
 */
@Entity
@Table(name = "clip")
public class ClipInfo extends EntityBase {

    public enum Field implements DbField<ClipInfo> {
        /**
         * Optional because the id is only assigned by the database sequence when the row is
         * persisted.
         */
        CLIP_ID("clipId", Long.class, true, ClipInfo::getClipId),
        DATASOURCE("dataSource", DataSourceInfo.class, false, ClipInfo::getDataSource),
        EVENT_TYPE("eventType", String.class, false, ClipInfo::getEventType),
        START_TIME("startTime", DateTime.class, false, ClipInfo::getStartTime),
        /**
         * Optional because a clip that is still open has no end time yet.
         */
        END_TIME("endTime", DateTime.class, true, ClipInfo::getEndTime),
        OPEN("open", Boolean.class, false, ClipInfo::isOpen),
        FRAMERATE("framerate", RecordFramerateEnum.class, false, ClipInfo::getFramerate),
        ;

        private final String name;
        private final Class<?> type;
        private final Function<ClipInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<ClipInfo, Object> accessor) {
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
        public Class<ClipInfo> getEntityClass() {
            return ClipInfo.class;
        }

        public Function<ClipInfo, Object> getAccessor() {
            return accessor;
        }
    }

    // JPA Constructor
    protected ClipInfo() { }

    // All-args Constructor
    public ClipInfo(Long clipId,
                    DataSourceInfo dataSource,
                    String eventType,
                    DateTime startTime,
                    DateTime endTime,
                    Boolean open,
                    RecordFramerateEnum framerate) {
        // The id may be null for a new clip; all other fields except endTime are checked for null.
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
     * allocationSize 1 must match the database sequence increment; a larger value would hand out
     * ids the sequence did not reserve.
     */
    @Id
    @SequenceGenerator(name = "clip_clip_id_seq", sequenceName = "clip_clip_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "clip_clip_id_seq")
    @Column(name = "clip_id")
    private Long clipId;
    /**
     * Lazy fetch; reading the data source needs an open persistence context.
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
     * Stored as the enum's position number, so reordering or inserting RecordFramerateEnum
     * constants changes what existing rows decode to. Add new values only at the end.
     */
    @Enumerated(EnumType.ORDINAL)
    private RecordFramerateEnum framerate;

    public Optional<Long> getClipId() {
        return Optional.ofNullable(this.clipId);
    }

    public DataSourceInfo getDataSource() {
        return this.dataSource;
    }

    public String getEventType() {
        return this.eventType;
    }

    public DateTime getStartTime() {
        return this.startTime;
    }

    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(this.endTime);
    }

    public Boolean isOpen() {
        return this.open;
    }

    public RecordFramerateEnum getFramerate() {
        return this.framerate;
    }

    public ClipInfo setClipId(Long clipId) {
        this.clipId = clipId;
        return this;
    }

    public ClipInfo setDataSource(DataSourceInfo dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public ClipInfo setEventType(String eventType) {
        this.eventType = eventType;
        return this;
    }

    public ClipInfo setStartTime(DateTime startTime) {
        this.startTime = startTime;
        return this;
    }

    public ClipInfo setEndTime(DateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public ClipInfo setOpen(Boolean open) {
        this.open = open;
        return this;
    }

    public ClipInfo setFramerate(RecordFramerateEnum framerate) {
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
         * Defaults: a new clip is open at the NORMAL rate. Data source, event type and start time
         * have no default and must be set before build().
         */
        private Boolean open = true;
        private RecordFramerateEnum framerate = RecordFramerateEnum.NORMAL;

        // Build an empty Builder
        public Builder() { }

        // Build a builder from an instance, unwrapping Optionals with orElse(null)
        public Builder(ClipInfo original) {
            // Unwraps the Optionals back to null so build() recreates the same nulls.
            this.clipId = original.getClipId().orElse(null);
            this.dataSource = original.getDataSource();
            this.eventType = original.getEventType();
            this.startTime = original.getStartTime();
            this.endTime = original.getEndTime().orElse(null);
            this.open = original.isOpen();
            this.framerate = original.getFramerate();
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

        public ClipInfo build() {
            return new ClipInfo(clipId,
                dataSource,
                eventType,
                startTime,
                endTime,
                open,
                framerate
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClipInfo)) {
            return false;
        }
        ClipInfo that = (ClipInfo) other;
        return Objects.equal(this.clipId, that.clipId)
                && Objects.equal(this.eventType, that.eventType)
                && Objects.equal(this.startTime, that.startTime)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.open, that.open)
                && Objects.equal(this.framerate, that.framerate)
                ;

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clipId, eventType, startTime, endTime, open, framerate);
    }

    @Override
    public String toString() {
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

    @Override
    public Operation<ClipInfo> identity() {
        return Field.CLIP_ID.isEqualTo(clipId);
    }
}
