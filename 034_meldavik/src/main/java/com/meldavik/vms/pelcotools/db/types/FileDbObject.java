/*
 * Maps one row of the file table to a Java object: a sequence-generated numeric key, a required
 * string id and filename, and optional path, type, status, title, creation time, site and export
 * details. The nested Field enum describes each property by name, type, optional flag and
 * getter/setter lambdas, so generic code can read and write any property through DbField. Each
 * setter passes the old value, the new value and the Field constant to modified before assigning.
 * Builder gathers values with defaults and hands them to the full constructor, which enforces the
 * required fields. shadow, merge and identity support copying, updating and querying, and all
 * three treat fileId differently from the rest.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.PathConverter;
import com.meldavik.vms.pelcotools.grpc.FileInfo;
import com.meldavik.vms.util.expressions.Operation;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "file")
@BatchSize(size = 555)
public class FileDbObject extends EntityWithId {
    /**
     * The optional flag is true exactly for the properties whose getter returns Optional, and
     * false for ID and FILENAME, the two the constructor requires; isJoin is false for every
     * constant.
     */
    public enum Field implements DbField<FileDbObject> {
        /**
         * For optional properties the accessor returns the getter's Optional wrapper, not the bare
         * value, while getType names the inner class (Long here), so generic readers must unwrap.
         */
        FILE_ID("fileId", Long.class, true, false, FileDbObject::getFileId, FileDbObject::setFileId),
        ID("id", String.class, false, false, FileDbObject::getId, FileDbObject::setId),
        FILENAME("filename", String.class, false, false, FileDbObject::getFilename, FileDbObject::setFilename),
        PATH("path", Path.class, true, false, FileDbObject::getPath, FileDbObject::setPath),
        FILE_TYPE("fileType", FileInfo.Type.class, true, false, FileDbObject::getFileType, FileDbObject::setFileType),
        STATUS("status", FileInfo.Status.class, true, false, FileDbObject::getStatus, FileDbObject::setStatus),
        TITLE("title", String.class, true, false, FileDbObject::getTitle, FileDbObject::setTitle),
        CREATION_TIME("creationTime", Timestamp.class, true, false, FileDbObject::getCreationTime, FileDbObject::setCreationTime),
        SITE_ID("siteId", Long.class, true, false, FileDbObject::getSiteId, FileDbObject::setSiteId),
        EXPORT_STATUS("exportStatus", FileInfo.ExportStatus.class, true, false, FileDbObject::getExportStatus, FileDbObject::setExportStatus),
        FAILURE_REASON("failureReason", FileInfo.FailureReason.class, true, false, FileDbObject::getFailureReason, FileDbObject::setFailureReason),
        ;

        private final String name;
        private final Class<?> type;
        /**
         * The setter is stored with an Object-typed value, so a value of the wrong class is not
         * rejected when passed in; it fails with ClassCastException once the method reference
         * runs.
         */
        private final Function<FileDbObject, Object> accessor;
        @SuppressWarnings("unchecked")
        private final BiConsumer<FileDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(final String name, final Class<?> type, final boolean optional, final boolean isJoin,
            final Function<FileDbObject, Object> accessor, final BiConsumer<FileDbObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // We've just created a valid lambda. Trust us, this is safe.
            this.setter = (BiConsumer<FileDbObject, Object>) setter;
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
        public Class<FileDbObject> getEntityClass() {
            return FileDbObject.class;
        }

        @Override
        public Function<FileDbObject, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<FileDbObject, Object> getSetter() {
            return setter;
        }
    }
    /**
     * The database key, drawn from the sequence named here; allocationSize 1 means each generated
     * id takes one value from the sequence. It stays null on objects built without a fileId until
     * one is assigned.
     */
    @Id
    @SequenceGenerator(name = "file_file_id_seq", sequenceName = "file_file_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "file_file_id_seq")
    @Column(name = "file_id")
    private Long fileId;
    /**
     * A plain column, not the JPA key, even though getId and setId override EntityWithId and
     * expose it.
     */
    private String id;
    private String filename;
    @Convert(converter = PathConverter.class)
    private Path path;
    @Column (name = "file_type")
    private FileInfo.Type fileType;
    private FileInfo.Status status;
    private String title;
    @Column (name = "creation_time")
    private Timestamp creationTime;
    @Column (name = "site_id")
    private Long siteId;
    /**
     * Stored by constant name, so renaming a constant leaves existing rows unreadable by that
     * name, while reordering constants is harmless.
     */
    @Column (name = "export_status")
    @Enumerated(EnumType.STRING)
    private FileInfo.ExportStatus exportStatus;
    @Column (name = "failure_reason")
    @Enumerated(EnumType.STRING)
    private FileInfo.FailureReason failureReason;

    // Persistent classes must have a default constructor.
    protected FileDbObject() {
    }

    // Constructor accepting all of the fields in the object.
    // The Builder's build() method calls this.
    public FileDbObject(Long fileId, String id, String filename, Path path, FileInfo.Type fileType, FileInfo.Status status, String title, Timestamp creationTime, Long siteId, FileInfo.ExportStatus exportStatus, FileInfo.FailureReason failureReason) {
        this.fileId = fileId;
        // Only id and filename are checked, in that order, so with both null the
        // NullPointerException names id; every other argument, fileId included, may be null.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(filename, "filename (String) is a required field");
        this.filename = filename;
        this.path = path;
        this.fileType = fileType;
        this.status = status;
        this.title = title;
        this.creationTime = creationTime;
        this.siteId = siteId;
        this.exportStatus = exportStatus;
        this.failureReason = failureReason;
    }

    // Use getters to access private properties.
    public Optional<Long> getFileId() {
        // Empty for objects from a Builder without fileId and for any shadow(), since both leave
        // the key null.
        return Optional.ofNullable(fileId);
    }
    @Override
    public String getId() {
        // Returned bare rather than wrapped in Optional because the constructor requires it,
        // though setId can still store null later.
        return id;
    }
    public String getFilename() {
        return filename;
    }
    public Optional<Path> getPath() {
        return Optional.ofNullable(path);
    }
    public Optional<FileInfo.Type> getFileType() {
        return Optional.ofNullable(fileType);
    }
    public Optional<FileInfo.Status> getStatus() {
        return Optional.ofNullable(status);
    }
    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }
    public Optional<Timestamp> getCreationTime() {
        return Optional.ofNullable(creationTime);
    }
    public Optional<Long> getSiteId() {
        return Optional.ofNullable(siteId);
    }
    public Optional<FileInfo.ExportStatus> getExportStatus() {
        return Optional.ofNullable(exportStatus);
    }
    public Optional<FileInfo.FailureReason> getFailureReason() {
        return Optional.ofNullable(failureReason);
    }

    // For modifiable properties, add "setters" here. These only set the property and the return value.
    // Notify the framework that a field was modified as the first step.
    // It is allowable to call the setter with the same value that the object already has.
    public FileDbObject setFileId(Long fileId) {
        // The old value is read before assignment so modified can see both values; swapping these
        // two lines would hand it the new value twice.
        modified(this.fileId, fileId, Field.FILE_ID);
        this.fileId = fileId;
        return this;
    }
    @Override
    public FileDbObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }
    public FileDbObject setFilename(String filename) {
        // Setters do not repeat the constructor's checks, so setFilename(null) and setId(null) are
        // accepted here.
        modified(this.filename, filename, Field.FILENAME);
        this.filename = filename;
        return this;
    }
    public FileDbObject setPath(Path path) {
        modified(this.path, path, Field.PATH);
        this.path = path;
        return this;
    }
    public FileDbObject setFileType(FileInfo.Type fileType) {
        modified(this.fileType, fileType, Field.FILE_TYPE);
        this.fileType = fileType;
        return this;
    }
    public FileDbObject setStatus(FileInfo.Status status) {
        modified(this.status, status, Field.STATUS);
        this.status = status;
        return this;
    }
    public FileDbObject setTitle(String title) {
        modified(this.title, title, Field.TITLE);
        this.title = title;
        return this;
    }
    public FileDbObject setCreationTime(Timestamp creationTime) {
        modified(this.creationTime, creationTime, Field.CREATION_TIME);
        this.creationTime = creationTime;
        return this;
    }
    public FileDbObject setSiteId(Long siteId) {
        modified(this.siteId, siteId, Field.SITE_ID);
        this.siteId = siteId;
        return this;
    }
    public FileDbObject setExportStatus(FileInfo.ExportStatus exportStatus) {
        modified(this.exportStatus, exportStatus, Field.EXPORT_STATUS);
        this.exportStatus = exportStatus;
        return this;
    }
    public FileDbObject setFailureReason(FileInfo.FailureReason failureReason) {
        modified(this.failureReason, failureReason, Field.FAILURE_REASON);
        this.failureReason = failureReason;
        return this;
    }

    // All objects should have a Builder to provide a way to create new objects of this type.
    // All Builders have a default constructor that sets all fields to defaults,
    // and a constructor that makes a copy of another object of the same type with all fields unchanged.
    public static class Builder {
        /**
         * id and filename start null, so build() throws NullPointerException unless both are set;
         * fileType, status and exportStatus start at Normal, Ready and NA, and the rest start
         * null.
         */
        private Long fileId;
        private String id;
        private String filename;
        private Path path;
        private FileInfo.Type fileType = FileInfo.Type.Normal;
        private FileInfo.Status status = FileInfo.Status.Ready;
        private String title;
        private Timestamp creationTime;
        private Long siteId;
        private FileInfo.ExportStatus exportStatus = FileInfo.ExportStatus.NA;
        private FileInfo.FailureReason failureReason;

        public Builder() {
        }

        public Builder(FileDbObject original) {
            // The copy keeps the original's fileId, so a built copy carries the same key unless
            // fileId(null) is called.
            fileId = original.getFileId().orElse(null);
            id = original.getId();
            filename = original.getFilename();
            path = original.getPath().orElse(null);
            // Empty optionals for fileType, status and exportStatus turn into the defaults, not
            // null. Example: an original with a null status gives a Builder with status Ready, and
            // build() then yields an object that is not equal to the original.
            fileType = original.getFileType().orElse(FileInfo.Type.Normal);
            status = original.getStatus().orElse(FileInfo.Status.Ready);
            title = original.getTitle().orElse(null);
            creationTime = original.getCreationTime().orElse(null);
            siteId = original.getSiteId().orElse(null);
            exportStatus = original.getExportStatus().orElse(FileInfo.ExportStatus.NA);
            failureReason = original.getFailureReason().orElse(null);
        }

        public Builder fileId(Long fileId) {
            this.fileId = fileId;
            return this;
        }
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }
        public Builder path(Path path) {
            this.path = path;
            return this;
        }
        public Builder fileType(FileInfo.Type fileType) {
            this.fileType = fileType;
            return this;
        }
        public Builder status(FileInfo.Status status) {
            this.status = status;
            return this;
        }
        public Builder title(String title) {
            this.title = title;
            return this;
        }
        public Builder creationTime(Timestamp creationTime) {
            this.creationTime = creationTime;
            return this;
        }
        public Builder siteId(Long siteId) {
            this.siteId = siteId;
            return this;
        }
        public Builder exportStatus(FileInfo.ExportStatus exportStatus) {
            this.exportStatus = exportStatus;
            return this;
        }
        public Builder failureReason(FileInfo.FailureReason failureReason) {
            this.failureReason = failureReason;
            return this;
        }

        /**
         * All validation lives in the constructor; the Builder keeps its values, so repeated
         * build() calls produce separate objects with the same fields.
         */
        public FileDbObject build() {
            return new FileDbObject(fileId, id, filename, path, fileType, status, title, creationTime, siteId, exportStatus, failureReason);
        }
    }

    @Override
    public boolean equals(Object other) {
        // fileId takes part in the comparison, so two objects with identical data but different
        // fileId values, or one null and one set, are unequal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileDbObject)) {
            return false;
        }
        FileDbObject that = (FileDbObject) other;

        // Compare every field with Objects.equal.
        return Objects.equal(this.fileId, that.fileId) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.filename, that.filename) &&
            Objects.equal(this.path, that.path) &&
            Objects.equal(this.fileType, that.fileType) &&
            Objects.equal(this.status, that.status) &&
            Objects.equal(this.title, that.title) &&
            Objects.equal(this.creationTime, that.creationTime) &&
            Objects.equal(this.siteId, that.siteId) &&
            Objects.equal(this.exportStatus, that.exportStatus) &&
            Objects.equal(this.failureReason, that.failureReason);
    }

    // And make a matching hash code
    @Override
    public int hashCode() {
        // The hash uses the same mutable fields as equals, so calling a setter on an object held
        // in a HashSet or as a HashMap key changes its hash and the collection can no longer find
        // it.
        return Objects.hashCode(fileId, id, filename, path, fileType, status, title, creationTime, siteId, exportStatus, failureReason);
    }

    // Produce a toString() listing the non-null fields.
    @Override
    public String toString() {
        // Fields are added in declaration order and omitNullValues drops the null ones, so a fresh
        // Builder object without a path or title shows neither.
        return MoreObjects.toStringHelper(FileDbObject.class)
            .add("fileId", fileId)
            .add("id", id)
            .add("filename", filename)
            .add("path", path)
            .add("fileType", fileType)
            .add("status", status)
            .add("title", title)
            .add("creationTime", creationTime)
            .add("siteId", siteId)
            .add("exportStatus", exportStatus)
            .add("failureReason", failureReason)
            .omitNullValues()
            .toString();
    }

    // Add two static methods to create a Builder: get a default Builder, and get a copying Builder
    public static Builder builder() {
        return new Builder();
    }
    public static Builder builder(FileDbObject copy) {
        return new Builder(copy);
    }

    // Create an Operation that can find or filter on the identity of this object,
    // which is the generated fileId.
    public Operation<FileDbObject> identity() {
        // Matches on fileId only, not on the string id; before a key is assigned, the operation is
        // built with null. The raw Operation cast is what lets the DbField result be returned as
        // Operation<FileDbObject>.
        return (Operation) Field.FILE_ID.isEqualTo(fileId);
    }

    // Create a copy of this object that can be inserted or updated in the database or elsewhere.
    // The generated fileId is left null.
    @Override
    public FileDbObject shadow() {
        // The protected constructor skips the required-field checks and fields are assigned
        // directly, so modified is never called for the shadow.
        FileDbObject shadow = new FileDbObject();
        shadow.fileId = null;
        shadow.id = this.id;
        shadow.filename = this.filename;
        shadow.path = this.path;  // Paths are immutable
        shadow.fileType = this.fileType;
        shadow.status = this.status;
        shadow.title = this.title;
        // Timestamp is mutable and is shared by reference here, so changing it in place, for
        // example with setTime, affects both this object and the shadow.
        shadow.creationTime = this.creationTime;
        shadow.siteId = this.siteId;
        shadow.exportStatus = this.exportStatus;
        shadow.failureReason = this.failureReason;
        return shadow;
    }

    // Shortcut to merge all fields unconditionally
    @Override
    public FileDbObject merge(EntityBase that) {
        // A null argument or any other entity type fails instanceof and throws
        // IllegalArgumentException.
        Preconditions.checkArgument(that instanceof FileDbObject);
        return merge((FileDbObject) that);
    }
    public FileDbObject merge(FileDbObject that) {
        // EnumSet.allOf includes ID, so a full merge overwrites this object's string id with the
        // other's, while the key is kept.
        return merge(that, EnumSet.allOf(Field.class));
    }

    // Assign the desired fields; the generated fileId is never merged.
    public FileDbObject merge(FileDbObject that, Set<Field> fieldsToMerge) {
        // Each branch goes through the public setter, so modified is reported once per merged
        // field, and null values from that are copied as well. Example: fieldsToMerge of {STATUS,
        // TITLE} calls setStatus then setTitle and leaves the other fields unchanged.
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.FILENAME)) {
            this.setFilename(that.filename);
        }
        if (fieldsToMerge.contains(Field.PATH)) {
            this.setPath(that.path);
        }
        if (fieldsToMerge.contains(Field.FILE_TYPE)) {
            this.setFileType(that.fileType);
        }
        if (fieldsToMerge.contains(Field.STATUS)) {
            this.setStatus(that.status);
        }
        if (fieldsToMerge.contains(Field.TITLE)) {
            this.setTitle(that.title);
        }
        if (fieldsToMerge.contains(Field.CREATION_TIME)) {
            this.setCreationTime(that.creationTime);
        }
        if (fieldsToMerge.contains(Field.SITE_ID)) {
            this.setSiteId(that.siteId);
        }
        if (fieldsToMerge.contains(Field.EXPORT_STATUS)) {
            this.setExportStatus(that.exportStatus);
        }
        if (fieldsToMerge.contains(Field.FAILURE_REASON)) {
            this.setFailureReason(that.failureReason);
        }
        // Returns this, not a copy, so the merge result and the caller's object are the same
        // instance.
        return this;
    }
}
