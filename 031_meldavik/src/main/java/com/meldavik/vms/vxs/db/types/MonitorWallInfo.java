/*
 * Maps a row of the monitor_wall table to a JPA entity holding a generated key, a required id, an
 * optional name, a required positions string and a last-modified time. The nested Field enum
 * describes each column to the generic DbField layer with its name, type, optional and join flags,
 * and method references to read and write it. New walls come from Builder, which supplies defaults
 * and feeds the null-checking constructor. Edits go through setters that call the inherited
 * modified(...) before assigning. shadow() and merge() copy the non-key columns between instances.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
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
@Table(name = "monitor_wall")
@BatchSize(size = 555)
public class MonitorWallInfo
    extends EntityWithId
{

  /**
   * optional is true only for MONITOR_WALL_ID and NAME, matching the getters that return Optional,
   * so the accessors for those two yield Optional values. isJoin is false for every column.
   */
  public enum Field implements DbField<MonitorWallInfo>
  {
    MONITOR_WALL_ID("monitorWallId", Long.class, true, false, MonitorWallInfo::getMonitorWallId, MonitorWallInfo::setMonitorWallId),
    ID("id", String.class, false, false, MonitorWallInfo::getId, MonitorWallInfo::setId),
    NAME("name", String.class, true, false, MonitorWallInfo::getName, MonitorWallInfo::setName),
    POSITIONS("positions", String.class, false, false, MonitorWallInfo::getPositions, MonitorWallInfo::setPositions),
    LAST_MODIFIED("lastModified", DateTime.class, false, false, MonitorWallInfo::getLastModified, MonitorWallInfo::setLastModified);

    private final String name;
    private final Class<?> type;
    private final Function<MonitorWallInfo,Object> accessor;
    private final BiConsumer<MonitorWallInfo,Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    /**
     * The wildcard setter type lets each method reference keep its own parameter type. After the
     * unchecked cast, a wrongly typed value fails with ClassCastException only when the setter
     * runs.
     */
    @SuppressWarnings("unchecked")
    Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<MonitorWallInfo,Object> accessor, BiConsumer<MonitorWallInfo,?> setter)
    {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<MonitorWallInfo,Object>)setter;
    }

    @Override public String getName() { return name; }
    @Override public Class<?> getType() { return type; }
    @Override public boolean isOptional() { return optional; }
    @Override public boolean isJoin() { return isJoin; }
    @Override public Class<MonitorWallInfo> getEntityClass() { return MonitorWallInfo.class; }
    public Function<MonitorWallInfo,Object> getAccessor() { return accessor; }
    @Override public BiConsumer<MonitorWallInfo,Object> getSetter() { return setter; }
  }

  /**
   * Null on a new wall until the provider assigns the next sequence value at persist;
   * allocationSize=1 draws one value per insert.
   */
  @Id
  @SequenceGenerator(name = "monitor_wall_monitor_wall_id_seq", sequenceName="monitor_wall_monitor_wall_id_seq", allocationSize=1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "monitor_wall_monitor_wall_id_seq")
  @Column(name = "monitor_wall_id")
  private Long monitorWallId;

  private String id;

  private String name;

  /**
   * Held as a plain string; nothing in this class parses or checks its content.
   */
  private String positions;

  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  /**
   * No-arg constructor for the persistence provider and for shadow(); it skips the null checks of
   * the public constructor.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  protected MonitorWallInfo() { }

  /**
   * Rejects a null id, positions or lastModified with a NullPointerException carrying the message
   * shown; monitorWallId and name may be null. Stored as given, with no check of the content of
   * positions.
   */
  public MonitorWallInfo(Long monitorWallId, String id, String name, String positions, DateTime lastModified)
  {
    this.monitorWallId = monitorWallId;
    this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
    this.name = name;
    this.positions = Preconditions.checkNotNull(positions, "positions (String) is a required field");
    this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
  }

  /**
   * Nullable columns come back as Optional; id, positions and lastModified are returned bare.
   */
  public Optional<Long> getMonitorWallId() { return Optional.ofNullable(monitorWallId); }
  @Override public String getId() { return id; }
  public Optional<String> getName() { return Optional.ofNullable(name); }
  public String getPositions() { return positions; }
  public DateTime getLastModified() { return lastModified; }

  /**
   * Each setter reports the old value, the new value and its Field to the inherited modified(...)
   * before assigning, and returns this for chaining. None of them rejects null, unlike the
   * constructor.
   */
  public MonitorWallInfo setMonitorWallId(Long monitorWallId) { modified(this.monitorWallId, monitorWallId, Field.MONITOR_WALL_ID); this.monitorWallId = monitorWallId; return this; }
  @Override public MonitorWallInfo setId(String id) { modified(this.id, id, Field.ID); this.id = id; return this; }
  public MonitorWallInfo setName(String name) { modified(this.name, name, Field.NAME); this.name = name; return this; }
  public MonitorWallInfo setPositions(String positions) { modified(this.positions, positions, Field.POSITIONS); this.positions = positions; return this; }
  @Override public MonitorWallInfo setLastModified(DateTime lastModified) { modified(this.lastModified, lastModified, Field.LAST_MODIFIED); this.lastModified = lastModified; return this; }

  /**
   * Only id must be set before build(), because positions defaults to "[]" and lastModified to the
   * builder's creation time. A missing id makes the constructor throw NullPointerException.
   */
  public static class Builder {
    private Long monitorWallId;
    private String id;
    private String name;
    private String positions = "[]";
    private DateTime lastModified = DateTime.now();

    public Builder() { }
    /**
     * Copies every column of an existing wall, unwrapping the Optionals back to null.
     */
    public Builder(MonitorWallInfo original) {
      this.monitorWallId = original.getMonitorWallId().orElse(null);
      this.id = original.getId();
      this.name = original.getName().orElse(null);
      this.positions = original.getPositions();
      this.lastModified = original.getLastModified();
    }

    public Builder monitorWallId(Long monitorWallId) { this.monitorWallId = monitorWallId; return this;}
    public Builder id(String id) { this.id = id; return this;}
    public Builder name(String name) { this.name = name; return this;}
    public Builder positions(String positions) { this.positions = positions; return this;}
    public Builder lastModified(DateTime lastModified) { this.lastModified = lastModified; return this;}
    /**
     * lastModified stays at the builder's creation time unless set, so a wall built later still
     * carries that earlier time.
     */
    public MonitorWallInfo build() { return new MonitorWallInfo(monitorWallId, id, name, positions, lastModified); }
  }

  public boolean equals(Object other) {
    if ( this == other ) {
      return true;
    }
    if ( !(other instanceof MonitorWallInfo) ) {
      return false;
    }

    MonitorWallInfo that = (MonitorWallInfo) other;

    // Compares all five columns, key included, so a saved wall and its unsaved copy with the same
    // data are not equal.
    return Objects.equal(this.monitorWallId, that.monitorWallId)
        && Objects.equal(this.id, that.id)
        && Objects.equal(this.name, that.name)
        && Objects.equal(this.positions, that.positions)
        && Objects.equal(this.lastModified, that.lastModified);
  }

  /**
   * Hashes the same mutable columns as equals, so changing one, including the key assigned at
   * persist, while the wall is in a hash-based collection hides it from lookups.
   */
  public int hashCode() { return Objects.hashCode(monitorWallId, id, name, positions, lastModified); }

  /**
   * Null columns are omitted from the text.
   */
  public String toString() {
    return MoreObjects.toStringHelper(MonitorWallInfo.class)
      .add("monitorWallId", monitorWallId)
      .add("id", id)
      .add("name", name)
      .add("positions", positions)
      .add("lastModified", lastModified)
      .omitNullValues()
      .toString();
  }

  public static Builder builder() { return new Builder(); }
  public static Builder builder(MonitorWallInfo copy) { return new Builder(copy); }

  /**
   * Builds the Field.MONITOR_WALL_ID.isEqualTo condition for this wall's current key; the raw cast
   * only adjusts the generic type to Operation<MonitorWallInfo>.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Operation<MonitorWallInfo> identity() { return (Operation) Field.MONITOR_WALL_ID.isEqualTo(monitorWallId); }
  /**
   * Copies every column except the key, assigning the fields directly so no modified(...) call
   * happens; the result is an unsaved wall.
   */
  public MonitorWallInfo shadow() {
    MonitorWallInfo shadow = new MonitorWallInfo();
    shadow.monitorWallId = null;
    shadow.id = this.id;
    shadow.name = this.name;
    shadow.positions = this.positions;
    shadow.lastModified = this.lastModified;
    return shadow;
  }
  /**
   * Throws IllegalArgumentException when that is null or not a MonitorWallInfo; otherwise merges
   * every column.
   */
  @Override public MonitorWallInfo merge(EntityBase that) {
    Preconditions.checkArgument(that instanceof MonitorWallInfo);
    return merge((MonitorWallInfo) that);
  }
  public MonitorWallInfo merge(MonitorWallInfo that) { return merge(that, EnumSet.allOf(Field.class)); }
  /**
   * Copies ID, NAME, POSITIONS and LAST_MODIFIED from that when listed, through the setters and
   * including nulls; MONITOR_WALL_ID is never copied even if listed.
   */
  public MonitorWallInfo merge(MonitorWallInfo that, Set<MonitorWallInfo.Field> fieldsToMerge)
  {
    if ( fieldsToMerge.contains(Field.ID) ) { setId(that.id); }
    if ( fieldsToMerge.contains(Field.NAME) ) { setName(that.name); }
    if ( fieldsToMerge.contains(Field.POSITIONS) ) { setPositions(that.positions); }
    if ( fieldsToMerge.contains(Field.LAST_MODIFIED) ) { setLastModified(that.lastModified); }
    return this;
  }
}
