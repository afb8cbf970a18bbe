/*
 * Keeps one periodic sync task per analytic server device, run by a cluster PeriodicTaskManager
 * once a minute on its own daemon thread pool. On activation it reads the existing analytic
 * servers, builds and starts the manager, registers a database hook and then queues those devices.
 * After that, the hook adds or removes tasks as devices are inserted, deleted or undeleted. Each
 * run hands the device's SyncTaskData to AnalyticServerSynchronizer and stores any state it
 * returns.
 */
package com.meldavik.vms.server.manager.analyticserver;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AnalyticServerSynchronizersManager implements PeriodicTaskManager.Processor<String, SyncTaskData> {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticServerSynchronizersManager.class);

    private DataStore datastore;
    private Cluster cluster;

    private AnalyticServerSynchronizer synchronizer;

    private PeriodicTaskManager<String, SyncTaskData> manager;

    private ScheduledExecutorService executorService;

    /**
     * Aggregated analytic servers are skipped on insert and on a DELETED change, but postRemove
     * does not check the aggregated flag.
     */
    private DbHook<DeviceInfo> deviceHook = new DbHook<DeviceInfo>() {

        @Override
        public void postInsert(DeviceInfo entity) {
            if (entity.getType() == DeviceTypeEnum.ANALYTIC_SERVER && !entity.isAggregated()) {
                addSynchronizer(entity.getId());
            }
        }

        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            // Only a change to the DELETED field matters here. A soft delete is handled as a
            // removal and an undelete as a fresh insert, while edits to other fields leave the
            // task untouched.
            if (modified.hasModifiedFields(DeviceInfo.Field.DELETED)) {
                if (!modified.isAggregated()) {
                    if (modified.isDeleted()) {
                        postRemove(modified);
                    } else {
                        postInsert(modified);
                    }
                }
            }
        }

        @Override
        public void postRemove(DeviceInfo entity) {
            if (entity.getType() == DeviceTypeEnum.ANALYTIC_SERVER) {
                manager.removeItem(entity.getId());
            }
        }
    };

    @Inject
    public AnalyticServerSynchronizersManager(DataStore datastore, Cluster cluster, AnalyticServerSynchronizer synchronizer) {
        this.datastore = datastore;
        this.cluster = cluster;
        this.synchronizer = synchronizer;
    }

    @Activate
    public void start() {
        Set<String> ids = new HashSet<>();
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            // Selects analytic servers with no SYSTEM field inside a read-only block, which is
            // closed before any scheduling starts.
            List<DeviceInfo> devices = datastore.readAll(DeviceInfo.class, new AndExpression(new Operation[]{DeviceInfo.Field.SYSTEM.doesNotExist(), DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.ANALYTIC_SERVER)}));
            for (DeviceInfo device : devices) {
                ids.add(device.getId());
            }
        }
        // The pool gets one thread per analytic server found at start plus one, so three servers
        // give four threads. Servers added later by the hook do not enlarge it.
        executorService = Executors.newScheduledThreadPool(ids.size() + 1, new ThreadFactoryBuilder()
                .setNameFormat("analytic-server-sync-%d").setDaemon(true).setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        LOG.error("Uncaught exception {}, {}", t, e);
                    }
                }).build());
        // The manager has to exist and be started before the hook is registered, because the hook
        // callbacks call manager methods. The ids read at start are queued only after that.
        manager = cluster.buildPeriodicTaskManager("AnalyticServerSynchronizerManager", this, Period.minutes(1), executorService, SyncTaskData.class);
        manager.start();
        datastore.registerDbHook(DeviceInfo.class, deviceHook);
        ids.forEach(id -> addSynchronizer(id));
    }

    @Deactivate
    public void stop() {
        // shutdownNow interrupts running syncs and drops queued ones before the manager is closed
        // and the hook removed.
        executorService.shutdownNow();
        manager.close();
        datastore.unregisterDbHook(DeviceInfo.class, deviceHook);
    }

    private void addSynchronizer(String deviceId) {
        // New tasks start with both times at the epoch, so the first run sees no earlier sync. An
        // id that the hook has already added is not added a second time.
        manager.addItemIfAbsent(deviceId, new SyncTaskData(new DateTime(0), new DateTime(0)));
    }

    @Override
    public void doWorkOnItem(String analyticDeviceId, SyncTaskData data) {
        // An empty result from sync leaves the stored SyncTaskData unchanged, so the next run gets
        // the same times.
        synchronizer.sync(analyticDeviceId, data).ifPresent(d -> manager.updateItem(analyticDeviceId, d));
    }

    @Override
    public void failedToScheduleWorkOnItem(String key) {
        LOG.error("Failed to do work on item {}", key);
    }

    @Override
    public void itemDeletedOrMigrated(String analyticDeviceId) {
        synchronizer.cleanupState(analyticDeviceId);
    }
}
