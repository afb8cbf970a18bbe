/*
 * Holds the PostgreSQL connection and backup settings that PGServiceController reads. Jackson
 * deserializes it through the @JsonCreator constructor, which requires every field except
 * backupPath. Builder supplies defaults, and its copy constructor allows an edited copy. The
 * fluent setters change the instance in place. equals, hashCode and toString all cover the same
 * eight fields.
 */
package com.meldavik.vms.db.pgsql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class PgsqlDbConfig {


  private String user;
  private String password;
  private String database;
  private String host;
  private Integer port;
  /**
   * The only optional field; when it is null, PGServiceController chooses its own backup
   * directory.
   */
  private String backupPath;
  private Integer numBackupsToKeep;
  /**
   * PGServiceController reads this as a count of seconds.
   */
  private Integer serviceStartRetryInterval;

  @JsonCreator
  public PgsqlDbConfig(@JsonProperty("user") String user,
                       @JsonProperty("password") String password,
                       @JsonProperty("database") String database,
                       @JsonProperty("host") String host,
                       @JsonProperty("port") Integer port,
                       @JsonProperty("backupPath") String backupPath,
                       @JsonProperty("numBackupsToKeep") Integer numBackupsToKeep,
                       @JsonProperty("serviceStartRetryInterval") Integer serviceStartRetryInterval) {
    // Each required field is null-checked here; a null throws NullPointerException naming the
    // field. Jackson passes null for a missing JSON property, so a document without, say, port
    // fails to deserialize.
    this.user = Preconditions.checkNotNull(user, "user (String) is a required field");
    this.password = Preconditions.checkNotNull(password, "password (String) is a required field");
    this.database = Preconditions.checkNotNull(database, "database (String) is a required field");
    this.host = Preconditions.checkNotNull(host, "host (String) is a required field");
    this.port = Preconditions.checkNotNull(port, "port (Integer) is a required field");
    this.backupPath = backupPath;
    this.numBackupsToKeep = Preconditions.checkNotNull(numBackupsToKeep, "numBackupsToKeep (Integer) is a required field");
    this.serviceStartRetryInterval = Preconditions.checkNotNull(serviceStartRetryInterval, "serviceStartRetryInterval (Integer) is a required field");
  }

  @JsonProperty("user")
  public String getUser() {
    return user;
  }

  @JsonProperty("password")
  public String getPassword() {
    return password;
  }

  @JsonProperty("database")
  public String getDatabase() {
    return database;
  }

  @JsonProperty("host")
  public String getHost() {
    return host;
  }

  @JsonProperty("port")
  public Integer getPort() {
    return port;
  }

  /**
   * NON_EMPTY leaves out an empty Optional when serializing, so a config without backupPath writes
   * no backupPath key and reads back as null.
   */
  @JsonProperty("backupPath")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getBackupPath() {
    return Optional.ofNullable(backupPath);
  }

  @JsonProperty("numBackupsToKeep")
  public Integer getNumBackupsToKeep() {
    return numBackupsToKeep;
  }

  @JsonProperty("serviceStartRetryInterval")
  public Integer getServiceStartRetryInterval() {
    return serviceStartRetryInterval;
  }


  /**
   * The setters assign without the constructor's null checks and return this for chaining. They
   * change this instance rather than building a new one.
   */
  @JsonProperty("user")
  public PgsqlDbConfig setUser(String user) {
    this.user = user;
    return this;
  }

  @JsonProperty("password")
  public PgsqlDbConfig setPassword(String password) {
    this.password = password;
    return this;
  }

  @JsonProperty("database")
  public PgsqlDbConfig setDatabase(String database) {
    this.database = database;
    return this;
  }

  @JsonProperty("host")
  public PgsqlDbConfig setHost(String host) {
    this.host = host;
    return this;
  }

  @JsonProperty("port")
  public PgsqlDbConfig setPort(Integer port) {
    this.port = port;
    return this;
  }

  @JsonProperty("backupPath")
  public PgsqlDbConfig setBackupPath(String backupPath) {
    this.backupPath = backupPath;
    return this;
  }

  @JsonProperty("numBackupsToKeep")
  public PgsqlDbConfig setNumBackupsToKeep(Integer numBackupsToKeep) {
    this.numBackupsToKeep = numBackupsToKeep;
    return this;
  }

  @JsonProperty("serviceStartRetryInterval")
  public PgsqlDbConfig setServiceStartRetryInterval(Integer serviceStartRetryInterval) {
    this.serviceStartRetryInterval = serviceStartRetryInterval;
    return this;
  }


  /**
   * Creates builder to build {@link PgsqlDbConfig}.
   * @return created builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates builder to build {@link PgsqlDbConfig} and initialize it with the given object.
   * @param copy to copy from.
   * @return created builder
   */
  public static Builder builder(PgsqlDbConfig copy) {
    return new Builder(copy);
  }

  /**
   * Mutable staging area. build() sends every value through the checking constructor, so the null
   * rules apply only at that point.
   */
  public static class Builder {
    private String user;
    private String password;
    private String database;
    private String host;
    private Integer port;
    private String backupPath;
    private Integer numBackupsToKeep;
    private Integer serviceStartRetryInterval;

    /**
     * Defaults: port 5432, the standard PostgreSQL port; 8 backups kept; a 60 second start retry
     * interval. backupPath stays null.
     */
    public Builder() {
      user = "meldavik";
      password = "changeme";
      database = "recorder";
      host = "127.0.0.1";
      port = 5432;
      numBackupsToKeep = 8;
      serviceStartRetryInterval = 60;
    }

    /**
     * Unwraps the Optional backupPath back to null, so builder(copy).build() equals copy.
     */
    public Builder(PgsqlDbConfig copy) {
      user = copy.getUser();
      password = copy.getPassword();
      database = copy.getDatabase();
      host = copy.getHost();
      port = copy.getPort();
      backupPath = copy.getBackupPath().orElse(null);
      numBackupsToKeep = copy.getNumBackupsToKeep();
      serviceStartRetryInterval = copy.getServiceStartRetryInterval();
    }

    public Builder user(String user) {
      this.user = user;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    public Builder database(String database) {
      this.database = database;
      return this;
    }

    public Builder host(String host) {
      this.host = host;
      return this;
    }

    public Builder port(Integer port) {
      this.port = port;
      return this;
    }

    public Builder backupPath(String backupPath) {
      this.backupPath = backupPath;
      return this;
    }

    public Builder numBackupsToKeep(Integer numBackupsToKeep) {
      this.numBackupsToKeep = numBackupsToKeep;
      return this;
    }

    public Builder serviceStartRetryInterval(Integer serviceStartRetryInterval) {
      this.serviceStartRetryInterval = serviceStartRetryInterval;
      return this;
    }


    /**
     * A required field set to null on the builder makes this call throw NullPointerException.
     */
    public PgsqlDbConfig build() {
      return new PgsqlDbConfig(
              user,
              password,
              database,
              host,
              port,
              backupPath,
              numBackupsToKeep,
              serviceStartRetryInterval
      );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object other) {
    // Compares all eight fields with the null-safe Objects.equal. The instanceof test lets a
    // subclass instance compare equal to this class.
    if (this == other) {
      return true;
    }
    if (!(other instanceof PgsqlDbConfig)) {
      return false;
    }
    PgsqlDbConfig that = (PgsqlDbConfig) other;
    return
        Objects.equal(this.user, that.user) &&
        Objects.equal(this.password, that.password) &&
        Objects.equal(this.database, that.database) &&
        Objects.equal(this.host, that.host) &&
        Objects.equal(this.port, that.port) &&
        Objects.equal(this.backupPath, that.backupPath) &&
        Objects.equal(this.numBackupsToKeep, that.numBackupsToKeep) &&
        Objects.equal(this.serviceStartRetryInterval, that.serviceStartRetryInterval);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, which keeps the two consistent.
    return Objects.hashCode(
            user,
            password,
            database,
            host,
            port,
            backupPath,
            numBackupsToKeep,
            serviceStartRetryInterval
    );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // omitNullValues drops unset fields; with backupPath null, no backupPath entry appears in the
    // output.
    return MoreObjects.toStringHelper(PgsqlDbConfig.class)
        .add("user", user)
        .add("password", password)
        .add("database", database)
        .add("host", host)
        .add("port", port)
        .add("backupPath", backupPath)
        .add("numBackupsToKeep", numBackupsToKeep)
        .add("serviceStartRetryInterval", serviceStartRetryInterval)
        .omitNullValues()
        .toString();
  }


  /**
   * Utility class for names of the JSON object's fields.
   */
  public static final class Field {
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String DATABASE = "database";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String BACKUPPATH = "backupPath";
    public static final String NUMBACKUPSTOKEEP = "numBackupsToKeep";
    public static final String SERVICESTARTRETRYINTERVAL = "serviceStartRetryInterval";
  }
}
