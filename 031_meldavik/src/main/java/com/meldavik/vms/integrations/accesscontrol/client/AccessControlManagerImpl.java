/*
 * Keeps the access points and alarm inputs stored for each access controller device in step with
 * what the device reports, and sends lock and unlock requests back to it. start registers a device
 * hook, builds a cluster periodic task manager that runs on a single-thread scheduled executor
 * every 60 seconds, and seeds one task item per access controller through initialization. Each
 * item is keyed by device id and holds a next-resync time that sync reads and moves forward. sync
 * fetches paged lists from the device, then inserts, updates and removes rows inside a read-write
 * transaction. Between syncs, notify applies status changes carried by events raised by access
 * controllers.
 */
package com.meldavik.vms.integrations.accesscontrol.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.accesspointmanager.api.AccessControlManager;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.integrations.accesscontrol.types.ACSAccessPointStatusEnum;
import com.meldavik.vms.integrations.accesscontrol.types.ACSAlarm;
import com.meldavik.vms.integrations.accesscontrol.types.AccessPoint;
import com.meldavik.vms.integrations.client.requests.ACSGetAccessPointListRequest;
import com.meldavik.vms.integrations.client.requests.ACSGetAlarmListRequest;
import com.meldavik.vms.integrations.client.requests.ACSSetAccessPointConditionRequest;
import com.meldavik.vms.integrations.client.requests.Command;
import com.meldavik.vms.integrations.client.requests.SetAccessPointCommand;
import com.meldavik.vms.integrations.client.responses.ACSGetAccessPointListResponse;
import com.meldavik.vms.integrations.client.responses.ACSGetAlarmListResponse;
import com.meldavik.vms.integrations.client.responses.IntegrationResponse;
import com.meldavik.vms.serenity.types.AccessPointTypeEnum;
import com.meldavik.vms.serenity.types.AccessStatusEnum;
import com.meldavik.vms.serenity.types.AlarmInputTypeEnum;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;
import com.meldavik.vms.vxs.db.types.AccessPointInfo;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;

import java.io.IOException;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the manager API and the event notifier, so one instance does the periodic
 * syncing and also reacts to events. taskManager and devicesHook stay null until start runs.
 */
@Component
public class AccessControlManagerImpl implements AccessControlManager, SerenityEventNotifier {
	
    private static final Logger LOG = LoggerFactory.getLogger(AccessControlManagerImpl.class);
    /**
     * The same name is passed both as the request name and as the command name when a request is
     * built.
     */
    private static final String SET_ACCESS_POINT_REQUEST = "ACSSetAccessPointCondition";
    private static final String GET_ACCESS_POINT_LIST_REQUEST = "ACSGetAccessPointList";
    private static final String GET_ALARM_LIST_REQUEST = "ACSGetAlarmList";
    /**
     * Used only when a device has no port of its own.
     */
    private static final int ACCESS_CONTROL_PROTOCOL_PORT = 20772;
    /**
     * Maps a situation type string to the access point status that notify stores; a type that is
     * not a key yields null, and notify then leaves access points alone.
     */
    private static final ImmutableMap<String, AccessStatusEnum> ACCESS_POINT_SITUATIONS_STATUS_MAP =
        ImmutableMap.<String, AccessStatusEnum>builder()
            .put(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_CLOSED.getType(), AccessStatusEnum.CLOSED)
            .put(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_FAULTED.getType(), AccessStatusEnum.FAULTED)
            .put(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_FORCED.getType(), AccessStatusEnum.FORCED)
            .put(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_LOCKED.getType(), AccessStatusEnum.LOCKED)
            .put(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_OPENED.getType(), AccessStatusEnum.OPENED)
            .put(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_PROPPED.getType(), AccessStatusEnum.PROPPED)
            .put(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_UNKNOWN.getType(), AccessStatusEnum.UNKNOWN)
            .put(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_UNLOCKED.getType(), AccessStatusEnum.UNLOCKED)
        .build();

    /**
     * Both the inactive and faulted alarm situations have their own keys, but FAULTED maps to
     * UNKNOWN because AlarmStateEnum is only given ACTIVE, INACTIVE and UNKNOWN here.
     */
    private static final ImmutableMap<String, AlarmStateEnum> ALARM_SITUATIONS_STATUS_MAP =
        ImmutableMap.<String, AlarmStateEnum>builder()
            .put(InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE.getType(), AlarmStateEnum.ACTIVE)
            .put(InternalSituationTypeEnum.SYSTEM_ALARM_INACTIVE.getType(), AlarmStateEnum.INACTIVE)
            .put(InternalSituationTypeEnum.SYSTEM_ALARM_UNKNOWN.getType(), AlarmStateEnum.UNKNOWN)
            .put(InternalSituationTypeEnum.SYSTEM_ALARM_FAULTED.getType(), AlarmStateEnum.UNKNOWN)
        .build();

    private DataStore datastore;
    private Cluster cluster;
    /**
     * Keyed by device id; each value's next-resync time decides whether sync does any work. It is
     * assigned in start, so calls that add items must come after start.
     */
    private PeriodicTaskManager<String, AccessControlManagerTaskData> taskManager;
    private AccessControlManagerDeviceDbHook devicesHook;
    /**
     * Has one thread, so the periodic work this manager schedules runs one item at a time.
     */
    private ScheduledExecutorService accessControllerExecutorService;

    @Inject
    public AccessControlManagerImpl(DataStore datastore, Cluster cluster) {
        this.datastore = datastore;
        this.cluster = cluster;
    }
    
    /**
     * Only access controllers get a task. nextResyncTime is set to now, so the first sync call for
     * the device does real work. addItemIfAbsent leaves an item that already exists untouched, so
     * a repeated add does not reset its schedule. Unlike initialization, this path does not check
     * the SYSTEM field.
     */
    void onDeviceAdded(DeviceInfo device) {

        if (device.getType() == DeviceTypeEnum.ACCESS_CONTROLLER) {
            AccessControlManagerTaskData taskInfo = new AccessControlManagerTaskData();
            long now = System.currentTimeMillis();
            taskInfo.setNextResyncTime(now);
            taskManager.addItemIfAbsent(device.getId(), taskInfo);
        }
    }


    @Activate
    public void start() {
        LOG.info("AccessControlManager starting");
        // The hook is given this instance so that device changes in the datastore can reach this
        // manager's package-private callbacks.
        this.devicesHook = new AccessControlManagerDeviceDbHook(this);
        this.datastore.registerDbHook(DeviceInfo.class, devicesHook);
        ThreadFactory threadPoolFactory = new ThreadFactoryBuilder().setNameFormat(getClass().getSimpleName() + "-%d").build();
        this.accessControllerExecutorService = new ScheduledThreadPoolExecutor(1, threadPoolFactory);
        // The task manager is built and started before initialization runs, so the items that
        // initialization adds go into a live manager.
        this.taskManager = this.cluster.buildPeriodicTaskManager(getClass().getSimpleName(),
            new PeriodicAccessControllerProcessor(this), Period.seconds(60),
            this.accessControllerExecutorService, AccessControlManagerTaskData.class);
        this.taskManager.start();
        this.initialization();
        LOG.info("AccessControlManager started");
    }

    @Deactivate
    public void stop() {
        LOG.info("AccessControl manager stopping");
        // The task manager is closed only when start got far enough to assign it.
        Suppressor.start()
            .doSuppressed(() -> this.datastore.unregisterDbHook(DeviceInfo.class, this.devicesHook))
            .conditionallyDoSuppressed(this.taskManager != null, () -> this.taskManager.close())
            .finish();
        LOG.info("AccessControl Manager stopped");
    }

    /**
     * Only logs a warning; no retry or state change follows.
     */
    void failedToSchedulePeriodicAccessControllerTask(String deviceId) {
        LOG.warn("failedToScheduledPeriodicAccessControlTask for [{}] called unexpectedly", deviceId);
    }


    /**
     * Only the node that wins leader selection re-seeds the tasks. Because initialization uses
     * addItemIfAbsent, running it again does not disturb items that still exist.
     */
    void onDataLoss() {
        if (this.cluster.selectLeader("Data Loss action")) {
            this.initialization();
        }
    }


    /**
     * Reads every access controller that has no SYSTEM field, inside a read-only block, and gives
     * each one an item due now. One shared timestamp is used, so all seeded devices are due at
     * once.
     */
    public void initialization() {
        try (Resource r = datastore.beginReadOnlyBlock()) {
            List<DeviceInfo> accessControllerDeviceInfos = datastore.readAll(DeviceInfo.class,
                    Query.and(DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.ACCESS_CONTROLLER),
                            DeviceInfo.Field.SYSTEM.doesNotExist()));
            long now = System.currentTimeMillis();
            for (DeviceInfo accessControllerDeviceInfo : accessControllerDeviceInfos) {
                AccessControlManagerTaskData taskInfo = new AccessControlManagerTaskData();
                taskInfo.setNextResyncTime(now);
                this.taskManager.addItemIfAbsent(accessControllerDeviceInfo.getId(), taskInfo);
            }
        }
    }

    /**
     * Sync access points and alarms data from the access control device to the datastore
     * Always sync data when possible.
     */
    public void sync(String deviceId, AccessControlManagerTaskData taskInfo) {
        LOG.info("Started Access Control syncing");
        long now = System.currentTimeMillis();
        boolean syncAlarmInputsDone = false;
        boolean syncAccessPointsDone = false;
        boolean isTimeToResync = taskInfo.getNextResyncTime() <= now;
        if (!isTimeToResync) {
            LOG.info("No syncing required");
            return;
        }

        // A device that was deleted is dropped from the task manager, so it is not polled again.
        final DeviceInfo device = this.datastore.getById(DeviceInfo.class, deviceId).orElse(null);
        if (device == null) {
            LOG.info("device ID [{}] is no longer managed. Removing recorder from task manager.", deviceId);
            taskManager.removeItem(deviceId);
            return;
        }

        try {
            syncAccessPoints(device);
            syncAccessPointsDone = true;
            syncAlarmInputs(device);
            syncAlarmInputsDone = true;
        } catch (IntegrationClientException e) {
            // Only an ONLINE device is written as OFFLINE, so repeated failures do not rewrite the
            // state. The check uses the device as read at the start of this call.
            if (device.getState().equals(DeviceStateEnum.ONLINE)) {
                LOG.warn("Can't connect to Access Control. Marking as offline.");
                this.datastore.update(DeviceInfo.class, device.identity(), DeviceInfo.Field.STATE.set(DeviceStateEnum.OFFLINE));
            }
        }

        // Both flags are true only when neither step threw. Only then does the device go back
        // ONLINE and the resync time move 300000 ms ahead.
        if (syncAlarmInputsDone && syncAccessPointsDone) {
            if (!device.getState().equals(DeviceStateEnum.ONLINE)) {
                this.datastore.update(DeviceInfo.class, device.identity(), DeviceInfo.Field.STATE.set(DeviceStateEnum.ONLINE));
            }

            now = System.currentTimeMillis();
            // Next resync in five minutes
            taskInfo.setNextResyncTime(now + 300000L);
            this.taskManager.updateItem(deviceId, taskInfo);
        }
        LOG.info("Finished Access Control syncing");
    }

    /**
     * The alarm list is fetched before the transaction opens, so network calls never run inside
     * it. Stored inputs are keyed by id, and each alarm from the device either updates the stored
     * state or is inserted. Ids that are stored but not reported are then removed. For example,
     * stored {A,B} and reported {B,C} gives B updated, C inserted and A removed. If the fetch
     * returns an empty list, which happens when a ServerException was swallowed, every stored
     * alarm input of the device is removed.
     */
    public void syncAlarmInputs(DeviceInfo device) {
        LOG.info("Started syncing alarms");
        Map<String, AlarmInputInfo> alarmInputsByAlarmInputIdMapFromAccessController = new HashMap<>();
        Map<String, AlarmInputInfo> allExistingAlarmInputsByAlarmInputIdMap = new HashMap<>();

        //Get alarmInputsfrom appliance
        List<ACSAlarm> alarms = getAlarmsFromIntegrationClient(device);

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            List<AlarmInputInfo> existingAccessPoints = this.datastore.readAll(AlarmInputInfo.class,
                    AlarmInputInfo.Field.PARENT.isEqualTo(device));
            existingAccessPoints.forEach(a -> allExistingAlarmInputsByAlarmInputIdMap.put(a.getId(), a));
            for (ACSAlarm alarm : alarms) {
                AlarmInputInfo alarmInfo = buildAlarmInputInfo(alarm, device);
                // The lookup searches the list as it was first read, so an id that the device
                // reports twice and that is not yet stored is inserted twice.
                AlarmInputInfo existing =
                        existingAccessPoints.stream().filter(a -> a.getId().equals(alarm.getId())).findFirst().orElse(null);
                if (existing != null) {
                    if (!alarmInfo.getState().equals(existing.getState())) {
                        existing.setState(alarmInfo.getState());
                    }
                    // The key is already in the map, so this only replaces the value; the removal
                    // below looks at keys alone.
                    allExistingAlarmInputsByAlarmInputIdMap.put(alarmInfo.getId(), alarmInfo);
                } else {
                    datastore.insert(alarmInfo);
                }
                alarmInputsByAlarmInputIdMapFromAccessController.put(alarmInfo.getId(), alarmInfo);
            }
            // entriesOnlyOnLeft keeps just the keys that are missing from the device's map.
            // Entries that share a key but hold different values fall under entriesDiffering and
            // are not removed.
            Maps.difference(allExistingAlarmInputsByAlarmInputIdMap, alarmInputsByAlarmInputIdMapFromAccessController)
                    .entriesOnlyOnLeft()
                    .values()
                    .stream()
                    .forEach(a -> datastore.remove(a));
            tx.commit();
        }
        LOG.info("Finished syncing alarms");
    }

    /**
     * Retrieve access points state and configuration from an appliance and generate datastore entities
     *
     * @param device Device Information that is acting as the access control appliance
     */
    public void syncAccessPoints(DeviceInfo device) {
        LOG.info("Syncing accessPoints started");
        Map<String, AccessPointInfo> accessPointsByAccessPointIdMapFromAccessController = new HashMap<>();
        Map<String, AccessPointInfo> allExistingAccessPointsByAccessPointIdMap = new HashMap<>();

        //Get accessPoints from appliance
        List<AccessPoint> accessPoints = getAccessPointsFromIntegrationClient(device);
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            List<AccessPointInfo> existingAccessPoints = this.datastore.readAll(AccessPointInfo.class,
                    AccessPointInfo.Field.PARENT.isEqualTo(device));
            existingAccessPoints.forEach(a -> allExistingAccessPointsByAccessPointIdMap.put(a.getId(), a));
            for (AccessPoint accessPoint : accessPoints) {
                AccessPointInfo accessPointInfo = buildAccessPointInfo(accessPoint, device);
                AccessPointInfo existing =
                        existingAccessPoints.stream().filter(a -> a.getId().equals(accessPoint.getId())).findFirst().orElse(null);
                if (existing != null) {
                    if (!accessPointInfo.getStatus().equals(existing.getStatus())) {
                        existing.setStatus(accessPointInfo.getStatus());
                    }
                    if (!accessPointInfo.getLinkedDataSources().equals(existing.getLinkedDataSources())) {
                        existing.setLinkedDataSources(accessPointInfo.getLinkedDataSources());
                    }
                    if (!accessPointInfo.getLinkedAccessPoints().equals(existing.getLinkedAccessPoints())) {
                        existing.setLinkedAccessPoints(accessPointInfo.getLinkedAccessPoints());
                    }
                    allExistingAccessPointsByAccessPointIdMap.put(accessPointInfo.getId(), accessPointInfo);
                } else {
                    datastore.insert(accessPointInfo);
                }
                accessPointsByAccessPointIdMapFromAccessController.put(accessPointInfo.getId(), accessPointInfo);
            }
            // Removes only the stored access points whose ids the device no longer reports.
            Maps.difference(allExistingAccessPointsByAccessPointIdMap,
                    accessPointsByAccessPointIdMapFromAccessController).entriesOnlyOnLeft().values().stream()
                    .forEach(a -> datastore.remove(a));
            tx.commit();
        }
        LOG.info("Syncing accessPoints ended");
    }


    /**
     * Get a list of access points from an admitted access control appliance.
     *
     * @param device device to get the list of accessPoints from.
     */
    private List<AccessPoint> getAccessPointsFromIntegrationClient(DeviceInfo device) {
        //@formatter:off
        IntegrationClient integrationClient = new IntegrationClient(device.getIp().toAddress() , device.getPort().orElse(ACCESS_CONTROL_PROTOCOL_PORT));
        // Paging starts at page 1 and asks for page+1 while the page is below the page count. For
        // example, with pages=3 the requests are for pages 1, 2 and 3. Errors from sendRequest
        // propagate to the caller. Errors from close are only logged, so they never hide the
        // result or the original exception.
        List<AccessPoint> accessPoints = new ArrayList<>();
        try {
            Command command = new Command(null, GET_ACCESS_POINT_LIST_REQUEST, 1);
            ACSGetAccessPointListRequest systemRequest = new ACSGetAccessPointListRequest(GET_ACCESS_POINT_LIST_REQUEST, command);
            ACSGetAccessPointListResponse response = integrationClient.sendRequest(systemRequest,
                    ACSGetAccessPointListResponse.class);
            accessPoints.addAll(response.getAccessPoints());
            while (response.getPage() < response.getPages()) {
                command = new Command(null, GET_ACCESS_POINT_LIST_REQUEST, response.getPage() + 1);
                systemRequest = new ACSGetAccessPointListRequest(GET_ACCESS_POINT_LIST_REQUEST, command);
                response = integrationClient.sendRequest(systemRequest, ACSGetAccessPointListResponse.class);
                accessPoints.addAll(response.getAccessPoints());
            }
        } finally {
            try {
                integrationClient.close();
            } catch (Exception ex) {
                LOG.warn("Failed to close connection", ex);
            }
        }
        return accessPoints;
    }

    /**
     * Get a list of alarms from an admitted access control appliance.
     *
     * @param device device to get the list of alarms from.
     * @return List<ACSAlarm>
     */
    private List<ACSAlarm> getAlarmsFromIntegrationClient(DeviceInfo device) {
        // Handles errors differently from the access point fetch. An IntegrationClientException
        // whose cause is exactly java.rmi.ServerException is logged, and the alarms gathered so
        // far are returned, which may be partial or empty. A subclass of that cause, or any other
        // cause, is rethrown. An IOException is logged, and the list is returned as it stands.
        List<ACSAlarm> alarms = new ArrayList<>();
        try (IntegrationClient integrationClient = new IntegrationClient(device.getIp().toAddress(), device.getPort().orElse(ACCESS_CONTROL_PROTOCOL_PORT))) {
            Command command = new Command(null, GET_ALARM_LIST_REQUEST, 1);
            ACSGetAlarmListRequest systemRequest = new ACSGetAlarmListRequest(GET_ALARM_LIST_REQUEST, command);
            ACSGetAlarmListResponse response = integrationClient.sendRequest(systemRequest, ACSGetAlarmListResponse.class);
            alarms.addAll(response.getAlarms());
            while (response.getPage() < response.getPages()) {
                command = new Command(null, GET_ALARM_LIST_REQUEST, response.getPage() + 1);
                systemRequest = new ACSGetAlarmListRequest(GET_ALARM_LIST_REQUEST, command);
                response = integrationClient.sendRequest(systemRequest, ACSGetAlarmListResponse.class);
                alarms.addAll(response.getAlarms());
            }
        } catch (IntegrationClientException ex) {
            if (!ex.getCause().getClass().equals(ServerException.class)) {
                throw ex;
            }
            LOG.warn("Failed to sync alarms: {}", ex.getCause().getMessage());
        } catch (IOException e) {
            LOG.warn("Caught exception:", e);
        }
        return alarms;
    }


    /**
     * Builds an accessPointInfo object from the ACS.
     * Builds the links between the accessPointInfo and dataSourceInfo objects.
     */
    private AccessPointInfo buildAccessPointInfo(AccessPoint accessPoint, DeviceInfo parentDevice) {
        //@formatter:off
        Query<DataSourceInfo> query = Query.and(
                DataSourceInfo.Field.ID.isIn(accessPoint.getAssociatedCameras()));
        // Only cameras whose ids match stored DataSourceInfo rows become linked data sources.
        // Unknown camera ids are dropped without a warning.
        List<DataSourceInfo> dataSources = datastore.readAll(DataSourceInfo.class, query);
        //@formatter:on

        AccessPointInfo accessPointInfo = AccessPointInfo.builder()
                .id(accessPoint.getId())
                .addStatus(ImmutableList.of(getAccessStatusForValue(accessPoint.getStatus()).orElse(AccessStatusEnum.UNKNOWN)))
                .type(getAccessPointTypeForValue(accessPoint.getAccessPointDeviceType()).orElse(AccessPointTypeEnum.UNKNOWN))
                .parent(parentDevice)
                .addLinkedDataSources(dataSources)
                .name(accessPoint.getName())
                .build();

        LOG.info("built [{}]", accessPoint);
        return accessPointInfo;
    }

    /**
     * Builds an alarmInfo object from the ACS.
     */
    private AlarmInputInfo buildAlarmInputInfo(ACSAlarm alarm, DeviceInfo parentDevice) {
        //@formatter:off
        AlarmInputInfo alarmInputInfo = AlarmInputInfo.builder()
                .ddid(alarm.getId())
                .id(alarm.getId())
                .name(alarm.getName())
                .type(AlarmInputTypeEnum.fromValue(alarm.getType().getValue()).orElse(AlarmInputTypeEnum.UNKNOWN))
                .state(AlarmStateEnum.fromValue(alarm.getState().getValue()).orElse(AlarmStateEnum.UNKNOWN))
                .parent(parentDevice)
                .build();

        LOG.info("built [{}]", alarm);
        return alarmInputInfo;
    }

    /**
     * Send a request to an appliance to lock or unlock an accessPoint
     */
    public boolean accessPointLockChange(AccessPointInfo accessPointInfo, int restoreStateTime, boolean lock) throws IOException {

        DeviceInfo parentDeviceInfo = accessPointInfo.getParent();

        ACSAccessPointStatusEnum status = ACSAccessPointStatusEnum.UNLOCKED;
        if (lock) {
            status = ACSAccessPointStatusEnum.LOCKED;
        }

        //@formatter:off
        AccessPoint lockedAccessPoint = AccessPoint.builder()
                .id(accessPointInfo.getId())
                .accessPointDeviceType(accessPointInfo.getType().value())
                .status(status.getValue())
                .restoreStateTime(restoreStateTime)
                .addAssociatedCameras(accessPointInfo.getLinkedDataSources().stream().map(d -> d.getId()).collect(Collectors.toList()))
                .name(accessPointInfo.getName().orElse(""))
                .build();
        //@formatter:on

        SetAccessPointCommand command = new SetAccessPointCommand(lockedAccessPoint, null, SET_ACCESS_POINT_REQUEST, 1);
        //@formatter:off
        ACSSetAccessPointConditionRequest condition =new ACSSetAccessPointConditionRequest(lockedAccessPoint, SET_ACCESS_POINT_REQUEST, command);
        //@formatter:on

        try (IntegrationClient integrationClient = new IntegrationClient(parentDeviceInfo.getIp().toAddress(), parentDeviceInfo.getPort().orElse(ACCESS_CONTROL_PROTOCOL_PORT))) {
            IntegrationResponse postResponse = integrationClient.sendRequest(condition, IntegrationResponse.class);
            LOG.debug(postResponse.getMessage());
            return postResponse.getSuccess();
        }
    }


    /**
     * Checks if access status has a known value
     * Returns the known status, or empty if the value is not recognized
     *
     * @return Optional<AccessStatusEnum>
     */
    public Optional<AccessStatusEnum> getAccessStatusForValue(int value) {
        AccessStatusEnum accessPointStatus = null;

        for (AccessStatusEnum statusEnum : AccessStatusEnum.values()) {
            if (statusEnum.value() == value) {
                accessPointStatus = statusEnum;
                break;
            }
        }
        return Optional.ofNullable(accessPointStatus);
    }

    /**
     * Checks if access point type has a known value
     * Returns the known access point type, or empty if the value is not recognized
     *
     * @return Optional<AccessPointTypeEnum>
     */
    public Optional<AccessPointTypeEnum> getAccessPointTypeForValue(int value) {
        AccessPointTypeEnum accessPointType = null;

        for (AccessPointTypeEnum typeEnum : AccessPointTypeEnum.values()) {
            if (typeEnum.value() == value) {
                accessPointType = typeEnum;
                break;
            }
        }

        return Optional.ofNullable(accessPointType);
    }


    @Override
    public void notify(EventInfo event) {
        LOG.debug("Notified {}", event);
        if (!event.isInitial()) {
            return;
        }
        
        if(event.isAggregated()) {
            return;
        }
    
        String situationType = event.getSituationType();
        // Update access point state if generated by Access Controller
        AccessStatusEnum updatedAccessStatus = ACCESS_POINT_SITUATIONS_STATUS_MAP.get(situationType);
        if (updatedAccessStatus != null) {
            if (isEventFromAccessController(event)) {
                String accessPointId = Optional.ofNullable(event.getEventProperties()
                        .get(EventPropertyKey.ACCESS_POINT_ID.toString()))
                        .map(id -> id.toString()).orElse(null);
                if (accessPointId != null) {
                    // Replaces the whole status set with the one new status. If the access point
                    // does not exist, the transaction is still committed, but nothing has changed.
                    try (DbTransaction tx = this.datastore.beginReadWriteTransaction()) {
                        this.datastore.getById(AccessPointInfo.class, accessPointId)
                                .ifPresent(ap -> ap.setStatus(ImmutableSet.of(updatedAccessStatus)));
                        tx.commit();
                    }
                }
            }
        }

        // Update alarm state if generated by Access Controller
        AlarmStateEnum updatedAlarmState = ALARM_SITUATIONS_STATUS_MAP.get(situationType);
        if (updatedAlarmState != null) {
            if (isEventFromAccessController(event)) {
                String alarmInputId = Optional.ofNullable(event.getEventProperties()
                        .get(EventPropertyKey.ALARM_INPUT_ID.toString()))
                        .map(id -> id.toString()).orElse(null);

                if (alarmInputId != null) {
                    // Updates the input by id alone, without checking which device it belongs to.
                    this.datastore.update(AlarmInputInfo.class, AlarmInputInfo.Field.ID.isEqualTo(alarmInputId),
                            AlarmInputInfo.Field.STATE.set(updatedAlarmState));
                }
                
            }
        }
    }
    
    /**
     * True when either the source device or the generator device is an access controller; a device
     * that is absent counts as false.
     */
    private static boolean isEventFromAccessController(EventInfo event) {
        return event.getSourceDevice()
                .map(dev -> dev.getType() == DeviceTypeEnum.ACCESS_CONTROLLER)
                .orElse(false)
                || event.getGeneratorDevice()
                .map(dev -> dev.getType() == DeviceTypeEnum.ACCESS_CONTROLLER)
                .orElse(false);
    }

}
