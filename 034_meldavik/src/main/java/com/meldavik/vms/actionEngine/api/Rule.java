package com.meldavik.vms.actionEngine.api;

import com.google.common.base.MoreObjects;

/**
 * The rule an action runs for: its id, the name shown in execution ids and status events, and the
 * Groovy script that is the action. Scripts see it under the binding "rule".
 */
public class Rule {

    private final String id;
    private final String name;
    private final String script;

    public Rule(String id, String name, String script) {
        this.id = id;
        this.name = name;
        this.script = script;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScript() {
        return script;
    }

    @Override
    public String toString() {
        // The script is left out: it can be long and may hold credentials.
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).toString();
    }
}
