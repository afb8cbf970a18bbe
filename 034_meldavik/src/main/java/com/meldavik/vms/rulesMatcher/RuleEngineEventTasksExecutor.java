/*
 * Runs the tasks of an event and returns one future per task.
 */
package com.meldavik.vms.rulesMatcher;

import java.util.List;
import java.util.concurrent.Future;

public interface RuleEngineEventTasksExecutor<R> {

  List<Future<R>> executeTasks(RuleEngineEvent event);

}
