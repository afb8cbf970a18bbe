/*
 * Schedules rule scripts on a bounded thread pool and lets shell commands inspect and stop them.
 * execute builds an actions helper from the context's credentials, a map of script variables and
 * an Action task from the factory, then submits the task. The shared execution map is filled and
 * emptied by the tasks themselves and read by getExecutionIds and killAction. The Groovy header is
 * loaded once from the classpath at construction, while the include text is fetched from its
 * supplier on every execute call.
 */
package com.meldavik.vms.actionEngine.impl;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;
import com.google.inject.Inject;
import com.meldavik.vms.actionEngine.api.ActionContext;
import com.meldavik.vms.actionEngine.api.ActionEngine;
import com.meldavik.vms.actionEngine.api.ActionEngineResult;
import com.meldavik.vms.actionEngine.api.Rule;
import com.meldavik.vms.actionEngine.api.SendEventFaultCallback;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.notification.api.EmailManager;
import com.meldavik.vms.notification.api.SmsManager;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.vmsActions.api.ActionsHelper;
import com.meldavik.vms.vmsActions.api.VariableStore;

import java.io.IOException;
import java.net.URL;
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
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ActionEngineImpl implements ActionEngine {

    private static final Logger LOG = LoggerFactory.getLogger(ActionEngineImpl.class);

    /**
     * Counter behind generateUniqueId; it is incremented before use, so the first id ends in 1.
     */
    private final AtomicLong executionId = new AtomicLong(0);
    private final VariableStore globalVars;
    private final String groovyScriptHeader;
    private final ActionFactory actionTaskFactory;
    private final ExecutorService executor;
    private final ActionsHelperFactory actionsFactory;
    /**
     * Maps execution id to running thread; it is handed to every Action, which adds itself on
     * start and removes itself when done.
     */
    private final ConcurrentHashMap<String, Thread> executionIdToThread;
    private final Supplier<String> groovyScriptInclude;
    private final EventGenerator eventHandler;
    private final SendEventFaultCallback sendEventFaultCallback;
    private final SerenityDetailsSupplier serenitySupplier;
    private final EmailManager emailManager;
    private final SmsManager smsManager;
    private final DataStore dataStore;

    @Inject
    public ActionEngineImpl(ActionEngineThreadPoolDefinition actionEngineThreadPoolDefinition,
            SerenityDetailsSupplier serenitySupplier,
            VariableStore globalVars,
            GroovyScriptIncludeSupplier groovyScriptInclude, 
            ActionFactory actionTaskFactory,
            ActionsHelperFactory actionsFactory,
            EventGenerator eventHandler,
            SendEventFaultCallback sendEventFaultCallback,
            EmailManager emailManager,
            SmsManager smsManager,
            DataStore dataStore) {
        
        LOG.info("Initializing the Action Engine");
        // Sized from the injected definition; see createThreadPool for when submissions are
        // rejected.
        executor = createThreadPool(actionEngineThreadPoolDefinition.coreSize, 
                                    actionEngineThreadPoolDefinition.maxSize, 
                                    actionEngineThreadPoolDefinition.keepAliveSeconds);
        this.actionTaskFactory = actionTaskFactory;
        this.actionsFactory = actionsFactory;
        this.globalVars = globalVars;
        this.serenitySupplier = serenitySupplier;
        // Reads the header resource during construction, so a missing or unreadable resource makes
        // engine creation fail.
        this.groovyScriptHeader = getGroovyHeader();
        this.groovyScriptInclude = groovyScriptInclude;
        this.eventHandler = eventHandler;
        this.sendEventFaultCallback = sendEventFaultCallback;
        this.emailManager = emailManager;
        this.smsManager = smsManager;
        this.dataStore = dataStore;

        this.executionIdToThread = new ConcurrentHashMap<>();
        // Called after every field is assigned, so the engine handed to the shell utility is fully
        // set up. The @Command methods below are named listRunningScripts and killScript.
        CommandHandlerUtil.registerHandlers(this);
    }
    
    @Override
    public Future<ActionEngineResult> execute(ActionContext actionContext) {
        ActionEngineResult actionEngineResult = new ActionEngineResult();
        // A rule named "door" gets "Rule[door] Execution-1" on this engine's first call; the
        // atomic counter keeps ids unique across concurrent callers.
        String executionId = generateUniqueId(actionContext.getRule());
        LOG.info("Creating task to execute action {}. Execution ID = {}", actionContext.getRule().getId(), executionId);
        ActionsHelper actions = createActionsHelper(actionContext);
        Map<String, Object> shellBindings = createShellBindings(actionContext, actions);
        // The device id from the supplier becomes the source of every status event the task sends,
        // and the include text is read fresh for this run.
        Action actionEngineTask = actionTaskFactory.createActionTask(serenitySupplier.getSourceDeviceIdForEvents(),
                                                                     shellBindings,
                                                                     actions,
                                                                     executionId,
                                                                     actionContext,
                                                                     groovyScriptHeader,
                                                                     groovyScriptInclude.get(),
                                                                     executionIdToThread);
        try {
            LOG.debug("Submitting task to threadpool");
            // The returned Future completes with the task's own result, which reports script
            // failure as success false rather than throwing.
            return executor.submit(actionEngineTask);
        } catch(RejectedExecutionException e) {
            actionEngineResult.setSuccess(false);
            actionEngineResult.setException(e);
            LOG.warn("Could not complete executing an action", e);
            
            try {
                // The failure event is sent from the calling thread, since no task ran.
                eventHandler.sendEvent(RuleStatus.SCRIPT_FAILURE, actions, actionContext, serenitySupplier.getSourceDeviceIdForEvents(), e);
            } catch (Exception ex) {
                sendEventFaultCallback.sendEventFault(ex);
                // When the failure event cannot be sent, the send exception replaces the rejection
                // exception in the result.
                actionEngineResult.setException(ex);
                return CompletableFuture.<ActionEngineResult> completedFuture(actionEngineResult);
            }
            
			return CompletableFuture.<ActionEngineResult> completedFuture(actionEngineResult);
        }
    }

    /**
     * Keys become variable names inside the Groovy script, so scripts refer to actions, event,
     * vars, systemId, rule and logger; renaming a key breaks any script that uses it.
     */
    private Map<String, Object> createShellBindings(ActionContext actionContext, ActionsHelper actions) {
        Map<String, Object> shellBindings = new HashMap<>();
        shellBindings.put("actions", actions);
        shellBindings.put("event", actionContext.getEvent());
        // The same VariableStore instance is bound for every execution.
        shellBindings.put("vars", globalVars);
        shellBindings.put("systemId", serenitySupplier.getSourceDeviceIdForEvents());
        shellBindings.put("rule", actionContext.getRule());
        shellBindings.put("logger", LOG);
        return shellBindings;
    }

    /**
     * Splits the optional credential pair into two possibly-null values. ActionContext requires
     * either the token or both username and password, so the helper cannot receive all three null.
     */
    private ActionsHelper createActionsHelper(ActionContext actionContext) {
        Pair<String, String> credentials = actionContext.getUsernameAndPassword().orElse(null);
        String username = null;
        String password = null;
        if (credentials != null) {
            username = credentials.getLeft();
            password = credentials.getRight();
        }
        ActionsHelper actions = actionsFactory.createSerenityActionsHelper(username, password, actionContext.getAuthToken().orElse(null),
            serenitySupplier, actionContext.getEvent(), dataStore, emailManager, smsManager);
        return actions;
    }

    /**
     * The queue is as long as the maximum pool size. With core 2 and max 4, the first 2 tasks
     * start threads, the next 4 wait in the queue, the following 2 start extra threads up to 4,
     * and a ninth concurrent submission is rejected with RejectedExecutionException. Idle threads
     * above the core size end after keepAliveSeconds.
     */
    private ThreadPoolExecutor createThreadPool(int corePoolSize, int maxPoolSize, int keepAliveSeconds) {
        return new ThreadPoolExecutor(corePoolSize,
                maxPoolSize,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(maxPoolSize));
    }

    private String generateUniqueId(Rule rule) {
        return String.format("Rule[%s] Execution-%d", rule.getName(), executionId.incrementAndGet());
    }
    
    /**
     * Stops accepting new tasks; tasks already submitted keep running and are not interrupted.
     */
    public void shutdown() {
        executor.shutdown();
    }
    
    @Command(name="listRunningScripts")
    public void listRunningScripts(ShellPrintWriter shellWriter) {
        OutputTable table = OutputTable.builder()
                .title("Running scripts")
                .shellPrintWriter(shellWriter)
                .column("ID")
                .build();
        // Prints the snapshot from getExecutionIds, so runs that start or end while it prints may
        // be missing or stale.
        this.getExecutionIds().forEach(id -> table.addRow(id));
        table.print();
    }

    @Override
    public List<String> getExecutionIds() {
        // Copies the keys into a new list, so callers get a snapshot that later map changes do not
        // affect.
        return Lists.newArrayList(executionIdToThread.keySet());
    }

    @Override
    @Command(name="killScript")
    public boolean killAction(String id){
        try{
            Thread t = executionIdToThread.get(id);
            if (t != null){
                t.stop();
                executionIdToThread.remove(id);
                return true;
            }else{
                executionIdToThread.remove(id);
                return false;
            }
        }catch(Throwable t){
            LOG.warn("Attempt to kill thread [{}] failed", id, t);
            return false;
        }
    }
    
    @Override
    public String getGroovyHeader() {
        // Guava looks the file up on the classpath and throws IllegalArgumentException when it is
        // absent; a read failure is rethrown unchecked.
        URL groovyHeaderUrl = Resources.getResource("com/meldavik/vms/actionEngine/impl/ActionsHelper.groovy");
        try {
            return Resources.toString(groovyHeaderUrl, Charsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
