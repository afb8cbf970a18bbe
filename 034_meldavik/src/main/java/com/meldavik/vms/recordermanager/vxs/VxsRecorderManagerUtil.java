/*
 * Keeps the core datastore and VxS recorders in agreement, reaching each recorder through a
 * VxStorageClient built anew per call from its DeviceInfo, the shared JAX-RS client and configured
 * timeouts. The periodic task checks reachability, opens an event websocket, refreshes identity
 * from the DDF, reconciles camera and data source assignments, and pushes schedules, time tables,
 * external situations and SNMP settings to the recorder. Other public methods serve single
 * requests and turn recorder failures into empty results, null, false or AssignmentResponse codes.
 * Shared state is the per-recorder websocket map and the failover-resync set, filled by event
 * callbacks and drained by the periodic task, localCleanup and stop.
 */
package com.meldavik.vms.recordermanager.vxs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.recordermanager.RecorderManagerConfig;
import com.meldavik.vms.recordermanager.RecorderManagerImpl;
import com.meldavik.vms.recordermanager.RecorderManagerTaskData;
import com.meldavik.vms.recordermanager.RecorderManagerUtil;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;
import com.meldavik.vms.scheduling.api.ScheduledRecordingManager;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.client.jaxrs2.SerenityResponseImpl;
import com.meldavik.vms.serenity.query.AdvancedFilterExpressionParser;
import com.meldavik.vms.serenity.types.Bookmark;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.LineCountingRequest;
import com.meldavik.vms.serenity.types.LineCounts;
import com.meldavik.vms.util.PriorFieldValueHistory;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigSnmp;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.DeviceAssignments;
import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewClip;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewDeviceAssignment;
import com.meldavik.vms.serenity.types.NewDeviceAssignments;
import com.meldavik.vms.serenity.types.NewLockedBookmark;
import com.meldavik.vms.serenity.types.NewPasswordRequest;
import com.meldavik.vms.serenity.types.NewSchedule;
import com.meldavik.vms.serenity.types.NewScheduleTrigger;
import com.meldavik.vms.serenity.types.NewSituation;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.Retentions;
import com.meldavik.vms.serenity.types.SASLString;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.serenity.types.ScheduleTrigger;
import com.meldavik.vms.serenity.types.Schedules;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.serenity.types.Situation;
import com.meldavik.vms.serenity.types.SituationDefaults;
import com.meldavik.vms.serenity.types.SnmpVersionEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.serenity.types.TimeTables;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.network.UriUtil;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.ClusterInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageBookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceReplacementInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.SnmpConfigInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-recorder data beyond the websocket map and the failover flag set; every method
 * takes the recorder's DeviceInfo as an argument instead of storing it, so one instance can serve
 * several recorders.
 */
public class VxsRecorderManagerUtil {

    /**
     * Selects all the IDs of a DataSourceInfo
     */
    public static final SelectOperation<DataSourceInfo, String> SELECT_DATA_SOURCE_IDS
            = new SelectOperation<>(DataSourceInfo.Field.ID, String.class, SelectOperation.SelectOp.COLUMN);
    private static final Logger LOG = LoggerFactory.getLogger(VxsRecorderManagerUtil.class);
    /**
     * discoverRecorder accepts a DDF only when its model name equals one of these two strings
     * exactly (String.equals, case-sensitive); any other model, or none, makes discovery return
     * empty.
     */
    private static final String VXS_MODEL_NAME_OLD = "T1000";
    private static final String VXS_MODEL_NAME_NEW = "VideoXpert Storage";
    private static final String DEFAULT_ADMIN_USERNAME = "admin";
    private static final String DEFAULT_ADMIN_PASSWORD = "admin";
    /**
     * Port handed to RecorderManagerUtil.getLegacyClipDataInterfaces when a clip from the VxS
     * arrives with no data interfaces of its own.
     */
    private static final int VXSTORAGE_PLAYBACK_RTSP_PORT = 5544;
    /**
     * Media type requested from a clip's snapshots link; the multipart body that comes back is
     * split into JpegSnapshot objects.
     */
    private static final MediaType MULTIPART_MIXED = MediaType.create("multipart", "mixed");
    /**
     * Sent in the NotificationRequest when the websocket is opened, so the VxS pushes events of
     * these situation types. onVxsEvents still drops any event whose type
     * InternalSituationTypeEnum cannot parse or whose source device is not the recorder itself.
     */
    private static final ImmutableSet<String> situationTypes = ImmutableSet.of(
        InternalSituationTypeEnum.ADMIN_LOG_ADDED.getType(),
        InternalSituationTypeEnum.ADMIN_LOG_REMOVED.getType(),
        InternalSituationTypeEnum.ADMIN_LOG_DOWNLOADED.getType(),
        InternalSituationTypeEnum.ADMIN_DB_REBUILD_REQUESTED.getType(),
        InternalSituationTypeEnum.ADMIN_DB_RESTORE_FAILED.getType(),
        InternalSituationTypeEnum.ADMIN_DB_RESTORE_STARTED.getType(),
        InternalSituationTypeEnum.ADMIN_DB_RESTORE_SUCCESS.getType(),
        InternalSituationTypeEnum.HARDWARE_CPU_LOAD.getType(),
        InternalSituationTypeEnum.HARDWARE_DATA_LOSS.getType(),
        InternalSituationTypeEnum.HARDWARE_DISK_FAILURE.getType(),
        InternalSituationTypeEnum.HARDWARE_FAN_FAILURE.getType(),
        InternalSituationTypeEnum.HARDWARE_LINK_SPEED.getType(),
        InternalSituationTypeEnum.HARDWARE_MEMORY_LOAD.getType(),
        InternalSituationTypeEnum.HARDWARE_PACKET_LOSS.getType(),
        InternalSituationTypeEnum.HARDWARE_PS_FAILURE.getType(),
        InternalSituationTypeEnum.HARDWARE_TEMPERATURE.getType(),
        InternalSituationTypeEnum.HARDWARE_UPS_LOW.getType(),
        InternalSituationTypeEnum.HARDWARE_VOLUME_FULL.getType(),
        InternalSituationTypeEnum.HARDWARE_VOLUME_OFFLINE.getType(),
        InternalSituationTypeEnum.HARDWARE_VOLUME_ONLINE.getType(),
        InternalSituationTypeEnum.SYSTEM_STREAM_LOSS.getType(),
        InternalSituationTypeEnum.SYSTEM_STREAM_RESTORED.getType(),
        InternalSituationTypeEnum.SYSTEM_FAILOVER_COMPLETED.getType(),
        InternalSituationTypeEnum.SYSTEM_FAILOVER_STARTED.getType(),
        InternalSituationTypeEnum.SYSTEM_CLIP_ADDED.getType(),
        InternalSituationTypeEnum.SYSTEM_CLIP_FAILED.getType(),
        InternalSituationTypeEnum.SYSTEM_GAP_FILLER_FAILURE.getType(),
        InternalSituationTypeEnum.SYSTEM_GAP_FILLER_SUCCESS.getType(),
        InternalSituationTypeEnum.SYSTEM_RECORDING_FAILURE_BANDWIDTH.getType());
    /**
     * Built once from RecorderManagerImpl.DEVICE_TYPES_OF_INTEREST and sent as the q parameter
     * when devices are listed, so getDeviceIdToVxsDeviceData receives only devices of those types
     * from the recorder.
     */
    private static final String devicesOfInterestFilter = AdvancedFilterExpressionParser.toExpression(
            (Operation) Device.FieldEnum.TYPE.isIn(RecorderManagerImpl.DEVICE_TYPES_OF_INTEREST));
    private final DataStore datastore;
    private final RecorderManagerConfig config;
    private final RecorderManagerImpl recorderManager;
    private final Client jaxRsClient;
    /**
     * One open websocket per recorder ID. performPeriodicVxsTask connects only when the ID is
     * absent, and closeRecorderWebSocketClient removes the entry on error or disconnect, so the
     * next periodic run reconnects. Listener callbacks and periodic runs both change it, which the
     * concurrent map allows without extra locking.
     */
    private final ConcurrentHashMap<String, SerenityWebSocketClient> recorderDeviceIdToWebSocketClient = new ConcurrentHashMap<>();
    /**
     * Recorder IDs that reported a failover start or completion over the websocket. Membership
     * forces a config sync on the next periodic run even before it is due; the flag is cleared
     * only when that run reaches its end, so an early return (unreachable recorder, no DDF URI,
     * failed refresh) keeps it for the run after.
     */
    private final Set<String> recorderDeviceIdsWithFailoverResync = ConcurrentHashMap.newKeySet();
    /**
     * Used by syncAssignmentInterfacesWithCore only when the cluster has the VxS stream proxy
     * enabled; it keeps the stored data interface records in line with the VxS data source.
     */
    private VxsDataInterfaceHelper dataInterfaceHelper;

    private EventManager eventManager;

    /**
     * The data interface helper is created here on the same datastore, so interface records and
     * assignment records go through one store.
     */
    public VxsRecorderManagerUtil(final DataStore datastore,
                                  final RecorderManagerConfig config,
                                  final RecorderManagerImpl recorderManager,
                                  EventManager eventManager,
                                  Client jaxRsClient) {
        this.datastore = datastore;
        this.config = config;
        this.recorderManager = recorderManager;
        this.eventManager = eventManager;
        this.jaxRsClient = jaxRsClient;
        this.dataInterfaceHelper = new VxsDataInterfaceHelper(datastore);
    }

    /**
     * Creates a new client on every call instead of caching one; timeouts and the forced-HTTP
     * switch come from the current RecorderManagerConfig. Construction can fail with the
     * recorder's HTTP error, which checkOnlineAndAuthenticated relies on to detect offline and
     * unauthenticated recorders.
     */
    private VxStorageClient getVxStorageClient(DeviceInfo recorderDevice) {
        return new VxStorageClient(recorderDevice, jaxRsClient,
                config.getConnectTimeoutMs(), config.getReadTimeoutMs(), config.isForceHttp());
    }

    /**
     * Runs one background cycle for a VxS recorder in a fixed order: reachability and auth probe,
     * websocket connect, config sync (SNMP, DDF refresh, assignment reconcile), clip resync,
     * schedule and situation sync, then new due times written into taskInfo. The due times decide
     * which steps run; a step's due time moves forward when that step completed, so a failed step
     * is retried next cycle, except that a failed DDF refresh still pushes the config sync back
     * one interval.
     */
    public void performPeriodicVxsTask(final String recorderDeviceId,
                                       final RecorderManagerTaskData taskInfo,
                                       DeviceInfo recorderDevice) {
        LOG.info("Performing periodic tasks on VXS {}", recorderDevice.getHost());

        long now = System.currentTimeMillis();
        // Config and schedule syncs fire up to half a background interval early, so a due time
        // falling between two cycles runs on the earlier one. Example: interval 60000 ms, next
        // config sync at 100000, now 75000: 100000 - 30000 = 70000 <= 75000, so it runs now
        // instead of around 135000.
        final long halfExecutionFrequencyMs = config.getBackgroundTaskExecutionFrequencyMs() / 2;
        final boolean doFailoverResync = recorderDeviceIdsWithFailoverResync.contains(recorderDeviceId);
        final boolean doConfigSync = (taskInfo.getNextConfigSyncTime() - halfExecutionFrequencyMs) <= now
                || doFailoverResync;

        // ID_INCONSISTENT is set by refreshConfiguration when the recorder answers with another
        // device ID, and only a later successful config sync clears it, so until one is due (or a
        // failover resync is flagged) the whole cycle is skipped.
        if (recorderDevice.getStatus().contains(DeviceStatusEnum.ID_INCONSISTENT) && !doConfigSync) {
            LOG.info("Recorder {} has suspended state checks, skipping periodic tasks", recorderDevice.getHost());
            return;
        }

        // Probes the recorder and writes ONLINE or OFFLINE plus the auth statuses into the
        // datastore. The client on the right is null when every attempt failed or the recorder
        // refused the credentials, and nothing else in the cycle runs then.
        Pair<DeviceInfo, VxStorageClient> tmp = checkOnlineAndAuthenticated(recorderDevice);
        VxStorageClient vxStorageClient = tmp.getRight();
        if (vxStorageClient == null) {
            LOG.info("Cannot connect to VxS recorder {}", recorderDevice.getHost());
            return;
        }

        // The websocket is attempted each cycle until a client for this recorder ID is in the map;
        // an exception from the connect request is not caught here and ends the cycle.
        if (!recorderDeviceIdToWebSocketClient.containsKey(recorderDeviceId)) {
            connectWebSocket(recorderDevice, vxStorageClient);
        }

        // Clip resync times are compared without the half-interval slack used for config and
        // schedule syncs, so they run on the first cycle at or after their due time.
        final boolean doClipsResync = taskInfo.getNextClipsResyncTime() <= now;
        final boolean doFullClipsResync = taskInfo.getNextFullClipsResyncTime() <= now;
        final boolean doSyncSchedule = taskInfo.getNextVxsSyncScheduleTime() - halfExecutionFrequencyMs <= now;

        // Nothing due: return without touching taskInfo, so all due times stay as they are for the
        // next cycle.
        if (!doClipsResync && !doFullClipsResync && !doSyncSchedule && !doConfigSync) {
            LOG.info("Performed periodic tasks on VxS recorder {}, no sync performed", recorderDevice.getHost());
            return;
        }

        boolean clipResyncDone = false;
        boolean fullClipsResyncDone = false;
        boolean configSyncDone = false;
        boolean syncScheduleDone = false;
        boolean assignmentsChanged = false;

        // SNMP settings are pushed before the DDF refresh, so they reach the recorder even on
        // cycles where the refresh fails afterwards.
        if (doConfigSync) {
            syncSnmpConfig(recorderDevice, vxStorageClient);

            // A recorder with no stored DDF URI leaves the cycle here: clip and schedule work due
            // this cycle is skipped as well, and no due time is advanced.
            URI ddfLocation = recorderDevice.getDdfUri().map(uri -> URI.create(uri)).orElse(null);
            // No DDF URI known for this device, nothing to refresh
            if (ddfLocation == null) {
                return;
            }

            // A non-https DDF location triggers a fresh network lookup; the URI found replaces the
            // stored one only if it is https, otherwise the old URI is used for the refresh.
            if (!ddfLocation.getScheme().equals("https")) {
                LOG.info("Checking if VXS at IP {} has https DDF URI", recorderDevice.getHost());
                URI updatedDdfLocation = RecorderManagerUtil.getDdfUri(recorderDevice.getHost(),
                        config.getRecorderDiscoveryTimeoutSecs(), TimeUnit.SECONDS).orElse(null);
                if (updatedDdfLocation != null && updatedDdfLocation.getScheme().equals("https")) {
                    LOG.info("VXS at IP {} has updated DDF URI {}, refreshing using updated URI",
                            recorderDevice.getHost(), updatedDdfLocation);
                    ddfLocation = updatedDdfLocation;
                }
            }

            // refreshConfiguration hands back the datastore copy re-read inside its transaction,
            // so the steps below work on current values; null covers a deleted recorder, an
            // unreachable DDF, failed discovery and an ID mismatch alike.
            recorderDevice = refreshConfiguration(recorderDevice, ddfLocation);
            if (recorderDevice == null) {
                // recorder deleted or not refreshed; only schedule the next config sync
                taskInfo.setNextConfigSyncTime(now + config.getConfigSyncFrequencyMs());
                recorderManager.updateItem(recorderDeviceId, taskInfo);
                return;
            }
            // The stream proxy flag comes from the first ClusterInfo record and is false when
            // there is none; during the assignment reconcile that follows it decides whether data
            // interface records are mirrored or deleted.
            boolean vxsProxy = CollectionUtils.firstFrom(datastore.readAll(ClusterInfo.class))
                    .map(ClusterInfo::isVxsStreamProxyEnabled)
                    .orElse(false);

            // re-sync the assignment of data sources to devices
            assignmentsChanged = syncAssignmentsDevicesAndDataSources(recorderDevice, vxStorageClient, vxsProxy);

            configSyncDone = true;
        }

        // A changed assignment forces a clip resync this cycle even when neither clip due time has
        // passed, so the recorder's new data source list reaches the recorder manager without
        // waiting a full interval.
        if (doClipsResync || doFullClipsResync || assignmentsChanged) {
            // A null set means the recorder could not be listed; then neither clip due time
            // advances and both steps stay eligible on the next cycle.
            Set<String> dataSourceIdsForRecorder = retrieveVxSDataSourceIds(recorderDevice, vxStorageClient);
            if (dataSourceIdsForRecorder != null) {
                // doFullClipsResync is passed through, so a resync triggered only by an assignment
                // change is a partial one unless a full resync was also due.
                recorderManager.updateDataSourceIdsForRecorder(recorderDeviceId, recorderDevice.getHost(),
                        dataSourceIdsForRecorder, doFullClipsResync);
                clipResyncDone = true;
                fullClipsResyncDone = doFullClipsResync;
            }
        }

        // Schedules and situations sit in separate try blocks: a failure in one is logged and the
        // other still runs. Only a successful schedule sync advances the schedule due time; a
        // situation failure does not hold it back.
        if (doSyncSchedule) {
            try {
                syncSchedules(recorderDevice, vxStorageClient);
                syncScheduleDone = true;
            } catch (Exception ex) {
                LOG.warn("Could not synchronize schedule with VxStorage " + recorderDevice.getHost() + ", will try again later", ex);
            }

            try {
                //If we fail to sync schedules, still try to sync situations
                syncExternalSituations(recorderDevice, vxStorageClient);
            } catch (Exception ex) {
                LOG.warn("Could not synchronize situations with VxStorage [{}], will try again later", recorderDevice.getHost(), ex);
            }
        }

        // Due times are computed from a fresh clock reading taken after the work, so a slow sync
        // does not shorten the next interval. Example: work ends at 200000 ms with a resync
        // frequency of 300000 ms, giving the next clip resync at 500000. taskInfo is written back
        // only when at least one step completed.
        if (clipResyncDone || fullClipsResyncDone || configSyncDone || syncScheduleDone) {
            now = System.currentTimeMillis();
            if (clipResyncDone) {
                taskInfo.setNextClipsResyncTime(now + config.getResyncFrequencyMs());
            }
            if (fullClipsResyncDone) {
                taskInfo.setNextFullClipsResyncTime(now + config.getFullResyncFrequencyMs());
            }
            if (configSyncDone) {
                taskInfo.setNextConfigSyncTime(now + config.getConfigSyncFrequencyMs());
            }
            if (syncScheduleDone) {
                // The schedule poll time is configured in seconds, hence the factor 1000: 30 s
                // gives now + 30000 ms.
                taskInfo.setNextVxsSyncScheduleTime(now + (config.getVxStorageSyncSchedulePollTimeInSecs() * 1000));
            }
            recorderManager.updateItem(recorderDeviceId, taskInfo);
        }

        // Clearing the flag here means only a run that got this far consumes the failover request;
        // any early return above leaves it for the next cycle.
        if (doFailoverResync) {
            recorderDeviceIdsWithFailoverResync.remove(recorderDeviceId);
        }

        LOG.info("Performed periodic tasks on VxS recorder {}", recorderDevice.getHost());
    }

    /**
     * Re-reads the recorder's identity from its DDF and the VxS API and copies DDF URI, serial,
     * version, vendor, model, auth status, data storage ID and failover flag into the stored
     * DeviceInfo. Returns the updated datastore object, or null when the DDF or discovery fails,
     * the recorder was deleted meanwhile, or the recorder now reports another device ID.
     */
    private DeviceInfo refreshConfiguration(DeviceInfo recorderDevice, URI ddfLocation) {
        // A null location makes the refresh a no-op; performPeriodicVxsTask already returns before
        // calling in that case.
        if (ddfLocation == null) {
            return null;
        }

        DdfRootDevice ddfRootDevice;

        try {
            UriBuilder updatedLocation = UriBuilder.fromUri(ddfLocation).host(NetworkUtil.getUriSafeHost(recorderDevice.getHost()));
            recorderDevice.getPort().ifPresent(updatedLocation::port);

            ddfLocation = updatedLocation.build();

            ddfRootDevice = RecorderManagerUtil.getDeviceDescription(ddfLocation, config.getRecorderDiscoveryTimeoutSecs(),
                    config.getRecorderDiscoveryTimeoutSecs(), TimeUnit.SECONDS, jaxRsClient);
        } catch (Exception ex) {
            LOG.warn("Could not retrieve DDF for recorder {}, not updating configuration", recorderDevice.getHost());
            return null;
        }

        // The stored password is encrypted, so it is decrypted for discovery; discoverRecorder
        // encrypts it again for the DeviceInfo it builds.
        Optional<String> username = recorderDevice.getUsername();
        Optional<String> password = recorderDevice.getPassword()
                .map(CryptoUtil::decryptString);

        // Passing the stored password key keeps discoverRecorder from deriving a new one from the
        // password, so the key used to detect credential changes stays stable.
        DataStorageInfo dataStorageFromNetwork = discoverRecorder(recorderDevice.getHost(),
                ddfLocation, ddfRootDevice, username, password, recorderDevice.getPasswordKey(), recorderDevice.getName(),
                config.getConnectTimeoutMs(), config.getReadTimeoutMs(), config.isForceHttp(), jaxRsClient)
                .orElse(null);
        if (dataStorageFromNetwork == null) {
            LOG.warn("Could not retrieve configuration for recorder {}, not updating configuration", recorderDevice.getHost());
            return null;
        }
        // discoverRecorder puts exactly one device, the recorder, into the data storage it
        // returns, so the first device is that recorder.
        DeviceInfo recorderDeviceFromNetwork = dataStorageFromNetwork.getDevices().iterator().next();

        String recorderDeviceId = recorderDevice.getId();

        // The recorder is re-read inside the write transaction because the object passed in can be
        // stale, and the record may have been removed while the DDF and API calls above were
        // running.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            recorderDevice = datastore.readOne(DeviceInfo.class, recorderDevice.identity())
                    .orElse(null);
            if (recorderDevice == null) {
                LOG.info("Recorder {} deleted from datastore while configuration refresh was in progress, bailing out", recorderDeviceId);
                return null;
            }

            // A device at the stored address reporting another ID is treated as a different
            // machine: the recorder goes OFFLINE with ID_INCONSISTENT, which makes
            // performPeriodicVxsTask skip it until the next config sync checks again.
            if (!recorderDeviceFromNetwork.getId().equals(recorderDeviceId)) {
                // IDs differ: mark the recorder offline and suspend its state checks
                recorderDevice.setState(DeviceStateEnum.OFFLINE);
                DeviceUtil.addStatusIfMissing(recorderDevice, DeviceStatusEnum.ID_INCONSISTENT);
                tx.commit();
                LOG.warn("Device at IP {} has ID {} which doesn't match expected recorder device ID {}. Marked recorder offline and suspended state checks",
                        recorderDeviceFromNetwork.getHost(), recorderDeviceFromNetwork.getId(), recorderDevice.getId());
                return null;
            }

            // Identity values from the network overwrite the stored ones; an absent serial clears
            // the stored serial to null.
            recorderDevice.setDdfUri(ddfLocation.toString());
            recorderDevice.setSerial(recorderDeviceFromNetwork.getSerial().orElse(null));
            recorderDevice.setVersion(recorderDeviceFromNetwork.getVersion());
            recorderDevice.setVendor(recorderDeviceFromNetwork.getVendor());
            recorderDevice.setModel(recorderDeviceFromNetwork.getModel());
            DeviceUtil.removeStatusIfPresent(recorderDevice, DeviceStatusEnum.ID_INCONSISTENT);

            // While the recorder rejects the credentials, discovery could not read its real data
            // storage ID, so the stored data storage record is left as it is and only
            // UNAUTHENTICATED is set.
            if (recorderDeviceFromNetwork.getStatus().contains(DeviceStatusEnum.UNAUTHENTICATED)) {
                DeviceUtil.addStatusIfMissing(recorderDevice, DeviceStatusEnum.UNAUTHENTICATED);
            } else {
                DeviceUtil.removeStatusIfPresent(recorderDevice, DeviceStatusEnum.UNAUTHENTICATED);
                // Requires the stored recorder to have its data storage attached; Optional.get
                // throws otherwise.
                DataStorageInfo dataStorageInfo = recorderDevice.getDataStorage().get();
                // When the recorder reports a different data storage ID, any record already stored
                // under the new ID is deleted first, so renaming the existing record to that ID
                // cannot clash with it.
                if (!dataStorageInfo.getId().equals(dataStorageFromNetwork.getId())) {
                    // data storage entry ID changed
                    // remove any entry already stored under the new ID
                    datastore.removeById(DataStorageInfo.class, dataStorageFromNetwork.getId());
                    // move the existing entry to the new ID
                    dataStorageInfo.setId(dataStorageFromNetwork.getId());
                }
                dataStorageInfo.setFailoverEnabled(dataStorageFromNetwork.isFailoverEnabled());
            }

            tx.commit();
        }

        return recorderDevice;
    }

    /**
     * Lists every data source the recorder knows about. Returning null on any error lets the
     * caller tell a failed listing apart from a recorder with no data sources, which yields an
     * empty set.
     */
    private Set<String> retrieveVxSDataSourceIds(DeviceInfo recorderDevice, VxStorageClient vxStorageClient) {
        LOG.debug("Retrieving data source IDs from VxS recorder {}", recorderDevice.getHost());

        List<DataSource> dataSourcesList;
        try {
            dataSourcesList = vxStorageClient.getDataSources(
                    vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES),
                    Collections.emptyMap());
        } catch (Exception ex) {
            LOG.warn("Could not retrieve data sources from VxS recorder {}, exception {}", recorderDevice.getHost(), ex);
            return null;
        }

        Set<String> dataSourceIdsForRecorder = new HashSet<>();
        for (DataSource dataSource : dataSourcesList) {
            dataSourceIdsForRecorder.add(dataSource.getId());
        }

        LOG.debug("Retrieved data source IDs from VxS recorder {}", recorderDevice.getHost());

        return dataSourceIdsForRecorder;
    }

    /**
     * Errors are logged and turned into an empty list, so callers cannot tell a failed request
     * from a time range without gaps.
     */
    public List<Gap> getGaps(DataSourceInfo dataSource, DeviceInfo recorderDevice, Range<DateTime> timeRange) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        try {
            LOG.info("Retrieving DataSource {} Gaps from VxStorage Device {} with time range {}",
                    dataSource.getId(), recorderDevice.getHost(), timeRange);
            return vxStorageClient.getGaps(recorderDevice, dataSource.getId(), timeRange);
        } catch (Exception ex) {
            LOG.warn("Could not retrieve gaps from VxStorage {}, skipping.", recorderDevice, ex);
            return Collections.emptyList();
        }
    }

    /**
     * Returns null on any error, a failure to build the client included, since the client is
     * created inside the try.
     */
    public Pair<String, DateTime> getMetadata(DataSourceInfo dataSource, DeviceInfo recorderDevice, DateTime time) {
        try {
            VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
            LOG.info("Retrieving DataSource {} metadata at time {} from VxStorage Device {}",
                    dataSource.getId(), time, recorderDevice.getHost());
            return vxStorageClient.getMetadata(recorderDevice, dataSource.getId(), time);
        } catch (Exception ex) {
            LOG.warn("Could not retrieve metadata from VxStorage {}", recorderDevice, ex);
            return null;
        }
    }

    /**
     * The VxS clips of the data source, each named as the data source was named when the clip
     * started; isExport asks for them in the order an export takes them.
     */
    public List<Clip> getClips(DataSourceInfo dataSource, PriorFieldValueHistory<String> dataSourceNameHistory,
            DeviceInfo recorderDevice, Range<DateTime> timeRange, Optional<RecordType> recordType, Optional<Integer> limit,
            boolean getEdgeClips, boolean isExport) {
        // Each clip is renamed after the data source's name at the clip's start time; without a
        // history entry for that time the current name is used. Example: a source renamed from
        // Lobby to Entrance after a clip began keeps Lobby on that clip.
        return getClips(dataSource, recorderDevice, timeRange, recordType, limit, getEdgeClips, isExport).stream()
                .map(clip -> Clip.builder(clip)
                        .dataSourceName(dataSourceNameHistory.getValueAt(clip.getStartTime())
                                .orElse(dataSource.getName().orElse(null)))
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * A live JPEG of the data source from the VxS, through the snapshot link of the VxS data source.
     * Empty when the VxS does not know the data source, offers no snapshot or answers with an error.
     */
    public Optional<JpegSnapshot> getLiveSnapshot(DeviceInfo recorderDevice, String dataSourceId, Optional<Integer> width) {
        // The client is built inside the try, so a construction failure also ends in
        // Optional.empty().
        try {
            VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
            // The snapshot URI is taken from the VxS data source's own link, so a data source
            // unknown to the VxS or one without that link yields empty.
            URI snapshotUri = vxStorageClient.getDataSource(dataSourceId)
                    .flatMap(ds -> ds.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_SNAPSHOT)).orElse(null);
            if (snapshotUri == null) {
                LOG.debug("No live snapshot link for data source {} on VxS {}", dataSourceId, recorderDevice.getHost());
                return Optional.empty();
            }
            Map<String, Object> queryParams = new HashMap<>();
            // width is sent only when given, as a decimal string; otherwise the recorder's default
            // size applies.
            width.ifPresent(w -> queryParams.put("width", Integer.toString(w)));
            try (SerenityResponse vxsResponse = vxStorageClient.getRawFromUri(MediaType.JPEG, snapshotUri, queryParams)) {
                // Any status outside the 2xx family yields empty rather than an exception.
                if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() != Response.Status.Family.SUCCESSFUL) {
                    LOG.warn("Could not retrieve live snapshot from VxS {} URI {}", recorderDevice.getHost(), snapshotUri);
                    return Optional.empty();
                }
                // The body is read fully into memory while the response is open, because the
                // try-with-resources closes the response before the returned snapshot is read.
                final byte[] image = vxsResponse.getResponseEntity(byte[].class);
                // The timestamp is the core's clock at retrieval time, not a time reported by the
                // recorder.
                final DateTime time = DateTime.now();
                return Optional.of(new JpegSnapshot() {
                    @Override
                    public DateTime getTime() {
                        return time;
                    }

                    @Override
                    public InputStream getImageStream() {
                        // A fresh stream over the same bytes on every call, so the image can be
                        // read more than once.
                        return new ByteArrayInputStream(image);
                    }
                });
            }
        } catch (Exception ex) {
            LOG.warn("Could not retrieve live snapshot from VxStorage {}", recorderDevice, ex);
            return Optional.empty();
        }
    }

    /**
     * Each call wraps a newly built VxStorageClient for this recorder.
     */
    public VxsRecordingsClient getRecordingsClient(DeviceInfo recorderDevice) {
        return new VxsRecordingsClient(getVxStorageClient(recorderDevice));
    }

    /**
     * The VxS serenity API offers no line counting resource, so a VxS reports no line counts.
     */
    public LineCounts getLineCounts(DataSourceInfo dataSource, DeviceInfo recorderDevice, LineCountingRequest request) {
        // Callers get null rather than an empty LineCounts object and must handle that.
        LOG.debug("VxS {} offers no line counts for data source {}", recorderDevice.getHost(), dataSource.getId());
        return null;
    }

    public List<Clip> getClips(DataSourceInfo dataSource, DeviceInfo recorderDevice,
            Range<DateTime> timeRange, Optional<RecordType> recordType, Optional<Integer> limit, boolean getEdgeClips) {
        // Same as the export-aware overload with isExport set to false.
        return getClips(dataSource, recorderDevice, timeRange, recordType, limit, getEdgeClips, false);
    }

    /**
     * Fetches clips and rewrites them for the core: current data source name, data storage IDs
     * from setClipDataStorageIdAndSourceDataStorageId, and legacy RTSP data interfaces when the
     * recorder sent none. An error during the fetch yields an empty list; errors during
     * translation are not caught.
     */
    private List<Clip> getClips(DataSourceInfo dataSource, DeviceInfo recorderDevice,
            Range<DateTime> timeRange, Optional<RecordType> recordType, Optional<Integer> limit, boolean getEdgeClips,
            boolean isExport) {
        List<Clip> vxStorageClips;
        try {
            VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
            LOG.info("Retrieving DataSource {} Clips from VxStorage Device {} with time range {} record type {}",
                    dataSource.getId(), recorderDevice.getHost(), timeRange, recordType);
            vxStorageClips = vxStorageClient.getClips(recorderDevice, dataSource.getId(), timeRange, recordType, limit, getEdgeClips, isExport);
        } catch (Exception ex) {
            LOG.warn("Could not retrieve clips from VxStorage {}, skipping.", recorderDevice, ex);
            return Collections.emptyList();
        }

        List<Clip> translatedClips = new ArrayList<>();
        // The core's ID for this recorder's data storage; requires the data storage to be attached
        // to the recorder device.
        String dataStorageId = recorderDevice.getDataStorage().get().getId();

        for (Clip vxStorageClip : vxStorageClips) {
            Clip.Builder translatedClipBuilder = Clip.builder(vxStorageClip)
                    .dataSourceName(dataSource.getName().orElse(null));

            setClipDataStorageIdAndSourceDataStorageId(getEdgeClips, vxStorageClip, dataStorageId, translatedClipBuilder);

            ImmutableList<DataInterface> vxStorageDataInterfaces = vxStorageClip.getDataInterfaces().orElse(null);
            // Clips with no data interfaces, absent or an empty list alike, get RTSP interfaces
            // built from the recorder address, the fixed playback port, the data source ID and the
            // clip start.
            if (vxStorageDataInterfaces == null || vxStorageDataInterfaces.isEmpty()) {
                vxStorageDataInterfaces = RecorderManagerUtil.getLegacyClipDataInterfaces(recorderDevice, VXSTORAGE_PLAYBACK_RTSP_PORT, dataSource.getId(), vxStorageClip.getStartTime());
            }

            translatedClipBuilder.dataInterfaces(vxStorageDataInterfaces);

            Clip translatedClip = translatedClipBuilder.build();
            translatedClips.add(translatedClip);
        }

        return translatedClips;

    }

    /**
     * Returns the recorder's clips untranslated, with getEdgeClips set, and unlike getClips lets
     * client errors reach the caller.
     */
    public List<Clip> getEdgeClips(DeviceInfo recorderDevice, DataSourceInfo dataSource, Range<DateTime> timeRange, Optional<Integer> limit) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        return vxStorageClient.getClips(recorderDevice, dataSource.getId(),
                                        timeRange, Optional.empty(), limit, true);
    }

    /**
     * Non-edge clips get the core's data storage ID; the source ID becomes that ID too when the
     * recorder reports the same value for both (two absent values count as equal), otherwise the
     * reported source is kept. Example: storage X and source X become C and C; storage X and
     * source Y become C and Y. Edge clips keep both values as reported.
     */
    private void setClipDataStorageIdAndSourceDataStorageId(boolean getEdgeClips, Clip vxStorageClip, String dataStorageId,
            Clip.Builder translatedClipBuilder) {
        if (getEdgeClips) {
            translatedClipBuilder.dataStorageId(vxStorageClip.getDataStorageId().orElse(null));
            translatedClipBuilder.sourceDataStorageId(vxStorageClip.getSourceDataStorageId().orElse(null));
        } else {
            translatedClipBuilder.dataStorageId(dataStorageId);
            if (vxStorageClip.getDataStorageId().equals(vxStorageClip.getSourceDataStorageId())) {
                translatedClipBuilder.sourceDataStorageId(dataStorageId);
            } else {
                translatedClipBuilder.sourceDataStorageId(vxStorageClip.getSourceDataStorageId().orElse(null));
            }
        }
    }

    /**
     * Reconciles the recorder's devices and assignments with the datastore and reports whether any
     * assignment record was added or removed. The device listing is fetched once up front and
     * shared by both sync steps.
     */
    private boolean syncAssignmentsDevicesAndDataSources(DeviceInfo recorderDevice, VxStorageClient vxStorageClient, boolean vxsProxy) {
        DataStorageInfo dataStorage = recorderDevice.getDataStorage().get();
        DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);
        if (dataStorage.isFailoverEnabled() != vxsDataStorage.isFailover().orElse(false)) {
            datastore.update(DataStorageInfo.class, dataStorage.identity(),
                    DataStorageInfo.Field.FAILOVER_ENABLED.set(dataStorage.isFailoverEnabled()));
        }

        // getDeviceIdToVxsDeviceData returns empty rather than a partial map on any error, so a
        // failed listing stops the reconcile before either step could remove records from an
        // incomplete view.
        Map<String, VxsDeviceData> vxsDeviceIdToDeviceData = getDeviceIdToVxsDeviceData(recorderDevice, vxStorageClient, vxsDataStorage).orElse(null);
        if (vxsDeviceIdToDeviceData == null) {
            return false;
        }

        boolean assignmentsChanged;
        // Order matters: syncExistingAssignments removes from the map every camera it handles, so
        // syncNewAssignments sees only devices with no local assignment to this data storage. The
        // |= below still calls the second step when the first reports a change.
        assignmentsChanged = syncExistingAssignments(recorderDevice, dataStorage, vxStorageClient, vxsDeviceIdToDeviceData, vxsProxy);
        assignmentsChanged |= syncNewAssignments(recorderDevice, dataStorage, vxStorageClient, vxsDataStorage, vxsDeviceIdToDeviceData, vxsProxy);

        // Recorder-type devices listed by a failover VxS are the recorders it monitors; the core's
        // details are pushed to them, and ones unknown to the core are deleted from the VxS.
        if (dataStorage.isFailoverEnabled()) {
            List<Device> vxsRecorderDevices = vxsDeviceIdToDeviceData.values().stream()
                                                                     .map(VxsDeviceData::getDevice)
                                                                     .filter(d -> d.getType() == DeviceTypeEnum.RECORDER)
                                                                     .collect(Collectors.toList());
            syncFailoverMonitoringVxs(recorderDevice, vxStorageClient, vxsRecorderDevices);
        }
        return assignmentsChanged;
    }

    /**
     * Walks every local camera assignment for this data storage and compares it with the
     * recorder's view: matched data source assignments take recording, capturing and interface
     * state from the VxS, missing ones are removed after a second check, and extra ones found on
     * the VxS are inserted. A camera assignment missing on the VxS is removed, or turned into a
     * replace request when the camera replaces an old device. Returns true when any assignment
     * record was inserted or removed.
     */
    private boolean syncExistingAssignments(DeviceInfo recorderDevice, DataStorageInfo dataStorage, VxStorageClient vxStorageClient, Map<String, VxsDeviceData> vxsDeviceIdToDeviceData, boolean vxsStreamingProxy) {
        Host recorderIpAddress = recorderDevice.getHost();
        boolean assignmentsChanged = false;
        // One transaction spans the loop and is committed at the end of each camera iteration; the
        // continue branches of the outer loop skip that iteration's commit.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            for (DeviceAssignmentInfo assignment : datastore.readAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage))) {
                DeviceInfo cameraDevice = assignment.getCamera();
                // Removing the camera from the map marks it as handled, so syncNewAssignments does
                // not treat it as a new device.
                VxsDeviceData vxsDeviceData = vxsDeviceIdToDeviceData.remove(cameraDevice.getId());
                // A camera is reconciled in detail only when the VxS lists it and reports
                // assignments for it; otherwise the else branch decides whether the local
                // assignment goes.
                if (vxsDeviceData != null && !vxsDeviceData.getAssignments().isEmpty()) {
                    ensureVxsDeviceMatchesCore(recorderDevice, cameraDevice, vxsDeviceData.getDevice(), vxStorageClient);
                    // If the camera is initializing, then do not attempt to recreate any data source assignments.
                    if (vxsDeviceData.getDevice().getStatus()
                                                 .map(s -> s.contains(DeviceStatusEnum.INITIALIZING))
                                                 .orElse(false)) {
                        continue;
                    }
                    // A working map: data sources matched below are removed from it, so what
                    // remains afterwards are assignments present on the VxS but not in the
                    // datastore.
                    Map<String, DataSource> vxsDataSourceIdToDataSource = vxsDeviceData.getDataSourceIdToDataSource();
                    List<DataSourceAssignmentInfo> removedDataSourceAssignments = new ArrayList<>();
                    // Local data source assignments missing on the VxS are only collected here and
                    // removed after the loop, so the assignment's list is not changed while being
                    // iterated.
                    for (DataSourceAssignmentInfo dataSourceAssignment : assignment.getDataSourceAssignments()) {
                        DataSourceInfo dataSource = dataSourceAssignment.getDataSource();
                        DataSource vxsDataSource = vxsDataSourceIdToDataSource.remove(dataSource.getId());
                        if (vxsDataSource == null) {
                            removedDataSourceAssignments.add(dataSourceAssignment);
                            continue;
                        }
                        ensureVxsDataSourceMatchesCore(recorderDevice, dataSource, vxsDataSource, vxStorageClient);
                        // Recording and capturing flags the VxS leaves absent are stored as false.
                        dataSourceAssignment.setRecording(vxsDataSource.isRecording().orElse(false));
                        dataSourceAssignment.setCapturing(vxsDataSource.isCapturing().orElse(false));
                        if (dataSourceAssignment.isDirty()) {
                            // Recording or capturing state changed, so mark the data source as modified now.
                            dataSource.setLastModified(DateTime.now());
                        }
                        // Runs for every matched data source, so its stored interfaces are
                        // refreshed or, with the proxy off, cleared.
                        syncAssignmentInterfacesWithCore(vxsDataSource, dataSourceAssignment, vxsStreamingProxy);
                    }
                    for (DataSourceAssignmentInfo removedDataSourceAssignment : removedDataSourceAssignments) {
                        DataSourceInfo dataSource = removedDataSourceAssignment.getDataSource();
                        // Query the VxS again, since the assignment may have been added after the synchronization read it.
                        if (assignmentExistsOnVxS(recorderDevice, vxStorageClient, dataSource)) {
                            continue;
                        }
                        // Removal deletes the data source assignment, updates the data source's
                        // last-modified time through RecorderManagerUtil, and drops it from the
                        // parent's list.
                        LOG.info("Assignment to data source {} removed from VxS {}, removing from datastore", dataSource, recorderIpAddress);
                        datastore.remove(removedDataSourceAssignment);
                        RecorderManagerUtil.setDataSourceLastModifiedIfNecessary(removedDataSourceAssignment);
                        assignment.removeDataSourceAssignments(removedDataSourceAssignment);
                        // Example: a camera assignment with data sources A and B where the VxS
                        // lost both ends with both children removed, and the parent deleted on the
                        // second removal.
                        if (assignment.getDataSourceAssignments().isEmpty()) {
                            LOG.info("Assignment {} has no data source assignments, removing from datastore", assignment);
                            datastore.remove(assignment);
                        }
                        assignmentsChanged = true;
                    }
                    // Data sources the VxS reports for this camera beyond the local ones become
                    // new data source assignments under the existing camera assignment, with the
                    // VxS's recording and capturing flags; ones unknown to the datastore are
                    // skipped.
                    for (DataSource vxsDataSource : vxsDataSourceIdToDataSource.values()) {
                        DataSourceInfo dataSource = datastore.getById(DataSourceInfo.class, vxsDataSource.getId()).orElse(null);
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

                    // A camera missing on the VxS that is the replacement device of a stored
                    // DeviceReplacementInfo may still be there under the old device's ID; then the
                    // replacement is carried out on the VxS instead of deleting the local
                    // assignment.
                    DeviceReplacementInfo replacement =
                            datastore.readOne(DeviceReplacementInfo.class,
                                             DeviceReplacementInfo.Field.REPLACEMENT_DEVICE.isEqualTo(cameraDevice))
                                    .orElse(null);
                    if (replacement != null) {
                        // The camera replaces an old device; carry out the replacement on the VxS.
                        vxsDeviceData = vxsDeviceIdToDeviceData.remove(replacement.getOldDeviceId());
                        // Only when the old device is in the listing; removing it from the map
                        // also keeps syncNewAssignments from processing it. Without it the code
                        // falls through and the local assignment is removed.
                        if (vxsDeviceData != null) {
                            URI replaceUri = vxsDeviceData.getDevice().getLinkUri(SerenityRelationEnum.MELDAVIK_REL_REPLACE).orElse(null);
                            if (replaceUri != null) {
                                // The replacement device is added to the VxS before the replace request.
                                addDeviceToVxStorage(cameraDevice, vxStorageClient, buildNewDevice(cameraDevice));

                                DeviceReplacementRequest replacementRequest =
                                        DeviceReplacementRequest.builder()
                                                                .replacementDeviceId(cameraDevice.getId())
                                                                .build();
                                // The entity is buffered so getResponseData can still supply the
                                // error text; a non-2xx answer throws, which ends the whole
                                // reconcile and reaches performPeriodicVxsTask's caller.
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
                            // The local assignment is kept whether or not the replace request
                            // could be sent.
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
                    tx.commit();
                } catch (DataStoreConstraintViolationException ex) {
                    // Another synchronization may have inserted the same assignment concurrently.
                    LOG.info("Background synchronization task encountered a DataStoreContraintVolationException when inserting an assignment that exists on VxS but not in datastore. Assuming concurrent insertion");
                }
            }
        }
        return assignmentsChanged;
    }

    /**
     * With the stream proxy on, the helper mirrors the VxS data interfaces into the datastore;
     * with it off, any stored interfaces are deleted and cleared from the assignment, so switching
     * the proxy off leaves no stale interface records.
     */
    private void syncAssignmentInterfacesWithCore(
            DataSource vxsDataSource,
            DataSourceAssignmentInfo dataSourceAssignment,
            boolean vxsStreamingProxy) {
        if (vxsStreamingProxy) {
            dataInterfaceHelper.syncDataInterfacesWithCore(
                    vxsDataSource, dataSourceAssignment.getDataSource(), dataSourceAssignment);
        } else if (!dataSourceAssignment.getInterfaces().isEmpty()) {
            dataSourceAssignment.getInterfaces().forEach(datastore::remove);
            dataSourceAssignment.clearInterfaces();
        }
    }

    /**
     * Handles the devices syncExistingAssignments left in the map, i.e. ones without a local
     * assignment to this data storage. Per device: pending replacements are sent, a device found
     * by ddid is re-added under the core's ID, unknown assigned devices are imported or deleted,
     * known devices get their details pushed or their VxS assignments copied locally, and devices
     * deleted in the core are removed from the VxS. Returns true when assignment records were
     * inserted.
     */
    private boolean syncNewAssignments(DeviceInfo recorderDevice, DataStorageInfo dataStorage, VxStorageClient vxStorageClient, DataStorage vxsDataStorage, Map<String, VxsDeviceData> vxsDeviceIdToDeviceData, boolean vxsStreamingProxy) {
        Host recorderIpAddress = recorderDevice.getHost();
        boolean assignmentsChanged = false;

        for (VxsDeviceData vxsDeviceData : vxsDeviceIdToDeviceData.values()) {
            Device vxsDevice = vxsDeviceData.getDevice();

            // Recorders are left to syncFailoverMonitoringVxs.
            if (vxsDevice.getType() == DeviceTypeEnum.RECORDER) {
                continue;
            }

            // A record flagged deleted is handled by the isDeleted check further down, which sends
            // it to the delete branch.
            DeviceInfo device = datastore.getById(DeviceInfo.class, vxsDevice.getId()).orElse(null);
            if (device == null) {
                // No device with this ID: if a stored replacement names it as the old device, the
                // VxS is asked to replace it with the replacement device, and nothing else is done
                // for it this cycle.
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
                    continue;
                }

                // When the ID lookup failed, a device with the same ddid is handed to
                // syncDeviceWithMismatchedDdid, which adds it to the VxS under the core's ID and
                // deletes the old VxS entry.
                if (vxsDevice.getDdid().isPresent()) {
                    // No match for the device ID; look the device up by its ddid instead.
                    device = datastore.readOne(DeviceInfo.class, DeviceInfo.Field.DDID.isEqualTo(vxsDevice.getDdid().get())).orElse(null);
                    if (device != null) {
                        LOG.warn("Found device {} with mismatched ddid {} (VxS has {})", device.getId(), vxsDevice.getDdid().get(), vxsDevice.getId());
                        syncDeviceWithMismatchedDdid(recorderDevice, dataStorage, device, vxsDataStorage, vxsDevice, vxsDeviceData.getAssignments(), vxStorageClient);
                        continue;
                    }
                }

                // Unknown devices without assignments are left on the VxS untouched.
                if (vxsDeviceData.getAssignments().isEmpty()) {
                    LOG.debug("Ignoring unassigned device on VXS {} that is not in datastore [{}]", recorderIpAddress, vxsDevice);
                    continue;
                }

                // A conflicting local device has the same IP and type, no system, and the same
                // port, or no port when the VxS lists none.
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
                // The listing can be stale, so the device is fetched once more; one that is gone
                // is skipped rather than imported.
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

            // Reached with device null when a conflicting local device was found, which sends the
            // VxS entry to the delete branch below; an imported device is non-null. Live devices
            // without VxS assignments only get their details pushed; with assignments, those are
            // copied into the datastore.
            if (device != null && !device.isDeleted()) {
                if (vxsDeviceData.getAssignments().isEmpty()) {
                    ensureVxsDeviceMatchesCore(recorderDevice, device, vxsDeviceData.getDevice(), vxStorageClient);
                } else {
                    // Insert the assignments found on the VxS within one transaction.
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        // The camera assignment is created lazily on the first confirmed data
                        // source, so no parent record is inserted when none qualifies.
                        DeviceAssignmentInfo assignment = null;
                        for (DataSource vxsDataSource : vxsDeviceData.getDataSourceIdToDataSource().values()) {
                            DataSourceInfo dataSource = datastore.getById(DataSourceInfo.class, vxsDataSource.getId()).orElse(null);
                            if (dataSource == null) {
                                // Data source unknown to the datastore; skip it.
                                continue;
                            }
                            // Each data source assignment is confirmed on the VxS by data source
                            // ID before it is inserted locally.
                            if (!assignmentExistsOnVxS(recorderDevice, vxStorageClient, dataSource)) {
                                // Only insert assignments that are confirmed to exist on the VxS.
                                continue;
                            }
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
                // The delete link must be present; Optional.get throws NoSuchElementException
                // otherwise, which ends the reconcile.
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

    /**
     * Imports a device and its data sources from the VxS into the datastore, without any
     * assignment record, and raises ADMIN_DEVICE_ADDED. The VxS password is encrypted before
     * storage and missing model, vendor and version become unknown. A driver type that is not a
     * UUID makes UUID.fromString throw IllegalArgumentException before anything is inserted.
     */
    private DeviceInfo insertUnknownDeviceIntoDataStore(Host recorderIpAddress, VxsDeviceData vxsDeviceData,
            Device vxsDevice) {
        DeviceInfo newDevice = DeviceInfo.builder()
                .id(vxsDevice.getId())
                .ip(vxsDevice.getIp())
                .hostname(vxsDevice.getHostname().orElse(null))
                .driver(vxsDevice.getDriverType().map(UUID::fromString).orElse(null))
                .driverDeviceId(vxsDevice.getDdid().orElse(null))
                .type(vxsDevice.getType())
                .name(vxsDevice.getName().orElse(null))
                .port(vxsDevice.getPort().orElse(null))
                .username(vxsDevice.getUsername().orElse(null))
                .password(vxsDevice.getPassword().map(CryptoUtil::encryptString).orElse(null))
                .passwordKey(vxsDevice.getPasswordKey().orElse(null))
                .model(vxsDevice.getModel().orElse("unknown"))
                .vendor(vxsDevice.getVendor().orElse("unknown"))
                .version(vxsDevice.getVersion().orElse("unknown"))
                .state(vxsDevice.getState())
                .build();
        datastore.insert(newDevice);
        // Data sources keep their VxS IDs, so later assignment lookups by data source ID in
        // syncNewAssignments find them.
        for (DataSource vxsDataSource : vxsDeviceData.getDataSourceIdToDataSource().values()) {
            DataSourceInfo dataSource = DataSourceInfo.builder()
                    .parent(newDevice)
                    .id(vxsDataSource.getId())
                    .name(vxsDataSource.getName().orElse(null))
                    .streamType(vxsDataSource.getType())
                    .state(vxsDataSource.getState())
                    .positionalIndex(vxsDataSource.getIndex().orElse(null))
                    .build();
            datastore.insert(dataSource);
        }
        LOG.info("Pulled in device on VXS {} which was not in datastore [{}]", recorderIpAddress, vxsDevice);
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_DEVICE_ADDED)
                .addProperties(EventPropertyKey.DEVICE_ID, newDevice.getId())
                .addProperties(EventPropertyKey.DEVICE_IP, newDevice.getIp())
                .build());
        return newDevice;
    }

    /**
     * For each recorder a failover VxS lists: a core-known one gets the core's details pushed, an
     * unknown one is deleted from the VxS, with the delete result only logged.
     */
    private void syncFailoverMonitoringVxs(DeviceInfo recorderDevice, VxStorageClient vxStorageClient,
            List<Device> vxsRecorderDevices) {
        for (Device vxsRecorderDevice : vxsRecorderDevices) {
            String recorderDeviceId = vxsRecorderDevice.getId();
            DeviceInfo otherRecorderDevice = datastore.getById(DeviceInfo.class, recorderDeviceId).orElse(null);
            if (otherRecorderDevice != null) {
                // We have this device on the core, sync its data to the VxS
                ensureVxsDeviceMatchesCore(recorderDevice, otherRecorderDevice, vxsRecorderDevice, vxStorageClient);
            } else {
                // Failover mgr VxS has a recorder that isn't known to the core.
                // Let's get rid of it.
                URI deleteUri = vxsRecorderDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get();
                if (deleteResourceWithUri(deleteUri, vxStorageClient)) {
                    LOG.info("Deleted recorder {} from VxS {}", vxsRecorderDevice, recorderDevice.getHost());
                } else {
                    LOG.warn("Could not delete recorder {} from VxS {}", vxsRecorderDevice, recorderDevice.getHost());
                }
            }
        }
    }

    /**
     * A set, so endpoint comparison ignores order and duplicates: the list [a, b] from the VxS
     * equals the core's set {b, a}.
     */
    private static Set<URI> toUriSet(List<URI> uris) {
        return new HashSet<>(uris);
    }

    /**
     * Builds a patch holding only the fields where the core and VxS copies differ and sends it to
     * the VxS device's edit link. The outcome is only logged; nothing is thrown for a rejected
     * patch.
     */
    private void ensureVxsDeviceMatchesCore(DeviceInfo recorderDevice, DeviceInfo device, Device vxStorageDevice,
            VxStorageClient vxStorageClient) {
        Device.Patch.Builder patchDeviceBuilder = Device.Patch.builder();
        // From serenity 5.1 on, a device with a hostname is matched by hostname; older recorders,
        // or devices without one, are matched by IP, and an IP change is sent with the hostname
        // cleared. Example: core hostname cam1 on a 5.1 VxS that lists cam2 sends hostname cam1
        // and leaves the IP alone.
        boolean versionGte51 = Comparables.greaterThanOrEqualTo(vxStorageClient.getVersion(),
                SerenityVersion.V5_1);
        if (versionGte51 && device.getHostname().isPresent()) {
            if (!vxStorageDevice.getHostname().equals(device.getHostname())) {
                patchDeviceBuilder.hostname(device.getHostname().get());
            }
        } else if (!device.getHostname().isPresent() || !versionGte51) {
            if (!device.getIp().equals(vxStorageDevice.getIp())) {
                patchDeviceBuilder.ip(device.getIp()).hostname(null);
            }
        }
        // Optional equality: a port set on only one side counts as a difference, and an absent
        // core port is sent as null.
        if (!device.getPort().equals(vxStorageDevice.getPort())) {
            patchDeviceBuilder.port(device.getPort().orElse(null));
        }
        if (!device.getName().equals(vxStorageDevice.getName())) {
            patchDeviceBuilder.name(device.getName().orElse(null));
        }
        // The driver type is pushed only when the core has one; a device without a driver in the
        // core leaves the VxS value alone.
        if (device.getDriver().isPresent() && !device.getDriver().map(UUID::toString).equals(vxStorageDevice.getDriverType())) {
            patchDeviceBuilder.driverType(device.getDriver().get().toString());
        }
        // A VxS device without endpoints compares as an empty set.
        Set<URI> storageEndpoints = vxStorageDevice.getEndpoints().map(e -> toUriSet(e)).orElse(Collections.emptySet());
        if (!device.getEndpoints().equals(storageEndpoints)) {
            patchDeviceBuilder.endpoints(ImmutableList.copyOf(device.getEndpoints()));
        }
        Optional<String> usernameOpt = device.getUsername();
        Optional<String> passwordKeyOpt = device.getPasswordKey();
        // The password itself is not compared; the password key stands in for it, since
        // discoverRecorder derives the key as a PBKDF2 hash of the password. A different username
        // or key sends the username together with the decrypted core password.
        if (!usernameOpt.equals(vxStorageDevice.getUsername())
                || !passwordKeyOpt.equals(vxStorageDevice.getPasswordKey())) {
            patchDeviceBuilder.username(usernameOpt.orElse(null))
                    .password(device.getPassword().map(CryptoUtil::decryptString).orElse(null));
        }
        Device.Patch patchDevice = patchDeviceBuilder.build();
        // An empty patch means both sides agree, and no request is made.
        if (!patchDevice.getPatchKeys().isEmpty()) {
            // Something's different, we need to patch change
            URI patchUri = vxStorageDevice.getLinkUri(SerenityRelationEnum.EDIT).get();
            try (SerenityResponse vxsResponse = vxStorageClient.patchResourceWithUri(patchUri, patchDevice)) {
                vxsResponse.bufferEntity();
                // A conflict answer, meaning another VxS device already holds the new value, is
                // logged as a warning like any other failure.
                if (ResponseUtil.isSuccessful(vxsResponse)) {
                    LOG.info("Successfully updated device {} info on VxStorage {}", device.getId(),
                            recorderDevice.getHost());
                } else if (ResponseUtil.isConflict(vxsResponse)) {
                    LOG.warn(
                            "Failed to update device {} because there is a conflicting device on VxStorage {}",
                            device.getId(), recorderDevice.getHost());
                } else {
                    LOG.warn("Could not update device {} info on VxStorage {} - {}: {}", device.getId(),
                            recorderDevice.getHost(), vxsResponse.getResponseCode(),
                            vxsResponse.getResponseData());
                }
            }
        }
    }

    /**
     * These are the three fields ensureVxsDataSourceMatchesCore compares, so changes to other
     * fields do not call for a VxS update.
     */
    public boolean needToUpdateDataSourceInVxs(DataSourceInfo modified) {
        return modified.hasModifiedFields(DataSourceInfo.Field.NAME, DataSourceInfo.Field.RETENTION_LIMIT,
                DataSourceInfo.Field.ENABLED);
    }

    /**
     * Public entry point: fetches the VxS copy of one data source and patches it; a data source
     * unknown to the VxS is ignored.
     */
    public void ensureVxsDataSourceMatchesCore(DeviceInfo recorderDevice, DataSourceInfo dataSource) {
        VxStorageClient client = getVxStorageClient(recorderDevice);

        // get the specific vxs data source
        DataSource vxsDataSource = client.getDataSource(dataSource.getId()).orElse(null);
        if (vxsDataSource != null) {
            ensureVxsDataSourceMatchesCore(recorderDevice, dataSource, vxsDataSource, client);
        }
    }

    /**
     * Compares the data source from the core with the data source from the vxstorage.
     * If they don't match up, PATCH is used to make changes on the vxstorage's version
     * @param recorderDevice the vxstorage recorder holding the data source
     * @param dataSource the data source as it's in the core's db
     * @param vxsDataSource the details on the vxstorage's version of the data source
     * @param vxStorageClient the http client to use for vxstorage interaction
     */
    private void ensureVxsDataSourceMatchesCore(DeviceInfo recorderDevice, DataSourceInfo dataSource,
            DataSource vxsDataSource, VxStorageClient vxStorageClient) {
        DataSource.Patch.Builder patchDataSourceBuilder = DataSource.Patch.builder();
        // Name is compared as an Optional, so a name set on one side only is a difference, and an
        // absent core name is sent as null.
        if (!dataSource.getName().equals(vxsDataSource.getName())) {
            patchDataSourceBuilder.name(dataSource.getName().orElse(null));
        }
        // Retention limit and enabled flag are compared only when the VxS reports them, so a
        // recorder that omits a field never gets it patched.
        if (vxsDataSource.getRetentionLimit().isPresent()
                && !dataSource.getRetentionLimit().equals(vxsDataSource.getRetentionLimit().get())) {
            patchDataSourceBuilder.retentionLimit(dataSource.getRetentionLimit());
        }
        if (vxsDataSource.isEnabled().isPresent() && dataSource.isEnabled() != vxsDataSource.isEnabled().get()) {
            patchDataSourceBuilder.enabled(dataSource.isEnabled());
        }
        DataSource.Patch patch = patchDataSourceBuilder.build();
        if (!patch.getPatchKeys().isEmpty()) {
            URI patchUri = vxsDataSource.getLinkUri(SerenityRelationEnum.EDIT).get();
            // Failure is only logged; the next call compares again and resends the patch.
            if (patchResourceWithUri(patchUri, patch, vxStorageClient)) {
                LOG.info("Successfully updated data source {} to {}/{} on VxStorage {}",
                        dataSource.getId(), dataSource.getName().orElse(null),
                        dataSource.getRetentionLimit(), recorderDevice.getHost());
            } else {
                LOG.warn("Could not update data source {} name on VxStorage {}, will retry at next iteration",
                        dataSource.getId(), recorderDevice.getHost());
            }
        }
    }

    /**
     * Asks the recorder for assignments filtered by this data source ID, and any entry counts as
     * present. The built-in data storage is fetched again on each call, and a missing assignments
     * link throws from Optional.get.
     */
    private boolean assignmentExistsOnVxS(DeviceInfo recorderDevice, VxStorageClient vxStorageClient,
            DataSourceInfo dataSource) {
        DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);
        URI assignmentsUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS).get();
        DeviceAssignments vxsAssignments = vxStorageClient.getResourceFromUri(DeviceAssignments.class, assignmentsUri,
                ImmutableMap.of("data_source_id", dataSource.getId()));
        return !vxsAssignments.getAssignments().isEmpty();
    }

    /**
     * The same check filtered by device ID, used before a camera assignment is removed.
     */
    private boolean assignmentExistsOnVxS(DeviceInfo recorderDevice, VxStorageClient vxStorageClient,
            DeviceInfo device) {
        DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);
        URI assignmentsUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS).get();
        DeviceAssignments vxsAssignments = vxStorageClient.getResourceFromUri(DeviceAssignments.class, assignmentsUri,
                ImmutableMap.of("device_id", device.getId()));
        return !vxsAssignments.getAssignments().isEmpty();
    }

    /**
     * Maps each VxS device ID to the device with its data sources and its assignments to this
     * recorder's data storage. The listing asks the VxS to embed both; when an embedded part is
     * missing the link is followed instead, and a device without the link gets an empty list. Any
     * exception yields Optional.empty, so callers act on a complete map or not at all.
     */
    private Optional<Map<String, VxsDeviceData>> getDeviceIdToVxsDeviceData(DeviceInfo recorderDevice,
            VxStorageClient vxStorageClient, DataStorage vxsDataStorage) {
        Map<String, VxsDeviceData> result = new HashMap<>();
        try {
            // Data sources are embedded unfiltered, assignments filtered to this data storage ID,
            // so only assignments to this recorder come back.
            String embedParamValue = RecorderManagerUtil.buildEmbedQueryParamValue(
                    SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, Collections.emptyMap(),
                    SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS,
                    ImmutableMap.of("data_storage_id", vxsDataStorage.getId()));
            List<Device> vxsDevicesList = vxStorageClient.getDevices(
                    vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_DEVICES),
                    ImmutableMap.of("embed", embedParamValue, "q", devicesOfInterestFilter, "theHaxxAreInsane", true));
            for (Device vxsDevice : vxsDevicesList) {
                if (vxsDevice.getId().equals(recorderDevice.getId())) {
                    // skip adding the recorder-device-provided data-source
                    // mapping
                    continue;
                }

                List<DeviceAssignment> vxsAssignmentsList = Collections.emptyList();
                Map<String, DataSource> dataSourceIdToVxsDataSource;
                // Recorders get empty data sources and assignments; only the failover sync uses
                // them, and syncNewAssignments skips them.
                if (vxsDevice.getType() == DeviceTypeEnum.RECORDER) {
                    dataSourceIdToVxsDataSource = Collections.emptyMap();
                } else {
                    DataSources vxsDataSources = (DataSources) vxsDevice.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
                    List<DataSource> vxsDataSourcesList = Collections.emptyList();
                    if (vxsDataSources == null) {
                        URI dataSourcesUri = vxsDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
                                .orElse(null);
                        if (dataSourcesUri != null) {
                            vxsDataSourcesList = vxStorageClient.getDataSources(dataSourcesUri, Collections.emptyMap());
                        }
                    } else {
                        vxsDataSourcesList = vxStorageClient.getDataSourcesFromEmbedded(vxsDataSources);
                    }
                    // Keyed by data source ID; syncExistingAssignments removes entries from this
                    // map while matching.
                    dataSourceIdToVxsDataSource = new HashMap<>();
                    for (DataSource vxsDataSource : vxsDataSourcesList) {
                        dataSourceIdToVxsDataSource.put(vxsDataSource.getId(), vxsDataSource);
                    }
                    DeviceAssignments vxsAssignments = (DeviceAssignments) vxsDevice.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS);
                    if (vxsAssignments == null) {
                        URI assignmentsUri = vxsDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS)
                                .orElse(null);
                        if (assignmentsUri != null) {
                            vxsAssignmentsList = vxStorageClient.getDeviceAssignments(assignmentsUri,
                                    Collections.emptyMap());
                        }
                    } else {
                        vxsAssignmentsList = vxStorageClient.getAssignmentsFromEmbedded(vxsAssignments);
                    }
                }
                result.put(vxsDevice.getId(),
                        new VxsDeviceData(vxsDevice, vxsAssignmentsList, dataSourceIdToVxsDataSource));
            }
        } catch (Exception ex) {
            LOG.warn("Exception when retrieving assignments from VxS {}", recorderDevice.getHost(), ex);
            return Optional.empty();
        }
        return Optional.of(result);
    }

    /**
     * Runs the probe with the configured attempts and retry interval and writes the outcome to the
     * datastore: ONLINE or OFFLINE and the auth statuses. Returns the updated DeviceInfo with the
     * client, which is null unless the probe succeeded.
     */
    private Pair<DeviceInfo, VxStorageClient> checkOnlineAndAuthenticated(DeviceInfo recorderDevice) {
        boolean currentlyAuthenticated = !recorderDevice.getStatus().contains(DeviceStatusEnum.UNAUTHENTICATED);
        OnlineAndAuthenticatedResult result = checkOnlineAndAuthenticated(recorderDevice,
                config.getConnectTimeoutMs(),
                config.getReadTimeoutMs(), config.isForceHttp(), config.getMaxDeviceContactAttempts(),
                config.getPollRetryTimeoutMs(), currentlyAuthenticated, jaxRsClient);
        VxStorageClient vxStorageClient = result.getVxStorageClient();
        boolean deviceIsOnline = result.getIsOnline();
        boolean deviceIsAuthenticated = result.getIsAuthenticated();
        boolean deviceIsAuthExpired = result.getIsAuthExpired();

        Collection<DeviceStatusEnum> statusToAdd = new HashSet<>();
        Collection<DeviceStatusEnum> statusToRemove = new HashSet<>();

        // Worked cases: a good login removes UNAUTHENTICATED and AUTH_EXPIRED; an expired password
        // adds both, since the probe then reports not authenticated; an unreachable recorder
        // removes both, because the probe starts from authenticated and not expired.
        if (deviceIsAuthenticated) {
            statusToRemove.add(DeviceStatusEnum.UNAUTHENTICATED);
        } else {
            statusToAdd.add(DeviceStatusEnum.UNAUTHENTICATED);
        }

        if (deviceIsAuthExpired) {
            statusToAdd.add(DeviceStatusEnum.AUTH_EXPIRED);
        } else {
            statusToRemove.add(DeviceStatusEnum.AUTH_EXPIRED);
        }

        // Set device status
        recorderDevice = recorderManager.setRecorderDeviceStateAndAuthStatus(recorderDevice,
                deviceIsOnline ? DeviceStateEnum.ONLINE : DeviceStateEnum.OFFLINE, statusToAdd, statusToRemove);

        return Pair.of(recorderDevice, vxStorageClient);
    }

    /**
     * Probe for a recorder already in the datastore: the client is built from its DeviceInfo, so
     * its stored host, port and credentials are used.
     */
    public static OnlineAndAuthenticatedResult checkOnlineAndAuthenticated(DeviceInfo recorderDevice,
            int connectTimeoutMillis, int readTimeoutMillis, boolean isForceHttp,
            int maxDeviceContactAttempts, int retryIntervalMillis,
            boolean currentlyAuthenticated, Client jaxRsClient) {

        Callable<VxStorageClient> clientProvider = () -> new VxStorageClient(recorderDevice,
                        jaxRsClient, connectTimeoutMillis, readTimeoutMillis,
                        isForceHttp);
        return checkOnlineAndAuthenticated(recorderDevice.getHost(), maxDeviceContactAttempts,
                retryIntervalMillis, clientProvider);
    }

    /**
     * Probe for a bare address with explicit credentials: the client targets port 9443 on that
     * address.
     */
    public static OnlineAndAuthenticatedResult checkOnlineAndAuthenticated(InetAddress addr,
            Optional<String> username, Optional<String> password,
            int connectTimeoutMillis, int readTimeoutMillis, boolean forceHttp,
            int maxDeviceContactAttempts, int deviceContactRetryIntervalMillis,
            boolean currentlyAuthenticated, Client jaxRsClient2) {

        Host ip = new Host(addr);
        Callable<VxStorageClient> clientProvider = () -> new VxStorageClient(ip,
                        9443, username, password, jaxRsClient2,
                        connectTimeoutMillis, readTimeoutMillis, forceHttp);
        return checkOnlineAndAuthenticated(ip, maxDeviceContactAttempts, deviceContactRetryIntervalMillis,
                clientProvider);
    }

    /**
     * Tries to build a client up to maxDeviceContactAttempts times. Success means online and
     * authenticated; a 403 carrying UNAUTHENTICATED or AUTH_EXPIRED stops at once as online but
     * unauthenticated (plus expired for the latter); any other error is retried after a sleep.
     * Example with 3 attempts and 2000 ms: three timeouts sleep three times, about 6 s, and report
     * offline, authenticated, client null. Zero attempts reports offline at once.
     */
    private static OnlineAndAuthenticatedResult checkOnlineAndAuthenticated(Host ip, int maxDeviceContactAttempts,
            int retryIntervalMillis, Callable<VxStorageClient> clientProvider) {
        boolean deviceIsOnline = false;
        // Starting as authenticated keeps an unreachable recorder from being marked
        // UNAUTHENTICATED; only an explicit 403 answer sets it false.
        boolean deviceIsAuthenticated = true;
        boolean deviceIsAuthExpired = false;
        VxStorageClient vxStorageClient = null;
        for (int tries=1; tries<=maxDeviceContactAttempts; tries++) {
            try {
                vxStorageClient = clientProvider.call();
                // if we get this far, the device is online AND we have a serenity client instance which must have successfully
                // authenticated to the device
                deviceIsOnline = true;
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
            SleepUtil.sleepForMillis(retryIntervalMillis);
        }
        return new OnlineAndAuthenticatedResult(vxStorageClient, deviceIsOnline, deviceIsAuthenticated, deviceIsAuthExpired);
    }

    /**
     * Registers for the situation types in situationTypes with user notification off, reads the
     * websocket URI from the Location header of that POST, and opens a websocket whose listener
     * forwards events and drops the client on error or disconnect. Exceptions are not caught here.
     */
    private void connectWebSocket(DeviceInfo recorderDevice, VxStorageClient vxStorageClient) {
        LOG.info("Connecting websocket to VxS recorder {}", recorderDevice.getHost());

        NotificationRequest notificationRequest = NotificationRequest.builder()
                .addSituationTypes(situationTypes)
                .userNotification(false)
                .build();

        URI wssUri;
        try (SerenityResponse resp = vxStorageClient.postResourceOffSystemResource(SerenityRelationEnum.MELDAVIK_REL_EVENT_WSS,
                notificationRequest)) {
            // The POST must return a Location header; URI.create throws on a null or malformed
            // value.
            wssUri = URI.create(resp.getLocation());
        }

        // The anonymous listener needs an effectively final local; the ID routes every callback to
        // this recorder.
        final String recorderDeviceId = recorderDevice.getId();

        final SerenityClientBuilder clientBuilder = vxStorageClient.getClientBuilder();

        // onError and onDisconnect only drop the client; reconnecting is left to the next periodic
        // run, which finds the ID missing from the map.
        SerenityWebSocketClient webSocketClient = clientBuilder.buildWebSocketClient(wssUri,
                new SerenityWebSocketClient.MessageListener() {
                    @Override
                    public void onEvents(Events events) {
                        onVxsEvents(events, recorderDeviceId);
                    }

                    @Override
                    public void onError(Throwable t) {
                        closeRecorderWebSocketClient(recorderDeviceId);
                    }

                    @Override
                    public void onDisconnect() {
                        closeRecorderWebSocketClient(recorderDeviceId);
                    }
                });

        // Stored after the connection is built; if building throws, no entry is added and the next
        // cycle tries again.
        recorderDeviceIdToWebSocketClient.put(recorderDeviceId, webSocketClient);

        LOG.info("Successfully connected websocket to VxS recorder {}", recorderDevice.getHost());
    }

    /**
     * Converts pushed events into internal SerenityEvents for the recorder manager. Events with an
     * unknown situation type or another source device are skipped; a failover started or completed
     * event flags the recorder for a forced config sync on its next periodic run.
     */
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

            // The event time comes from the VxS, and only properties whose keys EventPropertyKey
            // recognises are carried over.
            SerenityEvent internalEvent = SerenityEvent.builder()
                    .situation(situationType)
                    .time(vxsEvent.getTime())
                    .sourceDeviceId(recorderDeviceId)
                    .addProperties(mapVxsEventPropertiesToInternalEventProperties(vxsEvent.getProperties()))
                    .build();

            recorderManager.onRecorderEvent(internalEvent);

            if (situationType == InternalSituationTypeEnum.SYSTEM_FAILOVER_STARTED ||
                    situationType == InternalSituationTypeEnum.SYSTEM_FAILOVER_COMPLETED) {
                LOG.info("Received {} from monitoring recorder {}, scheduling for immediate resync",
                        situationType, recorderDeviceId);
                recorderDeviceIdsWithFailoverResync.add(recorderDeviceId);
            }
        }
    }

    /**
     * A key EventPropertyKey.fromString cannot parse is dropped; the others keep their values
     * unchanged, so an event with no known keys gets an empty property map.
     */
    private static Map<EventPropertyKey, Object> mapVxsEventPropertiesToInternalEventProperties(
            Map<String, Object> vxsEventProperties) {
        Map<EventPropertyKey, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> vxsEventProp : vxsEventProperties.entrySet()) {
            EventPropertyKey.fromString(vxsEventProp.getKey())
                    .ifPresent((pk) -> result.put(pk, vxsEventProp.getValue()));
        }
        return result;
    }

    /**
     * The entry is removed before closing, so the next periodic run sees no client and reconnects;
     * an IOException from close is ignored. Calling this for a recorder without a client does
     * nothing.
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

    /**
     * Makes the recorder's external situations match the core's: each local external situation
     * missing on the VxS is created there, and each VxS external situation without a local
     * counterpart is deleted. Situations are matched by the pair (type, source device ID). Single
     * create and delete failures are logged and do not stop the loop.
     */
    private void syncExternalSituations(DeviceInfo recorderDevice, VxStorageClient vxStorageClient) {
        String vxStorageDeviceId = recorderDevice.getId();
        DataStorageInfo dataStorage = recorderDevice.getDataStorage().get();
        if (dataStorage == null) {
            LOG.warn("Cannot find data storage associated to VxStorage recorder {}, not sync-ing external situations",
                    vxStorageDeviceId);
            return;
        }

        LOG.info("Preparing 'sync external situations' request for VxStorage device ID {}", vxStorageDeviceId);

        // Recorders without situation support are skipped silently.
        if (!vxStorageClient.supportsSituations()) {
            return;
        }

        // Pull all the external situations from the recorder
        List<Situation> situationsFromVxs = vxStorageClient.getSituations(
                vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_SITUATIONS),
                ImmutableMap.of("q", "(type likei 'external/')"));

        // The create URI is resolved once, before any comparison, and reused for every missing
        // situation.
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
                // The datastore filter is a loose like on external; the prefix check keeps only
                // types starting with the custom type prefix.
                continue;
            }

            // Removing the match leaves in the map only VxS situations without a local
            // counterpart, which are deleted below. The map came from Collectors.toMap, which
            // throws IllegalStateException when the VxS lists two situations with the same type
            // and source device.
            Situation matchingSituationOnVxs = situationsOnVxsMap.remove(
                    Pair.of(localSituation.getType(), localSituation.getSourceDeviceId()));

            // If no matching situation on VXS, add it to the VXS
            if (matchingSituationOnVxs == null) {
                // New situations copy the local properties, type and source device, with log set
                // to false.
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
            // A VxS situation without a delete link is left in place.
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

    /**
     * Pushes the core's recording schedules to a non-failover VxS: time tables used by applicable
     * schedules are created or patched, each applicable schedule is created or patched with its
     * triggers and data source links, and schedules and time tables on the VxS that nothing
     * applicable uses are deleted. A schedule applies when it covers all data sources or at least
     * one of its data sources is assigned to this recorder's data storage. Errors from the update
     * paths propagate to the caller.
     */
    private void syncSchedules(DeviceInfo recorderDevice, VxStorageClient vxStorageClient) {
        // sync-up recording schedules with this VMS
        String vxStorageDeviceId = recorderDevice.getId();
        DataStorageInfo dataStorage = recorderDevice.getDataStorage().get();
        if (dataStorage == null) {
            LOG.warn("Cannot find data storage associated to VxStorage recorder {}, not sync-ing schedules",
                    vxStorageDeviceId);
            return;
        }

        // Failover recorders get no schedules; schedules already there are neither updated nor
        // deleted by this method.
        if (dataStorage.isFailoverEnabled()) {
            LOG.info("Not syncing schedules for failover VxStorage device ID {}", vxStorageDeviceId);
            return;
        }

        LOG.info("Preparing sync request for VxStorage device ID {}", vxStorageDeviceId);

        // Stays an empty map when time tables are unsupported, so no time table is deleted at the
        // end.
        Map<String, TimeTable> vxsTimeTables = Collections.emptyMap();
        if (vxStorageClient.supportsTimeTables()) {
            List<TimeTable> timeTablesList = vxStorageClient.getTimeTables(
                    vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES), Collections.emptyMap());
            // Keyed by time table ID; syncTimeTables adds entries to this map for tables it
            // creates or patches.
            vxsTimeTables = timeTablesList.stream().collect(Collectors.toMap(TimeTable::getId, Function.identity()));
        }

        // get all the schedules on the VXS
        String embedParamValue = RecorderManagerUtil.buildEmbedQueryParamValue(SerenityRelationEnum.MELDAVIK_REL_RESOURCES);
        // Schedules come with their resources embedded, so the data source link check needs no
        // extra request per schedule.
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
        // IDs of data sources assigned to this data storage, computed once and shared by all
        // schedules.
        Set<String> idsAssignedToVxs = ImmutableSet.copyOf(
                datastore.selectAll(SELECT_DATA_SOURCE_IDS,
                        DataSourceInfo.Field.ASSIGNMENTS.semiJoin(assignedToDataStorage)));

        // Collects time table IDs used by applicable schedules; its difference with the VxS's
        // tables decides which tables are deleted.
        Set<String> timeTableIdsThatApplyToVxs = new HashSet<>();
        // check to see if we need to add or update the schedules
        for (ScheduleInfo schedule : datastore.readAll(ScheduleInfo.class)) {
            // Get data sources for each schedule that is assigned to the specific VXS in question
            Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage = Collections.emptySet();
            // For a schedule limited to chosen data sources only those assigned to this recorder
            // count. Example: schedule {a, b, c}, assigned here {b, d} → {b}. An empty
            // intersection skips the schedule, and since it stays in schedulesOnRecorderMap, any
            // copy on the VxS is deleted at the end.
            if (!schedule.isAllDataSources()) {
                // Get all the data source ids that are in this schedule
                Set<String> dataSourceIdsInSchedule = ImmutableSet.copyOf(
                        datastore.selectAll(SELECT_DATA_SOURCE_IDS,
                                DataSourceInfo.Field.SCHEDULES.contains(schedule)));

                // Find data sources that are both in schedule and assigned to the VXS in question
                dataSourceIdsInScheduleAndAssignedToVxStorage = ImmutableSet.copyOf(
                        Sets.intersection(idsAssignedToVxs, dataSourceIdsInSchedule));

                if (dataSourceIdsInScheduleAndAssignedToVxStorage.isEmpty()) {
                    // Assume that if the schedule itself is assigned via data source THEN doesn't apply

                    LOG.info("Recording Schedule ID {} DOES NOT apply to VxStorage {}", schedule.getId(),
                            recorderDevice.getHost());
                    continue;
                }

            }

            // Time tables are synced before the schedule is created or patched, and their IDs
            // recorded so the cleanup at the end keeps them.
            if (vxStorageClient.supportsTimeTables()) {
                Set<TimeTableInfo> timeTables = getScheduleTimeTables(schedule);
                syncTimeTables(vxStorageClient, recorderDevice, vxsTimeTables, timeTables);
                timeTables.forEach((table) -> timeTableIdsThatApplyToVxs.add(table.getId()));
            }

            LOG.info("Checking if Recording Schedule {} exists on VxStorage {}", schedule.getId(),
                    recorderDevice.getHost());
            // Removing the match leaves only VxS schedules the core does not know in the map.
            Schedule scheduleOnRecorder = schedulesOnRecorderMap.remove(schedule.getId());

            // All-data-source schedules go out with the empty ID set;
            // checkScheduleAssignmentsOnRecorder returns early for them, so the empty set unlinks
            // nothing.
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
            // Leftover VxS schedules are deleted without a status check; the response is only
            // closed.
            LOG.info("Removing schedule {} from VxStorage {}", entry.getKey(), recorderDevice.getHost());
            vxStorageClient.deleteResourceWithUri(entry.getValue().getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get()).close();
        }

        // Remove time tables on the VXS that no applicable schedule uses
        for (String timeTableIdToDelete : Sets.difference(vxsTimeTables.keySet(), timeTableIdsThatApplyToVxs)) {
            // Example: the VxS has {t1, t2, t3} and applicable schedules use {t1, t3}, so t2 is
            // deleted. Tables created in this run were added to both sides and survive.
            TimeTable timeTableToDelete = vxsTimeTables.get(timeTableIdToDelete);
            LOG.info("Removing time table {} from VxStorage {}", timeTableToDelete.getName(), recorderDevice.getHost());
            vxStorageClient.deleteResourceWithUri(timeTableToDelete.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get()).close();
        }
    }

    /**
     * Creates a schedule on the VxS from the core record. A conflict means it already exists and
     * ends the call without checking its links; any status other than 201 Created is logged and
     * dropped. After creation the new schedule is fetched through the Location header and its data
     * source links are set.
     */
    private void addScheduleToVxs(DeviceInfo recorderDevice, ScheduleInfo schedule, URI addScheduleUri,
            Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage, VxStorageClient vxStorageClient) {
        LOG.info("Creating Recording Schedule ID {} on VxS {}", schedule.getId(), recorderDevice.getHost());
        // The translator gets the external event trigger flag, so the new schedule is built for
        // what this VxS supports.
        NewSchedule newSchedule = ScheduleTranslator.translateScheduleDbToNewSchedule(schedule,
                vxStorageClient.supportsExternalEventTriggers());
        try (SerenityResponse vxsResponse = vxStorageClient.postResourceToUri(addScheduleUri, newSchedule)) {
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

    /**
     * Brings an existing VxS schedule in line in three steps: settings patch, then triggers, then
     * data source links.
     */
    private void updateScheduleOnVxs(DeviceInfo recorderDevice, ScheduleInfo schedule, Schedule scheduleOnRecorder,
            Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage, VxStorageClient vxStorageClient) {
        // log the Schedule settings reported by VxS and VXC3...
        LOG.debug("Recording Schedule settings reported by VxS {}: {}", recorderDevice.getHost(), scheduleOnRecorder);
        LOG.debug("Recording Schedule settings reported by VideoXpertCore : {}", schedule);

        // check for differences in settings, if there are none then the patch
        // should have an empty set of patch keys
        Schedule.Patch schedulePatch = ScheduleTranslator.buildSchedulePatch(schedule, scheduleOnRecorder);

        // Non-empty patch keys mean at least one setting differs; a non-2xx answer throws,
        // skipping the trigger and link checks below, and within syncSchedules ends the whole
        // sync.
        if (!schedulePatch.getPatchKeys().isEmpty()) { // UPDATE needed...
            LOG.info("Attempting to update Recording Schedule ID {} to VxS {}", schedule.getId(),
                    recorderDevice.getHost());
            try (SerenityResponse resp = vxStorageClient.patchResourceWithUri(
                    scheduleOnRecorder.getLinkUri(SerenityRelationEnum.EDIT).get(), schedulePatch)) {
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

    /**
     * Decides whether a schedule belongs on this recorder and, as a side output, fills
     * dataSourceIdsInScheduleAndAssignedToVxStorage with the schedule's data sources assigned
     * here, so the set must be mutable. All-data-source schedules return true and leave the set
     * untouched.
     */
    private boolean doesScheduleApplyToVxStorageDevice(DataStorageInfo dataStorage,
                                                       ScheduleInfo schedule,
                                                       Set<String> dataSourceIdsInSchedule,
                                                       Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage) {

        boolean applyToAllDataSources = schedule.isAllDataSources();
        if (applyToAllDataSources) {
            return true;
        }


        Operation<DataSourceAssignmentInfo> assignedToDataStorage =
                DataSourceAssignmentInfo.Field.PARENT.join(DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage));

        //1. Figure out the intersecting data sources that are in the schedule and linked to the VxStorage device
        Set<String> idsAssignedToVxs = ImmutableSet.copyOf(datastore.selectAll(SELECT_DATA_SOURCE_IDS, DataSourceInfo.Field.ASSIGNMENTS.semiJoin(assignedToDataStorage)));

        // Example: schedule data sources {a, b}, assigned here {b, c}: the set gains {b} and the
        // result is true; with {c} assigned the set stays empty and the result is false.
        dataSourceIdsInScheduleAndAssignedToVxStorage.addAll(Sets.intersection(idsAssignedToVxs, dataSourceIdsInSchedule));

        //2. Make sure at least 1 data source is linked to the schedule.
        // If none are in the schedule, then that means there is no link

        return !dataSourceIdsInScheduleAndAssignedToVxStorage.isEmpty();
    }

    /**
     * Links and unlinks data sources on a VxS schedule until they equal the given set. Example:
     * wanted {a, b}, linked on the VxS {b, c} → link a, then unlink c. Links are posted before
     * unlinks.
     */
    private void checkScheduleAssignmentsOnRecorder(DeviceInfo recorderDevice,
                                                    VxStorageClient vxStorageClient,
                                                    Schedule scheduleOnRecorder,
                                                    ScheduleInfo schedule,
                                                    Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage) {
        boolean applyToAllDataSources = schedule.isAllDataSources();

        if (applyToAllDataSources) {
            //Nothing to compare
            return;
        }

        // Embedded resources are used when present; otherwise the resources link is followed,
        // which must exist or Optional.get throws.
        Resources resources = (Resources) scheduleOnRecorder.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_RESOURCES);
        List<SerenityResource> resourcesList;
        if (resources == null) {
            resourcesList = vxStorageClient.getResources(scheduleOnRecorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_RESOURCES).get(),
                    Collections.emptyMap());
        } else {
            resourcesList = vxStorageClient.getResourcesFromEmbedded(resources);
        }

        Set<String> recorderAssignedIds = new HashSet<>();

        for (SerenityResource serenityResource : resourcesList) {
            // Only data source resources count, so other resource types linked to the schedule are
            // never unlinked here.
            if (serenityResource instanceof DataSource) {
                recorderAssignedIds.add(((DataSource) serenityResource).getId());
            }
        }

        //Calculate data sources that needs to be added to schedule on recorder

        Set<String> needsToBeAddedToRecorder = new HashSet<>(dataSourceIdsInScheduleAndAssignedToVxStorage);
        needsToBeAddedToRecorder.removeAll(recorderAssignedIds);

        assignDataSourceToScheduleOnVxs(recorderDevice, vxStorageClient, needsToBeAddedToRecorder, scheduleOnRecorder);

        //Calculate the set of data source the need to be removed
        Set<String> needsToBeRemovedFromRecorder = new HashSet<>(recorderAssignedIds);
        needsToBeRemovedFromRecorder.removeAll(dataSourceIdsInScheduleAndAssignedToVxStorage);

        unassignDataSourceFromScheduleOnVxs(recorderDevice, vxStorageClient, needsToBeRemovedFromRecorder, scheduleOnRecorder);
    }

    /**
     * One unlink request carries every ID; the response is closed without checking its status.
     */
    private void unassignDataSourceFromScheduleOnVxs(DeviceInfo recorderDevice, VxStorageClient vxStorageClient, Set<String> needsToBeRemovedFromRecorder, Schedule scheduleOnRecorder) {
        if (needsToBeRemovedFromRecorder.isEmpty()) {
            return;
        }

        ImmutableList.Builder<ResourceRef> resourceUnLinkListBuilder = ImmutableList.builder();

        for (String dataSourceId : needsToBeRemovedFromRecorder) {
            ResourceRef resourceRef = new ResourceRef(dataSourceId, ResourceTypeEnum.DATA_SOURCE);

            resourceUnLinkListBuilder.add(resourceRef);
        }

        ImmutableList<ResourceRef> resourceUnLinkList = resourceUnLinkListBuilder.build();

        SerenityResourceRefs resourceRefs = SerenityResourceRefs.builder().addRefs(resourceUnLinkList).build();

        LOG.debug("UnLinking {}", resourceUnLinkList);

        vxStorageClient.postResourceToUri(scheduleOnRecorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_UNLINK).get(), resourceRefs).close();
    }

    /**
     * Mirror of unlinking: one link request for all IDs, status unchecked.
     */
    private void assignDataSourceToScheduleOnVxs(DeviceInfo recorderDevice,
                                                 VxStorageClient vxStorageClient,
                                                 Set<String> needsToBeAddedToRecorder,
                                                 Schedule scheduleOnRecorder) {
        if (needsToBeAddedToRecorder.isEmpty()) {
            return;
        }


        ImmutableList.Builder<ResourceRef> resourceLinkListBuilder = ImmutableList.builder();

        for (String dataSourceId : needsToBeAddedToRecorder) {
            ResourceRef resourceRef = new ResourceRef(dataSourceId, ResourceTypeEnum.DATA_SOURCE);

            resourceLinkListBuilder.add(resourceRef);
        }

        SerenityResourceRefs resourceRefs = SerenityResourceRefs.builder().addRefs(resourceLinkListBuilder.build()).build();

        vxStorageClient.postResourceToUri(scheduleOnRecorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_LINK).get(), resourceRefs).close();
    }

    /**
     * Matches core triggers to VxS triggers by trigger ID: a missing trigger is added, a present
     * one patched when fields differ, and VxS triggers without a core counterpart deleted.
     * Triggers this VxS cannot express are forced to perpetual recording. Add and patch failures
     * throw; delete failures are only logged.
     */
    private void checkScheduleTriggersOnRecorder(DeviceInfo recorderDevice,
                                                 VxStorageClient vxStorageClient,
                                                 ScheduleInfo schedule,
                                                 Schedule scheduleOnRecorder,
                                                 boolean supportsExternalEventTriggers) {

        HashMap<String, ScheduleTrigger> scheduleTriggersOnRecorderMap = new HashMap<>();

        for (ScheduleTrigger scheduleTrigger : scheduleOnRecorder.getScheduleTriggers()) {
            scheduleTriggersOnRecorderMap.put(scheduleTrigger.getId(), scheduleTrigger);
        }

        for (ScheduleTriggerInfo scheduleTrigger : schedule.getScheduleTriggers()) {
            // The fault event and error log repeat every time the schedule is synced while the
            // trigger stays unsupported, not just once.
            final boolean forcePerpetual = triggerNotSupportedByOlderVxs(supportsExternalEventTriggers, scheduleTrigger);
            if (forcePerpetual) {
                String message = String.format("The trigger [%s] is using serenity 5.5 attributes, but the vxs [%s] is at an older version." +
                        " Setting trigger to be perpetual.", scheduleTrigger, recorderDevice.getHost());
                eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY,
                        SerenityEvent.builder()
                                .situation(InternalSituationTypeEnum.SYSTEM_FAULT)
                                .addProperties(EventPropertyKey.FAULT_CODE, "5001")
                                .addProperties(EventPropertyKey.FAULT_DATA, "An older VxStorage does not support newer trigger configurations")
                                .addProperties(EventPropertyKey.FAULT_MESSAGE, message)
                                .addProperties(EventPropertyKey.SOFTWARE_ID, "com.meldavik.vms.core")
                                .build());
                LOG.error(message);
            }

            ScheduleTrigger scheduleTriggerOnRecorder = scheduleTriggersOnRecorderMap.remove(scheduleTrigger.getId());

            if (scheduleTriggerOnRecorder == null) {
                // Forcing perpetual clears the event, time table and inactive event, and sets
                // timeout 0 and NORMAL framerate.
                NewScheduleTrigger newScheduleTrigger = ScheduleTriggerTranslator.getNewScheduleTrigger(scheduleTrigger, supportsExternalEventTriggers);
                if (forcePerpetual) {
                    newScheduleTrigger = NewScheduleTrigger.builder(newScheduleTrigger)
                            .event(null).timetableId(null).eventInactive(null)
                            .timeout(0)
                            .framerate(RecordFramerateEnum.NORMAL)
                            .build();
                }
                try (SerenityResponse resp = vxStorageClient.postResourceToUri(scheduleOnRecorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_SCHEDULE_TRIGGER).get(), newScheduleTrigger)) {
                    // A conflict means the trigger already exists on the VxS; it is skipped for
                    // this run rather than patched.
                    if (ResponseUtil.isConflict(resp)) {
                        //Skip this one and go to next trigger
                        continue;
                    }
                    ResponseUtil.throwIfNotSuccessful(resp, "Failed to add trigger %s to existing schedule %s on recorder %s",
                            scheduleTrigger.getId(), schedule.getId(), recorderDevice.getHost());
                }
                continue;
            }

            // The translator gets both support flags for this VxS; a forced-perpetual patch then
            // overwrites the same fields as the add path, so a trigger already on the VxS is reset
            // too.
            ScheduleTrigger.Patch scheduleTriggerPatch = ScheduleTriggerTranslator.getScheduleTriggerPatch(
                    scheduleTrigger, scheduleTriggerOnRecorder, vxStorageClient.supportsTimeTables(), supportsExternalEventTriggers);

            if (forcePerpetual) {
                //Reset the newer trigger attributes so the trigger becomes perpetual
                scheduleTriggerPatch = ScheduleTrigger.Patch.builder(scheduleTriggerPatch)
                        .event(null).eventInactive(null)
                        .timetableId(null)
                        .framerate(RecordFramerateEnum.NORMAL)
                        .timeout(0)
                        .build();
            }
            if (!scheduleTriggerPatch.getPatchKeys().isEmpty()) {

                final String scheduleId = schedule.getId();
                final String scheduleTriggerId = scheduleTrigger.getId();
                LOG.info("Attempting to update Schedule ID {} with Schedule Trigger ID {} on VxS {} ({})",
                        scheduleId,
                        scheduleTriggerId,
                        recorderDevice.getHost(),
                        scheduleTriggerPatch);

                try (SerenityResponse resp = vxStorageClient.patchResourceWithUri(scheduleTriggerOnRecorder.getLinkUri(SerenityRelationEnum.EDIT).get(), scheduleTriggerPatch)) {
                    ResponseUtil.throwIfNotSuccessful(resp, "Failed to patch trigger %s on schedule %s on recorder %s",
                            scheduleTrigger.getId(), schedule.getId(), recorderDevice.getHost());
                }

                LOG.info("Successfully updated Schedule ID {} with Schedule Trigger ID {} on VxStorage device ID {}",
                        scheduleId,
                        scheduleTriggerId,
                        recorderDevice.getHost());
            }

        }

        //delete remaining triggers
        for (Map.Entry<String, ScheduleTrigger> entry : scheduleTriggersOnRecorderMap.entrySet()) {
            // Leftover VxS triggers need a delete link; Optional.get throws when it is missing.
            URI deleteUri = entry.getValue().getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get();
            if (deleteResourceWithUri(deleteUri, vxStorageClient)) {
                LOG.info("Delete schedule trigger {} from VxS {}", entry.getKey(), recorderDevice.getHost());
            } else {
                LOG.warn("Could not delete schedule trigger {} from VxS {}", entry.getKey(), recorderDevice.getHost());
            }
        }
    }

    /**
     * Determine if this given trigger is only supported by newer versions of serenity. If so, we need to skip or default this one.
     *
     * @param supportsExternalEventTriggers Whether the Vxs recorder supports serenity 5.5
     * @param scheduleTrigger               The trigger in question
     * @return whether or not to skip
     */
    private boolean triggerNotSupportedByOlderVxs(boolean supportsExternalEventTriggers, ScheduleTriggerInfo scheduleTrigger) {
        // Matters only when the VxS lacks external event triggers and the trigger uses an event.
        // Then an EVENT_SOURCE_RECORD trigger on a pre-5.5 event is kept only if it is purely
        // timeout-based or purely ended by a valid inactive event; anything else is forced
        // perpetual. Example: timeout 30 without an inactive event is kept; timeout 30 with an
        // inactive event fits neither form and is forced perpetual.
        boolean shouldSkip = false;
        if (!supportsExternalEventTriggers && scheduleTrigger.getEvent().isPresent()) {
            if (scheduleTrigger.getAction() == ScheduleActionEnum.EVENT_SOURCE_RECORD &&
                    ScheduledRecordingManager.availableEventsBefore55.contains(scheduleTrigger.getEvent().get())) {
                //Check whether or not it has a timeout or inactive event, and check that event.
                boolean hasTimeout = scheduleTrigger.getTimeout().orElse(0) > 0;
                boolean hasDeactivatingEvent = scheduleTrigger.getEventInactive().isPresent();
                boolean hasValidDeactivatingEvent = ScheduledRecordingManager.getInactiveEventForOlderSerenity(scheduleTrigger.getEventInactive().orElse("")).isPresent();
                boolean willBeEventBased = hasValidDeactivatingEvent && !hasTimeout;
                boolean willBeTimeoutBased = !hasDeactivatingEvent && hasTimeout;
                shouldSkip = !willBeEventBased && !willBeTimeoutBased;
            } else {
                shouldSkip = true;
            }
        }
        return shouldSkip;
    }

    /**
     * True for any 2xx answer; the response is closed before the method returns.
     */
    private boolean patchResourceWithUri(URI editUri, SerenityPatch patch, VxStorageClient vxStorageClient) {
        try (SerenityResponse vxsResponse = vxStorageClient.patchResourceWithUri(editUri, patch)) {
            return Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL;
        }
    }

    /**
     * True for any 2xx answer; the response is closed before the method returns.
     */
    private boolean deleteResourceWithUri(URI deleteUri, VxStorageClient vxStorageClient) {
        try (SerenityResponse vxsResponse = vxStorageClient.deleteResourceWithUri(deleteUri)) {
            return Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL;
        }
    }

    /**
     * Deletes the device only if the VxS lists it; the delete status is not checked.
     */
    public void deleteDeviceFromVxStorage(DeviceInfo recorderDevice, String deviceId) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

        Device vxsDevice = vxStorageClient.getDevice(deviceId).orElse(null);

        if (vxsDevice != null) {
            LOG.info("Removing deleted device {} from VxS {}", deviceId, recorderDevice.getId());
            vxStorageClient.deleteResourceWithUri(vxsDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get()).close();
        }
    }


    /**
     * Discovery for a device added by address: the DDF location is looked up on the network and,
     * if none is found, the default https address on port 9443 is assumed. Credentials come from
     * the request and no password key is passed, so discoverRecorder derives one. Any failure
     * fetching the device description yields empty.
     */
    public Optional<DataStorageInfo> discoverRecorder(NewDevice newDevice) {

        // The hostname wins over the IP; with neither, host is null.
        Host host = newDevice.getHost().orElse(newDevice.getIp().map(Ip::toHost).orElse(null));

        URI ddfUri = RecorderManagerUtil.getDdfUri(host, config.getRecorderDiscoveryTimeoutSecs(), TimeUnit.SECONDS).orElse(null);
        if (ddfUri == null) {
            ddfUri = buildDefaultDdfUri(host);
        }

        DdfRootDevice ddfRootDevice;
        try {
            ddfRootDevice = RecorderManagerUtil.getDeviceDescription(
                    ddfUri,
                    config.getRecorderDiscoveryTimeoutSecs(),
                    config.getRecorderDiscoveryTimeoutSecs(),
                    TimeUnit.SECONDS,
                    jaxRsClient);

        } catch (Exception ex) {
            return Optional.empty();
        }

        return discoverRecorder(host,
                ddfUri,
                ddfRootDevice,
                newDevice.getUsername(),
                newDevice.getPassword(),
                Optional.empty(),
                newDevice.getName(),
                config.getConnectTimeoutMs(),
                config.getReadTimeoutMs(),
                config.isForceHttp(),
                jaxRsClient);
    }

    /**
     * Turns a DDF into a DataStorageInfo holding one recorder DeviceInfo; non-VxS models give
     * empty. The recorder is then asked for its own device record and data storage: a 403 with
     * UNAUTHENTICATED or AUTH_EXPIRED still produces a result with a random data storage ID, any
     * other failure returns empty.
     */
    public static Optional<DataStorageInfo> discoverRecorder(Host deviceIp,
                                                             URI ddfUri,
                                                             DdfRootDevice ddfRootDevice,
                                                             Optional<String> usernameOpt,
                                                             Optional<String> passwordOpt,
                                                             Optional<String> passwordKeyOpt,
                                                             Optional<String> recorderName,
                                                             int connectTimeoutMillis,
                                                             int readTimeoutMillis,
                                                             boolean isForceHttp,
                                                             Client jaxRsClient) {
        DdfDevice baseDevice = ddfRootDevice.getDevice();

        String modelName = baseDevice.getModelName().orElse(null);
        if (modelName == null) {
            return Optional.empty();
        }

        if (!modelName.equals(VXS_MODEL_NAME_NEW) && !modelName.equals(VXS_MODEL_NAME_OLD)) {
            return Optional.empty();
        }

        LOG.info("Found a VxStorage at {}", ddfUri);

        // The device ID is the UDN with its first uuid: prefix removed, e.g. uuid:1234-ab becomes
        // 1234-ab.
        String recorderDeviceId = baseDevice.getUdn().replaceFirst("uuid:", "");
        // The name falls back to the DDF friendly name; vendor, serial, model and version are
        // overwritten from the VxS device record once it can be read.
        DeviceInfo.Builder recorderDeviceBuilder = DeviceInfo.builder()
                .id(recorderDeviceId)
                .port(UriUtil.getPortOrDefault(ddfUri))
                .state(DeviceStateEnum.ONLINE)
                .ddfUri(ddfUri.toString())
                .ip(deviceIp.toIp())
                .hostname(deviceIp.toHostname(false).orElse(null))
                .name(recorderName.orElse(baseDevice.getFriendlyName()))
                .type(DeviceTypeEnum.RECORDER)
                .vendor("Meldavik")
                .model(modelName);

        // Fall back to default credentials when none are given
        String username = usernameOpt.orElse("admin");
        String password = passwordOpt.orElse("admin");
        // The password key, used by ensureVxsDeviceMatchesCore to detect credential changes, is a
        // PBKDF2 hash of the password unless one is supplied, so a known recorder keeps its stored
        // key.
        String passwordKey = passwordKeyOpt.orElseGet(() -> HashUtil.getPBKDF2Hash(password));

        recorderDeviceBuilder.username(username);
        // Only the encrypted form of the password is stored on the DeviceInfo.
        recorderDeviceBuilder.password(CryptoUtil.encryptString(password));
        recorderDeviceBuilder.passwordKey(passwordKey);

        DeviceInfo recorderDevice = recorderDeviceBuilder.build();
        DataStorageInfo.Builder dataStorageBuilder = DataStorageInfo.builder()
                .addDevices(recorderDevice)
                .name(recorderDevice.getName().orElse(null))
                .local(false)
                .type(DataStorageTypeEnum.VXS);

        try {
            VxStorageClient vxStorageClient =
                    new VxStorageClient(recorderDevice, jaxRsClient, connectTimeoutMillis, readTimeoutMillis, isForceHttp);

            com.meldavik.vms.serenity.types.Device vxStorageDevice = vxStorageClient.getDevice(recorderDeviceId).orElse(null);
            recorderDevice.setVendor(vxStorageDevice.getVendor().orElse(null));
            recorderDevice.setSerial(vxStorageDevice.getSerial().orElse(null));
            // Model falls back to the DDF model name when the VxS record omits it.
            recorderDevice.setModel(vxStorageDevice.getModel().orElse(modelName));
            recorderDevice.setVersion(vxStorageDevice.getVersion().orElse(null));

            DataStorage vxStorageDataStorage = vxStorageClient.getResourceFromUri(DataStorage.class,
                    vxStorageDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE).get(),
                    Collections.emptyMap());

            // The data storage ID comes from the recorder itself, which refreshConfiguration later
            // compares with the stored one.
            dataStorageBuilder.id(vxStorageDataStorage.getId())
                    .failoverEnabled(vxStorageDataStorage.isFailover().orElse(false));
        } catch (SerenityClientException ex) {
            // A 403 UNAUTHENTICATED keeps discovery going with a random data storage ID;
            // refreshConfiguration leaves a stored data storage alone while the recorder stays
            // unauthenticated.
            if (ex.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode()
                    && ex.getError().map(error -> error.getCode() == SerenityCode.UNAUTHENTICATED).orElse(false)) {
                recorderDeviceBuilder.addStatus(DeviceStatusEnum.UNAUTHENTICATED);

                // The recorder's data storage ID cannot be read, so use a random one
                dataStorageBuilder.id(UUID.randomUUID().toString());
            } else if (ex.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode()
                    && ex.getError().map(error -> error.getCode() == SerenityCode.AUTH_EXPIRED).orElse(false)) {
                recorderDeviceBuilder.addStatus(DeviceStatusEnum.UNAUTHENTICATED);
                recorderDeviceBuilder.addStatus(DeviceStatusEnum.AUTH_EXPIRED);

                // The recorder's data storage ID cannot be read, so use a random one
                dataStorageBuilder.id(UUID.randomUUID().toString());
            } else {
                LOG.warn("Could not retrieve the VxS device from VxS {}", ddfUri.getHost(), ex);
                return Optional.empty();
            }
        } catch (Exception ex) {
            LOG.warn("Could not retrieve the VxS device from VxS {}", ddfUri.getHost(), ex);
            return Optional.empty();
        }

        // Built last so it carries the ID chosen above; the recorder device is then linked back to
        // it.
        DataStorageInfo dataStorage = dataStorageBuilder.build();
        recorderDevice.setDataStorage(dataStorage);

        return Optional.of(dataStorage);
    }

    /**
     * Probes GET /system with the old credentials; only a 403 AUTH_EXPIRED answer leads to a
     * reset, through the new-password link carried in the error. A successful probe, any other
     * error or any other exception returns false, so true means the reset request itself
     * succeeded.
     */
    public static boolean resetExpiredPassword(Host deviceIp,
                                               int httpsPort,
                                               String newPassword,
                                               String username,
                                               String password,
                                               int connectTimeoutMillis,
                                               int readTimeoutMillis,
                                               boolean isForceHttp,
                                               Client jaxRsClient) {

        SerenityClient serenityClient = null;
        try {
            serenityClient = VxStorageClient.createSerenityClient(deviceIp, httpsPort,
                    Optional.ofNullable(username),
                    Optional.ofNullable(password),
                    jaxRsClient, connectTimeoutMillis, readTimeoutMillis,
                    isForceHttp);

            serenityClient.requestUri("/system").get(SystemRepresentation.class);
        } catch (SerenityClientException ex) {
            if (ex.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode()
                    && ex.getError().map(error -> error.getCode() == SerenityCode.AUTH_EXPIRED).orElse(false)) {
                URI uri = ex.getError()
                            .get()
                            .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD)
                            .get();

                return resetPassword(deviceIp, uri, newPassword, serenityClient);
            } else {
                LOG.warn("Failed to reset expired password for VxS {}", deviceIp, ex);
            }
        } catch (Exception ex) {
            LOG.warn("Failed to reset expired password for VxS {}", deviceIp, ex);
        }
        return false;
    }

    /**
     * True only for 204 No Content; the new password is wrapped as a SASLString.
     */
    private static boolean resetPassword(Host deviceIp, URI uri,
                                         String password,
                                         SerenityClient serenityClient) {

        // The new password is set via the expired-password link rather than a regular change.
        NewPasswordRequest request = NewPasswordRequest.builder()
                                                       .newPassword(new SASLString(password))
                                                       .build();
        try (SerenityResponse serenityResponse = serenityClient.requestUri(uri).post(request)) {
            return serenityResponse.getResponseCode() == Response.Status.NO_CONTENT.getStatusCode();
        } catch (Exception ex) {
            LOG.warn("Failed to reset expired password for VxS {}", deviceIp, ex);
        }
        return false;
    }

    /**
     * Adds a device to the VxS and handles a conflict answer: devices with the same IP are listed;
     * if one already has the new device's ID, a synthetic 201 Created pointing at it is returned,
     * otherwise each same-IP device is deleted and the add is retried once. The caller owns and
     * must close the returned response.
     */
    private SerenityResponse addDeviceToVxStorage(DeviceInfo recorderDevice, VxStorageClient vxStorageClient, NewDevice newDevice) {
        LOG.info("Adding device {} to VxS {}", newDevice, recorderDevice.getHost());

        Preconditions.checkArgument(newDevice.getId().isPresent());
        URI addDeviceUri = vxStorageClient.getRelFromCollectionOffSystem(
                SerenityRelationEnum.MELDAVIK_REL_DEVICES,
                SerenityRelationEnum.MELDAVIK_REL_ADD_DEVICE);
        SerenityResponse vxsResponse = vxStorageClient.postResourceToUri(addDeviceUri, newDevice);
        // Buffering lets isConflict read the error body while the response stays readable for
        // callers.
        vxsResponse.bufferEntity();
        // A conflict here is a 403 whose error code is CONFLICT.
        if (vxsResponse.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode()
                && isConflict(vxsResponse)) {

            // Try to delete any duplicate devices by IP, then try once more
            Host newDeviceHost = newDevice.getHost().orElse(newDevice.getIp().map(Ip::toHost).orElse(null));
            Devices devicesWithSameIp = vxStorageClient.getResourceOffSystemResource(
                    Devices.class,
                    SerenityRelationEnum.MELDAVIK_REL_DEVICES,
                    ImmutableMap.of("ip", newDeviceHost.toIp().toString()));

            // No device with that IP means the conflict has another cause; the original response
            // is returned unchanged.
            if (devicesWithSameIp.getDevices().isEmpty()) {
                LOG.warn("Cannot add new device {} to VxS {}, no duplicates found", newDevice,
                        recorderDevice.getHost());
                return vxsResponse;
            }

            for (Device deviceWithSameIp : devicesWithSameIp.getDevices()) {
                if (deviceWithSameIp.getId().equals(newDevice.getId().get())) {
                    // The same device is already on the VxS, so report it as created
                    vxsResponse.close();
                    // The synthetic response mirrors a successful add, so callers checking for 2xx
                    // or 201 treat the existing device as added.
                    return new SerenityResponseImpl(Response.created(deviceWithSameIp.getLinkUri(SerenityRelationEnum.SELF).get()).build());
                }
                LOG.info("Deleting duplicate device with ID {} and IP {} from VxS {}",
                        deviceWithSameIp.getId(),
                        deviceWithSameIp.getIp(),
                        recorderDevice.getHost());
                URI deleteDeviceUri = deviceWithSameIp.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).orElse(null);
                deleteResourceWithUri(deleteDeviceUri, vxStorageClient);
            }
            vxsResponse.close();

            // Try to add the device once more since the conflict should have been resolved
            vxsResponse = vxStorageClient.postResourceToUri(addDeviceUri, newDevice);
        }
        return vxsResponse;
    }

    /**
     * Assigns a camera to the VxS data storage and records the assignment locally. A camera
     * unknown to the VxS is added first and needs a driver; after that add, a separate assign
     * request is sent only to recorders at serenity 4.9 or below. Failures map to
     * RECORDER_REJECTION (VxS refused), COMMUNICATION_FAILURE (ProcessingException) or
     * OTHER_FAILURE (anything else, a missing driver included); null arguments throw before the
     * try.
     */
    public AssignmentResponse assign(DataStorageInfo dataStorage, DeviceInfo cameraDevice,
                                     Optional<String> driverType, Optional<String> volumeGroupId) {
        Preconditions.checkNotNull(dataStorage);

        Preconditions.checkNotNull(cameraDevice);
        // The first device of a VxS data storage is taken as its recorder.
        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

        SerenityResponse vxsResponse = null;
        try {
            DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);

            boolean shouldCreateAssignment = true;
            // The camera is looked up on the VxS by its core ID.
            com.meldavik.vms.serenity.types.Device vxsCameraDevice = vxStorageClient.getDevice(cameraDevice.getId()).orElse(null);
            if (vxsCameraDevice == null) {
                Preconditions.checkState(
                        cameraDevice.getDriver().isPresent(),
                        "Cannot assign without driver");

                NewDevice newDevice = buildNewDevice(cameraDevice);
                vxsResponse = addDeviceToVxStorage(recorderDevice, vxStorageClient, newDevice);
                if (!ResponseUtil.isSuccessful(vxsResponse)) {
                    String message = getResponseData(vxsResponse);
                    return new AssignmentResponse(AssignmentResponseCode.RECORDER_REJECTION, message);
                } else {
                    vxsResponse.close();
                    // Example: a 4.9 recorder gets the assign request after the add; a newer one
                    // goes straight to the datastore update.
                    shouldCreateAssignment = Comparables.lessThanOrEqualTo(vxStorageClient.getVersion(), SerenityVersion.V4_9);
                }
            }

            if (shouldCreateAssignment) {
                // Assign the device via the data storage's 'assign' URI
                NewDeviceAssignment newDeviceAssignment = NewDeviceAssignment.builder()
                        .deviceId(cameraDevice.getId())
                        .volumeGroupId(volumeGroupId.orElse(null))
                        .build();

                NewDeviceAssignments newDeviceAssignments = NewDeviceAssignments.builder().addAssignments(newDeviceAssignment).build();
                URI assignUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGN).orElse(null);

                vxsResponse = vxStorageClient.postResourceToUri(assignUri, newDeviceAssignments);
                if (!ResponseUtil.isSuccessful(vxsResponse)) {
                    return new AssignmentResponse(AssignmentResponseCode.RECORDER_REJECTION,
                            vxsResponse.getResponseData());
                }
            }

            // The datastore records the assignment with all the camera's data sources, whether or
            // not the assign request was sent.
            return updateDatastoreAfterAssign(dataStorage, cameraDevice, recorderDevice);
        } catch (ProcessingException ex) {
            String errorMessage = String.format("Communication error when assigning camera %s to VxS %s",
                    cameraDevice.getId(), recorderDevice.getHost());
            LOG.warn(errorMessage, ex);
            return new AssignmentResponse(AssignmentResponseCode.COMMUNICATION_FAILURE, errorMessage);
        } catch (Exception ex) {
            String errorMessage = String.format("Unexpected exception when assigning camera %s to VxS %s, exception message %s",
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
     * Falls back to a fixed message when the body cannot be read, so the AssignmentResponse still
     * carries text.
     */
    private String getResponseData(SerenityResponse vxsResponse) {
        try {
            return vxsResponse.getResponseData();
        } catch (Exception e) {
            String msg = "Unable to obtain response data";
            LOG.error(msg, e);
            return msg;
        }
    }

    /**
     * Inserts one camera assignment and one data source assignment per camera data source in a
     * single transaction, telling the recorder manager about each data source first. Recording and
     * capturing start false; syncExistingAssignments later takes their values from the VxS.
     */
    private AssignmentResponse updateDatastoreAfterAssign(DataStorageInfo dataStorage, DeviceInfo cameraDevice,
                                                          DeviceInfo recorderDevice) {
        // Update the VMS datastore
        DeviceAssignmentInfo assignment = DeviceAssignmentInfo.builder()
                .id(UUID.randomUUID().toString())
                .dataStorage(dataStorage)
                .camera(cameraDevice)
                .build();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            datastore.insert(assignment);

            for (DataSourceInfo dataSource : cameraDevice.getDataSources()) {
                recorderManager.onStartRecordingDataSource(dataSource.getId(), recorderDevice.getId());
                DataSourceAssignmentInfo newDataSourceAssignment = DataSourceAssignmentInfo.builder()
                        .dataSource(dataSource)
                        .parent(assignment)
                        .recording(false)
                        .capturing(false)
                        .build();
                datastore.insert(newDataSourceAssignment);
            }

            tx.commit();
        }

        return new AssignmentResponse(AssignmentResponseCode.OK, assignment.getId());
    }

    /**
     * The VxS gets the decrypted password; host and IP are both sent, the IP derived from the
     * host.
     */
    private NewDevice buildNewDevice(DeviceInfo cameraDevice) {
        return NewDevice.builder()
                        .driverType(cameraDevice.getDriver().map(UUID::toString).orElse(null))
                        .driverData(cameraDevice.getDriverData().orElse(null))
                        .id(cameraDevice.getId())
                        .host(cameraDevice.getHost())
                        .ip(cameraDevice.getHost().toIp())
                        .port(cameraDevice.getPort().orElse(null))
                        .endpoints(ImmutableList.copyOf(cameraDevice.getEndpoints()))
                        .name(cameraDevice.getName().orElse(null))
                        .username(cameraDevice.getUsername().orElse(null))
                        .password(cameraDevice.getPassword().map(CryptoUtil::decryptString).orElse(null))
                        .type(cameraDevice.getType())
                        .build();
    }

    /**
     * Unassigns a camera by posting a device reference to the data storage's unassign link. The
     * local assignment and its data source assignments are removed only on a 2xx answer; otherwise
     * RECORDER_REJECTION carries the VxS body. Exceptions map to the same codes as assign.
     */
    public AssignmentResponse unssign(DataStorageInfo dataStorage, DeviceInfo cameraDevice, DeviceAssignmentInfo assignment) {
        Preconditions.checkNotNull(dataStorage);

        Preconditions.checkNotNull(cameraDevice);
        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

        ResourceRef resourceRef = new ResourceRef(cameraDevice.getId(), ResourceTypeEnum.DEVICE);
        SerenityResourceRefs resourceRefs = SerenityResourceRefs.builder().addRefs(resourceRef).build();

        SerenityResponse vxsResponse = null;
        try {
            DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);

            URI assignUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_UNASSIGN).orElse(null);
            vxsResponse = vxStorageClient.postResourceToUri(assignUri, resourceRefs);

            if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL) {
                datastore.removeAll(DataSourceAssignmentInfo.class, DataSourceAssignmentInfo.Field.PARENT.isEqualTo(assignment));
                datastore.remove(assignment);
                assignment.getDataSourceAssignments().forEach(RecorderManagerUtil::setDataSourceLastModifiedIfNecessary);
            }

            AssignmentResponse response;
            if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL) {
                response = new AssignmentResponse(AssignmentResponseCode.OK, assignment.getId());
            } else {
                response = new AssignmentResponse(AssignmentResponseCode.RECORDER_REJECTION,
                        vxsResponse.getResponseData());
            }

            return response;
        } catch (ProcessingException ex) {
            String errorMessage = String.format("Communication error when assigning camera %s to VxS %s",
                    cameraDevice.getId(), recorderDevice.getHost());
            LOG.warn(errorMessage, ex);
            return new AssignmentResponse(AssignmentResponseCode.COMMUNICATION_FAILURE, errorMessage);
        } catch (Exception ex) {
            String errorMessage = String.format("Unexpected exception when assigning camera %s to VxS %s, exception message %s",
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
     * Patches the camera's assignment to this recorder. The volume group is included only when
     * volumeGroupId is set, possibly to null; an unset value gives a patch with no keys, which is
     * still sent. The matching assignment is found by following each assignment to its data
     * storage and that storage's device, two requests per assignment.
     */
    public AssignmentResponse updateAssignment(DataStorageInfo dataStorage, DeviceInfo cameraDevice, OptionallySet<String> volumeGroupId) {
        Preconditions.checkNotNull(dataStorage);
        Preconditions.checkNotNull(cameraDevice);

        DeviceAssignment.Patch.Builder patchBuilder = DeviceAssignment.Patch.builder();

        if (volumeGroupId.isSet()) {
            patchBuilder.volumeGroupId((volumeGroupId.orElseNull()));
        }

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

            URI assignmentsUri = vxsCameraDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS).get();
            List<DeviceAssignment> vxsAssignmentsList = vxStorageClient.getDeviceAssignments(assignmentsUri, Collections.emptyMap());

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

            vxsResponse = vxStorageClient.patchResourceWithUri(vxStorageAssignment.getLinkUri(SerenityRelationEnum.EDIT).get(), patchBuilder.build());

            AssignmentResponse response;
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
     * Asks the VxS to copy a clip from the camera's own storage into the recorder: find the data
     * source with its device embedded, read the camera's data storage, and post a NewClip naming
     * that storage to the recorder's add-clip link. Returns false when any piece is missing, the
     * answer is not 2xx, or an exception occurs.
     */
    public boolean addClip(DeviceInfo recorderDevice, String dataSourceId, Range<DateTime> timeRange) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        try {
            String embedParamValue = RecorderManagerUtil
                    .buildEmbedQueryParamValue(SerenityRelationEnum.MELDAVIK_REL_DEVICE);
            DataSources vxsDataSources = vxStorageClient.getResourceOffSystemResource(DataSources.class,
                    SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES,
                    ImmutableMap.of("id", dataSourceId, "embed", embedParamValue));
            if (vxsDataSources.getDataSources().isEmpty()) {
                LOG.warn("Cannot find data source {} on VxS {}", dataSourceId, recorderDevice.getHost());
                return false;
            }

            DataSource vxsDataSource = vxsDataSources.getDataSources().get(0);
            Device vxsCameraDevice = (Device) vxsDataSource.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICE);
            if (vxsCameraDevice == null) {
                URI deviceUri = vxsDataSource.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICE).get();
                vxsCameraDevice = vxStorageClient.getResourceFromUri(Device.class, deviceUri, Collections.emptyMap());
            }

            // A camera without a data storage link has nothing to copy from, so false is returned.
            URI cameraDataStorageUri = vxsCameraDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE)
                    .orElse(null);
            if (cameraDataStorageUri == null) {
                LOG.warn("Data source {} on VxS {} has no edge clips", dataSourceId, recorderDevice.getHost());
                return false;
            }

            DataStorage vxsCameraDataStorage = vxStorageClient.getResourceFromUri(DataStorage.class,
                    cameraDataStorageUri, Collections.emptyMap());
            DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);

            // Recorders without the add-clip link cannot take the request, and false is returned.
            URI addClipUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ADD_CLIP).orElse(null);
            if (addClipUri == null) {
                LOG.warn("VxS {} doesn't support adding clips", recorderDevice.getHost());
                return false;
            }

            // timeRange must be bounded on both ends: Guava's lowerEndpoint and upperEndpoint
            // throw IllegalStateException otherwise, which the generic catch turns into false.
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
     * Fetches JPEG snapshots for a time range through the snapshots link of the first clip the
     * recorder returns for that range (limit 1). Times go out as ISO 8601 in GMT; width and offset
     * are added when given. A missing link, a non-2xx answer or a multipart read error gives an
     * empty list; errors fetching the clip propagate.
     */
    public List<JpegSnapshot> getClipJpegImageData(DataStorageInfo dataStorage, DataSourceInfo dataSource,
                                                   Range<DateTime> timeRange, Optional<Integer> width,
                                                   Optional<Integer> offset) {
        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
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
        queryParams.put("start_time", DateTimeUtil.dateTimeAsISO8601GMTString(timeRange.lowerEndpoint()));
        queryParams.put("end_time", DateTimeUtil.dateTimeAsISO8601GMTString(timeRange.upperEndpoint()));
        if (width.isPresent()) {
            queryParams.put("width", Integer.toString(width.get()));
        }
        if (offset.isPresent()) {
            queryParams.put("offset", Integer.toString(offset.get()));
        }

        try (SerenityResponse vxsResponse = vxStorageClient.getRawFromUri(MULTIPART_MIXED, snapshotsUri, queryParams)) {
            if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() != Response.Status.Family.SUCCESSFUL) {
                LOG.warn("Coiuld not retrieve snapshots from VxS {} URI {} queryParams {}",
                        recorderDevice.getHost(), snapshotsUri, queryParams);
                return Collections.emptyList();
            }

            try (MultiPart multipart = vxsResponse.getResponseEntity(MultiPart.class)) {
                return RecorderManagerUtil.convertToJpegSnapshotList(multipart);
            } catch (IOException ex) {
                LOG.warn("Caught exception while reading snaphots", ex);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Pushes the core's details for one device to the VxS if the VxS lists it.
     */
    public void updateDeviceInfoOnVxs(DeviceInfo recorderDevice, DeviceInfo otherDevice) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        Device vxsDevice = vxStorageClient.getDevice(otherDevice.getId()).orElse(null);
        if (vxsDevice != null) {
            ensureVxsDeviceMatchesCore(recorderDevice, otherDevice, vxsDevice, vxStorageClient);
        }
    }

    /**
     * Only schedules covering all data sources are pushed at creation; others are left to
     * modifySchedule or the periodic sync. The empty ID set unlinks nothing, as the link check
     * returns early for all-data-source schedules.
     */
    public void createSchedule(DeviceInfo recorderDevice, ScheduleInfo schedule) {
        Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage = Collections.emptySet();

        if (schedule.isAllDataSources()) {
            VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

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
     * Pushes a changed schedule. When it applies to this recorder, time tables are synced and the
     * schedule patched if the VxS has one with this ID, or added through the collection's add link
     * otherwise. When it no longer applies and its data sources changed, it is deleted from the
     * VxS; if only other fields changed, nothing happens.
     */
    public void modifySchedule(DeviceInfo recorderDevice, ScheduleInfo schedule, Set<String> dataSourceIdsInSchedule,
                               boolean dataSourcesModified) {
        Set<String> dataSourceIdsInScheduleAndAssignedToVxStorage = new HashSet<>();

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
     * Looks the schedule up by ID and deletes the first match; the delete status is not checked.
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
     * Drops the recorder's websocket and its failover flag so no later periodic run acts on them.
     */
    public void localCleanup(String recorderDeviceId) {
        closeRecorderWebSocketClient(recorderDeviceId);
        recorderDeviceIdsWithFailoverResync.remove(recorderDeviceId);
    }

    /**
     * Closes every websocket with exceptions suppressed, so one failure does not stop the rest;
     * the map keeps its entries.
     */
    public void stop() {
        Suppressor.start().doSuppressedForEach(
                recorderDeviceIdToWebSocketClient.values(),
                SerenityWebSocketClient::close
        );
    }

    /**
     * Patches the VxS configuration; a config without an edit link, or any answer but 204, throws
     * IllegalStateException.
     */
    public void updateConfig(DeviceInfo vxsDevice, ConfigVxStorage.Patch patch) {
        VxStorageClient client = getVxStorageClient(vxsDevice);

        ConfigVxStorage vxsConfig = client.getVxsConfig();
        URI editVxsConfigUri = vxsConfig.getLinkUri(SerenityRelationEnum.EDIT).orElseThrow(IllegalStateException::new);

        try (SerenityResponse response = client.patchResourceWithUri(editVxsConfigUri, patch)) {
            Preconditions.checkState(response.getResponseCode() == 204, "Failed to update remote VXS", response.getResponseData());
        }
    }

    public ConfigVxStorage getConfig(DeviceInfo vxsDevice) {
        VxStorageClient client = getVxStorageClient(vxsDevice);
        return client.getVxsConfig();
    }

    /**
     * Puts the VxS in the failover group of deviceToJoin: the other recorder is added as a device
     * on this VxS first if missing, then its ID is posted to the set-failover-group link. Both
     * steps throw IllegalStateException on an unexpected status.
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
     * Returns early when the VxS already lists the device. The add must answer 201; the synthetic
     * 201 addDeviceToVxStorage returns for an existing same-ID device satisfies that.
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
     * Creates a locked bookmark on the recorder and appends the resulting DataStorageBookmarkInfo
     * to newDataStorageBookmarks. The return value is inverted: empty means success, and the data
     * storage is returned when creation failed so the caller can collect failures.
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

            // The first RECORDER-type device of the data storage; the VxS bookmark ID becomes the
            // storage-specific ID recorded below.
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

    /**
     * Deletes the recorder-side lock by its storage-specific ID. On failure the data storage is
     * added to failedDataStorages and false returned; success returns true and leaves the set
     * untouched.
     */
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

            failedDataStorages.add(dataStorageInfo);
            success = false;
        }
        return success;
     }
    
    /**
     * First RECORDER-type device of the data storage; empty if it holds none.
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

        // A schedule without time tables causes no request to the VxS.
        Set<TimeTableInfo> scheduleTimeTables = getScheduleTimeTables(schedule);

        if (scheduleTimeTables.isEmpty()) {
            return;
        }

        List<TimeTable> timeTablesList = vxStorageClient.getTimeTables(vxStorageClient.getRelFromSystem(SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES),
                Collections.emptyMap());
        
        // Collectors.toMap throws IllegalStateException if the VxS lists two time tables with the
        // same ID.
        Map<String, TimeTable> vxsTimeTables = timeTablesList.stream()
                .collect(Collectors.toMap(TimeTable::getId, Function.identity()));

        syncTimeTables(vxStorageClient, recorderDevice, vxsTimeTables, scheduleTimeTables);
    }

    /**
     * Get the time tables from the schedule
     * @param schedule the schedule
     * @return the set of time tables
     */
    private Set<TimeTableInfo> getScheduleTimeTables(ScheduleInfo schedule) {

        // Time tables referenced by the schedule's triggers, deduplicated by TimeTableInfo
        // equality; triggers without one are skipped.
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

        // The caller's map is updated in place with each synced table, so it must be mutable and
        // afterwards holds tables created here.
        for (TimeTableInfo timeTable : timeTables) {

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
        // Callers check support first; this turns a missed check into IllegalStateException.
        Preconditions.checkState(client.supportsTimeTables());

        if (vxsTimeTableOpt.isPresent()) {
            TimeTable existing = vxsTimeTableOpt.get();
            // The patch lists only fields that differ, so an identical table causes no request.
            TimeTable.Patch patch = TimeTableTranslator.buildTimeTablePatch(timeTable, existing);

            if (!patch.getPatchKeys().isEmpty()) {
                LOG.debug("Patching existing TimeTable {} on {} with {}",
                        existing.getName(),
                        recorderDevice.getHost(),
                        patch);

                URI editUri = existing.getLinkUri(SerenityRelationEnum.EDIT)
                        .orElseThrow(IllegalStateException::new);
                try (SerenityResponse response = client.patchResourceWithUri(editUri, patch)) {
                    // Patch and create failures are only logged as warnings.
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

        // Built from the core record, not read back from the VxS, so it is returned even when the
        // request failed.
        return TimeTableTranslator.toTimeTable(timeTable);
    }

    /**
     * Update the time tables for a recorder.
     * @param recorderDevice the vxs to update
     * @param timeTable the timetable to update
     */
    public void updateTimeTable(DeviceInfo recorderDevice, TimeTableInfo timeTable) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        // Recorders without time table support are left alone.
        if (vxStorageClient.supportsTimeTables()) {
            TimeTables timeTables = vxStorageClient.getResourceOffSystemResource(TimeTables.class,
                    SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES,
                    ImmutableMap.of("id", timeTable.getId()));

            // Only the vxs table with this id is used (the vxs may answer all of its tables). If the
            // vxs does not have the table, nothing is created here; creation only happens through
            // the schedule sync.
            Optional<TimeTable> vxsTimeTable = timeTables.getTimetables().stream()
                    .filter(t -> t.getId().equals(timeTable.getId())).findFirst();
            if (vxsTimeTable.isPresent()) {
                syncTimetableToVxs(timeTable, vxsTimeTable, vxStorageClient, recorderDevice);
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
        // Recorders without time table support are left alone.
        if (vxStorageClient.supportsTimeTables()) {
            TimeTables timeTables = vxStorageClient.getResourceOffSystemResource(TimeTables.class,
                    SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES,
                    ImmutableMap.of("id", timeTableId));

            // Only the vxs table with this id (the vxs may answer all of its tables).
            for (TimeTable vxsTimeTable : Iterables.filter(timeTables.getTimetables(), t -> t.getId().equals(timeTableId))) {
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
     * Here recorder is the VxS recorder and recorderDevice is the VxS entry whose ID differs from
     * the core device found by ddid. The core device is added to the VxS under its core ID,
     * assigned to the data storage if the old entry had assignments, recorded locally with one
     * data source assignment per data source, and the old entry deleted. A failed add or assign
     * returns early and keeps the old entry.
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
            // The local assignment and its data source assignments go in one transaction; the
            // recorder manager is told each data source starts recording.
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                datastore.insert(assignmentInfo);
                for (DataSourceInfo dataSourceInfo : datastore.readAll(DataSourceInfo.class,
                        DataSourceInfo.Field.PARENT.isEqualTo(device))) {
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
        URI deleteUri = recorderDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).get();
        // The delete result is not checked.
        deleteResourceWithUri(deleteUri, client);

    }

    /**
     * True when the body parses as a SerenityError with code CONFLICT; any read or parse failure
     * gives false. The entity has to be buffered beforehand, as addDeviceToVxStorage does, to stay
     * readable afterwards.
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
        // A device missing on the VxS, or one without a refresh link, is logged and skipped; the
        // refresh POST carries an ignored body and a failure only warns.
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        Optional<Device> device = vxStorageClient.getDevice(idOfDeviceToRefresh);

        if (!device.isPresent()) {
            LOG.warn("Did not find device {} to refresh on VxS {}", idOfDeviceToRefresh, recorderDevice.getIp());
            return;
        }

        Optional<URI> refreshUri = device.get().getLinkUri(SerenityRelationEnum.MELDAVIK_REL_REFRESH);
        if (!refreshUri.isPresent()) {
            LOG.debug("VxS {} does not support refresh for device {}", recorderDevice.getIp(), idOfDeviceToRefresh);
            return;
        }

        try (SerenityResponse resp = vxStorageClient.postResourceToUri(refreshUri.get(), SerenityClient.IGNORED_RESOURCE)) {
            ResponseUtil.warnIfNotSuccessful(resp, "Failed to refresh device {} on VXS recorder {}", idOfDeviceToRefresh, recorderDevice.getIp());
        }
    }

    /**
     * Reads the volume groups link from the VxS configuration and lists volume groups, passing
     * queryParams through unchanged.
     */
    public List<VolumeGroup> getVolumeGroups(DeviceInfo recorderDevice, Map<String, Object> queryParams) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        ConfigVxStorage vxsConfig = vxStorageClient.getVxsConfig();
        Optional<URI> volumeGroupsUri = vxsConfig.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VOLUME_GROUPS);
        if (!volumeGroupsUri.isPresent()){
            LOG.debug("VolumeGroups link not present on {}", recorderDevice.getIp());
        }
        return vxStorageClient.getVolumeGroups(volumeGroupsUri.get(), queryParams);
    }

    /**
     * Reads the volumes link from the VxS configuration and lists volumes, passing queryParams
     * through unchanged.
     */
    public List<Volume> getVolumes(DeviceInfo recorderDevice, Map<String, Object> queryParams){
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);
        ConfigVxStorage vxsConfig = vxStorageClient.getVxsConfig();
        Optional<URI> volumesUri = vxsConfig.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VOLUMES);
        if (!volumesUri.isPresent()) {
            LOG.debug("Volumes link not present on {}", recorderDevice.getIp());
        }
        return vxStorageClient.getVolumes(volumesUri.get(), queryParams);
    }

    /**
     * Replaces the old camera on the VxS when the VxS lists it with a replace link; otherwise
     * nothing happens. A replacement camera missing on the VxS is added first and followed by a 5
     * s wait before the replace request. Add or replace failures throw from the callback to the
     * caller.
     */
    public void replaceCameraIfExists(DeviceInfo recorder, String oldCameraId, DeviceInfo newCamera, DeviceReplacementRequest replacementRequest) {
        VxStorageClient vxStorageClient = getVxStorageClient(recorder);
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
                        ResponseUtil.throwIfNotSuccessful(resp, "Failed to add replacement camera %s to VXS %s", newCamera.getId(), recorder.getId());
                    }
    
                    // wait a little bit after adding the new device before doing the replacement
                    SleepUtil.sleepForSeconds(5L);
                }

                try (SerenityResponse resp = vxStorageClient.postResourceToUri(replaceUri, replacementRequest)) {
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

        // Pushes the core's single SNMP config to the VxS configuration's SNMP resource. Nothing
        // is sent when the VxS lacks the link or when SNMP is off both locally and remotely. The
        // patch carries the port in every case, and v3 settings take precedence over v1/v2c when
        // both are enabled.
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
        if (configUri == null) {
            // A missing link is only worth a warning when v3 is enabled locally.
            if (snmpConfig.isV3Enabled()) {
                LOG.warn("Could not find config URI on VxS {}", recorderDevice.getId());
            }
            return;
        }

        ConfigSnmp remoteConfigSnmp = vxStorageClient.getResourceFromUri(
            ConfigSnmp.class,
            configUri,
            Collections.emptyMap());

        // Remote counts as enabled unless its version is NONE or absent. Example: remote SNMP2C
        // with both local flags off is still patched, since one side is enabled.
        boolean isRemoteEnabled = !remoteConfigSnmp.getVersion()
            .orElse(SnmpVersionEnum.NONE).equals(SnmpVersionEnum.NONE);

        boolean isLocalEnabled = snmpConfig.isV1V2cEnabled() || snmpConfig.isV3Enabled();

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

        // v3 usernames and passwords present in the core are added one by one; absent ones are
        // left out of the patch.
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

    /**
     * Returns an empty Retentions when the recorder's data storage has no retentions link;
     * otherwise the report, filtered to one data source when an ID is given.
     */
    public Retentions getRetention(DeviceInfo vxsDevice, Optional<String> dataSourceId) {
        VxStorageClient vxStorageClient = getVxStorageClient(vxsDevice);
        DataStorage dataStorage = vxStorageClient.getBuiltInDataStorage(vxsDevice);
        URI reportUri = dataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_RETENTIONS).orElse(null);
        if (reportUri == null){
            LOG.warn("VXS {} does not support Retention report", (Object) vxsDevice.getName().orElse(null));
            return Retentions.builder().build();
        }
        Map<String, Object> qp = dataSourceId.isPresent() ? ImmutableMap.of("data_source_id", dataSourceId.get())
            : Collections.emptyMap();
        return vxStorageClient.getResourceFromUri(Retentions.class, reportUri, qp);
    }

}
