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
 * JPA entity for a row of the meta_file table. Required fields are checked only by the public
 * constructor; setters and the no-arg constructor let any field be null.
 */
@Entity
@Table(name="meta_file")
public class MetaFileInfo extends EntityBase
{
    /**
     * Field descriptors used to build queries against this entity. The optional flag matches the
     * getters: optional fields are read through Optional, required ones directly.
     */
    public static enum Field implements DbField<MetaFileInfo>
    {
        META_FILE_ID("metaFileId", Long.class, true, MetaFileInfo::getMetaFileId),
        FILE("file", FileInfo.class, false, MetaFileInfo::getFile),    
        SEGMENT("segment", SegmentInfo.class, false, MetaFileInfo::getSegment),    
        START_TIME("startTime", DateTime.class, false, MetaFileInfo::getStartTime),    
        /**
         * END_TIME is optional, so the accessor yields an Optional rather than a DateTime; code
         * reading values through getAccessor must unwrap it.
         */
        END_TIME("endTime", DateTime.class, true, MetaFileInfo::getEndTime);
    
        private final String name;
        private final Class<?> type;
        private final Function<MetaFileInfo, Object> accessor;
        private final boolean optional; 
        
        private Field(String name, Class<?> type, boolean optional, Function<MetaFileInfo, Object> accessor)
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
        public Class<MetaFileInfo> getEntityClass()
        {
            return MetaFileInfo.class;
        }
    
        public Function<MetaFileInfo, Object> getAccessor()
        {
            return this.accessor;
        }
    }

    /**
     * allocationSize 1 means each insert draws its own value from the database sequence, with no
     * id block cached in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "meta_file_meta_file_id_seq")
    @SequenceGenerator(name = "meta_file_meta_file_id_seq", sequenceName = "meta_file_meta_file_id_seq", allocationSize = 1)
    @Column(name = "meta_file_id")
    private Long metaFileId;

    /**
     * The file association loads lazily, so reading it outside an open persistence context may
     * fail; segment below loads eagerly.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="file_id")
    private FileInfo file;

    @ManyToOne(fetch=FetchType.EAGER)
    @JoinColumn(name="segment_id")
    private SegmentInfo segment;

    @Column(name="start_time")
    @Convert(converter=DateTimeConverter.class)
    private DateTime startTime;

    @Column(name="end_time")
    @Convert(converter=DateTimeConverter.class)
    private DateTime endTime;

    /**
     * No-arg constructor for the JPA provider; it leaves every field null.
     */
    protected MetaFileInfo()
    {
        
    }

    /**
     * metaFileId and endTime may be null; a null id means the row is not yet persisted. file,
     * segment and startTime throw NullPointerException when null.
     */
    public MetaFileInfo(Long metaFileId, FileInfo file, SegmentInfo segment, DateTime startTime, DateTime endTime)
    {
        this.metaFileId = metaFileId;
        Preconditions.checkNotNull(file, "file (FileInfo) is a required field");
        this.file = file;
        Preconditions.checkNotNull(segment, "segment (SegmentInfo) is a required field");
        this.segment = segment;
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Optional<Long> getMetaFileId()
    {
        return Optional.ofNullable(this.metaFileId);
    }

    public FileInfo getFile()
    {
        return this.file;
    }

    public SegmentInfo getSegment()
    {
        return this.segment;
    }

    public DateTime getStartTime()
    {
        return this.startTime;
    }

    public Optional<DateTime> getEndTime()
    {
        return Optional.ofNullable(this.endTime);
    }

    public MetaFileInfo setMetaFileId(Long metaFileId)
    {
        this.metaFileId = metaFileId;
        return this;
    }

    public MetaFileInfo setFile(FileInfo file)
    {
        this.file = file;
        return this;
    }

    public MetaFileInfo setSegment(SegmentInfo segment)
    {
        this.segment = segment;
        return this;
    }

    public MetaFileInfo setStartTime(DateTime startTime)
    {
        this.startTime = startTime;
        return this;
    }

    public MetaFileInfo setEndTime(DateTime endTime)
    {
        this.endTime = endTime;
        return this;
    }


    /**
     * Builder with no defaults: build() fails unless file, segment and startTime have been set.
     */
    public static class Builder
    {
        private Long metaFileId;
        private FileInfo file;
        private SegmentInfo segment;
        private DateTime startTime;
        private DateTime endTime;
        public Builder()
        {

        }
        /**
         * Copies field values by reference, so the copy shares the same FileInfo and SegmentInfo
         * instances.
         */
        public Builder(MetaFileInfo original)
        {
            this.metaFileId = original.getMetaFileId().orElse(null);
            this.file = original.getFile();
            this.segment = original.getSegment();
            this.startTime = original.getStartTime();
            this.endTime = original.getEndTime().orElse(null);
        }
        public Builder metaFileId(Long metaFileId)
        {
            this.metaFileId = metaFileId;
            return this;
        }
        public Builder file(FileInfo file)
        {
            this.file = file;
            return this;
        }
        public Builder segment(SegmentInfo segment)
        {
            this.segment = segment;
            return this;
        }
        public Builder startTime(DateTime startTime)
        {
            this.startTime = startTime;
            return this;
        }
        public Builder endTime(DateTime endTime)
        {
            this.endTime = endTime;
            return this;
        }
        public MetaFileInfo build()
        {
            return new MetaFileInfo(metaFileId, file, segment, startTime, endTime);
        }
    }

    /**
     * file is left out of equality, so two rows differing only in file compare equal. Keep
     * hashCode on the same field set.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof MetaFileInfo)) return false;
        MetaFileInfo that = (MetaFileInfo) other;
        return Objects.equal(this.metaFileId, that.metaFileId)
            && Objects.equal(this.segment, that.segment)
            && Objects.equal(this.startTime, that.startTime)
            && Objects.equal(this.endTime, that.endTime)        ;
    }

    /**
     * Must hash exactly the fields equals compares; adding file to one without the other breaks
     * hashed collections.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(
            metaFileId   ,
            segment   ,
            startTime   ,
            endTime        );
    }

    @Override
    public String toString()
    {
        // file is left out, and null fields are skipped.
        return MoreObjects.toStringHelper(MetaFileInfo.class)
            .add("metaFileId", metaFileId)
            .add("segment", segment)
            .add("startTime", startTime)
            .add("endTime", endTime)        
            .omitNullValues().toString();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static Builder builder(MetaFileInfo copy)
    {
        return new Builder(copy);
    }

    /**
     * Matches on the id alone; before the entity is saved the id is null, so the result tests for
     * a null id. The raw cast only narrows the generic type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Operation<MetaFileInfo> identity()
    {
        return (Operation) Field.META_FILE_ID.isEqualTo(this.metaFileId);
    }


}
