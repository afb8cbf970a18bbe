/*
 * Routes recorder work for the cluster, each recorder being an NSM or VXS data storage, to the NSM
 * or VXS utility for its type: assignments, clips, gaps, bookmark locks, diagnostics and
 * configuration. Two cluster stores hold shared state: data source IDs mapped to recorders
 * confirmed to hold their clips, and one entry listing recorders that must always be queried; clip
 * and gap lookups ask the union of both. start() builds the HTTP client, both utilities, a thread
 * pool and a periodic task manager, seeds per-recorder task data, then registers datastore hooks,
 * several of which push changes to VXS recorders on the pool. Bookmark lock changes hold a
 * per-data-source cluster lock while contacting recorders.
 */
package com.meldavik.vms.recordermanager;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.SetMultimap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.business.api.DeviceReplacementHelper;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.recordermanager.api.RecorderManagerClip;
import com.meldavik.vms.recordermanager.nsm.GenaEventHandler;
import com.meldavik.vms.recordermanager.nsm.NsmRecorderManagerUtil;
import com.meldavik.vms.recordermanager.vxs.VxsRecorderManagerUtil;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.DiagnosticRetention;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.Retentions;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.ClusterInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageBookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceReplacementInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.SnmpConfigInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component is enabled through a condition that calls ConditionUtil.hasFeature with the
 * argument "cluster"; the class serves both the RecorderManager and the DeviceReplacementHelper
 * interfaces.
 */
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = {"cluster"})
public class RecorderManagerImpl implements RecorderManager, DeviceReplacementHelper {

    // Device types whose deletion or modification this class reacts to, checked by onDeviceDeleted
    // and onDeviceModified. EnumSet.copyOf builds a new set, so adding RECORDER below leaves
    // DriverManager.DRIVER_DEVICE_TYPES itself unchanged.
    public static final Set<DeviceTypeEnum> DEVICE_TYPES_OF_INTEREST = EnumSet.copyOf(DriverManager.DRIVER_DEVICE_TYPES);

    static {
        // Recorders join the driver device types so that recorder deletions also reach
        // onRecorderOrCameraDeleted and recorder edits pass the type filter in onDeviceModified.
        DEVICE_TYPES_OF_INTEREST.add(DeviceTypeEnum.RECORDER);
    }

    private static final Logger LOG = LoggerFactory.getLogger(RecorderManagerImpl.class);

    // Names of cluster-wide key-value stores: every node that opens a store with the same name
    // sees the same entries.
    private static final String DATASOURCE_ID_TO_RECORDERS_INFO_MAP_NAME = "dataSourceIdToRecordersInfoMap";
    private static final String INFO_MAP_NAME = "recorderManagerInfoMap";
    // The shared info store is used only under this key; every reader calls
    // get(INFO_MAP_KEY).get(), so the entry must have been created by sharedInitialization or
    // initializeForTest before clips, gaps or the always-query flags are used, or
    // NoSuchElementException is thrown.
    private static final String INFO_MAP_KEY = "theKey";
    // Leader action name for onDataLoss: only the node that wins this selection reruns
    // sharedInitialization.
    private static final String DATA_LOSS_LEADER_ACTION_NAME = "recorderManagerDataLoss";
    // Period handed to the periodic task manager in start(); initializeForTest passes a one-year
    // period instead.
    private static final int BACKGROUND_TASK_INTERVAL_SECONDS = 30;
    // Prefixed to the data source ID to name the cluster lock taken by create, delete and update
    // of locked bookmarks, so those operations on the same data source contend for the same lock
    // while different data sources use different locks.
    private static final String BOOKMARK_LOCK_PREFIX = "bookmarkLock-";
    // Wait bound of one minute passed to cluster.tryLock for that bookmark lock.
    private static final int BOOKMARK_CLUSTER_LOCK_TIMEOUT_IN_MINUTES = 1;
    // Passed as the per-recorder and total connection pool limits of the shared JAX-RS client
    // built in start(); the total is Integer.MAX_VALUE, leaving no practical cap.
    private static final int MAX_CONNECTIONS_PER_RECORDER = 10;
    private static final int MAX_CONNECTIONS_TOTAL = Integer.MAX_VALUE;

    // Matches VXS data storages that are not system entries and have at least one commissioned,
    // undeleted device. The hooks and device-change handlers use it to fan a change out to every
    // such storage, taking the first device of each storage as the recorder to call.
    private final Query<DataStorageInfo> queryForLocalVxs = Query
            .and(DataStorageInfo.Field.TYPE.isEqualTo(DataStorageTypeEnum.VXS),
                    DataStorageInfo.Field.DEVICES.semiJoin(Query.and(
                            DeviceInfo.Field.COMMISSIONED.isEqualTo(true), DeviceInfo.Field.DELETED.isEqualTo(false))),
                    DataStorageInfo.Field.SYSTEM.doesNotExist());

    private final DataStore datastore;
    private final Cluster cluster;
    private final EventManager eventManager;
    private final GenaEventHandler genaEventHandler;
    private final InterfaceConfig interfaceConfig;
    private final HttpConfig httpConfig;

    // Maps DataSource IDs to Recorders
    private final KVStore<DataSourceRecordersInfo> dataSourceIdToRecordersInfoMap;

    //Recorder Manager Shared Info
    private final KVStore<RecorderManagerSharedInfo> recorderManagerInfoMap;

    // Read once in the constructor; when the config store has nothing under this class name, a
    // default from an empty builder is used. It supplies the thread pool size and the full resync
    // frequency read elsewhere in this class.
    private final RecorderManagerConfig config;

    // These three are created in start(), not in the constructor, so calls that reach them before
    // activation find null.
    private Client jaxRsClient;
    private ScheduledExecutorService executorService;
    // Keyed by recorder device ID; values carry the recorder type and the next times for clip
    // resync, full clip resync, config sync and VXS schedule sync, as set in sharedInitialization,
    // onRecorderAdded and triggerRecorderResync.
    private PeriodicTaskManager<String, RecorderManagerTaskData> taskManager;

    private NsmRecorderManagerUtil nsmRecorderManagerUtil;
    private VxsRecorderManagerUtil vxsRecorderManagerUtil;
    private SchedulesDbHook schedulesHook;
    private RecorderManagerDeviceDbHook devicesHook;
    // These three hooks need no constructor arguments and are built with the instance; the
    // schedule, device and SNMP hooks are built in start(), and stop() unregisters all six.
    private TimeTablesDbHook timeTablesHook = new TimeTablesDbHook();
    private DataSourcesDbHook dataSourcesDbHook = new DataSourcesDbHook();
    private ClusterInfoDbHook clusterDbHook = new ClusterInfoDbHook();
    private RecorderManagerSnmpDbHook snmpDbHook;
    // LRU cache from a replaced camera's ID to its replacement's ID, filled by
    // onCameraReplacement; onRecorderOrCameraDeleted returns early for any ID found here, so
    // deleting a replaced camera does not remove it from the VXS recorders.
    private KVStore<String> deviceReplacementCache;

    // Only captures collaborators, reads the config and opens the two cluster stores; the thread
    // pool, HTTP client, utilities and hooks are left to start().
    @Inject
    public RecorderManagerImpl(
            DataStore datastore,
            Cluster cluster,
            EventManager eventManager,
            GenaEventHandler genaEventHandler,
            InterfaceConfig interfaceConfig,
            HttpConfig httpConfig,
            ConfigStore configStore) {
        this.datastore = datastore;
        this.cluster = cluster;
        this.eventManager = eventManager;
        this.genaEventHandler = genaEventHandler;
        this.interfaceConfig = interfaceConfig;
        this.httpConfig = httpConfig;
        config = configStore.getConfig(RecorderManagerConfig.class.getName(), RecorderManagerConfig.builder().build());

        // Writes to both stores are not locked automatically. Most read-modify-write updates below
        // run through entry processors with executeOnKey, executeOnKeys or executeOnEntries, while
        // data source renames and camera replacement use plain remove, get and put.
        KVStoreConfig kvStoreConfig = KVStoreConfig.builder().autoLockOnWrites(false).build();
        dataSourceIdToRecordersInfoMap = cluster
                .getKVStore(DATASOURCE_ID_TO_RECORDERS_INFO_MAP_NAME, DataSourceRecordersInfo.class, kvStoreConfig);
        recorderManagerInfoMap = cluster
                .getKVStore(INFO_MAP_NAME, RecorderManagerSharedInfo.class, kvStoreConfig);
    }

    // Delegates to the NSM utility created in start(), so this method and setCdbPort can be called
    // only after activation.
    public void setRecordingPoolPort(int recordingPoolPort) {
        nsmRecorderManagerUtil.setRecordingPoolPort(recordingPoolPort);
    }

    public void setCdbPort(int cdbPort) {
        nsmRecorderManagerUtil.setCdbPort(cdbPort);
    }

    // Runs one periodic pass for a recorder: loads the device, drops the recorder from management
    // when it is gone, deleted or decommissioned, skips recorders marked ID_INCONSISTENT, and
    // otherwise hands the task data to the NSM or VXS utility together with the loaded device.
    void performPeriodicRecorderTask(String recorderDeviceId, RecorderManagerTaskData taskInfo) {
        DeviceInfo recorderDevice;
        // The device is loaded inside a read block; touching the data storage ID while the block
        // is open loads that relation so the utilities can read it after the block closes.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            recorderDevice = datastore.getById(DeviceInfo.class, recorderDeviceId).orElse(null);
            if (recorderDevice != null) {
                recorderDevice.getDataStorage().ifPresent(DataStorageInfo::getId);
            }
        }

        // Removal goes through onRecorderDeleted, which also drops the recorder from the
        // always-query list and from every data source entry in the cluster store.
        if (recorderDevice == null || recorderDevice.isDeleted() || !recorderDevice.isCommissioned()) {
            // This recorder is no longer managed
            LOG.info("Recorder device ID [{}] is no longer managed. Removing recorder from task manager.",
                    recorderDeviceId);
            onRecorderDeleted(recorderDeviceId);
            return;
        }
        if (recorderDevice.getStatus().contains(DeviceStatusEnum.ID_INCONSISTENT)) {
            LOG.info("Recorder {} has id_inconsistent status, skipping periodic tasks", recorderDeviceId);
            return;
        }

        if (!recorderDevice.isCommissioned()) {
            LOG.info("Recorder {} is not commissioned, skipping periodic tasks", recorderDeviceId);
            return;
        }

        // The branch follows the recorder type stored in the task data when the recorder was
        // added, not a fresh read of the data storage; VXS and any other type take the VXS path.
        switch (taskInfo.getRecorderType()) {
            case NSM:
                nsmRecorderManagerUtil.performPeriodicNsmTask(recorderDeviceId, taskInfo, recorderDevice);
                break;
            case VXS:
            default:
                vxsRecorderManagerUtil.performPeriodicVxsTask(recorderDeviceId, taskInfo, recorderDevice);
                break;

        }
    }

    // Asks both utilities to clean up their local state for the recorder, whatever its type.
    public void itemDeletedOrMigrated(String recorderDeviceId) {
        vxsRecorderManagerUtil.localCleanup(recorderDeviceId);
        nsmRecorderManagerUtil.localCleanup(recorderDeviceId);
    }

    void failedToSchedulePeriodicRecorderTask(String recorderDeviceId) {
        // this is unexpected
        LOG.warn("failedToScheduledPeriodicRecorderTask for [{}] called unexpectedly", recorderDeviceId);
    }

    // Reruns sharedInitialization on the elected node only. That method creates the shared info
    // only when its key is missing and adds task items only when absent, so a rerun leaves
    // surviving entries as they are.
    void onDataLoss() {
        if (cluster.selectLeader(DATA_LOSS_LEADER_ACTION_NAME)) {
            sharedInitialization();
        }
    }

    // Order matters here: the utilities must exist before periodic tasks call into them, the task
    // manager must be built before sharedInitialization adds items to it, items are seeded before
    // the manager starts, and hooks are registered last so datastore changes only arrive once
    // everything they use is ready.
    @Activate
    public void start() {
        LOG.info("RecorderManagerImpl starting");
        // One JAX-RS client with SSL and Jackson XML support is built here and handed to both
        // utilities; stop() closes it after the utilities.
        jaxRsClient = new HttpClientBuilder()
                .withSslSupport()
                .withXmlSupport(new JacksonXmlModule())
                .connectionPoolLimits(MAX_CONNECTIONS_PER_RECORDER, MAX_CONNECTIONS_TOTAL)
                .build();
        nsmRecorderManagerUtil = new NsmRecorderManagerUtil(datastore, config, this, jaxRsClient, genaEventHandler,
                interfaceConfig, httpConfig);
        vxsRecorderManagerUtil = new VxsRecorderManagerUtil(datastore, config, this, eventManager, jaxRsClient);

        // Pool threads are named after this class with a counter, for example
        // RecorderManagerImpl-0 and RecorderManagerImpl-1.
        ThreadFactory threadPoolFactory = new ThreadFactoryBuilder()
                .setNameFormat(getClass().getSimpleName() + "-%d")
                .build();

        // This executor is given to the task manager and also runs every asynchronous job
        // submitted by the hooks and device handlers below; its size comes from
        // config.getThreadPoolSize().
        executorService = new ScheduledThreadPoolExecutor(config.getThreadPoolSize(), threadPoolFactory);
        taskManager = cluster.buildPeriodicTaskManager(
                getClass().getSimpleName(),
                new PeriodicRecorderProcessor(this),
                Period.seconds(BACKGROUND_TASK_INTERVAL_SECONDS),
                executorService,
                RecorderManagerTaskData.class);
        sharedInitialization();
        taskManager.start();
        schedulesHook = new SchedulesDbHook();
        devicesHook = new RecorderManagerDeviceDbHook(this);
        snmpDbHook = new RecorderManagerSnmpDbHook(this);
        datastore.registerDbHook(ScheduleInfo.class, schedulesHook);
        datastore.registerDbHook(DeviceInfo.class, devicesHook);
        datastore.registerDbHook(TimeTableInfo.class, timeTablesHook);
        datastore.registerDbHook(DataSourceInfo.class, dataSourcesDbHook);
        datastore.registerDbHook(SnmpConfigInfo.class, snmpDbHook);
        datastore.registerDbHook(ClusterInfo.class, clusterDbHook);
        // Registers the @Command methods of this class, crec, rs and triggerFullResync, as shell
        // commands.
        CommandHandlerUtil.registerHandlers(this);

        // A daily leader task built from BookmarkAutoUnlockMonitorRunnable, given the datastore
        // and this instance.
        cluster.scheduleLeaderTask(
                "BookmarkAutoUnlockMonitorRunnable",
                new BookmarkAutoUnlockMonitorRunnable(datastore, this),
                1,
                TimeUnit.DAYS);

        // Built last; onCameraReplacement writes old-to-new camera IDs into it and
        // onRecorderOrCameraDeleted reads it.
        deviceReplacementCache = cluster.getLruCache(
                "DeviceReplacementCache",
                String.class,
                10,
                120);

        LOG.info("RecorderManagerImpl started");
    }


    // Hooks are unregistered first so datastore changes stop queueing new jobs, then the task
    // manager, both utilities and finally the HTTP client they use are closed, each step in its
    // own doSuppressed call. The task manager close is guarded by a null check because start() may
    // never have built it.
    @Deactivate
    public void stop() {
        LOG.info("RecorderManagerImpl stopping");
        Suppressor.start()
                .doSuppressed(() -> datastore.unregisterDbHook(ScheduleInfo.class, schedulesHook))
                .doSuppressed(() -> datastore.unregisterDbHook(DeviceInfo.class, devicesHook))
                .doSuppressed(() -> datastore.unregisterDbHook(DataSourceInfo.class, dataSourcesDbHook))
                .doSuppressed(() -> datastore.unregisterDbHook(TimeTableInfo.class, timeTablesHook))
                .doSuppressed(() -> datastore.unregisterDbHook(SnmpConfigInfo.class, snmpDbHook))
                .doSuppressed(() -> datastore.unregisterDbHook(ClusterInfo.class, clusterDbHook))
                .conditionallyDoSuppressed(taskManager != null, () -> taskManager.close())
                .doSuppressed(() -> nsmRecorderManagerUtil.stop())
                .doSuppressed(() -> vxsRecorderManagerUtil.stop())
                .doSuppressed(() -> jaxRsClient.close())
                .finish();
        LOG.info("RecorderManagerImpl stopped");
    }

    // Seeds the task manager with every commissioned, undeleted, non-system recorder and, when the
    // shared entry is missing, builds a new one listing each such recorder that is not an NSM
    // member as always-to-query. addItemIfAbsent keeps existing task data and putIfAbsent keeps an
    // entry stored first by another node, so a rerun after data loss does not reset running state.
    private void sharedInitialization() {

        RecorderManagerSharedInfo sharedInfo = null;
        if (!recorderManagerInfoMap.get(INFO_MAP_KEY).isPresent()) {
            sharedInfo = new RecorderManagerSharedInfo();
        }

        // now is read once, so every recorder found in this pass shares the same base time.
        long now = System.currentTimeMillis();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            List<DeviceInfo> recorderDeviceInfos = datastore.readAll(DeviceInfo.class, Query.and(
                    DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.RECORDER),
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DELETED.isEqualTo(false),
                    DeviceInfo.Field.SYSTEM.doesNotExist()));

            for (DeviceInfo recorderDeviceInfo : recorderDeviceInfos) {
                // A recorder without a data storage gets no task data and is not marked
                // always-to-query.
                if (!recorderDeviceInfo.getDataStorage().isPresent()) {
                    // This should not be possible
                    LOG.error("Recorder device {} has no DataStorage", recorderDeviceInfo.getId());
                    continue;
                }
                DataStorageTypeEnum dataStorageTypeEnum = recorderDeviceInfo.getDataStorage().get().getType();
                RecorderManagerTaskData taskInfo = new RecorderManagerTaskData();
                taskInfo.setRecorderType(dataStorageTypeEnum);
                // The next clip resync is due at once, while the first full resync is spread at
                // random over one full resync period; with a period of 3,600,000 ms and
                // Math.random() returning 0.25, it falls due at now + 900,000.
                taskInfo.setNextClipsResyncTime(now);
                // Random schedule the first full resync.
                taskInfo.setNextFullClipsResyncTime(now + (long) (config.getFullResyncFrequencyMs() * Math.random()));

                taskManager.addItemIfAbsent(recorderDeviceInfo.getId(), taskInfo);

                // Only a freshly built shared entry receives always-query recorders; an existing
                // entry is kept exactly as stored.
                if (sharedInfo != null) {
                    // If add local NSM recorder, then no need to mark always query recorders
                    if (!recorderDeviceInfo.getStatus().contains(DeviceStatusEnum.NSM_MEMBER)) {
                        sharedInfo.addRecorderThatMustAlwaysBeQueried(recorderDeviceInfo.getId());
                    }
                }
            }
        }
        if (sharedInfo != null) {
            recorderManagerInfoMap.putIfAbsent(INFO_MAP_KEY, sharedInfo);
        }
    }

    // Tries VXS discovery first and NSM discovery only when VXS finds nothing; NSM receives the
    // device host, else the IP converted to a host, else null. Any exception, including one from
    // the VXS attempt, is logged and ends discovery with an empty result, so NSM is then not
    // tried.
    @Override
    public Optional<DataStorageInfo> discoverRecorder(NewDevice newDevice) {
        try {

            Optional<DataStorageInfo> dataStorageOpt;

            dataStorageOpt = vxsRecorderManagerUtil.discoverRecorder(newDevice);
            if (dataStorageOpt.isPresent()) {
                return dataStorageOpt;
            }

            dataStorageOpt = nsmRecorderManagerUtil.discoverRecorder(newDevice.getHost()
                    .orElse(newDevice.getIp().map(Ip::toHost).orElse(null)));
            if (dataStorageOpt.isPresent()) {
                return dataStorageOpt;
            }
        } catch (Exception ex) {
            LOG.info("Could not discover recorder via SSDP", ex);
        }

        return Optional.empty();
    }

    // Validates the recorder and camera in a read block and, when the camera already has an
    // assignment on this data storage, turns the call into updateAssignment; otherwise it
    // dispatches by data storage type. A missing data storage or camera ID makes get() throw
    // NoSuchElementException.
    @Override
    public AssignmentResponse assign(
            String dataStorageId,
            String cameraDeviceId,
            Optional<ImmutableList<String>> dataSourceIds,
            Optional<String> driverType,
            Optional<String> volumeGroupId) {

        boolean updateAssignmentHack = false;
        DataStorageInfo dataStorage;
        DeviceInfo cameraDevice;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            dataStorage = datastore.getById(DataStorageInfo.class, dataStorageId).get();
            // The first failing check decides the response: an uncommissioned recorder device, an
            // aggregated camera, an aggregated storage, a camera without data sources, then an
            // uncommissioned camera.
            for (DeviceInfo dev : dataStorage.getDevices()) {
                if (!dev.isCommissioned()) {
                    return new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE,
                            "Cannot assign to a Recorder that is not commissioned");
                }
            }
            cameraDevice = datastore.getById(DeviceInfo.class, cameraDeviceId).get();

            if (cameraDevice.isAggregated()) {
                return new AssignmentResponse(
                        AssignmentResponseCode.BAD_DEVICE,
                        "Cannot assigned aggregated Device");
            }
            if (dataStorage.isAggregated()) {
                return new AssignmentResponse(
                        AssignmentResponseCode.ILLEGAL_STATE,
                        "Cannot assign to aggregated DataStorage");
            }
            if (cameraDevice.getDataSources().isEmpty()) {
                return new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE,
                        "Cannot assign Device without DataSources");
            }
            if (!cameraDevice.isCommissioned()) {
                return new AssignmentResponse(
                        AssignmentResponseCode.BAD_DEVICE,
                        "Cannot assign Device that is not commissioned");
            }

            List<DeviceAssignmentInfo> assignments = datastore.readAll(DeviceAssignmentInfo.class,
                    new AndExpression(
                            DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage),
                            DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraDevice)));

            // For an existing assignment, requested IDs are merged with IDs already assigned;
            // ImmutableList keeps duplicates, so requesting [a] while a and b are assigned yields
            // [a, a, b]. When no IDs were requested the Optional stays empty, so the NSM update
            // keeps the currently assigned data sources.
            if (!assignments.isEmpty()) {
                if (dataSourceIds.isPresent()) {
                    ImmutableList.Builder<String> builder = ImmutableList.<String>builder()
                            .addAll(dataSourceIds.get());
                    assignments.get(0).getDataSourceAssignments()
                            .forEach(dsa -> builder.add(dsa.getDataSource().getId()));

                    dataSourceIds = Optional.of(builder.build());
                }
                updateAssignmentHack = true;
            }
        }

        // The volume group is wrapped as an OptionallySet marked set only when the caller supplied
        // one; an absent value becomes null with the flag false.
        if (updateAssignmentHack) {
            return this.updateAssignment(
                    dataStorageId,
                    cameraDeviceId,
                    dataSourceIds,
                    OptionallySet.of(volumeGroupId.orElse(null), volumeGroupId.isPresent()));
        }

        // NSM assignments use the requested data sources, or all the camera's data sources when
        // none were requested; VXS assignments ignore the data source list and pass the driver
        // type and volume group instead; DS storages refuse automatic assignment.
        switch (dataStorage.getType()) {
            case NSM:
                Collection<DataSourceInfo> dataSources = dataSourceIds.isPresent()
                        ? datastore.readAll(DataSourceInfo.class, DataSourceInfo.Field.ID.isIn(dataSourceIds.get()))
                        : cameraDevice.getDataSources();

                return nsmRecorderManagerUtil.assign(dataStorage, cameraDevice, dataSources);
            case VXS:
                return vxsRecorderManagerUtil.assign(dataStorage, cameraDevice, driverType, volumeGroupId);
            case DS:
                return new AssignmentResponse(
                        AssignmentResponseCode.ILLEGAL_STATE,
                        "Cameras must be manually assigned to DS");
            default:
                return new AssignmentResponse(
                        AssignmentResponseCode.ILLEGAL_STATE,
                        "Unknown data storage type");
        }
    }

    // Looks up the assignment between the camera and this data storage and hands the first one to
    // the utility for the storage type; when none exists it logs and returns DEVICE_NOT_ASSIGNED
    // without contacting any recorder.
    @Override
    public AssignmentResponse unassign(String dataStorageId, String cameraDeviceId) {
        DataStorageInfo dataStorage;
        DeviceInfo cameraDevice;
        DeviceAssignmentInfo assignment;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            dataStorage = datastore.getById(DataStorageInfo.class, dataStorageId).get();
            cameraDevice = datastore.getById(DeviceInfo.class, cameraDeviceId).get();

            List<DeviceAssignmentInfo> assignments = datastore.readAll(DeviceAssignmentInfo.class,
                    new AndExpression(
                            DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage),
                            DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraDevice)));

            if (assignments.isEmpty()) {
                String errorMessage = String.format("Camera %s is not assigned to recorder %s",
                        cameraDevice.getId(), dataStorage.getId());
                LOG.warn(errorMessage);
                return new AssignmentResponse(AssignmentResponseCode.DEVICE_NOT_ASSIGNED, errorMessage);
            }
            assignment = assignments.get(0);
            // Force DSA's relationship with datasource.
            assignment.getDataSourceAssignments().forEach(dsa -> dsa.getDataSource().getId());
            // The camera's data sources are loaded too, so both relations can be read by the
            // utility call that runs after the read block closes.
            cameraDevice.getDataSources().forEach(ds -> ds.getId());
        }

        switch (dataStorage.getType()) {
            case NSM:
                return nsmRecorderManagerUtil.unassign(dataStorage, cameraDevice, assignment);
            case VXS:
                return vxsRecorderManagerUtil.unssign(dataStorage, cameraDevice, assignment);
            case DS:
                return new AssignmentResponse(
                        AssignmentResponseCode.ILLEGAL_STATE,
                        "Cameras must be manually unassigned from DS");
            default:
                return new AssignmentResponse(
                        AssignmentResponseCode.ILLEGAL_STATE,
                        "Unknown data storage type");
        }
    }

    // Fails with DEVICE_NOT_ASSIGNED when there is no assignment, as unassign does. For NSM the
    // new data source set is the requested IDs or, when none were requested, the currently
    // assigned data sources; VXS updates only the volume group, and DS is refused.
    @Override
    public AssignmentResponse updateAssignment(
            String dataStorageId,
            String cameraDeviceId,
            Optional<ImmutableList<String>> dataSourceIds,
            OptionallySet<String> volumeGroupId) {

        DataStorageInfo dataStorage;
        DeviceInfo cameraDevice;
        DeviceAssignmentInfo assignment;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            dataStorage = datastore.getById(DataStorageInfo.class, dataStorageId).get();
            cameraDevice = datastore.getById(DeviceInfo.class, cameraDeviceId).get();

            List<DeviceAssignmentInfo> assignments = datastore.readAll(DeviceAssignmentInfo.class,
                    new AndExpression(
                            DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage),
                            DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraDevice)));

            if (assignments.isEmpty()) {
                String errorMessage = String.format("Camera %s not assigned to recorder %s",
                        cameraDevice.getId(), dataStorage.getId());
                LOG.warn(errorMessage);
                return new AssignmentResponse(AssignmentResponseCode.DEVICE_NOT_ASSIGNED, errorMessage);
            }
            assignment = assignments.get(0);
            assignment.getDataSourceAssignments().forEach(dsa -> dsa.getDataSource().getId());
            cameraDevice.getDataSources().forEach(ds -> ds.getId());
        }
        switch (dataStorage.getType()) {
            case NSM:
                List<DataSourceInfo> dataSources = dataSourceIds.isPresent()
                        ? datastore.readAll(DataSourceInfo.class, DataSourceInfo.Field.ID.isIn(dataSourceIds.get()))
                        : assignment.getDataSourceAssignments().stream()
                        .map(dsa -> dsa.getDataSource())
                        .collect(Collectors.toList());
                return nsmRecorderManagerUtil.updateAssignment(dataStorage, cameraDevice, dataSources, assignment);

            case VXS:
                return vxsRecorderManagerUtil.updateAssignment(dataStorage, cameraDevice, volumeGroupId);
            case DS:
                return new AssignmentResponse(
                        AssignmentResponseCode.ILLEGAL_STATE,
                        "Cameras must be manually assigned to DS");
            default:
                return new AssignmentResponse(
                        AssignmentResponseCode.ILLEGAL_STATE,
                        "Unknown data storage type");
        }
    }

    // Locks are created on the recorders before anything is written, so when
    // createLockedBookmarkOnRecorders throws, because no recorder has clips or every recorder
    // failed, the datastore is untouched. The utilities receive newDataStorageBookmarks, and
    // whatever entries it holds afterwards are inserted in the same transaction as the bookmark.
    public void createLockedBookmark(BookmarkInfo bookmarkInfo) {
        final String dataSourceId = bookmarkInfo.getDataSource().getId();
        List<DataStorageBookmarkInfo> newDataStorageBookmarks = new ArrayList<>();

        try (Resource lock = cluster.tryLock(
                BOOKMARK_LOCK_PREFIX + dataSourceId,
                BOOKMARK_CLUSTER_LOCK_TIMEOUT_IN_MINUTES,
                TimeUnit.MINUTES)) {
            // First, attempt to create locks/bookmarks on the Recorders...
            final boolean timeRangeRequiresUpdate = false;
            // With the flag false, only data storages that do not already hold a lock for this
            // bookmark get one.
            bookmarkInfo = createLockedBookmarkOnRecorders(
                    bookmarkInfo,
                    timeRangeRequiresUpdate,
                    newDataStorageBookmarks);

            // Second, if locking on the Recorders did not throw a Gateway Timeout exception,
            // proceed to save the Bookmark and all of the associated DataStorageBookmark(s) to the datastore...
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                // Save the Bookmark...
                datastore.insert(bookmarkInfo);

                // Save all of the new DataStorageBookmark(s)...
                newDataStorageBookmarks.forEach(dsb -> datastore.insert(dsb));
                tx.commit();
            }
        }
    }

    // Requires a bookmark whose lock flag is true; checkArgument throws IllegalArgumentException
    // otherwise. Under the data source's cluster lock it unlocks the media on every recorder
    // holding a DataStorageBookmark for this bookmark.
    public void deleteLockedBookmark(BookmarkInfo bookmarkInfo) {
        Preconditions.checkArgument(bookmarkInfo.isLock());
        final String dataSourceId = bookmarkInfo.getDataSource().getId();
        final String bookmarkId = bookmarkInfo.getId();

        try (Resource lock = cluster.tryLock(
                BOOKMARK_LOCK_PREFIX + dataSourceId,
                BOOKMARK_CLUSTER_LOCK_TIMEOUT_IN_MINUTES,
                TimeUnit.MINUTES)) {
            // First, attempt to delete locks/bookmarks on the Recorders...
            LOG.info("Attempting to UNLOCK recorded media associated with Bookmark ID [{}] on ALL Recorders", bookmarkId);
            final boolean timeRangeRequiresUpdate = false;
            BookmarkLockDeleteResult bookmarkLockDeleteResult = deleteLockOnAllRecorders(
                    bookmarkInfo,
                    timeRangeRequiresUpdate);

            // Second, if any of the Recorders failed...
            if (!bookmarkLockDeleteResult.isSuccess()) {
                // ...remove only those DataStorageBookmark(s) that were successfully
                // deleted on their respective Recorders...
                try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                    // On partial failure only the entries whose recorders unlocked are removed,
                    // from the datastore and from the in-memory bookmark, so entries of recorders
                    // that failed stay in place; the GatewayTimeout error then stops the method
                    // before the bookmark itself is removed.
                    for (DataStorageBookmarkInfo dataStorageBookmarkInfoToRemove
                            : bookmarkLockDeleteResult.getDataStorageBookmarkInfosToRemove()) {
                        datastore.remove(dataStorageBookmarkInfoToRemove);
                        bookmarkInfo.removeDataStorageBookmarks(dataStorageBookmarkInfoToRemove);
                    }

                    tx.commit();
                }

                final String message = String.format("Failed to DELETE Bookmark ID [%s].  The following " +
                                "DataStorages %s failed to unlock the recorded media",
                        bookmarkId, bookmarkLockDeleteResult.getFailedDataStorageInfos());
                // For example, with storages A and B where B's recorder is offline, A's entry is
                // removed, B's stays, and the message lists B.
                SerenityPreconditions.GatewayTimeout.doThrow(message);
            }

            // Third, if deleting the locks/bookmarks on the Recorders did not throw a Gateway Timeout exception,
            // proceed to delete the Bookmark and all of the associated DataStorageBookmark(s) from the datastore...
            datastore.remove(bookmarkInfo);
        }
    }

    // The bookmark is reloaded with its storage and parent relations, and the new lock flag and
    // times are applied to that loaded copy. Recorder work then runs under the data source's
    // cluster lock, and a final read-write transaction rereads the bookmark, copies the lock flag
    // and both times onto it and inserts any new DataStorageBookmark entries.
    @Override
    public void updateLockedBookmark(
            BookmarkInfo updateBookmarkInfo,
            Optional<Boolean> locked,
            Optional<DateTime> startTime,
            Optional<DateTime> endTime) {

        // Load the actual BookmarkInfo from the datastore for our update object...
        final String dataSourceId = updateBookmarkInfo.getDataSource().getId();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            updateBookmarkInfo = datastore.readOne(BookmarkInfo.class, updateBookmarkInfo.identity()).get();
            updateBookmarkInfo.getDataStorageBookmarks().forEach(dsb -> dsb.getDataStorage().getId());
            updateBookmarkInfo.getDataStorageBookmarks().forEach(dsb -> dsb.getParent().getId());
        }

        // Update the easy attributes of the Bookmark first (locked | startTime | endTime)...
        if (locked.isPresent()) {
            updateBookmarkInfo.setLock(locked.get());
        }

        if (startTime.isPresent()) {
            updateBookmarkInfo.setStartTime(startTime.get());
        }

        if (endTime.isPresent()) {
            updateBookmarkInfo.setEndTime(endTime.get());
        }

        List<DataStorageBookmarkInfo> newDataStorageBookmarks = new ArrayList<>();
        try (Resource lock = cluster.tryLock(
                BOOKMARK_LOCK_PREFIX + dataSourceId,
                BOOKMARK_CLUSTER_LOCK_TIMEOUT_IN_MINUTES,
                TimeUnit.MINUTES)) {

            // Now update the associated DataStorageBookmark(s) information on the Recorders...
            final boolean timeRangeRequiresUpdate = startTime.isPresent() || endTime.isPresent();
            // A supplied lock flag takes precedence: handleUpdateLock locks or unlocks on the
            // recorders, carrying whether the times changed. Without it, a time change is accepted
            // only when the bookmark is already locked; changing the times of an unlocked bookmark
            // is rejected as a bad request before anything is written.
            if (locked.isPresent()) {
                // If the lock attribute was updated...
                handleUpdateLock(updateBookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);
            } else {
                // isLock() returns a Boolean; checkNotNull rejects a null flag with
                // NullPointerException before it is unboxed below.
                final Boolean lockEnabled = updateBookmarkInfo.isLock();
                Preconditions.checkNotNull(lockEnabled);

                if (!lockEnabled && timeRangeRequiresUpdate) {
                    final String message = String.format("Failed to update time range for Bookmark ID [%s].  " +
                            "The Bookmark.Lock.enabled field must be set to [true].", updateBookmarkInfo.getId());
                    SerenityPreconditions.BadRequest.doThrow(message);
                }

                if (lockEnabled && timeRangeRequiresUpdate) {
                    // If the lock attribute is unchanged, but the time range was changed...
                    handleUpdateTimeRange(updateBookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);
                }
            }

            // Second, save all of the locked Bookmark updates to the datastore...
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                // Rereading inside the write transaction gives a writable copy; the earlier
                // changes were made on the copy read in the read-only block.
                BookmarkInfo rwBookmarkInfo =
                        datastore.readOne(BookmarkInfo.class, updateBookmarkInfo.identity()).get();
                rwBookmarkInfo.setLock(updateBookmarkInfo.isLock());
                rwBookmarkInfo.setStartTime(updateBookmarkInfo.getStartTime());
                rwBookmarkInfo.setEndTime(updateBookmarkInfo.getEndTime());
                // Save all of the new DataStorageBookmark(s)...
                newDataStorageBookmarks.forEach(dsb -> datastore.insert(dsb));
                tx.commit();
            }
        }
    }

    // Looks only at recorders confirmed for the data source's standard ID; unlike the clip lookup
    // it ignores the always-query list and the legacy NSM ID, and keeps only online, commissioned,
    // undeleted VXS recorders. A data source with no entry yields an empty ID set and so an empty
    // result.
    public Optional<Pair<String, DateTime>> getMetadata(
            DataSourceInfo dataSource,
            DateTime time) {

        // Timing is taken only when debug logging is on; otherwise the start stays 0 and the
        // elapsed time is never logged.
        long executionStartTime = 0;
        if (LOG.isDebugEnabled()) {
            executionStartTime = System.currentTimeMillis();
        }

        final String dataSourceId = dataSource.getId();
        DataSourceRecordersInfo dataSourceRecordersInfo
                = dataSourceIdToRecordersInfoMap.get(dataSourceId).orElse(null);

        // Gather all known Recorders...
        Set<String> confirmedRecorderDeviceIdSet = new HashSet<>();

        // For "upgraded" customers...
        if (dataSourceRecordersInfo != null) {
            confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
            LOG.debug("Added all CONFIRMED RECORDER Device IDs {} associated with STANDARD DataSource ID [{}]",
                    confirmedRecorderDeviceIdSet, dataSourceId);
        }

        // Retrieve the list of "confirmed"  Recorders that have
        // clips for this DataSource...
        List<DeviceInfo> recorderDevices;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            final Operation<DataStorageInfo> vxsFilter = DataStorageInfo.Field.TYPE.isEqualTo(DataStorageTypeEnum.VXS);
            recorderDevices = datastore.readAll(DeviceInfo.class, new AndExpression(
                    DeviceInfo.Field.ID.isIn(confirmedRecorderDeviceIdSet),
                    DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DATA_STORAGE.join(vxsFilter),
                    DeviceInfo.Field.DELETED.isEqualTo(false)));

            // Force the load of the information that will be needed...
            recorderDevices.forEach(rd -> rd.getDataStorage().map(DataStorageInfo::getId));
        }

        return getMostCurrentMetadata(dataSource, time, executionStartTime, dataSourceId, recorderDevices);
    }

    // Asks each recorder in turn and keeps the pair with the latest DateTime on its right side;
    // while nothing has been found, the next answer is taken even if null, and later nulls never
    // replace a result. Answers null, 10:00 and 10:05 end with the 10:05 pair; ties keep the
    // earlier recorder. The recorder ID is used only in the debug log.
    private Optional<Pair<String, DateTime>> getMostCurrentMetadata(
            DataSourceInfo dataSource,
            DateTime time,
            long executionStartTime,
            String dataSourceId,
            List<DeviceInfo> recorderDevices) {

        Pair<String, DateTime> vxsMetadata = null;
        Pair<String, DateTime> bestMetadata = null;
        String recorderId = null;

        // Walk the list of "confirmed"  Recorders and find the most current metadata...
        for (DeviceInfo recorderDevice : recorderDevices) {
            LOG.debug("Fetching metadata from device {}", recorderDevice);
            vxsMetadata = vxsRecorderManagerUtil.getMetadata(dataSource, recorderDevice, time);

            // Verify if this is the most current metadata...
            if (bestMetadata == null) {
                bestMetadata = vxsMetadata;
                recorderId = recorderDevice.getId();
            } else if (vxsMetadata != null
                    && bestMetadata.getRight().isBefore(vxsMetadata.getRight())) {
                bestMetadata = vxsMetadata;
                recorderId = recorderDevice.getId();
            }
        }

        if (LOG.isDebugEnabled()) {
            long executionTime = System.currentTimeMillis() - executionStartTime;
            LOG.debug("Recorder with metadata for data source [{}] at [{}] is [{}], elapsed time in milliseconds [{}]",
                    dataSourceId, time, recorderId, executionTime);
        }
        return Optional.ofNullable(bestMetadata);
    }

    // Flattens the per-recorder lists, sorts them with RecorderManagerUtil.sortClips and then
    // truncates. Each VXS recorder already receives the limit, so several recorders can return
    // more in total: a limit of 5 with two recorders returning 5 clips each gives 10 clips, of
    // which the first 5 after sorting are returned as a subList view.
    @Override
    public List<Clip> getClips(
            DataSourceInfo dataSource,
            Range<DateTime> timeRange,
            Optional<RecordType> recordType,
            RecorderManager.ClipSortAttributeEnum sortAttribute,
            boolean sortAscending,
            Optional<Integer> limit) {

        List<RecorderManagerClip> recorderManagerClipList = getClips(timeRange, dataSource, recordType, limit);

        List<Clip> clips = new ArrayList<>();

        for (RecorderManagerClip recorderManagerClip : recorderManagerClipList) {
            clips.addAll(recorderManagerClip.getClips());
        }

        RecorderManagerUtil.sortClips(clips, sortAttribute, sortAscending);

        if (limit.isPresent() && clips.size() > limit.get()) {
            clips = clips.subList(0, limit.get());
        }

        return clips;
    }

    // Chooses recorders as the always-query list plus those confirmed under the data source's ID
    // and, when set, its legacy NSM ID, then keeps the online, commissioned, undeleted ones. Each
    // is asked through the utility for its storage type, and only recorders that returned clips
    // appear in the result, paired with their data storage. Recorders with clips that were not yet
    // confirmed are then confirmed under the standard ID.
    private List<RecorderManagerClip> getClips(
            Range<DateTime> timeRange,
            DataSourceInfo dataSource,
            Optional<RecordType> recordType,
            Optional<Integer> limit) {

        long executionStartTime = 0;
        if (LOG.isDebugEnabled()) {
            executionStartTime = System.currentTimeMillis();
        }

        List<String> recorderDeviceIdsToQuery = new ArrayList<>();
        RecorderManagerSharedInfo sharedInfo = recorderManagerInfoMap.get(INFO_MAP_KEY).get();
        recorderDeviceIdsToQuery.addAll(sharedInfo.getRecordersThatMustAlwaysBeQueried());
        LOG.debug("Added all UNCONFIRMED RECORDER Device IDs {}", recorderDeviceIdsToQuery);

        // Gather all known Recorders...
        Set<String> confirmedRecorderDeviceIdSet = new HashSet<>();

        // For "upgraded" customers...
        final String dataSourceId = dataSource.getId();
        DataSourceRecordersInfo dataSourceRecordersInfo =
                dataSourceIdToRecordersInfoMap.get(dataSourceId).orElse(null);

        if (dataSourceRecordersInfo != null) {
            confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
            LOG.debug("Added all CONFIRMED RECORDER Device IDs {} associated with STANDARD DataSource ID [{}]",
                    confirmedRecorderDeviceIdSet, dataSourceId);
        }

        final String legacyDataSourceIdOrNull = dataSource.getNsmLegacyId().orElse(null);
        if (legacyDataSourceIdOrNull != null) {
            dataSourceRecordersInfo =
                    dataSourceIdToRecordersInfoMap.get(legacyDataSourceIdOrNull).orElse(null);

            if (dataSourceRecordersInfo != null) {
                confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
                LOG.debug("Added all CONFIRMED RECORDER Device IDs {} associated with LEGACY DataSource ID [{}]",
                        confirmedRecorderDeviceIdSet, legacyDataSourceIdOrNull);
            }
        }
        recorderDeviceIdsToQuery.addAll(confirmedRecorderDeviceIdSet);

        List<RecorderManagerClip> recorderManagerClipList = new ArrayList<>();
        List<String> recorderDeviceIdsFoundToHaveClips = new ArrayList<>();

        // Walking the list of recorders...
        List<DeviceInfo> recorderDevices;
        // The data storage relation is loaded inside the block because each recorder's storage and
        // type are read after the block closes, where the remote calls run.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            recorderDevices = datastore.readAll(DeviceInfo.class, new AndExpression(
                    DeviceInfo.Field.ID.isIn(recorderDeviceIdsToQuery),
                    DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DELETED.isEqualTo(false)));

            // Force the load of the information that will be needed...
            recorderDevices.forEach(rd -> rd.getDataStorage().map(DataStorageInfo::getId));
        }

        LOG.trace("All devices to query {}", recorderDevices);
        for (DeviceInfo recorderDevice : recorderDevices) {
            LOG.debug("Fetching clips from device {}", recorderDevice);

            DataStorageInfo dataStorageInfo = recorderDevice.getDataStorage().get();
            DataStorageTypeEnum dataStorageTypeEnum = dataStorageInfo.getType();

            List<Clip> recorderClips;
            switch (dataStorageTypeEnum) {
                case NSM:
                    recorderClips = nsmRecorderManagerUtil
                            .getClips(dataSource, recorderDevice, timeRange, recordType);
                    break;
                case VXS:
                    recorderClips = vxsRecorderManagerUtil
                            .getClips(dataSource, recorderDevice, timeRange, recordType, limit, false);
                    break;
                default:
                    // Other data storage types are not queried for clips.
                    recorderClips = Collections.emptyList();
                    break;
            }

            // Empty answers are dropped, so a recorder with no clips neither appears in the result
            // nor becomes confirmed.
            if (!recorderClips.isEmpty()) {
                recorderDeviceIdsFoundToHaveClips.add(recorderDevice.getId());
                recorderManagerClipList.add(new RecorderManagerClip(dataStorageInfo, recorderClips));
            }
        }

        // This writes to the cluster store as a side effect of a read; it is how an always-query
        // recorder becomes confirmed for a data source once it is seen to hold clips.
        this.addClipRecorderDeviceIdsToConfirmedRecordersIfNeeded(
                confirmedRecorderDeviceIdSet,
                dataSource.getId(),
                recorderDeviceIdsFoundToHaveClips);

        if (LOG.isDebugEnabled()) {
            long executionTime = System.currentTimeMillis() - executionStartTime;
            LOG.debug(
                    "Recorders with clips for data source [{}] in time range [{}] are [{}], elapsed time in milliseconds [{}]",
                    dataSourceId, timeRange, recorderDeviceIdsFoundToHaveClips, executionTime);
        }

        return recorderManagerClipList;
    }

    // Each recorder found with clips that is missing from the confirmed set is added through an
    // entry processor keyed by the data source ID. The check uses the set read before the
    // recorders were queried, not a fresh read of the store.
    private void addClipRecorderDeviceIdsToConfirmedRecordersIfNeeded(
            Set<String> currentConfirmedRecorderDeviceIdSet,
            String dataSourceId,
            List<String> recorderDeviceIdsFoundToHaveClips) {

        LOG.debug("Attempting to add Clip Recorder Device IDs to CONFIRMED RECORDER Device IDs");
        for (String clipRecorderDeviceId : recorderDeviceIdsFoundToHaveClips) {
            LOG.debug(
                    "Checking if Clip Recorder Device ID [{}] is already in the CONFIRMED RECORDER Device IDs [{}] associated with DataSource ID [{}]",
                    clipRecorderDeviceId,
                    currentConfirmedRecorderDeviceIdSet,
                    dataSourceId);

            if (!currentConfirmedRecorderDeviceIdSet.contains(clipRecorderDeviceId)) {
                LOG.debug(
                        "Adding the Clip Recorder Device ID [{}] in the CONFIRMED RECORDER Device IDs associated with DataSource ID [{}].",
                        clipRecorderDeviceId,
                        dataSourceId);

                boolean addRecorderDeviceId = true;
                RecordersInfoUpdateEntryProcessor updateProcessor =
                        new RecordersInfoUpdateEntryProcessor(clipRecorderDeviceId, addRecorderDeviceId);

                dataSourceIdToRecordersInfoMap.executeOnKey(dataSourceId, updateProcessor);
            } else {
                LOG.debug(
                        "Clip Recorder Device ID [{}] is already in the CONFIRMED RECORDER Device IDs [{}] associated with DataSource ID [{}]",
                        clipRecorderDeviceId,
                        currentConfirmedRecorderDeviceIdSet,
                        dataSourceId);
            }
        }
    }

    // Gathers, for each assignment of this data source to a VXS storage, the storage's first
    // device when it is online, then asks them one by one. The first recorder that answers without
    // an exception decides the result, sorted as requested, even when its list is empty;
    // exceptions are logged and the next recorder is tried, and an empty list comes back when none
    // answers.
    @Override
    public List<Clip> getEdgeClips(
            DataSourceInfo dataSource,
            Range<DateTime> timeRange,
            ClipSortAttributeEnum sortAttribute,
            boolean sortAscending,
            Optional<Integer> limit) {
        List<DeviceInfo> recordersToQuery = new ArrayList<>();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            for (DataSourceAssignmentInfo dataSourceAssignment : datastore
                    .readAll(DataSourceAssignmentInfo.class,
                            DataSourceAssignmentInfo.Field.DATA_SOURCE.isEqualTo(dataSource))) {
                DataStorageInfo dataStorage = dataSourceAssignment.getParent().getDataStorage();
                if (dataStorage.getType() == DataStorageTypeEnum.VXS) {
                    // iterator().next() takes the first device; a storage with no devices would
                    // throw NoSuchElementException here.
                    DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                    if (recorderDevice.getState() == DeviceStateEnum.ONLINE) {
                        recordersToQuery.add(recorderDevice);
                    }
                }
            }
        }
        // The recorders are queried outside of the read block
        for (DeviceInfo recorderDevice : recordersToQuery) {
            try {
                List<Clip> clips = new ArrayList<>(
                        vxsRecorderManagerUtil.getEdgeClips(recorderDevice, dataSource, timeRange, limit));
                RecorderManagerUtil.sortClips(clips, sortAttribute, sortAscending);
                return clips;
            } catch (Exception ex) {
                LOG.warn(
                        "Could not retrieve edge clips from recorder {}, trying next (if available)",
                        recorderDevice.getHost());
            }
        }

        return Collections.emptyList();
    }

    // Loads the data storage by ID and passes the request to the utility for its type; DS and any
    // other type yield an empty list. A missing ID makes get() throw NoSuchElementException.
    @Override
    public List<JpegSnapshot> getClipJpegImageData(
            String dataStorageId,
            DataSourceInfo dataSource,
            String dataEncodingId,
            Range<DateTime> timeRange,
            Optional<Integer> width,
            Optional<Integer> offset) {
        DataStorageInfo dataStorage = datastore.getById(DataStorageInfo.class, dataStorageId).get();

        switch (dataStorage.getType()) {
            case NSM:
                //TODO:  What do we do with the dataEncodingId?
                return nsmRecorderManagerUtil.getClipJpegImageData(dataStorage, dataSource, timeRange, width, offset);
            case VXS:
                //TODO:  What do we do with the dataEncodingId?
                return vxsRecorderManagerUtil.getClipJpegImageData(dataStorage, dataSource, timeRange, width, offset);
            case DS:
            default:
                return Collections.emptyList();
        }
    }

    // Always uses the VXS utility with the storage's first device, whatever the storage type.
    @Override
    public boolean addClip(
            DataStorageInfo dataStorage,
            String dataSourceId,
            Range<DateTime> timeRange) {
        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
        return vxsRecorderManagerUtil.addClip(recorderDevice, dataSourceId, timeRange);
    }

    // With an explicit data storage every device of that storage is asked, without the online
    // filter; otherwise recorders are chosen as in the private clip lookup, without its
    // confirmation write-back. VXS storages use the VXS utility, NSM or any other type the NSM
    // utility, and gaps from all recorders are concatenated in recorder order without sorting or
    // merging.
    @Override
    public List<Gap> getGaps(
            Optional<DataStorageInfo> dataStorage,
            DataSourceInfo dataSource,
            Range<DateTime> timeRange) {

        Collection<DeviceInfo> recorderDevices;
        if (dataStorage.isPresent()) {
            recorderDevices = dataStorage.get().getDevices();
        } else {
            List<String> recorderDeviceIdsToQuery = new ArrayList<>();
            RecorderManagerSharedInfo sharedInfo = recorderManagerInfoMap.get(INFO_MAP_KEY).get();
            recorderDeviceIdsToQuery.addAll(sharedInfo.getRecordersThatMustAlwaysBeQueried());
            LOG.debug("Added all UNCONFIRMED RECORDER Device IDs {}", recorderDeviceIdsToQuery);

            // Gather all known Recorders...
            Set<String> confirmedRecorderDeviceIdSet = new HashSet<>();

            // For "upgraded" customers...
            final String dataSourceId = dataSource.getId();
            DataSourceRecordersInfo dataSourceRecordersInfo =
                    dataSourceIdToRecordersInfoMap.get(dataSourceId).orElse(null);

            if (dataSourceRecordersInfo != null) {
                confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
                LOG.debug("Added all CONFIRMED RECORDER Device IDs {} associated with STANDARD DataSource ID [{}]",
                        confirmedRecorderDeviceIdSet, dataSourceId);
            }

            final String legacyDataSourceIdOrNull = dataSource.getNsmLegacyId().orElse(null);
            if (legacyDataSourceIdOrNull != null) {
                dataSourceRecordersInfo =
                        dataSourceIdToRecordersInfoMap.get(legacyDataSourceIdOrNull).orElse(null);

                if (dataSourceRecordersInfo != null) {
                    confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
                    LOG.debug("Added all CONFIRMED RECORDER Device IDs {} associated with LEGACY DataSource ID [{}]",
                            confirmedRecorderDeviceIdSet, legacyDataSourceIdOrNull);
                }
            }
            recorderDeviceIdsToQuery.addAll(confirmedRecorderDeviceIdSet);

            try (Resource r = datastore.beginReadOnlyBlock()) {
                recorderDevices = datastore.readAll(DeviceInfo.class, new AndExpression(
                        DeviceInfo.Field.ID.isIn(recorderDeviceIdsToQuery),
                        DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                        DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                        DeviceInfo.Field.DELETED.isEqualTo(false)));

                // Force the load of the information that will be needed...
                recorderDevices.forEach(rd -> rd.getDataStorage().map(DataStorageInfo::getId));
            }
        }

        List<Gap> gaps = new ArrayList<>();
        for (DeviceInfo recorderDevice : recorderDevices) {

            List<Gap> recorderGaps = new ArrayList<>();
            switch (recorderDevice.getDataStorage().get().getType()) {
                case VXS:
                    recorderGaps = vxsRecorderManagerUtil.getGaps(dataSource, recorderDevice, timeRange);
                    break;
                case NSM:
                default:
                    recorderGaps = nsmRecorderManagerUtil.getGaps(dataSource, recorderDevice, timeRange);
                    break;
            }
            gaps.addAll(recorderGaps);
        }
        return gaps;
    }

    // Reads the shared entry first and returns when the recorder is already absent, so the common
    // case costs one read and no entry processor; otherwise a processor with the add flag false
    // removes it. The check and the update are separate cluster calls.
    @Override
    public void recorderMustNotAlwaysBeQueried(String recorderDeviceId) {
        if (!recorderManagerInfoMap
                .get(INFO_MAP_KEY)
                .get()
                .getRecordersThatMustAlwaysBeQueried()
                .contains(recorderDeviceId)) {
            return;
        }

        boolean addRecorderDeviceId = false;
        ManagerSharedInfoUpdateEntryProcessor updateProcessor =
                new ManagerSharedInfoUpdateEntryProcessor(recorderDeviceId, addRecorderDeviceId);
        recorderManagerInfoMap.executeOnKey(INFO_MAP_KEY, updateProcessor);

        LOG.debug("Marked recorder {} as NOT always-to-query", recorderDeviceId);
    }

    @Override
    public void updateItem(String recorderDeviceId, RecorderManagerTaskData taskInfo) {
        taskManager.updateItem(recorderDeviceId, taskInfo);
    }

    // A full resync runs FullResyncRecodersInfoUpdateEntryProcessor, built from the recorder and
    // the reported set, over every entry of the map; otherwise a non-empty set adds the recorder
    // under just those data source keys, and an empty set changes nothing there. In every case the
    // recorder then leaves the always-query list, so clip lookups reach it only for data sources
    // it is confirmed for until it is marked again.
    @Override
    public void updateDataSourceIdsForRecorder(
            String recorderDeviceId,
            Host recorderIp,
            Set<String> dataSourceIdsForRecorder,
            boolean doFullClipsResync) {

        if (doFullClipsResync) {
            // The recorderDevice does have clips for these data source IDs...
            LOG.info("Performing full clips resync for {}", recorderIp);

            FullResyncRecodersInfoUpdateEntryProcessor updateProcessor =
                    new FullResyncRecodersInfoUpdateEntryProcessor(recorderDeviceId, dataSourceIdsForRecorder);

            // Now remove the Recorder ID from data source IDs for which it no longer has clips...
            dataSourceIdToRecordersInfoMap.executeOnEntries(updateProcessor);
            LOG.info("Performed full clips resync for {}", recorderIp);
        } else if (!dataSourceIdsForRecorder.isEmpty()) {
            // The recorderDevice does have clips for these data source IDs...
            LOG.debug("Adding recorder {} to has-clips for data source IDs {}", recorderIp, dataSourceIdsForRecorder);
            boolean addRecorderDeviceId = true;

            RecordersInfoUpdateEntryProcessor updateProcessor =
                    new RecordersInfoUpdateEntryProcessor(
                            recorderDeviceId,
                            addRecorderDeviceId);

            dataSourceIdToRecordersInfoMap.executeOnKeys(dataSourceIdsForRecorder, updateProcessor);
            LOG.debug("Added recorder {} to has-clips for data source IDs", recorderIp);
        }

        recorderMustNotAlwaysBeQueried(recorderDeviceId);
    }

    // Returns after one read when the recorder is already listed, otherwise adds it with an entry
    // processor; recorderIp is used only in the log.
    @Override
    public void recorderMustAlwaysBeQueried(String recorderDeviceId, Host recorderIp) {
        if (recorderManagerInfoMap
                .get(INFO_MAP_KEY)
                .get()
                .getRecordersThatMustAlwaysBeQueried()
                .contains(recorderDeviceId)) {
            return;
        }

        boolean addRecorderDeviceId = true;
        ManagerSharedInfoUpdateEntryProcessor updateProcessor =
                new ManagerSharedInfoUpdateEntryProcessor(recorderDeviceId, addRecorderDeviceId);
        recorderManagerInfoMap.executeOnKey(INFO_MAP_KEY, updateProcessor);

        LOG.debug("Marked recorder {} as always-to-query", recorderIp);
    }

    // Writes only when something would change: a different state, a status in statusToAdd that is
    // missing, or a status in statusToRemove that is present. An ONLINE recorder reported ONLINE
    // with an empty statusToAdd and a statusToRemove holding one of its statuses causes a write;
    // without that status, none. After a write the fresh copy read in the transaction is returned,
    // otherwise the caller's object.
    @Override
    public DeviceInfo setRecorderDeviceStateAndAuthStatus(
            DeviceInfo recorderDevice,
            DeviceStateEnum state,
            Collection<DeviceStatusEnum> statusToAdd,
            Collection<DeviceStatusEnum> statusToRemove) {

        if ((recorderDevice.getState() != state)
                || (!recorderDevice.getStatus().containsAll(statusToAdd))
                || (!Collections.disjoint(recorderDevice.getStatus(), statusToRemove))) {
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                recorderDevice = datastore.readOne(DeviceInfo.class, recorderDevice.identity()).get();
                recorderDevice.setState(state);
                recorderDevice.addStatus(statusToAdd);
                statusToRemove.forEach(recorderDevice::removeStatus);
                // When every device of the storage is offline, each data source assignment on that
                // storage is marked neither capturing nor recording; while any device is in
                // another state the flags are left as they are.
                if (state == DeviceStateEnum.OFFLINE) {
                    DataStorageInfo dataStorage = recorderDevice.getDataStorage().get();
                    if (dataStorage.getDevices().stream().allMatch(dev -> dev.getState() == DeviceStateEnum.OFFLINE)) {
                        dataStorage.getAssignments().stream()
                                .flatMap(dev -> dev.getDataSourceAssignments().stream())
                                .forEach(dsa -> dsa.setCapturing(false).setRecording(false));
                    }
                }

                tx.commit();

                LOG.info("Set recorder {} state {} status {}",
                        recorderDevice.getHost(), state, recorderDevice.getStatus());
            }
        }

        return recorderDevice;
    }

    // Removes the recorder from every data source entry, using the same entry processor with the
    // add flag false as onRecorderDeleted.
    @Override
    public void removeRecorderFromAllDataSources(String recorderDeviceId) {
        boolean deleteRecorderDeviceId = false;

        RecordersInfoUpdateEntryProcessor updateProcessor =
                new RecordersInfoUpdateEntryProcessor(recorderDeviceId, deleteRecorderDeviceId);

        dataSourceIdToRecordersInfoMap.executeOnEntries(updateProcessor);
    }

    // Also reached from onDeviceModified when a device's deleted flag is cleared. A commissioned
    // recorder is added to management on the pool; a device of a driver type instead has any
    // DeviceReplacementInfo rows naming it as the old device removed, also on the pool.
    void onDeviceAdded(DeviceInfo device) {
        if (device.getType() == DeviceTypeEnum.RECORDER && device.isCommissioned()) {
            executorService.execute((RunnableWithCatch) () -> this.onRecorderAdded(device.getId()));
        } else if (DriverManager.DRIVER_DEVICE_TYPES.contains(device.getType())) {
            executorService.execute(
                    () -> datastore.removeAll(
                            DeviceReplacementInfo.class,
                            DeviceReplacementInfo.Field.OLD_DEVICE_ID.isEqualTo(device.getId())));

        }
    }

    // Recorder removal from management runs on the pool, and both recorders and driver-type
    // devices then go through onRecorderOrCameraDeleted, which queues its own job.
    void onDeviceDeleted(DeviceInfo device) {
        if (DEVICE_TYPES_OF_INTEREST.contains(device.getType())) {
            if (device.getType() == DeviceTypeEnum.RECORDER) {
                executorService.execute((RunnableWithCatch) () -> this.onRecorderDeleted(device.getId()));
            }
            onRecorderOrCameraDeleted(device.getId());
        }
    }

    // Does nothing when the device or its data storage is missing, or when the task manager
    // already tracks the recorder. Otherwise a recorder that is not an NSM member is marked
    // always-to-query until it reports its data sources through updateDataSourceIdsForRecorder,
    // and task data is added with the same timing as in sharedInitialization. The cluster calls
    // run inside the read block.
    public void onRecorderAdded(String recorderDeviceId) {
        DataStorageTypeEnum dataStorageTypeEnum;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            DeviceInfo recorderDevice = datastore.getById(DeviceInfo.class, recorderDeviceId).orElse(null);
            if (recorderDevice == null) {
                LOG.warn("Unable to add RECORDER Device ID [{}].  The Device is not present in datastore.",
                        recorderDeviceId);
                return;
            }

            LOG.info("Adding recorder {} to recorder manager", recorderDevice.getHost());
            DataStorageInfo dataStorageInfo = recorderDevice.getDataStorage().orElse(null);
            if (dataStorageInfo == null) {
                LOG.warn("Unable to add RECORDER Device ID [{}].  The DataStorage is not present in datastore.",
                        recorderDeviceId);
                return;
            }

            dataStorageTypeEnum = recorderDevice.getDataStorage().get().getType();
            // checkNotNull fails with NullPointerException when the storage has no type.
            Preconditions.checkNotNull(dataStorageTypeEnum);

            // Because of this early return, a repeated add for the same recorder neither resets
            // its task data nor puts it back on the always-query list.
            if (taskManager.getItem(recorderDevice.getId()) != null) {
                LOG.info("Recorder {} already exists in recorder manager, nothing to do", recorderDevice.getHost());
                return;
            }

            if (!recorderDevice.getStatus().contains(DeviceStatusEnum.NSM_MEMBER)) {
                recorderMustAlwaysBeQueried(recorderDevice.getId(), recorderDevice.getHost());
            }

            //add recorder for periodic tasks
            RecorderManagerTaskData taskInfo = new RecorderManagerTaskData();
            taskInfo.setRecorderType(dataStorageTypeEnum);
            long now = System.currentTimeMillis();
            taskInfo.setNextClipsResyncTime(now);
            // Random schedule the first full resync.
            taskInfo.setNextFullClipsResyncTime(
                    now + (long) (config.getFullResyncFrequencyMs() * Math.random()));

            taskManager.addItemIfAbsent(recorderDevice.getId(), taskInfo);
            LOG.info("Added recorder {} to recorder manager", recorderDevice.getHost());
        }
    }

    // Used when a recorder is deleted, decommissioned or found unmanaged during a periodic pass:
    // stops its periodic tasks, takes it off the always-query list, then removes it from every
    // data source entry.
    private void onRecorderDeleted(String recorderDeviceId) {
        LOG.info("Removing recorder {} from recorder manager", recorderDeviceId);
        taskManager.removeItem(recorderDeviceId);

        recorderMustNotAlwaysBeQueried(recorderDeviceId);
        boolean deleteRecorderDeviceId = false;
        RecordersInfoUpdateEntryProcessor updateProcessor =
                new RecordersInfoUpdateEntryProcessor(recorderDeviceId, deleteRecorderDeviceId);

        // Now remove the Recorder ID from data source IDs for which it has clips...
        dataSourceIdToRecordersInfoMap.executeOnEntries(updateProcessor);

        LOG.info("Removed recorder {} from recorder manager", recorderDeviceId);
    }

    // An ID in the replacement cache belongs to a camera passed to onCameraReplacement, so its
    // entries on the VXS recorders are left in place. Otherwise the device is deleted from every
    // local VXS on the pool; a failure on one recorder is logged and the others are still tried.
    private void onRecorderOrCameraDeleted(String deviceId) {
        if (deviceReplacementCache.containsKey(deviceId)) {
            return;
        }

        executorService.execute((RunnableWithCatch) () -> {
            try (Resource r = datastore.beginReadOnlyBlock()) {
                for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                    DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                    try {
                        vxsRecorderManagerUtil.deleteDeviceFromVxStorage(recorderDevice, deviceId);
                    } catch (Exception ex) {
                        LOG.warn("Failed to delete device [{}] from storage device [{}], exception [{}]",
                                deviceId, recorderDevice, ex);
                    }
                }
            }
        });
    }

    // Handles a device change in steps, each returning once handled: a change of the deleted flag
    // is treated as a delete or an add; deleted devices and types outside DEVICE_TYPES_OF_INTEREST
    // are ignored; a recorder whose commissioned flag changed is added or removed on the pool.
    // Only then are field changes considered for the VXS recorders.
    void onDeviceModified(DeviceInfo original, DeviceInfo modified) {

        if (modified.hasModifiedFields(DeviceInfo.Field.DELETED)) {
            if (modified.isDeleted()) {
                this.onDeviceDeleted(original);
            } else {
                this.onDeviceAdded(modified);
            }
            return;
        }

        if (modified.isDeleted() || !DEVICE_TYPES_OF_INTEREST.contains(modified.getType())) {
            return;
        }

        if (original.getType() == DeviceTypeEnum.RECORDER
                && modified.hasModifiedFields(DeviceInfo.Field.COMMISSIONED)) {
            executorService.execute((RunnableWithCatch) () -> {
                if (modified.isCommissioned()) {
                    onRecorderAdded(modified.getId());
                } else {
                    onRecorderDeleted(modified.getId());
                }
            });
            return;
        }

        // We only care about certain fields that effect the driver...
        boolean notifyRecorders = modified.hasModifiedFields(
                DeviceInfo.Field.DRIVER,
                DeviceInfo.Field.HOSTNAME,
                DeviceInfo.Field.NAME,
                DeviceInfo.Field.USERNAME,
                DeviceInfo.Field.PASSWORD,
                DeviceInfo.Field.PORT,
                DeviceInfo.Field.ENDPOINTS) ||
                (!modified.getHostname().isPresent()
                        && modified.hasModifiedFields(DeviceInfo.Field.IP));

        // An IP change counts only when the device has no hostname; with a hostname set, an IP
        // change alone notifies no recorder.
        if (!notifyRecorders) {
            return;
        }

        // The device is reread on the pool so the stored values are pushed. A driver-type camera
        // is updated on each VXS storage it is assigned to, while a VXS recorder's own record is
        // pushed to every local VXS; each recorder's failure is logged and the loop goes on.
        executorService.execute((RunnableWithCatch) () -> {

            try (Resource r = datastore.beginReadOnlyBlock()) {
                DeviceInfo modifiedDevice = datastore.getById(DeviceInfo.class, original.getId()).get();
                if (DriverManager.DRIVER_DEVICE_TYPES.contains(modifiedDevice.getType())) {
                    DeviceInfo cameraDevice = modifiedDevice;
                    for (DeviceAssignmentInfo assignment : cameraDevice.getDeviceAssignments()) {
                        if (assignment.getDataStorage().getType() == DataStorageTypeEnum.VXS) {
                            DeviceInfo recorderDevice = assignment.getDataStorage().getDevices().iterator().next();
                            // Failures are only logged
                            try {
                                vxsRecorderManagerUtil.updateDeviceInfoOnVxs(recorderDevice, cameraDevice);
                            } catch (Exception ex) {
                                LOG.warn("Failed to update device [{}] on storage device [{}], exception [{}]",
                                        original.getId(), recorderDevice, ex);
                            }
                        }
                    }
                } else if (modifiedDevice.getType() == DeviceTypeEnum.RECORDER
                        && modifiedDevice.getDataStorage().get().getType() == DataStorageTypeEnum.VXS) {
                    for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                        try {
                            vxsRecorderManagerUtil.updateDeviceInfoOnVxs(recorderDevice, modifiedDevice);
                        } catch (Exception ex) {
                            LOG.warn("Failed to update device [{}] on storage device [{}], exception [{}]",
                                    original.getId(), recorderDevice, ex);
                        }
                    }
                }
            }
        });
    }

    // Confirms the recorder for the data source as soon as recording starts, so clip lookups
    // include it before any clip resync reports it.
    public void onStartRecordingDataSource(String dataSourceId, String recorderDeviceId) {
        LOG.debug("Starting recording data source {} on recorder {} in recorder manager",
                dataSourceId, recorderDeviceId);

        boolean addRecorderDeviceId = true;
        RecordersInfoUpdateEntryProcessor updateProcessor
                = new RecordersInfoUpdateEntryProcessor(recorderDeviceId, addRecorderDeviceId);

        dataSourceIdToRecordersInfoMap.executeOnKey(dataSourceId, updateProcessor);
        LOG.debug("Started recording data source {} on recorder {} in recorder manager",
                dataSourceId, recorderDeviceId);
    }

    // Forwards recorder events to the event manager under the INTERNAL_SERENITY topic.
    public void onRecorderEvent(Event recorderEvent) {
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, recorderEvent);
    }

    // Reacts to data source updates only. The VXS utility decides whether a change must be pushed
    // to the VXS recorders; a change of the ID moves the confirmed recorder entry on the pool by
    // removing the old key and putting its value under the new one, leaving the map unchanged when
    // the old key had no entry.
    private class DataSourcesDbHook implements DbHook<DataSourceInfo> {
        @Override
        public void postUpdate(DataSourceInfo original, DataSourceInfo modified) {
            if (vxsRecorderManagerUtil.needToUpdateDataSourceInVxs(modified)) {
                executorService.execute((RunnableWithCatch) () -> updateDataSourceToVxs(modified));
            }

            if (modified.hasModifiedFields(DataSourceInfo.Field.ID)) {
                executorService.execute((RunnableWithCatch) () -> {
                    Optional<DataSourceRecordersInfo> entryOpt
                            = dataSourceIdToRecordersInfoMap.remove(original.getId());
                    entryOpt.ifPresent(
                            value -> dataSourceIdToRecordersInfoMap.put(modified.getId(), value));
                });
            }
        }
    }

    // Candidates are the always-query recorders plus the recorders confirmed for this data source,
    // narrowed to online, non-system, commissioned, undeleted VXS devices, and each gets
    // ensureVxsDataSourceMatchesCore. The query runs only when the data source has an entry in the
    // confirmed map; without one no recorder is contacted, including the always-query ones.
    private void updateDataSourceToVxs(DataSourceInfo dataSource) {
        Set<String> recorderDeviceIds = new HashSet<>();
        RecorderManagerSharedInfo sharedInfo = recorderManagerInfoMap.get(INFO_MAP_KEY).get();
        recorderDeviceIds.addAll(sharedInfo.getRecordersThatMustAlwaysBeQueried());

        DataSourceRecordersInfo info = dataSourceIdToRecordersInfoMap.get(dataSource.getId()).orElse(null);
        if (info != null) {
            recorderDeviceIds.addAll(info.getRecorderDeviceIds());
            try (Resource r = datastore.beginReadOnlyBlock()) {
                datastore.readAll(
                        DeviceInfo.class,
                        new AndExpression(
                                DeviceInfo.Field.ID.isIn(recorderDeviceIds),
                                DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                                DeviceInfo.Field.SYSTEM.doesNotExist(),
                                DeviceInfo.Field.DATA_STORAGE
                                        .join(DataStorageInfo.Field.TYPE.isEqualTo(DataStorageTypeEnum.VXS)),
                                DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                                DeviceInfo.Field.DELETED.isEqualTo(false)))
                        .stream()
                        .forEach(device -> vxsRecorderManagerUtil.ensureVxsDataSourceMatchesCore(device, dataSource));
            }
        }
    }

    // Mirrors schedule inserts, updates and removals on every local VXS recorder. Each job runs on
    // the pool inside a read block and logs through SteppedTimeLogger; there is no per-recorder
    // catch, so an exception on one recorder ends that job for the recorders after it.
    private class SchedulesDbHook implements DbHook<ScheduleInfo> {
        @Override
        public void postInsert(ScheduleInfo entity) {
            LOG.trace("Adding new schedule to VxS {}", entity);
            String scheduleId = entity.getId();
            executorService.execute((RunnableWithCatch) () -> {
                try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500,
                        "Adding schedule %s to VxS", scheduleId);
                     Resource tx = datastore.beginReadOnlyBlock()) {
                    // The schedule is reread by ID on the pool thread; the hook's entity is used
                    // only for its ID.
                    ScheduleInfo schedule = datastore.getById(ScheduleInfo.class, scheduleId).get();
                    for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                        LOG.debug("Adding schedule {} to {}", scheduleId, recorderDevice.getHost());
                        vxsRecorderManagerUtil.createSchedule(recorderDevice, schedule);
                    }
                }
            });
        }

        @Override
        public void postUpdate(ScheduleInfo original, ScheduleInfo modified) {
            LOG.trace("Modifying schedule on VxS {}", modified);
            String scheduleId = modified.getId();
            // The modified-field check runs on the hook's thread against the hook's object, before
            // the job rereads the schedule; the flag tells modifySchedule whether the data source
            // membership changed.
            boolean dataSourcesModified
                    = modified.hasModifiedFields(ScheduleInfo.Field.ALL_DATA_SOURCES, ScheduleInfo.Field.DATA_SOURCES);
            executorService.execute((RunnableWithCatch) () -> {
                try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500,
                        "Updating schedule %s on VxS", scheduleId);
                     Resource tx = datastore.beginReadOnlyBlock()) {
                    ScheduleInfo schedule = datastore.getById(ScheduleInfo.class, scheduleId).get();
                    // For a schedule covering all data sources the ID set stays empty; otherwise
                    // it holds the IDs of every data source whose schedules include this one.
                    Set<String> dataSourceIdsInSchedule = Collections.emptySet();
                    if (!schedule.isAllDataSources()) {
                        dataSourceIdsInSchedule = ImmutableSet.copyOf(datastore.selectAll(
                                VxsRecorderManagerUtil.SELECT_DATA_SOURCE_IDS,
                                DataSourceInfo.Field.SCHEDULES.contains(schedule)));
                    }

                    for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                        LOG.debug("Updating schedule {} on {}", scheduleId, recorderDevice.getHost());
                        vxsRecorderManagerUtil.modifySchedule(recorderDevice, schedule, dataSourceIdsInSchedule,
                                dataSourcesModified);
                    }
                }
            });
        }

        @Override
        public void postRemove(ScheduleInfo entity) {
            LOG.trace("Remove deleted schedule from VxS {}", entity);
            String scheduleId = entity.getId();
            // The removed schedule is not reread; only its ID is sent to the recorders.
            executorService.execute((RunnableWithCatch) () -> {
                try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500,
                        "Deleting schedule %s from VxS", scheduleId);
                     Resource tx = datastore.beginReadOnlyBlock()) {
                    for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                        LOG.debug("Removing schedule {} from {}", scheduleId, recorderDevice.getHost());
                        vxsRecorderManagerUtil.deleteSchedule(recorderDevice, scheduleId);
                    }
                }
            });
        }
    }

    // Pushes time table updates and removals to every local VXS recorder on the pool; an update
    // rereads the time table by identity first, a removal sends only the ID. Inserts are not
    // handled by this hook.
    private class TimeTablesDbHook implements DbHook<TimeTableInfo> {
        @Override
        public void postUpdate(TimeTableInfo original, TimeTableInfo modified) {
            executorService.execute((RunnableWithCatch) () -> {
                try (Resource tx = datastore.beginReadOnlyBlock()) {
                    TimeTableInfo timeTable = datastore.readOne(TimeTableInfo.class, modified.identity()).get();
                    for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                        LOG.debug("Updating TimeTable {} on {}", timeTable.getId(), recorderDevice.getHost());
                        vxsRecorderManagerUtil.updateTimeTable(recorderDevice, timeTable);
                    }
                }
            });
        }

        @Override
        public void postRemove(TimeTableInfo entity) {
            String timeTableId = entity.getId();
            executorService.execute((RunnableWithCatch) () -> {
                try (Resource tx = datastore.beginReadOnlyBlock()) {
                    for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                        LOG.debug("Deleting TimeTable {} from {}", timeTableId, recorderDevice.getHost());
                        vxsRecorderManagerUtil.deleteTimeTable(recorderDevice, timeTableId);
                    }
                }
            });
        }
    }

    // When the VXS stream proxy is switched on, every tracked VXS recorder's next config sync is
    // set to now and written back, so a config sync falls due at once; switching it off triggers
    // nothing.
    private class ClusterInfoDbHook implements DbHook<ClusterInfo> {
        @Override
        public void postUpdate(ClusterInfo original, ClusterInfo modified) {
            if (modified.hasModifiedFields(ClusterInfo.Field.VXS_STREAM_PROXY_ENABLED)
                    && modified.isVxsStreamProxyEnabled()) {
                executorService.execute(
                        (RunnableWithCatch) () -> taskManager.getAllItems().forEach(
                                e -> {
                                    if (e.getValue().getRecorderType() == DataStorageTypeEnum.VXS) {
                                        e.getValue().setNextConfigSyncTime(System.currentTimeMillis());
                                        taskManager.updateItem(e.getKey(), e.getValue());
                                    }
                                }));
            }
        }
    }

    // PixelSearch is not supported here; this method and the three after it always throw
    // UnsupportedOperationException.
    @Override
    public PixelSearchSession newPixelSearch(String dataSourceId, NewPixelSearch newPixelSearch) {
        throw new UnsupportedOperationException("Core does not support PixelSearch (yet)");
    }

    @Override
    public List<Clip> getPixelSearchClips(String pixelSearchSessionId) {
        throw new UnsupportedOperationException("Core does not support PixelSearch (yet)");
    }

    @Override
    public void deletePixelSearch(String pixelSearchSessionId) {
        throw new UnsupportedOperationException("Core does not support PixelSearch (yet)");
    }

    @Override
    public PixelSearchSession getPixelSearch(String pixelSearchSessionId) {
        throw new UnsupportedOperationException("Core does not support PixelSearch (yet)");
    }

    // Always false: this manager does not accept assignment of a device that is still
    // initializing.
    @Override
    public boolean canAssignInitializingDevice() {
        return false;
    }

    // Both devices are looked up in one read block; a missing VXS device fails with NotFound,
    // while a missing device to join fails with INVALID_VALUE.
    @Override
    public void setFailoverGroup(String vxsDeviceId, String idOfRecorderInGroupToJoin) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            DeviceInfo vxsDevice = SerenityPreconditions.checkIsPresent(
                    datastore.getById(DeviceInfo.class, vxsDeviceId),
                    SerenityPreconditions.NotFound);
            DeviceInfo otherDevice = SerenityPreconditions.checkIsPresent(
                    datastore.getById(DeviceInfo.class, idOfRecorderInGroupToJoin),
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE));

            vxsRecorderManagerUtil.setFailoverGroup(vxsDevice, otherDevice);
        }
    }

    // Fails with NotFound for an unknown device, then passes the patch to the VXS utility inside
    // the read block without checking the storage type.
    @Override
    public void patchVxsConfig(String vxsDeviceId, ConfigVxStorage.Patch patch) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            DeviceInfo vxsDevice = SerenityPreconditions.checkIsPresent(
                    datastore.getById(DeviceInfo.class, vxsDeviceId),
                    SerenityPreconditions.NotFound);
            vxsRecorderManagerUtil.updateConfig(vxsDevice, patch);
        }
    }

    // Fails with NotFound for an unknown device, otherwise returns the VXS utility's view of the
    // configuration, read inside the block.
    @Override
    public ConfigVxStorage getVxsConfig(String vxsDeviceId) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            DeviceInfo vxsDevice = SerenityPreconditions.checkIsPresent(
                    datastore.getById(DeviceInfo.class, vxsDeviceId),
                    SerenityPreconditions.NotFound);

            return vxsRecorderManagerUtil.getConfig(vxsDevice);
        }
    }

    /**
     * Attempts to create a Bookmark.Lock on every Recorder that has clips for the
     * bookmark's DataSource within the bookmark's time range.
     * <p>
     * Throws a Bad Request error if no Recorder has clips, and a Gateway Timeout error
     * if the lock could not be created on any of the Recorders.
     */
    private BookmarkInfo createLockedBookmarkOnRecorders(
            BookmarkInfo bookmarkInfo,
            boolean timeRangeRequiresUpdate,
            List<DataStorageBookmarkInfo> newDataStorageBookmarks) {

        DataSourceInfo dataSourceInfo = bookmarkInfo.getDataSource();
        final String dataSourceId = dataSourceInfo.getId();
        final DateTime lockStartTime = bookmarkInfo.getStartTime();
        // Both times must be set; a null start or end throws NullPointerException before any
        // recorder is contacted.
        Preconditions.checkNotNull(lockStartTime);

        DateTime lockEndTime = bookmarkInfo.getEndTime();
        Preconditions.checkNotNull(lockEndTime);

        // Targets are the data storages whose recorders returned clips in the closed range from
        // start to end, found through the private clip lookup, which also confirms any recorder
        // newly seen with clips.
        Map<DataStorageTypeEnum, Collection<DataStorageInfo>> dataStorageTypeToDataStorageIdsMap =
                getDataStorageTypeToDataStorageIdsMap(dataSourceInfo, lockStartTime, lockEndTime);

        if (dataStorageTypeToDataStorageIdsMap.isEmpty()) {
            final String message = String.format("The DataSource ID [%s] does not contain recorded Clips " +
                    "for ANY RECORDER.", dataSourceId);
            SerenityPreconditions.BadRequest.doThrow(message);
        }

        Set<DataStorageInfo> totalTargetDataStorageIdSet =
                getTargetDataStorageInfos(dataStorageTypeToDataStorageIdsMap);
        Set<DataStorageInfo> totalFailedDataStorageIdSet = new HashSet<>();

        for (Map.Entry<DataStorageTypeEnum, Collection<DataStorageInfo>> entry : dataStorageTypeToDataStorageIdsMap
                .entrySet()) {

            for (DataStorageInfo dataStorageInfo : entry.getValue()) {
                // A storage that already holds a lock for this bookmark is skipped unless the time
                // range changed; with a new range every target gets a new lock.
                if (lockOnDataStorageDoesNotExist(bookmarkInfo, dataStorageInfo) || timeRangeRequiresUpdate) {
                    createLockedBookmarkOnRecorder(
                            bookmarkInfo,
                            dataStorageInfo,
                            totalFailedDataStorageIdSet,
                            newDataStorageBookmarks);
                }
            }
        }

        if (!totalFailedDataStorageIdSet.isEmpty()) {
            LOG.warn("Failed to create LOCKED Bookmark on the following Recorder DataStorage IDs {}",
                    totalFailedDataStorageIdSet);
        }

        // Determine if ALL of the recorders failed...
        if (allRecordersFailed(totalTargetDataStorageIdSet, totalFailedDataStorageIdSet)) {
            final String message = String.format(
                    "Failed to create LOCKED Bookmark for ALL Recorder DataStorage IDs %s",
                    totalFailedDataStorageIdSet);
            SerenityPreconditions.GatewayTimeout.doThrow(message);
        }

        return bookmarkInfo;
    }

    // Creates one lock through the utility for the storage type; a returned storage marks a
    // failure and joins the failed set. NSM needs the data source's legacy ID and fails with
    // NullPointerException without one; DS and other types are only logged and are not added to
    // the failed set.
    private void createLockedBookmarkOnRecorder(
            BookmarkInfo bookmarkInfo,
            DataStorageInfo dataStorageInfo,
            Set<DataStorageInfo> totalFailedDataStorageIdSet,
            List<DataStorageBookmarkInfo> newDataStorageBookmarks) {

        DataStorageTypeEnum dataStorageTypeEnum = dataStorageInfo.getType();
        DataStorageInfo failedVxsDataStorageInfo = null;

        switch (dataStorageTypeEnum) {
            case NSM:
                // Derive the nsmLegacyId from the data source...
                final String legacyDataSourceId = bookmarkInfo.getDataSource().getNsmLegacyId().orElse(null);

                Preconditions.checkNotNull(legacyDataSourceId);

                failedVxsDataStorageInfo = nsmRecorderManagerUtil
                        .createLockedBookmark(legacyDataSourceId, bookmarkInfo, dataStorageInfo, newDataStorageBookmarks)
                        .orElse(null);
                break;
            case VXS:
                failedVxsDataStorageInfo = vxsRecorderManagerUtil
                        .createLockedBookmark(bookmarkInfo, dataStorageInfo, newDataStorageBookmarks).orElse(null);
                break;
            case DS:
            default:
                LOG.error("Failed to create LOCKED Bookmark ID [{}] on DataStorage ID [{}]. " +
                                "The DataStorageTypeEnum [{}] is not supported.",
                        bookmarkInfo.getId(), dataStorageInfo.getId(), dataStorageTypeEnum);
                break;
        }

        if (failedVxsDataStorageInfo != null) {
            totalFailedDataStorageIdSet.add(failedVxsDataStorageInfo);
        }
    }

    // Compares set sizes: the result is true only when the failed set is as large as the target
    // set. With 4 targets and 4 failures there are 0 successes and the result is true; with 4 and
    // 3 it is false.
    private boolean allRecordersFailed(
            Set<DataStorageInfo> targetDataStorageIdList,
            Set<DataStorageInfo> failedDataStorageIdSet) {

        boolean allFailed = false;
        int numberOfSuccessfulRecorders = targetDataStorageIdList.size() - failedDataStorageIdSet.size();
        if (numberOfSuccessfulRecorders == 0) {
            allFailed = true;
        }
        return allFailed;
    }

    // Reuses the clip lookup over a closed range with no record type filter and no limit, then
    // groups the storages that returned clips by type.
    private Map<DataStorageTypeEnum, Collection<DataStorageInfo>> getDataStorageTypeToDataStorageIdsMap(
            DataSourceInfo dataSourceInfo,
            DateTime lockStartTime,
            DateTime lockEndTime) {

        Range<DateTime> timeRange = Range.closed(lockStartTime, lockEndTime);
        Optional<RecordType> recordTypeOpt = Optional.empty();
        Optional<Integer> limitOpt = Optional.empty();

        List<RecorderManagerClip> recorderManagerClipList = getClips(
                timeRange,
                dataSourceInfo,
                recordTypeOpt,
                limitOpt);

        return getDataStorageTypeToDataStorageInfosMap(recorderManagerClipList);
    }

    // A SetMultimap keeps each storage once per type even when several clip entries name it; asMap
    // returns a view of that multimap.
    private Map<DataStorageTypeEnum, Collection<DataStorageInfo>> getDataStorageTypeToDataStorageInfosMap(
            List<RecorderManagerClip> recorderManagerClipList) {

        SetMultimap<DataStorageTypeEnum, DataStorageInfo> multimap = HashMultimap.create();

        for (RecorderManagerClip recorderManagerClip : recorderManagerClipList) {
            final DataStorageInfo dataStorageInfo = recorderManagerClip.getDataStorageInfo();
            final DataStorageTypeEnum dataStorageTypeEnum = dataStorageInfo.getType();
            multimap.put(dataStorageTypeEnum, dataStorageInfo);
        }
        return multimap.asMap();
    }

    // Unions the storages of every type into one set, used as the target count in
    // allRecordersFailed.
    private Set<DataStorageInfo> getTargetDataStorageInfos(
            Map<DataStorageTypeEnum, Collection<DataStorageInfo>> dataStorageTypeToDataStorageInfosMap) {

        Set<DataStorageInfo> targetDataStorageIdSet = new HashSet<>();
        for (Map.Entry<DataStorageTypeEnum, Collection<DataStorageInfo>> entry : dataStorageTypeToDataStorageInfosMap
                .entrySet()) {
            targetDataStorageIdSet.addAll(entry.getValue());
        }
        return targetDataStorageIdSet;
    }

    // Reads the bookmark's DataStorageBookmark entries fresh by parent rather than from the
    // in-memory bookmark, loading each storage inside the read block before any recorder is
    // contacted.
    private BookmarkLockDeleteResult deleteLockOnAllRecorders(
            BookmarkInfo bookmarkInfo,
            boolean timeRangeRequiresUpdate) {

        List<DataStorageBookmarkInfo> dataStorageBookmarkInfos;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            dataStorageBookmarkInfos = datastore.readAll(
                    DataStorageBookmarkInfo.class,
                    DataStorageBookmarkInfo.Field.PARENT.isEqualTo(bookmarkInfo));

            // Force the load of the information that will be needed...
            dataStorageBookmarkInfos.forEach(dsb -> dsb.getDataStorage().getId());
        }

        return deleteLocksOnAllRecorders(bookmarkInfo, dataStorageBookmarkInfos, timeRangeRequiresUpdate);
    }

    // Unlocks the recorder of each given entry and reports overall success, the failed storages
    // and the entries that may be removed. A storage without a matching recorder device is logged
    // and skipped: it is neither failed nor listed for removal and leaves overall success
    // unchanged. An offline recorder counts as a failure without being contacted.
    private BookmarkLockDeleteResult deleteLocksOnAllRecorders(
            BookmarkInfo bookmarkInfo,
            List<DataStorageBookmarkInfo> dataStorageBookmarkInfos,
            boolean timeRangeRequiresUpdate) {


        // Initialize our initial values...
        boolean allDeleteSuccess = true;
        final String bookmarkId = bookmarkInfo.getId();
        Set<DataStorageBookmarkInfo> removedDataStorageBookmarkInfos = new HashSet<>();
        Set<DataStorageInfo> failedDataStorageInfos = new HashSet<>();

        for (DataStorageBookmarkInfo dataStorageBookmarkInfo : dataStorageBookmarkInfos) {
            DataStorageInfo dataStorageInfo = dataStorageBookmarkInfo.getDataStorage();
            final String dataStorageId = dataStorageInfo.getId();
            LOG.info("Attempting to UNLOCK recorded media for DataStorage ID [{}] associated with Bookmark ID [{}]",
                    dataStorageId, bookmarkId);

            DataStorageTypeEnum dataStorageTypeEnum = dataStorageInfo.getType();
            DeviceInfo recorderDeviceInfo = getRecorderDevice(dataStorageInfo).orElse(null);
            if (recorderDeviceInfo == null) {
                LOG.error("Failed to UNLOCK Bookmark ID [{}].  The RECORDER Device associated with " +
                        "DataStorage [{}] is unexpectedly absent in datastore.", bookmarkId, dataStorageInfo);
                continue;
            }

            boolean currentDeleteSuccess = true;
            if (recorderDeviceInfo.getState() == DeviceStateEnum.OFFLINE) {
                allDeleteSuccess = false;
                LOG.error("Failed to delete LOCKED Bookmark ID [{}].  The Recorder Device ID [{}] is OFFLINE",
                        bookmarkId, recorderDeviceInfo.getId());
                failedDataStorageInfos.add(dataStorageInfo);
                continue;
            } else {
                switch (dataStorageTypeEnum) {
                    case NSM:
                        // During a time range update NSM locks are not deleted; the entry still
                        // counts as successful and so appears among those to remove.
                        if (!timeRangeRequiresUpdate) {
                            currentDeleteSuccess = nsmRecorderManagerUtil.deleteLockedBookmark(
                                    dataStorageBookmarkInfo,
                                    dataStorageInfo,
                                    recorderDeviceInfo,
                                    failedDataStorageInfos);
                        }
                        break;
                    case VXS:
                        currentDeleteSuccess = vxsRecorderManagerUtil.deleteLockedBookmark(
                                dataStorageBookmarkInfo,
                                dataStorageInfo,
                                recorderDeviceInfo,
                                failedDataStorageInfos);
                        break;
                    case DS:
                    default:
                        LOG.error("Failed to delete Bookmark ID [{}] on DataStorage ID [{}].  The " +
                                        "DataStorageTypeEnum [{}] is not supported.",
                                bookmarkId, dataStorageId, dataStorageTypeEnum);
                        failedDataStorageInfos.add(dataStorageInfo);
                        break;
                }
            }

            if (currentDeleteSuccess) {
                removedDataStorageBookmarkInfos.add(dataStorageBookmarkInfo);
            }
            allDeleteSuccess = allDeleteSuccess && currentDeleteSuccess;
        }

        return new BookmarkLockDeleteResult(allDeleteSuccess, failedDataStorageInfos, removedDataStorageBookmarkInfos);
    }

    // NSM storages pick a device with NSM_MANAGER status; other types pick a device of type
    // RECORDER. The result is empty when no device matches.
    private Optional<DeviceInfo> getRecorderDevice(DataStorageInfo dataStorageInfo) {
        Set<DeviceInfo> devices = dataStorageInfo.getDevices();

        Predicate<DeviceInfo> predicate = d -> (d.getType() == DeviceTypeEnum.RECORDER);
        if (dataStorageInfo.getType() == DataStorageTypeEnum.NSM) {
            predicate = d -> d.getStatus().contains(DeviceStatusEnum.NSM_MANAGER);
        }

        return devices.stream().filter(predicate).findFirst();
    }

    // Locking creates locks on the recorders, and when the times changed too every target gets a
    // new lock. Unlocking deletes the locks and removes the entries listed for removal, in the
    // datastore and in the bookmark; unlike deleteLockedBookmark, it does not throw when some
    // recorders fail.
    private void handleUpdateLock(
            BookmarkInfo bookmarkInfo,
            boolean timeRangeRequiresUpdate,
            List<DataStorageBookmarkInfo> newDataStorageBookmarks) {

        if (bookmarkInfo.isLock()) {
            createLockedBookmarkOnRecorders(bookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);
        } else {
            BookmarkLockDeleteResult bookmarkLockDeleteResult = deleteLockOnAllRecorders(
                    bookmarkInfo,
                    timeRangeRequiresUpdate);

            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                for (DataStorageBookmarkInfo dataStorageBookmarkInfoToRemove
                        : bookmarkLockDeleteResult.getDataStorageBookmarkInfosToRemove()) {
                    datastore.remove(dataStorageBookmarkInfoToRemove);
                    bookmarkInfo.removeDataStorageBookmarks(dataStorageBookmarkInfoToRemove);
                }
                tx.commit();
            }
        }
    }

    // The original entries are copied first so the later unlock targets only the old locks. New
    // locks are created on every target, then the old ones are unlocked; if any unlock fails, all
    // old entries are kept and the failure is only logged, otherwise the old VXS entries are
    // removed while NSM entries remain.
    private void handleUpdateTimeRange(
            BookmarkInfo bookmarkInfo,
            boolean timeRangeRequiresUpdate,
            List<DataStorageBookmarkInfo> newDataStorageBookmarks) {

        List<DataStorageBookmarkInfo> origDataStorageBookmarkInfos
                = new ArrayList<>(bookmarkInfo.getDataStorageBookmarks());
        createLockedBookmarkOnRecorders(bookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);

        // Now we have to remove the original locks.
        BookmarkLockDeleteResult bookmarkLockDeleteResult = deleteLocksOnAllRecorders(
                bookmarkInfo,
                origDataStorageBookmarkInfos,
                timeRangeRequiresUpdate);

        if (!bookmarkLockDeleteResult.isSuccess()) {
            // Update was successful on Recorder, but we could not remove the old lock.
            LOG.error("Bookmark.Lock Time Range Update : Failed to UNLOCK original recorded media " +
                            "associated with Bookmark.Lock ID [{}].  The following DataStorages failed to unlock the " +
                            "recorded media {}",
                    bookmarkInfo.getId(), bookmarkLockDeleteResult.getFailedDataStorageInfos());
        } else {
            // Remove the old VXS DataStorageBookmark(s)
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                for (DataStorageBookmarkInfo oldDataStorageBookmarkInfo
                        : bookmarkLockDeleteResult.getDataStorageBookmarkInfosToRemove()) {
                    if (oldDataStorageBookmarkInfo.getDataStorage().getType() == DataStorageTypeEnum.VXS) {
                        datastore.remove(oldDataStorageBookmarkInfo);
                        bookmarkInfo.removeDataStorageBookmarks(oldDataStorageBookmarkInfo);
                    }
                }
                tx.commit();
            }
        }
    }

    // Matches by data storage ID rather than object identity, so a storage loaded in a different
    // read block still counts as holding the lock.
    private boolean lockOnDataStorageDoesNotExist(BookmarkInfo bookmarkInfo, DataStorageInfo targetDataStorageInfo) {
        for (DataStorageBookmarkInfo existingLockOnRecorder : bookmarkInfo.getDataStorageBookmarks()) {
            DataStorageInfo recorderWithLock = existingLockOnRecorder.getDataStorage();
            if (recorderWithLock.getId().equals(targetDataStorageInfo.getId())) {
                return false;
            }
        }
        return true;
    }

    // Collects recorders confirmed under the standard and legacy IDs, keeps the commissioned,
    // undeleted devices whatever their state or type, and returns their data storage IDs;
    // recorders sharing a storage yield that ID once. get() throws when a device has no data
    // storage.
    public Set<String> getDataStoragesWithClips(DataSourceInfo dataSource) {
        // Gather all known Recorders...
        Set<String> confirmedRecorderDeviceIdSet = new HashSet<>();

        // For "upgraded" customers...
        final String dataSourceId = dataSource.getId();
        DataSourceRecordersInfo dataSourceRecordersInfo =
                dataSourceIdToRecordersInfoMap.get(dataSourceId).orElse(null);

        if (dataSourceRecordersInfo != null) {
            confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
        }

        final String legacyDataSourceIdOrNull = dataSource.getNsmLegacyId().orElse(null);
        if (legacyDataSourceIdOrNull != null) {
            dataSourceRecordersInfo =
                    dataSourceIdToRecordersInfoMap.get(legacyDataSourceIdOrNull).orElse(null);

            if (dataSourceRecordersInfo != null) {
                confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
            }
        }

        Set<String> result = new HashSet<>();

        try (Resource r = datastore.beginReadOnlyBlock()) {
            List<DeviceInfo> recorderDevices = datastore.readAll(DeviceInfo.class, new AndExpression(
                    DeviceInfo.Field.ID.isIn(confirmedRecorderDeviceIdSet),
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DELETED.isEqualTo(false)));
            recorderDevices.forEach(d -> result.add(d.getDataStorage().get().getId()));
        }
        return result;
    }

    // Finds the camera by IP and prints, per data source, a "true" row for each confirmed recorder
    // found under the standard and then the legacy ID, followed by a "false" row for every
    // always-query recorder; a recorder confirmed under both IDs appears twice.
    @Command(
            description = "Print camera recorders",
            name = "crec")
    public void printStats(ShellPrintWriter out, String cameraIp) {
        RecorderManagerSharedInfo sharedInfo = recorderManagerInfoMap.get(INFO_MAP_KEY).get();
        Set<String> recorderIdsToAlwaysQuery = sharedInfo.getRecordersThatMustAlwaysBeQueried();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            DeviceInfo camera = datastore
                    .readOne(DeviceInfo.class, DeviceInfo.Field.IP.isEqualTo(new Ip(cameraIp)))
                    .orElse(null);
            if (camera == null) {
                out.print("Cannot find device with given IP");
                return;
            }
            List<DeviceInfo> recordersToAlwaysQuery = datastore.readAll(DeviceInfo.class,
                    DeviceInfo.Field.ID.isIn(recorderIdsToAlwaysQuery));
            OutputTable table = OutputTable.builder()
                    .column("Data source ID")
                    .column("Recorder IP")
                    .columns("Recorder model")
                    .column("Confirmed")
                    .shellPrintWriter(out)
                    .build();
            for (DataSourceInfo dataSource : camera.getDataSources()) {
                String dataSourceId = dataSource.getId();
                DataSourceRecordersInfo dataSourceRecordersInfo =
                        dataSourceIdToRecordersInfoMap.get(dataSourceId).orElse(null);
                if (dataSourceRecordersInfo != null) {
                    for (String recorderDeviceId : dataSourceRecordersInfo.getRecorderDeviceIds()) {
                        datastore.getById(DeviceInfo.class, recorderDeviceId)
                                .ifPresent(rd -> table
                                        .addRow(dataSourceId, rd.getHost(), rd.getModel(), "true"));
                    }
                }
                final String legacyDataSourceIdOrNull = dataSource.getNsmLegacyId().orElse(null);
                if (legacyDataSourceIdOrNull != null) {
                    dataSourceRecordersInfo =
                            dataSourceIdToRecordersInfoMap.get(legacyDataSourceIdOrNull).orElse(null);
                    if (dataSourceRecordersInfo != null) {
                        for (String recorderDeviceId : dataSourceRecordersInfo.getRecorderDeviceIds()) {
                            datastore.getById(DeviceInfo.class, recorderDeviceId)
                                    .ifPresent(rd -> table
                                            .addRow(dataSourceId, rd.getHost(), rd.getModel(), "true"));
                        }
                    }
                }
                recordersToAlwaysQuery.forEach(
                        rd -> table.addRow(dataSourceId, rd.getHost(), rd.getModel(), "false"));
            }
            table.print();
        }
    }

    // Prints one row per tracked recorder with its type and its next sync times, converted from
    // epoch milliseconds to DateTime.
    @Command(
            name = "rs",
            description = "Print stats about the recorders managed by the system")
    public void printRecorderTaskStats(
            ShellPrintWriter shellWriter) {
        OutputTable table = OutputTable.builder()
                .shellPrintWriter(shellWriter)
                .columns("ID", "Type", "Next config sync", "Next Schedule Sync (VXS)", "Next full clips resync")
                .build();
        for (Map.Entry<String, RecorderManagerTaskData> entry : taskManager.getAllItems()) {
            RecorderManagerTaskData recorder = entry.getValue();
            table.addRow(
                    entry.getKey(),
                    recorder.getRecorderType(),
                    new DateTime(recorder.getNextConfigSyncTime()),
                    new DateTime(recorder.getNextVxsSyncScheduleTime()),
                    new DateTime(recorder.getNextFullClipsResyncTime()));
        }
        table.print();
    }

    // Sets all four next-times to now and writes the data back, so every kind of sync falls due at
    // once. For an ID the task manager does not track, getItem gives null and this method throws
    // NullPointerException.
    public void triggerRecorderResync(String recorderId) {
        RecorderManagerTaskData data = taskManager.getItem(recorderId);
        long currentTimeMillis = System.currentTimeMillis();

        data.setNextConfigSyncTime(currentTimeMillis);
        data.setNextFullClipsResyncTime(currentTimeMillis);
        data.setNextVxsSyncScheduleTime(currentTimeMillis);
        data.setNextClipsResyncTime(currentTimeMillis);

        taskManager.updateItem(recorderId, data);
    }

    // Shell command wrapping triggerRecorderResync and echoing the recorder ID.
    @Command(description = "Trigger full resync with the identified recorder")
    public void triggerFullResync(ShellPrintWriter shellPrintWriter, String recorderId) {
        triggerRecorderResync(recorderId);
        shellPrintWriter.println("Triggered resync with recorder " + recorderId);
    }

    // Sets the next config sync five seconds ahead for every tracked recorder of the given type;
    // at now = 1,000,000 ms each gets 1,005,000. Other next-times are left as they are.
    void triggerConfigSync(DataStorageTypeEnum dataStorageType) {
        LOG.debug("Triggering a config sync for type {}", dataStorageType);
        long syncTime = System.currentTimeMillis() + 5000;

        //Trigger config sync only for items in taskManager
        taskManager.getAllItems().stream()
                .filter(entry -> entry.getValue().getRecorderType().equals(dataStorageType))
                .forEach(entry -> {
                    String recorderId = entry.getKey();
                    RecorderManagerTaskData data = entry.getValue();
                    data.setNextConfigSyncTime(syncTime);

                    taskManager.updateItem(recorderId, data);
                });
    }

    // Polls every 50 ms for up to one minute until the recorder appears in the task manager, then
    // waits for its tasks; when the minute runs out it still calls waitForTasksCompletionOnKey.
    public void waitForSync(String deviceId) throws InterruptedException {
        Timer timeout = Timer.createStarted(1, TimeUnit.MINUTES);
        while (!taskManager.getAllItemKeys().contains(deviceId) && !timeout.hasExpired()) {
            SleepUtil.sleepForMillis(50);
        }
        taskManager.waitForTasksCompletionOnKey(deviceId);
    }

    // Calls stop() first, then builds a client without the pool limits and fresh utilities; no
    // executor, task manager or hooks are created and no shell commands are registered.
    public void startForTest() {
        LOG.info("RecorderManagerImpl starting");
        stop();
        jaxRsClient = new HttpClientBuilder().withSslSupport().withXmlSupport(new JacksonXmlModule()).build();
        nsmRecorderManagerUtil = new NsmRecorderManagerUtil(datastore, config, this, jaxRsClient, genaEventHandler,
                interfaceConfig, httpConfig);
        vxsRecorderManagerUtil = new VxsRecorderManagerUtil(datastore, config, this, eventManager, jaxRsClient);

        LOG.info("RecorderManagerImpl started");
    }

    // Replaces the shared entry with an empty one and builds a task manager with a one-year period
    // on whatever executorService is already set; the manager is not started and no task data is
    // seeded.
    public void initializeForTest() {
        recorderManagerInfoMap.put(INFO_MAP_KEY, new RecorderManagerSharedInfo());
        taskManager = cluster.buildPeriodicTaskManager(
                getClass().getSimpleName(),
                new PeriodicRecorderProcessor(this),
                Period.years(1),
                executorService,
                RecorderManagerTaskData.class);
    }

    // Swaps in the given NSM utility; call it after startForTest, which builds a new one.
    public void setNsmRecorderManagerUtilForTest(NsmRecorderManagerUtil nsmRecorderManagerUtil) {
        this.nsmRecorderManagerUtil = nsmRecorderManagerUtil;
    }

    // Collects the first device of each VXS storage the camera is assigned to inside a read block,
    // then asks each to refresh the device outside it; failures are logged per recorder.
    public void triggerRefreshOfDeviceOnVxs(DeviceInfo device) {
        List<DeviceInfo> vxsToRefresh = new LinkedList<>();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            for (DeviceAssignmentInfo assignment
                    : datastore.readAll(DeviceAssignmentInfo.class,
                            DeviceAssignmentInfo.Field.CAMERA.isEqualTo(device))) {
                if (assignment.getDataStorage().getType() == DataStorageTypeEnum.VXS) {
                    DeviceInfo recorderDevice = assignment.getDataStorage().getDevices().iterator().next();
                    vxsToRefresh.add(recorderDevice);
                }
            }
        }

        vxsToRefresh.forEach(recorderDevice -> {
            try {
                vxsRecorderManagerUtil.refreshDeviceOnVxs(recorderDevice, device.getId());
            } catch (Exception ex) {
                LOG.warn("Failed to update device [{}] on storage device [{}], exception [{}]",
                        device.getId(), recorderDevice, ex);
            }
        });
    }

    // Returns an empty list for an unknown recorder; otherwise asks the VXS utility, whatever the
    // storage type. getVolumes below follows the same pattern.
    public List<VolumeGroup> getVolumeGroups(String recorderDeviceId, Map<String, Object> queryParams) {
        DeviceInfo recorderDevice = datastore
                .getById(DeviceInfo.class, recorderDeviceId)
                .orElse(null);

        if (recorderDevice == null) {
            LOG.warn("Unable to get RECORDER Device ID [{}]. The Device is not present in datastore.",
                    recorderDeviceId);
            return new ArrayList<>();
        }

        return vxsRecorderManagerUtil.getVolumeGroups(recorderDevice, queryParams);
    }

    public List<Volume> getVolumes(String recorderDeviceId, Map<String, Object> queryParams) {
        DeviceInfo recorderDevice = datastore
                .getById(DeviceInfo.class, recorderDeviceId)
                .orElse(null);
        if (recorderDevice == null) {
            LOG.warn("Unable to get RECORDER Device ID [{}]. The Device is not present in datastore.",
                    recorderDeviceId);
            return new ArrayList<>();
        }

        return vxsRecorderManagerUtil.getVolumes(recorderDevice, queryParams);
    }

    // Caches the old camera ID so its later deletion does not remove it from VXS recorders, and
    // stores a DeviceReplacementInfo row, which onDeviceAdded removes when a driver-type device
    // with that old ID is added again. The remaining work runs on the pool.
    @Override
    public void onCameraReplacement(
            DeviceInfo cameraBeingReplaced,
            DeviceInfo replacementCamera,
            DeviceReplacementRequest replacementRequest,
            Map<String, String> dataSourceIdMapping) {

        deviceReplacementCache.put(cameraBeingReplaced.getId(), replacementCamera.getId());
        datastore.insert(
                DeviceReplacementInfo.builder()
                        .oldDeviceId(cameraBeingReplaced.getId())
                        .replacementDevice(replacementCamera)
                        .build());

        executorService.execute((RunnableWithCatch) () -> {
            Set<String> recorderDeviceIds = new HashSet<>();
            RecorderManagerSharedInfo sharedInfo = recorderManagerInfoMap.get(INFO_MAP_KEY).get();
            recorderDeviceIds.addAll(sharedInfo.getRecordersThatMustAlwaysBeQueried());

            // For each old-to-new data source mapping, the recorders confirmed under the old ID
            // are removed from it and merged into the new ID's entry, creating one when absent;
            // old d1 holding r1 and new d2 holding r2 leave d2 holding r1 and r2 and no d1 entry.
            // Those recorders, with the always-query ones, are the ones told of the replacement.
            dataSourceIdMapping.forEach((oldDataSourceId, newDataSourceId) ->
                    dataSourceIdToRecordersInfoMap.remove(oldDataSourceId).ifPresent(info -> {
                        recorderDeviceIds.addAll(info.getRecorderDeviceIds());
                        DataSourceRecordersInfo merged = dataSourceIdToRecordersInfoMap.get(newDataSourceId)
                                .orElse(new DataSourceRecordersInfo());
                        info.getRecorderDeviceIds().forEach(merged::addRecorderDeviceId);
                        dataSourceIdToRecordersInfoMap.put(newDataSourceId, merged);
                    }));


            LOG.info("Forwarding replacment of Device {} to affected VxS: {}", cameraBeingReplaced.getId(),
                    recorderDeviceIds);
            // Each online, commissioned, undeleted, non-system VXS recorder in the set gets its
            // own pool job for the replacement call.
            if (!recorderDeviceIds.isEmpty()) {
                List<DeviceInfo> recorders = datastore
                        .readAll(DeviceInfo.class, Query.and(
                                DeviceInfo.Field.ID.isIn(recorderDeviceIds),
                                DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                                DeviceInfo.Field.SYSTEM.doesNotExist(),
                                DeviceInfo.Field.DATA_STORAGE
                                        .join(DataStorageInfo.Field.TYPE.isEqualTo(DataStorageTypeEnum.VXS)),
                                DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                                DeviceInfo.Field.DELETED.isEqualTo(false)));
                recorders.forEach(device -> executorService.execute((RunnableWithCatch) () ->
                        vxsRecorderManagerUtil.replaceCameraIfExists(device, cameraBeingReplaced.getId(),
                                replacementCamera, replacementRequest)));
            }
        });
    }

    // Fails with NotFound for an unknown recorder. The read block is closed explicitly once the
    // storage type is known, before any recorder is contacted. NSM reports the retention read from
    // the host, cast to int; VXS returns the utility's diagnostic; other types log a warning and
    // return null.
    @Override
    public Diagnostic getDiagnostic(String recorderId) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            DeviceInfo device = SerenityPreconditions.checkIsPresent(
                    datastore.getById(DeviceInfo.class, recorderId),
                    SerenityPreconditions.NotFound);
            DataStorageTypeEnum dataStorageTypeEnum = device.getDataStorage().get().getType();
            rx.close();
            switch (dataStorageTypeEnum) {
                case NSM:
                    long retention = nsmRecorderManagerUtil.getRetention(device.getHost());
                    DiagnosticRetention ret =
                            DiagnosticRetention.builder().retention((int) retention).build();
                    LOG.debug("Retention for NSM device {} at {} is {}",
                            device.getId(), device.getIp(), retention);
                    return Diagnostic.builder()
                            .retention(ret)
                            .build();
                case VXS:
                    return vxsRecorderManagerUtil.getDiagnostic(device);
                default:
                    LOG.warn("Could not get retention for dataStorage [{}]", recorderId);
                    return null;
            }
        }
    }

    // Fails with NotFound for an unknown ID. For a VXS storage the first device is asked after the
    // read block is closed; any other type gets an empty Retentions from a default builder.
    @Override
    public Retentions getRetentionReport(String dataStorageId, Optional<String> dataSourceId) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {

            DataStorageInfo dataStorageInfo = SerenityPreconditions.checkIsPresent(
                    datastore.getById(DataStorageInfo.class, dataStorageId),
                    SerenityPreconditions.NotFound);

            if (dataStorageInfo.getType() == DataStorageTypeEnum.VXS) {
                DeviceInfo dev = dataStorageInfo.getDevices().iterator().next();

                rx.close();
                return vxsRecorderManagerUtil.getRetention(dev, dataSourceId);
            }
        }
        return Retentions.builder().build();
    }
}
