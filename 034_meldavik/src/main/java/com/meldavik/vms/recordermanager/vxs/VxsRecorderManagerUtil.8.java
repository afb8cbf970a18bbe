package com.meldavik.vms.recordermanager.vxs;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.recordermanager.RecorderManagerImpl;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigSnmp;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewDeviceAssignment;
import com.meldavik.vms.serenity.types.NewDeviceAssignments;
import com.meldavik.vms.serenity.types.Retentions;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.SnmpVersionEnum;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.serenity.types.TimeTables;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageBookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.SnmpConfigInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for syncing and querying VxS recorders. It turns database records (DeviceInfo,
 * TimeTableInfo, SnmpConfigInfo) into calls on a VxStorageClient and, where needed, writes
 * assignment rows back to the datastore.
 */
public class VxsRecorderManagerUtil {

    private static final Logger LOG = LoggerFactory.getLogger(VxsRecorderManagerUtil.class);

    private final DataStore datastore;
    private final RecorderManagerImpl recorderManager;
    
    public boolean deleteLockedBookmark(DataStorageBookmarkInfo bookmarkInfo,
                                     DataStorageInfo dataStorageInfo,
                                     DeviceInfo recorderDeviceInfo,
                                     Set<DataStorageInfo> failedDataStorages) {

        boolean success = true;

        String bookmarkId = bookmarkInfo.getDataStorageSpecificId();
        String recorderId = recorderDeviceInfo.getId();

        LOG.info("Attempting to delete VXS Lock ID [{}] associated with RECORDER Device ID [{}]",
                bookmarkId,
                recorderId);

        try {
            VxStorageClient client = getVxStorageClient(recorderDeviceInfo);
            client.deleteBookmark(bookmarkId);
            LOG.info("Successfully deleted VXS Lock ID [{}] associated with RECORDER Device ID [{}]",
                    bookmarkId,
                    recorderId);
        } catch (Exception ex) {
            LOG.error("Failed to delete VXS LOCKED Bookmark ID [{}] on VXS Recorder Device ID [{}]",
                    bookmarkId,
                    recorderId,
                    ex);

            // The storage is recorded as failed so the caller can retry or report it. Any
            // exception, including failure to build the client, is caught and ends up here.
            failedDataStorages.add(dataStorageInfo);
            success = false;
        }
        return success;
     }
    
    /**
     * Returns only the first RECORDER device attached to the storage. The result is empty when
     * there is none.
     */
    private Optional<DeviceInfo> getRecorderDevice(DataStorageInfo dataStorage) {
        Set<DeviceInfo> devices = dataStorage.getDevices();
        return devices.stream()
                .filter(d -> d.getType().equals(DeviceTypeEnum.RECORDER))
                .findFirst();
    }

    /**
     * Sync the time tables on the recorder vxs.
     * Compares the time table in the tdb to the one on the recoder and patches if need be.
     * @param vxStorageClient the recorder vxs
     * @param recorderDevice the recorder device
     * @param schedule the schedule associated with that recorder
     */
    private void syncTimeTables(VxStorageClient vxStorageClient, DeviceInfo recorderDevice, ScheduleInfo schedule) {

        Set<TimeTableInfo> scheduleTimeTables = getScheduleTimeTables(schedule);

        // A schedule with no time tables needs no fetch from the vxs, so this returns early before
        // any network call.
        if (scheduleTimeTables.isEmpty()) {
            return;
        }

        List<TimeTable> timeTablesList = vxStorageClient.getTimeTables(vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES),
                Collections.emptyMap());
        
        // Collectors.toMap throws IllegalStateException if the vxs returns two tables with the
        // same id.
        Map<String, TimeTable> vxsimeTables = timeTablesList.stream()
                .collect(Collectors.toMap(TimeTable::getId, Function.identity()));

        syncTimeTables(vxStorageClient, recorderDevice, vxsimeTables, scheduleTimeTables);
    }

    /**
     * Get the time tables from the schedule
     * @param schedule the schedule
     * @return the set of time tables
     */
    private Set<TimeTableInfo> getScheduleTimeTables(ScheduleInfo schedule) {

        // Triggers without a time table are skipped. Collecting into a set means a table shared by
        // several triggers is synced once.
        Set<TimeTableInfo> timeTables = schedule.getScheduleTriggers().stream()
                .filter(st -> st.getTimeTable().isPresent())
                .map(st -> st.getTimeTable().get())
                .collect(Collectors.toSet());

        return timeTables;
    }

    /**
     * Sync a set of tdb time tables to the time tables on a vxs
     * @param vxStorageClient the vxs to sync to
     * @param recorderDevice the vxs device record
     * @param vxsTimeTables the time tables from the vxs
     * @param timeTables the time tables from the tdb
     */
    private void syncTimeTables(VxStorageClient vxStorageClient, DeviceInfo recorderDevice,
                                Map<String, TimeTable> vxsTimeTables, Set<TimeTableInfo> timeTables) {

        for (TimeTableInfo timeTable : timeTables) {

            // The result overwrites the map entry, so after the loop the map holds the tdb version
            // of every synced table. The values are built from the tdb record, not read back from
            // the vxs, so they hold even if the patch or create failed.
            TimeTable updated = syncTimetableToVxs(timeTable,
                    Optional.ofNullable(vxsTimeTables.get(timeTable.getId())),
                    vxStorageClient,
                    recorderDevice);
            vxsTimeTables.put(timeTable.getId(), updated);
        }
    }

    /**
     * Sync one tdb time table to the vxs: patch it when it already exists there, create it otherwise.
     * @param timeTable the time table from the tdb
     * @param vxsTimeTableOpt the matching time table on the vxs, if any
     * @param client the vxs to sync to
     * @param recorderDevice the vxs device record
     * @return the time table as built from the tdb record
     */
    private TimeTable syncTimetableToVxs(TimeTableInfo timeTable, Optional<TimeTable> vxsTimeTableOpt,
                                         VxStorageClient client, DeviceInfo recorderDevice) {
        // Throws IllegalStateException when the recorder lacks time table support. The public
        // callers check supportsTimeTables first. The private path through
        // syncTimeTables(schedule) does not, so it fails on the earlier getTimeTables call or
        // here.
        Preconditions.checkState(client.supportsTimeTables());

        if (vxsTimeTableOpt.isPresent()) {
            TimeTable existing = vxsTimeTableOpt.get();
            TimeTable.Patch patch = TimeTableTranslator.buildTimeTablePatch(timeTable, existing);

            // An empty patch means the tdb and vxs copies already agree, so no request is sent.
            if (!patch.getPatchKeys().isEmpty()) {
                LOG.debug("Patching existing TimeTable {} on {} with {}",
                        existing.getName(),
                        recorderDevice.getHost(),
                        patch);

                // A vxs table without an edit link cannot be patched. The IllegalStateException
                // propagates to the caller instead of being logged.
                URI editUri = existing.getLinkUri(SerenityRelationEnum.EDIT)
                        .orElseThrow(IllegalStateException::new);
                try (SerenityResponse response = client.patchResourceWithUri(editUri, patch)) {
                    ResponseUtil.warnIfNotSuccessful(response, "Failed to update timetable {} on {}",
                            timeTable.getName(), recorderDevice.getHost());
                }
            } else {
                LOG.debug("Not patching existing TimeTable {} on {}", existing.getName(), recorderDevice.getHost());
            }
        } else {
            LOG.debug("Creating TimeTable {} on VxS {}", timeTable.getName(), recorderDevice.getHost());

            URI addTimeTable = client.getRelFromCollectionOffSystem(SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES,
                    SerenityRelationEnum.MELDAVIK_REL_ADD_TIME_TABLE);
            try (SerenityResponse response = client.postResourceToUri(addTimeTable,
                    TimeTableTranslator.toNewTimeTable(timeTable))) {
                ResponseUtil.warnIfNotSuccessful(response, "Failed to create timetable {} on {}",
                        timeTable.getName(), recorderDevice.getHost());
            }
        }

        // This always returns the translated tdb record, whether the vxs call succeeded, failed or
        // was skipped.
        return TimeTableTranslator.toTimeTable(timeTable);
    }

    /**
     * Update the time tables for a recorder.
     * @param recorderDevice the vxs to update
     * @param timeTable the timetable to update
     */
    public void updateTimeTable(DeviceInfo recorderDevice, TimeTableInfo timeTable) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        if (vxStorageClient.supportsTimeTables()) {
            TimeTables timeTables = vxStorageClient.getResourceOffSystemResource(TimeTables.class,
                    SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES,
                    ImmutableMap.of("id", timeTable.getId()));

            // Only the first match for the id is used. If the vxs does not have the table, nothing
            // is created here; creation only happens through the schedule sync.
            if (!timeTables.getTimetables().isEmpty()) {
                TimeTable vxsTimeTable = timeTables.getTimetables().get(0);
                syncTimetableToVxs(timeTable, Optional.ofNullable(vxsTimeTable), vxStorageClient, recorderDevice);
            }
        }
    }

    /**
     * Remove the time table from the recorder.
     * @param recorderDevice the recorder
     * @param timeTableId the id of the time table to be deleted
     */
    public void deleteTimeTable(DeviceInfo recorderDevice, String timeTableId) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        if (vxStorageClient.supportsTimeTables()) {
            TimeTables timeTables = vxStorageClient.getResourceOffSystemResource(TimeTables.class,
                    SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES,
                    ImmutableMap.of("id", timeTableId));

            if (!timeTables.getTimetables().isEmpty()) {
                TimeTable vxsTimeTable = timeTables.getTimetables().get(0);

                // Optional.get throws NoSuchElementException if the vxs table has no delete link.
                // The response is closed without checking its status.
                vxStorageClient.deleteResourceWithUri(vxsTimeTable.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get())
                        .close();
            }
        }
    }

    public static URI buildDefaultDdfUri(Host ip) {
        return UriBuilder
                .fromPath("/ddf")
                .scheme("https")
                .host(ip.toString())
                .port(9443)
                .build();
    }

    /**
     * Order matters here. The device is added under the new ddid first, then assigned and recorded
     * in the db, and the old vxs entry is deleted last. A failed add or assign returns early, so
     * the old entry stays on the vxs and recording is not lost.
     */
    private void syncDeviceWithMismatchedDdid(DeviceInfo recorder,
                                              DataStorageInfo dataStorageInfo,
                                              DeviceInfo device,
                                              DataStorage dataStorage,
                                              Device recorderDevice,
                                              List<DeviceAssignment> assignments,
                                              VxStorageClient client) {

        Host ip = recorder.getHost();

        // add this device with new ddid to vxs
        NewDevice newDevice = buildNewDevice(device);

        try (SerenityResponse vxsResponse = addDeviceToVxStorage(recorder, client, newDevice)) {
            if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() != Response.Status.Family.SUCCESSFUL) {
                LOG.warn("Could not add device {} to VxS {}", newDevice, ip);
                return;
            }
        }

        if (!assignments.isEmpty()) {
            // need to assign the device to the data storage
            NewDeviceAssignment newDeviceAssignment = NewDeviceAssignment.builder().deviceId(device.getId()).build();
            NewDeviceAssignments newDeviceAssignments = NewDeviceAssignments.builder().addAssignments(newDeviceAssignment).build();

            // If the data storage has no assign link, a null URI is passed to postResourceToUri.
            URI assignUri = dataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGN).orElse(null);
            try (SerenityResponse vxsResponse = client.postResourceToUri(assignUri, newDeviceAssignments)) {
                if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() != Response.Status.Family.SUCCESSFUL) {
                    LOG.warn("Could not add device {} to VxS {}", newDevice, ip);
                    return;
                }
            }

            DeviceAssignmentInfo assignmentInfo = com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo.builder()
                    .id(UUID.randomUUID().toString())
                    .dataStorage(dataStorageInfo)
                    .camera(device)
                    .build();
            // The assignment row and all its data source assignment rows are committed together.
            // If any insert fails before commit, none are kept.
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                datastore.insert(assignmentInfo);
                for (DataSourceInfo dataSourceInfo : datastore.readAll(DataSourceInfo.class,
                        (Operation) DataSourceInfo.Field.PARENT.isEqualTo(device))) {
                    // The recording start is reported before each data source assignment row is
                    // inserted. The row starts with recording and capturing set to false, and
                    // those flags are not set from that call here.
                    recorderManager.onStartRecordingDataSource(dataSourceInfo.getId(), recorder.getId());
                    DataSourceAssignmentInfo dataSourceAssignmentInfo = DataSourceAssignmentInfo.builder()
                            .dataSource(dataSourceInfo)
                            .parent(assignmentInfo)
                            .recording(false)
                            .capturing(false)
                            .build();
                    datastore.insert(dataSourceAssignmentInfo);
                }
                tx.commit();
            }
        }

        LOG.info("Deleting Device {} from VxS {} due to mismatched ddid", recorderDevice.getId(), recorder.getId());
        // Optional.get throws if the old device has no delete link. By this point the new device
        // has already been added.
        URI deleteUri = recorderDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get();
        deleteResourceWithUri(deleteUri, client);

    }

    /**
     * A body that cannot be parsed as a SerenityError counts as not a conflict, so a non-error or
     * empty body returns false rather than throwing.
     */
    private boolean isConflict(SerenityResponse vxsResponse) {

        try {
            SerenityError error = vxsResponse.getResponseEntity(SerenityError.class);
            return error.getCode() == SerenityCode.CONFLICT;
        } catch (Exception e) {
            return false;
        }

    }

    
    /**
     * Request a camera refresh on the vxs.
     * @param recorderDevice the recorder
     * @param idOfDeviceToRefresh the id of the device to refresh
     */
    public void refreshDeviceOnVxs(DeviceInfo recorderDevice, String idOfDeviceToRefresh) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        Optional<Device> device = vxStorageClient.getDevice(idOfDeviceToRefresh);

        if (!device.isPresent()) {
            LOG.warn("Did not find device {} to refresh on VxS {}", idOfDeviceToRefresh, recorderDevice.getIp());
            return;
        }

        Optional<URI> refreshUri = device.get().getLinkUri(SerenityRelationEnum.MELDAVIK_REL_REFRESH);
        // A missing refresh link is treated as a recorder capability gap. It is logged at debug
        // level and not treated as a failure.
        if (!refreshUri.isPresent()) {
            LOG.debug("VxS {} does not support refresh for device {}", recorderDevice.getIp(), idOfDeviceToRefresh);
            return;
        }

        try (SerenityResponse resp = vxStorageClient.postResourceToUri(refreshUri.get(), SerenityClient.IGNORED_RESOURCE)) {
            ResponseUtil.warnIfNotSuccessful(resp, "Failed to refresh device {} on VXS recorder {}", idOfDeviceToRefresh, recorderDevice.getIp());
        }
    }

    public List<VolumeGroup> getVolumeGroups(DeviceInfo recorderDevice, Map<String, Object> queryParams) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        ConfigVxStorage vxsConfig = vxStorageClient.getVxsConfig();
        Optional<URI> volumeGroupsUri = vxsConfig.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VOLUME_GROUPS);
        // Execution continues after this log, so a missing link makes volumeGroupsUri.get() throw
        // NoSuchElementException.
        if (!volumeGroupsUri.isPresent()){
            LOG.debug("VolumeGroups link not present on {}", recorderDevice.getIp());
        }
        return vxStorageClient.getVolumeGroups(volumeGroupsUri.get(), queryParams);
    }

    public List<Volume> getVolumes(DeviceInfo recorderDevice, Map<String, Object> queryParams){
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        ConfigVxStorage vxsConfig = vxStorageClient.getVxsConfig();
        Optional<URI> volumesUri = vxsConfig.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VOLUMES);
        // As with volume groups, a missing link is only logged, and the get() below throws.
        if (!volumesUri.isPresent()) {
            LOG.debug("Volumes link not present on {}", recorderDevice.getIp());
        }
        return vxStorageClient.getVolumes(volumesUri.get(), queryParams);
    }

    public void replaceCameraIfExists(DeviceInfo recorder, String oldCameraId, DeviceInfo newCamera, DeviceReplacementRequest replacementRequest) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorder);
        // Nothing happens when the old camera is absent or has no replace link.
        vxStorageClient.getDevice(oldCameraId)
            .flatMap(dev -> dev.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_REPLACE))
            .ifPresent(replaceUri -> {
                AlwaysLogger.log("Replacing Device {} on VxS {} ({})",
                    oldCameraId,
                    recorder.getId(),
                    recorder.getHost());

                Optional<Device> newDeviceOpt = vxStorageClient.getDevice(newCamera.getId());
                if (!newDeviceOpt.isPresent()) {
                    LOG.info("Adding replacement Device {} to VxS {}", newCamera.getId(), recorder.getId());

                    try (SerenityResponse resp = addDeviceToVxStorage(recorder, vxStorageClient, buildNewDevice(newCamera))) {
                        // Unlike the other sync paths, failures here throw, so the replace request
                        // is never sent after a failed add.
                        ResponseUtil.throwIfNotSuccessful(resp, "Failed to add replacement camera %s to VXS %s", newCamera.getId(), recorder.getId());
                    }
    
                    // wait a little bit after adding the new device before doing the replacement
                    SleepUtil.sleepForSeconds(5L);
                }

                try (SerenityResponse resp = vxStorageClient.postResourceToUri(replaceUri, replacementRequest)) {
                    // The entity is buffered so getResponseData can still read the body for the
                    // error message after the status check.
                    resp.bufferEntity();
                    ResponseUtil.throwIfNotSuccessful(resp, "Failed to replace camera %s on VXS %s -- %s", oldCameraId, recorder.getId(), resp.getResponseData());
                }
            });
    }
    
    public Diagnostic getDiagnostic(DeviceInfo recorder) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorder);
        return vxStorageClient.getDiagnostic();
    }

    /**
     * Synchronize the config for snmp
     * @param recorderDevice the vxs to sync to
     * @param vxStorageClient to the vxs
     */
    private void syncSnmpConfig(DeviceInfo recorderDevice, VxStorageClient vxStorageClient) {

        // SNMP config is a singleton row. If it is absent, this returns without touching the vxs.
        final SnmpConfigInfo snmpConfig = datastore.readOne(SnmpConfigInfo.class).orElse(null);

        if (snmpConfig == null) {
            LOG.warn("Could not sync SNMP config because the singleton config does not exist");
            return;
        }

        LOG.debug("Syncing SNMP config to VxS {}", recorderDevice.getId());

        Config vxConfig = vxStorageClient.getResourceOffSystemResource(
            Config.class,
            SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION,
            Collections.emptyMap());

        URI configUri = vxConfig.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_SNMP).orElse(null);
        // A vxs without an SNMP config link is skipped quietly, unless v3 is enabled locally, in
        // which case a warning is logged.
        if (configUri == null) {
            if (snmpConfig.isV3Enabled()) {
                LOG.warn("Could not find config URI on VxS {}", recorderDevice.getId());
            }
            return;
        }

        ConfigSnmp remoteConfigSnmp = vxStorageClient.getResourceFromUri(
            ConfigSnmp.class,
            configUri,
            Collections.emptyMap());

        // A missing remote version counts as NONE, which means disabled.
        boolean isRemoteEnabled = !remoteConfigSnmp.getVersion()
            .orElse(SnmpVersionEnum.NONE).equals(SnmpVersionEnum.NONE);

        boolean isLocalEnabled = snmpConfig.isV1V2cEnabled() || snmpConfig.isV3Enabled();

        // The sync is skipped only when both sides are disabled. If the local side is disabled but
        // the remote side is enabled, a patch with only the port is still sent.
        if (!isLocalEnabled && !isRemoteEnabled) {
            LOG.debug("Not syncing SNMP config to VxS {} since it is already disabled", recorderDevice.getId());
            return;
        }

        URI editUri = remoteConfigSnmp.getLinkUri(SerenityRelationEnum.EDIT).orElse(null);
        if (editUri == null) {
            LOG.warn("Could not sync SNMP config because edit link is not present on VxS {}", recorderDevice.getId());
            return;
        }

        final ConfigSnmp.Patch.Builder patchBuilder = ConfigSnmp.Patch.builder()
            .port(snmpConfig.getPort());

        // v3 takes precedence when both v3 and v1/v2c are enabled locally. Optional credentials
        // are added to the patch only when present.
        if (snmpConfig.isV3Enabled()) {
            patchBuilder
                .version(SnmpVersionEnum.SNMP3)
                .v3AuthProtocol(snmpConfig.getV3AuthProtocol())
                .v3PrivacyProtocol(snmpConfig.getV3PrivacyProtocol());

            snmpConfig.getV3ReadUsername()
                .ifPresent(u -> patchBuilder.v3ReadUsername(u));
            snmpConfig.getV3ReadAuthPassword()
                .ifPresent(p -> patchBuilder.v3ReadAuthPassword(p));
            snmpConfig.getV3ReadPrivacyPassword()
                .ifPresent(p -> patchBuilder.v3ReadPrivacyPassword(p));

        } else if (snmpConfig.isV1V2cEnabled()) {
            patchBuilder.version(SnmpVersionEnum.SNMP2C);
            snmpConfig.getV1V2cReadCommunityString()
                .ifPresent(c -> patchBuilder.v2cReadCommunityString(c));
        }

        final ConfigSnmp.Patch patch = patchBuilder.build();

        try (SerenityResponse resp = vxStorageClient.patchResourceWithUri(editUri, patch)) {
            ResponseUtil.warnIfNotSuccessful(resp, "Failed to sync SNMP config to VxS {}", recorderDevice.getId());
        }
    }

    public Retentions getRetention(DeviceInfo vxsDevice, Optional<String> dataSourceId) {
        VxStorageClient vxStorageClient = getVxStorageClient(vxsDevice);
        DataStorage dataStorage = vxStorageClient.getBuiltInDataStorage(vxsDevice);
        URI reportUri = dataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_RETENTIONS).orElse(null);
        // Recorders without a retention link get an empty Retentions instead of an error.
        if (reportUri == null){
            LOG.warn("VXS {} does not support Retention report", (Object) vxsDevice.getName().orElse(null));
            return Retentions.builder().build();
        }
        // With no data source id, the report covers every data source on the built-in storage.
        Map<String, Object> qp = dataSourceId.isPresent() ? ImmutableMap.of("data_source_id", dataSourceId.get())
            : Collections.emptyMap();
        return vxStorageClient.getResourceFromUri(Retentions.class, reportUri, qp);
    }
}
