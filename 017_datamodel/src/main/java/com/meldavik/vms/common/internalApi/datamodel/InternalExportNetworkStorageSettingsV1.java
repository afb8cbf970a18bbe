/*
 * Holds network-storage export settings in the same write-then-freeze lifecycle: setters work only
 * before freeze, getters only after it. Validation looks only at how the fields combine: when
 * export is enabled the path must be non-blank. All other fields are optional and come back as
 * Optional, and toString prints every field except the password, which it masks.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class InternalExportNetworkStorageSettingsV1 extends InternalResource {
    /**
     * These constants feed both the JSON annotations and the toString labels, so renaming one
     * changes the wire name and the printed label together.
     */
    private static final String ENABLED_PROPERTY_NAME = "enabled";
    private static final String PATH_PROPERTY_NAME = "path";
    private static final String DOMAIN_PROPERTY_NAME = "domain";
    private static final String USERNAME_PROPERTY_NAME = "username";
    private static final String PASSWORD_PROPERTY_NAME = "password";

    /**
     * A primitive, so it is false until set. While it is false, freeze puts no requirement on
     * path.
     */
    @JsonProperty(ENABLED_PROPERTY_NAME)
    private boolean enabled;

    @JsonProperty(PATH_PROPERTY_NAME)
    private String path;

    @JsonProperty(DOMAIN_PROPERTY_NAME)
    private String domain;

    @JsonProperty(USERNAME_PROPERTY_NAME)
    private String username;

    @JsonProperty(PASSWORD_PROPERTY_NAME)
    private String password;

    public InternalExportNetworkStorageSettingsV1() {
    }

    /**
     * Jackson's entry point. The result is frozen without running the path check, so an enabled
     * object with a blank path can arrive this way.
     */
    @JsonCreator
    private InternalExportNetworkStorageSettingsV1(@JsonProperty(ENABLED_PROPERTY_NAME) boolean enabled,
                                                   @JsonProperty(PATH_PROPERTY_NAME) String path,
                                                   @JsonProperty(DOMAIN_PROPERTY_NAME) String domain,
                                                   @JsonProperty(USERNAME_PROPERTY_NAME) String username,
                                                   @JsonProperty(PASSWORD_PROPERTY_NAME) String password) {
        this.enabled = enabled;
        this.path = path;
        this.domain = domain;
        this.username = username;
        this.password = password;
        frozen = true;
    }

    @Override
    public void freeze() {
        // If the configuration is enabled, check that the path is set
        if (enabled) {
            // For example, enabled with a path of two spaces fails isNotBlank and throws
            // IllegalArgumentException before frozen is set, which leaves the object editable. A
            // null or empty path fails the same way.
            Preconditions.checkArgument(StringUtils.isNotBlank(path));
        }
        frozen = true;
    }

    public boolean isEnabled() {
        Preconditions.checkState(frozen);
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        Preconditions.checkState(!frozen);
        this.enabled = enabled;
    }

    public Optional<String> getPath() {
        Preconditions.checkState(frozen);
        return Optional.fromNullable(path);
    }

    public void setPath(String path) {
        Preconditions.checkState(!frozen);
        this.path = path;
    }

    public Optional<String> getDomain() {
        Preconditions.checkState(frozen);
        return Optional.fromNullable(domain);
    }

    public void setDomain(String domain) {
        Preconditions.checkState(!frozen);
        this.domain = domain;
    }

    public Optional<String> getUsername() {
        Preconditions.checkState(frozen);
        return Optional.fromNullable(username);
    }

    public void setUsername(String username) {
        Preconditions.checkState(!frozen);
        this.username = username;
    }

    public Optional<String> getPassword() {
        Preconditions.checkState(frozen);
        return Optional.fromNullable(password);
    }

    public void setPassword(String password) {
        Preconditions.checkState(!frozen);
        this.password = password;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(ENABLED_PROPERTY_NAME, enabled)
                .add(PATH_PROPERTY_NAME, path)
                .add(DOMAIN_PROPERTY_NAME, domain)
                .add(USERNAME_PROPERTY_NAME, username)
                .add(PASSWORD_PROPERTY_NAME, "***********")
                .toString();
    }
}
