/*
 * Keeps one periodic synchronization task per analytic server device, scheduled by a cluster
 * periodic task manager that runs items on a one-minute period. On activation it reads the
 * analytic server devices with no SYSTEM field and sizes a daemon thread pool from their count. It
 * then starts the manager, registers a database hook and adds each device found. The hook adds or
 * removes tasks as devices are inserted, undeleted, deleted or removed. The manager calls back
 * into doWorkOnItem, which stores any new sync state the synchronizer returns, and into
 * itemDeletedOrMigrated, which clears the synchronizer's per-device state.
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

/**
 * Responsible for initializing when analytic servers are added or deleted, and
 * to stop or remove tasks.
 *
 */
@Component
public class AnalyticServerSynchronizersManager implements PeriodicTaskManager.Processor<String, SyncTaskData> {
    
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticServerSynchronizersManager.class);
    /**
     * The callbacks use the manager field, so they rely on start having built it; the hook is
     * registered only after manager.start().
     */
    private DbHook<DeviceInfo> deviceHook = new DbHook<DeviceInfo>() {
        @Override
        public void postInsert(DeviceInfo entity) {
            // Aggregated devices and devices of other types get no task.
            if (entity.getType() == DeviceTypeEnum.ANALYTIC_SERVER && !entity.isAggregated()) {
                addSynchronizer(entity.getId());
            }
        }
        
        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            // Only a change to the DELETED flag matters. A soft delete is handled as a removal and
            // an undelete as a fresh insert, so postInsert still applies its own type check.
            if (modified.hasModifiedFields(DeviceInfo.Field.DELETED) && !modified.isAggregated()) {
                if (modified.isDeleted()) {
                    postRemove(modified);
                } else {
                    postInsert(modified);
                }
            }
        }
        
        @Override
        public void postRemove(DeviceInfo entity) {
            // Removal checks only the device type, not aggregation.
            if (entity.getType() == DeviceTypeEnum.ANALYTIC_SERVER) {
                manager.removeItem(entity.getId());
            }
        }
    };
    private Cluster cluster;
    private DataStore datastore;
    private AnalyticServerSynchronizer synchronizer;
    private PeriodicTaskManager<String, SyncTaskData> manager;
    private ScheduledExecutorService executorService;
    
    
    /**
     *
     * Analytic server synchronizers manager schedules periodic synchronization
     * tasks for every analytic server in the cluster.
     *
     * @param datastore needed to manage all the data in the cluster
     * @param cluster cluster to distribute tasks to all nodes
     * @param synchronizer performs the synchronization of a single analytic server
     */
    @Inject
    public AnalyticServerSynchronizersManager(DataStore datastore, Cluster cluster,
            AnalyticServerSynchronizer synchronizer) {
        this.datastore = datastore;
        this.cluster = cluster;
        this.synchronizer = synchronizer;
    }
    
    @Activate
    public void start() {
        // Ids are collected inside the read-only block, so the block is closed before the pool and
        // manager are built.
        Set<String> ids = new HashSet<>();
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            List<DeviceInfo> devices = datastore.readAll(DeviceInfo.class, new AndExpression(new Operation[]{
                    DeviceInfo.Field.SYSTEM.doesNotExist(),
                    DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.ANALYTIC_SERVER)}));
            for (DeviceInfo device : devices) {
                ids.add(device.getId());
            }
        }
        
        // One thread per existing analytic server plus one; for example, 3 servers give 4 threads.
        // Devices added later share these threads. Daemon threads do not keep the JVM alive.
        executorService = Executors.newScheduledThreadPool(ids.size() + 1,
                new ThreadFactoryBuilder()
                .setNameFormat("analytic-server-sync-%d")
                .setDaemon(true)
                .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        LOG.error("Uncaught exception {}, {}", t, e);
                    }
                })
                .build());
        
        manager = cluster.buildPeriodicTaskManager("AnalyticServerSynchronizerManager", this,
                Period.minutes(1), executorService, SyncTaskData.class);
        
        manager.start();
        
        datastore.registerDbHook(DeviceInfo.class, deviceHook);
        
        // Existing devices are added after the hook is registered, through addItemIfAbsent, since
        // the hook may already have added a device inserted in between.
        ids.forEach(id -> addSynchronizer(id));
    }
    
    @Deactivate
    public void stop() {
        // Pool threads are shut down before the manager is closed and the hook is removed.
        executorService.shutdownNow();
        
        manager.close();
        
        datastore.unregisterDbHook(DeviceInfo.class, deviceHook);
    }
    
    private void addSynchronizer(String deviceId) {
        // New items start with both timestamps at the epoch (0 ms), so the first sync starts with
        // no earlier progress.
        manager.addItemIfAbsent(deviceId, new SyncTaskData(new DateTime(0L), new DateTime(0L)));
    }
    
    @Override
    public void doWorkOnItem(String analyticDeviceId, SyncTaskData data) {
        // When sync returns an empty Optional, the stored data is left unchanged and the next run
        // receives the same data.
        synchronizer.sync(analyticDeviceId, data)
                .ifPresent(d -> manager.updateItem(analyticDeviceId, d));
    }
    
    @Override
    public void failedToScheduleWorkOnItem(String key) {
        // Only logged here; this method does not retry.
        LOG.error("Failed to do work on item {}", key);
    }
    
    @Override
    public void itemDeletedOrMigrated(String analyticDeviceId) {
        // Clears the synchronizer's state for the device once the manager reports its item deleted
        // or migrated.
        synchronizer.cleanupState(analyticDeviceId);
    }
}
