/*
 * Carries domain, user and password credentials, plus optional agent and run-as details, as one
 * implementation of SerenityCredentials. Instances come from the public constructor or from a
 * Builder. The Builder either starts empty with the domain preset to "LOCAL" or copies an existing
 * instance so that single fields can be changed. Domain, user and password are required and
 * checked in the constructor, while the remaining fields may be null and are read back as
 * Optional. Equality and hashing use all six fields, but toString leaves the password out.
 */
package com.meldavik.vms.auth.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class SerenityUserPasswordCredentials implements SerenityCredentials {

  private final String domain;
  private final String user;
  private final String password;
  private final String agent;
  private final String runAsUser;
  private final Integer runAsPriority;

  public SerenityUserPasswordCredentials(
      String domain,
      String user,
      String password,
      String agent,
      String runAsUser,
      Integer runAsPriority) {
    // These checks run on every build() path, so a Builder left without user or password, or given
    // a null domain, throws NullPointerException naming the missing field.
    Preconditions.checkNotNull(domain, "domain (String) is a required field");
    this.domain = domain;
    Preconditions.checkNotNull(user, "user (String) is a required field");
    this.user = user;
    Preconditions.checkNotNull(password, "password (String) is a required field");
    this.password = password;
    this.agent = agent;
    this.runAsUser = runAsUser;
    this.runAsPriority = runAsPriority;
  }

  public String getDomain() {
    return domain;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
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

  public static class Builder {

    /**
     * Applies only to the no-argument Builder; the copy constructor overwrites it with the
     * original's domain.
     */
    private String domain = "LOCAL";
    private String user;
    private String password;
    private String agent;
    private String runAsUser;
    private Integer runAsPriority;

    public Builder() {
    }

    public Builder(SerenityUserPasswordCredentials original) {
      this.domain = original.getDomain();
      this.user = original.getUser();
      this.password = original.getPassword();
      // orElse(null) restores the original null for absent optional fields, so building straight
      // from a copied Builder yields an instance equal to the original.
      this.agent = original.getAgent().orElse(null);
      this.runAsUser = original.getRunAsUser().orElse(null);
      this.runAsPriority = original.getRunAsPriority().orElse(null);
    }

    public Builder domain(String domain) {
      this.domain = domain;
      return this;
    }

    public Builder user(String user) {
      this.user = user;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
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

    public SerenityUserPasswordCredentials build() {
      return new SerenityUserPasswordCredentials(domain, user, password, agent, runAsUser, runAsPriority);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof SerenityUserPasswordCredentials)) {
      return false;
    }

    SerenityUserPasswordCredentials that = (SerenityUserPasswordCredentials) o;
    // The password takes part in the comparison, so two credentials that differ only in password
    // are unequal.
    return Objects.equal(this.domain, that.domain) && Objects.equal(this.user, that.user)
        && Objects.equal(this.password, that.password) && Objects.equal(this.agent, that.agent)
        && Objects.equal(this.runAsUser, that.runAsUser) && Objects.equal(this.runAsPriority, that.runAsPriority);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(domain, user, password, agent, runAsUser, runAsPriority);
  }

  @Override
  public String toString() {
    // password is never added to the helper, so it does not appear in the text; null optional
    // fields are dropped as well.
    return MoreObjects.toStringHelper(SerenityUserPasswordCredentials.class)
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

  public static Builder builder(SerenityUserPasswordCredentials copy) {
    return new Builder(copy);
  }
}
