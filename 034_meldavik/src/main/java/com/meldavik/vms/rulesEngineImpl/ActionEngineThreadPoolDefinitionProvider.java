/*
 * Returns a new action-engine thread pool definition, built from the fixed arguments 5, 200 and
 * 60, on every call to get.
 */
package com.meldavik.vms.rulesEngineImpl;

import com.google.inject.Provider;
import com.meldavik.vms.actionEngine.impl.ActionEngineThreadPoolDefinition;
import com.meldavik.vms.inject.Component;

@Component
public class ActionEngineThreadPoolDefinitionProvider implements Provider<ActionEngineThreadPoolDefinition> {

    @Override
    public ActionEngineThreadPoolDefinition get() {
        return new ActionEngineThreadPoolDefinition(5, 200, 60);
    }
}
