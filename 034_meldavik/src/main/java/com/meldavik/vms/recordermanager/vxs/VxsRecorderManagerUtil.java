package com.meldavik.vms.recordermanager.vxs;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.net.MediaType;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.recordermanager.RecorderManagerConfig;
import com.meldavik.vms.recordermanager.RecorderManagerImpl;
import com.meldavik.vms.recordermanager.RecorderManagerTaskData;
import com.meldavik.vms.recordermanager.RecorderManagerUtil;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.query.AdvancedFilterExpressionParser;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.vxs.db.types.ClusterInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VxsRecorderManagerUtil {

    public static final SelectOperation<DataSourceInfo, String> SELECT_DATA_SOURCE_IDS
            = new SelectOperation<>(DataSourceInfo.Field.ID, String.class, SelectOperation.SelectOp.COLUMN);
    private static final Logger LOG = LoggerFactory.getLogger(VxsRecorderManagerUtil.class);
    private static final String VXS_MODEL_NAME_OLD = "T1000";
    private static final String VXS_MODEL_NAME_NEW = "VideoXpert Storage";
    private static final String DEFAULT_ADMIN_USERNAME = "admin";
    private static final String DEFAULT_ADMIN_PASSWORD = "admin";
    private static final int VXSTORAGE_PLAYBACK_RTSP_PORT = 5544;
    private static final MediaType MULTIPART_MIXED = MediaType.create("multipart", "mixed");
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
    private static final String devicesOfInterestFilter = AdvancedFilterExpressionParser.toExpression(
            (Operation) Device.FieldEnum.TYPE.isIn(RecorderManagerImpl.DEVICE_TYPES_OF_INTEREST));
    private final DataStore datastore;
    private final RecorderManagerConfig config;
    private final RecorderManagerImpl recorderManager;
    private final Client jaxRsClient;
    private final ConcurrentHashMap<String, SerenityWebSocketClient> recorderDeviceIdToWebSocketClient = new ConcurrentHashMap<>();
    private final Set<String> recorderDeviceIdsWithFailoverResync = ConcurrentHashMap.newKeySet();
    private VxsDataInterfaceHelper dataInterfaceHelper;

    private EventManager eventManager;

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

    private VxStorageClient getVxStorageClient(DeviceInfo recorderDevice) {
        return new VxStorageClient(recorderDevice, jaxRsClient,
                config.getConnectTimeoutMs(), config.getReadTimeoutMs(), config.isForceHttp());
    }

    public void performPeriodicVxsTask(final String recorderDeviceId,
                                       final RecorderManagerTaskData taskInfo,
                                       DeviceInfo recorderDevice) {
        LOG.info("Performing periodic tasks on VXS {}", recorderDevice.getHost());

        long now = System.currentTimeMillis();
        // Half the background task period is subtracted from each due time, so a sync counts as
        // due if it falls before roughly the midpoint of the next run. With a 60000 ms period, a
        // config sync due at now + 25000 runs this pass rather than slipping almost a full period
        // to the next one.
        final long halfExecutionFrequenceMs = config.getBackgroundTaskExecutionFrequencyMs() / 2;
        final boolean doFailoverResync = recorderDeviceIdsWithFailoverResync.contains(recorderDeviceId);
        // A pending failover resync forces a config sync whatever the scheduled time says. The
        // recorder id is removed from that set only at the end of a run that reaches the end of
        // this method.
        final boolean doConfigSync = (taskInfo.getNextConfigSyncTime() - halfExecutionFrequenceMs) <= now
                || doFailoverResync;

        // A recorder marked ID_INCONSISTENT is still visited on config sync runs. That is the only
        // path on which refreshConfiguration can clear the status again once the ids match.
        if (recorderDevice.getStatus().contains(DeviceStatusEnum.ID_INCONSISTENT) && !doConfigSync) {
            LOG.info("Recorder {} has suspended state checks, skipping periodic tasks", recorderDevice.getHost());
            return;
        }

        // Only the client half of the pair is used here. A null client means the recorder is
        // unreachable or not authenticated, and the whole run is skipped without touching any
        // schedule times.
        Pair<DeviceInfo, VxStorageClient> tmp = checkOnlineAndAuthenticated(recorderDevice);
        VxStorageClient vxStorageClient = tmp.getRight();
        if (vxStorageClient == null) {
            LOG.info("Cannot connect to VxS recorder {}", recorderDevice.getHost());
            return;
        }

        // The WebSocket is opened at most once per recorder id while an entry exists in the map,
        // but it is attempted on every run that gets past the connectivity check.
        if (!recorderDeviceIdToWebSocketClient.containsKey(recorderDeviceId)) {
            connectWebSocket(recorderDevice, vxStorageClient);
        }

        // Clip resync times are compared with now as they are, with no half-period allowance,
        // unlike config and schedule syncs.
        final boolean doClipsResync = taskInfo.getNextClipsResyncTime() <= now;
        final boolean doFullClipsResync = taskInfo.getNextFullClipsResyncTime() <= now;
        final boolean doSyncSchedule = taskInfo.getNextVxsSyncScheduleTime() - halfExecutionFrequenceMs <= now;

        if (!doClipsResync && !doFullClipsResync && !doSyncSchedule && !doConfigSync) {
            LOG.info("Performed periodic tasks on VxS recorder {}, no sync performed", recorderDevice.getHost());
            return;
        }

        boolean clipResyncDone = false;
        boolean fullClipsResyncDone = false;
        boolean configSyncDone = false;
        boolean syncScheduleDone = false;
        boolean assignmentsChanged = false;

        if (doConfigSync) {
            syncSnmpConfig(recorderDevice, vxStorageClient);

            // Leaving here returns before any next-sync times are saved. A recorder with no DDF
            // URI therefore stays due for config sync, and the clip and schedule work below is
            // skipped for this run.
            URI ddfLocation = recorderDevice.getDdfUri().map(uri -> URI.create(uri)).orElse(null);
            // No DDF URI known for this device, nothing to refresh
            if (ddfLocation == null) {
                return;
            }

            // A non-https DDF location is upgraded only when fresh discovery returns an https URI.
            // Otherwise the stored URI is used as it is.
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

            // A null result means the DDF or recorder configuration could not be read, the
            // recorder was removed meanwhile, or the device answering at the host reports a
            // different id. In each case only the next config sync is pushed back.
            recorderDevice = refreshConfiguration(recorderDevice, ddfLocation);
            if (recorderDevice == null) {
                // recorder deleted or not refreshed; only schedule the next config sync
                taskInfo.setNextConfigSyncTime(now + config.getConfigSyncFrequencyMs());
                recorderManager.updateItem(recorderDeviceId, taskInfo);
                return;
            }
            // Proxying defaults to off when no ClusterInfo row exists. Only the first row read is
            // consulted.
            boolean vxsProxy = CollectionUtils.firstFrom(datastore.readAll(ClusterInfo.class))
                    .map(ClusterInfo::isVxsStreamProxyEnabled)
                    .orElse(false);

            // re-sync the assignment of data sources to devices
            assignmentsChanged = syncAssignmentsDevicesAndDataSources(recorderDevice, vxStorageClient, vxsProxy);

            configSyncDone = true;
        }

        // Changed assignments also force a data source id refresh so clip tracking follows the new
        // mapping. A failed retrieval leaves both clip resync times unchanged, so they are retried
        // next run.
        if (doClipsResync || doFullClipsResync || assignmentsChanged) {
            Set<String> dataSourceIdsForRecorder = retrieveVxSDataSourceIds(recorderDevice, vxStorageClient);
            if (dataSourceIdsForRecorder != null) {
                recorderManager.updateDataSourceIdsForRecorder(recorderDeviceId, recorderDevice.getHost(),
                        dataSourceIdsForRecorder, doFullClipsResync);
                clipResyncDone = true;
                fullClipsResyncDone = doFullClipsResync;
            }
        }

        // Schedule and situation syncs fail independently. A situation sync failure does not stop
        // the schedule time from advancing when the schedule sync itself succeeded.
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

        if (clipResyncDone || fullClipsResyncDone || configSyncDone || syncScheduleDone) {
            // Next times are measured from the end of the work, not from the earlier start time,
            // so a slow sync does not cause the next run to fire at once.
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
                // The poll time is configured in seconds and converted to milliseconds; 30 s gives
                // now + 30000.
                taskInfo.setNextVxsSyncScheduleTime(now + (config.getVxStorageSyncSchedulePollTimeInSecs() * 1000));
            }
            recorderManager.updateItem(recorderDeviceId, taskInfo);
        }

        if (doFailoverResync) {
            recorderDeviceIdsWithFailoverResync.remove(recorderDeviceId);
        }

        LOG.info("Performed periodic tasks on VxS recorder {}", recorderDevice.getHost());
    }

    /**
     * Returns the refreshed record as read inside the write transaction, or null on any failure.
     * Callers must use the returned instance because the argument may be stale.
     */
    private DeviceInfo refreshConfiguration(DeviceInfo recorderDevice, URI ddfLocation) {
        if (ddfLocation == null) {
            return null;
        }

        DdfRootDevice ddfRootDevice;

        try {
            // The DDF location is rewritten to the stored host, and to the stored port when one is
            // present, so a URI advertising another address still reaches the recorder being
            // refreshed.
            UriBuilder updatedLocation = UriBuilder.fromUri(ddfLocation).host(NetworkUtil.getUriSafeHost(recorderDevice.getHost()));
            recorderDevice.getPort().ifPresent(updatedLocation::port);

            ddfLocation = updatedLocation.build();

            ddfRootDevice = RecorderManagerUtil.getDeviceDescription(ddfLocation, config.getRecorderDiscoveryTimeoutSecs(),
                    config.getRecorderDiscoveryTimeoutSecs(), TimeUnit.SECONDS, jaxRsClient);
        } catch (Exception ex) {
            LOG.warn("Could not retrieve DDF for recorder {}, not updating configuration", recorderDevice.getHost());
            return null;
        }

        Optional<String> username = recorderDevice.getUsername();
        Optional<String> password = recorderDevice.getPassword()
                .map(CryptoUtil::decryptString);

        DataStorageInfo dataStorageFromNetwork = discoverRecorder(recorderDevice.getHost(),
                ddfLocation, ddfRootDevice, username, password, recorderDevice.getPasswordKey(), recorderDevice.getName(),
                config.getConnectTimeoutMs(), config.getReadTimeoutMs(), config.isForceHttp(), jaxRsClient)
                .orElse(null);
        if (dataStorageFromNetwork == null) {
            LOG.warn("Could not retrieve configuration for recorder {}, not updating configuration", recorderDevice.getHost());
            return null;
        }
        // Only the first device in the discovered storage is used as the recorder device.
        DeviceInfo recorderDeviceFromNetwork = dataStorageFromNetwork.getDevices().iterator().next();

        String recorderDeviceId = recorderDevice.getId();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // The record is read again inside the transaction so the changes below apply to the
            // current row, not the copy passed in.
            recorderDevice = datastore.readOne(DeviceInfo.class, recorderDevice.identity())
                    .orElse(null);
            if (recorderDevice == null) {
                LOG.info("Recorder {} deleted from datastore while configuration refresh was in progress, bailing out", recorderDeviceId);
                return null;
            }

            // On an id mismatch the stored details are left untouched. Only the state and the
            // ID_INCONSISTENT flag are committed, which suspends periodic work apart from config
            // syncs.
            if (!recorderDeviceFromNetwork.getId().equals(recorderDeviceId)) {
                // IDs differ: mark the recorder offline and suspend its state checks
                recorderDevice.setState(DeviceStateEnum.OFFLINE);
                DeviceUtil.addStatusIfMissing(recorderDevice, DeviceStatusEnum.ID_INCONSISTENT);
                tx.commit();
                LOG.warn("Device at IP {} has ID {} which doesn't match expected recorder device ID {}. Marked recorder offline and suspended state checks",
                        recorderDeviceFromNetwork.getHost(), recorderDeviceFromNetwork.getId(), recorderDevice.getId());
                return null;
            }

            recorderDevice.setDdfUri(ddfLocation.toString());
            recorderDevice.setSerial(recorderDeviceFromNetwork.getSerial().orElse(null));
            recorderDevice.setVersion(recorderDeviceFromNetwork.getVersion());
            recorderDevice.setVendor(recorderDeviceFromNetwork.getVendor());
            recorderDevice.setModel(recorderDeviceFromNetwork.getModel());
            DeviceUtil.removeStatusIfPresent(recorderDevice, DeviceStatusEnum.ID_INCONSISTENT);

            // While unauthenticated, the data storage id and failover flag are not updated,
            // because the discovered values are only trusted after authentication.
            if (recorderDeviceFromNetwork.getStatus().contains(DeviceStatusEnum.UNAUTHENTICATED)) {
                DeviceUtil.addStatusIfMissing(recorderDevice, DeviceStatusEnum.UNAUTHENTICATED);
            } else {
                DeviceUtil.removeStatusIfPresent(recorderDevice, DeviceStatusEnum.UNAUTHENTICATED);
                // This assumes an authenticated recorder record always has a data storage entry;
                // get() throws otherwise.
                DataStorageInfo dataStorageInfo = recorderDevice.getDataStorage().get();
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
     * Returns null when the recorder cannot be queried, as distinct from an empty set when it
     * reports no data sources. Callers rely on that difference.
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
     * Failures are logged and turned into an empty list, so callers cannot tell "no gaps" from
     * "query failed".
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
     * Returns null on any failure, including failure to build the client.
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

}
