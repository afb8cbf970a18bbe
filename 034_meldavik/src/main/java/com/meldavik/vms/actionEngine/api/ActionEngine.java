package com.meldavik.vms.actionEngine.api;

import java.util.List;
import java.util.concurrent.Future;

public interface ActionEngine {

    /**
     * Returns a future; if the pool rejects the task, the future is already completed with a
     * failed result instead of throwing.
     */
    Future<ActionEngineResult> execute(ActionContext actionContext);
    
    /**
     * @return the list of actionIds currently being executed
     */
    List<String> getExecutionIds();
    
    /**
     * Attempts to kill an action.
     * 
     * @param actionId
     *            the Id of the action to be killed
     * @return true if the action was running, false otherwise
     */
    boolean killAction(String actionId);
    
    /**
     * Text of the Groovy header that is prepended to every rule script.
     */
    String getGroovyHeader();

}
