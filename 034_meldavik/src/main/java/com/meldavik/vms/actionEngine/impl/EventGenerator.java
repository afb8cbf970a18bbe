/*
 * Turns rule lifecycle statuses into events and sends them through the run's actions helper. Each
 * sendEvent overload funnels into the five-argument form, which picks property values by status
 * and zips them with the key names from RuleStatus in buildPropertiesMap. The resulting event is
 * stamped with the current time, the status's situation type and the source device id. Only
 * IncompleteActionException from sending is caught and logged here; other exceptions reach the
 * caller.
 */
package com.meldavik.vms.actionEngine.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.actionEngine.api.ActionContext;
import com.meldavik.vms.actionEngine.api.Rule;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.NewEvent;
import com.meldavik.vms.vmsActions.api.ActionsHelper;
import com.meldavik.vms.vmsActions.api.IncompleteActionException;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EventGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(EventGenerator.class);

    public void sendEvent(RuleStatus status, ActionsHelper actions, ActionContext actionContext, String thisDeviceId) {
        // Passes no error, so it suits start and success; a SCRIPT_FAILURE sent through this
        // overload throws NullPointerException at errorForFailure.toString().
        sendEvent(status, actions, actionContext, thisDeviceId, null);
    }

    public void sendEvent(RuleStatus status, ActionsHelper actions, ActionContext actionContext, String thisDeviceId, Throwable errorForFailure) {
        LOG.info("Rule status {}", status);
        Rule rule = actionContext.getRule();
        try {
            switch (status) {
                case SCRIPT_STARTED:
                case SCRIPT_SUCCESS: {
                    List<Object> propertyValues = ImmutableList.of(rule.getId(), rule.getName());
                    NewEvent newEvent = buildEventObject(status, propertyValues, thisDeviceId);
                    actions.sendEvent(newEvent);
                    break;
                }
                case SCRIPT_FAILURE: {
                    // ImmutableList.of rejects null elements, which is why the message goes
                    // through nullToEmpty; the rule id and name must also be non-null. The value 1
                    // fills the fault_code position. For an IllegalStateException("x"), fault_data
                    // becomes "java.lang.IllegalStateException: x" and fault_message becomes "x".
                    List<Object> propertyValues = ImmutableList.of(rule.getId(), rule.getName(), 1, errorForFailure.toString(), Strings.nullToEmpty(errorForFailure.getMessage()));
                    NewEvent newEvent = buildEventObject(status, propertyValues, thisDeviceId);
                    actions.sendEvent(newEvent);
                    break;
                }
                default:
                    break;
            }
        } catch (IncompleteActionException e) {
            LOG.warn("Unable to send script status event, rule [{}], status [{}]", rule, status, e);
        }
    }

    private NewEvent buildEventObject(RuleStatus status, List<Object> propertyValues, String sourceID) {
        NewEvent.Builder newEventBuilder = NewEvent.builder()
                .time(DateTime.now())
                .situationType(status.getType())
                .sourceDeviceId(sourceID);

        ImmutableMap<String, Object> propertyMap = buildPropertiesMap(status, propertyValues);

        if(!propertyMap.isEmpty()) {
            newEventBuilder.properties(propertyMap);
        }

        return newEventBuilder.build();
    }

    /**
     * Pairs keys and values by position: two keys for start and success, five for failure. The
     * value list must therefore hold at least as many entries as there are keys, or get throws
     * IndexOutOfBoundsException. For a failure of rule id 7 named "door", the map is rule_id=7,
     * rule_name=door, fault_code=1, plus the two fault strings.
     */
    private ImmutableMap<String, Object> buildPropertiesMap(RuleStatus ruleStatus, List<Object> propertyValues ) {
        List<String> propertyKeys = new ArrayList<>();
        propertyKeys.add(ruleStatus.getRuleId());
        propertyKeys.add(ruleStatus.getRuleName());

        if (ruleStatus == RuleStatus.SCRIPT_FAILURE) {
            propertyKeys.add(ruleStatus.getFaultCode());
            propertyKeys.add(ruleStatus.getFaultData());
            propertyKeys.add(ruleStatus.getFaultMessage());
        }

        ImmutableMap.Builder<String, Object> propertiesMapBuilder = ImmutableMap.builder();

        if (propertyKeys != null && !propertyValues.isEmpty()) {
            int propertyValueIndex = 0;
            for (String propertyKey : propertyKeys) {
                String propertyName = propertyKey;
                Object propertyValue = propertyValues.get(propertyValueIndex);
                propertiesMapBuilder.put(propertyName, propertyValue);
                propertyValueIndex++;
            }
        }

        return propertiesMapBuilder.build();

    }

    /**
     * Entry point for Action's failure path; it takes the helper, context and device id from the
     * task.
     */
    public void sendEvent(RuleStatus status, Action task, Throwable throwable) {
        ActionsHelper actions = task.getActions();
        ActionContext actionContext = task.getActionContext();
        String sourceDeviceId = task.getThisDeviceId();
        this.sendEvent(status, actions, actionContext, sourceDeviceId, throwable);
    }


}
