/*
 * Runs one rule's Groovy script on a pool thread and reports its lifecycle as events. call
 * registers the current thread in the shared execution map under the execution id, sends a started
 * event, runs the script through the script runner and then sends a success event. A finally block
 * removes the map entry whichever way the run ends. Script exceptions become a result object
 * rather than being thrown, and failures while sending events go to the fault callback instead of
 * stopping the run.
 */
package com.meldavik.vms.actionEngine.impl;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.meldavik.vms.actionEngine.api.ActionContext;
import com.meldavik.vms.actionEngine.api.ActionEngineResult;
import com.meldavik.vms.actionEngine.api.Rule;
import com.meldavik.vms.actionEngine.api.SendEventFaultCallback;
import com.meldavik.vms.vmsActions.api.ActionsHelper;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Action implements Callable<ActionEngineResult> {

    private static final Logger LOG = LoggerFactory.getLogger(Action.class);

    private final String executionId;
    private final EventGenerator eventHandler;
    private final ScriptRunner groovyScriptLoader;
    private final String groovyScriptHeader;
    private final String groovyScriptInclude;
    private final ActionsHelper actions;
    private final ActionContext actionContext;
    private final String thisDeviceId;
    private final Map<String, Object> shellBindings;
    /**
     * Shared with the engine, which reads it to list and kill runs; this class adds and removes
     * only its own entry.
     */
    private final ConcurrentHashMap<String, Thread> executionIdToThread;
    private final SendEventFaultCallback sendEventFaultCallback;
    
    @Inject
    Action(SendEventFaultCallback sendEventFaultCallback,
           EventGenerator eventHandler,
           ScriptRunner groovyScriptLoader,
            @Assisted("thisDeviceId") String thisDeviceId,
            @Assisted("shellBindings") Map<String, Object> shellBindings,
            @Assisted("actions") ActionsHelper actions, 
            @Assisted("executionId") String executionId, 
            @Assisted("actionContext") ActionContext actionContext,
            @Assisted("groovyScriptHeader") String groovyScriptHeader,
            @Assisted("groovyScriptInclude") String groovyScriptInclude,
            @Assisted("executionIdToThread") ConcurrentHashMap<String, Thread> executionIdToThread
    ) {
        this.actions = actions;
        this.thisDeviceId = thisDeviceId;
        this.executionId = executionId;
        this.actionContext = actionContext;
        this.eventHandler = eventHandler;
        this.groovyScriptLoader = groovyScriptLoader;
        this.groovyScriptHeader = groovyScriptHeader;
        this.groovyScriptInclude = groovyScriptInclude;
        this.shellBindings = shellBindings;
        this.executionIdToThread = executionIdToThread;
        this.sendEventFaultCallback = sendEventFaultCallback;
    }
    
    public String getExecutionID() {
        return executionId;
    }

    public Rule getRule() {
        return getActionContext().getRule();
    }

    public ActionsHelper getActions() {
        return actions;
    }
    
    @Override
    public ActionEngineResult call() throws Exception {
        ActionEngineResult actionEngineResult = new ActionEngineResult();
        try {
            // The pool thread takes the execution id as its name, e.g. "Rule[door] Execution-1".
            Thread.currentThread().setName(executionId);
            // Registered before any event or script work, so killAction can find the thread for
            // the whole run.
            executionIdToThread.put(executionId, Thread.currentThread());
            LOG.info("Started execution of action {}. Execution ID = {}", getRule().getId(), executionId);

            // A failure to send this event is absorbed by sendRuleEvent, so the script still runs.
            sendRuleEvent(RuleStatus.SCRIPT_STARTED);
            groovyScriptLoader.runScript(groovyScriptHeader, groovyScriptInclude, getRule().getScript(), shellBindings);
            sendRuleEvent(RuleStatus.SCRIPT_SUCCESS);

            
            LOG.debug("Completed execution of action {}. Execution ID = {}", getRule().getId(), executionId);
            actionEngineResult.setSuccess(true);
        } 
        catch (Exception e) {
            actionEngineResult.setSuccess(false);
            actionEngineResult.setException(e);
            LOG.warn("Failed Execution of Action {}. Execution ID = {}", getRule().getId(), executionId, e);
            
            try {
                // Uses the overload that takes the task itself and passes the caught exception
                // along as fault data.
                eventHandler.sendEvent(RuleStatus.SCRIPT_FAILURE, this, e);
            } catch (Exception ex) {
                sendEventFaultCallback.sendEventFault(ex);
            } finally {
                Thread.currentThread().interrupt();
            }

        } finally {
            // Runs on every exit path, so getExecutionIds stops listing the run once it ends.
            executionIdToThread.remove(executionId);
        }
        return actionEngineResult;
    }
    
    /**
     * Wraps event sending so that a failed send goes to the fault callback instead of aborting the
     * action.
     */
    private void sendRuleEvent(RuleStatus ruleStatus) {
        try {
            eventHandler.sendEvent(ruleStatus, actions, actionContext, thisDeviceId);
        } catch (Exception e) {
            sendEventFaultCallback.sendEventFault(e);
        }
    }

    @Override
    public String toString() {
        return executionId;
    }

    public ActionContext getActionContext() {
        return actionContext;
    }


    public String getThisDeviceId() {
        return thisDeviceId;
    }
}
