/*
 * Holds the identity of an authenticated user: user and domain, an optional agent, run-as user and
 * run-as priority, and a flag for auth-token use. Instances come only from the Builder, whose
 * build() hands every field to the private constructor, which rejects a null domain or user.
 * Nullable fields are exposed as Optional, and equality and hashing cover all six fields.
 */
package com.meldavik.vms.auth.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.security.Principal;
import java.util.Optional;

public class SerenityPrincipal implements Principal {

    private final String domain;
    private final String user;
    private final String agent;
    private final String runAsUser;
    private final Integer runAsPriority;
    private final boolean useAuthToken;

    /**
     * Throws NullPointerException when the builder never set user, or set domain to null
     * explicitly; agent, runAsUser and runAsPriority may each be null.
     */
    private SerenityPrincipal(String domain, String user, String agent, String runAsUser, Integer runAsPriority,
            boolean useAuthToken) {
        Preconditions.checkNotNull(domain);
        Preconditions.checkNotNull(user);

        this.domain = domain;
        this.user = user;
        this.agent = agent; // may be null
        this.runAsUser = runAsUser;
        this.runAsPriority = runAsPriority;
        this.useAuthToken = useAuthToken;
    }

    /**
     * Joins user and domain with '@', so user "ops" in the default domain gives "ops@LOCAL"; agent
     * and run-as fields play no part in the name.
     */
    @Override
    public String getName() {
        return user + "@" + domain;
    }

    public String getDomain() {
        return domain;
    }

    public String getUser() {
        return user;
    }

    public Optional<String> getAgent() {
        return Optional.ofNullable(agent);
    }

    public Optional<String> getRunAsUser() {
        return Optional.ofNullable(runAsUser);
    }

    public Optional<Integer> getRunAsPriority() {
        return Optional.ofNullable(runAsPriority);
    }

    public boolean getUseAuthToken() {
        return useAuthToken;
    }

    /**
     * Two principals with the same name are still unequal if agent, either run-as field or
     * useAuthToken differs; hashCode uses the same six fields, so the two stay consistent for map
     * keys.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityPrincipal)) {
            return false;
        }

        SerenityPrincipal that = (SerenityPrincipal) other;
        return Objects.equal(domain, that.domain)
                && Objects.equal(user, that.user)
                && Objects.equal(agent, that.agent)
                && Objects.equal(runAsUser, that.runAsUser)
                && Objects.equal(runAsPriority, that.runAsPriority)
                && Objects.equal(useAuthToken, that.useAuthToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(domain, user, agent, runAsUser, runAsPriority, useAuthToken);
    }

    /**
     * Null fields are left out, so a principal with no agent or run-as values prints only domain,
     * user and useAuthToken.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(SerenityPrincipal.class)
                .add("domain", domain)
                .add("user", user)
                .add("agent", agent)
                .add("runAsUser", runAsUser)
                .add("runAsPriority", runAsPriority)
                .add("useAuthToken", useAuthToken)
                .omitNullValues()
                .toString();
    }

    public static SerenityPrincipal.Builder builder() {
        return new SerenityPrincipal.Builder();
    }

    /**
     * With these defaults, a builder that sets only user yields domain "LOCAL" and useAuthToken
     * true; each setter returns the builder for chaining, and each build() creates a new instance.
     */
    public static class Builder {
        private String domain = "LOCAL";
        private String user;
        private String agent;
        private String runAsUser;
        private Integer runAsPriority;
        private boolean useAuthToken = true;

        public SerenityPrincipal.Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public SerenityPrincipal.Builder user(String user) {
            this.user = user;
            return this;
        }

        public SerenityPrincipal.Builder agent(String agent) {
            this.agent = agent;
            return this;
        }

        public SerenityPrincipal.Builder runAsUser(String runAsUser) {
            this.runAsUser = runAsUser;
            return this;
        }

        public SerenityPrincipal.Builder runAsPriority(Integer runAsPriority) {
            this.runAsPriority = runAsPriority;
            return this;
        }

        public SerenityPrincipal.Builder useAuthToken(boolean useAuthToken) {
            this.useAuthToken = useAuthToken;
            return this;
        }

        public SerenityPrincipal build() {
            return new SerenityPrincipal(domain, user, agent, runAsUser, runAsPriority, useAuthToken);
        }
    }
}
