/*
 * Accumulates Drools constraint text in a buffer through chained calls that append fields,
 * operators, literals, parentheses and nested expressions. Nothing checks operator order or
 * balanced parentheses, so callers must append a valid sequence themselves. build() rejects an
 * empty buffer and wraps the text, and hasExpression lets callers decide whether a separator such
 * as || must come first.
 */
package com.meldavik.vms.rulesMatcher.drools;

import com.meldavik.vms.rulesMatcher.RuleEngineEventField;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DroolsRuleExpressionBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(DroolsRuleExpressionBuilder.class);

    private final StringBuffer sb;

    public DroolsRuleExpressionBuilder(){
        this.sb = new StringBuffer();
    }

    /**
     * Throws when nothing was appended, for example in a source-ref builder whose refs were all
     * disabled.
     */
    public DroolsRuleExpression build(){
        if(sb.length() == 0){
            throw new IllegalStateException("A drools rule boolean expression cannot be empty");
        }

        LOG.debug("Building drools rules [{}]", sb);
        return new DroolsRuleExpression(sb.toString());
    }

    public boolean hasExpression(){
        return sb.length() != 0;
    }

    public DroolsRuleExpressionBuilder expression(final String otherExpression){
        sb.append(otherExpression);
        return this;
    }

    public DroolsRuleExpressionBuilder contains(){
        sb.append(" contains ");
        return this;
    }

    public DroolsRuleExpressionBuilder openParen(){
        sb.append('(');
        return this;
    }

    public DroolsRuleExpressionBuilder closeParen(){
        sb.append(')');
        return this;
    }

    /**
     * The expression is appended through String.valueOf, so its toString must return the
     * constraint text.
     */
    public DroolsRuleExpressionBuilder expression(final DroolsRuleExpression expression){
        sb.append(expression);
        return this;
    }

    public DroolsRuleExpressionBuilder field(final RuleEngineEventField field){
        sb.append(field.toString());
        return this;
    }

    /**
     * A null sub-key is written unquoted as field[null]; any other key is quoted and escaped, for
     * example field["12345"].
     */
    public DroolsRuleExpressionBuilder mapField(final RuleEngineEventField field, final String subField){
        if(subField == null){
            sb.append(field.toString()).append("[").append("null").append("]");
        }else{
            sb.append(field.toString()).append("[\"").append(escapeLiteral(subField)).append("\"]");
        }
        return this;
    }

    public DroolsRuleExpressionBuilder field(final Object field){
        sb.append(field);
        return this;
    }

    private static String escapeLiteral(final String literal) {
        return literal.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Strings are quoted and escaped, collections are written as a bracketed list, and anything
     * else, null included, is appended through its string form. For example, a list of "a" and 3
     * gives ["a", 3], and an empty collection gives [].
     */
    public DroolsRuleExpressionBuilder literal(final Object o){
        if(o instanceof String){
            sb.append("\"").append(escapeLiteral(o.toString())).append("\"");

        }else if (o instanceof Collection){
            sb.append("[");

            for(final Object one: (Collection<?>)o){
                if(one instanceof String){
                    sb.append('"').append(escapeLiteral(one.toString())).append('"');
                    sb.append(", ");
                }else{
                    sb.append(one);
                    sb.append(", ");
                }
            }

            if(!((Collection<?>)o).isEmpty()){
                // Each element is followed by ", ", so the last two characters are removed to drop
                // the trailing separator; an empty collection has nothing to remove.
                sb.delete(sb.length() - 2, sb.length());
            }

            sb.append("]");
        }else{
            sb.append(o);
        }

        return this;
    }

    public DroolsRuleExpressionBuilder equalTo() {
        sb.append(" == ");
        return this;
    }

    public DroolsRuleExpressionBuilder notEqualTo() {
        sb.append(" != ");
        return this;
    }

    public DroolsRuleExpressionBuilder lessThan(){
        sb.append(" < ");
        return this;
    }

    public DroolsRuleExpressionBuilder lessThanEqualTo(){
        sb.append(" <= ");
        return this;
    }

    public DroolsRuleExpressionBuilder greaterThan(){
        sb.append(" > ");
        return this;
    }

    public DroolsRuleExpressionBuilder greaterThanEqualTo(){
        sb.append(" >= ");
        return this;
    }

    /**
     * No parentheses are added around the operands, and && binds tighter than ||, so callers wrap
     * mixed operands themselves, as the generator does.
     */
    public DroolsRuleExpressionBuilder and(){
        sb.append(" && ");
        return this;
    }

    public DroolsRuleExpressionBuilder or(){
        sb.append(" || ");
        return this;
    }
}
