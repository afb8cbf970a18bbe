/*
 * Turns an outside event into a RuleEngineEvent on the caller's thread, then on the executor
 * service runs the matcher and hands the event to the task executor. A Future reports the matched
 * ids and whether task execution succeeded. Subclasses supply the conversion and rule updates, and
 * they may swap the executor service.
 */
package com.meldavik.vms.rulesMatcher;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RuleEngine<EV, RM extends RuleMatcher> {
  private static final Logger LOG = LoggerFactory.getLogger(RuleEngine.class);
  private final RM ruleMatcher;
  private final RuleEngineEventTasksExecutor<RuleMatchingResult> taskExecutor;
  private ExecutorService exec;

  public RuleEngine(RM ruleMatcher, RuleEngineEventTasksExecutor<RuleMatchingResult> executor,
      ExecutorService executorService) {
    this.ruleMatcher = ruleMatcher;
    this.taskExecutor = executor;
    this.exec = executorService;
  }

  protected void setExecutorService(ExecutorService exec) {
    this.exec = exec;
  }

  protected ExecutorService getExecutorService() {
    return exec;
  }

  protected RM getRuleMatcher() {
    return ruleMatcher;
  }

  protected abstract RuleEngineEvent convert(EV ev);

  public abstract void apply(List<SimpleRule> newRules, List<String> deletedRules);

  public Future<RuleMatchingResult> submit(EV ev) {
    RuleEngineEvent event = convert(ev);
    // The executor service is read when each call is made, so a later setExecutorService affects
    // only events submitted after it.
    return getExecutorService().submit(() -> matchAndEnqueueRuleExecution(event));
  }

  private RuleMatchingResult matchAndEnqueueRuleExecution(RuleEngineEvent event) {
    RuleMatchingResult ruleMatchingResult = new RuleMatchingResult();
    // match is outside the try, so an exception it throws completes the Future exceptionally
    // instead of producing a failed result.
    ruleMatcher.match(event);
    ruleMatchingResult.setMatchedRuleIds(event.getRuleIds());
    LOG.debug("Event after matching {}", event);
    try {
      // The futures this call returns are discarded, so success only means that executeTasks
      // returned without throwing.
      taskExecutor.executeTasks(event);
      ruleMatchingResult.setSuccess(true);
    } catch (Exception ex) {
      LOG.warn("Could not process event [{}]. Event will not be processed further.", event, ex);
      ruleMatchingResult.setSuccess(false);
      ruleMatchingResult.setException(ex);
    }
    return ruleMatchingResult;
  }
}
