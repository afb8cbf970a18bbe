/*
 * Supplies the Groovy script include text for the action engine; this implementation always
 * returns an empty string.
 */
package com.meldavik.vms.rulesEngineImpl;

import com.meldavik.vms.actionEngine.impl.GroovyScriptIncludeSupplier;
import com.meldavik.vms.inject.Component;

@Component
public class AppGroovyScriptIncludeSupplier implements GroovyScriptIncludeSupplier {

    @Override
    public String get() {
        return "";
    }

}
