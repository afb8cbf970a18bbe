/*
 * Runs rule actions asynchronously on a bounded thread pool and lets a shell operator list or stop
 * running ones. For each call to execute, it builds an actions helper and a map of named bindings
 * from the action context, has the factory wrap them into a task under a fresh execution ID, and
 * submits that task. The map from execution ID to thread is shared with every created task and is
 * read by the listing and kill commands. A submission the pool rejects is answered with an already
 * completed, unsuccessful result and a system script failure event.
 */
package com.meldavik.vms.actionEngine.impl;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.meldavik.vms.actionEngine.api.ActionContext;
import com.meldavik.vms.actionEngine.api.ActionEngine;
import com.meldavik.vms.actionEngine.api.ActionEngineResult;
import com.meldavik.vms.actionEngine.api.Rule;
import com.meldavik.vms.actionEngine.api.SendEventFaultCallback;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.vmsActions.api.ActionsHelper;
import com.meldavik.vms.vmsActions.api.VariableStore;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.RuleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ActionEngineImpl implements ActionEngine {

    private static final Logger LOG = LoggerFactory.getLogger(ActionEngineImpl.class);

    private final AtomicLong executionId = new AtomicLong(0);
    private final VariableStore globalVars;
    private final ActionFactory actionTaskFactory;
    private final ExecutorService executor;
    private final ActionsHelperFactory actionsFactory;
    private final ConcurrentHashMap<String, Thread> executionIdToThread;
    private final EventGenerator eventHandler;
    private final SendEventFaultCallback sendEventFaultCallback;
    private final SerenityDetailsSupplier serenitySupplier;

    /**
     * The pool is created first, and the annotated shell commands of this instance are registered
     * last, once every field has been assigned.
     */
    @Inject
    public ActionEngineImpl(SerenityDetailsSupplier serenitySupplier, VariableStore globalVars,
            ActionFactory actionTaskFactory, ActionsHelperFactory actionsFactory, EventGenerator eventHandler,
            SendEventFaultCallback sendEventFaultCallback) {
        LOG.info("Initializing the Action Engine");
        executor = createThreadPool();
        this.actionTaskFactory = actionTaskFactory;
        this.actionsFactory = actionsFactory;
        this.globalVars = globalVars;
        this.serenitySupplier = serenitySupplier;
        this.eventHandler = eventHandler;
        this.sendEventFaultCallback = sendEventFaultCallback;
        executionIdToThread = new ConcurrentHashMap<>();
        CommandHandlerUtil.registerHandlers(this);
    }

    /**
     * Create and submit a task to the executor
     *
     * @param {ActionContext} actionContext
     * @return Future holding the result of the execution; an already completed, unsuccessful result if the
     *         task was rejected
     */
    @Override
    public Future<ActionEngineResult> execute(ActionContext actionContext) {
        ActionEngineResult actionEngineResult = new ActionEngineResult();
        // The ID comes from a counter shared across all rules, so it is unique per engine instance
        // even when two rules have the same name.
        final String executionId = generateUniqueId(actionContext.getRule());
        LOG.debug("Creating task to execute action {}. Execution ID = {}", actionContext.getRule().getId(),
                executionId);
        ActionsHelper actions = createActionsHelper(actionContext);
        Map<String, Object> shellBindings = createShellBindings(actionContext, actions);
        // The ID-to-thread map is handed to the task so that running executions can be found by
        // the listing and kill commands.
        Action actionEngineTask = actionTaskFactory
                .createActionTask(shellBindings, actions, executionId, actionContext, executionIdToThread);
        try {
            LOG.debug("Submitting task to threadpool");
            return executor.submit(actionEngineTask);
        } catch (RejectedExecutionException e) {
            // Rejection happens when the pool is shut down, or when its queue and its maximum
            // thread count are both full.
            actionEngineResult.setSuccess(false);
            actionEngineResult.setException(e);
            LOG.warn("Could not complete executing an action", e);

            try {
                eventHandler.sendEvent(InternalSituationTypeEnum.SYSTEM_SCRIPT_FAILURE, actions, actionContext,
                        serenitySupplier.getSourceDeviceIdForEvents(), e);
            } catch (Exception ex) {
                // If sending the failure event itself throws, that exception replaces the
                // rejection exception in the result, and the result still reports failure.
                sendEventFaultCallback.sendEventFault(ex);
                actionEngineResult.setException(ex);
                return CompletableFuture.completedFuture(actionEngineResult);
            }
            return CompletableFuture.completedFuture(actionEngineResult);
        }
    }

    private Map<String, Object> createShellBindings(ActionContext actionContext, ActionsHelper actions) {
        Map<String, Object> shellBindings = new HashMap<>();
        shellBindings.put("actions", actions);
        shellBindings.put("event", actionContext.getEvent());
        shellBindings.put("eventSourceUserName", actionContext.getRuleEngineEvent().getEvent().getSourceUserName());
        // The eventSource and ruleTriggerSourceFilter keys are only present when their optional
        // values exist, so script code cannot assume them.
        actionContext.getEventSourceService()
                .ifPresent(sourceRef -> shellBindings.put("eventSource", sourceRef));
        RuleUtil.getTriggerSourceRef(actionContext.getRuleTrigger())
                .ifPresent(sourceRef -> shellBindings.put("ruleTriggerSourceFilter", sourceRef));
        shellBindings.put("vars", globalVars);
        shellBindings.put("systemId", serenitySupplier.getSourceDeviceIdForEvents());
        // A rule without a name is exposed to scripts as "[Unnamed]".
        shellBindings.put("rule", new Rule(actionContext.getRule().getId(), actionContext.getRule().getName().orElse("[Unnamed]")));
        shellBindings.put("logger", LOG);
        return shellBindings;
    }

    private ActionsHelper createActionsHelper(ActionContext actionContext) {
        return actionsFactory.createSerenityActionsHelper(actionContext.getEvent());
    }

    /**
     * With a bounded queue, the executor runs tasks on one core thread and adds threads only once
     * the queue is full. With the defaults, tasks wait behind the first until 200 are queued,
     * threads then grow to 200, and the next task is rejected. Threads beyond the core one exit
     * after 60 idle seconds. Both sizes can be overridden through system properties.
     */
    private ThreadPoolExecutor createThreadPool() {
        int maxThreads = Integer.getInteger("action.executor.maxThreads", 200);
        return new ThreadPoolExecutor(1, maxThreads,
                60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue(Integer.getInteger("action.executor.queueSize", 200)));
    }

    private String generateUniqueId(RuleInfo rule) {
        // The rule name is preferred and the rule ID is the fallback. For example, the seventh
        // execution overall, for a rule named Door, gets "Rule[Door] Execution-7".
        return String.format("Rule[%s] Execution-%d", rule.getName().orElse(rule.getId()),
                executionId.incrementAndGet());
    }

    public void shutdown() {
        // Already submitted and queued tasks still run, but later submissions are rejected, which
        // makes execute return failed results.
        executor.shutdown();
    }

    @Command(name = "listRunningScripts")
    public void listRunningScripts(ShellPrintWriter shellWriter) {
        OutputTable table = OutputTable
                .builder().title("Running scripts")
                .shellPrintWriter(shellWriter)
                .column("ID")
                .build();

        // The IDs are a snapshot copy of the map's keys, so executions may start or finish while
        // the table prints.
        getExecutionIds().forEach(id -> {
            table.addRow(id);
        });
        table.print();
    }

    @Override
    public List<String> getExecutionIds() {
        return Lists.newArrayList(executionIdToThread.keySet());
    }

    @Override
    @Command(name = "killScript")
    public boolean killAction(String id) {
        // The method returns true only when a thread was registered for the ID. An unknown ID has
        // its entry removed and returns false, and any throwable is logged and also returns false.
        try {
            Thread t = executionIdToThread.get(id);
            if (t != null) {
                t.stop();
                executionIdToThread.remove(id);
                return true;
            } else {
                executionIdToThread.remove(id);
            }
        } catch (Throwable t) {
            LOG.warn("Attempt to kill thread [{}] failed", id, t);
        }
        return false;
    }
}
