/*
 * Holds the four HSQLDB connection settings, read from JSON through the @JsonCreator constructor
 * or assembled with Builder. The constructor rejects null for every field, while the chained
 * setters assign values without checks. Builder defaults describe an in-memory database, and
 * builder(copy) starts from an existing instance. equals, hashCode and toString all cover the same
 * four fields.
 */
package com.meldavik.vms.db.hsql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class HsqlDbConfig {

    private String user;
    private String password;
    private String databaseLocation;
    private String databaseName;

    /**
     * Property names shared by the constructor and accessor annotations, so the JSON keys stay
     * identical for reading and writing.
     */
    public final static class Field {

        public static final String USER = "user";
        public static final String PASSWORD = "password";
        public static final String DATABASELOCATION = "databaseLocation";
        public static final String DATABASENAME = "databaseName";
    }

    /**
     * Jackson builds instances through this constructor. A missing or null property throws
     * NullPointerException with a message naming the field.
     */
    @JsonCreator
    public HsqlDbConfig(@JsonProperty(Field.USER) String user, @JsonProperty(Field.PASSWORD) String password,
            @JsonProperty(Field.DATABASELOCATION) String databaseLocation,
            @JsonProperty(Field.DATABASENAME) String databaseName) {

        Preconditions.checkNotNull(user, "user (String) is a required field");
        this.user = user;
        Preconditions.checkNotNull(password, "password (String) is a required field");
        this.password = password;
        Preconditions.checkNotNull(databaseLocation, "databaseLocation (String) is a required field");
        this.databaseLocation = databaseLocation;
        Preconditions.checkNotNull(databaseName, "databaseName (String) is a required field");
        this.databaseName = databaseName;
    }

    @JsonProperty(Field.USER)
    public String getUser() {
        return user;
    }

    @JsonProperty(Field.PASSWORD)
    public String getPassword() {
        return password;
    }

    @JsonProperty(Field.DATABASELOCATION)
    public String getDatabaseLocation() {
        return databaseLocation;
    }

    @JsonProperty(Field.DATABASENAME)
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The setters return this for chaining and, unlike the constructor, accept null.
     */
    @JsonProperty(Field.USER)
    public HsqlDbConfig setUser(String user) {
        this.user = user;
        return this;
    }

    @JsonProperty(Field.PASSWORD)
    public HsqlDbConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    @JsonProperty(Field.DATABASELOCATION)
    public HsqlDbConfig setDatabaseLocation(String databaseLocation) {
        this.databaseLocation = databaseLocation;
        return this;
    }

    @JsonProperty(Field.DATABASENAME)
    public HsqlDbConfig setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    /**
     * Defaults SA, an empty password, mem and judidb give jdbc:hsqldb:mem:judidb once the provider
     * formats its URL.
     */
    public static class Builder {

        private String user = "SA";
        private String password = "";
        private String databaseLocation = "mem";
        private String databaseName = "judidb";

        public Builder() {
        }

        /**
         * Copies all four values so that individual fields can be overridden before build.
         */
        public Builder(HsqlDbConfig original) {
            this.user = original.getUser();
            this.password = original.getPassword();
            this.databaseLocation = original.getDatabaseLocation();
            this.databaseName = original.getDatabaseName();
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder databaseLocation(String databaseLocation) {
            this.databaseLocation = databaseLocation;
            return this;
        }

        public Builder databaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        /**
         * build runs the constructor's null checks, so a field set to null on the builder fails
         * here rather than later.
         */
        public HsqlDbConfig build() {
            return new HsqlDbConfig(user, password, databaseLocation, databaseName);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HsqlDbConfig)) {
            return false;
        }

        HsqlDbConfig that = (HsqlDbConfig) other;
        // Equality compares all four fields null-safely, matching the fields hashed in hashCode.
        return Objects.equal(this.user, that.user) && Objects.equal(this.password, that.password)
                && Objects.equal(this.databaseLocation, that.databaseLocation)
                && Objects.equal(this.databaseName, that.databaseName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.user, this.password, this.databaseLocation, this.databaseName);
    }

    @Override
    public String toString() {
        // omitNullValues drops from the output any field set to null through the setters.
        return MoreObjects.toStringHelper(HsqlDbConfig.class).add("user", user).add("password", password)
                .add("databaseLocation", databaseLocation).add("databaseName", databaseName).omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(HsqlDbConfig copy) {
        return new Builder(copy);
    }
}
