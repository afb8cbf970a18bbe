package com.meldavik.vms.auth.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * The auth token a client got at login (the auth_token cookie), presented again.
 */
public class SerenityAuthTokenCredentials implements SerenityCredentials {

    private final String authToken;

    public SerenityAuthTokenCredentials(String authToken) {
        this.authToken = Preconditions.checkNotNull(authToken, "authToken (String) is a required field");
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SerenityAuthTokenCredentials
                && Objects.equal(authToken, ((SerenityAuthTokenCredentials) other).authToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(authToken);
    }

    @Override
    public String toString() {
        // The token stands in for the password: it is not printed.
        return MoreObjects.toStringHelper(this).toString();
    }
}
