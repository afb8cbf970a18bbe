/*
 * Turns a stored rule's triggers, source references and time tables into one boolean constraint
 * string for Drools, built through DroolsRuleExpressionBuilder. generateExpressionForRule is the
 * entry point. It filters triggers with getValidTriggers and builds one time clause with
 * forTimeTables, which hands weekly ranges to forTimeRanges. For each trigger it ANDs a
 * situation-type test with an OR of source-reference tests from createSourceRefsExpression. Source
 * references are dispatched by resource type to a device-id equality, a property-map equality, or
 * a call on a tag lookup object whose variable name the caller passes in. For time tables, time
 * ranges and source refs, null means no constraint, while an empty collection yields false.
 */
package com.meldavik.vms.rulesMatcher.drools;

import com.meldavik.vms.inject.Component;
import com.meldavik.vms.rulesMatcher.RuleEngineEventField;
import com.meldavik.vms.rulesMatcher.SimpleRef;
import com.meldavik.vms.rulesMatcher.SimpleResourceType;
import com.meldavik.vms.rulesMatcher.SimpleRule;
import com.meldavik.vms.rulesMatcher.SimpleSituation;
import com.meldavik.vms.rulesMatcher.SimpleTimeRange;
import com.meldavik.vms.rulesMatcher.SimpleTimeTable;
import com.meldavik.vms.rulesMatcher.SimpleTrigger;

import java.time.Instant;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DroolsExpressionGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(DroolsExpressionGenerator.class);
    /**
     * Reused as the literal text false wherever a clause must match nothing, such as an expired
     * time table or an empty set of ranges or refs.
     */
    private static final DroolsRuleExpression FALSE_EXPRESSION = new DroolsRuleExpressionBuilder()
            .literal(Boolean.FALSE)
            .build();
    /**
     * Reused as the literal text true wherever a clause must match everything, such as absent
     * source refs or a time table with no bounds.
     */
    private static final DroolsRuleExpression TRUE_EXPRESSION = new DroolsRuleExpressionBuilder()
            .literal(Boolean.TRUE)
            .build();
    /**
     * Written verbatim into tag clauses as the method called on the tag lookup variable, so it
     * must match a public method on the object registered under that variable.
     */
    private static final String IS_THIS_RESOURCE_IN_THIS_TAG_METHOD = "isThisResourceInThisTag";

    /**
     * A null situation yields false rather than an empty result. Otherwise literal() picks the
     * rendering by the type's runtime class: a String type such as Motion is quoted and escaped,
     * and any other object is written with its toString.
     */
    DroolsRuleExpression forSituationType(final SimpleSituation situation){
        if(situation == null){
            return FALSE_EXPRESSION;
        }

        final DroolsRuleExpressionBuilder expression = new DroolsRuleExpressionBuilder();
        expression.openParen();
        expression.field(RuleEngineEventField.situationType).equalTo().literal(situation.getType());
        expression.closeParen();

        return expression.build();
    }

    /**
     * Returns empty for null, meaning the rule has no time restriction, and false for an empty
     * set. Otherwise it ORs one parenthesised clause per table, for example ((t >= start && t <=
     * end && (ranges)) || (false)), where t is the event's epoch-seconds field.
     */
    Optional<DroolsRuleExpression> forTimeTables(final Set<SimpleTimeTable> timeTables){
        if(timeTables == null){
            return Optional.empty();
        }

        if(timeTables.isEmpty()){
            return Optional.of(FALSE_EXPRESSION);
        }

        final DroolsRuleExpressionBuilder timeTableExpression = new DroolsRuleExpressionBuilder();
        timeTableExpression.openParen();

        boolean expressionAddedPreviously = false;
        // Tables are visited in the set's iteration order, so the text order can differ between
        // runs while the OR'd result stays the same.
        for(final SimpleTimeTable timeTable: timeTables){
            if(expressionAddedPreviously){
                timeTableExpression.or();
            }

            //If the end date of this time table has already passed, use a false expression
            //instead of the other combinations in the time table
            final boolean endDateHasAlreadyPassed = timeTable.getEndActive().map(end -> end.isBefore(Instant.now())).orElse(false);
            // Instant.now() is read once, while the expression is generated, so this clause stays
            // false permanently. A table whose end has not yet passed gets the explicit end bound
            // below, so it also stops matching once that instant is reached.
            if(endDateHasAlreadyPassed){
                timeTableExpression.expression(FALSE_EXPRESSION);

            }else{
                // A table with no start, no end and no ranges has no restriction and is emitted
                // as true inside its parentheses.
                timeTableExpression.openParen();
                // Tracks whether a part has been written in this table's parentheses, so that &&
                // is placed only between parts and never first.
                boolean hasExpression = false;

                if(timeTable.getStartActive().isPresent()){
                    // Both bounds are inclusive and compared in whole epoch seconds; a start of
                    // 1000 seconds gives the field >= 1000, so an event at exactly that second
                    // matches.
                    timeTableExpression.field(RuleEngineEventField.eventTimeEpochSeconds).greaterThanEqualTo().literal(timeTable.getStartActive().get().getEpochSecond());
                    hasExpression = true;
                }

                if(timeTable.getEndActive().isPresent()){
                    if(hasExpression){
                        timeTableExpression.and();
                    }
                    timeTableExpression.field(RuleEngineEventField.eventTimeEpochSeconds).lessThanEqualTo().literal(timeTable.getEndActive().get().getEpochSecond());
                    hasExpression = true;
                }


                // An absent range set becomes null here, and forTimeRanges returns empty for it,
                // so no range clause is added. A present but empty set yields false, so the whole
                // table matches nothing.
                final Optional<DroolsRuleExpression> timeRangesExpression = forTimeRanges(timeTable.getTimeRanges().orElse(null));
                if(timeRangesExpression.isPresent()){
                    if(hasExpression){
                        timeTableExpression.and();
                    }
                    timeTableExpression.expression(timeRangesExpression.get());
                    hasExpression = true;
                }

                if(!hasExpression){
                    timeTableExpression.expression(TRUE_EXPRESSION);
                }

                timeTableExpression.closeParen();
            }

            // Set after every table, expired ones included, so each later table is preceded by ||.
            expressionAddedPreviously = true;
        }

        timeTableExpression.closeParen();

        return Optional.of(timeTableExpression.build());
    }

    /**
     * Each range becomes (dayOfWeek == d && minuteOfDay >= from && minuteOfDay <= to), and the
     * ranges are ORed. Null returns empty, meaning unrestricted, and an empty set returns false. A
     * range whose end falls before its start, other than 00:00, produces a clause that no minute
     * satisfies, because the range does not wrap past midnight.
     */
    private Optional<DroolsRuleExpression> forTimeRanges(final Set<SimpleTimeRange> timeRanges){
        if(timeRanges == null){
            return Optional.empty();
        }

        if(timeRanges.isEmpty()){
            return Optional.of(FALSE_EXPRESSION);
        }

        final DroolsRuleExpressionBuilder timeTableExpression = new DroolsRuleExpressionBuilder();
        timeTableExpression.openParen();

        boolean timeRangeAddedPreviously = false;
        for(final SimpleTimeRange oneTimeRange: timeRanges){
            if(timeRangeAddedPreviously){
                timeTableExpression.or();
            }

            timeTableExpression.openParen();
            timeTableExpression.field(RuleEngineEventField.dayOfWeek).equalTo().literal(oneTimeRange.getDay().getValue());
            timeTableExpression.and();

            // The minute of day counts from midnight, so 08:30 gives 8 * 60 + 30 = 510.
            final int from = oneTimeRange.getFrom().get(ChronoField.MINUTE_OF_DAY);
            timeTableExpression.field(RuleEngineEventField.minuteOfDay).greaterThanEqualTo().literal(from);
            timeTableExpression.and();

            int to = oneTimeRange.getTo().get(ChronoField.MINUTE_OF_DAY);
            // Because the end bound is inclusive, 00:00 is mapped to 1439 (23:59); a range of
            // 22:00 to 00:00 therefore covers minutes 1320 through 1439.
            if(to == 0){
                //an ending time of "00:00" means the end of the day
                to = (24 * 60) -1;
            }
            timeTableExpression.field(RuleEngineEventField.minuteOfDay).lessThanEqualTo().literal(to);

            timeTableExpression.closeParen();
            timeRangeAddedPreviously = true;
        }

        timeTableExpression.closeParen();

        return Optional.of(timeTableExpression.build());
    }

    /**
     * No null check here: a null id goes to literal()'s final branch and is written unquoted as
     * null, whereas a string id is quoted and escaped.
     */
    DroolsRuleExpression forDeviceSourceRef(final String deviceId){
        final DroolsRuleExpressionBuilder expression = new DroolsRuleExpressionBuilder();
        expression.openParen();
        expression.field(RuleEngineEventField.sourceDeviceId).equalTo().literal(deviceId);
        expression.closeParen();

        return expression.build();
    }

    /**
     * Looks up the event's property map under propertyId and compares the value there to refId.
     * Both strings are escaped, and if either is null the result is false.
     */
    DroolsRuleExpression forServiceSourceRef(final String refId, final String propertyId){
        if(refId == null || propertyId == null){
            return FALSE_EXPRESSION;
        }

        final DroolsRuleExpressionBuilder expression = new DroolsRuleExpressionBuilder();
        expression.openParen();
        expression.mapField(RuleEngineEventField.properties, propertyId).equalTo().literal(refId);
        expression.closeParen();

        return expression.build();
    }

    /**
     * An empty result means the rule should not exist in the engine; DroolsRuleEngine deletes the
     * rule's id in that case. This happens when the rule is disabled, has no triggers, has no
     * trigger left after getValidTriggers, or has an empty time-table set. Otherwise the result is
     * ((time clause)) && (((trigger 1)) || ((trigger 2))), and the time part is left out when the
     * rule has no time tables.
     */
    public Optional<DroolsRuleExpression> generateExpressionForRule(final SimpleRule ruleDbObject, final String tagOracleVariableName){
        if(!ruleDbObject.isEnabled()){
            return Optional.empty();
        }

        if(!ruleDbObject.getTriggers().isPresent() || ruleDbObject.getTriggers().get().isEmpty()){
            return Optional.empty();
        }

        final List<SimpleTrigger> triggersToConsider = getValidTriggers(ruleDbObject.getTriggers().get());
        if(triggersToConsider.isEmpty()){
            return Optional.empty();
        }

        final Set<SimpleTimeTable> timeTables = ruleDbObject.getTimeTables().orElse(null);
        if(timeTables != null && timeTables.isEmpty()) {
            // Short circuit to save time. The rule has an empty time table, so no need to check all the triggers and
            // other combinations
            return Optional.empty();
        }

        // At this point timeTables is either null, which gives no time clause, or non-empty; an
        // empty set was already turned into an empty result above, instead of a rule that could
        // never fire.
        final DroolsRuleExpression timeRangesExpression = forTimeTables(timeTables).orElse(null);

        DroolsRuleExpressionBuilder allTriggersExpression = new DroolsRuleExpressionBuilder();
        for(final SimpleTrigger ruleTriggerDb: triggersToConsider){
            final DroolsRuleExpressionBuilder oneTriggerExpression = new DroolsRuleExpressionBuilder();

            // get() cannot fail here because getValidTriggers kept only triggers that have a
            // situation.
            final SimpleSituation situation = ruleTriggerDb.getSituation().get();
            oneTriggerExpression.expression(forSituationType(situation));

            if(ruleTriggerDb.getSourceRefs().isPresent()){
                // Refs present at this point always contain at least one enabled entry, because
                // getValidTriggers dropped the other triggers. The builder inside
                // createSourceRefsExpression therefore receives at least one clause, and its
                // build() does not throw.
                final DroolsRuleExpression sourceRefsExpression = createSourceRefsExpression(
                        ruleDbObject,
                        ruleTriggerDb.getSourceRefs().orElse(null),
                        situation,
                        tagOracleVariableName)
                    .orElse(null);

                if(sourceRefsExpression != null){
                    oneTriggerExpression.and();
                    oneTriggerExpression.openParen().expression(sourceRefsExpression).closeParen();
                }
            }

            // || is written only between trigger clauses, so the first trigger gets no leading
            // operator.
            if(allTriggersExpression.hasExpression()){
                allTriggersExpression.or();
            }

            allTriggersExpression.openParen().expression(oneTriggerExpression.build()).closeParen();
        }

        DroolsRuleExpressionBuilder primaryExpression = new DroolsRuleExpressionBuilder();

        if(timeRangesExpression != null){
            // The trailing && is followed directly by the trigger block on the next line, so the
            // time clause and the triggers are ANDed.
            primaryExpression.openParen().expression(timeRangesExpression).closeParen().and();
        }

        primaryExpression.openParen().expression(allTriggersExpression.build()).closeParen();

        return Optional.of(primaryExpression.build());
    }

    /**
     * Null refs yield true, meaning any source matches, and an empty set yields false. Otherwise
     * the enabled refs are ORed, each in its own parentheses. If every ref is disabled, nothing is
     * appended and build() throws IllegalStateException; generateExpressionForRule avoids this
     * through getValidTriggers.
     */
    Optional<DroolsRuleExpression> createSourceRefsExpression(final SimpleRule ruleDbObject,
                                                              final Set<SimpleRef> resourceRefDbs,
                                                              final SimpleSituation situation,
                                                              final String tagOracleVariableName){
        if(resourceRefDbs == null) {
            return Optional.of(TRUE_EXPRESSION);
        }

        if(resourceRefDbs.isEmpty()) {
            return Optional.of(FALSE_EXPRESSION);
        }

        final DroolsRuleExpressionBuilder sourceRefsExpression = new DroolsRuleExpressionBuilder();

        for(final SimpleRef resourceRefDb: resourceRefDbs){
            if(!resourceRefDb.isEnabled()) {
                continue;
            }

            final SimpleResourceType resourceTypeEnum = resourceRefDb.getType();

            final DroolsRuleExpressionBuilder singleSourceRefExpression = new DroolsRuleExpressionBuilder();
            // Device refs compare the source device id. The five service-like types share one
            // property-map comparison keyed by the situation's property id. Tag refs become a call
            // on the tag lookup variable.
            switch (resourceTypeEnum){
                case Device:
                    singleSourceRefExpression.expression(forDeviceSourceRef(resourceRefDb.getId()));
                    break;

                case DataSource:
                case Monitor:
                case DataStorage:
                case AlarmInput:
                case RelayOutput:
                    singleSourceRefExpression.expression(handleServiceSourceRef(resourceRefDb.getId(), situation));
                    break;

                case Tag:
                    singleSourceRefExpression.expression(handleTagSourceRef(resourceRefDb, situation, tagOracleVariableName));
                    break;

                default:
                    LOG.warn("An unsupported source ref has been found while building rules - [{}] for rule id [{}]", resourceTypeEnum, ruleDbObject.getId());
                    // An unsupported type is logged and contributes the text false, so it can
                    // never make the OR true on its own.
                    singleSourceRefExpression.expression(Boolean.FALSE.toString());
                    break;
            }

            if(sourceRefsExpression.hasExpression()) {
                sourceRefsExpression.or();
            }

            sourceRefsExpression.openParen().expression(singleSourceRefExpression.build()).closeParen();
        }

        return Optional.of(sourceRefsExpression.build());
    }

    /**
     * Keeps, in set iteration order, the triggers that have a situation and whose refs are either
     * absent or include at least one enabled ref. An empty ref set has no enabled ref, so its
     * trigger is dropped.
     */
    List<SimpleTrigger> getValidTriggers(final Set<SimpleTrigger> triggers) {
        final List<SimpleTrigger> triggersToConsider = new ArrayList<>();
        for(final SimpleTrigger oneTrigger: triggers){
            if(oneTrigger.getSituation().isPresent()){
                final Set<SimpleRef> refs = oneTrigger.getSourceRefs().orElse(null);
                if(refs != null && !refs.stream().anyMatch(SimpleRef::isEnabled)) {
                    //skip if the source refs do not contain one enabled resource
                    continue;
                }

                triggersToConsider.add(oneTrigger);
            }
        }

        return triggersToConsider;
    }

    /**
     * Builds a call on the variable named by tagOracleVariableName, passing a resource type, the
     * event value that identifies the resource, and the tag id; only the quoted values are
     * escaped. The service form is used only when the situation has both a service property id and
     * a service type. Otherwise the device form is used and reads sourceDeviceId. The variable
     * name is inserted as written, so it must match the global that DroolsRuleEngine registers.
     */
    DroolsRuleExpression handleTagSourceRef(final SimpleRef tagRefDb,
                                            final SimpleSituation situation,
                                            final String tagOracleVariableName){
        final DroolsRuleExpressionBuilder expression = new DroolsRuleExpressionBuilder();
        expression.openParen();

        if(situation.getServicePropertyId().isPresent() && situation.getServiceType().isPresent()){
            final String servicePropertyId = situation.getServicePropertyId().get();
            //Expression without dollar sign like this
            //tagOracle.isThisResourceInThisTag("Monitor", properties["12345"], "tag-id")
            expression.expression(tagOracleVariableName
                    + '.'
                    + IS_THIS_RESOURCE_IN_THIS_TAG_METHOD
                    + "(\""
                    + escapeLiteral(situation.getServiceType().get().toString())
                    + "\", "
                    + RuleEngineEventField.properties.toString()
                    + "[\""
                    + escapeLiteral(servicePropertyId)
                    + "\"]"
                    + ", \""
                    + escapeLiteral(tagRefDb.getId())
                    + "\")");
        }else{
            //Expression without dollar sign like this
            //tagOracle.isThisResourceInThisTag("Device", sourceDeviceId, "tag-id")
            expression.expression(tagOracleVariableName
                    + '.'
                    + IS_THIS_RESOURCE_IN_THIS_TAG_METHOD
                    + "(\""
                    + SimpleResourceType.Device
                    + "\", "
                    + RuleEngineEventField.sourceDeviceId.toString()
                    + ", \""
                    + escapeLiteral(tagRefDb.getId())
                    + "\")");
        }

        expression.closeParen();
        return expression.build();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
     * not doubled again: a"b becomes a\"b, and a\b becomes a\\b. String.valueOf turns null into
     * the text null.
     */
    private static String escapeLiteral(final Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Only the situation's property id decides this case. Without one, no event property can be
     * compared, so the ref contributes false.
     */
    DroolsRuleExpression handleServiceSourceRef(final String resourceRefId, final SimpleSituation situation){
        final String servicePropertyId = situation.getServicePropertyId().orElse(null);

        if(servicePropertyId != null){
            //Expression like this
            //(properties["12345"] == "13579")
            return forServiceSourceRef(resourceRefId, servicePropertyId);
        }else{
            return FALSE_EXPRESSION;
        }
    }
}
