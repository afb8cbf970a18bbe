package com.meldavik.vms.vmsActions.api;

import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Variables shared by all rule scripts of the action engine, bound as "vars": a value one script
 * stores (vars.lastDoor = "front", or vars["lastDoor"]) is seen by the scripts run after it, until
 * the program stops. Scripts run on several threads at once, hence the concurrent map; like it, the
 * store takes no null keys or values. One store serves the whole program.
 */
@Singleton
public class VariableStore extends ConcurrentHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

}
