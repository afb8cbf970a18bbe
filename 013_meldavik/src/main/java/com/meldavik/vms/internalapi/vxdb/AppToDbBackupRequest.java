/*
 * Describes a database backup request as an immutable JSON message with the keys path, username
 * and password, of which only path is required. Jackson and Builder.build() both go through the
 * constructor, so a missing path fails either way with NullPointerException. Missing credentials
 * stay null and are read back as empty Optionals. builder(copy) turns those Optionals back into
 * nulls, so a copied and rebuilt object equals its source.
 */
package com.meldavik.vms.internalapi.vxdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class AppToDbBackupRequest {
    private final String path;
    private final String username;
    private final String password;

    public static final class Field {
        public static final String PATH = "path";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
    }

    @JsonCreator
    public AppToDbBackupRequest(@JsonProperty(Field.PATH) final String path,
            @JsonProperty(Field.USERNAME) final String username,
            @JsonProperty(Field.PASSWORD) final String password) {
        // This is the only check in the constructor. A Builder left empty fails here, because its
        // path starts as null.
        Preconditions.checkNotNull(path, "path (String) is a required field");
        this.path = path;
        this.username = username;
        this.password = password;
    }

    @JsonProperty(Field.PATH)
    public String getPath() {
        return path;
    }

    @JsonProperty(Field.USERNAME)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getUsername() {
        // Wraps the stored value anew on each call. NON_EMPTY asks Jackson to leave the key out
        // when the value counts as empty; the password getter below works the same way.
        return Optional.ofNullable(username);
    }

    @JsonProperty(Field.PASSWORD)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    public static class Builder {
        private String path;
        private String username;
        private String password;

        public Builder() {}

        public Builder(AppToDbBackupRequest original) {
            path = original.getPath();
            username = original.getUsername().orElse(null);
            password = original.getPassword().orElse(null);
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public AppToDbBackupRequest build() {
            return new AppToDbBackupRequest(path, username, password);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppToDbBackupRequest)) {
            return false;
        }
        AppToDbBackupRequest that = (AppToDbBackupRequest) other;
        // Compares the raw fields, including the password, so two requests that differ only in
        // password are not equal.
        return Objects.equal(path, that.path) && Objects.equal(username, that.username)
                && Objects.equal(password, that.password);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, in the same order, so equal requests give equal
        // hash codes.
        return Objects.hashCode(path, username, password);
    }

    @Override
    public String toString() {
        // The password is masked in this string whenever it is set; omitNullValues only drops
        // fields that are null.
        return MoreObjects.toStringHelper(AppToDbBackupRequest.class).add("path", path).add("username", username)
                .add("password", password == null ? null : "****").omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AppToDbBackupRequest copy) {
        return new Builder(copy);
    }
}
