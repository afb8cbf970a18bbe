/*
 * Maps a row of the monitor table to a JPA entity that belongs to a DeviceInfo parent and owns a
 * list of MonitorCellInfo rows. The nested Field enum describes each column to the generic DbField
 * layer: its property name, its type, whether it may be absent or is a join, and method references
 * to read and write it. New entities come from Builder, which fills in defaults and feeds the
 * null-checking constructor. Later edits go through the setters and cell-list methods, each of
 * which calls the inherited modified(...) before changing state. shadow() and merge() copy scalar
 * columns between instances and leave the key, parent and cells out.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.CellLayoutEnum;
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

import javax.persistence.CascadeType;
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
 * Loading a monitor eagerly pulls in its parent device and its cells (see the mappings below), so
 * reading one monitor also reads those rows.
 */
@Entity
@Table(name = "monitor")
@BatchSize(size = 555)
public class MonitorInfo
    extends EntityWithId
{

  /**
   * Each constant pairs a property name with its declared type, an optional flag and a join flag.
   * The optional flag is true exactly for the columns whose getters return Optional, and the join
   * flag is true only for PARENT and CELLS. For optional columns the accessor yields the Optional,
   * not the bare value: applying MONITOR_ID's accessor to a saved monitor with key 7 gives
   * Optional[7].
   */
  public enum Field implements DbField<MonitorInfo>
  {
    MONITOR_ID("monitorId", Long.class, true, false, MonitorInfo::getMonitorId, MonitorInfo::setMonitorId),
    ID("id", String.class, false, false, MonitorInfo::getId, MonitorInfo::setId),
    LAYOUT("layout", CellLayoutEnum.class, false, false, MonitorInfo::getLayout, MonitorInfo::setLayout),
    NAME("name", String.class, true, false, MonitorInfo::getName, MonitorInfo::setName),
    NUMBER("number", Integer.class, true, false, MonitorInfo::getNumber, MonitorInfo::setNumber),
    X_RESOLUTION("xResolution", Integer.class, true, false, MonitorInfo::getXResolution, MonitorInfo::setXResolution),
    Y_RESOLUTION("yResolution", Integer.class, true, false, MonitorInfo::getYResolution, MonitorInfo::setYResolution),
    PARENT("parent", DeviceInfo.class, false, true, MonitorInfo::getParent, MonitorInfo::setParent),
    /**
     * CELLS has a null setter, so getSetter() returns null for it; on the entity the list can only
     * be changed through addCells, removeCells, clearCells or setCells.
     */
    CELLS("cells", List.class, false, true, MonitorInfo::getCells, null),
    LAST_MODIFIED("lastModified", DateTime.class, false, false, MonitorInfo::getLastModified, MonitorInfo::setLastModified);

    private final String name;
    private final Class<?> type;
    private final Function<MonitorInfo,Object> accessor;
    private final BiConsumer<MonitorInfo,Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    /**
     * Setters are typed per column, and the unchecked cast widens them to take Object. A value of
     * the wrong class passed to getSetter() therefore fails only when the method reference casts
     * it, with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<MonitorInfo,Object> accessor, BiConsumer<MonitorInfo,V> setter)
    {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<MonitorInfo,Object>)setter;
    }

    @Override public String getName() { return name; }
    @Override public Class<?> getType() { return type; }
    @Override public boolean isOptional() { return optional; }
    @Override public boolean isJoin() { return isJoin; }
    @Override public Class<MonitorInfo> getEntityClass() { return MonitorInfo.class; }
    public Function<MonitorInfo,Object> getAccessor() { return accessor; }
    @Override public BiConsumer<MonitorInfo,Object> getSetter() { return setter; }
  }

  /**
   * Null on a new entity until the provider assigns the next sequence value at persist;
   * allocationSize=1 draws one sequence value per insert.
   */
  @Id
  @SequenceGenerator(name = "monitor_monitor_id_seq", sequenceName="monitor_monitor_id_seq", allocationSize=1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "monitor_monitor_id_seq")
  @Column(name = "monitor_id")
  private Long monitorId;

  private String id;

  /**
   * Stored as the constant's name, so renaming a CellLayoutEnum constant leaves existing rows that
   * hold the old name unreadable as that constant.
   */
  @Enumerated(EnumType.STRING)
  private CellLayoutEnum layout;

  private String name;

  private Integer number;

  @Column(name = "x_resolution")
  private Integer xResolution;

  @Column(name = "y_resolution")
  private Integer yResolution;

  /**
   * Foreign key column device_id; the public constructor requires it, but shadow() leaves it null.
   */
  @JoinColumn(name = "device_id")
  @BatchSize(size = 555)
  @ManyToOne(fetch = FetchType.EAGER)
  private DeviceInfo parent;

  /**
   * mappedBy = "parent" puts the foreign key on MonitorCellInfo's parent field, so a cell added
   * here that does not point at this monitor is not linked in the database. orphanRemoval deletes
   * a cell row once it leaves this list, and REMOVE deletes all cells together with the monitor.
   */
  @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "parent")
  @BatchSize(size = 555)
  private List<MonitorCellInfo> cells;

  /**
   * Converted by DateTimeConverter between Joda DateTime and the column type.
   */
  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  /**
   * No-arg constructor for the persistence provider and for shadow(); it skips every null check
   * the public constructor makes.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  protected MonitorInfo() { }

  /**
   * Rejects a null id, layout, parent, cells or lastModified with a NullPointerException carrying
   * the message shown; monitorId, name, number and both resolutions may be null. The cells list
   * passed in is kept as is, not copied.
   */
  public MonitorInfo(Long monitorId, String id, CellLayoutEnum layout, String name, Integer number, Integer xResolution, Integer yResolution, DeviceInfo parent, List<MonitorCellInfo> cells, DateTime lastModified)
  {
    this.monitorId = monitorId;
    this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
    this.layout = Preconditions.checkNotNull(layout, "layout (CellLayoutEnum) is a required field");
    this.name = name;
    this.number = number;
    this.xResolution = xResolution;
    this.yResolution = yResolution;
    this.parent = Preconditions.checkNotNull(parent, "parent (DeviceInfo) is a required field");
    this.cells = Preconditions.checkNotNull(cells, "cells (List<MonitorCellInfo>) is a required field");
    this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
  }

  /**
   * Columns that may be null come back wrapped in Optional; required ones are returned bare.
   */
  public Optional<Long> getMonitorId() { return Optional.ofNullable(monitorId); }
  @Override public String getId() { return id; }
  public CellLayoutEnum getLayout() { return layout; }
  public Optional<String> getName() { return Optional.ofNullable(name); }
  public Optional<Integer> getNumber() { return Optional.ofNullable(number); }
  public Optional<Integer> getXResolution() { return Optional.ofNullable(xResolution); }
  public Optional<Integer> getYResolution() { return Optional.ofNullable(yResolution); }
  public DeviceInfo getParent() { return parent; }
  /**
   * Read-only view over the live list, so callers see later additions. Changes must go through
   * addCells, removeCells or clearCells so that modified(Field.CELLS) is called. On a shadow the
   * list is null and this throws NullPointerException.
   */
  public List<MonitorCellInfo> getCells() { return Collections.unmodifiableList(cells); }
  public DateTime getLastModified() { return lastModified; }

  /**
   * Each setter passes the old value, the new value and its Field to the inherited modified(...)
   * before assigning, and returns this for chaining.
   */
  public MonitorInfo setMonitorId(Long monitorId) { modified(this.monitorId, monitorId, Field.MONITOR_ID); this.monitorId = monitorId; return this; }
  @Override public MonitorInfo setId(String id) { modified(this.id, id, Field.ID); this.id = id; return this; }
  public MonitorInfo setLayout(CellLayoutEnum layout) { modified(this.layout, layout, Field.LAYOUT); this.layout = layout; return this; }
  public MonitorInfo setName(String name) { modified(this.name, name, Field.NAME); this.name = name; return this; }
  public MonitorInfo setNumber(Integer number) { modified(this.number, number, Field.NUMBER); this.number = number; return this; }
  public MonitorInfo setXResolution(Integer xResolution) { modified(this.xResolution, xResolution, Field.X_RESOLUTION); this.xResolution = xResolution; return this; }
  public MonitorInfo setYResolution(Integer yResolution) { modified(this.yResolution, yResolution, Field.Y_RESOLUTION); this.yResolution = yResolution; return this; }
  public MonitorInfo setParent(DeviceInfo parent) { modified(this.parent, parent, Field.PARENT); this.parent = parent; return this; }
  /**
   * The list methods call modified(Field.CELLS) without values before changing the list;
   * removeCells on a cell that is not in the list still makes that call.
   */
  public MonitorInfo addCells(MonitorCellInfo cells) { modified(Field.CELLS); this.cells.add(cells); return  this; }
  public MonitorInfo addCells(Collection<MonitorCellInfo> cells) { modified(Field.CELLS); this.cells.addAll(cells); return this; }
  public MonitorInfo removeCells(MonitorCellInfo cells) { modified(Field.CELLS); this.cells.remove(cells); return this; }
  public MonitorInfo clearCells() { modified(Field.CELLS); this.cells.clear(); return this; }
  /**
   * Replaces the list reference itself and, unlike the constructor, does not reject null; after a
   * null is set, getCells and the list methods throw NullPointerException.
   */
  public MonitorInfo setCells(List<MonitorCellInfo> cells) { modified(this.cells, cells, Field.CELLS); this.cells = cells;  return this; }
  @Override public MonitorInfo setLastModified(DateTime lastModified) { modified(this.lastModified, lastModified, Field.LAST_MODIFIED); this.lastModified = lastModified;  return this; }

  /**
   * Collects values without checks. build() passes them to the public constructor, so leaving id,
   * layout or parent unset makes build() throw NullPointerException.
   */
  public static class Builder {
    private Long monitorId;
    private String id;
    private CellLayoutEnum layout;
    private String name;
    private Integer number;
    private Integer xResolution;
    private Integer yResolution;
    private DeviceInfo parent;
    private List<MonitorCellInfo> cells = new ArrayList<>();
    /**
     * cells and lastModified start non-null, as an empty list and the time the builder is made, so
     * they need not be set before build().
     */
    private DateTime lastModified = DateTime.now();

    public Builder() { }
    /**
     * Copies every column of an existing monitor; unwrapping the Optionals restores null for
     * absent values.
     */
    public Builder(MonitorInfo original) {
      this.monitorId = original.getMonitorId().orElse(null);
      this.id = original.getId();
      this.layout = original.getLayout();
      this.name = original.getName().orElse(null);
      this.number = original.getNumber().orElse(null);
      this.xResolution = original.getXResolution().orElse(null);
      this.yResolution = original.getYResolution().orElse(null);
      this.parent = original.getParent();
      // The cells are added to the builder's own list rather than sharing the original's, so
      // editing the builder leaves the original's cells alone.
      this.addCells(original.getCells());
      this.lastModified = original.getLastModified();
    }

    public Builder monitorId(Long monitorId) { this.monitorId = monitorId; return this;}
    public Builder id(String id) { this.id = id; return this;}
    public Builder layout(CellLayoutEnum layout) { this.layout = layout; return this;}
    public Builder name(String name) { this.name = name; return this;}
    public Builder number(Integer number) { this.number = number; return this;}
    public Builder xResolution(Integer xResolution) { this.xResolution = xResolution; return this;}
    public Builder yResolution(Integer yResolution) { this.yResolution = yResolution; return this;}
    public Builder parent(DeviceInfo parent) { this.parent = parent; return this;}
    public Builder addCells(MonitorCellInfo cells) { this.cells.add(cells); return this;}
    public Builder addCells(Collection<MonitorCellInfo> cells) { this.cells.addAll(cells); return this;}
    public Builder removeCells(MonitorCellInfo cells) { this.cells.remove(cells); return this;}
    public Builder clearCells() { this.cells.clear(); return this;}
    public Builder lastModified(DateTime lastModified) { this.lastModified = lastModified; return this;}
    /**
     * The new entity receives this builder's list itself, so calling addCells or clearCells on the
     * builder after build() changes that entity's cells too. lastModified defaults to the time the
     * builder was created, not to build time.
     */
    public MonitorInfo build() { return new MonitorInfo(monitorId, id, layout, name, number, xResolution, yResolution, parent, cells, lastModified); }
  }

  public boolean equals(Object other) {
    if ( this == other ) {
      return true;
    }
    if ( !(other instanceof MonitorInfo) ) {
      return false;
    }

    MonitorInfo that = (MonitorInfo) other;

    // Compares every column, including the key, the parent and the full cell list. Two unsaved
    // monitors with equal data are equal, and a monitor stops equalling an earlier copy once its
    // key is assigned.
    return Objects.equal(this.monitorId, that.monitorId)
        && Objects.equal(this.id, that.id)
        && Objects.equal(this.layout, that.layout)
        && Objects.equal(this.name, that.name)
        && Objects.equal(this.number, that.number)
        && Objects.equal(this.xResolution, that.xResolution)
        && Objects.equal(this.yResolution, that.yResolution)
        && Objects.equal(this.parent, that.parent)
        && Objects.equal(this.cells, that.cells)
        && Objects.equal(this.lastModified, that.lastModified);
  }

  /**
   * Hashes the same mutable columns as equals. Changing any of them, including the generated key
   * on persist, while the entity sits in a HashSet or serves as a HashMap key hides it from
   * lookups.
   */
  public int hashCode() { return Objects.hashCode(monitorId, id, layout, name, number, xResolution, yResolution, parent, cells, lastModified); }

  /**
   * Null columns are left out of the output; parent and cells are printed through their own
   * toString.
   */
  public String toString() {
    return MoreObjects.toStringHelper(MonitorInfo.class)
      .add("monitorId", monitorId)
      .add("id", id)
      .add("layout", layout)
      .add("name", name)
      .add("number", number)
      .add("xResolution", xResolution)
      .add("yResolution", yResolution)
      .add("parent", parent)
      .add("cells", cells)
      .add("lastModified", lastModified)
      .omitNullValues()
      .toString();
  }

  public static Builder builder() { return new Builder(); }
  public static Builder builder(MonitorInfo copy) { return new Builder(copy); }

  /**
   * Builds the Field.MONITOR_ID.isEqualTo condition for this monitor's current key; the raw cast
   * only adjusts the generic type to Operation<MonitorInfo>.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Operation<MonitorInfo> identity() { return (Operation) Field.MONITOR_ID.isEqualTo(monitorId); }
  /**
   * Returns an unsaved copy of the scalar columns only. Fields are set directly, so no
   * modified(...) call happens, and the copy has no key, parent or cells.
   */
  public MonitorInfo shadow() {
    MonitorInfo shadow = new MonitorInfo();
    shadow.monitorId = null;
    shadow.id = this.id;
    shadow.layout = this.layout;
    shadow.name = this.name;
    shadow.number = this.number;
    shadow.xResolution = this.xResolution;
    shadow.yResolution = this.yResolution;
    // parent and cells are null here even though the public constructor forbids both.
    shadow.parent = null;
    shadow.cells = null;
    shadow.lastModified = this.lastModified;
    return shadow;
  }
  /**
   * Throws IllegalArgumentException when that is null or not a MonitorInfo; otherwise merges every
   * column.
   */
  @Override public MonitorInfo merge(EntityBase that) {
    Preconditions.checkArgument(that instanceof MonitorInfo);
    return merge((MonitorInfo) that);
  }
  public MonitorInfo merge(MonitorInfo that) { return merge(that, EnumSet.allOf(Field.class)); }
  /**
   * Copies the chosen columns from that into this through the setters, so each copied column goes
   * through modified(...), and null values are copied as well. MONITOR_ID, PARENT and CELLS are
   * never copied even if listed: merging with EnumSet.of(NAME, PARENT) changes only the name.
   */
  public MonitorInfo merge(MonitorInfo that, Set<MonitorInfo.Field> fieldsToMerge)
  {
    if ( fieldsToMerge.contains(Field.ID) ) { setId(that.id); }
    if ( fieldsToMerge.contains(Field.LAYOUT) ) { setLayout(that.layout); }
    if ( fieldsToMerge.contains(Field.NAME) ) { setName(that.name); }
    if ( fieldsToMerge.contains(Field.NUMBER) ) { setNumber(that.number); }
    if ( fieldsToMerge.contains(Field.X_RESOLUTION) ) { setXResolution(that.xResolution); }
    if ( fieldsToMerge.contains(Field.Y_RESOLUTION) ) { setYResolution(that.yResolution); }
    if ( fieldsToMerge.contains(Field.LAST_MODIFIED) ) { setLastModified(that.lastModified); }
    return this;
  }
}
