/*
 * Mirrors cluster key-value notifications about one recorder's configuration into the database,
 * using one read-write transaction per notification. Add and modify upsert the recorder device and
 * its data storage, then link that storage to the first failover pool record either as a monitored
 * subject or as a pool member, depending on the monitored flag fixed at construction. They then
 * sync the device's name, state, address, credentials and status. Remove unlinks a monitored
 * recorder's storage and purges its dependent rows and failed assignments; for a failover recorder
 * it deletes the device and storage, or only detaches it when events still name it.
 */
package com.meldavik.vms.failover;

import com.google.common.base.Preconditions;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.failover.types.FailedDeviceAssignment;
import com.meldavik.vms.failover.types.MonitoredRecorderConfig;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.FailoverPoolInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RecorderConfigListener implements Listener<MonitoredRecorderConfig> {

    private static final Logger LOG = LoggerFactory.getLogger(RecorderConfigListener.class);

    private DataStore dataStore;

    /**
     * Fixed per instance; selects the monitored or failover branch in both onAdd and onRemove, and
     * the wording of their log lines.
     */
    private boolean monitored;

    /**
     * Set only when monitored is true and stays null otherwise; only the monitored branch of
     * onRemove reads it.
     */
    private KVStore<FailedDeviceAssignment> failedDeviceStore;

    RecorderConfigListener(DataStore dataStore, boolean monitored, KVStore<FailedDeviceAssignment> failedDeviceStore) {
        this.dataStore = dataStore;
        this.monitored = monitored;
        if (monitored) {
            // In monitored mode a null store fails here with a NullPointerException, so later
            // removals never meet a null store.
            this.failedDeviceStore = Preconditions.checkNotNull(failedDeviceStore);
        }
    }

    @Override
    public void onAdd(String key, Optional<MonitoredRecorderConfig> value) throws Exception {
        // An empty value is only logged; the database is left untouched.
        if (!value.isPresent()) {
            LOG.warn("Notified of add without value for {}", key);
            return;
        }
        MonitoredRecorderConfig monitoredRecorder = value.get();
        LOG.info("Upserting {} recorder {}", monitored ? "monitored" : "failover", monitoredRecorder.getHost());
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Host host = monitoredRecorder.getHost();
            // Uses the first pool record read; if none exists, get(0) throws and the transaction
            // is never committed.
            FailoverPoolInfo failoverConfig = dataStore.readAll(FailoverPoolInfo.class).get(0);
            DeviceInfo recorder = dataStore.readOne(DeviceInfo.class, Query.or(
                    DeviceInfo.Field.ID.isEqualTo(monitoredRecorder.getId()),
                    Query.and(DeviceUtil.buildHostQuery(host), DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.RECORDER))))
                    .orElse(null);
            DataStorageInfo dataStorage;
            if (recorder == null) {
                // create a new recorder and datastorage
                recorder = dataStore.insert(DeviceInfo.builder()
                        .type(DeviceTypeEnum.RECORDER)
                        .id(monitoredRecorder.getId())
                        .model("VXS")
                        .ip(monitoredRecorder.getHost().toIp())
                        .hostname(monitoredRecorder.getHost().toHostname(false).orElse(null))
                        .build());
                // A newly inserted device can pick up a storage row that already carries the same
                // ID instead of creating a second one.
                dataStorage = dataStore.getById(DataStorageInfo.class, monitoredRecorder.getId()).orElse(null);
            } else {
                dataStorage = recorder.getDataStorage().orElse(null);
            }
            // A new storage gets failoverEnabled as the inverse of monitored: false for a
            // monitored recorder, true for a failover one.
            if (dataStorage == null) {
                // create new data storage
                dataStorage = dataStore.insert(DataStorageInfo.builder()
                        .id(monitoredRecorder.getId())
                        .addDevices(recorder)
                        .type(DataStorageTypeEnum.VXS)
                        .failoverEnabled(!monitored)
                        .build());
            }
            recorder.setDataStorage(dataStorage);
            if (monitored) {
                dataStorage.setRetentionLimit(monitoredRecorder.getRetentionLimit())
                        .setVideoStreamSource(monitoredRecorder.getVideoStreamSource());
                // if it's the monitored recorder then add the data storage to the failover config
                if (dataStorage.getFailoverMonitors().isEmpty()) {
                    // Both sides of the link are set, and only when the storage has no monitors
                    // yet, so repeated modify notifications do not add the pool again.
                    failoverConfig.addSubjects(dataStorage);
                    dataStorage.addFailoverMonitors(failoverConfig);
                }
            } else if (!dataStorage.getFailoverPool().isPresent()) {
                // if it's a failover recorder then add the failover config to the data storage
                dataStorage.setFailoverPool(failoverConfig).setFailoverEnabled(true);
                // Runs only while the storage has no pool, so a storage already in a pool keeps
                // that pool and its enabled flag.
                failoverConfig.addMonitors(dataStorage);
            }
            // setDeleted(false) revives a device left marked deleted by an earlier failover
            // removal.
            recorder.setName(monitoredRecorder.getName().orElse(null))
                    .setState(monitoredRecorder.getState())
                    .setDeleted(false)
                    .setId(monitoredRecorder.getId())
                    .setIp(host.toIp())
                    .setHostname(host.toHostname(false).orElse(null));
            // place credentials
            updateCredential(recorder, monitoredRecorder);

            // With a status present it is added only when missing; without one, any stored status
            // is cleared, so the device ends up matching the config.
            if (monitoredRecorder.getStatus().isPresent()) {
                // add device status
                DeviceUtil.addStatusIfMissing(recorder, monitoredRecorder.getStatus().get());
            } else if (!recorder.getStatus().isEmpty()) {
                // there is a status but shouldn't be so clear it
                recorder.clearStatus();
            }
            // All changes, including the credential and status updates, are committed together at
            // the end.
            tx.commit();
        }
    }

    /**
     * When a username is given, the password key becomes the PBKDF2 hash of the password, or null
     * without one. The encrypted password is rewritten only when the key field reports a change.
     * Without a username, username, password and key are all cleared.
     */
    private void updateCredential(DeviceInfo recorderWithSameId, MonitoredRecorderConfig monitoredDevice) {
        if (monitoredDevice.getUsername().isPresent()) {
            recorderWithSameId.setUsername(monitoredDevice.getUsername().get());
            recorderWithSameId.setPasswordKey(monitoredDevice.getPassword()
                    .map(HashUtil::getPBKDF2Hash).orElse(null));
            // if password changed we need to update the encrypted password
            if (recorderWithSameId.hasModifiedFields(DeviceInfo.Field.PASSWORD_KEY)) {
                recorderWithSameId.setPassword(monitoredDevice.getPassword()
                        .map(CryptoUtil::encryptString).orElse(null));
            }
        } else {
            recorderWithSameId.setUsername(null);
            recorderWithSameId.setPassword(null);
            recorderWithSameId.setPasswordKey(null);
        }
    }

    /**
     * Delegates to onAdd, whose lookup by ID or host makes it an upsert.
     */
    public void onModify(String key, Optional<MonitoredRecorderConfig> newValue) throws Exception {
        // update is same as add
        onAdd(key, newValue);
    }

    public void onRemove(String key, Optional<MonitoredRecorderConfig> value) throws Exception {
        // As in onAdd, an empty value is logged and nothing is removed.
        if (!value.isPresent()) {
            LOG.warn("Notified of remove without value for {}", key);
            return;
        }
        MonitoredRecorderConfig monitoredRecorder = value.get();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LOG.info("Removing {} recorder {}", monitored ? "monitored" : "failover", monitoredRecorder.getHost());
            if (monitored) {
                // The monitored branch looks the device up by the notification key, while the
                // failover branch below uses the config's ID.
                FailoverPoolInfo failoverConfig = dataStore.readAll(FailoverPoolInfo.class).get(0);
                // lookup the recorder
                DeviceInfo recorder = dataStore.getById(DeviceInfo.class, key).orElse(null);
                // Without a device or storage the unlinking is skipped, but the leftover
                // time-table and failed-assignment cleanup below still runs.
                if (recorder != null && recorder.getDataStorage().isPresent()) {
                    // storage exists
                    DataStorageInfo dataStorage = recorder.getDataStorage().get();
                    // remove data storage from failover
                    failoverConfig.removeSubjects(dataStorage);
                    // Once unlinked from the pool, every schedule recorded by this device and
                    // every device assignment to its storage is removed.
                    dataStorage.removeFailoverMonitors(failoverConfig);
                    // remove all schedules for this recorder
                    dataStore.removeAll(ScheduleInfo.class, ScheduleInfo.Field.RECORDER_DEVICE.isEqualTo(recorder));
                    // remove device assignments to this data storage
                    dataStore.removeAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage));
                }
                // remove any time tables that may have been left over
                dataStore.removeAll(TimeTableInfo.class, TimeTableInfo.Field.ID.like("@" + key));
                // remove any failed assignments for this recorder
                failedDeviceStore.getValues()
                        .filter(fda -> fda.getRecorderId().equals(key))
                        .map(FailedDeviceAssignment::getId)
                        .forEach(failedDeviceStore::remove);
            } else {
                // failover recorder; one that events still name (its device_offline) only leaves
                // the pool and is marked deleted, as LocalDeviceDeleter keeps such a device
                DeviceInfo recorder = dataStore.getById(DeviceInfo.class, monitoredRecorder.getId()).orElse(null);
                // An event naming the recorder as either source or generator device is enough to
                // keep the device row.
                if (recorder != null && dataStore.readOne(EventInfo.class, Query.or(EventInfo.Field.SOURCEDEVICE.isEqualTo(recorder),
                        EventInfo.Field.GENERATORDEVICE.isEqualTo(recorder))).isPresent()) {
                    // The device is only flagged deleted, and its storage leaves the pool with
                    // failover disabled.
                    recorder.setDeleted(true).getDataStorage().ifPresent(ds -> ds.setFailoverPool(null).setFailoverEnabled(false));
                } else {
                    // Device and storage are removed by the same ID, matching onAdd, which gives a
                    // new storage the recorder's ID.
                    dataStore.removeById(DeviceInfo.class, monitoredRecorder.getId());
                    // remove the datastorage for the recorder as well
                    dataStore.removeById(DataStorageInfo.class, monitoredRecorder.getId());
                }
            }
            // Commits the branch's removals or updates together.
            tx.commit();
        }
    }
}
