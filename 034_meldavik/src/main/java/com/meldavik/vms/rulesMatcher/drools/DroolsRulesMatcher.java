/*
 * Runs each event through a new stateless session from the current rule set, setting that set's
 * globals on it before executing. apply() replaces the rule set with one built from the old set
 * plus a change set.
 */
package com.meldavik.vms.rulesMatcher.drools;

import com.meldavik.vms.inject.Component;
import com.meldavik.vms.rulesMatcher.RuleEngineEvent;
import com.meldavik.vms.rulesMatcher.RuleMatcher;

import java.util.Map;

import javax.inject.Inject;

import org.kie.api.runtime.StatelessKieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DroolsRulesMatcher implements RuleMatcher {

    private static final Logger LOG = LoggerFactory.getLogger(DroolsRulesMatcher.class);

    private DroolsRuleSet ruleSet;

    @Inject
    public DroolsRulesMatcher(DroolsRuleSet ruleSet) {
        this.ruleSet = ruleSet;
    }

    @Override
    public void match(RuleEngineEvent event) {
        LOG.debug("Processing event in rules engine [{}]", event);
        // A new session per event means no facts carry between matches, so globals are set again
        // every time before execute.
        StatelessKieSession session = ruleSet.getContainer().newStatelessKieSession();
        for (Map.Entry<String, Object> variable : ruleSet.getGlobalVariables().entrySet()) {
            session.setGlobal(variable.getKey(), variable.getValue());
        }
        session.execute(event);
    }

    public void apply(DroolsRuleChangeSet changeSet) {
        // The new set is fully built before assignment; if its constructor throws, the old set
        // stays in use.
        ruleSet = new DroolsRuleSet(ruleSet, changeSet);
    }


}
