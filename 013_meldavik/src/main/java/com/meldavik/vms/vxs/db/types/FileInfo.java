package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * A recorded media file on a volume: one piece of a recording segment of a data source.
 */
@Entity
@Table(name = "file")
@BatchSize(size = 555)
public class FileInfo extends EntityBase {

    @Id
    @SequenceGenerator(name = "file_file_id_seq", sequenceName = "file_file_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "file_file_id_seq")
    @Column(name = "file_id")
    private Long fileId;

    /**
     * The path of the file on its volume.
     */
    @Column(name = "filename")
    private String fileName;

    @Column(name = "start_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime startTime;

    /**
     * Absent while the file is still being written.
     */
    @Column(name = "end_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime endTime;

    /**
     * Whether the recorder is still writing the file.
     */
    @Column(name = "open")
    private Boolean open;

    /**
     * The file keeps only the key (indexed) frames of the stream.
     */
    @Column(name = "indexed_frames_only")
    private Boolean indexedFramesOnly;

    /**
     * The file keeps only the frames between key frames, the rest of a stream whose key frames are kept apart.
     */
    @Column(name = "p_frames_only")
    private Boolean pFramesOnly;

    @BatchSize(size = 555)
    @JoinColumn(name = "segment_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private SegmentInfo segment;

    @BatchSize(size = 555)
    @JoinColumn(name = "volume_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private VolumeInfo volume;

    /**
     * The recorder (data storage) that wrote the file.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "data_storage_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DataStorageInfo recorder;

    /**
     * The bookmarks that keep this file; a locked bookmark keeps it from being collected.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "files")
    private Set<BookmarkInfo> bookmarks;

    /**
     * Set by the garbage collector on files it must delete rather than archive; never stored.
     */
    @Transient
    private Boolean forceDelete;

    public enum Field implements DbField<FileInfo> {
        FILE_ID("fileId", Long.class, true, false, FileInfo::getFileId, FileInfo::setFileId),
        FILENAME("fileName", String.class, false, false, FileInfo::getFileName, FileInfo::setFileName),
        START_TIME("startTime", DateTime.class, false, false, FileInfo::getStartTime, FileInfo::setStartTime),
        END_TIME("endTime", DateTime.class, true, false, FileInfo::getEndTime, FileInfo::setEndTime),
        OPEN("open", Boolean.class, false, false, FileInfo::isOpen, FileInfo::setOpen),
        INDEXED_FRAMES_ONLY("indexedFramesOnly", Boolean.class, false, false, FileInfo::isIndexedFramesOnly, FileInfo::setIndexedFramesOnly),
        P_FRAMES_ONLY("pFramesOnly", Boolean.class, false, false, FileInfo::isPFramesOnly, FileInfo::setPFramesOnly),
        SEGMENT("segment", SegmentInfo.class, false, true, FileInfo::getSegment, FileInfo::setSegment),
        VOLUME("volume", VolumeInfo.class, false, true, FileInfo::getVolume, FileInfo::setVolume),
        RECORDER("recorder", DataStorageInfo.class, false, true, FileInfo::getRecorder, FileInfo::setRecorder),
        BOOKMARKS("bookmarks", Set.class, false, true, FileInfo::getBookmarks, null, BookmarkInfo.class, BookmarkInfo.Field.FILES),
        FORCE_DELETE("forceDelete", Boolean.class, true, false, FileInfo::isForceDelete, null);

        private final String name;
        private final Class<?> type;
        private final Function<FileInfo, Object> accessor;
        private final BiConsumer<FileInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<FileInfo, Object> accessor, BiConsumer<FileInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<FileInfo, Object>) setter;
        }

        /**
         * For a collection that another entity's field owns: joinType is that entity and backRef its field, so
         * the field can be used in semi-joins and anti-joins.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<FileInfo, Object> accessor, BiConsumer<FileInfo, V> setter,
                Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this(name, type, optional, isJoin, accessor, setter);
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
        public Class<FileInfo> getEntityClass() {
            return FileInfo.class;
        }

        @Override
        public Function<FileInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<FileInfo, Object> getSetter() {
            return setter;
        }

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
     * For the persistence provider and shadow(): every field starts null.
     */
    protected FileInfo() {
    }

    /**
     * Every argument but the optional ones (fileId, endTime) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public FileInfo(Long fileId, String fileName, DateTime startTime, DateTime endTime, Boolean open, Boolean indexedFramesOnly, Boolean pFramesOnly, SegmentInfo segment, VolumeInfo volume, DataStorageInfo recorder, Set<BookmarkInfo> bookmarks) {
        this.fileId = fileId;
        Preconditions.checkNotNull(fileName, "fileName (String) is a required field");
        this.fileName = fileName;
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        this.endTime = endTime;
        Preconditions.checkNotNull(open, "open (Boolean) is a required field");
        this.open = open;
        Preconditions.checkNotNull(indexedFramesOnly, "indexedFramesOnly (Boolean) is a required field");
        this.indexedFramesOnly = indexedFramesOnly;
        Preconditions.checkNotNull(pFramesOnly, "pFramesOnly (Boolean) is a required field");
        this.pFramesOnly = pFramesOnly;
        Preconditions.checkNotNull(segment, "segment (SegmentInfo) is a required field");
        this.segment = segment;
        Preconditions.checkNotNull(volume, "volume (VolumeInfo) is a required field");
        this.volume = volume;
        Preconditions.checkNotNull(recorder, "recorder (DataStorageInfo) is a required field");
        this.recorder = recorder;
        Preconditions.checkNotNull(bookmarks, "bookmarks (Set<BookmarkInfo>) is a required field");
        this.bookmarks = bookmarks;
    }

    public Optional<Long> getFileId() {
        return Optional.ofNullable(fileId);
    }

    public String getFileName() {
        return fileName;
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

    public Boolean isIndexedFramesOnly() {
        return indexedFramesOnly;
    }

    public Boolean isPFramesOnly() {
        return pFramesOnly;
    }

    public SegmentInfo getSegment() {
        return segment;
    }

    public VolumeInfo getVolume() {
        return volume;
    }

    public DataStorageInfo getRecorder() {
        return recorder;
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<BookmarkInfo> getBookmarks() {
        return Collections.unmodifiableSet(bookmarks);
    }

    public Optional<Boolean> isForceDelete() {
        return Optional.ofNullable(forceDelete);
    }

    public FileInfo setFileId(Long fileId) {
        modified(this.fileId, fileId, Field.FILE_ID);
        this.fileId = fileId;
        return this;
    }

    public FileInfo setFileName(String fileName) {
        modified(this.fileName, fileName, Field.FILENAME);
        this.fileName = fileName;
        return this;
    }

    public FileInfo setStartTime(DateTime startTime) {
        modified(this.startTime, startTime, Field.START_TIME);
        this.startTime = startTime;
        return this;
    }

    public FileInfo setEndTime(DateTime endTime) {
        modified(this.endTime, endTime, Field.END_TIME);
        this.endTime = endTime;
        return this;
    }

    public FileInfo setOpen(Boolean open) {
        modified(this.open, open, Field.OPEN);
        this.open = open;
        return this;
    }

    public FileInfo setIndexedFramesOnly(Boolean indexedFramesOnly) {
        modified(this.indexedFramesOnly, indexedFramesOnly, Field.INDEXED_FRAMES_ONLY);
        this.indexedFramesOnly = indexedFramesOnly;
        return this;
    }

    public FileInfo setPFramesOnly(Boolean pFramesOnly) {
        modified(this.pFramesOnly, pFramesOnly, Field.P_FRAMES_ONLY);
        this.pFramesOnly = pFramesOnly;
        return this;
    }

    public FileInfo setSegment(SegmentInfo segment) {
        modified(this.segment, segment, Field.SEGMENT);
        this.segment = segment;
        return this;
    }

    public FileInfo setVolume(VolumeInfo volume) {
        modified(this.volume, volume, Field.VOLUME);
        this.volume = volume;
        return this;
    }

    public FileInfo setRecorder(DataStorageInfo recorder) {
        modified(this.recorder, recorder, Field.RECORDER);
        this.recorder = recorder;
        return this;
    }

    public FileInfo addBookmarks(BookmarkInfo bookmarks) {
        modified(Field.BOOKMARKS);
        this.bookmarks.add(bookmarks);
        return this;
    }

    public FileInfo addBookmarks(Collection<BookmarkInfo> bookmarks) {
        modified(Field.BOOKMARKS);
        this.bookmarks.addAll(bookmarks);
        return this;
    }

    public FileInfo removeBookmarks(BookmarkInfo bookmarks) {
        modified(Field.BOOKMARKS);
        this.bookmarks.remove(bookmarks);
        return this;
    }

    public FileInfo clearBookmarks() {
        modified(Field.BOOKMARKS);
        bookmarks.clear();
        return this;
    }

    public FileInfo setBookmarks(Set<BookmarkInfo> bookmarks) {
        modified(this.bookmarks, bookmarks, Field.BOOKMARKS);
        this.bookmarks = bookmarks;
        return this;
    }

    public FileInfo setForceDelete(Boolean forceDelete) {
        this.forceDelete = forceDelete;
        return this;
    }

    public static class Builder {
        private Long fileId;
        private String fileName;
        private DateTime startTime;
        private DateTime endTime;
        private Boolean open = false;
        private Boolean indexedFramesOnly = false;
        private Boolean pFramesOnly = false;
        private SegmentInfo segment;
        private VolumeInfo volume;
        private DataStorageInfo recorder;
        private Set<BookmarkInfo> bookmarks = new HashSet<>();
        private Boolean forceDelete;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(FileInfo original) {
            fileId = original.getFileId().orElse(null);
            fileName = original.fileName;
            startTime = original.startTime;
            endTime = original.getEndTime().orElse(null);
            open = original.open;
            indexedFramesOnly = original.indexedFramesOnly;
            pFramesOnly = original.pFramesOnly;
            segment = original.segment;
            volume = original.volume;
            recorder = original.recorder;
            addBookmarks(original.getBookmarks());
            forceDelete = original.isForceDelete().orElse(null);
        }

        public Builder fileId(Long fileId) {
            this.fileId = fileId;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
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

        public Builder indexedFramesOnly(Boolean indexedFramesOnly) {
            this.indexedFramesOnly = indexedFramesOnly;
            return this;
        }

        public Builder pFramesOnly(Boolean pFramesOnly) {
            this.pFramesOnly = pFramesOnly;
            return this;
        }

        public Builder segment(SegmentInfo segment) {
            this.segment = segment;
            return this;
        }

        public Builder volume(VolumeInfo volume) {
            this.volume = volume;
            return this;
        }

        public Builder recorder(DataStorageInfo recorder) {
            this.recorder = recorder;
            return this;
        }

        public Builder addBookmarks(BookmarkInfo bookmarks) {
            this.bookmarks.add(bookmarks);
            return this;
        }

        public Builder addBookmarks(Collection<BookmarkInfo> bookmarks) {
            this.bookmarks.addAll(bookmarks);
            return this;
        }

        public Builder removeBookmarks(BookmarkInfo bookmarks) {
            this.bookmarks.remove(bookmarks);
            return this;
        }

        public Builder clearBookmarks() {
            bookmarks.clear();
            return this;
        }

        public Builder forceDelete(Boolean forceDelete) {
            this.forceDelete = forceDelete;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public FileInfo build() {
            FileInfo built = new FileInfo(fileId, fileName, startTime, endTime, open, indexedFramesOnly, pFramesOnly, segment, volume, recorder, bookmarks);
            built.forceDelete = forceDelete;
            return built;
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
        if (!(other instanceof FileInfo)) {
            return false;
        }
        FileInfo that = (FileInfo) other;
        return Objects.equal(fileId, that.fileId)
                && Objects.equal(fileName, that.fileName)
                && Objects.equal(startTime, that.startTime)
                && Objects.equal(endTime, that.endTime)
                && Objects.equal(open, that.open)
                && Objects.equal(indexedFramesOnly, that.indexedFramesOnly)
                && Objects.equal(pFramesOnly, that.pFramesOnly);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fileId, fileName, startTime, endTime, open, indexedFramesOnly, pFramesOnly);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(FileInfo.class)
                .add("fileId", fileId)
                .add("fileName", fileName)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .add("open", open)
                .add("indexedFramesOnly", indexedFramesOnly)
                .add("pFramesOnly", pFramesOnly)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(FileInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<FileInfo> identity() {
        return Field.FILE_ID.isEqualTo(fileId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public FileInfo shadow() {
        FileInfo shadow = new FileInfo();
        shadow.fileId = fileId;
        shadow.fileName = fileName;
        shadow.startTime = startTime;
        shadow.endTime = endTime;
        shadow.open = open;
        shadow.indexedFramesOnly = indexedFramesOnly;
        shadow.pFramesOnly = pFramesOnly;
        shadow.segment = segment;
        shadow.volume = volume;
        shadow.recorder = recorder;
        shadow.forceDelete = forceDelete;
        return shadow;
    }

    @Override
    public FileInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof FileInfo);
        return merge((FileInfo) that);
    }

    public FileInfo merge(FileInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public FileInfo merge(FileInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.FILENAME)) {
            setFileName(that.fileName);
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
        if (fieldsToMerge.contains(Field.INDEXED_FRAMES_ONLY)) {
            setIndexedFramesOnly(that.indexedFramesOnly);
        }
        if (fieldsToMerge.contains(Field.P_FRAMES_ONLY)) {
            setPFramesOnly(that.pFramesOnly);
        }
        if (fieldsToMerge.contains(Field.SEGMENT)) {
            setSegment(that.segment);
        }
        if (fieldsToMerge.contains(Field.VOLUME)) {
            setVolume(that.volume);
        }
        if (fieldsToMerge.contains(Field.RECORDER)) {
            setRecorder(that.recorder);
        }
        return this;
    }
}

