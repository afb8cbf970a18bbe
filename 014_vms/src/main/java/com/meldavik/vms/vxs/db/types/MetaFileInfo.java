/*
 * Maps one meta_file row linking a FileInfo to a SegmentInfo, with a sequence-generated key, a
 * required start time and an optional end time. New instances come from the public constructor or
 * the Builder, and both reject a null file, segment or start time; the persistence provider uses
 * the empty constructor instead. Each setter hands the old value, the new value and its Field
 * constant to modified() from EntityBase before storing, and merge() copies values through those
 * setters. equals, hashCode and toString cover only the key and the two times, and the Field enum
 * lets DbField-based code read and write each property without naming its getter.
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
@Table(name = "meta_file")
@BatchSize(size = 555)
public class MetaFileInfo extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "meta_file_meta_file_id_seq")
    @SequenceGenerator(name = "meta_file_meta_file_id_seq", sequenceName = "meta_file_meta_file_id_seq", allocationSize = 1)
    @Column(name = "meta_file_id")
    private Long metaFileId;

    /**
     * Fetched lazily: the FileInfo is loaded only when first used, unlike segment below.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="file_id")
    private FileInfo file;

    /**
     * Fetched eagerly, so loading a MetaFileInfo also loads its SegmentInfo.
     */
    @ManyToOne(fetch=FetchType.EAGER)
    @JoinColumn(name="segment_id")
    private SegmentInfo segment;

    @Column(name="start_time")
    @Convert(converter=DateTimeConverter.class)
    private DateTime startTime;

    @Column(name="end_time")
    @Convert(converter=DateTimeConverter.class)
    private DateTime endTime;

    /**
     * The two booleans after the type are optional, then isJoin. For optional fields the accessor
     * is the getter that returns an Optional, so it yields an Optional (empty when null), while
     * the setter takes the bare value.
     */
    public enum Field implements DbField<MetaFileInfo> {
        /**
         * The key is optional, matching getMetaFileId returning Optional<Long>.
         */
        META_FILE_ID("metaFileId", Long.class, true, false, MetaFileInfo::getMetaFileId, MetaFileInfo::setMetaFileId),
        /**
         * FILE and SEGMENT are the only join fields, and both are required.
         */
        FILE("file", FileInfo.class, false, true, MetaFileInfo::getFile, MetaFileInfo::setFile),
        SEGMENT("segment", SegmentInfo.class, false, true, MetaFileInfo::getSegment, MetaFileInfo::setSegment),
        START_TIME("startTime", DateTime.class, false, false, MetaFileInfo::getStartTime, MetaFileInfo::setStartTime),
        END_TIME("endTime", DateTime.class, true, false, MetaFileInfo::getEndTime, MetaFileInfo::setEndTime);

        private final String name;
        private final Class<?> type;
        private final Function<MetaFileInfo, Object> accessor;
        private final BiConsumer<MetaFileInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<MetaFileInfo, Object> accessor, BiConsumer<MetaFileInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<MetaFileInfo, Object>) setter;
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
        public Class<MetaFileInfo> getEntityClass() {
            return MetaFileInfo.class;
        }

        @Override
        public Function<MetaFileInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<MetaFileInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected MetaFileInfo() {
    }

    /**
     * Every argument but the optional ones (metaFileId, endTime) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public MetaFileInfo(Long metaFileId, FileInfo file, SegmentInfo segment, DateTime startTime, DateTime endTime) {
        // metaFileId is normally null for a new row; the sequence generator fills it when the
        // entity is persisted.
        this.metaFileId = metaFileId;
        // The checks run in argument order, so with both file and startTime null the message names
        // file.
        Preconditions.checkNotNull(file, "file (FileInfo) is a required field");
        this.file = file;
        Preconditions.checkNotNull(segment, "segment (SegmentInfo) is a required field");
        this.segment = segment;
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Optional<Long> getMetaFileId() {
        return Optional.ofNullable(metaFileId);
    }

    public FileInfo getFile() {
        return file;
    }

    public SegmentInfo getSegment() {
        return segment;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    public MetaFileInfo setMetaFileId(Long metaFileId) {
        // Each setter calls modified() while the field still holds the old value, then assigns and
        // returns this so calls can be chained.
        modified(this.metaFileId, metaFileId, Field.META_FILE_ID);
        this.metaFileId = metaFileId;
        return this;
    }

    public MetaFileInfo setFile(FileInfo file) {
        modified(this.file, file, Field.FILE);
        this.file = file;
        return this;
    }

    public MetaFileInfo setSegment(SegmentInfo segment) {
        modified(this.segment, segment, Field.SEGMENT);
        this.segment = segment;
        return this;
    }

    public MetaFileInfo setStartTime(DateTime startTime) {
        modified(this.startTime, startTime, Field.START_TIME);
        this.startTime = startTime;
        return this;
    }

    public MetaFileInfo setEndTime(DateTime endTime) {
        modified(this.endTime, endTime, Field.END_TIME);
        this.endTime = endTime;
        return this;
    }

    /**
     * Holds values with no checks of its own; validation happens only in build() through the
     * entity constructor. A builder can be built more than once, and each entity shares the same
     * FileInfo, SegmentInfo and DateTime references.
     */
    public static class Builder {
        private Long metaFileId;
        private FileInfo file;
        private SegmentInfo segment;
        private DateTime startTime;
        private DateTime endTime;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(MetaFileInfo original) {
            // The Optional getters are unwrapped back to null, giving the same values the
            // neighbouring lines read straight from the fields.
            metaFileId = original.getMetaFileId().orElse(null);
            file = original.file;
            segment = original.segment;
            startTime = original.startTime;
            endTime = original.getEndTime().orElse(null);
        }

        public Builder metaFileId(Long metaFileId) {
            this.metaFileId = metaFileId;
            return this;
        }

        public Builder file(FileInfo file) {
            this.file = file;
            return this;
        }

        public Builder segment(SegmentInfo segment) {
            this.segment = segment;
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

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public MetaFileInfo build() {
            // Example: builder().segment(s).startTime(t).build() throws NullPointerException with
            // the file message, because file is checked first.
            return new MetaFileInfo(metaFileId, file, segment, startTime, endTime);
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
        if (!(other instanceof MetaFileInfo)) {
            return false;
        }
        MetaFileInfo that = (MetaFileInfo) other;
        // Two unsaved instances with null keys and equal times compare equal even when their file
        // or segment differ.
        return Objects.equal(metaFileId, that.metaFileId)
                && Objects.equal(startTime, that.startTime)
                && Objects.equal(endTime, that.endTime);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal entities hash alike; the value changes
        // once the key is assigned or a time is set.
        return Objects.hashCode(metaFileId, startTime, endTime);
    }

    @Override
    public String toString() {
        // Relations are left out, and omitNullValues drops null entries: an unsaved row with no
        // end time prints only startTime.
        return MoreObjects.toStringHelper(MetaFileInfo.class)
                .add("metaFileId", metaFileId)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(MetaFileInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<MetaFileInfo> identity() {
        // Passes the current key as it stands, null included.
        return Field.META_FILE_ID.isEqualTo(metaFileId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public MetaFileInfo shadow() {
        // The protected constructor skips the required-field checks, and direct assignment skips
        // modified(). The references are shared with this entity, not cloned.
        MetaFileInfo shadow = new MetaFileInfo();
        shadow.metaFileId = metaFileId;
        shadow.file = file;
        shadow.segment = segment;
        shadow.startTime = startTime;
        shadow.endTime = endTime;
        return shadow;
    }

    @Override
    public MetaFileInfo merge(EntityBase that) {
        // A null argument or another entity type fails here with IllegalArgumentException before
        // any field is touched.
        Preconditions.checkArgument(that instanceof MetaFileInfo);
        return merge((MetaFileInfo) that);
    }

    public MetaFileInfo merge(MetaFileInfo that) {
        // allOf includes META_FILE_ID, but the three-argument merge has no branch for it.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public MetaFileInfo merge(MetaFileInfo that, Set<Field> fieldsToMerge) {
        // Each branch calls the setter even when the value is unchanged; what counts as a change
        // is left to modified(). With an empty set this returns at once without reading that.
        if (fieldsToMerge.contains(Field.FILE)) {
            setFile(that.file);
        }
        if (fieldsToMerge.contains(Field.SEGMENT)) {
            setSegment(that.segment);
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
