/*
 * Applies recorder configuration changes from the cluster store to the database, in one of two
 * roles fixed at construction: monitored recorders, which the failover pool watches, or failover
 * recorders, which act as the pool's monitors. An add or modify finds the recorder device by id or
 * by host and recorder type, creates the device and its VXS data storage when missing, links the
 * storage to the first failover pool in the database, and refreshes name, state, address,
 * credentials and status. A remove unlinks a monitored recorder and deletes its schedules,
 * assignments, time tables whose ids carry its key and failed-device entries, or deletes the
 * device and storage of a failover recorder.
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
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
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
     * Selects the role; failedDeviceStore is only set, and only used, when this is true.
     */
    private boolean monitored;
    private KVStore<FailedDeviceAssignment> failedDeviceStore;

    RecorderConfigListener(DataStore dataStore, boolean monitored, KVStore<FailedDeviceAssignment> failedDeviceStore) {
        this.dataStore = dataStore;
        this.monitored = monitored;
        if (monitored) {
            // A monitored listener must get a failed-device store because onRemove purges its
            // entries; a failover listener may pass null.
            this.failedDeviceStore = Preconditions.checkNotNull(failedDeviceStore);
        }
    }

    @Override
    public void onAdd(String key, Optional<MonitoredRecorderConfig> value) throws Exception {
        if (!value.isPresent()) {
            LOG.warn("Notified of add without value for {}", key);
            return;
        }
        MonitoredRecorderConfig monitoredRecorder = value.get();

        LOG.info("Upserting {} recorder {}", (monitored ? "monitored" : "failover"), monitoredRecorder.getHost());
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Host host = monitoredRecorder.getHost();
            // The first FailoverPoolInfo row is used as the pool; with no rows get(0) throws and
            // the transaction is not committed.
            FailoverPoolInfo failoverConfig = dataStore.readAll(FailoverPoolInfo.class).get(0);

            // Matching by host as well as id lets a recorder stored under another id be reused;
            // its id is overwritten with the configured one below.
            DeviceInfo recorder = dataStore.readOne(DeviceInfo.class, Query.or(
                    DeviceInfo.Field.ID.isEqualTo(monitoredRecorder.getId()),
                    Query.and(DeviceUtil.buildHostQuery(host),
                            DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.RECORDER))
            )).orElse(null);

            DataStorageInfo dataStorage;
            if (recorder == null) {
                recorder = dataStore.insert(DeviceInfo.builder()
                        .type(DeviceTypeEnum.RECORDER)
                        .id(monitoredRecorder.getId())
                        .model("VXS")
                        .ip(monitoredRecorder.getHost().toIp())
                        .hostname(monitoredRecorder.getHost().toHostname(false).orElse(null))
                        .build());
                // A new device may still find a data storage already stored under the same id,
                // which is reused instead of inserting a second one.
                dataStorage = dataStore.getById(DataStorageInfo.class, monitoredRecorder.getId()).orElse(null);
            } else {
                // NOTE: It is expected that the id matches the dataStorage id
                dataStorage = recorder.getDataStorage().orElse(null);
            }

            if (dataStorage == null) {
                // failoverEnabled starts true only in the failover role.
                dataStorage = dataStore.insert(DataStorageInfo.builder()
                        .id(monitoredRecorder.getId())
                        .addDevices(recorder)
                        .type(DataStorageTypeEnum.VXS)
                        .failoverEnabled(!monitored)
                        .build());
            }
            // The device is pointed at the storage in every case, including when the storage was
            // found separately from the device.
            recorder.setDataStorage(dataStorage);
            if (monitored) {
                dataStorage.setRetentionLimit(monitoredRecorder.getRetentionLimit())
                        .setPruningThreshold(monitoredRecorder.getPruningThreshold().orElse(0))
                        .setVideoStreamSource(monitoredRecorder.getVideoStreamSource())
                        .setVideoStreamSource2(monitoredRecorder.getVideoStreamSource2().orElse(null));

                // Linking only while the storage has no monitors keeps a repeated add from linking
                // the pool twice; both sides of the relation are set.
                if (dataStorage.getFailoverMonitors().isEmpty()) {
                    failoverConfig.addSubjects(dataStorage);
                    dataStorage.addFailoverMonitors(failoverConfig);
                }
            } else {
                // As above, the pool link is made once per storage, and setting it also switches
                // failover on.
                if (!dataStorage.getFailoverPool().isPresent()) {
                    // Set failover pool reference.
                    dataStorage.setFailoverPool(failoverConfig)
                            .setFailoverEnabled(true);

                    failoverConfig.addMonitors(dataStorage);
                }
            }

            // setDeleted(false) revives a device that was marked deleted, and setId moves a device
            // found by host to the configured id.
            recorder.setName(monitoredRecorder.getName().orElse(null))
                    .setState(monitoredRecorder.getState())
                    .setDeleted(false)
                    .setId(monitoredRecorder.getId())
                    .setIp(host.toIp())
                    .setHostname(host.toHostname(false).orElse(null));

            updateCredential(recorder, monitoredRecorder);

            // A reported status is added if missing; when none is reported, any existing statuses
            // are cleared.
            if (monitoredRecorder.getStatus().isPresent()) {
                DeviceUtil.addStatusIfMissing(recorder, monitoredRecorder.getStatus().get());
            } else if (!recorder.getStatus().isEmpty()) {
                recorder.clearStatus();
            }
            tx.commit();
        }
    }

    private void updateCredential(DeviceInfo recorderWithSameId, MonitoredRecorderConfig monitoredDevice) {
        if (monitoredDevice.getUsername().isPresent()) {
            recorderWithSameId.setUsername(monitoredDevice.getUsername().get());
            // The PBKDF2 hash is stored as the password key, and the encrypted password is
            // rewritten only when that key changed, so an unchanged password is not re-encrypted
            // on every update.
            recorderWithSameId.setPasswordKey(monitoredDevice.getPassword().map(HashUtil::getPBKDF2Hash).orElse(null));
            if (recorderWithSameId.hasModifiedFields(DeviceInfo.Field.PASSWORD_KEY)) {
                recorderWithSameId.setPassword(monitoredDevice.getPassword().map(CryptoUtil::encryptString).orElse(null));
            }
        } else {
            // Without a username, all three credential fields are cleared together.
            recorderWithSameId.setUsername(null);
            recorderWithSameId.setPassword(null);
            recorderWithSameId.setPasswordKey(null);
        }
    }

    @Override
    public void onModify(String key, Optional<MonitoredRecorderConfig> newValue) throws Exception {
        // A modify is handled exactly like an add, which already updates every field of an
        // existing recorder.
        onAdd(key, newValue);
    }

    @Override
    public void onRemove(String key, Optional<MonitoredRecorderConfig> value) throws Exception {
        if (!value.isPresent()) {
            LOG.warn("Notified of add without value for {}", key);
            return;
        }
        MonitoredRecorderConfig monitoredRecorder = value.get();


        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LOG.info("Removing {} recorder {}", (monitored ? "monitored" : "failover"), monitoredRecorder.getHost());
            // Monitored removal detaches the storage from the pool on both sides and deletes the
            // device's schedules and the storage's assignments; the device and storage rows stay.
            if (monitored) {
                FailoverPoolInfo failoverConfig = dataStore.readAll(FailoverPoolInfo.class).get(0);
                // Lookup is by the store key; a recorder missing from the database skips the
                // unlink and deletes but still has its time tables and failed-device entries
                // purged.
                DeviceInfo recorder = dataStore.getById(DeviceInfo.class, key).orElse(null);
                if (recorder != null && recorder.getDataStorage().isPresent()) {
                    DataStorageInfo dataStorage = recorder.getDataStorage().get();
                    failoverConfig.removeSubjects(dataStorage);
                    dataStorage.removeFailoverMonitors(failoverConfig);

                    dataStore.removeAll(ScheduleInfo.class, ScheduleInfo.Field.RECORDER_DEVICE.isEqualTo(recorder));
                    dataStore.removeAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage));
                }

                // Remove all timetables that have this id in them
                dataStore.removeAll(TimeTableInfo.class, TimeTableInfo.Field.ID.like("@" + key));
                // Failed-device entries whose recorder id equals the key are removed from the
                // cluster store by their own ids.
                failedDeviceStore
                        .getValues()
                        .filter(fda -> fda.getRecorderId().equals(key))
                        .map(FailedDeviceAssignment::getId)
                        .forEach(failedDeviceStore::remove);

            } else {
                // In failover recorders, the DeviceInfo id is always the same as the data storage.
                dataStore.removeById(DeviceInfo.class, monitoredRecorder.getId());
                // The storage is removed under the same id as the device.
                dataStore.removeById(DataStorageInfo.class, monitoredRecorder.getId());
            }
            tx.commit();
        }
    }
}
