package com.meldavik.vms.recordermanager.vxs;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.recordermanager.RecorderManagerUtil;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceReplacementInfo;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VxsRecorderManagerUtil {
    private static final Logger LOG = LoggerFactory.getLogger(VxsRecorderManagerUtil.class);

    private final DataStore datastore;


    private VxsDataInterfaceHelper dataInterfaceHelper;



    public List<Clip> getClips(DataSourceInfo dataSource, DeviceInfo recorderDevice,
            Range<DateTime> timeRange, Optional<RecordType> recordType, Optional<Integer> limit, boolean getEdgeClips) {
        List<Clip> vxStorageClips;
        try {
            VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
            LOG.info("Retrieving DataSource {} Clips from VxStorage Device {} with time range {} record type {}",
                    dataSource.getId(), recorderDevice.getHost(), timeRange, recordType);
            vxStorageClips = vxStorageClient.getClips(recorderDevice, dataSource.getId(), timeRange, recordType, limit, getEdgeClips);
        } catch (Exception ex) {
            LOG.warn("Could not retrieve clips from VxStorage {}, skipping.", recorderDevice, ex);
            // Any failure to reach the VxS or read its clips yields an empty list rather than an
            // exception, so callers cannot tell "no clips" from "unreachable".
            return Collections.emptyList();
        }

        List<Clip> translatedClips = new ArrayList<>();
        // This sits outside the try, so a recorder with no data storage throws here instead of
        // returning an empty list.
        String dataStorageId = recorderDevice.getDataStorage().get().getId();

        for (Clip vxStorageClip : vxStorageClips) {
            Clip.Builder translatedClipBuilder = Clip.builder(vxStorageClip)
                    .dataSourceName(dataSource.getName().orElse(null));

            setClipDataStorageIdAndSourceDataStorageId(getEdgeClips, vxStorageClip, dataStorageId, translatedClipBuilder);

            ImmutableList<DataInterface> vxStorageDataInterfaces = vxStorageClip.getDataInterfaces().orElse(null);
            // Clips that carry no data interfaces get legacy interfaces built from the recorder,
            // data source and clip start time.
            if (vxStorageDataInterfaces == null || vxStorageDataInterfaces.isEmpty()) {
                vxStorageDataInterfaces = RecorderManagerUtil.getLegacyClipDataIntefaces(recorderDevice, 5544, dataSource.getId(), vxStorageClip.getStartTime());
            }

            translatedClipBuilder.dataInterfaces(vxStorageDataInterfaces);

            Clip translatedClip = translatedClipBuilder.build();
            translatedClips.add(translatedClip);
        }

        return translatedClips;

    }

    /**
     * Returns the VxS clips as they come, with no data source name, storage IDs or legacy
     * interfaces filled in. Errors are not caught.
     */
    public List<Clip> getEdgeClips(DeviceInfo recorderDevice, DataSourceInfo dataSource, Range<DateTime> timeRange, Optional<Integer> limit) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        return vxStorageClient.getClips(recorderDevice, dataSource.getId(),
                                        timeRange, Optional.empty(), limit, true);
    }

    private void setClipDataStorageIdAndSourceDataStorageId(boolean getEdgeClips, Clip vxStorageClip, String dataStorageId,
            Clip.Builder translatedClipBuilder) {
        // Edge clips keep the storage IDs the VxS reported. Other clips are stamped with the
        // recorder's own data storage ID.
        if (getEdgeClips) {
            translatedClipBuilder.dataStorageId(vxStorageClip.getDataStorageId().orElse(null));
            translatedClipBuilder.sourceDataStorageId(vxStorageClip.getSourceDataStorageId().orElse(null));
        } else {
            translatedClipBuilder.dataStorageId(dataStorageId);
            // This compares the Optionals, so two empty values also count as equal. In that case
            // the clip is treated as recorded locally and both IDs become the recorder's storage
            // ID.
            if (vxStorageClip.getDataStorageId().equals(vxStorageClip.getSourceDataStorageId())) {
                translatedClipBuilder.sourceDataStorageId(dataStorageId);
            } else {
                translatedClipBuilder.sourceDataStorageId(vxStorageClip.getSourceDataStorageId().orElse(null));
            }
        }
    }

    private boolean syncAssignmentsDevicesAndDataSources(DeviceInfo recorderDevice, VxStorageClient vxStorageClient, boolean vxsProxy) {
        DataStorageInfo dataStorage = recorderDevice.getDataStorage().get();
        DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);
        // Only the datastore's failover flag is written, and only when it differs from what the
        // VxS reports.
        if (dataStorage.isFailoverEnabled() != vxsDataStorage.isFailover().orElse(false)) {
            datastore.update(DataStorageInfo.class, dataStorage.identity(),
                    DataStorageInfo.Field.FAILOVER_ENABLED.set(dataStorage.isFailoverEnabled()));
        }

        // The map is filled here and shrunk by syncExistingAssignments, so the two sync calls
        // below must keep this order.
        Map<String, VxsDeviceData> vxsDeviceIdToDeviceData = getDeviceIdToVxsDeviceData(recorderDevice, vxStorageClient, vxsDataStorage).orElse(null);
        // An empty result means the VxS devices could not be gathered. Assignments are then left
        // untouched and the sync reports no change.
        if (vxsDeviceIdToDeviceData == null) {
            return false;
        }

        boolean assignmentsChanged;
        assignmentsChanged = syncExistingAssignments(recorderDevice, dataStorage, vxStorageClient, vxsDeviceIdToDeviceData, vxsProxy);
        // Uses |= rather than || so syncNewAssignments always runs, even when the existing
        // assignments already changed.
        assignmentsChanged |= syncNewAssignments(recorderDevice, dataStorage, vxStorageClient, vxsDataStorage, vxsDeviceIdToDeviceData, vxsProxy);

        // The failover flag comes from the datastore copy read at the start of this method, not
        // from the VxS.
        if (dataStorage.isFailoverEnabled()) {
            List<Device> vxsRecorderDevices = vxsDeviceIdToDeviceData.values().stream()
                                                                     .map(VxsDeviceData::getDevice)
                                                                     .filter(d -> d.getType() == DeviceTypeEnum.RECORDER)
                                                                     .collect(Collectors.toList());
            syncFailoverMonitoringVxs(recorderDevice, vxStorageClient, vxsRecorderDevices);
        }
        return assignmentsChanged;
    }

    private boolean syncExistingAssignments(DeviceInfo recorderDevice, DataStorageInfo dataStorage, VxStorageClient vxStorageClient, Map<String, VxsDeviceData> vxsDeviceIdToDeviceData, boolean vxsStreamingProxy) {
        Host recorderIpAddress = recorderDevice.getHost();
        boolean assignmentsChanged = false;
        // The transaction is committed once per camera assignment, so a failure on one camera
        // leaves the ones already committed in place.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            for (DeviceAssignmentInfo assignment : datastore.readAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage))) {
                DeviceInfo cameraDevice = assignment.getCamera();
                // Removing the entry matters: whatever is left in the map afterwards is treated by
                // syncNewAssignments as devices not yet in the datastore. If it only read the
                // entry, every camera already assigned would be processed again as new.
                VxsDeviceData vxsDeviceData = vxsDeviceIdToDeviceData.remove(cameraDevice.getId());
                // A camera counts as still assigned only if the VxS returned it with at least one
                // assignment. A device with no assignments takes the removal path below.
                if (vxsDeviceData != null && !vxsDeviceData.getAssignments().isEmpty()) {
                    ensureVxsDeviceMatchesCore(recorderDevice, cameraDevice, vxsDeviceData.getDevice(), vxStorageClient);
                    // If the camera is initializing, then do not attempt to recreate any data source assignments.
                    if (vxsDeviceData.getDevice().getStatus()
                                                 .map(s -> s.contains(DeviceStatusEnum.INITIALIZING))
                                                 .orElse(false)) {
                        continue;
                    }
                    Map<String, DataSource> vxsDataSourceIdToDataSource = vxsDeviceData.getDataSourceIdToDataSource();
                    List<DataSourceAssignmentInfo> removedDataSourceAssignments = new ArrayList<>();
                    for (DataSourceAssignmentInfo dataSourceAssignment : assignment.getDataSourceAssignments()) {
                        DataSourceInfo dataSource = dataSourceAssignment.getDataSource();
                        // Each matched data source is removed from the map. The loop after this
                        // one treats whatever is left as data sources the VxS records but the
                        // datastore has no assignment for.
                        DataSource vxsDataSource = vxsDataSourceIdToDataSource.remove(dataSource.getId());
                        // The VxS no longer records this data source for the camera. It is only
                        // collected here and removed further down, after a second check against
                        // the VxS.
                        if (vxsDataSource == null) {
                            removedDataSourceAssignments.add(dataSourceAssignment);
                            continue;
                        }
                        ensureVxsDataSourceMatchesCore(recorderDevice, dataSource, vxsDataSource, vxStorageClient);
                        dataSourceAssignment.setRecording(vxsDataSource.isRecording().orElse(false));
                        dataSourceAssignment.setCapturing(vxsDataSource.isCapturing().orElse(false));
                        // isDirty is read after both setters, so lastModified is bumped only when
                        // recording or capturing actually changed.
                        if (dataSourceAssignment.isDirty()) {
                            // Recording or capturing state changed, so mark the data source as modified now.
                            dataSource.setLastModified(DateTime.now());
                        }
                        syncAssignmentInterfacesWithCore(vxsDataSource, dataSourceAssignment, vxsStreamingProxy);
                    }
                    for (DataSourceAssignmentInfo removedDataSourceAssignment : removedDataSourceAssignments) {
                        DataSourceInfo dataSource = removedDataSourceAssignment.getDataSource();
                        // Query the VxS again, since the assignment may have been added after the synchronization read it.
                        if (assignmentExistsOnVxS(recorderDevice, vxStorageClient, dataSource)) {
                            continue;
                        }
                        LOG.info("Assignment to data source {} removed from VxS {}, removing from datastore", dataSource, recorderIpAddress);
                        datastore.remove(removedDataSourceAssignment);
                        RecorderManagerUtil.setDataSourceLastModifiedIfNecessary(removedDataSourceAssignment);
                        // The in-memory assignment is kept in step with the datastore, so the
                        // isEmpty check below sees the removal just made.
                        assignment.removeDataSourceAssignments(removedDataSourceAssignment);
                        // A camera assignment with no data source assignments left is removed too,
                        // so no empty assignment stays in the datastore.
                        if (assignment.getDataSourceAssignments().isEmpty()) {
                            LOG.info("Assignment {} has no data source assignments, removing from datastore", assignment);
                            datastore.remove(assignment);
                        }
                        assignmentsChanged = true;
                    }
                    for (DataSource vxsDataSource : vxsDataSourceIdToDataSource.values()) {
                        DataSourceInfo dataSource = datastore.getById(DataSourceInfo.class, vxsDataSource.getId()).orElse(null);
                        // Only data sources already known to the datastore get an assignment.
                        // Unknown ones are left on the VxS as they are.
                        if (dataSource == null) {
                            // Data source unknown to the datastore; skip it.
                            continue;
                        }
                        DataSourceAssignmentInfo dataSourceAssignment =
                                DataSourceAssignmentInfo.builder()
                                                        .dataSource(dataSource)
                                                        .parent(assignment)
                                                        .recording(vxsDataSource.isRecording().orElse(false))
                                                        .capturing(vxsDataSource.isCapturing().orElse(false))
                                                        .build();
                        LOG.info("Adding data source assignment {} found on VxS {} to datastore", dataSourceAssignment, recorderIpAddress);
                        datastore.insert(dataSourceAssignment);
                        RecorderManagerUtil.setDataSourceLastModifiedIfNecessary(dataSourceAssignment);
                        assignment.addDataSourceAssignments(dataSourceAssignment);
                        syncAssignmentInterfacesWithCore(vxsDataSource, dataSourceAssignment, vxsStreamingProxy);
                        assignmentsChanged = true;
                    }
                } else {
                    // Before removing the camera assignment, check on the VxS that it is indeed gone.
                    if (assignmentExistsOnVxS(recorderDevice, vxStorageClient, cameraDevice)) {
                        // The assignment still exists on the VxS; leave it alone.
                        continue;
                    }

                    DeviceReplacementInfo replacement =
                            datastore.readOne(DeviceReplacementInfo.class,
                                             DeviceReplacementInfo.Field.REPLACEMENT_DEVICE.isEqualTo(cameraDevice))
                                    .orElse(null);
                    if (replacement != null) {
                        // The camera replaces an old device; carry out the replacement on the VxS.
                        vxsDeviceData = vxsDeviceIdToDeviceData.remove(replacement.getOldDeviceId());
                        if (vxsDeviceData != null) {
                            URI replaceUri = vxsDeviceData.getDevice().getLinkUri(SerenityRelationEnum.MELDAVIK_REL_REPLACE).orElse(null);
                            if (replaceUri != null) {
                                // The replacement device is added to the VxS before the replace request.
                                addDeviceToVxStorage(cameraDevice, vxStorageClient, buildNewDevice(cameraDevice));

                                DeviceReplacementRequest replacementRequest =
                                        DeviceReplacementRequest.builder()
                                                                .replacementDeviceId(cameraDevice.getId())
                                                                .build();
                                try (SerenityResponse resp = vxStorageClient.postResourceToUri(replaceUri, replacementRequest)) {
                                    resp.bufferEntity();
                                    // A non-success response throws out of the sync, which also
                                    // skips the commit for this camera.
                                    ResponseUtil.throwIfNotSuccessful(resp,
                                            "Failed to replace camera %s on VXS %s -- %s",
                                            vxsDeviceData.getDevice().getId(),
                                            recorderDevice.getId(),
                                            resp.getResponseData());
                                }
                            } else {
                                LOG.warn("Replacement of {} not processed on VxS {} because it does not have replacement link",
                                        replacement.getOldDeviceId(), recorderDevice.getId());
                            }
                            // After a replacement is attempted, or skipped for lack of a link, the
                            // assignment is kept. Only a camera with no replacement record, or
                            // whose old device is not on the VxS, falls through to removal.
                            continue;
                        }
                    }

                    LOG.info("Assignment to camera {} removed from VxS {}, removing from datastore", cameraDevice, recorderIpAddress);
                    datastore.remove(assignment);
                    assignment.getDataSourceAssignments()
                              .forEach(dsa -> RecorderManagerUtil.setDataSourceLastModifiedIfNecessary(dsa));
                    assignmentsChanged = true;
                }
                try {
                    // A constraint violation is logged and swallowed, so a concurrent insert of
                    // the same assignment does not stop the sync.
                    tx.commit();
                } catch (DataStoreConstraintViolationException ex) {
                    // Another synchronization may have inserted the same assignment concurrently.
                    LOG.info("Background synchronization task encountered a DataStoreContraintVolationException when inserting an assignment that exists on VxS but not in datastore. Assuming concurrent insertion");
                }
            }
        }
        return assignmentsChanged;
    }

    private void syncAssignmentInterfacesWithCore(
            DataSource vxsDataSource,
            DataSourceAssignmentInfo dataSourceAssignment,
            boolean vxsStreamingProxy) {
        // With the streaming proxy, interfaces are synced from the VxS. Without it, any stored
        // interfaces are removed from the datastore and cleared from the assignment.
        if (vxsStreamingProxy) {
            dataInterfaceHelper.syncDataInterfacesWithCore(
                    vxsDataSource, dataSourceAssignment.getDataSource(), dataSourceAssignment);
        } else if (!dataSourceAssignment.getInterfaces().isEmpty()) {
            dataSourceAssignment.getInterfaces().forEach(datastore::remove);
            dataSourceAssignment.clearInterfaces();
        }
    }

    private boolean syncNewAssignments(DeviceInfo recorderDevice, DataStorageInfo dataStorage, VxStorageClient vxStorageClient, DataStorage vxsDataStorage, Map<String, VxsDeviceData> vxsDeviceIdToDeviceData, boolean vxsStreamingProxy) {
        Host recorderIpAddress = recorderDevice.getHost();
        boolean assignmentsChanged = false;

        for (VxsDeviceData vxsDeviceData : vxsDeviceIdToDeviceData.values()) {
            Device vxsDevice = vxsDeviceData.getDevice();

            // Recorder devices are never given assignments. When failover is enabled they are
            // passed to failover monitoring instead.
            if (vxsDevice.getType() == DeviceTypeEnum.RECORDER) {
                continue;
            }

            // A device the datastore does not know by ID is resolved in this order: a pending
            // replacement, then a ddid match, then the IP, type and port query. Only a device that
            // passes all of these and still has assignments is inserted as unknown.
            DeviceInfo device = datastore.getById(DeviceInfo.class, vxsDevice.getId()).orElse(null);
            if (device == null) {
                DeviceReplacementInfo replacement =
                        datastore.readOne(DeviceReplacementInfo.class,
                                DeviceReplacementInfo.Field.OLD_DEVICE_ID.isEqualTo(vxsDevice.getId()))
                                .orElse(null);
                if (replacement != null) {
                    URI replaceUri = vxsDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_REPLACE).orElse(null);
                    if (replaceUri != null) {
                        DeviceReplacementRequest replacementRequest =
                                DeviceReplacementRequest.builder()
                                                        .replacementDeviceId(replacement.getReplacementDevice().getId())
                                                        .build();
                        try (SerenityResponse resp = vxStorageClient.postResourceToUri(replaceUri, replacementRequest)) {
                            resp.bufferEntity();
                            ResponseUtil.throwIfNotSuccessful(resp,
                                    "Failed to replace camera %s on VXS %s -- %s",
                                    vxsDeviceData.getDevice().getId(),
                                    recorderDevice.getId(),
                                    resp.getResponseData());
                        }
                    } else {
                        LOG.warn("Replacement of {} not processed on VxS {} because it does not have replacement link",
                                replacement.getOldDeviceId(), recorderDevice.getId());
                    }
                    // The replace request covers this device, so no assignment is created for the
                    // old ID.
                    continue;
                }

                if (vxsDevice.getDdid().isPresent()) {
                    // No match for the device ID; look the device up by its ddid instead.
                    device = datastore.readOne(DeviceInfo.class, DeviceInfo.Field.DDID.isEqualTo(vxsDevice.getDdid().get())).orElse(null);
                    if (device != null) {
                        LOG.warn("Found device {} with mismatched ddid {} (VxS has {})", device.getId(), vxsDevice.getDdid().get(), vxsDevice.getId());
                        syncDeviceWithMismatchedDdid(recorderDevice, dataStorage, device, vxsDataStorage, vxsDevice, vxsDeviceData.getAssignments(), vxStorageClient);
                        // Devices matched only by ddid are handed to syncDeviceWithMismatchedDdid
                        // and skip the assignment insertion below.
                        continue;
                    }
                }

                // Unassigned devices that the datastore does not know are ignored rather than
                // deleted from the VxS.
                if (vxsDeviceData.getAssignments().isEmpty()) {
                    LOG.debug("Ignoring unassigned device on VXS {} that is not in datastore [{}]", recorderIpAddress, vxsDevice);
                    continue;
                }

                // An existing device counts as a conflict only if it has no system set. The port
                // must match when the VxS reports one, and must be absent when it does not.
                Optional<DeviceInfo> matchingDevice = datastore.readOne(DeviceInfo.class, Query.and(
                        DeviceInfo.Field.IP.isEqualTo(vxsDevice.getIp()),
                        DeviceInfo.Field.TYPE.isEqualTo(vxsDevice.getType()),
                        // Only match devices that have no system set.
                        DeviceInfo.Field.SYSTEM.doesNotExist(),
                        vxsDevice.getPort()
                                .map(DeviceInfo.Field.PORT::isEqualTo)
                                .orElse(DeviceInfo.Field.PORT.doesNotExist())));

                // Check again that the device still exists on the VxS.
                boolean deviceIsStillPresent = vxStorageClient.getDevice(vxsDevice.getId()).isPresent();
                // The device is fetched again because the VxS list may be stale. A device deleted
                // in the meantime is neither inserted nor deleted here.
                if (!deviceIsStillPresent) {
                    LOG.debug("On further inspection, unknown device {} was deleted from VxS {}", vxsDevice.getId(), recorderIpAddress);
                    // move to the next vxsDeviceData to process
                    continue;
                }

                else if (!matchingDevice.isPresent()) {
                    LOG.info("Discovered unknown device {} on VXS {}", vxsDevice.getIp(), recorderIpAddress);
                    device = insertUnknownDeviceIntoDataStore(recorderIpAddress, vxsDeviceData, vxsDevice);
                } else {
                    LOG.debug("Deleting unknown device {} from VXS {} which conflicts with device {} in local database",
                            vxsDevice.getId(), recorderIpAddress, matchingDevice.get().getId());
                }
            }

            // Reached with a device that is either known or just inserted. A null device (a
            // conflict) or one flagged deleted goes to the delete branch.
            if (device != null && !device.isDeleted()) {
                if (vxsDeviceData.getAssignments().isEmpty()) {
                    ensureVxsDeviceMatchesCore(recorderDevice, device, vxsDeviceData.getDevice(), vxStorageClient);
                } else {
                    // Insert the assignments found on the VxS within one transaction.
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        DeviceAssignmentInfo assignment = null;
                        for (DataSource vxsDataSource : vxsDeviceData.getDataSourceIdToDataSource().values()) {
                            DataSourceInfo dataSource = datastore.getById(DataSourceInfo.class, vxsDataSource.getId()).orElse(null);
                            if (dataSource == null) {
                                // Data source unknown to the datastore; skip it.
                                continue;
                            }
                            // This check asks the VxS once per data source, guarding against
                            // assignments that were removed after the device list was read.
                            if (!assignmentExistsOnVxS(recorderDevice, vxStorageClient, dataSource)) {
                                // Only insert assignments that are confirmed to exist on the VxS.
                                continue;
                            }
                            // The camera assignment is created lazily, so it is inserted only when
                            // at least one data source is known and confirmed on the VxS. This way
                            // no empty assignment is stored.
                            if (assignment == null) {
                                assignment = DeviceAssignmentInfo.builder()
                                        .id(UUID.randomUUID().toString())
                                        .dataStorage(dataStorage)
                                        .camera(device)
                                        .build();

                                LOG.info("Adding assignment {} found on VxS {} to datastore", assignment, recorderIpAddress);
                                datastore.insert(assignment);
                            }
                            DataSourceAssignmentInfo dataSourceAssignment =
                                    DataSourceAssignmentInfo.builder()
                                                            .dataSource(dataSource)
                                                            .parent(assignment)
                                                            .recording(vxsDataSource.isRecording().orElse(false))
                                                            .capturing(vxsDataSource.isCapturing().orElse(false))
                                                            .build();
                            LOG.info("Adding data source assignment {} found on VxS {} to datastore", dataSourceAssignment, recorderIpAddress);
                            datastore.insert(dataSourceAssignment);
                            RecorderManagerUtil.setDataSourceLastModifiedIfNecessary(dataSourceAssignment);
                            assignment.addDataSourceAssignments(dataSourceAssignment);
                            syncAssignmentInterfacesWithCore(vxsDataSource, dataSourceAssignment, vxsStreamingProxy);
                            assignmentsChanged = true;
                        }
                        try {
                            tx.commit();
                        } catch (DataStoreConstraintViolationException ex) {
                            // Another synchronization may have inserted the same assignment concurrently.
                            LOG.info("Background synchronization task encountered a DataStoreContraintVolationException when inserting an assignment that exists on VxS but not in datastore. Assuming concurrent insertion");
                        }
                    }
                }
            } else {
                // get() throws if the VxS device has no delete link.
                URI deleteUri = vxsDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get();
                if (deleteResourceWithUri(deleteUri, vxStorageClient)) {
                    LOG.info("Deleted device {} from VxS {} which was already deleted in datastore", device, recorderIpAddress);
                } else {
                    LOG.warn("Could not delete device {} from VxS {} which was already deleted in datastore", device, recorderIpAddress);
                }
            }
        }
        return assignmentsChanged;
    }

}
