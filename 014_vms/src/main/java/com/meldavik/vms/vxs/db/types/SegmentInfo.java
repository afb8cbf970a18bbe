/*
 * Maps one row of the segment table to a Hibernate entity. It holds the key, a data source, a list
 * of files, and codec, track, time range, media source, resolution and framerate. Field lists each
 * property with its name, type, optional and join flags, getter and setter, so generic code can
 * read and write a SegmentInfo by field. Each setter passes the old and new value to the inherited
 * modified(...) before storing; the file-list methods report FILES alone. Builder applies defaults
 * and builds through the checking constructor, shadow() takes a snapshot, and merge copies chosen
 * fields through the setters.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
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
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * Hibernate may load up to 555 uninitialized instances of this entity in one query when one of
 * them is fetched.
 */
@Entity
@Table(name = "segment")
@BatchSize(size = 555)
public class SegmentInfo extends EntityBase {

    /**
     * With allocationSize 1, each insert takes exactly one value from the sequence. The key is
     * null until then, which is why getSegmentId returns an Optional.
     */
    @SequenceGenerator(name = "segment_segment_id_seq", sequenceName = "segment_segment_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "segment_segment_id_seq")
    @Id
    @Column(name="segment_id")
    private Long segmentId;

    /**
     * Eager, so the data source is loaded with the segment. equals, hashCode and toString leave it
     * out.
     */
    @JoinColumn(name="data_source_id")
    @ManyToOne(fetch=FetchType.EAGER)
    private DataSourceInfo dataSource;

    /**
     * The join column sits on the one-to-many side, so segment_id is a foreign key in the file
     * table. The list loads on first access, and getBackRef points to FileInfo.Field.SEGMENT for
     * it.
     */
    @JoinColumn(name="segment_id")
    @OneToMany(fetch=FetchType.LAZY)
    private List<FileInfo> files;

    private String fmtp;

    @Column(name="codec_type")
    private String codecType;

    /**
     * The column is "track" but the property name is "trackId"; Field.TRACK uses the property
     * name.
     */
    @Column(name="track")
    private Integer trackId;

    @Column(name="start_time")
    @Convert(converter=DateTimeConverter.class)
    private org.joda.time.DateTime startTime;

    @Column(name="end_time")
    @Convert(converter=DateTimeConverter.class)
    private org.joda.time.DateTime endTime;

    /**
     * Stored as the constant's name, so renaming a constant leaves existing rows unmatched, while
     * reordering constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name="media_src")
    private MediaSourceEnum mediaSource;

    @Column(name="resolution_x")
    private Integer xDimension;

    @Column(name="resolution_y")
    private Integer yDimension;

    private Double framerate;

    /**
     * Constructor arguments are, in order: property name, Java type, optional flag, join flag,
     * getter, setter. For example, RESOLUTION_X is an optional column that is not a join, while
     * DATA_SOURCE is a required join.
     */
    public enum Field implements DbField<SegmentInfo> {
        /**
         * Optional because the key stays null until the sequence assigns it.
         */
        SEGMENT_ID("segmentId", Long.class, true, false, SegmentInfo::getSegmentId, SegmentInfo::setSegmentId),
        DATA_SOURCE("dataSource", DataSourceInfo.class, false, true, SegmentInfo::getDataSource, SegmentInfo::setDataSource),
        /**
         * The type is the raw List.class, and the setter is null, so getSetter() returns null for
         * FILES.
         */
        FILES("files", List.class, false, true, SegmentInfo::getFiles, null),
        FMTP("fmtp", String.class, true, false, SegmentInfo::getFmtp, SegmentInfo::setFmtp),
        CODEC_TYPE("codecType", String.class, false, false, SegmentInfo::getCodecType, SegmentInfo::setCodecType),
        TRACK("trackId", Integer.class, false, false, SegmentInfo::getTrackId, SegmentInfo::setTrackId),
        START_TIME("startTime", org.joda.time.DateTime.class, false, false, SegmentInfo::getStartTime, SegmentInfo::setStartTime),
        END_TIME("endTime", org.joda.time.DateTime.class, true, false, SegmentInfo::getEndTime, SegmentInfo::setEndTime),
        MEDIA_SRC("mediaSource", MediaSourceEnum.class, false, false, SegmentInfo::getMediaSource, SegmentInfo::setMediaSource),
        RESOLUTION_X("xDimension", Integer.class, true, false, SegmentInfo::getXDimension, SegmentInfo::setXDimension),
        RESOLUTION_Y("yDimension", Integer.class, true, false, SegmentInfo::getYDimension, SegmentInfo::setYDimension),
        FRAMERATE("framerate", Double.class, true, false, SegmentInfo::getFramerate, SegmentInfo::setFramerate);

        private final String name;
        private final Class<?> type;
        /**
         * For the properties whose getters return Optional (SEGMENT_ID, FMTP, END_TIME,
         * RESOLUTION_X, RESOLUTION_Y, FRAMERATE), the accessor yields an Optional wrapper, not the
         * raw value of the declared type.
         */
        private final Function<SegmentInfo, Object> accessor;
        private final BiConsumer<SegmentInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<SegmentInfo, Object> accessor, BiConsumer<SegmentInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<SegmentInfo, Object>) setter;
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
        public Class<SegmentInfo> getEntityClass() {
            return SegmentInfo.class;
        }

        @Override
        public Function<SegmentInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<SegmentInfo, Object> getSetter() {
            return setter;
        }

        /**
         * The files of a segment join back to it through FileInfo's segment.
         */
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Optional<Class<EntityBase>> getJoinType() {
            return this == FILES ? Optional.of((Class) FileInfo.class) : Optional.empty();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Optional<DbField<EntityBase>> getBackRef() {
            // Only FILES has a join type and back reference. DATA_SOURCE is flagged as a join, yet
            // both methods return empty for it.
            return this == FILES ? Optional.of((DbField) FileInfo.Field.SEGMENT) : Optional.empty();
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected SegmentInfo() {
    }

    /**
     * Every argument but the optional ones (segmentId, fmtp, endTime, xDimension, yDimension, framerate) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public SegmentInfo(Long segmentId, DataSourceInfo dataSource, List<FileInfo> files, String fmtp, String codecType, Integer trackId, org.joda.time.DateTime startTime, org.joda.time.DateTime endTime, MediaSourceEnum mediaSource, Integer xDimension, Integer yDimension, Double framerate) {
        this.segmentId = segmentId;
        // Checks run in argument order, so the first null required argument names the exception.
        // If both dataSource and codecType are null, the message names dataSource.
        Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
        this.dataSource = dataSource;
        Preconditions.checkNotNull(files, "files (List<FileInfo>) is a required field");
        this.files = files;
        this.fmtp = fmtp;
        Preconditions.checkNotNull(codecType, "codecType (String) is a required field");
        this.codecType = codecType;
        Preconditions.checkNotNull(trackId, "trackId (Integer) is a required field");
        this.trackId = trackId;
        Preconditions.checkNotNull(startTime, "startTime (org.joda.time.DateTime) is a required field");
        this.startTime = startTime;
        this.endTime = endTime;
        Preconditions.checkNotNull(mediaSource, "mediaSource (MediaSourceEnum) is a required field");
        this.mediaSource = mediaSource;
        this.xDimension = xDimension;
        this.yDimension = yDimension;
        this.framerate = framerate;
    }

    public Optional<Long> getSegmentId() {
        // A null key, as before insert, becomes Optional.empty().
        return Optional.ofNullable(segmentId);
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public List<FileInfo> getFiles() {
        // The files field is null on a shadow, and Collections.unmodifiableList throws
        // NullPointerException for null, so getFiles() fails there.
        return Collections.unmodifiableList(files);
    }

    public Optional<String> getFmtp() {
        return Optional.ofNullable(fmtp);
    }

    public String getCodecType() {
        return codecType;
    }

    public Integer getTrackId() {
        return trackId;
    }

    public org.joda.time.DateTime getStartTime() {
        return startTime;
    }

    public Optional<org.joda.time.DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    public MediaSourceEnum getMediaSource() {
        return mediaSource;
    }

    public Optional<Integer> getXDimension() {
        return Optional.ofNullable(xDimension);
    }

    public Optional<Integer> getYDimension() {
        return Optional.ofNullable(yDimension);
    }

    public Optional<Double> getFramerate() {
        return Optional.ofNullable(framerate);
    }

    public SegmentInfo setSegmentId(Long segmentId) {
        // modified(...) is called before assignment because it needs the previous value, which the
        // assignment overwrites. Every setter below follows this order.
        modified(this.segmentId, segmentId, Field.SEGMENT_ID);
        this.segmentId = segmentId;
        return this;
    }

    public SegmentInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    public SegmentInfo addFiles(FileInfo files) {
        // FILES is reported before the list is touched and without comparing contents. It counts
        // even when the list ends up unchanged, as with removeFiles of an element that is not
        // present.
        modified(Field.FILES);
        this.files.add(files);
        return this;
    }

    public SegmentInfo addFiles(Collection<FileInfo> files) {
        modified(Field.FILES);
        // addAll throws NullPointerException for a null collection, after FILES has already been
        // reported.
        this.files.addAll(files);
        return this;
    }

    public SegmentInfo removeFiles(FileInfo files) {
        modified(Field.FILES);
        this.files.remove(files);
        return this;
    }

    public SegmentInfo clearFiles() {
        modified(Field.FILES);
        files.clear();
        return this;
    }

    public SegmentInfo setFiles(List<FileInfo> files) {
        // The passed list is kept by reference, so later changes to it by the caller show up in
        // this entity without a further report.
        modified(this.files, files, Field.FILES);
        this.files = files;
        return this;
    }

    public SegmentInfo setFmtp(String fmtp) {
        modified(this.fmtp, fmtp, Field.FMTP);
        this.fmtp = fmtp;
        return this;
    }

    public SegmentInfo setCodecType(String codecType) {
        modified(this.codecType, codecType, Field.CODEC_TYPE);
        this.codecType = codecType;
        return this;
    }

    public SegmentInfo setTrackId(Integer trackId) {
        modified(this.trackId, trackId, Field.TRACK);
        this.trackId = trackId;
        return this;
    }

    public SegmentInfo setStartTime(org.joda.time.DateTime startTime) {
        modified(this.startTime, startTime, Field.START_TIME);
        this.startTime = startTime;
        return this;
    }

    public SegmentInfo setEndTime(org.joda.time.DateTime endTime) {
        modified(this.endTime, endTime, Field.END_TIME);
        this.endTime = endTime;
        return this;
    }

    public SegmentInfo setMediaSource(MediaSourceEnum mediaSource) {
        modified(this.mediaSource, mediaSource, Field.MEDIA_SRC);
        this.mediaSource = mediaSource;
        return this;
    }

    public SegmentInfo setXDimension(Integer xDimension) {
        modified(this.xDimension, xDimension, Field.RESOLUTION_X);
        this.xDimension = xDimension;
        return this;
    }

    public SegmentInfo setYDimension(Integer yDimension) {
        modified(this.yDimension, yDimension, Field.RESOLUTION_Y);
        this.yDimension = yDimension;
        return this;
    }

    public SegmentInfo setFramerate(Double framerate) {
        modified(this.framerate, framerate, Field.FRAMERATE);
        this.framerate = framerate;
        return this;
    }

    public static class Builder {
        private Long segmentId;
        private DataSourceInfo dataSource;
        /**
         * Each builder starts with its own empty list, so files added here are never shared
         * between builders.
         */
        private List<FileInfo> files = new ArrayList<>();
        private String fmtp;
        private String codecType;
        /**
         * The defaults are track 1 and media source PRIMARY. dataSource and codecType have no
         * default, so build() throws unless both are set.
         */
        private Integer trackId = 1;
        /**
         * The time is taken when the builder is created, not when build() runs; a builder kept for
         * a minute produces a start time a minute old.
         */
        private org.joda.time.DateTime startTime = org.joda.time.DateTime.now();
        private org.joda.time.DateTime endTime;
        private MediaSourceEnum mediaSource = MediaSourceEnum.PRIMARY;
        private Integer xDimension;
        private Integer yDimension;
        private Double framerate;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(SegmentInfo original) {
            // Optional getters are unwrapped back to null so the builder holds plain values.
            segmentId = original.getSegmentId().orElse(null);
            dataSource = original.dataSource;
            // Copies the elements into this builder's own list. A shadow's null list makes
            // getFiles() throw here, so a shadow cannot be the original.
            addFiles(original.getFiles());
            fmtp = original.getFmtp().orElse(null);
            codecType = original.codecType;
            // Required fields are read straight from the fields, since their getters do not wrap
            // them.
            trackId = original.trackId;
            startTime = original.startTime;
            endTime = original.getEndTime().orElse(null);
            mediaSource = original.mediaSource;
            xDimension = original.getXDimension().orElse(null);
            yDimension = original.getYDimension().orElse(null);
            framerate = original.getFramerate().orElse(null);
        }

        public Builder segmentId(Long segmentId) {
            this.segmentId = segmentId;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder addFiles(FileInfo files) {
            this.files.add(files);
            return this;
        }

        public Builder addFiles(Collection<FileInfo> files) {
            this.files.addAll(files);
            return this;
        }

        /**
         * Removes only the first element equal to the argument, if any.
         */
        public Builder removeFiles(FileInfo files) {
            this.files.remove(files);
            return this;
        }

        public Builder clearFiles() {
            files.clear();
            return this;
        }

        public Builder fmtp(String fmtp) {
            this.fmtp = fmtp;
            return this;
        }

        public Builder codecType(String codecType) {
            this.codecType = codecType;
            return this;
        }

        public Builder trackId(Integer trackId) {
            this.trackId = trackId;
            return this;
        }

        public Builder startTime(org.joda.time.DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(org.joda.time.DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder mediaSource(MediaSourceEnum mediaSource) {
            this.mediaSource = mediaSource;
            return this;
        }

        public Builder xDimension(Integer xDimension) {
            this.xDimension = xDimension;
            return this;
        }

        public Builder yDimension(Integer yDimension) {
            this.yDimension = yDimension;
            return this;
        }

        public Builder framerate(Double framerate) {
            this.framerate = framerate;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public SegmentInfo build() {
            // The constructor's null checks run here, so missing required values surface at build
            // time, not while setting.
            return new SegmentInfo(segmentId, dataSource, files, fmtp, codecType, trackId, startTime, endTime, mediaSource, xDimension, yDimension, framerate);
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
        if (!(other instanceof SegmentInfo)) {
            return false;
        }
        SegmentInfo that = (SegmentInfo) other;
        // Objects.equal treats two nulls as equal, so two unsaved segments with identical values
        // compare equal because both keys are null. Since instanceof is used, a subclass instance
        // can equal a plain one.
        return Objects.equal(segmentId, that.segmentId)
                && Objects.equal(fmtp, that.fmtp)
                && Objects.equal(codecType, that.codecType)
                && Objects.equal(trackId, that.trackId)
                && Objects.equal(startTime, that.startTime)
                && Objects.equal(endTime, that.endTime)
                && Objects.equal(mediaSource, that.mediaSource)
                && Objects.equal(xDimension, that.xDimension)
                && Objects.equal(yDimension, that.yDimension)
                && Objects.equal(framerate, that.framerate);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal instances hash alike. The hash changes whenever
        // one of these fields changes, including when the key is assigned, so an instance put in a
        // hash set before it gets its key is no longer found there afterwards.
        return Objects.hashCode(segmentId, fmtp, codecType, trackId, startTime, endTime, mediaSource, xDimension, yDimension, framerate);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset optional fields from the text. The data source and files are
        // never printed, so printing does not load them.
        return MoreObjects.toStringHelper(SegmentInfo.class)
                .add("segmentId", segmentId)
                .add("fmtp", fmtp)
                .add("codecType", codecType)
                .add("trackId", trackId)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .add("mediaSource", mediaSource)
                .add("xDimension", xDimension)
                .add("yDimension", yDimension)
                .add("framerate", framerate)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copy gets its own file list, so editing the builder does not alter the copied entity.
     */
    public static Builder builder(SegmentInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<SegmentInfo> identity() {
        // Builds an operation on SEGMENT_ID that compares against this instance's current key.
        return Field.SEGMENT_ID.isEqualTo(segmentId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public SegmentInfo shadow() {
        // The no-argument constructor leaves files null, and nothing below sets it.
        SegmentInfo shadow = new SegmentInfo();
        shadow.segmentId = segmentId;
        // The reference is shared, not copied, so the shadow and the entity point to the same
        // DataSourceInfo.
        shadow.dataSource = dataSource;
        shadow.fmtp = fmtp;
        shadow.codecType = codecType;
        shadow.trackId = trackId;
        shadow.startTime = startTime;
        shadow.endTime = endTime;
        shadow.mediaSource = mediaSource;
        shadow.xDimension = xDimension;
        shadow.yDimension = yDimension;
        shadow.framerate = framerate;
        return shadow;
    }

    @Override
    public SegmentInfo merge(EntityBase that) {
        // Throws IllegalArgumentException for null or for any other entity type.
        Preconditions.checkArgument(that instanceof SegmentInfo);
        return merge((SegmentInfo) that);
    }

    public SegmentInfo merge(SegmentInfo that) {
        // allOf also contains SEGMENT_ID and FILES, but the merge below has no branch for either,
        // so they are never copied.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public SegmentInfo merge(SegmentInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.DATA_SOURCE)) {
            // Values are read from the fields of that, not from its Optional getters, so nulls are
            // copied too. Merging an instance without an end time clears this one's end time, and
            // a null dataSource is accepted here although the constructor rejects it.
            setDataSource(that.dataSource);
        }
        if (fieldsToMerge.contains(Field.FMTP)) {
            setFmtp(that.fmtp);
        }
        if (fieldsToMerge.contains(Field.CODEC_TYPE)) {
            setCodecType(that.codecType);
        }
        if (fieldsToMerge.contains(Field.TRACK)) {
            setTrackId(that.trackId);
        }
        if (fieldsToMerge.contains(Field.START_TIME)) {
            setStartTime(that.startTime);
        }
        if (fieldsToMerge.contains(Field.END_TIME)) {
            setEndTime(that.endTime);
        }
        if (fieldsToMerge.contains(Field.MEDIA_SRC)) {
            setMediaSource(that.mediaSource);
        }
        if (fieldsToMerge.contains(Field.RESOLUTION_X)) {
            setXDimension(that.xDimension);
        }
        if (fieldsToMerge.contains(Field.RESOLUTION_Y)) {
            setYDimension(that.yDimension);
        }
        if (fieldsToMerge.contains(Field.FRAMERATE)) {
            setFramerate(that.framerate);
        }
        // Returns this, not that, so calls can be chained on the merged entity.
        return this;
    }
}
