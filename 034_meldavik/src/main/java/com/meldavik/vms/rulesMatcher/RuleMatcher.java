package com.meldavik.vms.rulesMatcher;

/**
 * Matches an event against the current rules, recording the id of every matching rule on the
 * event itself (RuleEngineEvent.addRuleId).
 */
public interface RuleMatcher {

  void match(RuleEngineEvent event);

}
