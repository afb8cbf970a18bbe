/*
 * Maps one row of the monitor table to a JPA entity holding a cell layout, an optional name and
 * number, an owning device, its list of cells and a last-modified time. Instances come either from
 * the public constructor, which rejects null for id, layout, parent, cells and lastModified, or
 * from Builder, which collects values and then calls that constructor. Chained setters and the
 * add, remove and clear cell methods change an existing entity in place. Field lists each property
 * with its type, whether it may be absent and a getter, and identity uses its MONITOR_ID entry to
 * build a lookup Operation.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.CellLayoutEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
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

import org.joda.time.DateTime;

@Entity
@Table(name = "monitor")
public class MonitorInfo extends EntityWithId {

    /**
     * Primary key drawn from the monitor_monitor_id_seq sequence; allocationSize 1 means each new
     * row takes one sequence call rather than a preallocated block. It is null until the row is
     * persisted or set, which is why getMonitorId returns an Optional.
     */
    @Id
    @SequenceGenerator(name = "monitor_monitor_id_seq", sequenceName = "monitor_monitor_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "monitor_monitor_id_seq")
    @Column(name = "monitor_id")
    private Long monitorId;
    private String id;
    /**
     * Stored as the constant's name, so renaming a CellLayoutEnum constant changes which stored
     * values can be read back.
     */
    @Enumerated(EnumType.STRING)
    private CellLayoutEnum layout;
    private String name;
    private Integer number;
    /**
     * Owning device, loaded together with the monitor through the device_id column.
     */
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo parent;
    /**
     * Inverse side of MonitorCellInfo.parent; every operation cascades to the cells, and with
     * orphanRemoval a cell dropped from this list by removeCells or clearCells is deleted from the
     * database when the change is flushed.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "parent")
    private List<MonitorCellInfo> cells;
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Typesafe enumeration of fields in {@link MonitorInfo}
     */
    @SuppressWarnings("unused")
    public enum Field implements DbField<MonitorInfo> {
        /**
         * The boolean is the optional flag, true for exactly MONITOR_ID, NAME and NUMBER, the
         * properties the constructor accepts as null. Accessors call the public getters, so the
         * optional entries yield an Optional and CELLS yields the unmodifiable view.
         */
        MONITOR_ID("monitorId", Long.class, true, MonitorInfo::getMonitorId),
        ID("id", String.class, false, MonitorInfo::getId),
        LAYOUT("layout", CellLayoutEnum.class, false, MonitorInfo::getLayout),
        NAME("name", String.class, true, MonitorInfo::getName),
        NUMBER("number", Integer.class, true, MonitorInfo::getNumber),
        PARENT("parent", DeviceInfo.class, false, MonitorInfo::getParent),
        CELLS("cells", List.class, false, MonitorInfo::getCells),
        LAST_MODIFIED("lastModified", DateTime.class, false, MonitorInfo::getLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<MonitorInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<MonitorInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

        public String getName() { return name; }

        @Override
        public Class<?> getType() { return type; }

        @Override
        public boolean isOptional() { return optional; }

        @Override
        public Class<MonitorInfo> getEntityClass() { return MonitorInfo.class; }
        
        public Function<MonitorInfo, Object> getAccessor() { return accessor; }
    }

    /**
     * No-argument constructor for JPA to instantiate rows; leaves every field null.
     */
    protected MonitorInfo() { }

    /**
     * Stores the given cells list itself rather than a copy, so the entity and the caller share it
     * afterwards. A null monitorId, name or number is accepted; any other null argument throws
     * NullPointerException with a message naming the field.
     */
    public MonitorInfo(Long monitorId, String id, CellLayoutEnum layout, String name, Integer number, DeviceInfo parent, List<MonitorCellInfo> cells, DateTime lastModified) {
        this.monitorId = monitorId;

        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        Preconditions.checkNotNull(layout, "layout (CellLayoutEnum) is a required field");
        this.layout = layout;

        this.name = name;
        this.number = number;

        Preconditions.checkNotNull(parent, "parent (DeviceInfo) is a required field");
        this.parent = parent;

        Preconditions.checkNotNull(cells, "cells (List<MonitorCellInfo>) is a required field");
        this.cells = cells;

        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    public Optional<Long> getMonitorId() { return Optional.ofNullable(monitorId); }

    @Override
    public String getId() { return id; }

    public CellLayoutEnum getLayout() { return layout; }

    public Optional<String> getName() { return Optional.ofNullable(name); }

    public Optional<Integer> getNumber() { return Optional.ofNullable(number); }

    public DeviceInfo getParent() { return parent; }

    /**
     * Read-only view over the live list: changes made through addCells or removeCells show up in
     * views already handed out, and mutating the view itself throws UnsupportedOperationException.
     */
    public List<MonitorCellInfo> getCells() { return Collections.unmodifiableList(cells); }

    public DateTime getLastModified() { return lastModified; }

    public MonitorInfo setMonitorId(Long monitorId) {
        this.monitorId = monitorId;
        return this;
    }

    /**
     * Unlike the constructor, the setters perform no null check.
     */
    public MonitorInfo setId(String id) {
        this.id = id;
        return this;
    }

    public MonitorInfo setLayout(CellLayoutEnum layout) {
        this.layout = layout;
        return this;
    }

    public MonitorInfo setName(String name) {
        this.name = name;
        return this;
    }

    public MonitorInfo setNumber(Integer number) {
        this.number = number;
        return this;
    }

    public MonitorInfo setParent(DeviceInfo parent) {
        this.parent = parent;
        return this;
    }

    public MonitorInfo addCells(MonitorCellInfo cells) {
        this.cells.add(cells);
        return this;
    }

    public MonitorInfo addCells(Collection<MonitorCellInfo> cells) {
        this.cells.addAll(cells);
        return this;
    }

    /**
     * Removes the first element equal to the argument by MonitorCellInfo.equals and does nothing
     * if none matches.
     */
    public MonitorInfo removeCells(MonitorCellInfo cells) {
        this.cells.remove(cells);
        return this;
    }
    
    public MonitorInfo clearCells() {
        this.cells.clear();
        return this;
    }

    public MonitorInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Mutable collector of constructor arguments; the null checks run only in build, so an
     * incomplete Builder fails there and not while it is being filled.
     */
    public static class Builder {
        private Long monitorId;
        private String id;
        private CellLayoutEnum layout;
        private String name;
        private Integer number;
        private DeviceInfo parent;
        private List<MonitorCellInfo> cells = new ArrayList<>();
        /**
         * Defaults to the moment the Builder is created, not when build runs; the copy constructor
         * overwrites it with the original's value.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() { }

        /**
         * Copies through the public getters, unwrapping the Optionals back to null, and copies the
         * cells into this Builder's fresh list so the copy and the original do not share one list.
         * The parent DeviceInfo and the cell objects themselves are shared.
         */
        public Builder(MonitorInfo original) {
            this.monitorId = original.getMonitorId().orElse(null);
            this.id = original.getId();
            this.layout = original.getLayout();
            this.name = original.getName().orElse(null);
            this.number = original.getNumber().orElse(null);
            this.parent = original.getParent();
            this.addCells(original.getCells());
            this.lastModified = original.getLastModified();
        }

        public Builder monitorId(Long monitorId) {
            this.monitorId = monitorId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder layout(CellLayoutEnum layout) {
            this.layout = layout;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder number(Integer number) {
            this.number = number;
            return this;
        }

        public Builder parent(DeviceInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder addCells(MonitorCellInfo cells) {
            this.cells.add(cells);
            return this;
        }

        public Builder addCells(Collection<MonitorCellInfo> cells) {
            this.cells.addAll(cells);
            return this;
        }

        public Builder removeCells(MonitorCellInfo cells) {
            this.cells.remove(cells);
            return this;
        }
        
        public Builder clearCells() {
            this.cells.clear();
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Hands over the Builder's own cells list, so calling addCells on this Builder after build
         * also changes the built entity's cells. Throws NullPointerException if id, layout or
         * parent was never set.
         */
        public MonitorInfo build() {
            return new MonitorInfo(
                    monitorId,
                    id,
                    layout,
                    name,
                    number,
                    parent,
                    cells,
                    lastModified
            );
        }
    }

    /**
     * Compares all eight fields, including parent and the full cells list, so two entities with
     * the same monitorId but different cells are unequal; hashCode uses the same fields so the two
     * agree.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MonitorInfo)) return false;
        final MonitorInfo that = (MonitorInfo) other;

        return Objects.equal(this.monitorId, that.monitorId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.layout, that.layout) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.number, that.number) &&
                Objects.equal(this.parent, that.parent) &&
                Objects.equal(this.cells, that.cells) &&
                Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.monitorId,
                this.id,
                this.layout,
                this.name,
                this.number,
                this.parent,
                this.cells,
                this.lastModified
        );
    }

    /**
     * Null fields, such as the key of an unsaved monitor, are left out of the text.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(MonitorInfo.class)
                .add("monitorId", this.monitorId)
                .add("id", this.id)
                .add("layout", this.layout)
                .add("name", this.name)
                .add("number", this.number)
                .add("parent", this.parent)
                .add("cells", this.cells)
                .add("lastModified", this.lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(MonitorInfo copy) {
        return new Builder(copy);
    }
    
    /**
     * Returns the Operation built by MONITOR_ID.isEqualTo for this entity's monitorId; the raw
     * cast turns it into Operation<MonitorInfo> without generic checking.
     */
    @Override
    public Operation<MonitorInfo> identity() {
        return (Operation) Field.MONITOR_ID.isEqualTo(this.monitorId);
    }

}
