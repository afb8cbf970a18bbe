/*
 * Represents an authenticated identity as a java.security.Principal whose name joins user and
 * domain, and carries optional agent and run-as details. The constructor is private, so instances
 * come only from Builder, which presets the domain to "LOCAL" and lets the caller set the rest
 * before build(). Domain and user must be non-null at build time. The other three fields are
 * nullable and are exposed as Optional.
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

  private SerenityPrincipal(String domain, String user, String agent,
      String runAsUser, Integer runAsPriority) {
    Preconditions.checkNotNull(domain);
    Preconditions.checkNotNull(user);
    this.domain = domain;
    this.user = user;
    this.agent = agent;
    this.runAsUser = runAsUser;
    this.runAsPriority = runAsPriority;
  }

  @Override
  public String getName() {
    // For user "op" and the default domain the name is "op@LOCAL"; both parts are checked non-null
    // at construction, so neither side is ever the text "null".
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof SerenityPrincipal)) {
      return false;
    }

    SerenityPrincipal that = (SerenityPrincipal) o;
    return Objects.equal(this.domain, that.domain) && Objects.equal(this.user, that.user)
        && Objects.equal(this.agent, that.agent) && Objects.equal(this.runAsUser,
        that.runAsUser) && Objects.equal(this.runAsPriority, that.runAsPriority);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(domain, user, agent, runAsUser, runAsPriority);
  }

  @Override
  public String toString() {
    // Null optional fields are omitted, so a principal with only user and domain set prints just
    // those two.
    return MoreObjects.toStringHelper(SerenityPrincipal.class)
        .add("domain", domain)
        .add("user", user)
        .add("agent", agent)
        .add("runAsUser", runAsUser)
        .add("runAsPriority", runAsPriority)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    /**
     * This default applies when domain(...) is never called; passing null to domain(...) replaces
     * it and makes build() throw NullPointerException.
     */
    private String domain = "LOCAL";
    private String user;
    private String agent;
    private String runAsUser;
    private Integer runAsPriority;

    public Builder domain(String domain) {
      this.domain = domain;
      return this;
    }

    public Builder user(String user) {
      this.user = user;
      return this;
    }

    public Builder agent(String agent) {
      this.agent = agent;
      return this;
    }

    public Builder runAsUser(String runAsUser) {
      this.runAsUser = runAsUser;
      return this;
    }

    public Builder runAsPriority(Integer runAsPriority) {
      this.runAsPriority = runAsPriority;
      return this;
    }

    /**
     * Throws NullPointerException if user was never set, since the constructor checks it. Unlike
     * the credential builders, there is no copy form seeded from an existing principal.
     */
    public SerenityPrincipal build() {
      return new SerenityPrincipal(domain, user, agent, runAsUser, runAsPriority);
    }
  }
}
