/*
 * Passes initial, non-aggregated events on to the scheduled recording manager when scheduling may
 * care about them. A cached set of trigger event names, reloaded by a signal thread whenever a
 * schedule trigger row is inserted, updated or removed and also once a minute, gives notify a
 * cheap first check; the manager's caresAboutEvent is the second. Events that pass are handled on
 * a single worker thread inside a read-write transaction, one at a time in the order they were
 * submitted. start must run before notify, since it creates the executor, the refresh thread and
 * the database hook.
 */
package com.meldavik.vms.scheduling;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.domain.experts.events.EventSourceMatchingExpert;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.test.EnsureStableStateForTest;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ScheduledRecordingEventInjector implements SerenityEventNotifier {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduledRecordingEventInjector.class);

    private ScheduledRecordingManagerImpl scheduleManager;
    private ThreadPoolExecutor executor;
    private DataStore datastore;
    private DbHook<ScheduleTriggerInfo> triggerHook;
    private SignalThread triggerEventsCacheRefresh;

    /**
     * Replaced whole by each reload and never changed in place; volatile makes each new set
     * visible to threads calling notify. Until the first reload it is empty, so only
     * caresAboutEvent decides.
     */
    private volatile Set<String> activatingEvents = new HashSet<>();

    @Inject
    public ScheduledRecordingEventInjector(ScheduledRecordingManagerImpl scheduleManager, DataStore datastore) {
        this.scheduleManager = scheduleManager;
        this.datastore = datastore;
    }

    @Activate
    public void start() {
        // A pool of one thread means at most one event is handled at a time, in submission order.
        executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(1, new ThreadFactoryBuilder()
                .setNameFormat(ScheduledRecordingEventInjector.class.getSimpleName() + "-event-handler-thread-%d")
                .build());

        // A signal causes a reload after a 100 ms delay, and the thread also reloads every minute
        // without any signal.
        this.triggerEventsCacheRefresh = new SignalThread("triggerEventsCacheRefresh", this::reloadTriggerEventNameCache).withSignalDelay(100, TimeUnit.MILLISECONDS)
                .withRunInterval(1, TimeUnit.MINUTES);
        triggerEventsCacheRefresh.startAsync();

        // Every insert, update or removal of a schedule trigger row signals a reload, so the cache
        // follows the stored triggers.
        this.triggerHook = new DbHook<ScheduleTriggerInfo>() {
            @Override
            public void postInsert(ScheduleTriggerInfo entity) {
                triggerEventsCacheRefresh.signal();
            }

            @Override
            public void postUpdate(ScheduleTriggerInfo original, ScheduleTriggerInfo modified) {
                triggerEventsCacheRefresh.signal();
            }

            @Override
            public void postRemove(ScheduleTriggerInfo entity) {
                triggerEventsCacheRefresh.signal();
            }
        };
        datastore.registerDbHook(ScheduleTriggerInfo.class, triggerHook);
    }

    @Deactivate
    public void stop() {
        // shutdown lets events already queued on the executor finish but accepts no new ones.
        datastore.unregisterDbHook(ScheduleTriggerInfo.class, triggerHook);
        executor.shutdown();
        triggerEventsCacheRefresh.stopAsync();
    }

    @Override
    public void notify(EventInfo event) {
        // Aggregated events are dropped before any cache or manager lookup.
        if (event.isAggregated()) {
            LOG.debug("Not injecting aggregated event into scheduling: [{}] [{}] [{}]", event.getSituationType(), event.getEventProperties(), event.getEventTime());
            return;
        }

        // This implementation is in 2 stages:
        // 1. A cheap check against the in-memory cache of trigger events (and the scheduling manager)
        //    decides whether the event is interesting to scheduling at all.
        // 2. Interesting events are handed to a single-threaded executor, which runs the scheduling
        //    manager inside a read-write transaction.
        String situationType = event.getSituationType();
        if (event.isInitial() && (activatingEvents.contains(situationType) ||
                scheduleManager.caresAboutEvent(situationType))) {
            executor.execute((RunnableWithCatch) () -> {
                // If handling fails the exception is logged and commit is skipped; the worker
                // thread goes on to the next queued event.
                try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                    scheduleManager.handleEvent(EventSourceMatchingExpert.buildEventDescription(event), event.getEventTime());
                    tx.commit();
                } catch (Exception e) {
                    LOG.error("Failed to process event for scheduling: [{}]", event, e);
                }
            });
        } else {
            LOG.debug("Event [{}], [{}], [{}], [{}] filtered from consideration for recording",
                    event.getId(), event.getSituationType(), event.getEventProperties(), event.getEventTime());
        }
    }

    /**
     * Reads the ACTIVE_EVENT column of every trigger that has one into a new set; on failure the
     * previous set stays in use.
     */
    private void reloadTriggerEventNameCache() {
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            this.activatingEvents = new HashSet<>(datastore.selectAll(new SelectOperation(ScheduleTriggerInfo.Field.ACTIVE_EVENT,
                    String.class, SelectOperation.SelectOp.COLUMN), ScheduleTriggerInfo.Field.ACTIVE_EVENT.exists()));
        } catch (Exception e) {
            LOG.error("Failed to refresh activating events cache", e);
        }
    }

    @EnsureStableStateForTest
    public void awaitCacheReloadComplete() throws Exception {
        triggerEventsCacheRefresh.waitForCompletion(1, TimeUnit.HOURS);
        while (executor.getCompletedTaskCount() < executor.getTaskCount()) {
            SleepUtil.sleepForMillis(50);
        }
    }
}
