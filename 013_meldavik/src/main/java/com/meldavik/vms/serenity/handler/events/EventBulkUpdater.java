package com.meldavik.vms.serenity.handler.events;

import com.google.common.base.Stopwatch;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventdistribution.EventStateMachine;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.handler.aggregation.RemoteEventsHandler;
import com.meldavik.vms.serenity.types.EventAck;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.ThreadUtils;
import com.meldavik.vms.vxs.db.types.EventInfo;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a common mechanism for handling bulk event update requests,
 * regardless of where those requests originated.
 * This class ensures that only one bulk update operation can run at a time.
 * Each bulk update runs on a global cluster wide lock.
 *
 */
@Component
public class EventBulkUpdater {

    /**
     * Also used to recognise the worker thread by name, so the naming factory in start must keep
     * this exact name.
     */
    private static final String THREAD_NAME = "EventBulkUpdater";
    private static final String LOCK_KEY = "EventBulkUpdateLock";
    /**
     * A page shorter than this ends the loop; a full page triggers another read.
     */
    private static final int PAGE_SIZE = 555;

    private static final Logger LOG = LoggerFactory.getLogger(EventBulkUpdater.class);
    /**
     * Static, so the one-at-a-time guard spans every instance in the process.
     */
    private static final AtomicBoolean ackAllProcessing = new AtomicBoolean();

    private DataStore dataStore;
    private Cluster cluster;
    private ExecutorService updateExecutor;
    private ProductInformation productInformation;
    private RemoteEventsHandler remoteEventsHandler;
    private EventStateMachine eventStateMachine;
    private Authorization auth;

    @Inject
    public EventBulkUpdater(DataStore dataStore, Cluster cluster,
                            ProductInformation productInformation,
                            RemoteEventsHandler remoteEventsHandler,
                            EventStateMachine eventStateMachine,
                            Authorization auth) {
        this.dataStore = dataStore;
        this.cluster = cluster;
        this.productInformation = productInformation;
        this.remoteEventsHandler = remoteEventsHandler;
        this.eventStateMachine = eventStateMachine;
        this.auth = auth;
    }

    @Activate
    public void start() {
        updateExecutor = Executors.newSingleThreadExecutor(ThreadUtils.newNamingThreadFactory(THREAD_NAME));
    }

    @Deactivate
    public void stop() {
        updateExecutor.shutdown();
    }

    /**
     * <p>
     * Bulk updates events on this server.
     * </p>
     * <p>Bulk update operations are performed in up to PAGE_SIZE increments.
     * The initial operation will wait up to 5 seconds before moving the update
     * operation off of the calling thread. Once the operation is moved to the
     * update thread, then all operations are run asynchronously.
     * </p>
     * @param filter The filter operation to use to select the events to update
     * @param op An operation to perform on each event
     * @param afterCompletion A runnable that is executed after all operations are completed.
     * @return true if the updates were executed, false if it is pending.
     */
    public boolean bulkUpdate(Operation<EventInfo> filter, Consumer<EventInfo> op, RunnableWithCatch afterCompletion) {
        // Recursive check
        if (isThisTheUpdateThread()) {
            // Runs inline because submitting to the single worker from itself and waiting would
            // deadlock.
            LOG.trace("Recursive bulk update {}", filter);
            try {
                doBulkUpdate(filter, op);
                afterCompletion.run();
            } catch (InterruptedException e) {
                LOG.warn("Interrupted while performing bulk update");
                Thread.currentThread().interrupt();
            }

            LOG.trace("Recursive bulk update {} completed", filter);
            return true;
        }

        LOG.debug("Kicking off async bulk update {}", filter);
        Object authorizationContext = auth.getAuthorizationContext();
        // The auth context is captured on the caller's thread, since the worker would otherwise
        // run without it.
        Future<?> future = updateExecutor.submit((RunnableWithCatch) () -> {
            // needed to ensure that new threads have the current auth context
            try (Resource lock = cluster.tryLock(LOCK_KEY, 10, TimeUnit.DAYS);
                 Resource runas = auth.runAs(authorizationContext)
            ) {
                LOG.trace("Async bulk update {} running", filter);
                doBulkUpdate(filter, op);
                afterCompletion.run();

                LOG.trace("Async bulk update {} finished", filter);
            }
        });

        // Returns false after 5 s while the task keeps running in the background.
        return tryWaitingForCompletion(future);
    }

    private boolean isThisTheUpdateThread() {
        // Any thread that happens to carry this name is treated as the update thread.
        return Thread.currentThread().getName().equals(THREAD_NAME);
    }

    private void doBulkUpdate(Operation<EventInfo> filter, Consumer<EventInfo> op)
            throws InterruptedException{
        // The filter is re-run each page, so op must change events so they stop matching or the
        // same page is read again forever.
        Query<EventInfo> q = Query.and(filter).limit(PAGE_SIZE);
        List<EventInfo> events;

        do {
            Stopwatch sw = Stopwatch.createStarted();
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                events = dataStore.readAll(EventInfo.class, q);
                events.forEach(op);
                tx.commit();
            }
            // force a cooldown to help prevent starvation of other db connections
            Thread.sleep(sw.elapsed(TimeUnit.MILLISECONDS));
        } while (events.size() == PAGE_SIZE);
    }

    private boolean tryWaitingForCompletion(Future<?> future) {
        try {
            future.get(5, TimeUnit.SECONDS);
            return true;
        } catch (ExecutionException e) {
            LOG.warn("Caught exception:", e);
            // The cause is only logged; the caller sees a generic failure.
            throw new WebApplicationException("Failed to bulk update events");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and reports the update as still pending.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            // Not complete yet so inform the UI that is processing
        }

        return false;
    }

    public boolean ackAllEvents(EventAck ack, String ackUpn,
                                Optional<String> ackClientId, Optional<String> ackClientName,
                                Query<EventInfo> query) {
        // A second request while one is running is refused with false rather than queued.
        if (ackAllProcessing.getAndSet(true)) {
            // Already processing, delay it
            return false;
        }

        Future<?> future = updateExecutor.submit((RunnableWithCatch) () ->
                ackAllAsync(ack, ackUpn, ackClientId, ackClientName, query));

        return tryWaitingForCompletion(future);
    }

    private void ackAllAsync(EventAck ack, String ackUpn,
                             Optional<String> ackClientId, Optional<String> ackClientName,
                             Query<EventInfo> query) {
        try (Resource lock = cluster.tryLock(LOCK_KEY, 1, TimeUnit.DAYS)) {
            // Ack all on local server
            eventStateMachine.ackAllEvents(ack, ackUpn, ackClientId, ackClientName, query);

            // Ack all on aggregated servers
            if (productInformation.getProductType() == ProductInformation.ProductType.VXCORE) {
                // Only a VXCORE forwards the acknowledgement to aggregated servers.
                remoteEventsHandler.ackAllEvents(ack, ackUpn, query);
            }
        } finally {
            // Still need to reset this in case some sort of exception occurred
            ackAllProcessing.set(false);
        }
    }
}
