/*
 * Filters incoming events and forwards the ones that may start scheduled recordings to
 * ScheduledRecordingManagerImpl. Each forwarded event is handled on a single worker thread inside
 * a read-write transaction. A cached set of event names, taken from the active-event field of
 * schedule triggers, is reloaded through a SignalThread after any trigger insert, update or
 * remove, and on a periodic signal. notify accepts only non-aggregated initial events whose
 * situation type is in the cache or that the manager reports caring about.
 */
package com.meldavik.vms.scheduling;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.test.EnsureStableStateForTest;
import com.meldavik.vms.util.threading.PeriodicExecutor;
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

/**
 * Responsible for 1) Determining event trigger events for schedules 2) Injecting
 * these into schedule manager asynchronously
 */
@Component
public class ScheduledRecordingEventInjector implements SerenityEventNotifier {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduledRecordingEventInjector.class);

    private ScheduledRecordingManagerImpl scheduleManager;

    private ThreadPoolExecutor executor;

    private DataStore datastore;

    private DbHook<ScheduleTriggerInfo> triggerHook;

    private SignalThread triggerEventsCacheRefresh;

    /**
     * Volatile and replaced whole, never changed in place, so notify reads a complete set without
     * locking. Until the first reload it is empty, and only caresAboutEvent can let an event
     * through.
     */
    private volatile Set<String> activatingEvents = new HashSet<>();

    private PeriodicExecutor autoCacheReload;

    @Inject
    public ScheduledRecordingEventInjector(ScheduledRecordingManagerImpl scheduleManager, DataStore datastore) {
        this.scheduleManager = scheduleManager;
        this.datastore = datastore;
    }

    @Activate
    public void start() {
        // One thread runs accepted events in the order they pass the filter. The cast gives access
        // to the task counts used by awaitCacheReloadComplete.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1,
                new ThreadFactoryBuilder()
                        .setNameFormat(
                                ScheduledRecordingEventInjector.class.getSimpleName() + "-event-handler-thread-%d")
                        .build());
        triggerEventsCacheRefresh =
                new SignalThread("triggerEventsCacheRefresh", this::reloadTriggerEventNameCache)
                        .withSignalDelay(100, TimeUnit.MILLISECONDS);

        triggerEventsCacheRefresh.startAsync();

        // Every change to trigger rows signals a reload, whatever changed.
        triggerHook = new DbHook<ScheduleTriggerInfo>() {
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

        // Also signals periodically, so the cache is reloaded even when no hook fires.
        autoCacheReload = new PeriodicExecutor(1, 1, TimeUnit.MINUTES) {
            @Override
            protected void onInterval() throws Exception {
                LOG.debug("Reloading event injector event name caches");
                triggerEventsCacheRefresh.signal();
            }
        };
        autoCacheReload.startAsync();
    }

    @Deactivate
    public void stop() {
        // Stops the sources of new signals first. executor.shutdown still lets events already
        // queued finish.
        autoCacheReload.stopAsync();
        datastore.unregisterDbHook(ScheduleTriggerInfo.class, triggerHook);
        executor.shutdown();
        triggerEventsCacheRefresh.stopAsync();
    }

    /**
     * Consider this event for schedules that may need to start
     * recording on it
     */
    @Override
    public void notify(EventInfo event) {
        if (event.isAggregated()) {
            LOG.debug("Not injecting aggregated event into scheduling: [{}] [{}] [{}]",
                    event.getSituationType(), event.getEventProperties(), event.getEventTime());
            return;
        }

        String situationType = event.getSituationType();
        // A non-initial event is dropped even when its type is in the cache.
        if (!event.isInitial()
                || !(activatingEvents.contains(situationType) || scheduleManager.caresAboutEvent(situationType))) {

            LOG.debug("Event [{}], [{}], [{}], [{}] filtered from consideration for recording", event.getId(),
                    event.getSituationType(), event.getEventProperties(), event.getEventTime());

            return;
        }

        executor.execute((RunnableWithCatch) () -> {
            // The commit happens only after handleEvent returns. On an exception the transaction
            // closes uncommitted, and the error is logged without reaching the caller of notify.
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                scheduleManager.handleEvent(situationType, event.getSourceId(), event.getEventProperties(),
                        event.getEventTime());
                tx.commit();
            } catch (Exception e) {
                LOG.error("Failed to process event for scheduling: [{}]", event, e);
            }
        });
    }

    /**
     * Reloads the set of event names that activate schedule triggers.
     */
    private void reloadTriggerEventNameCache() {
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            // Selects the ACTIVE_EVENT column for rows where it exists, and the HashSet collapses
            // duplicate names. If the read fails, the previous set stays in place.
            activatingEvents = new HashSet<>(datastore.selectAll(
                    new SelectOperation(ScheduleTriggerInfo.Field.ACTIVE_EVENT, String.class,
                            SelectOperation.SelectOp.COLUMN),
                    ScheduleTriggerInfo.Field.ACTIVE_EVENT.exists()));
        } catch (Exception e) {
            LOG.error("Failed to refresh activating events cache", e);
        }
    }

    /**
     * Blocks until the cache reloading is complete, and all submitted tasks
     * have completed
     * 
     * @throws Exception
     */
    @EnsureStableStateForTest
    public void awaitCacheReloadComplete() throws Exception {
        // Waits up to an hour for the reload, then polls every 50 ms until the completed count
        // catches up with the submitted count.
        triggerEventsCacheRefresh.waitForCompletion(1, TimeUnit.HOURS);
        while (executor.getCompletedTaskCount() < executor.getTaskCount()) {
            SleepUtil.sleepForMillis(50);
        }
    }
}
