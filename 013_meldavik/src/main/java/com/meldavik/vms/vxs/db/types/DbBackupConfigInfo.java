package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.LocalTimeConverter;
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
import org.joda.time.LocalTime;

/**
* Holds config information for a database backup.
*/
@SuppressWarnings("all")
@Entity
@Table(name = "db_backup_config")
@BatchSize(size = 555)
public class DbBackupConfigInfo extends EntityBase {

    @Id
    @SequenceGenerator(name="db_backup_config_db_backup_config_id_seq", sequenceName = "db_backup_config_db_backup_config_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "db_backup_config_db_backup_config_id_seq")
    @Column(name = "db_backup_config_id")
    private Long dbBackupConfigId;

    private Integer keep;

    private String password;

    @Column(name = "backup_interval")
    private Integer backupInterval;

    @Column(name = "backup_time")
    @Convert(converter = LocalTimeConverter.class)
    private LocalTime backupTime;

    private String path;

    private String username;

    /**
     * Field definitions for accessing fields of DbBackupConfigInfo.
     */
    public enum Field implements DbField<DbBackupConfigInfo> {

        /**
         * Each optional flag matches its getter. For optional fields the accessor yields an
         * Optional, while getType names the bare type; KEEP and BACKUP_INTERVAL yield the raw
         * value. The id is optional because it stays null until the sequence assigns it on insert.
         */
        DB_BACKUP_CONFIG_ID("dbBackupConfigId", Long.class, true, false, DbBackupConfigInfo::getDbBackupConfigId, DbBackupConfigInfo::setDbBackupConfigId),
        KEEP("keep", Integer.class, false, false, DbBackupConfigInfo::getKeep, DbBackupConfigInfo::setKeep),
        PASSWORD("password", String.class, true, false, DbBackupConfigInfo::getPassword, DbBackupConfigInfo::setPassword),
        BACKUP_INTERVAL("backupInterval", Integer.class, false, false, DbBackupConfigInfo::getBackupInterval, DbBackupConfigInfo::setBackupInterval),
        BACKUP_TIME("backupTime", LocalTime.class, true, false, DbBackupConfigInfo::getBackupTime, DbBackupConfigInfo::setBackupTime),
        PATH("path", String.class, true, false, DbBackupConfigInfo::getPath, DbBackupConfigInfo::setPath),
        USERNAME("username", String.class, true, false, DbBackupConfigInfo::getUsername, DbBackupConfigInfo::setUsername);

        private final String name;
        private final Class<?> type;
        private final Function<DbBackupConfigInfo, Object> accessor;
        private final BiConsumer<DbBackupConfigInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DbBackupConfigInfo, Object> accessor, BiConsumer<DbBackupConfigInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The setter is widened to accept any Object. A value of the wrong type fails with a
            // ClassCastException only when the setter runs, so callers must pass the field's
            // declared type.
            this.setter = (BiConsumer<DbBackupConfigInfo, Object>) setter;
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
        public Class<DbBackupConfigInfo> getEntityClass() {
            return DbBackupConfigInfo.class;
        }

        public Function<DbBackupConfigInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<DbBackupConfigInfo, Object> getSetter() {
            return setter;
        }
    }

    // Hibernate
    protected DbBackupConfigInfo() {
    }

    /**
     * Creates a new instance.
     *
     * @param dbBackupConfigId the value for dbBackupConfigId
     * @param keep the value for keep
     * @param password the value for password
     * @param backupInterval the value for backupInterval
     * @param backupTime the value for backupTime
     * @param path the value for path
     * @param username the value for username
     */
    public DbBackupConfigInfo(Long dbBackupConfigId, Integer keep, String password, Integer backupInterval, LocalTime backupTime, String path, String username) {
        this.dbBackupConfigId = dbBackupConfigId;
        // keep and backupInterval are the only required fields, and a null here throws
        // NullPointerException with the given message. The setters and merge do not repeat this
        // check.
        this.keep = Preconditions.checkNotNull(keep, "keep (Integer) is a required field");
        this.password = password;
        this.backupInterval = Preconditions.checkNotNull(backupInterval, "backupInterval (Integer) is a required field");
        this.backupTime = backupTime;
        this.path = path;
        this.username = username;
    }

    /**
     * Returns the db_backup_config_id value of this DbBackupConfig.
     *
     * @return the value of db_backup_config_id
     */
    public Optional<Long> getDbBackupConfigId() {
        return Optional.ofNullable(dbBackupConfigId);
    }

    /**
     * Returns the keep value of this DbBackupConfig.
     *
     * @return the value of keep
     */
    public Integer getKeep() {
        return keep;
    }

    /**
     * Returns the password value of this DbBackupConfig.
     *
     * @return the value of password
     */
    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    /**
     * Returns the backup_interval value of this DbBackupConfig.
     *
     * @return the value of backup_interval
     */
    public Integer getBackupInterval() {
        return backupInterval;
    }

    /**
     * Returns the backup_time value of this DbBackupConfig.
     *
     * @return the value of backup_time
     */
    public Optional<LocalTime> getBackupTime() {
        return Optional.ofNullable(backupTime);
    }

    /**
     * Returns the path value of this DbBackupConfig.
     *
     * @return the value of path
     */
    public Optional<String> getPath() {
        return Optional.ofNullable(path);
    }

    /**
     * Returns the username value of this DbBackupConfig.
     *
     * @return the value of username
     */
    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    /**
     * Sets the db_backup_config_id value of this DbBackupConfig.
     *
     * @param dbBackupConfigId new value for db_backup_config_id
     * @return this instance
     */
    public DbBackupConfigInfo setDbBackupConfigId(Long dbBackupConfigId) {
        // modified receives the previous value, so it must run before the field is overwritten.
        modified(this.dbBackupConfigId, dbBackupConfigId, Field.DB_BACKUP_CONFIG_ID);
        this.dbBackupConfigId = dbBackupConfigId;
        return this;
    }

    /**
     * Sets the keep value of this DbBackupConfig.
     *
     * @param keep new value for keep
     * @return this instance
     */
    public DbBackupConfigInfo setKeep(Integer keep) {
        modified(this.keep, keep, Field.KEEP);
        this.keep = keep;
        return this;
    }

    /**
     * Sets the password value of this DbBackupConfig.
     *
     * @param password new value for password
     * @return this instance
     */
    public DbBackupConfigInfo setPassword(String password) {
        modified(this.password, password, Field.PASSWORD);
        this.password = password;
        return this;
    }

    /**
     * Sets the backup_interval value of this DbBackupConfig.
     *
     * @param backupInterval new value for backup_interval
     * @return this instance
     */
    public DbBackupConfigInfo setBackupInterval(Integer backupInterval) {
        modified(this.backupInterval, backupInterval, Field.BACKUP_INTERVAL);
        this.backupInterval = backupInterval;
        return this;
    }

    /**
     * Sets the backup_time value of this DbBackupConfig.
     *
     * @param backupTime new value for backup_time
     * @return this instance
     */
    public DbBackupConfigInfo setBackupTime(LocalTime backupTime) {
        modified(this.backupTime, backupTime, Field.BACKUP_TIME);
        this.backupTime = backupTime;
        return this;
    }

    /**
     * Sets the path value of this DbBackupConfig.
     *
     * @param path new value for path
     * @return this instance
     */
    public DbBackupConfigInfo setPath(String path) {
        modified(this.path, path, Field.PATH);
        this.path = path;
        return this;
    }

    /**
     * Sets the username value of this DbBackupConfig.
     *
     * @param username new value for username
     * @return this instance
     */
    public DbBackupConfigInfo setUsername(String username) {
        modified(this.username, username, Field.USERNAME);
        this.username = username;
        return this;
    }

    public static class Builder {
        private Long dbBackupConfigId;
        /**
         * These defaults apply only to a builder made with no argument: 10 for keep and 1 for
         * backupInterval. Setting either to null makes build() throw NullPointerException.
         */
        private Integer keep = 10;
        private String password;
        private Integer backupInterval = 1;
        private LocalTime backupTime;
        private String path;
        private String username;

        public Builder() {
        }

        /**
         * The Optional getters are unwrapped back to null, so absent fields stay absent in the
         * copy, including a null id.
         */
        public Builder(DbBackupConfigInfo original) {
            this.dbBackupConfigId = original.getDbBackupConfigId().orElse(null);
            this.keep = original.getKeep();
            this.password = original.getPassword().orElse(null);
            this.backupInterval = original.getBackupInterval();
            this.backupTime = original.getBackupTime().orElse(null);
            this.path = original.getPath().orElse(null);
            this.username = original.getUsername().orElse(null);
        }

        public Builder dbBackupConfigId(Long dbBackupConfigId) {
            this.dbBackupConfigId = dbBackupConfigId;
            return this;
        }

        public Builder keep(Integer keep) {
            this.keep = keep;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder backupInterval(Integer backupInterval) {
            this.backupInterval = backupInterval;
            return this;
        }

        public Builder backupTime(LocalTime backupTime) {
            this.backupTime = backupTime;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public DbBackupConfigInfo build() {
            return new DbBackupConfigInfo(dbBackupConfigId, keep, password, backupInterval, backupTime, path, username);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DbBackupConfigInfo)) {
            return false;
        }
        DbBackupConfigInfo that = (DbBackupConfigInfo) other;
        // Equality covers the id and every column, so an unsaved instance with a null id never
        // equals its saved copy. Any setter call changes hashCode, so don't mutate an instance
        // while it is held in a hash-based set or used as a map key.
        return Objects.equal(this.dbBackupConfigId, that.dbBackupConfigId) &&
                Objects.equal(this.keep, that.keep) &&
                Objects.equal(this.password, that.password) &&
                Objects.equal(this.backupInterval, that.backupInterval) &&
                Objects.equal(this.backupTime, that.backupTime) &&
                Objects.equal(this.path, that.path) &&
                Objects.equal(this.username, that.username);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dbBackupConfigId, keep, password, backupInterval, backupTime, path, username);
    }

    @Override
    public String toString() {
        // omitNullValues leaves absent fields out, so an unsaved entity prints without
        // dbBackupConfigId.
        return MoreObjects.toStringHelper(DbBackupConfigInfo.class)
                .add("dbBackupConfigId", dbBackupConfigId)
                .add("keep", keep)
                .add("password", password)
                .add("backupInterval", backupInterval)
                .add("backupTime", backupTime)
                .add("path", path)
                .add("username", username)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DbBackupConfigInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<DbBackupConfigInfo> identity() {
        return Field.DB_BACKUP_CONFIG_ID.isEqualTo((dbBackupConfigId));
    }

    @Override
    public DbBackupConfigInfo shadow() {
        // Fields are assigned directly rather than through the setters, so building a shadow
        // records no modifications.
        DbBackupConfigInfo shadow = new DbBackupConfigInfo();
        shadow.dbBackupConfigId = null; // yes, it is OK to null-out id in a shadow
        shadow.keep = this.keep;
        shadow.password = this.password;
        shadow.backupInterval = this.backupInterval;
        shadow.backupTime = this.backupTime;
        shadow.path = this.path;
        shadow.username = this.username;

        return shadow;
    }

    @Override
    public DbBackupConfigInfo merge(EntityBase that) {
        // Throws IllegalArgumentException for null or for any other entity type, since instanceof
        // is false for both.
        Preconditions.checkArgument(that instanceof DbBackupConfigInfo);
        return merge((DbBackupConfigInfo) that);
    }

    public DbBackupConfigInfo merge(DbBackupConfigInfo that) {
        // Even a merge of every field leaves the id untouched; see the three-argument overload.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * The id is never merged, even when DB_BACKUP_CONFIG_ID is in the set, so this entity keeps
     * its own row. Each listed field is copied through its setter, so the change is recorded. A
     * null in that overwrites the value here, including keep and backupInterval.
     */
    public DbBackupConfigInfo merge(DbBackupConfigInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.KEEP)) {
            this.setKeep(that.keep);
        }
        if (fieldsToMerge.contains(Field.PASSWORD)) {
            this.setPassword(that.password);
        }
        if (fieldsToMerge.contains(Field.BACKUP_INTERVAL)) {
            this.setBackupInterval(that.backupInterval);
        }
        if (fieldsToMerge.contains(Field.BACKUP_TIME)) {
            this.setBackupTime(that.backupTime);
        }
        if (fieldsToMerge.contains(Field.PATH)) {
            this.setPath(that.path);
        }
        if (fieldsToMerge.contains(Field.USERNAME)) {
            this.setUsername(that.username);
        }

        return this;
    }
}
