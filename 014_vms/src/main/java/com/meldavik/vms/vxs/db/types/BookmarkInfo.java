/*
 * Maps one row of the bookmark table as a JPA entity: a string id, a required time, an optional
 * start/end range, a lock flag, an eagerly loaded data source and a lazily loaded set of linked
 * files. The nested Field enum describes each property by name, type, optionality and getter, for
 * use as a DbField. Builder collects values with defaults, and build() passes them through the
 * checking constructor. equals, hashCode and toString cover every column except the file set, and
 * identity() produces a match on the generated key.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * Bookmark information
 */
@SuppressWarnings("all")
@Entity
@Table(name = "bookmark")
public class BookmarkInfo extends EntityWithId {
  
  /**
   * Each constant's optional flag is true exactly for the properties whose getters return
   * Optional, and false for the six that the constructor rejects when null.
   */
  public enum Field implements DbField<BookmarkInfo> {
    /**
     * The accessor returns whatever the getter returns, so for optional properties it yields an
     * Optional wrapper, not the bare value; BOOKMARK_ID is declared as Long.class but its accessor
     * gives Optional<Long>.
     */
    BOOKMARK_ID("bookmarkId", Long.class, true, BookmarkInfo::getBookmarkId),
    ID("id", String.class, false, BookmarkInfo::getId),
    DESCRIPTION("description", String.class, true, BookmarkInfo::getDescription),
    TIME("time", DateTime.class, false, BookmarkInfo::getTime),
    START_TIME("startTime", DateTime.class, true, BookmarkInfo::getStartTime),
    END_TIME("endTime", DateTime.class, true, BookmarkInfo::getEndTime),
    LOCK("lock", Boolean.class, false, BookmarkInfo::isLock),
    GROUP_ID("groupId", String.class, true, BookmarkInfo::getGroupId),
    NAME("name", String.class, true, BookmarkInfo::getName),
    DATASOURCE("dataSource", DataSourceInfo.class, false, BookmarkInfo::getDataSource),
    /**
     * The type is the raw Set class, and the accessor yields the unmodifiable view from getFiles,
     * not the stored set.
     */
    FILES("files", Set.class, false, BookmarkInfo::getFiles),
    LAST_MODIFIED("lastModified", DateTime.class, false, BookmarkInfo::getLastModified);
    
    private final String name;
    private final Class<?> type;
    private final boolean optional;
    private final Function<BookmarkInfo, Object> accessor;
    
    Field(String name, Class<?> type, boolean optional, Function<BookmarkInfo, Object> accessor) {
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
    public Class<BookmarkInfo> getEntityClass() {
      return BookmarkInfo.class;
    }
    
    public Function<BookmarkInfo, Object> getAccessor() {
      return accessor;
    }
  }

  /**
   * The key comes from the named database sequence with allocationSize 1, so each insert takes
   * exactly one sequence value; the constructor accepts null here, which is the state before the
   * provider assigns a value.
   */
  @Id
  @SequenceGenerator(name = "bookmark_bookmark_id_seq", sequenceName = "bookmark_bookmark_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "bookmark_bookmark_id_seq")
  @Column(name = "bookmark_id")
  private Long bookmarkId;

  private String id;

  private String description;

  @Convert(converter = DateTimeConverter.class)
  private DateTime time;

  @Convert(converter = DateTimeConverter.class)
  @Column(name = "start_time")
  private DateTime startTime;

  @Convert(converter = DateTimeConverter.class)
  @Column(name = "end_time")
  private DateTime endTime;

  /**
   * Boxed Boolean: the constructor rejects null, but setLock(null) is still accepted.
   */
  private Boolean lock;

  @Column(name = "group_id")
  private String groupId;

  private String name;

  /**
   * Loaded together with the bookmark through the data_source_id foreign key.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "data_source_id")
  private DataSourceInfo dataSource;

  /**
   * Link rows live in the bookmark_file join table; being LAZY, the set is loaded by the provider
   * only when first read.
   */
  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "bookmark_file",
            joinColumns = @JoinColumn(name = "bookmark_id"),
            inverseJoinColumns = @JoinColumn(name = "file_id"))
  private Set<FileInfo> files;

  @Convert(converter = DateTimeConverter.class)
  @Column(name = "last_modified")
  private DateTime lastModified;

  /**
   * Default constructor required by JPA
   */
  protected BookmarkInfo() {
  }

  /**
   * The file set is stored as passed, not copied, so later addFiles, removeFiles and clearFiles
   * calls on this entity change that same set object.
   */
  public BookmarkInfo(Long bookmarkId, String id, String description, DateTime time, DateTime startTime, DateTime endTime, Boolean lock, String groupId, String name, DataSourceInfo dataSource, Set<FileInfo> files, DateTime lastModified) {
    this.bookmarkId = bookmarkId;
    // Checks run in field order and throw NullPointerException with the given message; if both id
    // and time are null, the reported message names id.
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    this.description = description;
    Preconditions.checkNotNull(time, "time (DateTime) is a required field");
    this.time = time;
    this.startTime = startTime;
    this.endTime = endTime;
    Preconditions.checkNotNull(lock, "lock (Boolean) is a required field");
    this.lock = lock;
    this.groupId = groupId;
    this.name = name;
    Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
    this.dataSource = dataSource;
    Preconditions.checkNotNull(files, "files (Set<FileInfo>) is a required field");
    this.files = files;
    Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    this.lastModified = lastModified;
  }

  /**
   * Nullable columns are exposed as Optional, required ones as the raw value.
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

  public Optional<DateTime> getStartTime() {
    return Optional.ofNullable(startTime);
  }

  public Optional<DateTime> getEndTime() {
    return Optional.ofNullable(endTime);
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
   * Callers get a read-only view; changes must go through addFiles, removeFiles or clearFiles.
   */
  public Set<FileInfo> getFiles() {
    return Collections.unmodifiableSet(files);
  }

  public DateTime getLastModified() {
    return lastModified;
  }

  /**
   * Setters skip the constructor's null checks and return this, so calls can be chained.
   */
  public BookmarkInfo setBookmarkId(Long bookmarkId) {
    this.bookmarkId = bookmarkId;
    return this;
  }

  public BookmarkInfo setId(String id) {
    this.id = id;
    return this;
  }

  public BookmarkInfo setDescription(String description) {
    this.description = description;
    return this;
  }

  public BookmarkInfo setTime(DateTime time) {
    this.time = time;
    return this;
  }

  public BookmarkInfo setStartTime(DateTime startTime) {
    this.startTime = startTime;
    return this;
  }

  public BookmarkInfo setEndTime(DateTime endTime) {
    this.endTime = endTime;
    return this;
  }

  public BookmarkInfo setLock(Boolean lock) {
    this.lock = lock;
    return this;
  }

  public BookmarkInfo setGroupId(String groupId) {
    this.groupId = groupId;
    return this;
  }

  public BookmarkInfo setName(String name) {
    this.name = name;
    return this;
  }

  public BookmarkInfo setDataSource(DataSourceInfo dataSource) {
    this.dataSource = dataSource;
    return this;
  }

  /**
   * Delegates to Set.add, so a FileInfo already in the set by equals is ignored.
   */
  public BookmarkInfo addFiles(FileInfo files) {
    this.files.add(files);
    return this;
  }

  public BookmarkInfo addFiles(Collection<FileInfo> files) {
    this.files.addAll(files);
    return this;
  }

  public BookmarkInfo removeFiles(FileInfo files) {
    this.files.remove(files);
    return this;
  }

  public BookmarkInfo clearFiles() {
    this.files.clear();
    return this;
  }

  public BookmarkInfo setLastModified(DateTime lastModified) {
    this.lastModified = lastModified;
    return this;
  }

  /**
   * Defaults: lock false, an empty HashSet of files, and lastModified taken at builder creation.
   * id, time and dataSource have no default, so build() throws unless all three are set.
   */
  @SuppressWarnings("Duplicates")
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

    /**
     * Captured when the builder is constructed, not when build() runs; a builder created earlier
     * and built later carries the older time.
     */
    private DateTime lastModified = DateTime.now();

    public Builder() {
    }

    /**
     * Optional values are unwrapped back to null. The files are copied into this builder's own
     * HashSet, so changing the copy's files leaves the original's set untouched. lastModified
     * replaces the now() default with the original's value.
     */
    public Builder(BookmarkInfo original) {
      this.bookmarkId = original.getBookmarkId().orElse(null);
      this.id = original.getId();
      this.description = original.getDescription().orElse(null);
      this.time = original.getTime();
      this.startTime = original.getStartTime().orElse(null);
      this.endTime = original.getEndTime().orElse(null);
      this.lock = original.isLock();
      this.groupId = original.getGroupId().orElse(null);
      this.name = original.getName().orElse(null);
      this.dataSource = original.getDataSource();
      this.addFiles(original.getFiles());
      this.lastModified = original.getLastModified();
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

    public Builder addFiles(FileInfo files) {
      this.files.add(files);
      return this;
    }

    /**
     * Adds every element; duplicates by equals collapse in the HashSet.
     */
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

    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    /**
     * The builder's own set is handed to the entity as is, so file changes made through this
     * builder after build() also reach the built entity.
     */
    public BookmarkInfo build() {
      return new BookmarkInfo(this.bookmarkId, this.id, this.description, this.time, this.startTime, this.endTime, this.lock, this.groupId, this.name, this.dataSource, this.files, this.lastModified);
    }
  }

  /**
   * instanceof lets subclasses compare equal. The files set is left out, so two bookmarks that
   * differ only in linked files are equal, and the lazy set is never read here.
   */
  @Override
  public boolean equals(final Object other) {
    if (this == other) return true;

    if (!(other instanceof BookmarkInfo)) return false;

    final BookmarkInfo that = (BookmarkInfo) other;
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
           Objects.equal(this.lastModified, that.lastModified);
  }

  @Override
  public int hashCode() {
    // Uses the same eleven fields as equals, so equal bookmarks get equal hash codes.
    return Objects.hashCode(bookmarkId, id, description, time, startTime, endTime, lock, groupId, name, dataSource, lastModified);
  }

  @Override
  public String toString() {
    // omitNullValues drops unset optional fields from the text; for example, a bookmark without
    // description or name prints neither key. The file set is never printed.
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
      .omitNullValues()
      .toString();
  }

  /**
   * Builder starting from the defaults listed on Builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder pre-filled from an existing bookmark, for making a changed copy.
   */
  public static Builder builder(BookmarkInfo copy) {
    return new Builder(copy);
  }

  /**
   * The match is built on the generated bookmarkId column, not on the string id, with a raw cast
   * to give the Operation its entity type.
   */
  @Override
  public Operation<BookmarkInfo> identity() {
    return (Operation) Field.BOOKMARK_ID.isEqualTo(bookmarkId);
  }
}
