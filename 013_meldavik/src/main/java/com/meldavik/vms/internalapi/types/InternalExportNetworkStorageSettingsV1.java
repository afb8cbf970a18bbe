/*
 * Carries the export host's network storage settings as an immutable JSON value, with a Builder
 * for making and copying instances. Only enabled is required; path, domain, username and password
 * may be null and come back from their getters as Optional. equals and hashCode cover all five
 * fields, while toString covers only the first four, so the password does not appear in its
 * output.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class InternalExportNetworkStorageSettingsV1 {

    /**
     * JSON key names used on both the creator parameters and the getters, so reading and writing
     * agree on each key.
     */
    public static final class Field {
        public static final String ENABLED = "enabled";
        public static final String PATH = "path";
        public static final String DOMAIN = "domain";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
    }

    /**
     * If Export Host's network storage is enabled
     */
    private final Boolean enabled;

    /**
     * Export Host network storage mount path
     */
    private final String path;

    /**
     * Export Host network storage domain
     */
    private final String domain;

    /**
     * Export Host network storage username
     */
    private final String username;

    /**
     * Export Host network storage password
     */
    private final String password;

    @JsonCreator
    public InternalExportNetworkStorageSettingsV1(
        @JsonProperty(Field.ENABLED) Boolean enabled,
        @JsonProperty(Field.PATH) String path,
        @JsonProperty(Field.DOMAIN) String domain,
        @JsonProperty(Field.USERNAME) String username,
        @JsonProperty(Field.PASSWORD) String password) {
        // A missing or null enabled key fails here with NullPointerException; the other four
        // fields are not checked, so enabled set to true with no path is accepted.
        this.enabled = Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.path = path;
        this.domain = domain;
        this.username = username;
        this.password = password;
    }

    /**
     * Returns the boxed Boolean, which the constructor guarantees is non-null, so unboxing it to
     * boolean does not throw.
     */
    @JsonProperty(Field.ENABLED)
    public Boolean isEnabled() {
        return this.enabled;
    }

    @JsonProperty(Field.PATH)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getPath() {
        return Optional.ofNullable(this.path);
    }

    @JsonProperty(Field.DOMAIN)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getDomain() {
        return Optional.ofNullable(this.domain);
    }

    @JsonProperty(Field.USERNAME)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getUsername() {
        return Optional.ofNullable(this.username);
    }

    /**
     * With NON_EMPTY an absent password is left out of written JSON; a present one is written in
     * full, like the other strings.
     */
    @JsonProperty(Field.PASSWORD)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getPassword() {
        return Optional.ofNullable(this.password);
    }

    public static class Builder {
        private Boolean enabled;
        private String path;
        private String domain;
        private String username;
        private String password;

        public Builder() {
        }

        /**
         * Copies every field, password included, unwrapping Optionals to null, so build() on an
         * unchanged copy equals the source.
         */
        public Builder(final InternalExportNetworkStorageSettingsV1 ctorArg) {
            this.enabled = ctorArg.isEnabled();
            this.path = ctorArg.getPath().orElse(null);
            this.domain = ctorArg.getDomain().orElse(null);
            this.username = ctorArg.getUsername().orElse(null);
            this.password = ctorArg.getPassword().orElse(null);
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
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

        /**
         * Throws NullPointerException only when enabled was never set or was set to null; every
         * other field may be left unset.
         */
        public InternalExportNetworkStorageSettingsV1 build() {
            return new InternalExportNetworkStorageSettingsV1(this.enabled, this.path, this.domain, this.username, this.password);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InternalExportNetworkStorageSettingsV1)) {
            return false;
        }
        final InternalExportNetworkStorageSettingsV1 that = (InternalExportNetworkStorageSettingsV1) other;
        // The password takes part in equality, so two settings that differ only by password are
        // not equal even though their toString output is identical.
        return Objects.equal(this.enabled, that.enabled)
            && Objects.equal(this.path, that.path)
            && Objects.equal(this.domain, that.domain)
            && Objects.equal(this.username, that.username)
            && Objects.equal(this.password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.enabled, this.path, this.domain, this.username, this.password);
    }

    @Override
    public String toString() {
        // omitNullValues skips absent fields; the password is never added, so it is missing from
        // the output whether set or not.
        return MoreObjects.toStringHelper(InternalExportNetworkStorageSettingsV1.class)
            .add("enabled", this.enabled)
            .add("path", this.path)
            .add("domain", this.domain)
            .add("username", this.username)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final InternalExportNetworkStorageSettingsV1 copy) {
        return new Builder(copy);
    }

}
