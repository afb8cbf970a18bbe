/*
 * A rule as known to the engine, identified by a string id.
 */
package com.meldavik.vms.rulesMatcher;

public interface RuleEngineRule {

  public String getId();

}
