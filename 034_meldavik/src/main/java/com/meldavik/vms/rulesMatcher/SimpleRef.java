package com.meldavik.vms.rulesMatcher;

import java.util.Objects;

/**
 * A reference to the resource a trigger is limited to; disabled refs are skipped when matching.
 */
public class SimpleRef {
  private final SimpleResourceType type;
  private final String id;
  private final boolean enabled;

  public SimpleRef(SimpleResourceType type, String id, boolean enabled) {
    this.type = type;
    this.id = id;
    this.enabled = enabled;
  }

  public SimpleResourceType getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, id, enabled);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    SimpleRef other = (SimpleRef) obj;
    return type == other.type && enabled == other.enabled && Objects.equals(id, other.id);
  }

  @Override
  public String toString() {
    return "SimpleRef [type=" + type + ", id=" + id + ", enabled=" + enabled + "]";
  }
}
