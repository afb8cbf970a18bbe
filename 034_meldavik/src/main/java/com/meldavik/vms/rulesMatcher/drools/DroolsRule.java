package com.meldavik.vms.rulesMatcher.drools;

import com.meldavik.vms.rulesMatcher.RuleEngineEvent;
import com.meldavik.vms.rulesMatcher.RuleEngineRule;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Drools rule that, when the event matches the expression, tags the event with this rule's id.
 * Equality and hashing use both id and expression.
 */
public class DroolsRule implements RuleEngineRule {
    private static final Logger LOG = LoggerFactory.getLogger(DroolsRule.class);

    /**
     * The id of this rule.
     */
    private final String id;

    /**
     * A boolean expression of Java that should be evaluated to true for this rule to be
     * valid.
     */
    private final DroolsRuleExpression expression;

    /**
     * Instantiates a new rule with an entity
     * @param id An id for the rule
     * @param expression a boolean expression of Java that should be evaluated to true for this rule to be valid
     */
    public DroolsRule(final String id, final DroolsRuleExpression expression){
        this.id = id;
        this.expression = expression;
    }

    @Override
    public String getId(){
        return this.id;
    }

    /**
     * A boolean expression of Java that should be evaluated to true for this rule to be valid.
     * The java expression available is based on simple expressions on java.
     * @return The expression
     */
    public DroolsRuleExpression getExpression(){
        return expression;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((expression == null) ? 0 : expression.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof DroolsRule) {
            final DroolsRule that = (DroolsRule)obj;
            return Objects.equals(this.id, that.id) && Objects.equals(this.expression, that.expression);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Renders as: rule "id" when $e : RuleEngineEvent(expr) then $e.addRuleId("id"); end. The
        // id is escaped because it is placed inside a DRL string literal.
        sb.append("rule ")
        .append('"').append(escape(id)).append('"')
        .append( " when $e : ")
        .append( RuleEngineEvent.class.getSimpleName())
        .append('(')
        .append(expression)
        .append(") then $e.")
        .append("addRuleId")
        .append('(').append('"')
        .append(escape(id))
        .append("\");")
        .append(" end");
        final String rule = sb.toString();
        LOG.debug("Drools rule: [{}]", rule);
        return rule;
    }

    private String escape(String ruleId) {
        // A null id throws a NullPointerException here, so toString needs a non-null id.
        return ruleId.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static{
        // Invokes a public method of the event class once with a dummy event so that it is loaded eagerly.
        final Map<String, Object> properties = new HashMap<>();
        // Runs once when this class loads, before any rule text is produced.
        final RuleEngineEvent event = new RuleEngineEvent("a", "a", "a", "a", properties, ZonedDateTime.now(), LocalDateTime.now());
        event.addRuleId("");
    }
}
