package com.meldavik.vms.recordermanager.vxs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.recordermanager.RecorderManagerImpl;
import com.meldavik.vms.recordermanager.RecorderManagerUtil;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewSchedule;
import com.meldavik.vms.serenity.types.NewSituation;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.Situation;
import com.meldavik.vms.serenity.types.SituationDefaults;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VxsRecorderManagerUtil {

    private static final Logger LOG = LoggerFactory.getLogger(VxsRecorderManagerUtil.class);

    /**
     * Selects all the IDs of a DataSourceInfo
     */
    public static final SelectOperation<DataSourceInfo, String> SELECT_DATA_SOURCE_IDS =
            new SelectOperation<>(DataSourceInfo.Field.ID, String.class, SelectOperation.SelectOp.COLUMN);

    private final DataStore datastore;
    private final RecorderManagerImpl recorderManager;
    private final ConcurrentHashMap<String, SerenityWebSocketClient> recorderDeviceIdToWebSocketClient = new ConcurrentHashMap<>();
    private final Set<String> recorderDeviceIdsWithFailoverResync = ConcurrentHashMap.newKeySet();

    private static OnlineAndAuthenticatedResult checkOnlineAndAuthenticated(Host ip, int maxDeviceContactAttempts,
            int retryIntervalMillis, Callable<VxStorageClient> clientProvider) {
        boolean deviceIsOnline = false;
        boolean deviceIsAuthenticated = true;
        boolean deviceIsAuthExpired = false;
        VxStorageClient vxStorageClient = null;
        // Tries at most maxDeviceContactAttempts times; with zero or less the loop never runs and
        // the result reports offline with a null client.
        for (int tries=1; tries<=maxDeviceContactAttempts; tries++) {
            try {
                vxStorageClient = clientProvider.call();
                // if we get this far, the device is online AND we have a serenity client instance which must have successfully
                // authenticated to the device
                deviceIsOnline = true;
                // deviceIsAuthenticated starts true, so the result reports authenticated whenever
                // no 403 auth error was seen, including when every try failed.
                deviceIsAuthenticated = true;
                break;
            } catch (SerenityClientException ex) {
                // if it's a 403 and an unauthenticated error, then we know the device is online but not authenticated
                if (ex.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode() &&
                        ex.getError().map((e) -> e.getCode() == SerenityCode.UNAUTHENTICATED).orElse(false)) {
                    deviceIsOnline = true;
                    deviceIsAuthenticated = false;
                    break;
                }
                // if it's a 403 and an auth expired error, then we know the device is online but not authenticated
                if (ex.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode() &&
                        ex.getError().map((e) -> e.getCode() == SerenityCode.AUTH_EXPIRED).orElse(false)) {
                    deviceIsOnline = true;
                    deviceIsAuthenticated = false;
                    deviceIsAuthExpired = true;
                    LOG.warn("Failed to poll device {}", ip, ex);
                    break;
                }
                LOG.warn("Failed on try {} to poll device {}", tries, ip, ex);
            } catch (Exception ex) {
                LOG.warn("Failed on try {} to poll device {}", tries, ip, ex);
            }
            /* For any other cases, we could not reach the device */
            LOG.debug("Will sleep for {} ms then attempt to poll device {} again", retryIntervalMillis, ip);
            // Reached only after a failed try, including after the last one, so an all-failure run
            // sleeps once more before returning.
            SleepUtil.sleepForMillis(retryIntervalMillis);
        }
        return new OnlineAndAuthenticatedResult(vxStorageClient, deviceIsOnline, deviceIsAuthenticated, deviceIsAuthExpired);
    }

    private void connectWebSocket(DeviceInfo recorderDevice, VxStorageClient vxStorageClient) {
        LOG.info("Connecting websocket to VxS recorder {}", recorderDevice.getHost());

        // The notification request registers for situationTypes; the recorder answers with the
        // websocket location in the Location header.
        NotificationRequest notificationRequest = NotificationRequest.builder()
                .addSituationTypes(situationTypes)
                .userNotification(false)
                .build();

        URI wssUri;
        try (SerenityResponse resp = vxStorageClient.postResourceOffSystemResource(SerenityRelationEnum.MELDAVIK_REL_EVENT_WSS,
                notificationRequest)) {
            wssUri = URI.create(resp.getLocation());
        }

        final String recorderDeviceId = recorderDevice.getId();

        final SerenityClientBuilder clientBuilder = vxStorageClient.getClientBuilder();

        SerenityWebSocketClient webSocketClient = clientBuilder.buildWebSocketClient(wssUri,
                new SerenityWebSocketClient.MessageListener() {
                    @Override
                    public void onEvents(Events events) {
                        onVxsEvents(events, recorderDeviceId);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Errors and disconnects both drop the client from the map so a later sync
                        // can reconnect; closing twice is harmless because only the first remove
                        // returns the client.
                        closeRecorderWebSocketClient(recorderDeviceId);
                    }

                    @Override
                    public void onDisconnect() {
                        closeRecorderWebSocketClient(recorderDeviceId);
                    }
                });

        // A client already mapped for this recorder is replaced without being closed.
        recorderDeviceIdToWebSocketClient.put(recorderDeviceId, webSocketClient);

        LOG.info("Successfully connected websocket to VxS recorder {}", recorderDevice.getHost());
    }

    private void onVxsEvents(Events vxsEvents, String recorderDeviceId) {
        for (Event vxsEvent : vxsEvents.getEvents()) {

            InternalSituationTypeEnum situationType =
                    InternalSituationTypeEnum.fromString(vxsEvent.getSituationType()).orElse(null);
            if (situationType == null) {
                LOG.warn("Unexpectedly received event with situation {} from recorder {}, ignoring",
                        vxsEvent.getSituationType(), recorderDeviceId);
                continue;
            }

            // ensure that the event device id and the recorder's device id match

            if (!vxsEvent.getSourceDeviceId().equals(recorderDeviceId)) {
                continue;
            }

            SerenityEvent internalEvent = SerenityEvent.builder()
                    .situation(situationType)
                    .time(vxsEvent.getTime())
                    .sourceDeviceId(recorderDeviceId)
                    .addProperties(mapVxsEventPropertiesToInternalEventProperties(vxsEvent.getProperties()))
                    .build();

            recorderManager.onRecorderEvent(internalEvent);

            // The event is forwarded first and then the recorder is flagged; the flag set is
            // concurrent because websocket callbacks run apart from the sync code.
            if (situationType == InternalSituationTypeEnum.SYSTEM_FAILOVER_STARTED ||
                    situationType == InternalSituationTypeEnum.SYSTEM_FAILOVER_COMPLETED) {
                LOG.info("Received {} from monitoring recorder {}, scheduling for immediate resync",
                        situationType, recorderDeviceId);
                recorderDeviceIdsWithFailoverResync.add(recorderDeviceId);
            }
        }
    }

    private static Map<EventPropertyKey, Object> mapVxsEventPropertiesToInternalEventProperties(
            Map<String, Object> vxsEventProperties) {
        Map<EventPropertyKey, Object> result = new HashMap<>();
        // Property keys without a matching EventPropertyKey are silently dropped rather than
        // failing the event.
        for (Map.Entry<String, Object> vxsEventProp : vxsEventProperties.entrySet()) {
            EventPropertyKey.fromString(vxsEventProp.getKey())
                    .ifPresent((pk) -> result.put(pk, vxsEventProp.getValue()));
        }
        return result;
    }

    /**
     * remove makes close happen at most once per registered client even if onError and
     * onDisconnect both fire.
     */
    private void closeRecorderWebSocketClient(String recorderDeviceId) {
        SerenityWebSocketClient webSocketClient = recorderDeviceIdToWebSocketClient.remove(recorderDeviceId);
        if (webSocketClient != null) {
            try {
                webSocketClient.close();
            }
            catch (IOException e) {
                // ignore error
            }
        }
    }

    private void syncExternalSituations(DeviceInfo recorderDevice, VxStorageClient vxStorageClient) {
        String vxStorageDeviceId = recorderDevice.getId();
        // getDataStorage() returns an Optional, so get() throws when no storage is attached and
        // never yields null; the null check below only covers a present-but-null value.
        DataStorageInfo dataStorage = recorderDevice.getDataStorage().get();
        if (dataStorage == null) {
            LOG.warn("Cannot find data storage associated to VxStorage recorder {}, not sync-ing external situations",
                    vxStorageDeviceId);
            return;
        }

        LOG.info("Preparing 'sync external situations' request for VxStorage device ID {}", vxStorageDeviceId);

        if (!vxStorageClient.supportsSituations()) {
            return;
        }

        // Pull all the external situations from the recorder
        List<Situation> situationsFromVxs = vxStorageClient.getSituations(
                vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_SITUATIONS),
                ImmutableMap.of("q", "(type likei 'external/')"));

        URI createUri = vxStorageClient.getRelFromCollectionOffSystem(SerenityRelationEnum.MELDAVIK_REL_SITUATIONS,
                SerenityRelationEnum.MELDAVIK_REL_ADD_SITUATION);

        // VXS Situations from live data
        final Map<Pair<String, Optional<String>>, Situation> situationsOnVxsMap =
                situationsFromVxs.stream()
                        .collect(Collectors.toMap(s -> Pair.of(s.getType(), s.getSourceDeviceId()),
                                s -> s));

        // get all local VXC3 situations
        for (SituationInfo localSituation : datastore.readAll(SituationInfo.class,
                SituationInfo.Field.TYPE.like("external"))) {
            // Ensure it is an external situation
            if (!localSituation.getType().startsWith(SituationDefaults.getCustomTypePrefix())) {
                continue;
            }

            // Removing the match instead of just reading it is what drives deletion: whatever is
            // left in the map after this loop has no local counterpart and gets deleted from the
            // recorder below.
            Situation matchingSituationOnVxs = situationsOnVxsMap.remove(
                    Pair.of(localSituation.getType(), localSituation.getSourceDeviceId()));

            // If no matching situation on VXS, add it to the VXS
            if (matchingSituationOnVxs == null) {
                NewSituation newSituation = NewSituation.builder()
                        .properties(ImmutableList.copyOf(localSituation.getProperties()))
                        .sourceDeviceId(localSituation.getSourceDeviceId().orElse(null))
                        .type(localSituation.getType())
                        .log(false)
                        .build();

                try (SerenityResponse response = vxStorageClient.postResourceToUri(createUri, newSituation)) {
                    if (!ResponseUtil.isSuccessful(response)) {
                        LOG.warn("Failed to add situation [{}] to vxs [{}], response [{}]", localSituation,
                                vxStorageDeviceId, response);
                    }
                }
                catch (Exception e) {
                    LOG.warn("Failed to add situation [{}] to vxs [{}]", localSituation, vxStorageDeviceId, e);
                }
            }
        }

        // Delete all the VXS situations that had no corresponding local situation
        for (Situation situationToDelete : situationsOnVxsMap.values()) {
            // Recorder situations without a delete link are left in place.
            situationToDelete.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).ifPresent(uri -> {
                try (SerenityResponse response = vxStorageClient.deleteResourceWithUri(uri)) {
                    if (!ResponseUtil.isSuccessful(response)) {
                        LOG.warn("Failed to delete situation [{}] from vxs [{}], response [{}]", situationToDelete,
                                vxStorageDeviceId, response);
                    }
                }
                catch (Exception e) {
                    LOG.warn("Failed to delete situation [{}] from vxs [{}]", situationToDelete, vxStorageDeviceId, e);
                }
            });
        }
    }

    private void syncSchedules(DeviceInfo recorderDevice, VxStorageClient vxStorageClient) {
        // sync-up recording schedules with this VMS
        String vxStorageDeviceId = recorderDevice.getId();
        // As in syncExternalSituations, get() throws on an empty Optional before the null check
        // can run, so a recorder without data storage aborts the sync with an exception rather
        // than logging and returning.
        DataStorageInfo dataStorage = recorderDevice.getDataStorage().get();
        if (dataStorage == null) {
            LOG.warn("Cannot find data storage associated to VxStorage recorder {}, not sync-ing schedules",
                    vxStorageDeviceId);
            return;
        }

        if (dataStorage.isFailoverEnabled()) {
            LOG.info("Not syncing schedules for failover VxStorage device ID {}", vxStorageDeviceId);
            return;
        }

        LOG.info("Preparing sync request for VxStorage device ID {}", vxStorageDeviceId);

        Map<String, TimeTable> vxsTimeTables = Collections.emptyMap();
        if (vxStorageClient.supportsTimeTables()) {
            List<TimeTable> timeTablesList = vxStorageClient.getTimeTables(
                    vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES), Collections.emptyMap());
            // toMap throws if the recorder reports two time tables with the same id. When time
            // tables are unsupported this stays an empty map, so nothing is deleted in the time
            // table cleanup at the end.
            vxsTimeTables = timeTablesList.stream().collect(Collectors.toMap(TimeTable::getId, Function.identity()));
        }

        // get all the schedules on the VXS
        String embedParamValue = RecorderManagerUtil.buildEmbedQueryParamValue(SerenityRelationEnum.MELDAVIK_REL_RESOURCES);
        List<Schedule> vxsSchedulesList = vxStorageClient.getSchedules(
                vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_SCHEDULES),
                ImmutableMap.of("embed", embedParamValue)
        );

        Map<String, Schedule> schedulesOnRecorderMap = new HashMap<>();
        for (Schedule vxsSchedule : vxsSchedulesList) {
            schedulesOnRecorderMap.put(vxsSchedule.getId(), vxsSchedule);
        }

        // get all data sources on the VXS local DB
        Operation<DataSourceAssignmentInfo> assignedToDataStorage = DataSourceAssignmentInfo.Field.PARENT
                .join(DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage));
        Set<String> idsAssignedToVxs = ImmutableSet.copyOf(
                datastore.selectAll(SELECT_DATA_SOURCE_IDS,
                        DataSourceInfo.Field.ASSIGNMENTS.semiJoin(assignedToDataStorage)));

        Set<String> timeTableIdsThatApplyToVxs = new HashSet<>();
        // check to see if we need to add or update the schedules
        for (ScheduleInfo schedule : datastore.readAll(ScheduleInfo.class)) {
            // Get data sources for each schedule that is assigned to the specific VXS in question
            Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage = Collections.emptySet();
            // An all-data-sources schedule always applies and keeps an empty id set;
            // addScheduleToVxs and updateScheduleOnVxs receive that empty set in that case.
            if (!schedule.isAllDataSources()) {
                // Get all the data source ids that are in this schedule
                Set<String> dataSourceIdsInSchedule = ImmutableSet.copyOf(
                        datastore.selectAll(SELECT_DATA_SOURCE_IDS,
                                DataSourceInfo.Field.SCHEDULES.contains(schedule)));

                // Find data sources that are both in schedule and assigned to the VXS in question
                dataSourceIdsInScheduleAndAssignedToVxStorage = ImmutableSet.copyOf(
                        Sets.intersection(idsAssignedToVxs, dataSourceIdsInSchedule));

                // An empty intersection means none of the schedule's data sources are assigned to
                // this recorder. The schedule is then skipped, so it is also not removed from
                // schedulesOnRecorderMap and any copy on the recorder is deleted below.
                if (dataSourceIdsInScheduleAndAssignedToVxStorage.isEmpty()) {
                    // Assume that if the schedule itself is assigned via data source THEN doesn't apply

                    LOG.info("Recording Schedule ID {} DOES NOT apply to VxStorage {}", schedule.getId(),
                            recorderDevice.getHost());
                    continue;
                }

            }

            if (vxStorageClient.supportsTimeTables()) {
                Set<TimeTableInfo> timeTables = getScheduleTimeTables(schedule);
                syncTimeTables(vxStorageClient, recorderDevice, vxsTimeTables, timeTables);
                // Ids are only collected for schedules that apply to this recorder; any recorder
                // time table outside this set is deleted after the loop, so this must run before
                // that cleanup.
                timeTables.forEach((table) -> timeTableIdsThatApplyToVxs.add(table.getId()));
            }

            LOG.info("Checking if Recording Schedule {} exists on VxStorage {}", schedule.getId(),
                    recorderDevice.getHost());
            // remove rather than get: schedules left in the map after the loop exist only on the
            // recorder and are deleted below, so every schedule that applies must be taken out
            // here.
            Schedule scheduleOnRecorder = schedulesOnRecorderMap.remove(schedule.getId());

            if (scheduleOnRecorder == null) {
                // The schedule is NOT on the VXS, so add it
                URI addScheduleUri = vxStorageClient.getRelFromCollectionOffSystem(SerenityRelationEnum.MELDAVIK_REL_SCHEDULES,
                        SerenityRelationEnum.MELDAVIK_REL_ADD_SCHEDULE);
                addScheduleToVxs(recorderDevice, schedule, addScheduleUri,
                        dataSourceIdsInScheduleAndAssignedToVxStorage, vxStorageClient);
            } else {
                // Update schedules on the VXS
                updateScheduleOnVxs(recorderDevice, schedule, scheduleOnRecorder,
                        dataSourceIdsInScheduleAndAssignedToVxStorage, vxStorageClient);
            }
        }

        // These are schedules on the VXS that don't match any schedules on the VXC3, so remove them
        for (Map.Entry<String, Schedule> entry : schedulesOnRecorderMap.entrySet()) {
            LOG.info("Removing schedule {} from VxStorage {}", entry.getKey(), recorderDevice.getHost());
            // get() throws if the recorder schedule has no delete link, which stops the remaining
            // deletions and the time table cleanup.
            vxStorageClient.deleteResourceWithUri(entry.getValue().getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get()).close();
        }

        // Remove time tables on the VXS that no applicable schedule uses
        for (String timeTableIdToDelete : Sets.difference(vxsTimeTables.keySet(), timeTableIdsThatApplyToVxs)) {
            TimeTable timeTableToDelete = vxsTimeTables.get(timeTableIdToDelete);
            LOG.info("Removing time table {} from VxStorage {}", timeTableToDelete.getName(), recorderDevice.getHost());
            vxStorageClient.deleteResourceWithUri(timeTableToDelete.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get()).close();
        }
    }

    private void addScheduleToVxs(DeviceInfo recorderDevice, ScheduleInfo schedule, URI addScheduleUri,
            Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage, VxStorageClient vxStorageClient) {
        LOG.info("Creating Recording Schedule ID {} on VxS {}", schedule.getId(), recorderDevice.getHost());
        NewSchedule newSchedule = ScheduleTranslator.translateScheduleDbToNewSchedule(schedule,
                vxStorageClient.supportsExternalEventTriggers());
        try (SerenityResponse vxsResponse = vxStorageClient.postResourceToUri(addScheduleUri, newSchedule)) {
            // A conflict means the schedule already exists; returning here also skips checking its
            // data source assignments.
            if (ResponseUtil.isConflict(vxsResponse)) {
                LOG.debug("Schedule {} already exists on VxS {}", schedule.getId(), recorderDevice.getHost());
                return;
            }

            if (vxsResponse.getResponseCode() != Response.Status.CREATED.getStatusCode()) {
                LOG.warn("Could not create Recording Schedule ID {} on VxS {}", schedule.getId(),
                        recorderDevice.getHost());
                return;
            }

            LOG.info("Created Recording Schedule ID {} on VxS {}", schedule.getId(), recorderDevice.getHost());

            // Retrieve schedule just created
            URI newScheduleUri = URI.create(vxsResponse.getLocation());
            Schedule scheduleOnRecorder = vxStorageClient.getResourceFromUri(Schedule.class, newScheduleUri,
                    Collections.emptyMap());

            // check all the data source assignments on this new schedule
            checkScheduleAssignmentsOnRecorder(recorderDevice, vxStorageClient, scheduleOnRecorder, schedule,
                    dataSourceIdsInScheduleAndAssignedToVxStorage);
        }
    }

    private void updateScheduleOnVxs(DeviceInfo recorderDevice, ScheduleInfo schedule, Schedule scheduleOnRecorder,
            Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage, VxStorageClient vxStorageClient) {
        // log the Schedule settings reported by VxS and VXC3...
        LOG.debug("Recording Schedule settings reported by VxS {}: {}", recorderDevice.getHost(), scheduleOnRecorder);
        LOG.debug("Recording Schedule settings reported by VideoXpertCore : {}", schedule);

        // check for differences in settings, if there are none then the patch
        // should have an empty set of patch keys
        Schedule.Patch schedulePatch = ScheduleTranslator.buildSchedulePatch(schedule, scheduleOnRecorder);

        // An empty patch key set means no settings differ, so no PATCH is sent; triggers and
        // assignments are still checked either way.
        if (!schedulePatch.getPatchKeys().isEmpty()) { // UPDATE needed...
            LOG.info("Attempting to update Recording Schedule ID {} to VxS {}", schedule.getId(),
                    recorderDevice.getHost());
            try (SerenityResponse resp = vxStorageClient.patchResourceWithUri(
                    scheduleOnRecorder.getLinkUri(SerenityRelationEnum.EDIT).get(), schedulePatch)) {
                // Throws on failure, so triggers and assignments below are not checked for a
                // schedule that failed to update.
                ResponseUtil.throwIfNotSuccessful(resp, "Failed to update recording schedule %s on %s", schedule.getId(),
                        recorderDevice.getHost());
            }
            LOG.info("Successfully updated Recording Schedule ID {} to VxS {}", schedule.getId(),
                    recorderDevice.getHost());
        } else { // NO UPDATE needed...
            LOG.info("Recording Schedule UPDATE IS NOT required because the settings are the same.");
        }

        checkScheduleTriggersOnRecorder(recorderDevice, vxStorageClient, schedule, scheduleOnRecorder,
                vxStorageClient.supportsExternalEventTriggers());

        checkScheduleAssignmentsOnRecorder(recorderDevice, vxStorageClient, scheduleOnRecorder, schedule,
                dataSourceIdsInScheduleAndAssignedToVxStorage);
    }
}
