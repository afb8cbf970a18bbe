/*
 * Mutable outcome of one RuleEngine matching pass, filled in by setters. Until they run, success
 * is false, the matched id set is empty and there is no exception.
 */
package com.meldavik.vms.rulesMatcher;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class RuleMatchingResult {
  private Exception exception;
  private boolean success;
  private Set<String> matchedRuleIds = new HashSet<>();

  public Optional<Exception> getException() {
    return Optional.ofNullable(exception);
  }

  public boolean isSuccess() {
    return success;
  }

  public Set<String> getMatchedRuleIds() {
    return matchedRuleIds;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  /**
   * Replaces the set reference rather than copying it.
   */
  public void setMatchedRuleIds(Set<String> matchedRuleIds) {
    this.matchedRuleIds = matchedRuleIds;
  }



}
