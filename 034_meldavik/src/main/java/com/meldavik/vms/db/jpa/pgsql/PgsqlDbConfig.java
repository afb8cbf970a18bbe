/*
 * Holds immutable PostgreSQL connection and maintenance settings. Jackson builds them from
 * configuration through the annotated constructor, or the Builder does, starting from defaults or
 * from an existing instance. The constructor rejects a null user, password, database, host, port,
 * numBackupsToKeep or serviceStartRetryInterval with NullPointerException. backupPath, dataPath,
 * serviceName and clusterMembersRequiredForWrites may be absent and are exposed as Optional. The
 * Field names tie each constructor parameter to the getter of the same property, so a value that
 * is written out reads back under the same key. equals and hashCode cover all eleven fields, while
 * toString leaves out the password.
 */
package com.meldavik.vms.db.jpa.pgsql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class PgsqlDbConfig {
    private final String user;
    private final String password;
    private final String database;
    private final String host;
    /**
     * Boxed, so a missing JSON property arrives as null and is caught by the constructor check
     * instead of silently becoming zero.
     */
    private final Integer port;
    /**
     * May be null; getBackupPath wraps it, and PGDatabaseProvider uses its own default when it is
     * absent.
     */
    private final String backupPath;
    private final String dataPath;
    private final String serviceName;
    private final Integer numBackupsToKeep;
    private final Integer serviceStartRetryInterval;
    private final Integer clusterMembersRequiredForWrites;

    /**
     * Property names shared by the constructor parameters and the getters; renaming one changes
     * the configuration key for both reading and writing.
     */
    public static final class Field {
        public static final String USER = "user";
        public static final String PASSWORD = "password";
        public static final String DATABASE = "database";
        public static final String HOST = "host";
        public static final String PORT = "port";
        public static final String BACKUP_PATH = "backupPath";
        public static final String DATA_PATH = "dataPath";
        public static final String SERVICE_NAME = "serviceName";
        public static final String NUM_BACKUPS_TO_KEEP = "numBackupsToKeep";
        public static final String SERVICE_START_RETRY_INTERVAL = "serviceStartRetryInterval";
        public static final String CLUSTER_MEMBERS_REQUIRED_FOR_WRITES = "clusterMembersRequiredForWrites";
    }

    /**
     * Jackson passes each named property here, or null for a key the input lacks.
     */
    @JsonCreator
    public PgsqlDbConfig(@JsonProperty(value = Field.USER)
                       String user,
                       @JsonProperty(value = Field.PASSWORD)
                               String password,
                       @JsonProperty(value = Field.DATABASE)
                               String database,
                       @JsonProperty(value = Field.HOST)
                               String host,
                       @JsonProperty(value = Field.PORT)
                               Integer port,
                       @JsonProperty(value = Field.BACKUP_PATH)
                               String backupPath,
                       @JsonProperty(value = Field.DATA_PATH)
                               String dataPath,
                       @JsonProperty(value = Field.SERVICE_NAME)
                               String serviceName,
                       @JsonProperty(value = Field.NUM_BACKUPS_TO_KEEP)
                               Integer numBackupsToKeep,
                       @JsonProperty(value = Field.SERVICE_START_RETRY_INTERVAL)
                        Integer serviceStartRetryInterval,
                       @JsonProperty(value = Field.CLUSTER_MEMBERS_REQUIRED_FOR_WRITES)
                               Integer clusterMembersRequiredForWrites)
    {
        // Each check throws NullPointerException with its message, so configuration that lacks one
        // of these keys fails as soon as it is loaded.
        Preconditions.checkNotNull(user, "user (String) is a required field");
        this.user = user;
        Preconditions.checkNotNull(password, "password (String) is a required field");
        this.password = password;
        Preconditions.checkNotNull(database, "database (String) is a required field");
        this.database = database;
        Preconditions.checkNotNull(host, "host (String) is a required field");
        this.host = host;
        Preconditions.checkNotNull(port, "port (Integer) is a required field");
        this.port = port;
        // The three optional strings, and clusterMembersRequiredForWrites below, are stored as
        // given, null included.
        this.backupPath = backupPath;
        this.dataPath = dataPath;
        this.serviceName = serviceName;
        Preconditions.checkNotNull(numBackupsToKeep,
                                   "numBackupsToKeep (Integer) is a required field");
        this.numBackupsToKeep = numBackupsToKeep;
        Preconditions.checkNotNull(serviceStartRetryInterval, "serviceStartRetryInterval (Integer) is a required field");
        this.serviceStartRetryInterval = serviceStartRetryInterval;
        this.clusterMembersRequiredForWrites = clusterMembersRequiredForWrites;
    }

    @JsonProperty(value = Field.USER)public String getUser()
    {
        return user;
    }

    @JsonProperty(value = Field.PASSWORD)
    public String getPassword()
    {
        return password;
    }

    @JsonProperty(value = Field.DATABASE)
    public String getDatabase()
    {
        return database;
    }

    @JsonProperty(value = Field.HOST)
    public String getHost()
    {
        return host;
    }

    @JsonProperty(value = Field.PORT)
    public Integer getPort()
    {
        return port;
    }

    /**
     * With NON_EMPTY, an empty Optional is left out when the config is written; a missing key
     * reads back as null, which this getter turns into an empty Optional again.
     */
    @JsonProperty(value = Field.BACKUP_PATH)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getBackupPath()
    {
        return Optional.ofNullable(backupPath);
    }

    @JsonProperty(value = Field.DATA_PATH)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataPath()
    {
        return Optional.ofNullable(dataPath);
    }

    @JsonProperty(value = Field.SERVICE_NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getServiceName()
    {
        return Optional.ofNullable(serviceName);
    }

    /**
     * Required by the constructor, so this is never null on a built instance, and the same holds
     * for serviceStartRetryInterval.
     */
    @JsonProperty(value = Field.NUM_BACKUPS_TO_KEEP)
    public Integer getNumBackupsToKeep() { return numBackupsToKeep; }

    @JsonProperty(value = Field.SERVICE_START_RETRY_INTERVAL)
    public Integer getServiceStartRetryInterval() { return serviceStartRetryInterval; }

    /**
     * Empty unless set; like the other optional fields, an empty value is left out of the written
     * output.
     */
    @JsonProperty(value = Field.CLUSTER_MEMBERS_REQUIRED_FOR_WRITES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getClusterMembersRequiredForWrites()
    {
        return Optional.ofNullable(clusterMembersRequiredForWrites);
    }

    /**
     * Values are not checked until build, so setters accept null; e.g. port(null) succeeds, but
     * build() then throws NullPointerException.
     */
    public static class Builder
    {
        /**
         * Defaults for a builder created without an original; 5432 is PostgreSQL's standard port,
         * and the optional fields start as null.
         */
        private String user = "vmsuser";
        private String password = "CHANGE_ME";
        private String database = "recorder";
        private String host = "127.0.0.1";
        private Integer port = 5432;
        private String backupPath;
        private String dataPath;
        private String serviceName;
        private Integer numBackupsToKeep = 8;
        private Integer serviceStartRetryInterval = 60;
        private Integer clusterMembersRequiredForWrites;

        public Builder()
        {
            // Initialize to defaults above
        }

        /**
         * Copies every field, unwrapping the Optionals back to null, so
         * builder(conf).database("x").build() equals conf in everything but the database;
         * withDatabase relies on this.
         */
        public Builder(PgsqlDbConfig original)
        {
            this.user = original.getUser();
            this.password = original.getPassword();
            this.database = original.getDatabase();
            this.host = original.getHost();
            this.port = original.getPort();
            this.backupPath = original.getBackupPath().orElse(null);
            this.dataPath = original.getDataPath().orElse(null);
            this.serviceName = original.getServiceName().orElse(null);
            this.numBackupsToKeep = original.getNumBackupsToKeep();
            this.serviceStartRetryInterval = original.getServiceStartRetryInterval();
            this.clusterMembersRequiredForWrites = original.getClusterMembersRequiredForWrites().orElse(null);
        }

        public PgsqlDbConfig.Builder user(String user)
        {
            this.user = user;
            return this;
        }

        public PgsqlDbConfig.Builder password(String password)
        {
            this.password = password;
            return this;
        }

        public PgsqlDbConfig.Builder database(String database)
        {
            this.database = database;
            return this;
        }

        public PgsqlDbConfig.Builder host(String host)
        {
            this.host = host;
            return this;
        }

        public PgsqlDbConfig.Builder port(Integer port)
        {
            this.port = port;
            return this;
        }

        public PgsqlDbConfig.Builder backupPath(String backupPath)
        {
            this.backupPath = backupPath;
            return this;
        }

        public PgsqlDbConfig.Builder dataPath(String dataPath)
        {
            this.dataPath = dataPath;
            return this;
        }

        public PgsqlDbConfig.Builder serviceName(String serviceName)
        {
            this.serviceName = serviceName;
            return this;
        }

        public PgsqlDbConfig.Builder numBackupsToKeep(Integer numBackupsToKeep) {
            this.numBackupsToKeep = numBackupsToKeep;
            return this;
        }

        public PgsqlDbConfig.Builder serviceStartRetryInterval(Integer serviceStartRetryInterval) {
            this.serviceStartRetryInterval = serviceStartRetryInterval;
            return this;
        }

        public PgsqlDbConfig.Builder clusterMembersRequiredForWrites(Integer clusterMembersRequiredForWrites) {
            this.clusterMembersRequiredForWrites = clusterMembersRequiredForWrites;
            return this;
        }

        /**
         * Goes through the same null checks as Jackson construction, so a builder never yields an
         * instance that lacks a required value.
         */
        public PgsqlDbConfig build()
        {
            return new PgsqlDbConfig(user, password, database, host, port, backupPath, dataPath, serviceName, numBackupsToKeep, serviceStartRetryInterval, clusterMembersRequiredForWrites);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }
        if ((other instanceof PgsqlDbConfig) == false) {
            return false;
        }
        PgsqlDbConfig that = ((PgsqlDbConfig) other);
        // Compares all eleven fields, password included, so two configs that differ only in their
        // password are not equal.
        return Objects.equal(user, that.user) && Objects.equal(password, that.password) && Objects.equal(database, that.database) && Objects.equal(host, that.host) && Objects.equal(port, that.port) && Objects.equal(backupPath, that.backupPath) && Objects.equal(dataPath, that.dataPath) && Objects.equal(serviceName, that.serviceName) && Objects.equal(numBackupsToKeep, that.numBackupsToKeep) && Objects.equal(serviceStartRetryInterval, that.serviceStartRetryInterval) && Objects.equal(clusterMembersRequiredForWrites, that.clusterMembersRequiredForWrites);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same eleven fields that equals compares, keeping the two consistent.
        return Objects.hashCode(new Object[] {
            user,
            password,
            database,
            host,
            port,
            backupPath,
            dataPath,
            serviceName,
            numBackupsToKeep,
            serviceStartRetryInterval,
            clusterMembersRequiredForWrites
        });
    }

    @Override
    public String toString()
    {
        // Lists every field except the password; omitNullValues drops absent values, so e.g. a
        // config without backupPath prints no backupPath entry.
        return MoreObjects.toStringHelper(PgsqlDbConfig.class)
                .add("user", user)
                .add("database", database)
                .add("host", host)
                .add("port", port)
                .add("backupPath", backupPath)
                .add("dataPath", dataPath)
                .add("serviceName", serviceName)
                .add("numBackupsToKeep", numBackupsToKeep)
                .add("serviceStartRetryInterval", serviceStartRetryInterval)
                .add("clusterMembersRequiredForWrites", clusterMembersRequiredForWrites)
                .omitNullValues()
                .toString();
    }

    /**
     * Starts from the Builder defaults.
     */
    public static PgsqlDbConfig.Builder builder()
    {
        return new PgsqlDbConfig.Builder();
    }

    /**
     * Starts from every value of copy, as the copying Builder constructor does.
     */
    public static PgsqlDbConfig.Builder builder(PgsqlDbConfig copy)
    {
        return new PgsqlDbConfig.Builder(copy);
    }
}
