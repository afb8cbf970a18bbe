/*
 * Maps one row of the bookmark_config table to a persistent entity. Bookmark settings are held as
 * nullable columns plus a required last-modified timestamp. The nested Field enum describes each
 * column with its name, type and getter/setter pair. Every setter passes the old and new value to
 * the inherited modified() before writing, so direct edits and merge() go through that hook. The
 * Builder, shadow() and the constructors write fields directly and skip it.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.BookmarkRetentionPolicyEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "bookmark_config")
@BatchSize(size = 555)
public class BookmarkConfigInfo extends EntityBase {

  /**
   * Each constant binds a property name and Java type to a getter and setter, for code that reads
   * or writes columns generically. The accessor returns whatever the getter returns, so for the
   * four optional fields it yields an Optional rather than a bare value.
   */
  public enum Field implements DbField<BookmarkConfigInfo> {
    /**
     * The casts pick the functional interface for each method reference; the setters return this,
     * and BiConsumer drops that return value.
     */
    BOOKMARK_CONFIG_ID("bookmarkConfigId", Long.class, true, false,
      (Function<BookmarkConfigInfo, Object>) BookmarkConfigInfo::getBookmarkConfigId,
      (BiConsumer<BookmarkConfigInfo, Long>) BookmarkConfigInfo::setBookmarkConfigId),
    AUTO_UNLOCK(
      "autoUnlock",
      Integer.class,
      true,
      false,
      (Function<BookmarkConfigInfo, Object>) BookmarkConfigInfo::getAutoUnlock,
      (BiConsumer<BookmarkConfigInfo, Integer>) BookmarkConfigInfo::setAutoUnlock),
    RETENTION_POLICY(
      "retentionPolicy",
      BookmarkRetentionPolicyEnum.class,
      true,
      false,
      (Function<BookmarkConfigInfo, Object>) BookmarkConfigInfo::getRetentionPolicy,
      (BiConsumer<BookmarkConfigInfo, BookmarkRetentionPolicyEnum>) BookmarkConfigInfo::setRetentionPolicy),
    RETENTION_LIMIT(
      "retentionLimit",
      Integer.class,
      true,
      false,
      (Function<BookmarkConfigInfo, Object>) BookmarkConfigInfo::getRetentionLimit,
      (BiConsumer<BookmarkConfigInfo, Integer>) BookmarkConfigInfo::setRetentionLimit),
    /**
     * LAST_MODIFIED is the only constant with optional false, which matches the null check in the
     * public constructor.
     */
    LAST_MODIFIED(
      "lastModified",
      DateTime.class,
      false,
      false,
      (Function<BookmarkConfigInfo, Object>) BookmarkConfigInfo::getLastModified,
      (BiConsumer<BookmarkConfigInfo, DateTime>) BookmarkConfigInfo::setLastModified);

    private final String name;
    private final Class<?> type;
    private final Function<BookmarkConfigInfo, Object> accessor;
    private final BiConsumer<BookmarkConfigInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    <T> Field(final String name,
              final Class<?> type,
              final boolean optional,
              final boolean isJoin,
              final Function<BookmarkConfigInfo, Object> accessor,
              final BiConsumer<BookmarkConfigInfo, T> setter) {

      // T lets each constant pass a setter typed to its own field. The cast below widens it to
      // Object, so a caller must pass a value of the type from getType(), or the setter throws
      // ClassCastException when it runs.
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      //noinspection unchecked
      this.setter = (BiConsumer<BookmarkConfigInfo, Object>) setter;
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
    public Class<BookmarkConfigInfo> getEntityClass() {
      return BookmarkConfigInfo.class;
    }

    public Function<BookmarkConfigInfo, Object> getAccessor() { return accessor; }

    @Override
    public BiConsumer<BookmarkConfigInfo, Object> getSetter() {
      return setter;
    }

  }

  /**
   * Ids come from a database sequence; allocationSize 1 means no block of ids is reserved in
   * advance, so each insert draws one value.
   */
  @Id
  @SequenceGenerator(
    name = "bookmark_config_bookmark_config_id_seq",
    sequenceName = "bookmark_config_bookmark_config_id_seq",
    allocationSize = 1)
  @GeneratedValue(
    strategy = GenerationType.SEQUENCE,
    generator = "bookmark_config_bookmark_config_id_seq")
  @Column(name = "bookmark_config_id")
  private Long bookmarkConfigId;

  @Column(name = "auto_unlock")
  private Integer autoUnlock;

  /**
   * The enum is converted to and from its column form by the converter in Converters rather than
   * by default JPA enum mapping.
   */
  @Column(name = "retention_policy")
  @Convert(converter = Converters.BookmarkRetentionPolicyEnumConverter.class)
  private BookmarkRetentionPolicyEnum retentionPolicy;

  @Column(name = "retention_limit")
  private Integer retentionLimit;

  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  /**
   * This constructor leaves lastModified null and skips the required-field check; shadow() also
   * relies on it.
   */
  protected BookmarkConfigInfo() {
    // Protected no-arg constructor for persistence library
  }

  public BookmarkConfigInfo(final Long bookmarkConfigId,
                            final Integer autoUnlock,
                            final BookmarkRetentionPolicyEnum retentionPolicy,
                            final Integer retentionLimit,
                            final DateTime lastModified) {
    this.bookmarkConfigId = bookmarkConfigId;
    this.autoUnlock = autoUnlock;
    this.retentionPolicy = retentionPolicy;
    this.retentionLimit = retentionLimit;
    // A null timestamp fails here with NullPointerException and this message, so entities built
    // through this constructor or Builder always have one.
    this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
  }

  /**
   * Nullable columns are exposed as Optional; the id is empty until one is assigned, for example a
   * built entity that has not been persisted.
   */
  public Optional<Long> getBookmarkConfigId() {
    return Optional.ofNullable(bookmarkConfigId);
  }

  public Optional<Integer> getAutoUnlock() {
    return Optional.ofNullable(autoUnlock);
  }

  public Optional<BookmarkRetentionPolicyEnum> getRetentionPolicy() {
    return Optional.ofNullable(retentionPolicy);
  }

  public Optional<Integer> getRetentionLimit() {
    return Optional.ofNullable(retentionLimit);
  }

  public DateTime getLastModified() {
    return lastModified;
  }

  /**
   * modified() must run before the assignment so it receives the old value; returning this allows
   * chained calls. The other setters follow the same pattern.
   */
  public BookmarkConfigInfo setBookmarkConfigId(final Long value) {
    modified(bookmarkConfigId, value, Field.BOOKMARK_CONFIG_ID);
    bookmarkConfigId = value;
    return this;
  }

  public BookmarkConfigInfo setAutoUnlock(final Integer value) {
    modified(autoUnlock, value, Field.AUTO_UNLOCK);
    autoUnlock = value;
    return this;
  }

  public BookmarkConfigInfo setRetentionPolicy(final BookmarkRetentionPolicyEnum value) {
    modified(retentionPolicy, value, Field.RETENTION_POLICY);
    retentionPolicy = value;
    return this;
  }

  public BookmarkConfigInfo setRetentionLimit(final Integer value) {
    modified(retentionLimit, value, Field.RETENTION_LIMIT);
    retentionLimit = value;
    return this;
  }

  /**
   * Overrides a setter declared on EntityBase, so the base class can stamp the timestamp through
   * this method.
   */
  @Override
  public BookmarkConfigInfo setLastModified(final DateTime value) {
    modified(lastModified, value, Field.LAST_MODIFIED);
    lastModified = value;
    return this;
  }

  public static class Builder {

    private Long bookmarkConfigId;
    private Integer autoUnlock;
    private BookmarkRetentionPolicyEnum retentionPolicy;
    private Integer retentionLimit;
    /**
     * Defaults to the moment the builder is created, so build() passes the required check without
     * an explicit timestamp; calling lastModified(null) makes build() throw.
     */
    private DateTime lastModified = DateTime.now();

    public Builder() {
      // No-arg constructor for simple instantiation of builder
    }

    /**
     * Copies each field from an existing entity; a null original throws NullPointerException on
     * the first getter call.
     */
    public Builder(final BookmarkConfigInfo original) {
      bookmarkConfigId = original.getBookmarkConfigId().orElse(null);
      autoUnlock = original.getAutoUnlock().orElse(null);
      retentionPolicy = original.getRetentionPolicy().orElse(null);
      retentionLimit = original.getRetentionLimit().orElse(null);
      lastModified = original.getLastModified();
    }

    public Builder bookmarkConfigId(final Long value) {
      bookmarkConfigId = value;
      return this;
    }

    public Builder autoUnlock(final Integer value) {
      autoUnlock = value;
      return this;
    }

    public Builder retentionPolicy(final BookmarkRetentionPolicyEnum value) {
      retentionPolicy = value;
      return this;
    }

    public Builder retentionLimit(final Integer value) {
      retentionLimit = value;
      return this;
    }

    public Builder lastModified(final DateTime value) {
      lastModified = value;
      return this;
    }

    /**
     * Goes through the public constructor, not the setters, so no modified() calls occur while
     * building.
     */
    public BookmarkConfigInfo build() {
      return new BookmarkConfigInfo(
        bookmarkConfigId,
        autoUnlock,
        retentionPolicy,
        retentionLimit,
        lastModified);
    }

  }

  /**
   * Equality covers every column, including the id and timestamp, so two rows with identical
   * settings but different ids are unequal.
   */
  @Override
  public boolean equals(Object other) {

    if (this == other) {
      return true;
    }

    if (!(other instanceof BookmarkConfigInfo)) {
      return false;
    }

    BookmarkConfigInfo that = (BookmarkConfigInfo) other;

    return Objects.equal(this.bookmarkConfigId, that.bookmarkConfigId)
      && Objects.equal(this.autoUnlock, that.autoUnlock)
      && Objects.equal(this.retentionPolicy, that.retentionPolicy)
      && Objects.equal(this.retentionLimit, that.retentionLimit)
      && Objects.equal(this.lastModified, that.lastModified);
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals(), so the hash changes whenever any setter changes a
    // field.
    return Objects.hashCode(
      bookmarkConfigId,
      autoUnlock,
      retentionPolicy,
      retentionLimit,
      lastModified);
  }

  @Override
  public String toString() {
    // Null fields are left out, so an unsaved entity with only a timestamp prints just
    // lastModified.
    return MoreObjects.toStringHelper(BookmarkConfigInfo.class)
      .add("bookmarkConfigId", bookmarkConfigId)
      .add("autoUnlock", autoUnlock)
      .add("retentionPolicy", retentionPolicy)
      .add("retentionLimit", retentionLimit)
      .add("lastModified", lastModified)
      .omitNullValues()
      .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(final BookmarkConfigInfo copy) {
    return new Builder(copy);
  }

  @Override
  public Operation<BookmarkConfigInfo> identity() {
    // Builds an expression that selects this row by its id column.
    return Field.BOOKMARK_CONFIG_ID.isEqualTo(bookmarkConfigId);
  }

  @Override
  public BookmarkConfigInfo shadow() {
    // Makes a copy with the id cleared, so it can be saved as a separate row. Fields are written
    // directly, so no modified() calls are made.
    BookmarkConfigInfo shadow = new BookmarkConfigInfo();
    shadow.bookmarkConfigId = null;
    shadow.autoUnlock = autoUnlock;
    shadow.retentionPolicy = retentionPolicy;
    shadow.retentionLimit = retentionLimit;
    shadow.lastModified = lastModified;
    return shadow;
  }

  @Override
  public BookmarkConfigInfo merge(EntityBase that) {
    // Fails with IllegalArgumentException for any other entity type and for null, since instanceof
    // is false for null.
    Preconditions.checkArgument(that instanceof BookmarkConfigInfo);
    return merge((BookmarkConfigInfo) that);
  }

  public BookmarkConfigInfo merge(BookmarkConfigInfo that) {
    // Passes every constant, but BOOKMARK_CONFIG_ID has no branch in the three-argument merge, so
    // the id is never overwritten.
    return merge(that, EnumSet.allOf(Field.class));
  }

  /**
   * Copies only the requested fields through the setters, so each change is reported to
   * modified(). Null values in that overwrite non-null ones. For example, merging
   * {RETENTION_LIMIT} from an entity whose limit is 30 sets only this.retentionLimit to 30 and
   * leaves the other fields unchanged.
   */
  public BookmarkConfigInfo merge(BookmarkConfigInfo that, Set<Field> fieldsToMerge) {
    if (fieldsToMerge.contains(Field.AUTO_UNLOCK)) {
      this.setAutoUnlock(that.autoUnlock);
    }
    if (fieldsToMerge.contains(Field.RETENTION_POLICY)) {
      this.setRetentionPolicy(that.retentionPolicy);
    }
    if (fieldsToMerge.contains(Field.RETENTION_LIMIT)) {
      this.setRetentionLimit(that.retentionLimit);
    }
    if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
      this.setLastModified(that.lastModified);
    }
    return this;
  }
}
