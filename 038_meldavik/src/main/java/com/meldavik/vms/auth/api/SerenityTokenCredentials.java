package com.meldavik.vms.auth.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * A class to hold a token to be used for authentication.
 *
 */
public class SerenityTokenCredentials implements SerenityCredentials {

    /**
     * Always non-null; the constructor enforces it.
     */
    private final String token;
    /**
     * Nullable; getAgent wraps it in an Optional.
     */
    private final String agent;

    /**
     * The agent may be null, while a null token throws a NullPointerException. So a Builder
     * without a token fails only when build is called.
     */
    public SerenityTokenCredentials(String token, String agent) {

        Preconditions.checkNotNull(token, "token (String) is a required field");

        this.token = token;
        // The agent is optional
        this.agent = agent;
    }

    /**
     * @return the token for API authentication
     */
    public String getToken() {
        return token;
    }

    /**
     * @return the agent string. If credentials auth'ed, the string is populated with the agent it authed to. May be null
     */
    public Optional<String> getAgent() {
        return Optional.ofNullable(agent);
    }

    /**
     * Use to construct a SerenityTokenCredentials.
     */
    public static class Builder {
        private String token;
        private String agent;

        public Builder() {
        }

        /**
         * Copies both fields so single values can be changed, then a new instance built.
         */
        public Builder(SerenityTokenCredentials original) {
            token = original.getToken();
            agent = original.getAgent().orElse(null);
        }

        /**
         * Set the authentication token. Required field.
         *
         * @param token authentication token
         * @return the current builder instance
         */
        public SerenityTokenCredentials.Builder token(String token) {
            this.token = token;
            return this;
        }

        /**
         * Set the Serenity agent code tag. Optional field.
         *
         * @param agent Serenity agent code tag
         * @return the current builder instance
         */
        public SerenityTokenCredentials.Builder agent(String agent) {
            this.agent = agent;
            return this;
        }

        /**
         * Construct a SerenityTokenCredentials
         *
         * @return a SerenityTokenCredentials
         */
        public SerenityTokenCredentials build() {
            return new SerenityTokenCredentials(token, agent);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityTokenCredentials)) {
            return false;
        }

        SerenityTokenCredentials that = (SerenityTokenCredentials) other;
        // Two credentials are equal only when both the token and the agent match. A null agent
        // matches only another null agent.
        return Objects.equal(token, that.token)
                && Objects.equal(agent, that.agent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(token, agent);
    }

    @Override
    public String toString() {
        // The output masks the token value.
        return MoreObjects.toStringHelper(SerenityTokenCredentials.class)
                .add("token", "****")
                .add("agent", agent)
                .omitNullValues()
                .toString();
    }

    public static SerenityTokenCredentials.Builder builder() {
        return new SerenityTokenCredentials.Builder();
    }

    public static SerenityTokenCredentials.Builder builder(SerenityTokenCredentials copy) {
        return new SerenityTokenCredentials.Builder(copy);
    }
}
