package com.meldavik.vms.rulesMatcher.drools;

import java.util.Objects;

/**
 * The text of a boolean constraint on RuleEngineEvent, placed as is inside the pattern of a DRL
 * rule. Built by DroolsRuleExpressionBuilder, which refuses an empty one.
 */
public class DroolsRuleExpression {
    private final String expression;

    public DroolsRuleExpression(final String expression) {
        this.expression = expression;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expression);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DroolsRuleExpression) {
            return Objects.equals(expression, ((DroolsRuleExpression) obj).expression);
        }
        return false;
    }

    @Override
    public String toString() {
        return expression;
    }
}
