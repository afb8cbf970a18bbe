package com.meldavik.vms.recordermanager.vxs;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.common.net.MediaType;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.recordermanager.RecorderManagerUtil;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.types.Bookmark;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewClip;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewLockedBookmark;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.Schedules;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageBookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to VxS recorders through per-device VxStorageClient instances. Failures are reported
 * through return values or logs in most methods, while the config and failover methods throw
 * instead.
 */
public class VxsRecorderManagerUtil {

    private static final Logger LOG = LoggerFactory.getLogger(VxsRecorderManagerUtil.class);

    private static final MediaType MULTIPART_MIXED = MediaType.create("multipart", "mixed");

    /**
     * Keyed by recorder device id. Entries are closed in bulk by stop() and per device by
     * localCleanup().
     */
    private final ConcurrentHashMap<String, SerenityWebSocketClient> recorderDeviceIdToWebSocketClient = new ConcurrentHashMap<>();
    /**
     * Concurrent key set, so threads can add and remove recorder ids without outside locking.
     * localCleanup() clears a recorder's entry.
     */
    private final Set<String> recorderDeviceIdsWithFailoverResync = ConcurrentHashMap.newKeySet();

    /**
     * Patches the camera's assignment on the recorder behind dataStorage. The volume group is sent
     * only when volumeGroupId is set. A set value of null is passed through as-is, which is
     * distinct from leaving the field out.
     */
    public AssignmentResponse updateAssignment(DataStorageInfo dataStorage, DeviceInfo cameraDevice, OptionallySet<String> volumeGroupId) {
        Preconditions.checkNotNull(dataStorage);
        Preconditions.checkNotNull(cameraDevice);

        DeviceAssignment.Patch.Builder patchBuilder = DeviceAssignment.Patch.builder();

        if (volumeGroupId.isSet()) {
            patchBuilder.volumeGroupId((volumeGroupId.orElseNull()));
        }

        // Takes the first device of the storage. An empty device set throws NoSuchElementException
        // here, before the try block, so it is not converted into an AssignmentResponse.
        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

        SerenityResponse vxsResponse = null;
        try {
            Device vxsCameraDevice = vxStorageClient.getDevice(cameraDevice.getId()).orElse(null);
            if (vxsCameraDevice == null) {
                String errorMessage = String.format("Camera device %s does not exist on VxS %s",
                        cameraDevice.getId(), recorderDevice.getHost());
                return new AssignmentResponse(AssignmentResponseCode.DEVICE_NOT_ASSIGNED, errorMessage);
            }

            // A missing assignments link throws NoSuchElementException from get(). The generic
            // catch below turns that into OTHER_FAILURE.
            URI assignmentsUri = vxsCameraDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS).get();
            List<DeviceAssignment> vxsAssignmentsList = vxStorageClient.getDeviceAssignments(assignmentsUri, Collections.emptyMap());

            // A camera may hold assignments to several storages. The one whose storage belongs to
            // this recorder is found by resolving assignment to storage to device, which costs two
            // extra requests per assignment.
            DeviceAssignment vxStorageAssignment = null;
            for (DeviceAssignment aVxStorageAssignment : vxsAssignmentsList) {
                URI dataStorageUri = aVxStorageAssignment.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE).get();
                DataStorage vxsDataStorage = vxStorageClient.getResourceFromUri(DataStorage.class, dataStorageUri, Collections.emptyMap());

                URI recorderDeviceUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICE).get();
                Device vxsRecorderDevice = vxStorageClient.getResourceFromUri(Device.class, recorderDeviceUri, Collections.emptyMap());

                if (vxsRecorderDevice.getId().equals(recorderDevice.getId())) {
                    vxStorageAssignment = aVxStorageAssignment;
                    break;
                }
            }
            if (vxStorageAssignment == null) {
                String errorMessage = String.format("Camera device %s is not assigned to data storage %s on VxS %s",
                        cameraDevice.getId(), dataStorage.getId(), recorderDevice.getHost());
                return new AssignmentResponse(AssignmentResponseCode.DEVICE_NOT_ASSIGNED, errorMessage);
            }

            // Only the matched assignment is patched, using its own EDIT link. The response is
            // kept in a variable so the finally block can close it on every path.
            vxsResponse = vxStorageClient.patchResourceWithUri(vxStorageAssignment.getLinkUri(SerenityRelationEnum.EDIT).get(), patchBuilder.build());

            AssignmentResponse response;
            // Any 2xx status counts as success. Otherwise the recorder's response body is passed
            // back as the rejection message.
            if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL) {
                response = new AssignmentResponse(AssignmentResponseCode.OK, "Success");
            } else {
                response = new AssignmentResponse(AssignmentResponseCode.RECORDER_REJECTION, vxsResponse.getResponseData());
            }

            return response;
        } catch (ProcessingException ex) {
            String errorMessage = String.format("Communication error when assigning camera %s to VxS %s",
                    cameraDevice.getId(), recorderDevice.getHost());
            LOG.warn(errorMessage, ex);
            return new AssignmentResponse(AssignmentResponseCode.COMMUNICATION_FAILURE, errorMessage);
        } catch (Exception ex) {
            String errorMessage = String.format(
                    "Unexpected exception when assigning camera %s to VxS %s, exception message %s",
                    cameraDevice.getId(), recorderDevice.getHost(), ex.getMessage());
            LOG.warn(errorMessage, ex);
            return new AssignmentResponse(AssignmentResponseCode.OTHER_FAILURE, errorMessage);
        } finally {
            if (vxsResponse != null) {
                vxsResponse.close();
            }
        }
    }

    /**
     * Asks the recorder to pull a clip from the camera's own (edge) storage into the recorder's
     * built-in storage. Returns false, never throws, on any failure.
     */
    public boolean addClip(DeviceInfo recorderDevice, String dataSourceId, Range<DateTime> timeRange) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        try {
            String embedParamValue = RecorderManagerUtil
                    .buildEmbedQueryParamValue(SerenityRelationEnum.MELDAVIK_REL_DEVICE);
            // The device is requested embedded, to save a round trip. Line 155 falls back to
            // following the link when the recorder does not embed it.
            DataSources vxsDataSources = vxStorageClient.getResourceOffSystemResource(DataSources.class,
                    SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES,
                    ImmutableMap.of("id", dataSourceId, "embed", embedParamValue));
            if (vxsDataSources.getDataSources().isEmpty()) {
                LOG.warn("Cannot find data source {} on VxS {}", dataSourceId, recorderDevice.getHost());
                return false;
            }

            DataSource vxsDataSource = vxsDataSources.getDataSources().get(0);
            Device vxsCameraDevice = vxsDataSource.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICE);
            if (vxsCameraDevice == null) {
                URI deviceUri = vxsDataSource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICE).get();
                vxsCameraDevice = vxStorageClient.getResourceFromUri(Device.class, deviceUri, Collections.emptyMap());
            }

            // A camera without a data storage link has no edge recording, so there is nothing to
            // copy.
            URI cameraDataStorageUri = vxsCameraDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE)
                    .orElse(null);
            if (cameraDataStorageUri == null) {
                LOG.warn("Data source {} on VxS {} has no edge clips", dataSourceId, recorderDevice.getHost());
                return false;
            }

            DataStorage vxsCameraDataStorage = vxStorageClient.getResourceFromUri(DataStorage.class,
                    cameraDataStorageUri, Collections.emptyMap());
            DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);

            URI addClipUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_CLIP).orElse(null);
            if (addClipUri == null) {
                LOG.warn("VxS {} doesn't support adding clips", recorderDevice.getHost());
                return false;
            }

            // The clip names the camera's storage as its source. The request is posted to the
            // add-clip link of the recorder's built-in storage. Both endpoints of timeRange must
            // be bounded, or lowerEndpoint/upperEndpoint throw IllegalStateException, which the
            // generic catch turns into false.
            NewClip newClip = NewClip.builder()
                    .dataSourceId(dataSourceId)
                    .dataStorageId(vxsCameraDataStorage.getId())
                    .startTime(timeRange.lowerEndpoint())
                    .endTime(timeRange.upperEndpoint())
                    .build();
            try (SerenityResponse vxsResponse = vxStorageClient.postResourceToUri(addClipUri, newClip)) {
                return (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL);
            }
        } catch (ProcessingException ex) {
            String errorMessage = String.format("Communication error when adding edge clip to VxS %s",
                    recorderDevice.getHost());
            LOG.warn(errorMessage, ex);
            return false;
        } catch (Exception ex) {
            String errorMessage = String.format(
                    "Unexpected exception when adding edge clip to VxS %s, exception message %s",
                    recorderDevice.getHost(), ex.getMessage());
            LOG.warn(errorMessage, ex);
            return false;
        }
    }

    /**
     * Returns JPEG snapshots from the first clip matching the time range, or an empty list when
     * there is no clip, no snapshot link, a non-2xx reply or a read error. ProcessingException is
     * not caught here and propagates.
     */
    public List<JpegSnapshot> getClipJpegImageData(DataStorageInfo dataStorage, DataSourceInfo dataSource,
                                                   Range<DateTime> timeRange, Optional<Integer> width,
                                                   Optional<Integer> offset) {
        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        // At most one clip is fetched, and only it is used, so snapshots are never gathered across
        // several clips.
        List<Clip> vxStorageClips = vxStorageClient.getClips(recorderDevice, dataSource.getId(), timeRange,
                Optional.empty(), Optional.of(1), false);
        if (vxStorageClips.isEmpty()) {
            return Collections.emptyList();
        }
        Clip vxStorageClip = vxStorageClips.get(0);
        URI snapshotsUri = vxStorageClip.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_SNAPSHOTS).orElse(null);
        if (snapshotsUri == null) {
            LOG.warn("No snapshot link found, VxS {} clip {}", recorderDevice.getHost(), vxStorageClip);
            return Collections.emptyList();
        }

        Map<String, Object> queryParams = new HashMap<>();
        // Times are sent as ISO 8601 in GMT whatever the DateTime's zone. The optional width and
        // offset are added only when present.
        queryParams.put("start_time", DateTimeUtil.dateTimeAsISO8601GMTString(timeRange.lowerEndpoint()));
        queryParams.put("end_time", DateTimeUtil.dateTimeAsISO8601GMTString(timeRange.upperEndpoint()));
        if (width.isPresent()) {
            queryParams.put("width", Integer.toString(width.get()));
        }
        if (offset.isPresent()) {
            queryParams.put("offset", Integer.toString(offset.get()));
        }

        // Requests the raw body as multipart/mixed. Each part becomes one JpegSnapshot.
        try (SerenityResponse vxsResponse = vxStorageClient.getRawFromUri(MULTIPART_MIXED, snapshotsUri, queryParams)) {
            if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() != Response.Status.Family.SUCCESSFUL) {
                LOG.warn("Coiuld not retrieve snapshots from VxS {} URI {} queryParams {}",
                        recorderDevice.getHost(), snapshotsUri, queryParams);
                return Collections.emptyList();
            }

            // The MultiPart is closed separately from the response so its parts are released even
            // when conversion fails.
            try (MultiPart multipart = vxsResponse.getResponseEntity(MultiPart.class)) {
                return RecorderManagerUtil.convertToJpegSnapshotList(multipart);
            } catch (IOException ex) {
                LOG.warn("Caught exception while reading snaphots", ex);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Does nothing when the recorder does not know the device. Existing devices are brought in
     * line with the core's record.
     */
    public void updateDeviceInfoOnVxs(DeviceInfo recorderDevice, DeviceInfo otherDevice) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        Device vxsDevice = vxStorageClient.getDevice(otherDevice.getId()).orElse(null);
        if (vxsDevice != null) {
            ensureVxsDeviceMatchesCore(recorderDevice, otherDevice, vxsDevice, vxStorageClient);
        }
    }

    /**
     * Pushes only schedules that cover all data sources. Other schedules reach the recorder
     * through modifySchedule. The empty data source set is passed because such a schedule lists
     * none.
     */
    public void createSchedule(DeviceInfo recorderDevice, ScheduleInfo schedule) {
        Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage = Collections.emptySet();

        if (schedule.isAllDataSources()) {
            VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

            // Time tables are synced before the schedule is added, presumably because the schedule
            // can refer to them.
            if (vxStorageClient.supportsTimeTables()) {
                syncTimeTables(vxStorageClient, recorderDevice, schedule);
            }

            URI addScheduleUri = vxStorageClient.getRelFromCollectionOffSystem(SerenityRelationEnum.MELDAVIK_REL_SCHEDULES,
                    SerenityRelationEnum.MELDAVIK_REL_ADD_SCHEDULE);

            addScheduleToVxs(recorderDevice, schedule, addScheduleUri, dataSourceIdsInScheduleAndAssignedToVxStorage,
                    vxStorageClient);
        }
    }

    /**
     * Adds or updates the schedule when it applies to this recorder. When it no longer applies, it
     * is deleted, but only if its data sources changed, so unrelated edits leave the recorder
     * alone.
     */
    public void modifySchedule(DeviceInfo recorderDevice, ScheduleInfo schedule, Set<String> dataSourceIdsInSchedule,
                               boolean dataSourcesModified) {
        // Filled by doesScheduleApplyToVxStorageDevice with the schedule's data sources assigned
        // to this recorder, then passed on to the add or update call.
        Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage = new HashSet<>();

        // Throws NoSuchElementException when the recorder device has no data storage.
        if (doesScheduleApplyToVxStorageDevice(recorderDevice.getDataStorage().get(), schedule, dataSourceIdsInSchedule,
                dataSourceIdsInScheduleAndAssignedToVxStorage)) {
            LOG.debug("Schedule {} does apply to VxS {}", schedule.getName().orElse(schedule.getId()), recorderDevice.getHost());

            VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

            if (vxStorageClient.supportsTimeTables()) {
                syncTimeTables(vxStorageClient, recorderDevice, schedule);
            }

            Schedules vxsSchedules = vxStorageClient.getResourceOffSystemResource(Schedules.class,
                    SerenityRelationEnum.MELDAVIK_REL_SCHEDULES,
                    ImmutableMap.of("id", schedule.getId()));
            if (!vxsSchedules.getSchedules().isEmpty()) {
                Schedule scheduleOnRecorder = vxsSchedules.getSchedules().get(0);
                updateScheduleOnVxs(recorderDevice, schedule, scheduleOnRecorder,
                        dataSourceIdsInScheduleAndAssignedToVxStorage, vxStorageClient);
            } else {
                // With no existing schedule of this id, it is created through the collection's add
                // link. The schedule's id is looked up in the query at line 283, so an existing
                // one is updated instead of duplicated.
                URI addScheduleUri = vxsSchedules.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_SCHEDULE).get();
                addScheduleToVxs(recorderDevice, schedule, addScheduleUri,
                        dataSourceIdsInScheduleAndAssignedToVxStorage, vxStorageClient);
            }
        } else if (dataSourcesModified) {
            LOG.debug("Removing schedule {} that no longer applies to VxS {}",
                    schedule.getName().orElse(schedule.getId()), recorderDevice.getHost());
            deleteSchedule(recorderDevice, schedule.getId());
        }
    }

    /**
     * A schedule that is absent on the recorder is ignored. The delete response is closed right
     * away and its status is not checked.
     */
    public void deleteSchedule(DeviceInfo recorderDevice, String scheduleId) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

        Schedules vxsSchedules = vxStorageClient.getResourceOffSystemResource(Schedules.class,
                SerenityRelationEnum.MELDAVIK_REL_SCHEDULES, ImmutableMap.of("id", scheduleId));

        if (!vxsSchedules.getSchedules().isEmpty()) {
            Schedule scheduleOnRecorder = vxsSchedules.getSchedules().get(0);
            vxStorageClient
                    .deleteResourceWithUri(
                            scheduleOnRecorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get())
                    .close();
        }
    }

    /**
     * Drops all per-recorder local state, the WebSocket client and the failover resync mark,
     * without contacting the recorder.
     */
    public void localCleanup(String recorderDeviceId) {
        closeRecorderWebSocketClient(recorderDeviceId);
        recorderDeviceIdsWithFailoverResync.remove(recorderDeviceId);
    }

    /**
     * Closes every WebSocket client. An exception from one is suppressed so the rest still close.
     * The map itself is not cleared.
     */
    public void stop() {
        Suppressor.start().doSuppressedForEach(
                recorderDeviceIdToWebSocketClient.values(),
                SerenityWebSocketClient::close
        );
    }

    public void updateConfig(DeviceInfo vxsDevice, ConfigVxStorage.Patch patch) {
        VxStorageClient client = getVxStorageClient(vxsDevice);

        ConfigVxStorage vxsConfig = client.getVxsConfig();
        URI editVxsConfigUri = vxsConfig.getLinkUri(SerenityRelationEnum.EDIT).orElseThrow(IllegalStateException::new);

        try (SerenityResponse response = client.patchResourceWithUri(editVxsConfigUri, patch)) {
            // The VxS answers a successful patch with 204 No Content. Any other code, including
            // 200, throws IllegalStateException. The response body is given as an extra message
            // argument but has no %s placeholder, so it does not appear in the message.
            Preconditions.checkState(response.getResponseCode() == 204, "Failed to update remote VXS", response.getResponseData());
        }
    }

    public ConfigVxStorage getConfig(DeviceInfo vxsDevice) {
        VxStorageClient client = getVxStorageClient(vxsDevice);
        return client.getVxsConfig();
    }

    /**
     * The device to join must exist on this recorder before the failover group is set.
     * addVxsForFailover registers it first when missing.
     */
    public void setFailoverGroup(DeviceInfo vxsDevice, DeviceInfo deviceToJoin) {
        VxStorageClient client = getVxStorageClient(vxsDevice);

        ConfigVxStorage vxsConfig = client.getVxsConfig();

        addVxsForFailover(vxsDevice, deviceToJoin, client);

        URI setFailoverUri = vxsConfig.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_SET_FAILOVER_GROUP)
                .orElseThrow(IllegalStateException::new);

        try (SerenityResponse response = client.postResourceToUri(setFailoverUri, ResourceString.builder().value(deviceToJoin.getId()).build())) {
            Preconditions.checkState(response.getResponseCode() == 204, "Failed to update remote VXS", response.getResponseData());
        }
    }

    /**
     * Registers deviceToAdd on the recorder as a RECORDER device, unless a device with that id
     * already exists there. Only 201 Created counts as success.
     */
    private void addVxsForFailover(DeviceInfo vxsDevice, DeviceInfo deviceToAdd, VxStorageClient client) {
        if (client.getDevice(deviceToAdd.getId()).isPresent()) {
            return;
        }

        NewDevice newDevice = NewDevice.builder()
                .id(deviceToAdd.getId())
                .name(deviceToAdd.getName().orElse(null))
                .host(deviceToAdd.getHost())
                .port(deviceToAdd.getPort().orElse(null))
                .endpoints(ImmutableList.copyOf(deviceToAdd.getEndpoints()))
                .type(DeviceTypeEnum.RECORDER)
                .username(deviceToAdd.getUsername().orElse("admin"))
                .password(deviceToAdd.getPassword().orElse("admin"))
                .build();

        try (SerenityResponse resp = addDeviceToVxStorage(vxsDevice, client, newDevice)) {
            Preconditions.checkState(resp.getResponseCode() == 201, "Failed to add device");
        }
    }

    /**
     * Creates a locked bookmark on the recorder that owns dataStorageInfo and appends the
     * resulting link to newDataStorageBookmarks. Returns empty on success. On any failure it
     * returns the storage, so callers can collect the storages that failed, and the list is left
     * unchanged.
     */
    public Optional<DataStorageInfo> createLockedBookmark(
            BookmarkInfo bookmarkInfo,
            DataStorageInfo dataStorageInfo,
            List<DataStorageBookmarkInfo> newDataStorageBookmarks
    ) {
        try {
            final NewLockedBookmark newLockedBookmark = NewLockedBookmark.builder()
                    .groupId(bookmarkInfo.getGroupId().orElse(null))
                    .dataSourceId(bookmarkInfo.getDataSource().getId())
                    .name(bookmarkInfo.getName().orElse(null))
                    .description(bookmarkInfo.getDescription().orElse(null))
                    .time(bookmarkInfo.getTime())
                    .startTime(bookmarkInfo.getStartTime())
                    .endTime(bookmarkInfo.getEndTime())
                    .build();

            // A storage with no recorder device yields null here. The exception that follows is
            // caught and reported as a failure for this storage.
            final DeviceInfo deviceInfo = getRecorderDevice(dataStorageInfo).orElse(null);
            final Bookmark vxsBookmark = getVxStorageClient(deviceInfo).createLockedBookmark(newLockedBookmark);
            final String lockId = vxsBookmark.getId();

            DataStorageBookmarkInfo createdDataStorageBookmarkInfo = DataStorageBookmarkInfo.builder()
                    .dataStorage(dataStorageInfo)
                    .dataStorageSpecificId(lockId)
                    .parent(bookmarkInfo)
                    .build();

            newDataStorageBookmarks.add(createdDataStorageBookmarkInfo);
        } catch (Exception ex) {
            LOG.error("Failed to create LOCKED Bookmark on VXS Recorder [{}[", dataStorageInfo, ex);
            return Optional.of(dataStorageInfo);
        }
        return Optional.empty();
    }
}
