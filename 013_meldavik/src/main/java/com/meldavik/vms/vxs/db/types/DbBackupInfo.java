package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.BackupStatusEnum;
import com.meldavik.vms.serenity.types.BackupStatusReasonEnum;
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

/**
* Stores information about a database backup and its status.
*/
@SuppressWarnings("all")
@Entity
@Table(name = "db_backup")
@BatchSize(size = 555)
public class DbBackupInfo extends EntityWithId {

    /**
     * dbBackupId is the surrogate key from the sequence and is what identity() matches on. The
     * string id is a separate required value exposed through EntityWithId.
     */
    @Id
    @SequenceGenerator(name="db_backup_db_backup_id_seq", sequenceName = "db_backup_db_backup_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "db_backup_db_backup_id_seq")
    @Column(name = "db_backup_id")
    private Long dbBackupId;

    private String id;

    @Convert(converter = DateTimeConverter.class)
    private DateTime completed;

    @Convert(converter = DateTimeConverter.class)
    private DateTime initiated;

    private String path;

    @Convert(converter = Converters.BackupStatusEnumConverter.class)
    private BackupStatusEnum status;

    @Column(name = "status_reason")
    @Convert(converter = Converters.BackupStatusReasonEnumConverter.class)
    private BackupStatusReasonEnum statusReason;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Field definitions for accessing fields of DbBackupInfo.
     */
    public enum Field implements DbField<DbBackupInfo> {

        DB_BACKUP_ID("dbBackupId", Long.class, true, false, DbBackupInfo::getDbBackupId, DbBackupInfo::setDbBackupId),
        /**
         * The non-optional constants, ID, INITIATED, STATUS and LAST_MODIFIED, match the
         * constructor's null checks. The rest come back as Optional from their getters, so their
         * accessors yield an Optional while getType names the bare type.
         */
        ID("id", String.class, false, false, DbBackupInfo::getId, DbBackupInfo::setId),
        COMPLETED("completed", DateTime.class, true, false, DbBackupInfo::getCompleted, DbBackupInfo::setCompleted),
        INITIATED("initiated", DateTime.class, false, false, DbBackupInfo::getInitiated, DbBackupInfo::setInitiated),
        PATH("path", String.class, true, false, DbBackupInfo::getPath, DbBackupInfo::setPath),
        STATUS("status", BackupStatusEnum.class, false, false, DbBackupInfo::getStatus, DbBackupInfo::setStatus),
        STATUS_REASON("statusReason", BackupStatusReasonEnum.class, true, false, DbBackupInfo::getStatusReason, DbBackupInfo::setStatusReason),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, DbBackupInfo::getLastModified, DbBackupInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<DbBackupInfo, Object> accessor;
        private final BiConsumer<DbBackupInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DbBackupInfo, Object> accessor, BiConsumer<DbBackupInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The setter is widened to accept any Object. A value of the wrong type fails with a
            // ClassCastException only when the setter runs.
            this.setter = (BiConsumer<DbBackupInfo, Object>) setter;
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
        public Class<DbBackupInfo> getEntityClass() {
            return DbBackupInfo.class;
        }

        public Function<DbBackupInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<DbBackupInfo, Object> getSetter() {
            return setter;
        }
    }

    // Hibernate
    protected DbBackupInfo() {
    }

    /**
     * Creates a new instance.
     *
     * @param dbBackupId the value for dbBackupId
     * @param id the value for id
     * @param completed the value for completed
     * @param initiated the value for initiated
     * @param path the value for path
     * @param status the value for status
     * @param statusReason the value for statusReason
     * @param lastModified the value for lastModified
     */
    public DbBackupInfo(Long dbBackupId, String id, DateTime completed, DateTime initiated, String path, BackupStatusEnum status, BackupStatusReasonEnum statusReason, DateTime lastModified) {
        this.dbBackupId = dbBackupId;
        // Four fields are required: id, initiated, status and lastModified. They are checked in
        // this order, and the first null throws NullPointerException naming that field, so a later
        // null goes unreported until the earlier one is supplied. The setters and merge do not
        // repeat these checks.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.completed = completed;
        this.initiated = Preconditions.checkNotNull(initiated, "initiated (DateTime) is a required field");
        this.path = path;
        this.status = Preconditions.checkNotNull(status, "status (BackupStatusEnum) is a required field");
        this.statusReason = statusReason;
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    }

    /**
     * Returns the db_backup_id value of this DbBackup.
     *
     * @return the value of db_backup_id
     */
    public Optional<Long> getDbBackupId() {
        return Optional.ofNullable(dbBackupId);
    }

    /**
     * Returns the id value of this DbBackup.
     *
     * @return the value of id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Returns the completed value of this DbBackup.
     *
     * @return the value of completed
     */
    public Optional<DateTime> getCompleted() {
        return Optional.ofNullable(completed);
    }

    /**
     * Returns the initiated value of this DbBackup.
     *
     * @return the value of initiated
     */
    public DateTime getInitiated() {
        return initiated;
    }

    /**
     * Returns the path value of this DbBackup.
     *
     * @return the value of path
     */
    public Optional<String> getPath() {
        return Optional.ofNullable(path);
    }

    /**
     * Returns the status value of this DbBackup.
     *
     * @return the value of status
     */
    public BackupStatusEnum getStatus() {
        return status;
    }

    /**
     * Returns the status_reason value of this DbBackup.
     *
     * @return the value of status_reason
     */
    public Optional<BackupStatusReasonEnum> getStatusReason() {
        return Optional.ofNullable(statusReason);
    }

    /**
     * Returns the last_modified value of this DbBackup.
     *
     * @return the value of last_modified
     */
    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Sets the db_backup_id value of this DbBackup.
     *
     * @param dbBackupId new value for db_backup_id
     * @return this instance
     */
    public DbBackupInfo setDbBackupId(Long dbBackupId) {
        // modified receives the previous value, so it must run before the field is overwritten.
        modified(this.dbBackupId, dbBackupId, Field.DB_BACKUP_ID);
        this.dbBackupId = dbBackupId;
        return this;
    }

    /**
     * Sets the id value of this DbBackup.
     *
     * @param id new value for id
     * @return this instance
     */
    @Override
    public DbBackupInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    /**
     * Sets the completed value of this DbBackup.
     *
     * @param completed new value for completed
     * @return this instance
     */
    public DbBackupInfo setCompleted(DateTime completed) {
        modified(this.completed, completed, Field.COMPLETED);
        this.completed = completed;
        return this;
    }

    /**
     * Sets the initiated value of this DbBackup.
     *
     * @param initiated new value for initiated
     * @return this instance
     */
    public DbBackupInfo setInitiated(DateTime initiated) {
        modified(this.initiated, initiated, Field.INITIATED);
        this.initiated = initiated;
        return this;
    }

    /**
     * Sets the path value of this DbBackup.
     *
     * @param path new value for path
     * @return this instance
     */
    public DbBackupInfo setPath(String path) {
        modified(this.path, path, Field.PATH);
        this.path = path;
        return this;
    }

    /**
     * Sets the status value of this DbBackup.
     *
     * @param status new value for status
     * @return this instance
     */
    public DbBackupInfo setStatus(BackupStatusEnum status) {
        modified(this.status, status, Field.STATUS);
        this.status = status;
        return this;
    }

    /**
     * Sets the status_reason value of this DbBackup.
     *
     * @param statusReason new value for status_reason
     * @return this instance
     */
    public DbBackupInfo setStatusReason(BackupStatusReasonEnum statusReason) {
        modified(this.statusReason, statusReason, Field.STATUS_REASON);
        this.statusReason = statusReason;
        return this;
    }

    /**
     * Sets the last_modified value of this DbBackup.
     *
     * @param lastModified new value for last_modified
     * @return this instance
     */
    @Override
    public DbBackupInfo setLastModified(DateTime lastModified) {
        // This overrides EntityWithId, so calls made through the base type are recorded here as
        // well.
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {
        private Long dbBackupId;
        private String id;
        private DateTime completed;
        private DateTime initiated;
        private String path;
        private BackupStatusEnum status;
        private BackupStatusReasonEnum statusReason;
        /**
         * The timestamp is taken when the Builder is created, not when build() runs, so a builder
         * kept around or reused yields an older lastModified. id, initiated and status have no
         * default, so build() throws unless all three are set.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * The copy keeps the original's lastModified rather than the current time; call
         * lastModified(...) to stamp a new one.
         */
        public Builder(DbBackupInfo original) {
            this.dbBackupId = original.getDbBackupId().orElse(null);
            this.id = original.getId();
            this.completed = original.getCompleted().orElse(null);
            this.initiated = original.getInitiated();
            this.path = original.getPath().orElse(null);
            this.status = original.getStatus();
            this.statusReason = original.getStatusReason().orElse(null);
            this.lastModified = original.getLastModified();
        }

        public Builder dbBackupId(Long dbBackupId) {
            this.dbBackupId = dbBackupId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder completed(DateTime completed) {
            this.completed = completed;
            return this;
        }

        public Builder initiated(DateTime initiated) {
            this.initiated = initiated;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder status(BackupStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder statusReason(BackupStatusReasonEnum statusReason) {
            this.statusReason = statusReason;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public DbBackupInfo build() {
            return new DbBackupInfo(dbBackupId, id, completed, initiated, path, status, statusReason, lastModified);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DbBackupInfo)) {
            return false;
        }
        DbBackupInfo that = (DbBackupInfo) other;
        // Equality includes dbBackupId and lastModified. The same backup before and after insert,
        // or after a timestamp update, therefore counts as a different object, and hashCode
        // changes with every setter call.
        return Objects.equal(this.dbBackupId, that.dbBackupId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.completed, that.completed) &&
                Objects.equal(this.initiated, that.initiated) &&
                Objects.equal(this.path, that.path) &&
                Objects.equal(this.status, that.status) &&
                Objects.equal(this.statusReason, that.statusReason) &&
                Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dbBackupId, id, completed, initiated, path, status, statusReason, lastModified);
    }

    @Override
    public String toString() {
        // omitNullValues leaves absent fields out of the output.
        return MoreObjects.toStringHelper(DbBackupInfo.class)
                .add("dbBackupId", dbBackupId)
                .add("id", id)
                .add("completed", completed)
                .add("initiated", initiated)
                .add("path", path)
                .add("status", status)
                .add("statusReason", statusReason)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DbBackupInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<DbBackupInfo> identity() {
        // Identity is the sequence key, not the string id.
        return Field.DB_BACKUP_ID.isEqualTo((dbBackupId));
    }

    @Override
    public DbBackupInfo shadow() {
        DbBackupInfo shadow = new DbBackupInfo();
        // Direct assignment skips the setters, so building a shadow records no modifications.
        shadow.dbBackupId = null; // yes, it is OK to null-out id in a shadow
        shadow.id = this.id;
        shadow.completed = this.completed;
        shadow.initiated = this.initiated;
        shadow.path = this.path;
        shadow.status = this.status;
        shadow.statusReason = this.statusReason;
        shadow.lastModified = this.lastModified;

        return shadow;
    }

    @Override
    public DbBackupInfo merge(EntityBase that) {
        // Throws IllegalArgumentException for null or for any other entity type.
        Preconditions.checkArgument(that instanceof DbBackupInfo);
        return merge((DbBackupInfo) that);
    }

    public DbBackupInfo merge(DbBackupInfo that) {
        // Even a merge of every field leaves dbBackupId untouched.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * dbBackupId is never merged, even when DB_BACKUP_ID is listed. Every other listed field is
     * copied through its setter, so the change is recorded. A null in that overwrites the value
     * here, including required fields such as id or status.
     */
    public DbBackupInfo merge(DbBackupInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.COMPLETED)) {
            this.setCompleted(that.completed);
        }
        if (fieldsToMerge.contains(Field.INITIATED)) {
            this.setInitiated(that.initiated);
        }
        if (fieldsToMerge.contains(Field.PATH)) {
            this.setPath(that.path);
        }
        if (fieldsToMerge.contains(Field.STATUS)) {
            this.setStatus(that.status);
        }
        if (fieldsToMerge.contains(Field.STATUS_REASON)) {
            this.setStatusReason(that.statusReason);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            // lastModified is copied from that, not refreshed, so the merged entity carries the
            // source's timestamp.
            this.setLastModified(that.lastModified);
        }

        return this;
    }
}
