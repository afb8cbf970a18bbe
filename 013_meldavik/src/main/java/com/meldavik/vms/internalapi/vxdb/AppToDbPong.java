/*
 * Answers a ping with a database sync status and a version as an immutable JSON message. version
 * is required and dbSyncStatus is optional. The constructor is reached from Jackson and from
 * Builder.build() and throws NullPointerException when version is null. A null status is read back
 * as an empty Optional, and builder(copy) maps it back to null, so a rebuilt copy equals its
 * source.
 */
package com.meldavik.vms.internalapi.vxdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class AppToDbPong {
    private final String dbSyncStatus;
    private final String version;

    public static final class Field {
        public static final String DB_SYNC_STATUS = "db_sync_status";
        public static final String VERSION = "version";
    }

    @JsonCreator
    public AppToDbPong(@JsonProperty(Field.DB_SYNC_STATUS) final String dbSyncStatus,
            @JsonProperty(Field.VERSION) final String version) {
        // dbSyncStatus is stored before version is checked, but a failed check still aborts
        // construction, so no half-built object is returned.
        this.dbSyncStatus = dbSyncStatus;
        Preconditions.checkNotNull(version, "version (String) is a required field");
        this.version = version;
    }

    @JsonProperty(Field.DB_SYNC_STATUS)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDbSyncStatus() {
        return Optional.ofNullable(dbSyncStatus);
    }

    @JsonProperty(Field.VERSION)
    public String getVersion() {
        return version;
    }

    public static class Builder {
        private String dbSyncStatus;
        private String version;

        public Builder() {}

        public Builder(AppToDbPong original) {
            dbSyncStatus = original.getDbSyncStatus().orElse(null);
            version = original.getVersion();
        }

        public Builder dbSyncStatus(String dbSyncStatus) {
            this.dbSyncStatus = dbSyncStatus;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        /**
         * Throws NullPointerException unless version(...) was called with a non-null value,
         * because the builder starts with version null.
         */
        public AppToDbPong build() {
            return new AppToDbPong(dbSyncStatus, version);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppToDbPong)) {
            return false;
        }
        AppToDbPong that = (AppToDbPong) other;
        // Both fields compare by value with nulls equal to each other; hashCode below hashes the
        // same pair in the same order.
        return Objects.equal(dbSyncStatus, that.dbSyncStatus) && Objects.equal(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dbSyncStatus, version);
    }

    @Override
    public String toString() {
        // omitNullValues can drop only dbSyncStatus; for example, version 1.0 with no status gives
        // AppToDbPong{version=1.0}.
        return MoreObjects.toStringHelper(AppToDbPong.class).add("dbSyncStatus", dbSyncStatus).add("version", version)
                .omitNullValues().toString();
    }

    /**
     * Constructs a new builder for {@link AppToDbPong}.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AppToDbPong copy) {
        return new Builder(copy);
    }
}
