package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.PathConverter;
import com.meldavik.vms.util.expressions.Operation;

import java.nio.file.Path;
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

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * A file of analytics data (motion found by the recorder's own analysis) written for a data source on a volume.
 */
@Entity
@Table(name = "analytics_file")
@BatchSize(size = 555)
public class AnalyticsFileInfo extends EntityBase {

    @Id
    @SequenceGenerator(name = "analytics_file_analytics_file_id_seq", sequenceName = "analytics_file_analytics_file_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "analytics_file_analytics_file_id_seq")
    @Column(name = "analytics_file_id")
    private Long analyticsFileId;

    @BatchSize(size = 555)
    @JoinColumn(name = "data_source_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DataSourceInfo dataSource;

    /**
     * Where the file lies on its volume.
     */
    @Column(name = "path")
    @Convert(converter = PathConverter.class)
    private Path path;

    @BatchSize(size = 555)
    @JoinColumn(name = "volume_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private VolumeInfo volume;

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
     * The bookmarks that keep this file from being collected.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "analyticsFiles")
    private Set<BookmarkInfo> bookmarks;

    public enum Field implements DbField<AnalyticsFileInfo> {
        ANALYTICS_FILE_ID("analyticsFileId", Long.class, true, false, AnalyticsFileInfo::getAnalyticsFileId, AnalyticsFileInfo::setAnalyticsFileId),
        DATA_SOURCE("dataSource", DataSourceInfo.class, false, true, AnalyticsFileInfo::getDataSource, AnalyticsFileInfo::setDataSource),
        PATH("path", Path.class, false, false, AnalyticsFileInfo::getPath, AnalyticsFileInfo::setPath),
        VOLUME("volume", VolumeInfo.class, false, true, AnalyticsFileInfo::getVolume, AnalyticsFileInfo::setVolume),
        START_TIME("startTime", DateTime.class, false, false, AnalyticsFileInfo::getStartTime, AnalyticsFileInfo::setStartTime),
        END_TIME("endTime", DateTime.class, true, false, AnalyticsFileInfo::getEndTime, AnalyticsFileInfo::setEndTime),
        BOOKMARKS("bookmarks", Set.class, false, true, AnalyticsFileInfo::getBookmarks, null, BookmarkInfo.class, BookmarkInfo.Field.ANALYTICS_FILES);

        private final String name;
        private final Class<?> type;
        private final Function<AnalyticsFileInfo, Object> accessor;
        private final BiConsumer<AnalyticsFileInfo, Object> setter;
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
                Function<AnalyticsFileInfo, Object> accessor, BiConsumer<AnalyticsFileInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<AnalyticsFileInfo, Object>) setter;
        }

        /**
         * For a collection that another entity's field owns: joinType is that entity and backRef its field, so
         * the field can be used in semi-joins and anti-joins.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<AnalyticsFileInfo, Object> accessor, BiConsumer<AnalyticsFileInfo, V> setter,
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
        public Class<AnalyticsFileInfo> getEntityClass() {
            return AnalyticsFileInfo.class;
        }

        @Override
        public Function<AnalyticsFileInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<AnalyticsFileInfo, Object> getSetter() {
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
    protected AnalyticsFileInfo() {
    }

    /**
     * Every argument but the optional ones (analyticsFileId, endTime) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public AnalyticsFileInfo(Long analyticsFileId, DataSourceInfo dataSource, Path path, VolumeInfo volume, DateTime startTime, DateTime endTime, Set<BookmarkInfo> bookmarks) {
        this.analyticsFileId = analyticsFileId;
        Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
        this.dataSource = dataSource;
        Preconditions.checkNotNull(path, "path (Path) is a required field");
        this.path = path;
        Preconditions.checkNotNull(volume, "volume (VolumeInfo) is a required field");
        this.volume = volume;
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        this.endTime = endTime;
        Preconditions.checkNotNull(bookmarks, "bookmarks (Set<BookmarkInfo>) is a required field");
        this.bookmarks = bookmarks;
    }

    public Optional<Long> getAnalyticsFileId() {
        return Optional.ofNullable(analyticsFileId);
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    public Path getPath() {
        return path;
    }

    public VolumeInfo getVolume() {
        return volume;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<BookmarkInfo> getBookmarks() {
        return Collections.unmodifiableSet(bookmarks);
    }

    public AnalyticsFileInfo setAnalyticsFileId(Long analyticsFileId) {
        modified(this.analyticsFileId, analyticsFileId, Field.ANALYTICS_FILE_ID);
        this.analyticsFileId = analyticsFileId;
        return this;
    }

    public AnalyticsFileInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    public AnalyticsFileInfo setPath(Path path) {
        modified(this.path, path, Field.PATH);
        this.path = path;
        return this;
    }

    public AnalyticsFileInfo setVolume(VolumeInfo volume) {
        modified(this.volume, volume, Field.VOLUME);
        this.volume = volume;
        return this;
    }

    public AnalyticsFileInfo setStartTime(DateTime startTime) {
        modified(this.startTime, startTime, Field.START_TIME);
        this.startTime = startTime;
        return this;
    }

    public AnalyticsFileInfo setEndTime(DateTime endTime) {
        modified(this.endTime, endTime, Field.END_TIME);
        this.endTime = endTime;
        return this;
    }

    public AnalyticsFileInfo addBookmarks(BookmarkInfo bookmarks) {
        modified(Field.BOOKMARKS);
        this.bookmarks.add(bookmarks);
        return this;
    }

    public AnalyticsFileInfo addBookmarks(Collection<BookmarkInfo> bookmarks) {
        modified(Field.BOOKMARKS);
        this.bookmarks.addAll(bookmarks);
        return this;
    }

    public AnalyticsFileInfo removeBookmarks(BookmarkInfo bookmarks) {
        modified(Field.BOOKMARKS);
        this.bookmarks.remove(bookmarks);
        return this;
    }

    public AnalyticsFileInfo clearBookmarks() {
        modified(Field.BOOKMARKS);
        bookmarks.clear();
        return this;
    }

    public AnalyticsFileInfo setBookmarks(Set<BookmarkInfo> bookmarks) {
        modified(this.bookmarks, bookmarks, Field.BOOKMARKS);
        this.bookmarks = bookmarks;
        return this;
    }

    public static class Builder {
        private Long analyticsFileId;
        private DataSourceInfo dataSource;
        private Path path;
        private VolumeInfo volume;
        private DateTime startTime;
        private DateTime endTime;
        private Set<BookmarkInfo> bookmarks = new HashSet<>();

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(AnalyticsFileInfo original) {
            analyticsFileId = original.getAnalyticsFileId().orElse(null);
            dataSource = original.dataSource;
            path = original.path;
            volume = original.volume;
            startTime = original.startTime;
            endTime = original.getEndTime().orElse(null);
            addBookmarks(original.getBookmarks());
        }

        public Builder analyticsFileId(Long analyticsFileId) {
            this.analyticsFileId = analyticsFileId;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder path(Path path) {
            this.path = path;
            return this;
        }

        public Builder volume(VolumeInfo volume) {
            this.volume = volume;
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

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public AnalyticsFileInfo build() {
            return new AnalyticsFileInfo(analyticsFileId, dataSource, path, volume, startTime, endTime, bookmarks);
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
        if (!(other instanceof AnalyticsFileInfo)) {
            return false;
        }
        AnalyticsFileInfo that = (AnalyticsFileInfo) other;
        return Objects.equal(analyticsFileId, that.analyticsFileId)
                && Objects.equal(path, that.path)
                && Objects.equal(startTime, that.startTime)
                && Objects.equal(endTime, that.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(analyticsFileId, path, startTime, endTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AnalyticsFileInfo.class)
                .add("analyticsFileId", analyticsFileId)
                .add("path", path)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AnalyticsFileInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<AnalyticsFileInfo> identity() {
        return Field.ANALYTICS_FILE_ID.isEqualTo(analyticsFileId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public AnalyticsFileInfo shadow() {
        AnalyticsFileInfo shadow = new AnalyticsFileInfo();
        shadow.analyticsFileId = analyticsFileId;
        shadow.dataSource = dataSource;
        shadow.path = path;
        shadow.volume = volume;
        shadow.startTime = startTime;
        shadow.endTime = endTime;
        return shadow;
    }

    @Override
    public AnalyticsFileInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof AnalyticsFileInfo);
        return merge((AnalyticsFileInfo) that);
    }

    public AnalyticsFileInfo merge(AnalyticsFileInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public AnalyticsFileInfo merge(AnalyticsFileInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.DATA_SOURCE)) {
            setDataSource(that.dataSource);
        }
        if (fieldsToMerge.contains(Field.PATH)) {
            setPath(that.path);
        }
        if (fieldsToMerge.contains(Field.VOLUME)) {
            setVolume(that.volume);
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
