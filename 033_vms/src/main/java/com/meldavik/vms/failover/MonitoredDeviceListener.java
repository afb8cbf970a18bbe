/*
 * Mirrors cluster entries for monitored devices into the local database. Each key names a camera
 * qualified by a recorder. An add or change upserts the camera row and links it to that recorder's
 * data storage through a device assignment, and a removal deletes those assignments. Adds that
 * cannot finish, because the recorder is not yet in the database or an exception is thrown, go on
 * an in-memory queue that retry() replays. preload copies every stored assignment into the
 * key-value store, and preclean deletes stored assignments whose compound key the store no longer
 * holds.
 */
package com.meldavik.vms.failover;

import com.google.common.collect.Sets;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.failover.types.MonitoredDevice;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MonitoredDeviceListener implements ListenerWithPrehandling<MonitoredDevice> {

    private static final Logger LOG = LoggerFactory.getLogger(MonitoredDeviceListener.class);
    private DataStore dataStore;
    /**
     * onAdd appends devices whose upsert did not finish and retry() drains them; entries live only
     * in memory.
     */
    private Queue<MonitoredDevice> retries = new LinkedBlockingQueue<>();

    MonitoredDeviceListener(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void onAdd(String key, Optional<MonitoredDevice> value) {
        // An empty value cannot be retried, so it is only logged and dropped.
        if (!value.isPresent()) {
            LOG.error("MonitoredDevice not provided on add/update for {}", key);
            return;
        }

        MonitoredDevice monitoredDevice = value.get();

        LOG.debug("Upserting device {}", monitoredDevice.getHost());

        // The key's qualified id splits into the camera id and the recorder id. The recorder id is
        // looked up as a device whose data storage receives the assignment.
        QualifiedIdentity idParts = QualifiedIdentity.parseId(monitoredDevice.getId());
        String cameraId = idParts.getId();
        String recorderId = idParts.getQualifyingId();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction();
                Transaction<RuntimeException> rx = Transaction.begin()) {

            // If there is already a device with the same id, don't bother stopping to consider
            // any other possible interpretation of this message
            DeviceInfo cameraWithSameId = dataStore.getById(DeviceInfo.class, cameraId).orElse(null);

            // A missing recorder device and one without data storage both leave recorder null.
            DataStorageInfo recorder = dataStore.getById(DeviceInfo.class, recorderId)
                .flatMap(DeviceInfo::getDataStorage)
                .orElse(null);

            // Nothing has been committed at this point; the device is queued so it can be added
            // once the recorder row arrives.
            if (recorder == null) {
                LOG.warn("Recorder {} for monitored device {} not in local database", recorderId, cameraId);
                retries.add(monitoredDevice);
                return;
            }

            // A driver string that is not a UUID throws here, and the catch below queues the
            // device for retry.
            UUID monitoredDeviceDriver = UUID.fromString(monitoredDevice.getDriver());
            Set<URI> endpoints = monitoredDevice.getEndpoints().orElseGet(Collections::emptySet);

            // Only a live row with the same id is updated in place; a soft-deleted one falls to
            // the else branch and is restored.
            if (cameraWithSameId != null && !cameraWithSameId.isDeleted()) {
                LOG.trace("Camera {} already exists, updating", cameraId);
                cameraWithSameId.setHostname(monitoredDevice.getHost().toHostname(false).orElse(null))
                    .setIp(monitoredDevice.getHost().toIp())
                    .setEndpoints(endpoints)
                    .setName(monitoredDevice.getName().orElse(null));
                // The placeholder driver id never overwrites a driver already set on the camera.
                if (!monitoredDeviceDriver.equals(DriverManager.PLACEHOLDER_DRIVER_ID)) {
                    cameraWithSameId.setDriver(monitoredDeviceDriver);
                }
                // After a driver change, the device id from the old driver is cleared and the
                // driver data is replaced from the message.
                if (cameraWithSameId.hasModifiedFields(DeviceInfo.Field.DRIVER)) {
                    cameraWithSameId.setDriverDeviceId(null)
                        .setDriverData(monitoredDevice.getDriverData().orElse(null));
                }

               updateCredential(cameraWithSameId, monitoredDevice);

                // Adds the assignment only if this camera is not yet linked to this recorder's
                // data storage, so repeated adds for one key leave one row.
                DeviceAssignmentInfo assignmentInfo = dataStore.readOne(DeviceAssignmentInfo.class, Query
                    .and(DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraWithSameId),
                        DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(recorder)))
                    .orElse(null);
                if (assignmentInfo == null) {
                    LOG.trace("Adding device assignment for {}", cameraId);
                    dataStore.insert(DeviceAssignmentInfo.builder()
                        .camera(cameraWithSameId)
                        .dataStorage(recorder)
                        .id(UUID.randomUUID().toString())
                        .build());
                }


                Optional<Set<String>> enabledDataSourceIds = monitoredDevice.getEnabledDataSourceIds();
                // An absent set leaves data sources untouched. A present set enables exactly the
                // listed ids, so an empty set disables every data source.
                if(enabledDataSourceIds.isPresent()) {
                    cameraWithSameId.getDataSources().forEach( ds -> ds.setEnabled(enabledDataSourceIds.get().contains(ds.getId())));
                }

                tx.commitAndClose();
                return;
            } else {
                // Searches for a device of a driver type whose host matches the message, whatever
                // its id.
                DeviceInfo cameraWithSameIp = dataStore.readOne(DeviceInfo.class,
                    Query.and(DeviceUtil.buildHostQuery(monitoredDevice.getHost()),
                        DeviceInfo.Field.TYPE.isIn(DriverManager.DRIVER_DEVICE_TYPES)))
                    .orElse(null);
                if (cameraWithSameIp != null) {
                    LOG.trace("Camera exists with same ip {}", monitoredDevice.getHost());
                    DeviceAssignmentInfo assignment = dataStore
                        .readOne(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraWithSameIp))
                        .orElse(null);
                    // If that device already has an assignment to any data storage, the add is
                    // abandoned: a fault is reported and the device is not queued for retry.
                    if (assignment != null) {
                        // cannot assign a camera for recording if Id mismatches
                        String message = String.format("Cannot record camera %s for monitored VxS "
                            + "%s: id (%s) conflicts with assignment to %s with id %s", monitoredDevice.getHost(),
                                recorder.getId(), cameraId, assignment.getDataStorage().getId(),
                                cameraWithSameIp.getId());
                        LOG.warn(message);
                        FaultUtil.reportFault(this, "Failover-1", message);
                        return;
                    }

                    LOG.trace("Deleting device with same IP {}", monitoredDevice.getHost());
                    // The matching device doesn't have the correct cameraId. Only device with the correct cameraId should be used.
                    // Note: We use a soft delete and commit here explicitly to ensure that we don't potentially violate a
                    // constraint on the hostname or IP (uniqueness if we are deleting the device and remove the assignment
                    // before we commit)
                    cameraWithSameIp.setDeleted(true);
                    // The same transaction stays in use for the inserts and commitAndClose below.
                    tx.commit();
                }
                DeviceInfo camera = cameraWithSameId;
                // A soft-deleted row with the camera id is revived with the message's values
                // instead of inserting a second row with that id.
                if (camera != null && camera.isDeleted()) {
                    LOG.trace("Restoring deleted device with same ID {}", cameraId);
                    camera.setDriver(monitoredDeviceDriver)
                        .setHostname(monitoredDevice.getHost().toHostname(false).orElse(null))
                        .setIp(monitoredDevice.getHost().toIp())
                        .setDriverData(monitoredDevice.getDriverData().orElse(null))
                        .setEndpoints(endpoints)
                        .setName(monitoredDevice.getName().orElse(null))
                        .setDeleted(false);
                    updateCredential(camera, monitoredDevice);
                }else {
                    LOG.trace("Creating new placeholder device {} {}", cameraId, monitoredDevice.getHost());
                    // A new device gets type CAMERA when the message lists no endpoints and
                    // GENERIC when it lists any; unlike the restore path, the port is set here.
                    DeviceInfo placeholder = DeviceInfo.builder()
                        .id(cameraId)
                        .hostname(monitoredDevice.getHost().toHostname(false).orElse(null))
                        .ip(monitoredDevice.getHost().toIp())
                        .type(endpoints.isEmpty() ? DeviceTypeEnum.CAMERA : DeviceTypeEnum.GENERIC)
                        .driver(monitoredDeviceDriver)
                        .driverData(monitoredDevice.getDriverData().orElse(null))
                        .addEndpoints(endpoints)
                        .name(monitoredDevice.getName().orElse(null))
                        .port(monitoredDevice.getPort().orElse(null))
                        .build();

                    updateCredential(placeholder, monitoredDevice);

                    // The assignment below references the record returned by the insert.
                    camera = dataStore.insert(placeholder);
                }
                // Reached from both the restore path and the create path, so each gets a fresh
                // assignment to this recorder.
                dataStore.insert(DeviceAssignmentInfo.builder()
                    .id(UUID.randomUUID().toString())
                    .camera(camera)
                    .dataStorage(recorder)
                    .build());
                tx.commitAndClose();
            }
        }catch (Exception ex) {
            // Every exception thrown in the try block, including one from closing the transaction,
            // ends here and queues the device for another attempt.
            LOG.info("Failed to add device due to constraint violation", ex);
            LOG.warn("Failed to add device {}, will retry later", cameraId);
            retries.add(monitoredDevice);
        }
    }

    /**
     * Brings the stored credentials in line with the message. With a username, the password key
     * becomes the PBKDF2 hash of the password, or null when there is no password. Without a
     * username, all three credential fields are cleared even if a password is given.
     */
    private void updateCredential(DeviceInfo cameraWithSameId, MonitoredDevice monitoredDevice) {
        if (monitoredDevice.getUsername().isPresent()) {
            cameraWithSameId.setUsername(monitoredDevice.getUsername().get());
            cameraWithSameId.setPasswordKey(monitoredDevice.getPassword()
                .map(HashUtil::getPBKDF2Hash)
                .orElse(null));
            // The encrypted password is rewritten only when the record reports the key field as
            // modified by the call above.
            if (cameraWithSameId.hasModifiedFields(DeviceInfo.Field.PASSWORD_KEY)) {
                cameraWithSameId.setPassword(monitoredDevice.getPassword()
                    .map(CryptoUtil::encryptString)
                    .orElse(null));
            }
        } else {
            cameraWithSameId.setUsername(null);
            cameraWithSameId.setPassword(null);
            cameraWithSameId.setPasswordKey(null);
        }
    }
    @Override
    public void onModify(String key, Optional<MonitoredDevice> newValue) throws Exception {
        // A change goes through the same upsert as an add, so a change that fails is queued just
        // like a failed add.
        onAdd(key, newValue);
    }

    @Override
    public void onRemove(String key, Optional<MonitoredDevice> oldValue) {
        // Unlike onAdd, a missing recorder or data storage throws IllegalArgumentException out of
        // this method instead of queuing anything.
        QualifiedIdentity idParts = QualifiedIdentity.parseId(key);
        String cameraId = idParts.getId();
        String recorderId = idParts.getQualifyingId();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LOG.debug("Removing device assignment for {} from {}", cameraId, recorderId);
            DeviceInfo recorder = dataStore.getById(DeviceInfo.class, recorderId)
                .orElseThrow(IllegalArgumentException::new);
            DataStorageInfo dataStorage =  recorder.getDataStorage()
                .orElseThrow(IllegalArgumentException::new);
            // Removes every assignment linking this camera id to this data storage, and only
            // those.
            dataStore.readAll(DeviceAssignmentInfo.class, Query.and(
                DeviceAssignmentInfo.Field.CAMERA.join(DeviceInfo.Field.ID.isEqualTo(cameraId)),
                DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage)))
                .forEach(dataStore::remove);

            // We purposely do not delete a failed device if all its assignments have been removed
            tx.commit();
        }
    }

    @Override
    public void preload(KVStore<MonitoredDevice> deviceStore) {
        // Each assignment becomes one store entry keyed by camera id and data storage id. Only
        // host, name, username, decrypted password, driver and id are filled, and a camera without
        // a driver gets the placeholder driver id.
        dataStore.readAll(DeviceAssignmentInfo.class).stream()
            .forEach(a -> {
                String id = QualifiedIdentity.makeId(a.getCamera().getId(),  a.getDataStorage().getId());
                deviceStore.put(id,  MonitoredDevice.builder()
                    .host(a.getCamera().getHost())
                    .name(a.getCamera().getName().orElse(null))
                    .username(a.getCamera().getUsername().orElse(null))
                    .password(a.getCamera().getPassword()
                        .map(CryptoUtil::decryptString)
                        .orElse(null))
                    .driver(a.getCamera().getDriver()
                        .orElse(DriverManager.PLACEHOLDER_DRIVER_ID).toString())
                    .id(id)
                    .build());
            });
    }

    @Override
    public void preclean(KVStore<MonitoredDevice> deviceStore) {
        // All deletions happen in one transaction. Building the map throws IllegalStateException
        // if two assignments share a camera and data storage id, and then nothing is committed.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // In this case we want the compound key
            // Create a map of keys "{cameraId}@{vxsId}" to DeviceAssignmentInfo objects from SQL
            Map<String, DeviceAssignmentInfo> assignments = dataStore.readAll(DeviceAssignmentInfo.class)
                    .stream().collect(Collectors.toMap(
                            a -> a.getCamera().getId() + "@" + a.getDataStorage().getId(),
                            Function.identity()));
            // For all keys that are in SQL but not in the KVStore, delete
            for (String unwanted : Sets.difference(assignments.keySet(), deviceStore.getKeySet())) {
                // Sets.difference yields keys present in the database map but absent from the
                // store, so keys found only in the store are left alone here.
                dataStore.remove(assignments.get(unwanted));
            }
            tx.commit();
        }
    }

    public void retry() {
        // Taking the size first bounds the pass, because a device that fails again is re-added by
        // onAdd. With three queued and the first failing, only three polls run, and the re-added
        // device waits for the next call.
        int processing = retries.size();
        while (! retries.isEmpty() && processing-- > 0) {
            MonitoredDevice monitoredDevice = retries.poll();
            onAdd(monitoredDevice.getId(), Optional.of(monitoredDevice));
        }
    }
}
