/*
 * Maps one row of the bookmark table to a JPA entity, with a nested column table, a builder, and
 * copy and merge helpers. Field pairs each property with its getter and setter, so generic code
 * can read and write a BookmarkInfo column by column. Its optional flag matches exactly the values
 * the full constructor lets be null and the getters that return Optional. Builder gathers values,
 * filling defaults for lock, the three sets and lastModified, then runs them through that
 * null-checking constructor. Every public setter and collection mutator reports the change to the
 * inherited modified method before it touches the field, and merge copies scalar values through
 * those same setters.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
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
 * Hibernate may load up to 555 uninitialised bookmark proxies in one query; the relation fields
 * below use the same batch size.
 */
@Entity
@Table(name = "bookmark")
@BatchSize(size = 555)
public class BookmarkInfo extends EntityWithId implements AggregatedInfo {

    /**
     * Each constant records the entity property name, its Java type, whether null is allowed, and
     * whether the property is a relation to another entity. isJoin is true for exactly the six
     * properties mapped with ManyToOne, ManyToMany or OneToMany. Set-valued columns record only
     * Set.class, not the element type.
     */
    @SuppressWarnings("unused")
    public enum Field implements DbField<BookmarkInfo> {
        BOOKMARK_ID("bookmarkId", Long.class, true, false, BookmarkInfo::getBookmarkId, BookmarkInfo::setBookmarkId),
        ID("id", String.class, false, false, BookmarkInfo::getId, BookmarkInfo::setId),
        DESCRIPTION("description", String.class, true, false, BookmarkInfo::getDescription, BookmarkInfo::setDescription),
        TIME("time", DateTime.class, false, false, BookmarkInfo::getTime, BookmarkInfo::setTime),
        START_TIME("startTime", DateTime.class, false, false, BookmarkInfo::getStartTime, BookmarkInfo::setStartTime),
        END_TIME("endTime", DateTime.class, false, false, BookmarkInfo::getEndTime, BookmarkInfo::setEndTime),
        LOCK("lock", Boolean.class, false, false, BookmarkInfo::isLock, BookmarkInfo::setLock),
        GROUP_ID("groupId", String.class, true, false, BookmarkInfo::getGroupId, BookmarkInfo::setGroupId),
        NAME("name", String.class, true, false, BookmarkInfo::getName, BookmarkInfo::setName),
        DATA_SOURCE("dataSource", DataSourceInfo.class, false, true, BookmarkInfo::getDataSource, BookmarkInfo::setDataSource),
        /**
         * The three set-valued columns have a null setter, so getSetter returns null for them;
         * their contents change through the entity's add, remove, clear and set methods instead.
         */
        FILES("files", Set.class, false, true, BookmarkInfo::getFiles, null),
        ANALYTICS_FILES("analyticsFiles", Set.class, false, true, BookmarkInfo::getAnalyticsFiles, null),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, BookmarkInfo::getLastModified, BookmarkInfo::setLastModified),
        DATA_STORAGE_BOOKMARKS("dataStorageBookmarks", Set.class, false, true, BookmarkInfo::getDataStorageBookmarks, null),
        SYSTEM("system", SystemInfo.class, true, true, BookmarkInfo::getSystem, BookmarkInfo::setSystem),
        /**
         * The user the bookmark belongs to; a bookmark without one is shared.
         */
        OWNER("owner", UserInfo.class, true, true, BookmarkInfo::getOwner, BookmarkInfo::setOwner),
        LINKS("links", Map.class, true, false, BookmarkInfo::getLinks, BookmarkInfo::setLinks);

        private final String name;
        private final Class<?> type;
        private final Function<BookmarkInfo, Object> accessor;
        private final BiConsumer<BookmarkInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Takes the setter with its own type parameter so that references such as
         * BookmarkInfo::setTime, which accept a DateTime, can be passed, then casts it to accept
         * Object. The cast is unchecked, so a value of the wrong type fails with
         * ClassCastException only when the consumer runs. The setters' BookmarkInfo return value
         * is discarded by BiConsumer.
         */
        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
              Function<BookmarkInfo, Object> accessor, BiConsumer<BookmarkInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter =  (BiConsumer<BookmarkInfo, Object>) setter;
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
        public Class<BookmarkInfo> getEntityClass() {
            return BookmarkInfo.class;
        }

        /**
         * Returns the getter as given, so optional columns read through it yield an Optional
         * rather than the raw value. For example, BOOKMARK_ID gives Optional.empty() for an
         * unsaved entity, while its setter takes a plain Long.
         */
        public Function<BookmarkInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<BookmarkInfo, Object> getSetter() {
            return setter;
        }

    }

    /**
     * Keys come from the named sequence with allocationSize 1, so each insert draws exactly one
     * sequence value and uses it as the key. The field stays null until the entity is persisted or
     * the key is set explicitly.
     */
    @Id
    @SequenceGenerator(name = "bookmark_bookmark_id_seq", sequenceName = "bookmark_bookmark_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "bookmark_bookmark_id_seq")
    @Column(name ="bookmark_id")
    private Long bookmarkId;

    /**
     * The string id returned by getId, separate from the numeric generated key; the full
     * constructor requires it.
     */
    private String id;

    private String description;

    /**
     * Fields without a Column annotation take their column name from the field name, here time.
     */
    @Convert(converter = DateTimeConverter.class)
    private DateTime time;

    @Column(name = "start_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime startTime;

    @Column(name = "end_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime endTime;

    private Boolean lock;

    @Column(name = "group_id")
    private String groupId;

    private String name;

    /**
     * Loaded together with the bookmark and required by the full constructor; the foreign key
     * column is data_source_id.
     */
    @BatchSize(size = 555)
    @JoinColumn(name="data_source_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DataSourceInfo dataSource;

    /**
     * Link rows live in bookmark_file. The set is loaded only when first read, and Hibernate may
     * initialise up to 555 such sets in one query.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "bookmark_file",
            joinColumns = @JoinColumn(name = "bookmark_id"),
            inverseJoinColumns = @JoinColumn(name = "file_id"))
    private Set<FileInfo> files;

    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "bookmark_analytics_file",
            joinColumns = @JoinColumn(name = "bookmark_id"),
            inverseJoinColumns = @JoinColumn(name = "analytics_file_id"))
    private Set<AnalyticsFileInfo> analyticsFiles;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * The parent property on the child owns this link, so the foreign key is written from the
     * child side. REMOVE cascades deleting the bookmark to its children, and orphanRemoval deletes
     * a child once it is taken out of this set.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "parent")
    private Set<DataStorageBookmarkInfo> dataStorageBookmarks;

    /**
     * Loaded only when first accessed; the column is nullable here, since the constructor accepts
     * a null system.
     */
    @BatchSize(size = 555)
    @JoinColumn(name="system_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemInfo system;

    @BatchSize(size = 555)
    @JoinColumn(name="owner_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private UserInfo owner;

    /**
     * The whole map is kept in the single links column through FlatMapConverter.
     */
    @Column(name = "links")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, String> links;

    /**
     * Used by JPA and by shadow(). It runs no checks and leaves every field null, including the
     * three sets, until they are loaded or assigned.
     */
    protected BookmarkInfo() {
    }

    /**
     * Checks each required argument in parameter order, so the NullPointerException message names
     * the first missing one. Optional arguments are stored as given, and the sets are kept by
     * reference, not copied. owner is not a parameter and stays null, and no modified call is made
     * here.
     */
    @SuppressWarnings("squid:S00107")
    public BookmarkInfo(Long bookmarkId, String id, String description, DateTime time,
                        DateTime startTime, DateTime endTime, Boolean lock, String groupId,
                        String name, DataSourceInfo dataSource, Set<FileInfo> files,
                        Set<AnalyticsFileInfo> analyticsFiles, DateTime lastModified,
                        Set<DataStorageBookmarkInfo> dataStorageBookmarks, SystemInfo system,
                        Map<String, String> links) {
        this.bookmarkId = bookmarkId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.description = description;
        Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.endTime = endTime;
        Preconditions.checkNotNull(lock, "lock (Boolean) is a required field");
        this.lock = lock;
        this.groupId = groupId;
        this.name = name;
        Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
        this.dataSource = dataSource;
        Preconditions.checkNotNull(files, "files (Set<FileInfo>) is a required field");
        this.files = files;
        Preconditions.checkNotNull(analyticsFiles, "analyticsFiles (Set<AnalyticsFileInfo>) is a required field");
        this.analyticsFiles = analyticsFiles;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        Preconditions.checkNotNull(dataStorageBookmarks, "dataStorageBookmarks (Set<DataStorageBookmarkInfo>) is a required field");
        this.dataStorageBookmarks = dataStorageBookmarks;
        this.system = system;
        this.links = links;
    }

    /**
     * Optional columns come back wrapped, so an unsaved key reads as Optional.empty() rather than
     * null.
     */
    public Optional<Long> getBookmarkId() {
        return Optional.ofNullable(bookmarkId);
    }

    @Override
    public String getId() {
        return id;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public DateTime getTime() {
        return time;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public Boolean isLock() {
        return lock;
    }

    public Optional<String> getGroupId() {
        return Optional.ofNullable(groupId);
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    /**
     * Returns a read-only view over the live set, so later changes made through addFiles show
     * through it. Writing to the view throws UnsupportedOperationException. When files is null, as
     * on a shadow, the wrapping call throws NullPointerException.
     */
    public Set<FileInfo> getFiles() {
        return Collections.unmodifiableSet(files);
    }

    public Set<AnalyticsFileInfo> getAnalyticsFiles() {
        return Collections.unmodifiableSet(analyticsFiles);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public Set<DataStorageBookmarkInfo> getDataStorageBookmarks() {
        return Collections.unmodifiableSet(dataStorageBookmarks);
    }

    @Override
    public Optional<SystemInfo> getSystem() {
        return Optional.ofNullable(system);
    }

    @Override
    public Optional<Map<String, String>> getLinks() {
        return Optional.ofNullable(links);
    }

    /**
     * Hands the old and new value to modified before the assignment, so it still sees the previous
     * key; every setter below keeps this order. Nothing here rejects null, even for columns the
     * full constructor requires.
     */
    public BookmarkInfo setBookmarkId(Long bookmarkId) {
        modified(this.bookmarkId, bookmarkId, Field.BOOKMARK_ID);
        this.bookmarkId = bookmarkId;
        return this;
    }

    @Override
    public BookmarkInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public BookmarkInfo setDescription(String description) {
        modified(this.description, description, Field.DESCRIPTION);
        this.description = description;
        return this;
    }

    public BookmarkInfo setTime(DateTime time) {
        modified(this.time, time, Field.TIME);
        this.time = time;
        return this;
    }

    public BookmarkInfo setStartTime(DateTime startTime) {
        modified(this.startTime, startTime, Field.START_TIME);
        this.startTime = startTime;
        return this;
    }

    public BookmarkInfo setEndTime(DateTime endTime) {
        modified(this.endTime, endTime, Field.END_TIME);
        this.endTime = endTime;
        return this;
    }

    public BookmarkInfo setLock(Boolean lock) {
        modified(this.lock, lock, Field.LOCK);
        this.lock = lock;
        return this;
    }

    public BookmarkInfo setGroupId(String groupId) {
        modified(this.groupId, groupId, Field.GROUP_ID);
        this.groupId = groupId;
        return this;
    }

    public BookmarkInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public BookmarkInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    /**
     * Collection mutators call the single-argument modified before changing the set. They call it
     * even when the set ends up unchanged, such as when adding an element already present or an
     * empty collection.
     */
    public BookmarkInfo addFiles(FileInfo files) {
        modified(Field.FILES);
        this.files.add(files);
        return this;
    }

    public BookmarkInfo addFiles(Collection<FileInfo> files) {
        modified(Field.FILES);
        this.files.addAll(files);
        return this;
    }

    public BookmarkInfo removeFiles(FileInfo files) {
        modified(Field.FILES);
        this.files.remove(files);
        return this;
    }

    public BookmarkInfo clearFiles() {
        modified(Field.FILES);
        this.files.clear();
        return this;
    }

    /**
     * Replaces the set reference itself, so the entity then holds the caller's set rather than a
     * copy, and getFiles wraps that new set.
     */
    public BookmarkInfo setFiles(Set<FileInfo> files) {
        modified(this.files, files, Field.FILES);
        this.files = files;
        return this;
    }

    public BookmarkInfo addAnalyticsFiles(AnalyticsFileInfo analyticsFiles) {
        modified(Field.ANALYTICS_FILES);
        this.analyticsFiles.add(analyticsFiles);
        return this;
    }

    public BookmarkInfo addAnalyticsFiles(Collection<AnalyticsFileInfo> analyticsFiles) {
        modified(Field.ANALYTICS_FILES);
        this.analyticsFiles.addAll(analyticsFiles);
        return this;
    }

    public BookmarkInfo removeAnalyticsFiles(AnalyticsFileInfo analyticsFiles) {
        modified(Field.ANALYTICS_FILES);
        this.analyticsFiles.remove(analyticsFiles);
        return this;
    }

    public BookmarkInfo clearAnalyticsFiles() {
        modified(Field.ANALYTICS_FILES);
        this.analyticsFiles.clear();
        return this;
    }

    public BookmarkInfo setAnalyticsFiles(Set<AnalyticsFileInfo> analyticsFiles) {
        modified(this.analyticsFiles, analyticsFiles, Field.ANALYTICS_FILES);
        this.analyticsFiles = analyticsFiles;
        return this;
    }

    @Override
    public BookmarkInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public BookmarkInfo addDataStorageBookmarks(DataStorageBookmarkInfo dataStorageBookmarks) {
        modified(Field.DATA_STORAGE_BOOKMARKS);
        this.dataStorageBookmarks.add(dataStorageBookmarks);
        return this;
    }

    public BookmarkInfo addDataStorageBookmarks(Collection<DataStorageBookmarkInfo> dataStorageBookmarks) {
        modified(Field.DATA_STORAGE_BOOKMARKS);
        this.dataStorageBookmarks.addAll(dataStorageBookmarks);
        return this;
    }

    public BookmarkInfo removeDataStorageBookmarks(DataStorageBookmarkInfo dataStorageBookmarks) {
        modified(Field.DATA_STORAGE_BOOKMARKS);
        this.dataStorageBookmarks.remove(dataStorageBookmarks);
        return this;
    }

    public BookmarkInfo clearDataStorageBookmarks() {
        modified(Field.DATA_STORAGE_BOOKMARKS);
        this.dataStorageBookmarks.clear();
        return this;
    }

    public BookmarkInfo setDataStorageBookmarks(Set<DataStorageBookmarkInfo> dataStorageBookmarks) {
        modified(this.dataStorageBookmarks, dataStorageBookmarks, Field.DATA_STORAGE_BOOKMARKS);
        this.dataStorageBookmarks = dataStorageBookmarks;
        return this;
    }

    public BookmarkInfo setSystem(SystemInfo system) {
        modified(this.system, system, Field.SYSTEM);
        this.system = system;
        return this;
    }

    public Optional<UserInfo> getOwner() {
        return Optional.ofNullable(owner);
    }

    /**
     * Besides the builder copy path, this is the only way to assign owner, and OWNER's setter in
     * Field points here.
     */
    public BookmarkInfo setOwner(UserInfo owner) {
        modified(this.owner, owner, Field.OWNER);
        this.owner = owner;
        return this;
    }

    public BookmarkInfo setLinks(Map<String, String> links) {
        modified(this.links, links, Field.LINKS);
        this.links = links;
        return this;
    }

    /**
     * Collects values for the full constructor. Defaults are lock false, three empty sets, and
     * lastModified set to the moment the builder is created. id, time, startTime, endTime and
     * dataSource have no default, so build() throws NullPointerException unless each is set.
     */
    @SuppressWarnings("unused")
    public static class Builder {
        private Long bookmarkId;
        private String id;
        private String description;
        private DateTime time;
        private DateTime startTime;
        private DateTime endTime;
        private Boolean lock = false;
        private String groupId;
        private String name;
        private DataSourceInfo dataSource;
        private Set<FileInfo> files = new HashSet<>();
        private Set<AnalyticsFileInfo> analyticsFiles = new HashSet<>();
        private DateTime lastModified = DateTime.now();
        private Set<DataStorageBookmarkInfo> dataStorageBookmarks = new HashSet<>();
        private SystemInfo system;
        private Map<String, String> links;
        private UserInfo owner;

        public Builder() {
        }

        /**
         * Copies the scalars, turning the Optional getters back into null. It adds the original's
         * set elements into the builder's own fresh sets, so copy and original share no set, while
         * the links map and the related entities are shared by reference. lastModified from the
         * initialiser is overwritten with the original's value.
         */
        public Builder(BookmarkInfo original) {
            this.bookmarkId = original.getBookmarkId().orElse(null);
            this.id = original.getId();
            this.description = original.getDescription().orElse(null);
            this.time = original.getTime();
            this.startTime = original.getStartTime();
            this.endTime = original.getEndTime();
            this.lock = original.isLock();
            this.groupId = original.getGroupId().orElse(null);
            this.name = original.getName().orElse(null);
            this.dataSource = original.getDataSource();
            this.addFiles(original.getFiles());
            this.addAnalyticsFiles(original.getAnalyticsFiles());
            this.lastModified = original.getLastModified();
            this.addDataStorageBookmarks(original.getDataStorageBookmarks());
            this.system = original.getSystem().orElse(null);
            this.links = original.getLinks().orElse(null);
            this.owner = original.getOwner().orElse(null);
        }

        public Builder bookmarkId(Long bookmarkId) {
            this.bookmarkId = bookmarkId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder time(DateTime time) {
            this.time = time;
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
         * Passing null here makes build() fail, since the full constructor requires lock.
         */
        public Builder lock(Boolean lock) {
            this.lock = lock;
            return this;
        }

        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /**
         * Duplicates collapse because the builder's sets are HashSets; for example, adding the
         * same FileInfo twice leaves one element.
         */
        public Builder addFiles(FileInfo files) {
            this.files.add(files);
            return this;
        }

        public Builder addFiles(Collection<FileInfo> files) {
            this.files.addAll(files);
            return this;
        }

        public Builder removeFiles(FileInfo files) {
            this.files.remove(files);
            return this;
        }

        public Builder clearFiles() {
            this.files.clear();
            return this;
        }

        public Builder addAnalyticsFiles(AnalyticsFileInfo analyticsFiles) {
            this.analyticsFiles.add(analyticsFiles);
            return this;
        }

        public Builder addAnalyticsFiles(Collection<AnalyticsFileInfo> analyticsFiles) {
            this.analyticsFiles.addAll(analyticsFiles);
            return this;
        }

        public Builder removeAnalyticsFiles(AnalyticsFileInfo analyticsFiles) {
            this.analyticsFiles.remove(analyticsFiles);
            return this;
        }

        public Builder clearAnalyticsFiles() {
            this.analyticsFiles.clear();
            return this;
        }

        /**
         * Overrides the creation-time default; null here makes build() fail.
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder addDataStorageBookmarks(DataStorageBookmarkInfo dataStorageBookmarks) {
            this.dataStorageBookmarks.add(dataStorageBookmarks);
            return this;
        }

        public Builder addDataStorageBookmarks(Collection<DataStorageBookmarkInfo> dataStorageBookmarks) {
            this.dataStorageBookmarks.addAll(dataStorageBookmarks);
            return this;
        }

        public Builder removeDataStorageBookmarks(DataStorageBookmarkInfo dataStorageBookmarks) {
            this.dataStorageBookmarks.remove(dataStorageBookmarks);
            return this;
        }

        public Builder clearDataStorageBookmarks() {
            this.dataStorageBookmarks.clear();
            return this;
        }

        public Builder system(SystemInfo system) {
            this.system = system;
            return this;
        }

        public Builder links(Map<String, String> links) {
            this.links = links;
            return this;
        }

        /**
         * Passes the builder's own sets, which the constructor keeps, so adding to the builder
         * after build also changes the built entity.
         */
        @SuppressWarnings("squid:S00107")
        public BookmarkInfo build() {
            BookmarkInfo built = new BookmarkInfo(bookmarkId, id, description, time, startTime,
                    endTime, lock, groupId, name, dataSource, files,
                    analyticsFiles, lastModified, dataStorageBookmarks, system,
                    links);
            // owner is not a constructor argument, so it is assigned directly without a modified
            // call. The builder has no owner setter, so owner is non-null only when copied from an
            // entity that had one.
            built.owner = owner;
            return built;
        }
    }

    /**
     * Compares twelve values: the key, the scalar columns, dataSource and links. The three sets,
     * system and owner are left out. Because bookmarkId takes part, an unsaved bookmark and the
     * same row read back after insert are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BookmarkInfo)) {
            return false;
        }
        BookmarkInfo that = (BookmarkInfo) other;
        return Objects.equal(this.bookmarkId, that.bookmarkId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.description, that.description) &&
                Objects.equal(this.time, that.time) &&
                Objects.equal(this.startTime, that.startTime) &&
                Objects.equal(this.endTime, that.endTime) &&
                Objects.equal(this.lock, that.lock) &&
                Objects.equal(this.groupId, that.groupId) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.dataSource, that.dataSource) &&
                Objects.equal(this.lastModified, that.lastModified) &&
                Objects.equal(this.links, that.links);
    }

    /**
     * Uses the same twelve values as equals, so the two stay consistent. Changing any of them,
     * including assigning bookmarkId on insert, changes the hash of an entity already held in a
     * HashSet.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(bookmarkId, id, description, time, startTime, endTime, lock, groupId,
                name, dataSource, lastModified, links);
    }

    /**
     * Prints the same twelve values as equals and drops any that are null. dataSource is included
     * through its own toString, while the lazy relations are not touched.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(BookmarkInfo.class)
                .add("bookmarkId", bookmarkId)
                .add("id", id)
                .add("description", description)
                .add("time", time)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .add("lock", lock)
                .add("groupId", groupId)
                .add("name", name)
                .add("dataSource", dataSource)
                .add("lastModified", lastModified)
                .add("links", links)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(BookmarkInfo copy) {
        return new Builder(copy);
    }

    /**
     * Matches rows by the generated key alone, passing the current bookmarkId, which is null until
     * a key is assigned.
     */
    @Override
    public Operation<BookmarkInfo> identity() {
        return Field.BOOKMARK_ID.isEqualTo(bookmarkId);
    }

    /**
     * Copies only the scalar columns, plus the links map by reference, into an instance made
     * through the no-argument constructor. This skips the required-field checks and every modified
     * call. The key, all relations and the three sets are null, and owner stays null from that
     * constructor.
     */
    @Override
    public BookmarkInfo shadow() {
        BookmarkInfo shadow = new BookmarkInfo();
        shadow.bookmarkId = null;
        shadow.id = this.id;
        shadow.description = this.description;
        shadow.time = this.time;
        shadow.startTime = this.startTime;
        shadow.endTime = this.endTime;
        shadow.lock = this.lock;
        shadow.groupId = this.groupId;
        shadow.name = this.name;
        shadow.dataSource = null;
        shadow.files = null;
        shadow.analyticsFiles = null;
        shadow.lastModified = this.lastModified;
        shadow.dataStorageBookmarks = null;
        shadow.system = null;
        shadow.links = this.links;
        return shadow;
    }

    @Override
    public BookmarkInfo merge(EntityBase that) {
        // A null argument or any other entity type fails the instanceof test and throws
        // IllegalArgumentException.
        Preconditions.checkArgument(that instanceof BookmarkInfo);
        return merge((BookmarkInfo)that);
    }

    /**
     * Passes every Field, but the three-argument merge acts only on the ten scalar columns it
     * tests, so the key and all relations are never copied.
     */
    public BookmarkInfo merge(BookmarkInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies each requested scalar value from that through the matching setter, so each copy
     * reaches modified with the old and new value. For example, EnumSet.of(Field.NAME,
     * Field.FILES) copies only name, since FILES has no branch. Null values are copied as well, so
     * a null name in that clears this name.
     */
    public BookmarkInfo merge(BookmarkInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.DESCRIPTION)) {
            this.setDescription(that.description);
        }
        if (fieldsToMerge.contains(Field.TIME)) {
            this.setTime(that.time);
        }
        if (fieldsToMerge.contains(Field.START_TIME)) {
            this.setStartTime(that.startTime);
        }
        if (fieldsToMerge.contains(Field.END_TIME)) {
            this.setEndTime(that.endTime);
        }
        if (fieldsToMerge.contains(Field.LOCK)) {
            this.setLock(that.lock);
        }
        if (fieldsToMerge.contains(Field.GROUP_ID)) {
            this.setGroupId(that.groupId);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        if (fieldsToMerge.contains(Field.LINKS)) {
            this.setLinks(that.links);
        }
        // Returns this entity, not that, so calls can be chained on the receiver.
        return this;
    }
}
