package com.meldavik.vms.rulesMatcher;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * One trigger of a rule: the situation that fires it and the sources it is limited to. Null
 * source refs mean any source, an empty set means none.
 */
public class SimpleTrigger {
  private final SimpleSituation situation;
  private final Set<SimpleRef> sourceRefs;

  public SimpleTrigger(SimpleSituation situation, Set<SimpleRef> sourceRefs) {
    this.situation = situation;
    this.sourceRefs = sourceRefs;
  }

  public Optional<SimpleSituation> getSituation() {
    return Optional.ofNullable(situation);
  }

  public Optional<Set<SimpleRef>> getSourceRefs() {
    return Optional.ofNullable(sourceRefs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(situation, sourceRefs);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    SimpleTrigger other = (SimpleTrigger) obj;
    return Objects.equals(situation, other.situation) && Objects.equals(sourceRefs, other.sourceRefs);
  }

  @Override
  public String toString() {
    return "SimpleTrigger [situation=" + situation + ", sourceRefs=" + sourceRefs + "]";
  }
}
