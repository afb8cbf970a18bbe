package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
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

import org.joda.time.DateTime;

/**
 * JPA entity for a row of the monitor_cell table. Required fields are checked only by the public
 * constructor; setters and the no-arg constructor let any field be null.
 */
@Entity
@Table(name="monitor_cell")
public class MonitorCellInfo extends EntityBase
{
    /**
     * Field descriptors for building queries. CELL_INDEX is named "index" to match the Java field,
     * while the column is cell_index.
     */
    public static enum Field implements DbField<MonitorCellInfo>
    {
        MONITOR_CELL_ID("monitorCellId", Long.class, true, MonitorCellInfo::getMonitorCellId),
        LAST_MODIFIED("lastModified", DateTime.class, false, MonitorCellInfo::getLastModified),    
        /**
         * TIME, SPEED and DATASOURCE are optional, so their accessors yield Optional values that
         * callers reading through getAccessor must unwrap.
         */
        TIME("time", DateTime.class, true, MonitorCellInfo::getTime),    
        TIME_ANCHOR("timeAnchor", DateTime.class, false, MonitorCellInfo::getTimeAnchor),    
        CELL_INDEX("index", Integer.class, false, MonitorCellInfo::getIndex),    
        SPEED("speed", Double.class, true, MonitorCellInfo::getSpeed),    
        PARENT("parent", MonitorInfo.class, false, MonitorCellInfo::getParent),    
        DATASOURCE("dataSource", DataSourceInfo.class, true, MonitorCellInfo::getDataSource);
    
        private final String name;
        private final Class<?> type;
        private final Function<MonitorCellInfo, Object> accessor;
        private final boolean optional; 
        
        private Field(String name, Class<?> type, boolean optional, Function<MonitorCellInfo, Object> accessor)
        {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }
    
        public String getName()
        {
            return this.name;
        }
    
        @Override
        public Class<?> getType()
        {
            return this.type;
        }
    
        @Override
        public boolean isOptional()
        {
            return this.optional;
        }
    
        @Override
        public Class<MonitorCellInfo> getEntityClass()
        {
            return MonitorCellInfo.class;
        }
    
        public Function<MonitorCellInfo, Object> getAccessor()
        {
            return this.accessor;
        }
    }

    /**
     * allocationSize 1 means each insert draws its own value from the database sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "monitor_cell_monitor_cell_id_seq")
    @SequenceGenerator(name = "monitor_cell_monitor_cell_id_seq", sequenceName = "monitor_cell_monitor_cell_id_seq", allocationSize = 1)
    @Column(name = "monitor_cell_id")
    private Long monitorCellId;

    @Column(name="last_modified")
    @Convert(converter=DateTimeConverter.class)
    private DateTime lastModified;

    @Convert(converter=DateTimeConverter.class)
    private DateTime time;

    @Column(name="time_anchor")
    @Convert(converter=DateTimeConverter.class)
    private DateTime timeAnchor;

    @Column(name="cell_index")
    private Integer index;

    private Double speed;

    /**
     * parent loads lazily and may need an open persistence context to read; dataSource below loads
     * eagerly.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="monitor_id")
    private MonitorInfo parent;

    @ManyToOne(fetch=FetchType.EAGER)
    @JoinColumn(name="data_source_id")
    private DataSourceInfo dataSource;

    /**
     * No-arg constructor for the JPA provider; it leaves every field null.
     */
    protected MonitorCellInfo()
    {
        
    }

    /**
     * lastModified, timeAnchor, index and parent throw NullPointerException when null;
     * monitorCellId, time, speed and dataSource may be null.
     */
    public MonitorCellInfo(Long monitorCellId, DateTime lastModified, DateTime time, DateTime timeAnchor, Integer index, Double speed, MonitorInfo parent, DataSourceInfo dataSource)
    {
        this.monitorCellId = monitorCellId;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        this.time = time;
        Preconditions.checkNotNull(timeAnchor, "timeAnchor (DateTime) is a required field");
        this.timeAnchor = timeAnchor;
        Preconditions.checkNotNull(index, "index (Integer) is a required field");
        this.index = index;
        this.speed = speed;
        Preconditions.checkNotNull(parent, "parent (MonitorInfo) is a required field");
        this.parent = parent;
        this.dataSource = dataSource;
    }

    public Optional<Long> getMonitorCellId()
    {
        return Optional.ofNullable(this.monitorCellId);
    }

    public DateTime getLastModified()
    {
        return this.lastModified;
    }

    public Optional<DateTime> getTime()
    {
        return Optional.ofNullable(this.time);
    }

    public DateTime getTimeAnchor()
    {
        return this.timeAnchor;
    }

    public Integer getIndex()
    {
        return this.index;
    }

    public Optional<Double> getSpeed()
    {
        return Optional.ofNullable(this.speed);
    }

    public MonitorInfo getParent()
    {
        return this.parent;
    }

    public Optional<DataSourceInfo> getDataSource()
    {
        return Optional.ofNullable(this.dataSource);
    }

    public MonitorCellInfo setMonitorCellId(Long monitorCellId)
    {
        this.monitorCellId = monitorCellId;
        return this;
    }

    public MonitorCellInfo setLastModified(DateTime lastModified)
    {
        this.lastModified = lastModified;
        return this;
    }

    public MonitorCellInfo setTime(DateTime time)
    {
        this.time = time;
        return this;
    }

    public MonitorCellInfo setTimeAnchor(DateTime timeAnchor)
    {
        this.timeAnchor = timeAnchor;
        return this;
    }

    public MonitorCellInfo setIndex(Integer index)
    {
        this.index = index;
        return this;
    }

    public MonitorCellInfo setSpeed(Double speed)
    {
        this.speed = speed;
        return this;
    }

    public MonitorCellInfo setParent(MonitorInfo parent)
    {
        this.parent = parent;
        return this;
    }

    public MonitorCellInfo setDataSource(DataSourceInfo dataSource)
    {
        this.dataSource = dataSource;
        return this;
    }


    public static class Builder
    {
        private Long monitorCellId;
        /**
         * Each new Builder stamps lastModified with the time it was created, not the time build()
         * runs.
         */
        private DateTime lastModified = DateTime.now();
        private DateTime time;
        /**
         * Field initializers run in declaration order, so this copies the lastModified value set
         * just above and both start as the same instant. Calling lastModified(...) later does not
         * change timeAnchor.
         */
        private DateTime timeAnchor = this.lastModified;
        private Integer index;
        private Double speed;
        private MonitorInfo parent;
        private DataSourceInfo dataSource;
        public Builder()
        {

        }
        /**
         * Replaces both defaults with the original's values, and copies related entities by
         * reference.
         */
        public Builder(MonitorCellInfo original)
        {
            this.monitorCellId = original.getMonitorCellId().orElse(null);
            this.lastModified = original.getLastModified();
            this.time = original.getTime().orElse(null);
            this.timeAnchor = original.getTimeAnchor();
            this.index = original.getIndex();
            this.speed = original.getSpeed().orElse(null);
            this.parent = original.getParent();
            this.dataSource = original.getDataSource().orElse(null);
        }
        public Builder monitorCellId(Long monitorCellId)
        {
            this.monitorCellId = monitorCellId;
            return this;
        }
        public Builder lastModified(DateTime lastModified)
        {
            this.lastModified = lastModified;
            return this;
        }
        public Builder time(DateTime time)
        {
            this.time = time;
            return this;
        }
        public Builder timeAnchor(DateTime timeAnchor)
        {
            this.timeAnchor = timeAnchor;
            return this;
        }
        public Builder index(Integer index)
        {
            this.index = index;
            return this;
        }
        public Builder speed(Double speed)
        {
            this.speed = speed;
            return this;
        }
        public Builder parent(MonitorInfo parent)
        {
            this.parent = parent;
            return this;
        }
        public Builder dataSource(DataSourceInfo dataSource)
        {
            this.dataSource = dataSource;
            return this;
        }
        /**
         * Fails unless index and parent have been set. If lastModified or timeAnchor were
         * explicitly set to null, it fails as well.
         */
        public MonitorCellInfo build()
        {
            return new MonitorCellInfo(monitorCellId, lastModified, time, timeAnchor, index, speed, parent, dataSource);
        }
    }

    /**
     * Unlike MetaFileInfo, every field takes part, including the lazy parent, so comparing may
     * trigger loading it.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof MonitorCellInfo)) return false;
        MonitorCellInfo that = (MonitorCellInfo) other;
        return Objects.equal(this.monitorCellId, that.monitorCellId)
            && Objects.equal(this.lastModified, that.lastModified)
            && Objects.equal(this.time, that.time)
            && Objects.equal(this.timeAnchor, that.timeAnchor)
            && Objects.equal(this.index, that.index)
            && Objects.equal(this.speed, that.speed)
            && Objects.equal(this.parent, that.parent)
            && Objects.equal(this.dataSource, that.dataSource);
    }

    /**
     * Must hash exactly the fields equals compares, or hashed collections break.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(
            monitorCellId   ,
            lastModified   ,
            time   ,
            timeAnchor   ,
            index   ,
            speed   ,
            parent   ,
            dataSource        );
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(MonitorCellInfo.class)
            .add("monitorCellId", monitorCellId)
            .add("lastModified", lastModified)
            .add("time", time)
            .add("timeAnchor", timeAnchor)
            .add("index", index)
            .add("speed", speed)
            .add("parent", parent)
            .add("dataSource", dataSource)        
            .omitNullValues().toString();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static Builder builder(MonitorCellInfo copy)
    {
        return new Builder(copy);
    }

    /**
     * Matches on the id alone; an unsaved entity with a null id produces a test for a null id. The
     * raw cast only narrows the generic type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Operation<MonitorCellInfo> identity()
    {
        return (Operation) Field.MONITOR_CELL_ID.isEqualTo(this.monitorCellId);
    }


}
