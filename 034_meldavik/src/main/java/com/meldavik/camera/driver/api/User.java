package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * A user account on a device. Devices don't give passwords back, so users read from a device have
 * none. The access level is the device's name for it (see UserLevel).
 */
public class User {

    private final String username;
    private final String password;
    private final String accessLevel;

    public User(String username, String password, String accessLevel) {
        this.username = Objects.requireNonNull(username);
        this.password = password;
        this.accessLevel = accessLevel;
    }

    public String getUsername() {
        return username;
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof User)) {
            return false;
        }
        User that = (User) other;
        return username.equals(that.username) && Objects.equals(password, that.password)
                && Objects.equals(accessLevel, that.accessLevel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password, accessLevel);
    }

    @Override
    public String toString() {
        // The password is never shown.
        return MoreObjects.toStringHelper(User.class).add("username", username).add("accessLevel", accessLevel)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from every value of the given user, for making modified copies.
     */
    public static Builder builder(User copy) {
        return new Builder().username(copy.username).password(copy.password).accessLevel(copy.accessLevel);
    }

    public static class Builder {
        private String username;
        private String password;
        private String accessLevel;

        private Builder() {
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder accessLevel(String accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }

        public User build() {
            return new User(username, password, accessLevel);
        }
    }
}
