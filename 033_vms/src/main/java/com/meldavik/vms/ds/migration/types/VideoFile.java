/*
 * Maps one row of the VideoFile table to a JPA entity with six required values, one of which is a
 * storageLocationId kept as a plain Long column rather than a mapped association. A Field enum
 * gives generic database code each property's name, type, getter and setter. Setters report old
 * and new values with their Field to the inherited modified hook before assigning, and merge works
 * through those setters. A Builder feeds the null-checking constructor, shadow clones everything
 * but the key, and identity expresses the key as a query Operation.
 */
package com.meldavik.vms.ds.migration.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * Allows Hibernate to load up to 555 pending VideoFile instances in a single batched select.
 */
@BatchSize(size = 555)
@Entity
@Table(name = "VideoFile")
public  class VideoFile extends EntityBase {

    /**
     * Constants are named after the table columns, and getName returns the Java property name. All
     * six entries are marked neither optional nor join, STORAGELOCATIONID included, because that
     * link is held only as an id value.
     */
    public static enum Field implements DbField<VideoFile> {
        VIDEOFILEID("pk", Long.class,  false, false, VideoFile::getPk, VideoFile::setPk),
        STORAGELOCATIONID("storageLocationId", Long.class,  false, false, VideoFile::getStorageLocationId, VideoFile::setStorageLocationId),
        FILEDATE("fileDate", Integer.class,  false, false, VideoFile::getFileDate, VideoFile::setFileDate),
        FILENUMBER("fileNumber", Integer.class,  false, false, VideoFile::getFileNumber, VideoFile::setFileNumber),
        FIFTEENMINUTE("fifteenMinute", Integer.class,  false, false, VideoFile::getFifteenMinute, VideoFile::setFifteenMinute),
        FLAGS("flags", Integer.class,  false, false, VideoFile::getFlags, VideoFile::setFlags),;

        private final String name;
        private final Class<?> type;
        private final Function<VideoFile, Object> accessor;
        private final BiConsumer<VideoFile, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The typed setter is stored under an unchecked cast to BiConsumer of Object. Passing a
         * value of the wrong boxed type, such as a Long for FILEDATE, throws ClassCastException
         * when the setter is applied.
         */
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<VideoFile, Object> accessor, BiConsumer<VideoFile, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<VideoFile, Object>) setter;
        }

        public String getName() {
            return name;
        }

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
        public Class<VideoFile> getEntityClass() {
            return VideoFile.class;
        }

        @Override
        public Function<VideoFile, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<VideoFile, Object> getSetter() {
            return setter;
        }
    }

    /**
     * With allocationSize=1, each insert pulls its own value from the sequence, with no block of
     * ids reserved ahead.
     */
    @Id
    @SequenceGenerator(name = "VideoFile_VideoFileId_seq", sequenceName = "VideoFile_VideoFileId_seq", allocationSize=1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="VideoFile_VideoFileId_seq")
    @Column(name = "VideoFileId")
    private Long pk;

    /**
     * Holds a storage location's id as a bare number with no foreign-key mapping here, so nothing
     * in this class checks that such a row exists.
     */
    @Column(name = "StorageLocationId")
    private Long storageLocationId;

    @Column(name = "FileDate")
    private Integer fileDate;

    @Column(name = "FileNumber")
    private Integer fileNumber;

    @Column(name = "FifteenMinute")
    private Integer fifteenMinute;

    private Integer flags;

    /**
     * Skips all null checks; shadow relies on this to produce an instance whose pk is null.
     */
    protected VideoFile() { /* no-arg constructor for Hibernate */ }

    /**
     * All six arguments must be non-null; the first null argument throws NullPointerException
     * naming the field. No modified call is made here.
     */
    public VideoFile(
        Long pk,
        Long storageLocationId,
        Integer fileDate,
        Integer fileNumber,
        Integer fifteenMinute,
        Integer flags
    ) {

        Preconditions.checkNotNull(pk, "pk (Long) is a required field");
        this.pk = pk;
        Preconditions.checkNotNull(storageLocationId, "storageLocationId (Long) is a required field");
        this.storageLocationId = storageLocationId;
        Preconditions.checkNotNull(fileDate, "fileDate (Integer) is a required field");
        this.fileDate = fileDate;
        Preconditions.checkNotNull(fileNumber, "fileNumber (Integer) is a required field");
        this.fileNumber = fileNumber;
        Preconditions.checkNotNull(fifteenMinute, "fifteenMinute (Integer) is a required field");
        this.fifteenMinute = fifteenMinute;
        Preconditions.checkNotNull(flags, "flags (Integer) is a required field");
        this.flags = flags;
    }

    public Long getPk() {
        return pk;
    }

    public Long getStorageLocationId() {
        return storageLocationId;
    }

    public Integer getFileDate() {
        return fileDate;
    }

    public Integer getFileNumber() {
        return fileNumber;
    }

    public Integer getFifteenMinute() {
        return fifteenMinute;
    }

    public Integer getFlags() {
        return flags;
    }

    /**
     * The old value must reach modified before it is overwritten, so the order of these two lines
     * matters. The returned this allows chaining.
     */
    public VideoFile setPk(Long pk) {
        modified(this.pk, pk, Field.VIDEOFILEID);
        this.pk = pk;
        return this;
    }

    public VideoFile setStorageLocationId(Long storageLocationId) {
        modified(this.storageLocationId, storageLocationId, Field.STORAGELOCATIONID);
        this.storageLocationId = storageLocationId;
        return this;
    }

    public VideoFile setFileDate(Integer fileDate) {
        modified(this.fileDate, fileDate, Field.FILEDATE);
        this.fileDate = fileDate;
        return this;
    }

    public VideoFile setFileNumber(Integer fileNumber) {
        modified(this.fileNumber, fileNumber, Field.FILENUMBER);
        this.fileNumber = fileNumber;
        return this;
    }

    public VideoFile setFifteenMinute(Integer fifteenMinute) {
        modified(this.fifteenMinute, fifteenMinute, Field.FIFTEENMINUTE);
        this.fifteenMinute = fifteenMinute;
        return this;
    }

    public VideoFile setFlags(Integer flags) {
        modified(this.flags, flags, Field.FLAGS);
        this.flags = flags;
        return this;
    }

    /**
     * Unlike the StorageLocation builder, every field here starts null, so all six must be set
     * before build succeeds.
     */
    public static class Builder {
        private Long pk;
        private Long storageLocationId;
        private Integer fileDate;
        private Integer fileNumber;
        private Integer fifteenMinute;
        private Integer flags;

        public Builder() {}

        /**
         * Takes each value through its getter. Seeding from a shadow leaves pk null, so build then
         * throws unless pk is set again.
         */
        public Builder(VideoFile original) {
        pk = original.getPk();
        storageLocationId = original.getStorageLocationId();
        fileDate = original.getFileDate();
        fileNumber = original.getFileNumber();
        fifteenMinute = original.getFifteenMinute();
        flags = original.getFlags();
        }

        public Builder pk(Long pk) {
            this.pk = pk;
            return this;
        }

        public Builder storageLocationId(Long storageLocationId) {
            this.storageLocationId = storageLocationId;
            return this;
        }

        public Builder fileDate(Integer fileDate) {
            this.fileDate = fileDate;
            return this;
        }

        public Builder fileNumber(Integer fileNumber) {
            this.fileNumber = fileNumber;
            return this;
        }

        public Builder fifteenMinute(Integer fifteenMinute) {
            this.fifteenMinute = fifteenMinute;
            return this;
        }

        public Builder flags(Integer flags) {
            this.flags = flags;
            return this;
        }

        /**
         * Delegates every check to the constructor. For example, omitting only flags makes build
         * throw NullPointerException with the message for flags.
         */
        public VideoFile build() {
            return new VideoFile(
                    pk, storageLocationId, fileDate, fileNumber, fifteenMinute, flags);
        }
    }

    /**
     * Uses null-safe equality over all six fields, pk included. A copy differing only in pk is
     * therefore not equal, and hashCode hashes the same fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VideoFile)) return false;
        VideoFile that = (VideoFile) other;
        return Objects.equal(this.pk, that.pk) &&
            Objects.equal(this.storageLocationId, that.storageLocationId) &&
            Objects.equal(this.fileDate, that.fileDate) &&
            Objects.equal(this.fileNumber, that.fileNumber) &&
            Objects.equal(this.fifteenMinute, that.fifteenMinute) &&
            Objects.equal(this.flags, that.flags);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                pk,
                storageLocationId,
                fileDate,
                fileNumber,
                fifteenMinute,
                flags);
    }

    @Override
    public String toString() {
        // Null fields are left out of the text, so a shadow shows no pk.
        return MoreObjects.toStringHelper(VideoFile.class)
            .add("pk", pk)
            .add("storageLocationId", storageLocationId)
            .add("fileDate", fileDate)
            .add("fileNumber", fileNumber)
            .add("fifteenMinute", fifteenMinute)
            .add("flags", flags)
            .omitNullValues()
            .toString();
    }

    public static VideoFile.Builder builder() {
        return new Builder();
    }

    public static VideoFile.Builder builder(VideoFile copy) {
        return new Builder(copy);
    }

    /**
     * Passes this entity's pk to Field.VIDEOFILEID.isEqualTo and casts the result to
     * Operation<VideoFile>.
     */
    public Operation<VideoFile> identity() {
        return (Operation) Field.VIDEOFILEID.isEqualTo(pk);
    }

    /**
     * Fields are assigned directly, so no modified call happens, and pk stays null, so the copy
     * differs from this only in identity.
     */
    @Override
    public VideoFile shadow() {
        VideoFile shadow = new VideoFile();
        shadow.pk = null;
        shadow.storageLocationId = this.storageLocationId;
        shadow.fileDate = this.fileDate;
        shadow.fileNumber = this.fileNumber;
        shadow.fifteenMinute = this.fifteenMinute;
        shadow.flags = this.flags;
        return shadow;
    }

    @Override
    public VideoFile merge(EntityBase that) {
        // Rejects null and non-VideoFile arguments with IllegalArgumentException.
        Preconditions.checkArgument(that instanceof VideoFile);
        return merge((VideoFile) that);
    }

    /**
     * VIDEOFILEID is part of EnumSet.allOf, yet the set-based overload never copies pk.
     */
    public VideoFile merge(VideoFile that) {
        return merge(that, EnumSet.allOf(VideoFile.Field.class));

    }

    /**
     * Each selected field is copied from that through its setter, so modified sees every change,
     * and nulls in that are copied as they are. With {FLAGS} only flags changes, and an empty set
     * leaves this untouched without reading that. The same instance is returned.
     */
    public VideoFile merge(VideoFile that, Set<VideoFile.Field> fieldsToMerge) {
        if (fieldsToMerge.contains(VideoFile.Field.STORAGELOCATIONID)) {
        this.setStorageLocationId(that.storageLocationId); // Long.class
        }
        if (fieldsToMerge.contains(VideoFile.Field.FILEDATE)) {
        this.setFileDate(that.fileDate); // Integer.class
        }
        if (fieldsToMerge.contains(VideoFile.Field.FILENUMBER)) {
        this.setFileNumber(that.fileNumber); // Integer.class
        }
        if (fieldsToMerge.contains(VideoFile.Field.FIFTEENMINUTE)) {
        this.setFifteenMinute(that.fifteenMinute); // Integer.class
        }
        if (fieldsToMerge.contains(VideoFile.Field.FLAGS)) {
        this.setFlags(that.flags); // Integer.class
        }

        return this;
    }
}
