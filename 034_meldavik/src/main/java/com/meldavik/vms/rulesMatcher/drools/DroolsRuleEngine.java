/*
 * Turns one batch of created, updated and deleted rules into a DroolsRuleChangeSet and passes it
 * to the rules matcher. A rule for which the generator returns an expression becomes a DroolsRule
 * keyed by the rule's id. A rule that yields nothing is queued for deletion instead, together with
 * the ids that were deleted explicitly. The tag lookup object is registered as a global variable
 * under the same name the generator writes into tag clauses.
 */
package com.meldavik.vms.rulesMatcher.drools;

import com.meldavik.vms.rulesMatcher.RuleEngine;
import com.meldavik.vms.rulesMatcher.RuleEngineEventTasksExecutor;
import com.meldavik.vms.rulesMatcher.SimpleRule;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DroolsRuleEngine<EV> extends RuleEngine<EV, DroolsRulesMatcher> {
    /**
     * One constant serves both as the variable name written into generated tag clauses and as the
     * key of the global registered in apply, which keeps the two equal.
     */
    public static final String TAG_ORACLE_VARIABLE_NAME = "tagOracle";

    private static final Logger LOG = LoggerFactory.getLogger(DroolsRuleEngine.class);

    private final DroolsExpressionGenerator droolsExpressionGenerator;
    private final TagOracle tagOracle;

    public DroolsRuleEngine(final DroolsRulesMatcher ruleMatcher,
                            final RuleEngineEventTasksExecutor executor,
                            final DroolsExpressionGenerator droolsExpressionGenerator,
                            final TagOracle tagOracle,
                            ExecutorService executorService) {
        super(ruleMatcher, executor, executorService);
        this.droolsExpressionGenerator = droolsExpressionGenerator;
        this.tagOracle = tagOracle;
    }

    @Override
    public void apply(List<SimpleRule> createdOrUpdatedRules, List<String> deletedRuleIds) {
        // Locking on the engine means each batch is built and passed to the matcher before another
        // apply call on this engine can start its own.
        synchronized (this) {
            final DroolsRuleChangeSet.Builder changeSetBuilder = new DroolsRuleChangeSet.Builder();
            for (final SimpleRule rule : createdOrUpdatedRules) {
                LOG.info("Creating expression for rule [{}]", rule);
                final DroolsRuleExpression expression = droolsExpressionGenerator
                        .generateExpressionForRule(rule, TAG_ORACLE_VARIABLE_NAME)
                        .orElse(null);
                LOG.info("Generated expression [{}]. If null, rule will be deleted", expression);
                if (expression != null) {
                    final DroolsRule mainDroolsRule = new DroolsRule(
                            rule.getId(),
                            expression
                    );

                    changeSetBuilder.addOrModify(mainDroolsRule);
                } else {
                    // A rule that is disabled, has no usable trigger or has an empty time-table
                    // set yields no expression, so any earlier version of it is removed.
                    changeSetBuilder.delete(rule.getId());
                }
            }

            // An id that appears in both lists ends up in both the add-or-modify set and the
            // delete set of the same change set.
            for (final String id : deletedRuleIds) {
                changeSetBuilder.delete(id);
            }

            // The global is registered on every apply, even when no rule in the batch refers to a
            // tag.
            changeSetBuilder.putGlobalVariable(TAG_ORACLE_VARIABLE_NAME, this.tagOracle);

            LOG.info("Attempting to build rule engine");

            final DroolsRuleChangeSet changeSet = changeSetBuilder.build();

            LOG.info("Using change set [{}]", changeSet);
            getRuleMatcher().apply(changeSet);
        }
    }
}
