package com.meldavik.vms.rulesMatcher;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A rule as the matcher sees it. A null time table set means the rule is always active, while an
 * empty set means it is never active; a null trigger set means the rule has no triggers.
 */
public class SimpleRule implements RuleEngineRule {
  private final String id;
  private final boolean enabled;
  private final Set<SimpleTimeTable> timeTables;
  private final Set<SimpleTrigger> triggers;

  public SimpleRule(String id, boolean enabled, Set<SimpleTimeTable> timeTables,
      Set<SimpleTrigger> triggers) {
    this.id = id;
    this.enabled = enabled;
    this.timeTables = timeTables;
    this.triggers = triggers;
  }

  @Override
  public String getId() {
    return id;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Optional<Set<SimpleTimeTable>> getTimeTables() {
    return Optional.ofNullable(timeTables);
  }

  public Optional<Set<SimpleTrigger>> getTriggers() {
    return Optional.ofNullable(triggers);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, enabled, timeTables, triggers);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    SimpleRule other = (SimpleRule) obj;
    return enabled == other.enabled && Objects.equals(id, other.id)
        && Objects.equals(timeTables, other.timeTables)
        && Objects.equals(triggers, other.triggers);
  }

  @Override
  public String toString() {
    return "SimpleRule [id=" + id + ", enabled=" + enabled + ", timeTables=" + timeTables
        + ", triggers=" + triggers + "]";
  }
}
