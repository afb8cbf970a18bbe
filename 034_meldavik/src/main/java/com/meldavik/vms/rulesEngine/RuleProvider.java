/*
 * Looks up rules for a set of rule ids and returns them as a list.
 */
package com.meldavik.vms.rulesEngine;

import com.meldavik.vms.actionEngine.api.Rule;

import java.util.List;
import java.util.Set;

public interface RuleProvider {
    List<Rule> getRules(Set<String> ruleIds);
}
