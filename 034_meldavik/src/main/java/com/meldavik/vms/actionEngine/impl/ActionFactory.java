/*
 * Builds Action tasks by combining the three collaborators injected once into the factory with the
 * per-execution values that ActionEngineImpl passes on each call.
 */
package com.meldavik.vms.actionEngine.impl;

import com.meldavik.vms.actionEngine.api.ActionContext;
import com.meldavik.vms.actionEngine.api.SendEventFaultCallback;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vmsActions.api.ActionsHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

@Component
public class ActionFactory {

    private final SendEventFaultCallback sendEventFaultCallback;
    private final EventGenerator eventHandler;
    private final ScriptRunner groovyScriptLoader;

    @Inject
    public ActionFactory(
            SendEventFaultCallback sendEventFaultCallback,
            EventGenerator eventHandler,
            ScriptRunner groovyScriptLoader
            ) {
        this.sendEventFaultCallback = sendEventFaultCallback;
        this.eventHandler = eventHandler;
        this.groovyScriptLoader = groovyScriptLoader;
    }
    
    /**
     * Arguments are passed in the order the Action constructor declares them. The device id and
     * execution id are both Strings, as are the header and include, so swapping either pair would
     * still compile but would mislabel events or scripts. Each call returns a new task, while the
     * collaborators and the executionIdToThread map are shared by all tasks.
     */
    Action createActionTask(String thisDeviceId,
                               Map<String, Object> shellBindings,
                               ActionsHelper actions,
                               String executionId,
                               ActionContext actionContext,
                               String groovyScriptHeader,
                               String groovyScriptInclude,
                               ConcurrentHashMap<String, Thread> executionIdToThread) {
        
        return new Action(sendEventFaultCallback,
                                  eventHandler,
                                  groovyScriptLoader,
                                  thisDeviceId,
                                  shellBindings,
                                  actions,
                                  executionId,
                                  actionContext,
                                  groovyScriptHeader,
                                  groovyScriptInclude,
                                  executionIdToThread);
    }
}
