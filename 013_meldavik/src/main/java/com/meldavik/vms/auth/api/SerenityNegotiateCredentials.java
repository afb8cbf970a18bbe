/*
 * Holds credentials made of a list of tickets and a connection id, plus optional agent and run-as
 * details, as one implementation of SerenityCredentials. Instances come from the public
 * constructor or from a Builder. The Builder either starts empty or is seeded from an existing
 * instance so that single fields can be changed in a copy. Because the constructor rejects a null
 * ticket list or connection id, a Builder must set both before build(). Optional fields are stored
 * as nullable references and handed out as Optional. Equality, hashing and toString all cover the
 * same five fields.
 */
package com.meldavik.vms.auth.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

public class SerenityNegotiateCredentials implements SerenityCredentials {

  private final List<String> tickets;
  private final String connectionId;
  private final String agent;
  private final String runAsUser;
  private final Integer runAsPriority;

  public SerenityNegotiateCredentials(
      List<String> tickets,
      String connectionId,
      String agent,
      String runAsUser,
      Integer runAsPriority) {
    // The null checks run in the constructor, so every build() path reaches them, and a missing
    // tickets or connectionId throws NullPointerException with the given message. The list is kept
    // as the very reference passed in, so later changes the caller makes to it show through
    // getTickets().
    Preconditions.checkNotNull(tickets, "tickets (List<String>) is a required field");
    this.tickets = tickets;
    Preconditions.checkNotNull(connectionId, "connectionId (String) is a required field");
    this.connectionId = connectionId;
    this.agent = agent;
    this.runAsUser = runAsUser;
    this.runAsPriority = runAsPriority;
  }

  public List<String> getTickets() {
    return tickets;
  }

  public String getConnectionId() {
    return connectionId;
  }

  /**
   * agent, runAsUser and runAsPriority may be null, and these getters turn null into
   * Optional.empty() instead of returning it.
   */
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

    private List<String> tickets;
    private String connectionId;
    private String agent;
    private String runAsUser;
    private Integer runAsPriority;

    public Builder() {
    }

    public Builder(SerenityNegotiateCredentials original) {
      this.tickets = original.getTickets();
      this.connectionId = original.getConnectionId();
      // orElse(null) turns an empty Optional back into null, so a copied Builder reproduces the
      // original's absent fields and build() gives an equal instance.
      this.agent = original.getAgent().orElse(null);
      this.runAsUser = original.getRunAsUser().orElse(null);
      this.runAsPriority = original.getRunAsPriority().orElse(null);
    }

    public Builder tickets(List<String> tickets) {
      this.tickets = tickets;
      return this;
    }

    public Builder connectionId(String connectionId) {
      this.connectionId = connectionId;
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

    public SerenityNegotiateCredentials build() {
      return new SerenityNegotiateCredentials(tickets, connectionId, agent, runAsUser, runAsPriority);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof SerenityNegotiateCredentials)) {
      return false;
    }

    SerenityNegotiateCredentials that = (SerenityNegotiateCredentials) o;
    return Objects.equal(this.tickets, that.tickets) && Objects.equal(this.connectionId, that.connectionId)
        && Objects.equal(this.agent, that.agent) && Objects.equal(this.runAsUser, that.runAsUser)
        && Objects.equal(this.runAsPriority, that.runAsPriority);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(tickets, connectionId, agent, runAsUser, runAsPriority);
  }

  @Override
  public String toString() {
    // Null optional fields are left out, so an instance with only tickets and connectionId set
    // prints just those two.
    return MoreObjects.toStringHelper(SerenityNegotiateCredentials.class)
        .add("tickets", tickets)
        .add("connectionId", connectionId)
        .add("agent", agent)
        .add("runAsUser", runAsUser)
        .add("runAsPriority", runAsPriority)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(SerenityNegotiateCredentials copy) {
    return new Builder(copy);
  }
}
