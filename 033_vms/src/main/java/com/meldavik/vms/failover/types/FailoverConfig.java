package com.meldavik.vms.failover.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * The cluster credentials of a failover group, as a recorder of the group hands them to a
 * recorder joining it: the cluster name and its password.
 */
public class FailoverConfig {
  private final String name;

  private final String password;

  @JsonCreator
  public FailoverConfig(
      @JsonProperty(Field.NAME) String name,
      @JsonProperty(Field.PASSWORD) String password) {
    Preconditions.checkNotNull(name, "name (String) is a required field");
    this.name = name;
    Preconditions.checkNotNull(password, "password (String) is a required field");
    this.password = password;
  }

  @JsonProperty(Field.NAME)
  public String getName() {
    return name;
  }

  @JsonProperty(Field.PASSWORD)
  public String getPassword() {
    return password;
  }

  public static final class Field {
    public static final String NAME = "name";

    public static final String PASSWORD = "password";
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof FailoverConfig)) {
      return false;
    }
    FailoverConfig that = (FailoverConfig) other;
    return Objects.equal(this.name, that.name) && Objects.equal(this.password, that.password);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.name, this.password);
  }

  @Override
  public String toString() {
    // The password is left out.
    return MoreObjects.toStringHelper(FailoverConfig.class).add("name", this.name).toString();
  }
}
