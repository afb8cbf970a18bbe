package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * User name and password a driver logs in to a device with. The password never shows in
 * toString.
 */
public class Credentials {

    private final String user;
    private final String password;

    public Credentials(String user, String password) {
        this.user = Objects.requireNonNull(user, "user");
        this.password = Objects.requireNonNull(password, "password");
    }

    /**
     * Credentials only when a user name is given; a missing password becomes the empty string.
     */
    public static Optional<Credentials> forOptional(Optional<String> user, Optional<String> password) {
        return user.map(u -> new Credentials(u, password.orElse("")));
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Credentials)) {
            return false;
        }
        Credentials that = (Credentials) other;
        return user.equals(that.user) && password.equals(that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, password);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Credentials.class).add("user", user).toString();
    }
}
