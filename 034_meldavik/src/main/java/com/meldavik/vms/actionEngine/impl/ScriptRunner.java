/*
 * Compiles and runs one Groovy script per call, built from the header, include and rule text
 * joined by newlines, with the caller's map as its variables.
 */
package com.meldavik.vms.actionEngine.impl;

import com.google.inject.Inject;
import com.meldavik.vms.inject.Component;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ScriptRunner {
    
    private static final Logger LOG = LoggerFactory.getLogger(ScriptRunner.class);
    private final GroovyShell shell;

    @Inject
    public ScriptRunner(GroovyShell shell){
        this.shell = shell;
    }

    public void runScript(String scriptHeader, String scriptInclude, String scriptContents, Map<String, Object> shellBindings) {
        LOG.debug("loading script...");
        // Because the header and include come first, line numbers in compile and runtime errors
        // refer to the combined text, not the rule script alone.
        String script = new StringBuilder(scriptHeader)
                .append('\n')
                .append(scriptInclude)
                .append('\n')
                .append(scriptContents)
                .append('\n')
                .toString();
                
        Script scriptObject = shell.parse(script);
        // The Binding wraps the given map, so variables the script assigns land in the caller's
        // map; the same binding is also exposed to the script under the name binding.
        Binding binding = new Binding(shellBindings);
        scriptObject.setBinding(binding);
        scriptObject.setProperty("binding", binding);
        scriptObject.run();
    }

}
