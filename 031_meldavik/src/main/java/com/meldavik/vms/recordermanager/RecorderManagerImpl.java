/*
 * Coordinates the cluster's recording storages of the NSM, VXS and DS types. Assignment, clip,
 * gap, metadata, line-count, bookmark-lock, recording, volume and configuration requests are
 * routed by storage type to the NSM or VxS helper, or to the local recorder manager when the
 * storage is this server's own. Two cluster key-value stores hold the shared state: one maps each
 * data source ID to the recorder device IDs confirmed to hold its clips, and the other holds a
 * single entry listing recorders that must always be queried. A periodic task manager keyed by
 * recorder device ID drives per-recorder work on a thread pool, and database hooks push schedule,
 * time table, device, data source and cluster changes to remote VxS storages on that pool. start
 * must run before most other calls, because it builds the HTTP client, helpers, pool, task manager
 * and hooks that they use.
 */
package com.meldavik.vms.recordermanager;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.business.api.DeviceReplacementHelper;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.business.api.PriorFieldValueHelper;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DBToolsOperator;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.recordermanager.api.RecorderManagerClip;
import com.meldavik.vms.recordermanager.local.LocalRecorderManager;
import com.meldavik.vms.recordermanager.nsm.GenaEventHandler;
import com.meldavik.vms.recordermanager.nsm.NsmRecorderManagerUtil;
import com.meldavik.vms.recordermanager.vxs.VxsRecorderManagerUtil;
import com.meldavik.vms.recordermanager.vxs.VxsRecordingsClient;
import com.meldavik.vms.scheduling.api.RecordActionEvent;
import com.meldavik.vms.scheduling.api.RecordingManager;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.config.VolumeGroupsHandler;
import com.meldavik.vms.serenity.translator.VolumeTranslator;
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
import com.meldavik.vms.serenity.types.LineCountingRequest;
import com.meldavik.vms.serenity.types.LineCounts;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.Recording;
import com.meldavik.vms.serenity.types.Retentions;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.PriorFieldValueHistory;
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
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.api.event.PacketlossEvent;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.api.event.StreamLossEvent;
import com.meldavik.vms.vxs.api.event.StreamRestoredEvent;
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
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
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
import java.util.stream.Stream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recorder manager class used to manage various tasks related to recording devices.
 */
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "cluster")
public class RecorderManagerImpl implements RecorderManager, DeviceReplacementHelper, RecordingManager {

    /**
     * Device types whose deletion or modification this manager reacts to: every driver device type
     * plus RECORDER, which the static block below adds. EnumSet.copyOf builds a separate set, so
     * that add leaves DriverManager's own set as it was.
     */
    public static final Set<DeviceTypeEnum> DEVICE_TYPES_OF_INTEREST = EnumSet.copyOf(DriverManager.DRIVER_DEVICE_TYPES);

    static {
        DEVICE_TYPES_OF_INTEREST.add(DeviceTypeEnum.RECORDER);
    }

    private static final Logger LOG = LoggerFactory.getLogger(RecorderManagerImpl.class);

    /**
     * Name of the shared store from data source ID to the recorder device IDs confirmed to hold
     * that data source's clips.
     */
    private static final String DATASOURCE_ID_TO_RECORDERS_INFO_MAP_NAME = "dataSourceIdToRecordersInfoMap";
    /**
     * Name of the shared store that holds a single RecorderManagerSharedInfo entry, kept under
     * INFO_MAP_KEY.
     */
    private static final String INFO_MAP_NAME = "recorderManagerInfoMap";
    /**
     * The only key used in recorderManagerInfoMap. Most readers call get() on the Optional without
     * a check, so the entry must exist before they run; sharedInitialization creates it when it is
     * absent.
     */
    private static final String INFO_MAP_KEY = "theKey";
    /**
     * Action name passed to cluster.selectLeader in onDataLoss, so only the node chosen for this
     * action rebuilds the shared state.
     */
    private static final String DATA_LOSS_LEADER_ACTION_NAME = "recorderManagerDataLoss";

    /**
     * Period given to buildPeriodicTaskManager in start. Each recorder's RecorderManagerTaskData
     * carries its own next-time fields, which decide what a run actually does.
     */
    private static final int BACKGROUND_TASK_INTERVAL_SECONDS = 30;

    /**
     * A cluster lock named with this prefix plus the data source ID serializes bookmark-lock
     * changes for one data source. Create, delete and update of locked bookmarks all take it.
     */
    private static final String BOOKMARK_LOCK_PREFIX = "bookmarkLock-";
    /**
     * Timeout in minutes passed to cluster.tryLock together with the bookmark lock name.
     */
    private static final int BOOKMARK_CLUSTER_LOCK_TIMEOUT_IN_MINUTES = 1;

    /**
     * Per-recorder connection pool limit for the shared JAX-RS client built in start.
     */
    private static final int MAX_CONNECTIONS_PER_RECORDER = 10;
    /**
     * The total pool limit is set to Integer.MAX_VALUE, so only the per-recorder limit bounds
     * connections.
     */
    private static final int MAX_CONNECTIONS_TOTAL = Integer.MAX_VALUE; // no limit
    /**
     * Connect and read timeouts in milliseconds, 5 000 and 10 000. Only resetPassword passes them,
     * to the static VxS password reset.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 10 * 1000;
    /**
     * Matches recorder devices whose storage is VXS and that are commissioned, ONLINE, not deleted
     * and not system devices. It does not filter on the storage's LOCAL flag. The recording
     * methods AND it with an ID filter built from the confirmed recorders of a data source.
     */
    @SuppressWarnings("unchecked")
    private final Query<DeviceInfo> queryForLocalOnlineVxsDevices = Query.and(
            DeviceInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.TYPE.isEqualTo(DataStorageTypeEnum.VXS)),
            DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
            DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
            DeviceInfo.Field.DELETED.isEqualTo(false),
            DeviceInfo.Field.SYSTEM.doesNotExist());
    /**
     * This selects non-system VXS DataStorages that have at least one commissioned, undeleted
     * device. Config changes are pushed through these storages. This server's own storage is left
     * out: its recorder reads schedules, time tables and devices from the database.
     */
    @SuppressWarnings("unchecked")
    private final Query<DataStorageInfo> queryForLocalVxs = Query.and(
            DataStorageInfo.Field.TYPE.isEqualTo(DataStorageTypeEnum.VXS),
            DataStorageInfo.Field.LOCAL.isEqualTo(false),
            DataStorageInfo.Field.DEVICES.semiJoin(Query.and(
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DELETED.isEqualTo(false))),
            DataStorageInfo.Field.SYSTEM.doesNotExist());
    /**
     * Database access. Most reads below run inside beginReadOnlyBlock, and writes run inside
     * beginReadWriteTransaction followed by commit.
     */
    private final DataStore datastore;
    private final Cluster cluster;
    private final EventManager eventManager;
    /**
     * Passed to the NSM helper in start and in startForTest.
     */
    private final GenaEventHandler genaEventHandler;
    private final InterfaceConfig interfaceConfig;
    private final HttpConfig httpConfig;
    /**
     * Shared map from data source ID to the recorders confirmed to hold its clips. It grows when
     * clips are found or recording starts, shrinks when a recorder is removed, and has its keys
     * moved on data source ID changes and camera replacement.
     */
    private final KVStore<DataSourceRecordersInfo> dataSourceIdToRecordersInfoMap;
    /**
     * Single-entry shared map whose RecorderManagerSharedInfo lists the recorders that must always
     * be queried. It changes only through ManagerSharedInfoUpdateEntryProcessor, apart from the
     * put in initializeForTest.
     */
    private final KVStore<RecorderManagerSharedInfo> recorderManagerInfoMap;
    /**
     * Loaded once in the constructor. It supplies the thread pool size and the full clips resync
     * frequency, and it is handed to both helpers.
     */
    private final RecorderManagerConfig config;
    /**
     * This server's own (local) storage is answered here, as a VxS answers its own, not over HTTPS
     * to itself: its diagnostic, VxS configuration, assignments, clips, thumbnails, gaps, locks,
     * metadata, line counts and retention report. These need none of the parts left null.
     */
    private final LocalRecorderManager localRecorderManager;
    /**
     * Turns VolumeInfo rows into API Volume objects for this server's own volumes and volume
     * groups.
     */
    private final VolumeTranslator volumeTranslator;
    /**
     * Built in start with SSL, XML support and pool limits. It is shared by both helpers and
     * resetPassword, and closed in stop.
     */
    private Client jaxRsClient;
    /**
     * Scheduled pool sized from config. It runs the periodic recorder tasks, the hook work and the
     * asynchronous device handlers, so none of that work runs on the thread that fired the event.
     */
    private ScheduledExecutorService executorService;
    /**
     * Holds one RecorderManagerTaskData per managed recorder, keyed by recorder device ID. Items
     * are added by sharedInitialization and onRecorderAdded, and removed by onRecorderDeleted.
     */
    private PeriodicTaskManager<String, RecorderManagerTaskData> taskManager;
    /**
     * Both helpers are created in start, or again in startForTest, and receive this object so they
     * can call back into it.
     */
    private NsmRecorderManagerUtil nsmRecorderManagerUtil;
    private VxsRecorderManagerUtil vxsRecorderManagerUtil;
    /**
     * These hooks are created in start because the device and SNMP hooks take this object. The
     * three hooks created below at construction need nothing more.
     */
    private SchedulesDbHook schedulesHook;
    private RecorderManagerDeviceDbHook devicesHook;
    private TimeTablesDbHook timeTablesHook = new TimeTablesDbHook();
    private DataSourcesDbHook dataSourcesDbHook = new DataSourcesDbHook();
    private ClusterInfoDbHook clusterDbHook = new ClusterInfoDbHook();
    private RecorderManagerSnmpDbHook snmpDbHook;
    /**
     * Cluster LRU cache from the ID of a camera being replaced to its replacement's ID, created in
     * start. While an ID is present, onRecorderOrCameraDeleted does not forward that device's
     * deletion to the VxS storages.
     */
    private KVStore<String> deviceReplacementCache;

    /**
     * Only stores collaborators, builds the local recorder manager, loads the config and opens the
     * two shared stores. No threads, client or hooks exist until start runs.
     */
    @Inject
    public RecorderManagerImpl(DataStore datastore, Cluster cluster, EventManager eventManager, GenaEventHandler genaEventHandler,
        InterfaceConfig interfaceConfig, HttpConfig httpConfig, ConfigStore configStore,
        AssignmentController assignmentController, ProductInformation productInfo, HardwareSupport hardwareMonitor,
        Optional<DBToolsOperator> dbToolsOperator, Recorder recorder, ResourceManager resourceManager,
        MediaDataManager mediaDataManager, RtspConfig rtspConfig, VolumeTranslator volumeTranslator) {
        this.datastore = datastore;
        this.cluster = cluster;
        this.eventManager = eventManager;
        this.genaEventHandler = genaEventHandler;
        this.interfaceConfig = interfaceConfig;
        this.httpConfig = httpConfig;
        this.localRecorderManager = new LocalRecorderManager(null, recorder, null, assignmentController, productInfo,
            datastore, resourceManager, null, mediaDataManager, null, null, null, rtspConfig, hardwareMonitor,
            dbToolsOperator, null);
        this.volumeTranslator = volumeTranslator;

        // The class name is the config key, and a RecorderManagerConfig built with builder
        // defaults is passed along with it.
        this.config = configStore
            .getConfig(RecorderManagerConfig.class.getName(), RecorderManagerConfig.builder().build(), true);


        // Both stores share a config with automatic locking on writes turned off. Changes to
        // entries go through the executeOnKey and executeOnEntries processors, or through plain
        // put and remove calls.
        KVStoreConfig kvStoreConfig = KVStoreConfig.builder().autoLockOnWrites(false).build();
        this.dataSourceIdToRecordersInfoMap = cluster
            .getKVStore(DATASOURCE_ID_TO_RECORDERS_INFO_MAP_NAME, DataSourceRecordersInfo.class, kvStoreConfig);
        this.recorderManagerInfoMap = cluster.getKVStore(INFO_MAP_NAME, RecorderManagerSharedInfo.class, kvStoreConfig);
    }

    /**
     * One run of the periodic work for a recorder, with taskInfo holding its next-time fields. It
     * checks that the recorder is still managed, then hands it to the NSM helper or to the VxS
     * helper.
     */
    void performPeriodicRecorderTask(String recorderDeviceId, RecorderManagerTaskData taskInfo) {
        DeviceInfo recorderDevice;
        // The device and its storage are loaded inside the read block, so the helpers can use
        // recorderDevice after the block has been released.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            recorderDevice = datastore.getById(DeviceInfo.class, recorderDeviceId).orElse(null);
            if (recorderDevice != null) {
                recorderDevice.getDataStorage().ifPresent(DataStorageInfo::getId); // force deref
            }
        }
        // A recorder that is gone, deleted or decommissioned is removed from the task manager,
        // from the always-query list and from every data source entry, so it gets no further runs.
        if (recorderDevice == null || recorderDevice.isDeleted() || !recorderDevice.isCommissioned()) {
            LOG.info("Recorder device ID [{}] is no longer managed. Removing recorder from task manager.", recorderDeviceId);
            onRecorderDeleted(recorderDeviceId);
            return;
        }

        // A recorder flagged ID_INCONSISTENT stays in the task manager but does no periodic work
        // until that status is cleared.
        if (recorderDevice.getStatus().contains(DeviceStatusEnum.ID_INCONSISTENT)) {
            LOG.info("Recorder {} has id_inconsistent status, skipping periodic tasks", recorderDeviceId);
            return;
        }

        if (!recorderDevice.isCommissioned()) {
            LOG.info("Recorder {} is not commissioned, skipping periodic tasks", recorderDeviceId);
            return;
        }
        // The type recorded in the task data decides the route. NSM goes to the NSM helper, while
        // VXS, DS and any other type go to the VxS helper.
        switch (taskInfo.getRecorderType()) {
            case NSM:
                nsmRecorderManagerUtil.performPeriodicNsmTask(recorderDeviceId, taskInfo, recorderDevice);
                break;
            case VXS:
            case DS:
            default:
                vxsRecorderManagerUtil.performPeriodicVxsTask(recorderDeviceId, taskInfo, recorderDevice);
                break;
        }
    }

    /**
     * Each helper drops whatever it keeps locally for the recorder. Both are called because the
     * recorder's type is not looked up here.
     */
    public void itemDeletedOrMigrated(String recorderDeviceId) {
        vxsRecorderManagerUtil.localCleanup(recorderDeviceId);
        nsmRecorderManagerUtil.localCleanup(recorderDeviceId);
    }

    /**
     * Logs a warning only; nothing is retried or removed.
     */
    void failedToSchedulePeriodicRecorderTask(String recorderDeviceId) {
        LOG.warn("failedToScheduledPeriodicRecorderTask for [{}] called unexpectedly", recorderDeviceId);
    }

    /**
     * Called on DataLoss. Re-initializes the {@link RecorderManagerSharedInfo} object; only the node selected
     * as leader for this action does the work.
     */
    void onDataLoss() {
        // Only the Leader should perform this work.
        if (cluster.selectLeader(DATA_LOSS_LEADER_ACTION_NAME)) {
            // Follow starting steps to re-initialize RecorderManagerSharedInfo
            sharedInitialization();
        }
    }

    /**
     * Order matters here. The client and pool come first, then the helpers that use them and the
     * task manager on the pool. The task manager is filled by sharedInitialization before
     * taskManager.start, and only after that are the hooks registered, which queue work onto the
     * pool and helpers.
     */
    @Activate
    public void start() {
        LOG.info("RecorderManagerImpl starting");
        // The local recorder manager is started before anything that could route a request to it.
        localRecorderManager.start();

        // The pool allows at most 10 connections per recorder, with no overall limit.
        jaxRsClient = new HttpClientBuilder().withSslSupport().withXmlSupport(new JacksonXmlModule())
            .connectionPoolLimits(MAX_CONNECTIONS_PER_RECORDER, MAX_CONNECTIONS_TOTAL).build();

        // Pool threads are named after the class, as RecorderManagerImpl-0, RecorderManagerImpl-1
        // and so on.
        ThreadFactory threadPoolFactory =
            new ThreadFactoryBuilder().setNameFormat(
                getClass().getSimpleName() + "-%d").build();
        // The pool size comes from config.getThreadPoolSize(), and the periodic tasks, hooks and
        // async handlers all share these threads.
        executorService = new ScheduledThreadPoolExecutor(config.getThreadPoolSize(), threadPoolFactory);
        nsmRecorderManagerUtil = new NsmRecorderManagerUtil(datastore, config, this, jaxRsClient, genaEventHandler,
            interfaceConfig, httpConfig);
        vxsRecorderManagerUtil = new VxsRecorderManagerUtil(datastore, config, this, eventManager,
            jaxRsClient);

        // Items are RecorderManagerTaskData keyed by recorder device ID, processed by
        // PeriodicRecorderProcessor with a 30-second period on executorService.
        taskManager = cluster.buildPeriodicTaskManager(getClass().getSimpleName(),
            new PeriodicRecorderProcessor(this), Period.seconds(BACKGROUND_TASK_INTERVAL_SECONDS), executorService,
            RecorderManagerTaskData.class);
        // Runs before taskManager.start, so every commissioned recorder is already an item when
        // the first period begins.
        sharedInitialization();
        taskManager.start();
        // The hooks are registered last, because their callbacks use executorService, the helpers
        // and the task manager.
        schedulesHook = new SchedulesDbHook();
        devicesHook = new RecorderManagerDeviceDbHook(this);
        snmpDbHook = new RecorderManagerSnmpDbHook(this);
        datastore.registerDbHook(ScheduleInfo.class, schedulesHook);
        datastore.registerDbHook(DeviceInfo.class, devicesHook);
        datastore.registerDbHook(TimeTableInfo.class, timeTablesHook);
        datastore.registerDbHook(DataSourceInfo.class, dataSourcesDbHook);
        datastore.registerDbHook(SnmpConfigInfo.class, snmpDbHook);
        datastore.registerDbHook(ClusterInfo.class, clusterDbHook);
        // Registers the @Command methods of this class, triggerFullResync, crec and rs, as shell
        // commands.
        CommandHandlerUtil.registerHandlers(this);
        // Only the current leader runs BookmarkAutoUnlockMonitorRunnable, once a day.
        cluster.scheduleLeaderTask("BookmarkAutoUnlockMonitorRunnable",
                new BookmarkAutoUnlockMonitorRunnable(datastore, this), 1, TimeUnit.DAYS);
        // Called with the arguments 10 and 120. The cache holds replaced camera IDs for
        // onRecorderOrCameraDeleted and onCameraReplacement.
        deviceReplacementCache = cluster.getLruCache("DeviceReplacementCache", String.class, 10, 120);

        LOG.info("RecorderManagerImpl started");
    }

    /**
     * Each step runs through the Suppressor chain. The hooks are unregistered first so that
     * database changes stop queuing work, then the task manager, the helpers, the client and the
     * local manager are closed.
     */
    @Deactivate
    public void stop() {
        LOG.info("RecorderManagerImpl stopping");

        // taskManager is checked for null because it is built only by start or initializeForTest.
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
            .doSuppressed(() -> localRecorderManager.stop())
            .finish();

        LOG.info("RecorderManagerImpl stopped");
    }

    /**
     * Creates the shared entry when it is missing and makes sure every commissioned, undeleted,
     * non-system recorder has a task item. start calls it, and onDataLoss calls it on the leader
     * only.
     */
    private void sharedInitialization() {
        RecorderManagerSharedInfo sharedInfo = null;
        // A new RecorderManagerSharedInfo is built only when the key is absent. When the entry
        // exists, the always-query list below is left untouched.
        if (!recorderManagerInfoMap.get(INFO_MAP_KEY).isPresent()) {
            sharedInfo = new RecorderManagerSharedInfo();
        }

        // One timestamp is used for all recorders, so every clips resync is due at the same
        // moment.
        long now = System.currentTimeMillis();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            // Recorders are read in one query; the data storage of each is read below, while the
            // block is still open.
            List<DeviceInfo> recorderDeviceInfos = datastore.readAll(DeviceInfo.class, Query.and(
                DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.RECORDER),
                DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                DeviceInfo.Field.DELETED.isEqualTo(false),
                DeviceInfo.Field.SYSTEM.doesNotExist()));
            for (DeviceInfo recorderDeviceInfo : recorderDeviceInfos) {
                // A recorder without a DataStorage is logged and gets no task item, because its
                // type would be unknown.
                if (!recorderDeviceInfo.getDataStorage().isPresent()) {
                    LOG.error("Recorder device {} has no DataStorage", recorderDeviceInfo.getId());
                    continue;
                }

                DataStorageTypeEnum dataStorageTypeEnum = recorderDeviceInfo.getDataStorage().get().getType();

                RecorderManagerTaskData taskInfo = new RecorderManagerTaskData();
                taskInfo.setRecorderType(dataStorageTypeEnum);
                taskInfo.setNextClipsResyncTime(now);
                // The first full resync is spread at random over one frequency window. For
                // example, with a frequency of 3 600 000 ms and Math.random() returning 0.25, it
                // is due 900 000 ms after now. That keeps recorders from all running full resyncs
                // together.
                taskInfo.setNextFullClipsResyncTime(now
                    + (long) (config.getFullResyncFrequencyMs() * Math.random()));
                // addItemIfAbsent leaves existing items alone, so a rerun after data loss does not
                // reset a recorder's schedule.
                taskManager.addItemIfAbsent(recorderDeviceInfo.getId(), taskInfo);

                // Recorders that are not NSM members are kept in the list of recorders that
                // must always be queried
                if (sharedInfo != null && !recorderDeviceInfo.getStatus().contains(DeviceStatusEnum.NSM_MEMBER)) {
                    // A recorder that is not an NSM member has no per-data-source record yet, so
                    // it is added to the list that every clip lookup queries.
                    sharedInfo.addRecorderThatMustAlwaysBeQueried(recorderDeviceInfo.getId());
                }
            }
        }

        if (sharedInfo != null) {
            // putIfAbsent keeps an entry another node stored in the meantime, so the list built
            // here is used only when it is the first.
            recorderManagerInfoMap.putIfAbsent(INFO_MAP_KEY, sharedInfo);
        }
    }

    /**
     * Tries VxS discovery first, then NSM discovery, and returns the first storage found.
     */
    @Override
    public Optional<DataStorageInfo> discoverRecorder(NewDevice newDevice) {
        try {
            // A VxS match ends the search before any NSM request is made.
            Optional<DataStorageInfo> dataStorageOpt = vxsRecorderManagerUtil.discoverRecorder(newDevice);
            if (dataStorageOpt.isPresent()) {
                return dataStorageOpt;
            }

            // The NSM helper takes a host, which is the device's hostname or else its IP turned
            // into a host, or null when neither is set.
            dataStorageOpt = nsmRecorderManagerUtil
                .discoverRecorder(
                    newDevice.getHost()
                        .orElse(newDevice.getIp().map(Ip::toHost).orElse(null)));
            if (dataStorageOpt.isPresent()) {
                return dataStorageOpt;
            }
        } catch (Exception ex) {
            // Any exception from either helper ends discovery, is logged at info level and yields
            // an empty result.
            LOG.info("Could not discover recorder via SSDP", ex);
        }

        return Optional.empty();
    }

    /**
     * Checks the storage and camera, turns a repeat assignment into an update, and otherwise
     * routes by storage type. Each rule broken returns an AssignmentResponse instead of throwing.
     */
    @Override
    public AssignmentResponse assign(String dataStorageId, String cameraDeviceId,
        Optional<ImmutableList<String>> dataSourceIds, Optional<String> driverType, Optional<String> volumeGroupId) {
        DataStorageInfo dataStorage;
        DeviceInfo cameraDevice;

        // Set when the camera already has an assignment on this storage; the call then goes to
        // updateAssignment once the read block is closed.
        boolean updateAssignmentHack = false;

        try (Resource r = datastore.beginReadOnlyBlock()) {
            // get() throws NoSuchElementException when the storage ID is unknown. The same holds
            // for the camera ID below.
            dataStorage = datastore.getById(DataStorageInfo.class, dataStorageId).get();

            // Every device of the storage must be commissioned, or the assignment is refused with
            // BAD_DEVICE.
            for (DeviceInfo dev : dataStorage.getDevices()) {
                if (!dev.isCommissioned()) {
                    return new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE,
                        "Cannot assign to a Recorder that is not commissioned");
                }
            }

            cameraDevice = datastore.getById(DeviceInfo.class, cameraDeviceId).get();
            if (cameraDevice.isAggregated()) {
                return new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE,
                    "Cannot assigned aggregated Device");
            }
            // The checks run in a fixed order, so a camera and storage that are both aggregated
            // get BAD_DEVICE, the camera's error, rather than ILLEGAL_STATE.
            if (dataStorage.isAggregated()) {
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                    "Cannot assign to aggregated DataStorage");
            }

            if (cameraDevice.getDataSources().isEmpty()) {
                return new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE,
                    "Cannot assign Device without DataSources");
            }

            if (!cameraDevice.isCommissioned()) {
                return new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE,
                    "Cannot assign Device that is not commissioned");
            }

            // If an assignment already exists, treat this as an update of that assignment
            List<DeviceAssignmentInfo> assignments = datastore.readAll(DeviceAssignmentInfo.class,
                new AndExpression(
                    DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage),
                    DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraDevice)));
            // Only the first matching assignment is used for the merge.
            if (!assignments.isEmpty()) {
                // merge the requested data sources with the already assigned ones
                if (dataSourceIds.isPresent()) {
                    // The requested IDs come first, followed by every data source already
                    // assigned, with no de-duplication. For example, requested [a] with [a, b]
                    // already assigned gives [a, a, b].
                    ImmutableList.Builder<String> builder = ImmutableList.builder();
                    builder.addAll(dataSourceIds.get());
                    assignments.get(0).getDataSourceAssignments().forEach(dsa -> builder.add(dsa.getDataSource().getId()));
                    dataSourceIds = Optional.of(builder.build());
                }

                updateAssignmentHack = true;
            }
        }

        // updateAssignment performs its own reads and routing. When no IDs were requested,
        // dataSourceIds stays empty and the existing selection is kept.
        if (updateAssignmentHack) {
            // OptionallySet records whether a volume group was given at all, so an absent group is
            // passed on as unset rather than as null.
            return updateAssignment(dataStorageId, cameraDeviceId, dataSourceIds, OptionallySet.of(volumeGroupId.orElse(null), volumeGroupId.isPresent()));
        }

        switch (dataStorage.getType()) {
            case NSM:
                // NSM assigns either the requested data sources, read by ID, or every data source
                // of the camera.
                Collection<DataSourceInfo> dataSources = dataSourceIds.isPresent()
                    ? datastore.readAll(DataSourceInfo.class, DataSourceInfo.Field.ID.isIn(dataSourceIds.get()))
                    : cameraDevice.getDataSources();
                return nsmRecorderManagerUtil.assign(dataStorage, cameraDevice, dataSources);
            case VXS:
                // This server's own storage is assigned by its own recorder, as a VxS assigns to
                // its own; it refuses a device already assigned.
                return dataStorage.isLocal()
                    ? localRecorderManager.assign(dataStorageId, cameraDeviceId, dataSourceIds, driverType, volumeGroupId)
                    : vxsRecorderManagerUtil.assign(dataStorage, cameraDevice, driverType, volumeGroupId);
            // DS storages are never assigned here; the response tells the caller to assign
            // manually.
            case DS:
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                    "Cameras must be manually assigned to DS");
            default:
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                    "Unknown data storage type");
        }
    }

    /**
     * Finds the one assignment of the camera on the storage and routes its removal by storage
     * type. A missing assignment gives DEVICE_NOT_ASSIGNED.
     */
    @Override
    public AssignmentResponse unassign(String dataStorageId, String cameraDeviceId) {
        DataStorageInfo dataStorage;
        DeviceInfo cameraDevice;
        DeviceAssignmentInfo assignment;

        try (Resource r = datastore.beginReadOnlyBlock()) {
            dataStorage = datastore.getById(DataStorageInfo.class, dataStorageId).get();
            cameraDevice = datastore.getById(DeviceInfo.class, cameraDeviceId).get();

            List<DeviceAssignmentInfo> assignments = datastore.readAll(DeviceAssignmentInfo.class, new AndExpression(
                DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage),
                DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraDevice)));
            if (assignments.isEmpty()) {
                String errorMessage = String.format("Camera %s is not assigned to recorder %s", cameraDevice.getId(),
                    dataStorage.getId());
                LOG.warn(errorMessage);
                return new AssignmentResponse(AssignmentResponseCode.DEVICE_NOT_ASSIGNED, errorMessage);
            }

            // Only the first assignment found is removed.
            assignment = assignments.get(0);

            // These loops load the assignment's data sources and the camera's data sources while
            // the read block is open, because the helpers use them after it closes.
            for (DataSourceAssignmentInfo i : assignment.getDataSourceAssignments()) { // force deref
                i.getDataSource().getId();
            }

            for (DataSourceInfo i : cameraDevice.getDataSources()) { // force deref
                i.getId();
            }
        }

        switch (dataStorage.getType()) {
            case NSM:
                return nsmRecorderManagerUtil.unassign(dataStorage, cameraDevice, assignment);
            case VXS:
                // This server's own storage is unassigned by its own recorder using the IDs; a
                // remote VxS gets the storage, camera and assignment through the helper's unssign.
                return dataStorage.isLocal() ? localRecorderManager.unassign(dataStorageId, cameraDeviceId)
                    : vxsRecorderManagerUtil.unssign(dataStorage, cameraDevice, assignment);
            case DS:
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                    "Cameras must be manually unassigned from DS");
            default:
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                    "Unknown data storage type");
        }
    }

    /**
     * Changes the data sources or volume group of an existing assignment, routed by storage type.
     * A missing assignment gives DEVICE_NOT_ASSIGNED.
     */
    @Override
    public AssignmentResponse updateAssignment(String dataStorageId, String cameraDeviceId,
        Optional<ImmutableList<String>> dataSourceIds, OptionallySet<String> volumeGroupId) {
        DataStorageInfo dataStorage;
        DeviceInfo cameraDevice;
        DeviceAssignmentInfo assignment;

        // The assignment and its related objects are read and loaded here; the routing below then
        // runs outside the block.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            dataStorage = datastore.getById(DataStorageInfo.class, dataStorageId).get();
            cameraDevice = datastore.getById(DeviceInfo.class, cameraDeviceId).get();

            List<DeviceAssignmentInfo> assignments = datastore.readAll(DeviceAssignmentInfo.class, new AndExpression(
                    DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(dataStorage),
                    DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraDevice)));
            if (assignments.isEmpty()) {
                String errorMessage = String.format("Camera %s not assigned to recorder %s", cameraDevice.getId(),
                    dataStorage.getId());
                LOG.warn(errorMessage);
                return new AssignmentResponse(AssignmentResponseCode.DEVICE_NOT_ASSIGNED, errorMessage);
            }
            assignment = assignments.get(0);

            for (DataSourceAssignmentInfo i : assignment.getDataSourceAssignments()) { // force deref
                i.getDataSource().getId();
            }

            for (DataSourceInfo i : cameraDevice.getDataSources()) { // force deref
                i.getId();
            }
        }

        switch (dataStorage.getType()) {
            case NSM:
                // Unlike assign, NSM falls back to the data sources already in the assignment, not
                // to every data source of the camera.
                List<DataSourceInfo> dataSources = dataSourceIds.isPresent()
                    ? datastore.readAll(DataSourceInfo.class, DataSourceInfo.Field.ID.isIn(dataSourceIds.get()))
                    : assignment.getDataSourceAssignments().stream()
                        .map(DataSourceAssignmentInfo::getDataSource)
                        .collect(Collectors.toList());
                return nsmRecorderManagerUtil.updateAssignment(dataStorage, cameraDevice, dataSources, assignment);
            // A remote VxS receives only the volume group, so the data source IDs are not sent to
            // it.
            case VXS:
                return dataStorage.isLocal()
                    ? localRecorderManager.updateAssignment(dataStorageId, cameraDeviceId, dataSourceIds, volumeGroupId)
                    : vxsRecorderManagerUtil.updateAssignment(dataStorage, cameraDevice, volumeGroupId);
            case DS:
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                    "Cameras must be manually assigned to DS");
            default:
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                    "Unknown data storage type");
        }
    }

    /**
     * Locks the bookmark's media on every storage that has clips in its time range, then stores
     * the bookmark and one DataStorageBookmarkInfo per locked storage.
     */
    @Override
    public void createLockedBookmark(BookmarkInfo bookmarkInfo) {
        String dataSourceId = bookmarkInfo.getDataSource().getId();
        List<DataStorageBookmarkInfo> newDataStorageBookmarks = new ArrayList<>();

        // The per-data-source cluster lock keeps this from interleaving with other lock changes to
        // bookmarks of the same data source.
        try (Resource lock = cluster.tryLock(BOOKMARK_LOCK_PREFIX + dataSourceId, BOOKMARK_CLUSTER_LOCK_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES)) {
            // With false, storages that already hold the lock are skipped, and a new bookmark
            // holds none, so every storage with clips is tried.
            boolean timeRangeRequiresUpdate = false; // not required since creating lock
            // Throws when no storage has clips or when every storage fails, so nothing is inserted
            // in those cases.
            bookmarkInfo = createLockedBookmarkOnRecorders(bookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);

            // The bookmark and its per-storage rows are written in one transaction, so they are
            // committed together.
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                datastore.insert(bookmarkInfo);
                newDataStorageBookmarks.forEach(dsb -> datastore.insert(dsb));
                tx.commit();
            }
        }
    }

    /**
     * Unlocks the bookmark's media on every storage that holds it. The bookmark is removed only if
     * every storage unlocks; otherwise only the rows of the storages that did unlock are removed,
     * and the call fails.
     */
    @Override
    public void deleteLockedBookmark(BookmarkInfo bookmarkInfo) {
        // Only a bookmark whose lock flag is true may be deleted here; a false flag gives
        // IllegalArgumentException.
        Preconditions.checkArgument(bookmarkInfo.isLock());
        String dataSourceId = bookmarkInfo.getDataSource().getId();
        String bookmarkId = bookmarkInfo.getId();

        try (Resource lock = cluster.tryLock(BOOKMARK_LOCK_PREFIX + dataSourceId, BOOKMARK_CLUSTER_LOCK_TIMEOUT_IN_MINUTES,
            TimeUnit.MINUTES)) {
            LOG.info("Attempting to UNLOCK recorded media associated with Bookmark ID [{}] on ALL Recorders", bookmarkId);

            // False asks for a full unlock; the NSM and local branches act on this value.
            boolean timeRangeRequiresUpdate = false;
            BookmarkLockDeleteResult bookmarkLockDeleteResult =
                deleteLockOnAllRecorders(bookmarkInfo, timeRangeRequiresUpdate);
            // isSuccess is true only when no storage failed, whether from an offline recorder or a
            // failed helper call.
            if (bookmarkLockDeleteResult.isSuccess()) {
                // no errors, delete bookmarkInfo: read in the transaction, so its storage rows go
                // with it (a bulk delete of the bookmark alone leaves them holding it)
                try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                    datastore.getById(BookmarkInfo.class, bookmarkInfo.getId()).ifPresent(datastore::remove);
                    tx.commit();
                }
            } else {
                // Some failures occurred
                // Update datastore reflecting what was unlocked, delete if needed
                try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                    // Rows for storages that did unlock are removed from the database and from the
                    // in-memory bookmark, so a later delete only retries the rest.
                    for (DataStorageBookmarkInfo dataStorageBookmarkInfoToRemove :
                        bookmarkLockDeleteResult.getDataStorageBookmarkInfosToRemove()) {
                        datastore.remove(dataStorageBookmarkInfoToRemove);
                        bookmarkInfo.removeDataStorageBookmarks(dataStorageBookmarkInfoToRemove);
                    }
                    tx.commit();
                }

                String message = String.format("Failed to DELETE Bookmark ID [%s].  The following DataStorages %s "
                        + "failed to unlock the recorded media", bookmarkId,
                    bookmarkLockDeleteResult.getFailedDataStorageInfos());
                // Ends the call with a gateway timeout error that names the storages still locked;
                // the bookmark stays stored.
                SerenityPreconditions.GatewayTimeout.doThrow(message);
            }
        }
    }

    /**
     * Applies the optional lock flag and time fields, makes the recorders match, then writes the
     * fields and any new per-storage rows onto the latest stored bookmark.
     */
    @Override
    public void updateLockedBookmark(BookmarkInfo bookmarkInfo, Optional<Boolean> locked,
        Optional<DateTime> startTime, Optional<DateTime> endTime) {
        String dataSourceId = bookmarkInfo.getDataSource().getId();
        // The bookmark is read again with its storage rows, and their storages and parent are
        // loaded, so the recorder calls below need no further reads.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            bookmarkInfo = datastore.readOne(BookmarkInfo.class, bookmarkInfo.identity()).get(); // requery to avoid queries later
            bookmarkInfo.getDataStorageBookmarks().forEach(dsb -> dsb.getDataStorage().getId()); // force deref
            bookmarkInfo.getDataStorageBookmarks().forEach(dsb -> dsb.getParent().getId()); // force deref
        }

        // Boolean.TRUE.equals treats a null flag as not locked.
        boolean wasLocked = Boolean.TRUE.equals(bookmarkInfo.isLock());
        // update the bookmarkInfo with the Optional values
        if (locked.isPresent()) {
            // Changes are applied only to this in-memory copy; the database is written at the end.
            bookmarkInfo.setLock(locked.get());
        }

        if (startTime.isPresent()) {
            bookmarkInfo.setStartTime(startTime.get());
        }

        if (endTime.isPresent()) {
            bookmarkInfo.setEndTime(endTime.get());
        }

        // Filled by the create paths with rows for storages newly locked, and inserted in the
        // final transaction.
        List<DataStorageBookmarkInfo> newDataStorageBookmarks = new ArrayList<>();
        try (Resource lock = cluster.tryLock(BOOKMARK_LOCK_PREFIX + dataSourceId, BOOKMARK_CLUSTER_LOCK_TIMEOUT_IN_MINUTES,
            TimeUnit.MINUTES)) {
            // True when either bound was given, even if the value is unchanged.
            boolean timeRangeRequiresUpdate = startTime.isPresent()
                || endTime.isPresent();

            // Keeping an already locked bookmark locked over a new time range goes through
            // handleUpdateTimeRange; any other explicit change to the lock flag goes through
            // handleUpdateLock.
            if (locked.isPresent() && locked.get() && wasLocked && timeRangeRequiresUpdate) {
                // Example: locked=true, previously locked, with a new end time, locks the new
                // range and then frees the old one.
                handleUpdateTimeRange(bookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);
            } else if (locked.isPresent()) {
                // locked has been updated to true or false
                handleUpdateLock(bookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);
            } else {
                // the lock enabled field has not been modified
                Boolean lockEnabled = bookmarkInfo.isLock();
                // The flag must be set on the stored bookmark when the request does not change it.
                Preconditions.checkNotNull(lockEnabled);

                // Changing the time of an unlocked bookmark is refused with a bad request, because
                // there is no lock to move.
                if (!lockEnabled && timeRangeRequiresUpdate) {
                    String message = String.format("Failed to update time range for Bookmark ID [%s].  The Bookmark.Lock.enabled "
                            + "field must be set to [true].", bookmarkInfo.getId());
                    SerenityPreconditions.BadRequest.doThrow(message);
                }

                // With no time change, nothing is sent to the recorders and only the final write
                // runs.
                if (lockEnabled && timeRangeRequiresUpdate) {
                    /*
                     * The lock is already set to true, and the time range has been modified.
                     * Proceed with a time range update.
                     */
                    handleUpdateTimeRange(bookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);
                }
            }

            // The latest stored version receives only the lock and time fields, so other fields
            // changed in the meantime are kept.
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                // re-read the bookmarkInfo (reset to latest version)
                BookmarkInfo rwBookmarkInfo =
                    datastore.readOne(BookmarkInfo.class, bookmarkInfo.identity()).get();

                // Only update the modified (Optional) fields on the latest version of bookmark
                rwBookmarkInfo.setLock(bookmarkInfo.isLock());
                rwBookmarkInfo.setStartTime(bookmarkInfo.getStartTime());
                rwBookmarkInfo.setEndTime(bookmarkInfo.getEndTime());

                // Add all new-DataStorageBookmarks that will replace the old DataStorageBookmarks
                newDataStorageBookmarks.forEach(dsb -> datastore.insert(dsb));
                // Rows removed by the handlers were committed in their own transactions, so only
                // the inserts happen here.
                tx.commit();
            }
        }
    }

    /**
     * Returns the metadata pair with the latest time from the confirmed remote VxS recorders and
     * from this server's own recorder, or empty when neither has any.
     */
    @Override
    public Optional<Pair<String, DateTime>> getMetadata(DataSourceInfo dataSource,
        DateTime time) {
        // Stays 0 when debug logging is off; the elapsed time is logged only under debug.
        long executionStartTime = 0;
        if (LOG.isDebugEnabled()) {
            executionStartTime = System.currentTimeMillis();
        }

        String dataSourceId = dataSource.getId();
        // Only recorders confirmed for the standard data source ID are used; the always-query list
        // and the legacy ID are not consulted.
        DataSourceRecordersInfo dataSourceRecordersInfo = dataSourceIdToRecordersInfoMap.get(dataSourceId).orElse(null);
        Set<String> confirmedRecorderDeviceIdSet = new HashSet<>();
        if (dataSourceRecordersInfo != null) {
            confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
            LOG.debug("Added all CONFIRMED RECORDER Device IDs {} associated with STANDARD DataSource ID [{}]",
                confirmedRecorderDeviceIdSet, dataSourceId);
        }

        List<DeviceInfo> recorderDevices;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            Operation<DataStorageInfo> vxsFilter = DataStorageInfo.Field.TYPE.isEqualTo(
                DataStorageTypeEnum.VXS);
            // Confirmed recorders must be online, commissioned, undeleted and on a VXS storage,
            // and each is asked in getMostCurrentMetadata.
            recorderDevices = datastore.readAll(DeviceInfo.class,
                new AndExpression(
                    DeviceInfo.Field.ID.isIn(confirmedRecorderDeviceIdSet),
                    DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DATA_STORAGE.join(vxsFilter),
                    DeviceInfo.Field.DELETED.isEqualTo(false)));
            // Loads each device's storage while the block is open.
            recorderDevices.forEach(rd -> rd.getDataStorage().map(DataStorageInfo::getId)); // force deref
        }

        // This server's own recorder holds its own cameras' metadata; the most current is taken.
        return Stream.of(getMostCurrentMetadata(dataSource, time, executionStartTime, dataSourceId, recorderDevices),
            localRecorderManager.getMetadata(dataSource, time)).flatMap(Optional::stream).max(Comparator.comparing(Pair::getRight));
    }

    /**
     * Asks each recorder in turn and keeps the pair with the latest time. The first result is
     * taken even when null, and a later non-null result then replaces it. Example: results at
     * 10:00, 10:05 and null give the 10:05 pair.
     */
    private Optional<Pair<String, DateTime>> getMostCurrentMetadata(DataSourceInfo dataSource, DateTime time,
        long executionStartTime, String dataSourceId, List<DeviceInfo> recorderDevices) {
        Pair<String, DateTime> vxsMetadata = null;
        Pair<String, DateTime> bestMetadata = null;
        String recorderId = null;
        for (DeviceInfo recorderDevice : recorderDevices) {
            LOG.debug("Fetching metadata from device {}", recorderDevice);
            vxsMetadata = vxsRecorderManagerUtil.getMetadata(dataSource, recorderDevice, time);
            // While nothing is kept yet, the current result is taken as is, so a null first result
            // does not block later ones.
            if (bestMetadata == null) {
                bestMetadata = vxsMetadata;
                recorderId = recorderDevice.getId();
            } else if (vxsMetadata != null && bestMetadata.getRight()
                .isBefore(vxsMetadata.getRight())) {
                bestMetadata = vxsMetadata;
                recorderId = recorderDevice.getId();
            }
        }

        if (LOG.isDebugEnabled()) {
            long executionTime = System.currentTimeMillis() - executionStartTime;
            LOG.debug("Recorder with metadata for data source [{}] at [{}] is [{}], elapsed time in milliseconds [{}]",
                dataSourceId, time, recorderId, executionTime);
        }
        // Null when no recorders were given or all returned null.
        return Optional.ofNullable(bestMetadata);
    }

    /**
     * Gathers clips from the remote recorders and from this server's own recorder, sorts them
     * together and cuts the list to the limit.
     */
    @Override
    public List<Clip> getClips(DataSourceInfo dataSource,
        Range<DateTime> timeRange, Optional<RecordType> recordType, ClipSortAttributeEnum sortAttribute,
        boolean sortAscending, Optional<Integer> limit, boolean isExport) {
        // The history carries the data source's earlier names, so recorders can match clips stored
        // under an old name.
        PriorFieldValueHistory<String> dataSourceNameHistory = PriorFieldValueHelper.makePriorNameHistory(dataSource);
        // Each remote recorder answers separately; the VxS helper receives the limit, the NSM
        // helper does not.
        List<RecorderManagerClip> recorderManagerClipList = getClips(timeRange, dataSource, dataSourceNameHistory, recordType, limit, isExport);

        // The per-recorder groups are flattened into one list for sorting.
        List<Clip> clips = new ArrayList<>();
        for (RecorderManagerClip recorderManagerClip : recorderManagerClipList) {
            clips.addAll(recorderManagerClip.getClips());
        }
        // This server's own recorder is always asked too, as the recorders that must always be.
        clips.addAll(localRecorderManager.getClips(dataSource, timeRange, recordType, sortAttribute, sortAscending, limit,
            isExport));

        // Sorting happens after merging, so the order and the cut apply to all sources together.
        RecorderManagerUtil.sortClips(clips, sortAttribute, sortAscending);
        // Example: limit 50 with 30 remote and 40 local clips sorts 70 clips and keeps the first
        // 50.
        if (limit.isPresent() && clips.size() > limit.get()) {
            clips = clips.subList(0, limit.get());
        }
        return clips;
    }

    /**
     * Picks the recorders to ask, namely the always-query list plus the confirmed recorders for
     * the standard and legacy IDs, asks each online one by type, and records newly found recorders
     * as confirmed for the data source.
     */
    private List<RecorderManagerClip> getClips(Range<DateTime> timeRange, DataSourceInfo dataSource,
        PriorFieldValueHistory<String> dataSourceNameHistory, Optional<RecordType> recordType, Optional<Integer> limit, boolean isExport) {
        long executionStartTime = 0;
        if (LOG.isDebugEnabled()) {
            executionStartTime = System.currentTimeMillis();
        }

        String dataSourceId = dataSource.getId();
        List<String> recorderDeviceIdsToQuery = new ArrayList<>();

        // 1. query ALL recorders that must always be queried
        RecorderManagerSharedInfo sharedInfo = recorderManagerInfoMap.get(INFO_MAP_KEY).get();
        // get() on the shared entry requires that sharedInitialization or initializeForTest has
        // stored it.
        recorderDeviceIdsToQuery.addAll(sharedInfo.getRecordersThatMustAlwaysBeQueried());
        LOG.debug("Added all UNCONFIRMED RECORDER Device IDs {}", recorderDeviceIdsToQuery);

        // 2. query all Recorders that are known or suspected (based on CLIP Recorder History)
        Set<String> confirmedRecorderDeviceIdSet = getConfirmedRecordersToQueryForDataSource(dataSource.getId(),
            dataSource.getNsmLegacyId());
        // The list may name a recorder twice; the ID filter below reads each device once.
        recorderDeviceIdsToQuery.addAll(confirmedRecorderDeviceIdSet);

        // One RecorderManagerClip per recorder that returned clips, carrying its storage.
        List<RecorderManagerClip> recorderManagerClipList = new ArrayList<>();
        List<String> recorderDeviceIdsFoundToHaveClips = new ArrayList<>();

        List<DeviceInfo> recorderDevices;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            // Only online, commissioned, undeleted devices are asked; offline recorders are left
            // out of this lookup.
            recorderDevices = datastore.readAll(DeviceInfo.class,
                new AndExpression(
                    DeviceInfo.Field.ID.isIn(recorderDeviceIdsToQuery),
                    DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DELETED.isEqualTo(false)));
            // Loads each storage before the block is released, because the loop reads it outside.
            recorderDevices.forEach(rd -> rd.getDataStorage().map(DataStorageInfo::getId)); // force deref of datastorage
        }

        LOG.trace("All devices to query {}", recorderDevices);
        for (DeviceInfo recorderDevice : recorderDevices) {
            LOG.debug("Fetching clips from device {}", recorderDevice);
            DataStorageInfo dataStorageInfo = recorderDevice.getDataStorage().get();
            DataStorageTypeEnum dataStorageTypeEnum = dataStorageInfo.getType();

            List<Clip> recorderClips;
            // NSM and VXS recorders are asked through their helpers; DS and other types add
            // nothing.
            switch (dataStorageTypeEnum) {
                case NSM:
                    recorderClips = nsmRecorderManagerUtil.getClips(dataSource, dataSourceNameHistory, recorderDevice, timeRange,
                        recordType);
                    break;
                case VXS:
                    recorderClips = vxsRecorderManagerUtil.getClips(dataSource, dataSourceNameHistory, recorderDevice, timeRange,
                        recordType, limit, false, isExport);
                    break;
                case DS:
                default:
                    recorderClips = Collections.emptyList();
                    break;
            }
            // A recorder counts as having clips only when its list is not empty, and only those
            // are recorded as confirmed.
            if (!recorderClips.isEmpty()) {
                recorderDeviceIdsFoundToHaveClips.add(recorderDevice.getId());
                recorderManagerClipList.add(new RecorderManagerClip(dataStorageInfo, recorderClips));
            }
        }

        // Writes only recorders not already confirmed, so repeat lookups make no further
        // shared-store writes.
        addClipRecorderDeviceIdsToConfirmedRecordersIfNeeded(confirmedRecorderDeviceIdSet, dataSource.getId(),
            recorderDeviceIdsFoundToHaveClips);
        if (LOG.isDebugEnabled()) {
            long executionTime = System.currentTimeMillis() - executionStartTime;
            LOG.debug("Recorders with clips for data source [{}] in time range [{}] are [{}], elapsed time in milliseconds "
                + "[{}]", dataSourceId, timeRange, recorderDeviceIdsFoundToHaveClips, executionTime);
        }
        return recorderManagerClipList;
    }

    /**
     * Returns the always-query recorders together with the confirmed recorders of the data source,
     * used by getGaps when no storage is named.
     */
    private Set<String> getAllRecordersToQueryForDataSource(DataSourceInfo dataSource) {
        Set<String> recorderDeviceIdsToQuery = new HashSet<>();
        // 1. query ALL recorders that must always be queried
        RecorderManagerSharedInfo sharedInfo = recorderManagerInfoMap.get(INFO_MAP_KEY).get();
        recorderDeviceIdsToQuery.addAll(sharedInfo.getRecordersThatMustAlwaysBeQueried());
        LOG.debug("Added all UNCONFIRMED RECORDER Device IDs {}", recorderDeviceIdsToQuery);

        // 2. query all Recorders that are known or suspected (based on CLIP Recorder History)
        Set<String> confirmedRecorderDeviceIdSet = getConfirmedRecordersToQueryForDataSource(dataSource.getId(),
            dataSource.getNsmLegacyId());
        recorderDeviceIdsToQuery.addAll(confirmedRecorderDeviceIdSet);
        return recorderDeviceIdsToQuery;
    }

    /**
     * Unions the recorders confirmed under the standard ID with those confirmed under the NSM
     * legacy ID. Example: standard {R1} and legacy {R2, R3} give {R1, R2, R3}.
     */
    private Set<String> getConfirmedRecordersToQueryForDataSource(String dataSourceId,
        Optional<String> nsmLegacyIdOpt) {
        Set<String> confirmedRecorderDeviceIdSet = new HashSet<>();
        // A data source with no entry yet contributes nothing.
        DataSourceRecordersInfo dataSourceRecordersInfo = dataSourceIdToRecordersInfoMap.get(dataSourceId).orElse(null);
        if (dataSourceRecordersInfo != null) {
            confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
            LOG.debug("Added all CONFIRMED RECORDER Device IDs {} associated with STANDARD DataSource ID [{}]",
                confirmedRecorderDeviceIdSet, dataSourceId);
        }

        String legacyDataSourceIdOrNull = nsmLegacyIdOpt.orElse(null);
        // The legacy ID is consulted only when present, and each match adds to the same set.
        if (legacyDataSourceIdOrNull != null) {
            dataSourceRecordersInfo = dataSourceIdToRecordersInfoMap.get(legacyDataSourceIdOrNull).orElse(null);
            if (dataSourceRecordersInfo != null) {
                confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
                LOG.debug("Added all CONFIRMED RECORDER Device IDs {} associated with LEGACY DataSource ID [{}]",
                    confirmedRecorderDeviceIdSet, legacyDataSourceIdOrNull);
            }
        }
        return confirmedRecorderDeviceIdSet;
    }

    /**
     * Adds each recorder that returned clips to the data source's entry, one processor run per
     * recorder not yet confirmed. Example: confirmed {R1}, possibly through the legacy ID, with
     * clips on R1 and R2, adds only R2 under the standard ID.
     */
    private void addClipRecorderDeviceIdsToConfirmedRecordersIfNeeded(Set<String> currentConfirmedRecorderDeviceIdSet,
        String dataSourceId, List<String> recorderDeviceIdsFoundToHaveClips) {
        LOG.debug("Attempting to add Clip Recorder Device IDs to CONFIRMED RECORDER Device IDs");
        for (String clipRecorderDeviceId : recorderDeviceIdsFoundToHaveClips) {
            //  Check if the clipRecorderDeviceId is already in the currentConfirmedRecorderDeviceIdSet or not
            LOG.debug("Checking if Clip Recorder Device ID [{}] is already in the CONFIRMED RECORDER Device IDs [{}] "
                    + "associated with DataSource ID [{}]", clipRecorderDeviceId,
                currentConfirmedRecorderDeviceIdSet, dataSourceId);
            if (!currentConfirmedRecorderDeviceIdSet.contains(clipRecorderDeviceId)) {
                // add the clipRecorderDeviceId to the DataSourceRecordersInfo.recorderDeviceIds field
                LOG.debug("Adding the Clip Recorder Device ID [{}] in the CONFIRMED RECORDER Device IDs associated with"
                        + " DataSource ID [{}].", clipRecorderDeviceId, dataSourceId);
                // True makes the processor add the recorder; the same class with false removes it.
                boolean addRecorderDeviceId = true;
                RecordersInfoUpdateEntryProcessor updateProcessor =
                    new RecordersInfoUpdateEntryProcessor(clipRecorderDeviceId, addRecorderDeviceId);
                // The update runs as an entry processor on the one key instead of a read followed
                // by a put.
                dataSourceIdToRecordersInfoMap.executeOnKey(dataSourceId, updateProcessor);
            } else {
                LOG.debug("Clip Recorder Device ID [{}] is already in the CONFIRMED RECORDER Device IDs [{}] associated"
                        + " with DataSource ID [{}]", clipRecorderDeviceId,
                    currentConfirmedRecorderDeviceIdSet, dataSourceId);
            }
        }
    }

    /**
     * Collects the online first devices of the VXS storages the data source is assigned to, and
     * asks the first of them for edge clips, sorted as requested.
     */
    @Override
    public List<Clip> getEdgeClips(DataSourceInfo dataSource, Range<DateTime> timeRange,
                                   ClipSortAttributeEnum sortAttribute, boolean sortAscending, Optional<Integer> limit) {
        List<DeviceInfo> recordersToQuery = new ArrayList<>();

        try (Resource r = datastore.beginReadOnlyBlock()) {
            for (DataSourceAssignmentInfo dataSourceAssignment : datastore.readAll(DataSourceAssignmentInfo.class,
                    DataSourceAssignmentInfo.Field.DATA_SOURCE.isEqualTo(dataSource))) {
                // Every assignment row of the data source is visited; only VXS storages count.
                DataStorageInfo dataStorage = dataSourceAssignment.getParent().getDataStorage();
                if (dataStorage.getType() == DataStorageTypeEnum.VXS) {
                    // The first device of the storage stands for it and is kept only when online.
                    DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                    if (recorderDevice.getState() == DeviceStateEnum.ONLINE) {
                        recordersToQuery.add(recorderDevice);
                    }
                }
            }
        }

        if (!recordersToQuery.isEmpty()) {
            // Only the first collected recorder is asked.
            DeviceInfo recorderDevice = recordersToQuery.get(0);
            try {
                List<Clip> clips = new ArrayList<>(
                        vxsRecorderManagerUtil.getEdgeClips(recorderDevice, dataSource, timeRange, limit));
                RecorderManagerUtil.sortClips(clips, sortAttribute, sortAscending);
                return clips;
            } catch (Exception ex) {
                // When that call throws, a warning is logged and the empty list below is returned.
                LOG.warn("Could not retrieve edge clips from recorder {}, trying next (if available)", recorderDevice.getHost());
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<JpegSnapshot> getClipJpegImageData(
        String dataStorageId,
        DataSourceInfo dataSource,
        String dataEncodingId,
        Range<DateTime> timeRange,
        Optional<Integer> width,
        Optional<Integer> offset) {

        // Reads the storage directly and routes by its type; an unknown ID makes get() throw.
        DataStorageInfo dataStorage = datastore.getById(DataStorageInfo.class, dataStorageId).get();

        // NSM and remote VxS receive the storage and range without the encoding ID; only this
        // server's own recorder uses dataEncodingId.
        switch (dataStorage.getType()) {
            case NSM:
                return nsmRecorderManagerUtil.getClipJpegImageData(dataStorage, dataSource, timeRange,
                    width, offset);
            case VXS:
                // This server's own storage is answered by its own recorder, not over HTTPS to itself.
                return dataStorage.isLocal()
                    ? localRecorderManager.getClipJpegImageData(dataStorageId, dataSource, dataEncodingId, timeRange, width,
                        offset)
                    : vxsRecorderManagerUtil.getClipJpegImageData(dataStorage, dataSource, timeRange, width, offset);
            // DS and other types return no images.
            case DS:
            default:
                return Collections.emptyList();
        }
    }

    /**
     * The clip is added through the storage's first device, using the VxS helper whatever the
     * storage type.
     */
    @Override
    public boolean addClip(DataStorageInfo dataStorage, String dataSourceId, Range<DateTime> timeRange) {
        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
        return vxsRecorderManagerUtil.addClip(recorderDevice, dataSourceId, timeRange);
    }

    @Override
    public PixelSearchSession newPixelSearch(String dataSourceId, NewPixelSearch newPixelSearch) {
        // Each of the four pixel search methods throws UnsupportedOperationException.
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

    /**
     * False on every call; initializing devices are not assignable through this manager.
     */
    @Override
    public boolean canAssignInitializingDevice() {
        return false;
    }

    /**
     * Looks up both devices inside one read block and asks the VxS helper to put the first into
     * the second's failover group.
     */
    public void setFailoverGroup(String vxsDeviceId, String idOfRecorderInGroupToJoin) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            // A missing first device gives NotFound, a missing second device gives INVALID_VALUE.
            DeviceInfo vxsDevice = SerenityPreconditions.checkIsPresent(datastore.getById(DeviceInfo.class, vxsDeviceId),
                    SerenityPreconditions.NotFound);
            DeviceInfo otherDevice = SerenityPreconditions.checkIsPresent(
                    datastore.getById(DeviceInfo.class, idOfRecorderInGroupToJoin),
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE));
            vxsRecorderManagerUtil.setFailoverGroup(vxsDevice, otherDevice);
        }
    }

    /**
     * Returns gaps for the named storage, or for every relevant recorder when none is named.
     */
    @Override
    public List<Gap> getGaps(Optional<DataStorageInfo> dataStorage, DataSourceInfo dataSource,
        Range<DateTime> timeRange) {

        Collection<DeviceInfo> recorderDevices;
        List<Gap> gaps = new ArrayList<>();
        // This server's own storage is answered by its own recorder, which is asked too when no
        // storage is named, as getClips asks it.
        if (dataStorage.isPresent() && dataStorage.get().isLocal()) {
            // A named local storage is answered by the local recorder alone.
            return localRecorderManager.getGaps(dataStorage, dataSource, timeRange);
        } else if (dataStorage.isPresent()) {
            // A named remote storage asks each of its devices, whatever their state.
            recorderDevices = dataStorage.get().getDevices();
        } else {
            // With no storage named, the local recorder's gaps come first and the remote gaps are
            // appended.
            gaps.addAll(localRecorderManager.getGaps(dataStorage, dataSource, timeRange));
            // The same recorders getClips would ask, narrowed below to those online, commissioned
            // and undeleted.
            Set<String> recorderDeviceIdsToQuery = getAllRecordersToQueryForDataSource(dataSource);
            try (Resource r = datastore.beginReadOnlyBlock()) {
                recorderDevices = datastore.readAll(DeviceInfo.class,
                    new AndExpression(
                        DeviceInfo.Field.ID.isIn(recorderDeviceIdsToQuery),
                        DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                        DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                        DeviceInfo.Field.DELETED.isEqualTo(false)));
                recorderDevices.forEach(rd -> rd.getDataStorage().map(DataStorageInfo::getId)); // force deref of datastorage
            }
        }

        for (DeviceInfo recorderDevice : recorderDevices) {
            List<Gap> recorderGaps = new ArrayList<>();

            // VXS goes to the VxS helper, while NSM, DS and any other type go to the NSM helper.
            switch (recorderDevice.getDataStorage().get().getType()) {
                case VXS:
                    recorderGaps = vxsRecorderManagerUtil.getGaps(dataSource, recorderDevice, timeRange);
                    break;
                case NSM:
                default:
                    recorderGaps = nsmRecorderManagerUtil.getGaps(dataSource, recorderDevice, timeRange);
                    break;
            }

            // Gaps are appended per recorder without merging or sorting.
            gaps.addAll(recorderGaps);
        }
        return gaps;
    }

    /**
     * Removes the recorder from the always-query list. The read first avoids running the entry
     * processor when it is already absent.
     */
    public void recorderMustNotAlwaysBeQueried(String recorderDeviceId) {
        if (!recorderManagerInfoMap.get(INFO_MAP_KEY).get().getRecordersThatMustAlwaysBeQueried()
            .contains(recorderDeviceId)) {
            return;
        }

        // False makes the processor remove the ID from the list.
        boolean addRecorderDeviceId = false;
        ManagerSharedInfoUpdateEntryProcessor updateProcessor = new ManagerSharedInfoUpdateEntryProcessor(
            recorderDeviceId, addRecorderDeviceId);
        recorderManagerInfoMap.executeOnKey(INFO_MAP_KEY, updateProcessor);

        LOG.debug("Marked recorder {} as NOT always-to-query", recorderDeviceId);
    }

    /**
     * Replaces the recorder's stored task data, for example after a helper has moved its next-time
     * fields.
     */
    public void updateItem(String recorderDeviceId, RecorderManagerTaskData taskInfo) {
        taskManager.updateItem(recorderDeviceId, taskInfo);
    }

    /**
     * Records which data sources a recorder holds, then drops the recorder from the always-query
     * list, since the per-data-source entries now find it.
     */
    public void updateDataSourceIdsForRecorder(String recorderDeviceId, Host recorderIp,
        Set<String> dataSourceIdsForRecorder, boolean doFullClipsResync) {
        if (doFullClipsResync) {
            LOG.info("Performing full clips resync for {}", recorderIp);
            // A full resync runs a processor over every entry, given this recorder and its full
            // set of data source IDs.
            FullResyncRecodersInfoUpdateEntryProcessor updateProcessor =
                new FullResyncRecodersInfoUpdateEntryProcessor(recorderDeviceId, dataSourceIdsForRecorder);
            dataSourceIdToRecordersInfoMap.executeOnEntries(updateProcessor);
            LOG.info("Performed full clips resync for {}", recorderIp);
        } else if (!dataSourceIdsForRecorder.isEmpty()) {
            LOG.debug("Adding recorder {} to has-clips for data source IDs {}", recorderIp, dataSourceIdsForRecorder);
            // Otherwise the recorder is added only to the listed data sources; an empty set writes
            // nothing.
            boolean addRecorderDeviceId = true;
            RecordersInfoUpdateEntryProcessor updateProcessor =
                new RecordersInfoUpdateEntryProcessor(recorderDeviceId, addRecorderDeviceId);
            dataSourceIdToRecordersInfoMap.executeOnKeys(dataSourceIdsForRecorder, updateProcessor);
            LOG.debug("Added recorder {} to has-clips for data source IDs", recorderIp);
        }

        // Runs in both cases, including after an empty set.
        recorderMustNotAlwaysBeQueried(recorderDeviceId);
    }

    /**
     * Adds the recorder to the always-query list unless it is already there; the read first avoids
     * the processor run.
     */
    public void recorderMustAlwaysBeQueried(String recorderDeviceId, Host recorderIp) {
        if (recorderManagerInfoMap.get(INFO_MAP_KEY).get().getRecordersThatMustAlwaysBeQueried()
            .contains(recorderDeviceId)) {
            return;
        }

        boolean addRecorderDeviceId = true;
        ManagerSharedInfoUpdateEntryProcessor updateProcessor = new ManagerSharedInfoUpdateEntryProcessor(
            recorderDeviceId, addRecorderDeviceId);
        recorderManagerInfoMap.executeOnKey(INFO_MAP_KEY, updateProcessor);

        LOG.debug("Marked recorder {} as always-to-query", recorderIp);
    }

    /**
     * Returns the line-count report with the most entries among the confirmed remote VxS recorders
     * and this server's own recorder.
     */
    @Override
    public LineCounts handleLineCountingRequest(DataSourceInfo dataSource, LineCountingRequest request) {
        long executionStartTime = 0;
        if (LOG.isDebugEnabled()) {
            executionStartTime = System.currentTimeMillis();
        }

        // Only recorders confirmed under the standard ID are considered.
        String dataSourceId = dataSource.getId();
        DataSourceRecordersInfo dataSourceRecordersInfo = dataSourceIdToRecordersInfoMap.get(dataSourceId).orElse(null);
        Set<String> confirmedRecorderDeviceIdSet = new HashSet<>();
        if (dataSourceRecordersInfo != null) {
            confirmedRecorderDeviceIdSet.addAll(dataSourceRecordersInfo.getRecorderDeviceIds());
            LOG.debug("Added all CONFIRMED RECORDER Device IDs {} associated with STANDARD DataSource ID [{}]",
                confirmedRecorderDeviceIdSet, dataSourceId);
        }

        List<DeviceInfo> recorderDevices;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            // Storages with failover enabled are left out, as well as non-VXS storages.
            Operation<DataStorageInfo> vxsFilter =
                new AndExpression(
                    DataStorageInfo.Field.TYPE.isEqualTo(DataStorageTypeEnum.VXS),
                    DataStorageInfo.Field.FAILOVER_ENABLED.isEqualTo(false));
            recorderDevices = datastore.readAll(DeviceInfo.class,
                new AndExpression(
                    DeviceInfo.Field.ID.isIn(confirmedRecorderDeviceIdSet),
                    DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DATA_STORAGE.join(vxsFilter),
                    DeviceInfo.Field.DELETED.isEqualTo(false)));
            recorderDevices.forEach(rd -> rd.getDataStorage().map(DataStorageInfo::getId)); // force deref
        }

        LineCounts lineCounts = getBestCountingReport(dataSource, request, executionStartTime, dataSourceId, recorderDevices);
        // This server's own recorder counts its own cameras; the report with the most counts is taken.
        LineCounts ownLineCounts = localRecorderManager.handleLineCountingRequest(dataSource, request);
        // The local report wins when no remote one exists or when it has strictly more counts; on
        // a tie the remote report is kept. Example: 4 local against 4 remote keeps the remote
        // report, and 5 against 4 takes the local one.
        return lineCounts == null || ownLineCounts.getLineCounts().size() > lineCounts.getLineCounts().size()
            ? ownLineCounts : lineCounts;
    }

    /**
     * Keeps the report with the most line counts. The first result is taken even when null, and
     * later results replace it only when they have strictly more entries. Example: sizes 3, 5, 5
     * keep the second recorder's report.
     */
    private LineCounts getBestCountingReport(DataSourceInfo dataSource, LineCountingRequest lineCountingRequest,
        long executionStartTime, String dataSourceId, List<DeviceInfo> recorderDevices) {
        LineCounts bestLineCounts = null;
        String recorderId = null;
        for (DeviceInfo recorderDevice : recorderDevices) {
            LOG.debug("Fetching line counts from device {}", recorderDevice);
            LineCounts vxsLineCounts =
                vxsRecorderManagerUtil.getLineCounts(dataSource, recorderDevice, lineCountingRequest);
            if (bestLineCounts == null) {
                bestLineCounts = vxsLineCounts;
                recorderId = recorderDevice.getId();
            } else if (vxsLineCounts != null && vxsLineCounts.getLineCounts().size() > bestLineCounts.getLineCounts()
                .size()) {
                bestLineCounts = vxsLineCounts;
                recorderId = recorderDevice.getId();
            }
        }

        if (LOG.isDebugEnabled()) {
            long executionTime = System.currentTimeMillis() - executionStartTime;
            LOG.debug("Recorder with line counts for data source [{}] is [{}], elapsed time in milliseconds [{}]",
                dataSourceId, recorderId, executionTime);
        }
        return bestLineCounts;
    }

    /**
     * Sets state and statuses only when something would change, and returns the device re-read in
     * that transaction, or the given object when no write was needed. Example: already ONLINE,
     * statusToAdd already present and statusToRemove absent writes nothing.
     */
    public DeviceInfo setRecorderDeviceStateAndAuthStatus(DeviceInfo recorderDevice,
        DeviceStateEnum state, Collection<DeviceStatusEnum> statusToAdd,
        Collection<DeviceStatusEnum> statusToRemove) {

        // The write is needed when the state differs, when a status to add is missing, or when a
        // status to remove is present.
        if (recorderDevice.getState() != state
            || !recorderDevice.getStatus().containsAll(statusToAdd)
            || !Collections.disjoint(recorderDevice.getStatus(), statusToRemove)) {
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                // The device is re-read in the transaction so the change applies to the current
                // row, not to the caller's copy.
                recorderDevice = datastore.readOne(DeviceInfo.class, recorderDevice.identity()).get();
                recorderDevice.setState(state);
                recorderDevice.addStatus(statusToAdd);
                statusToRemove.forEach(recorderDevice::removeStatus);

                // When the last device of a storage goes offline, all data source assignments on
                // that storage are marked not capturing and not recording.
                if (state == DeviceStateEnum.OFFLINE) {
                    DataStorageInfo dataStorage = recorderDevice.getDataStorage().get();
                    // allMatch includes this device, already set to OFFLINE above. Example: two
                    // devices, one of them offline, become all offline when the second is set.
                    if (dataStorage.getDevices().stream()
                        .allMatch(dev -> dev.getState() == DeviceStateEnum.OFFLINE)) {
                        dataStorage.getAssignments().stream()
                            .flatMap(dev -> dev.getDataSourceAssignments().stream())
                            .forEach(dsa -> dsa.setCapturing(false).setRecording(false));
                    }
                }

                tx.commit();
                LOG.info("Set recorder {} state {} status {}", recorderDevice.getHost(), state,
                    recorderDevice.getStatus());
            }
        }

        return recorderDevice;
    }

    /**
     * Removes the recorder from every data source entry in the shared map.
     */
    public void removeRecorderFromAllDataSources(String recorderDeviceId) {
        boolean deleteRecorderDeviceId = false;
        RecordersInfoUpdateEntryProcessor updateProcessor =
            new RecordersInfoUpdateEntryProcessor(recorderDeviceId, deleteRecorderDeviceId);
        dataSourceIdToRecordersInfoMap.executeOnEntries(updateProcessor);
    }

    /**
     * Handles a device that appeared or was undeleted; the work runs on the pool.
     */
    void onDeviceAdded(DeviceInfo device) {
        if (device.getType() == DeviceTypeEnum.RECORDER && device.isCommissioned()) {
            // Only a commissioned recorder is taken on at once; an uncommissioned one is added
            // when its COMMISSIONED field changes.
            executorService.execute((RunnableWithCatch) () -> onRecorderAdded(device.getId()));
        }  else if (DriverManager.DRIVER_DEVICE_TYPES.contains(device.getType())){
            // For a camera-type device, replacement rows that name it as the old device are
            // removed.
            executorService.execute(() -> {
                // Clear out old device replacement information for this device
                datastore.removeAll(DeviceReplacementInfo.class,
                        DeviceReplacementInfo.Field.OLD_DEVICE_ID.isEqualTo(device.getId()));
            });
        }
    }

    /**
     * Reacts only to device types of interest; other types are ignored.
     */
    void onDeviceDeleted(DeviceInfo device) {
        if (DEVICE_TYPES_OF_INTEREST.contains(device.getType())) {
            if (device.getType() == DeviceTypeEnum.RECORDER) {
                // Recorder cleanup runs on the pool so the hook returns quickly.
                executorService.execute((RunnableWithCatch) () -> onRecorderDeleted(device.getId()));
            }

            // Recorders and cameras alike are also forwarded for deletion on the remote VxS
            // storages.
            onRecorderOrCameraDeleted(device.getId());
        }
    }

    /**
     * Makes a recorder managed: it may join the always-query list and it gets a task item. Reruns
     * for a recorder already in the task manager do nothing.
     */
    public void onRecorderAdded(String recorderDeviceId) {
        try (Resource r = datastore.beginReadOnlyBlock()) {
            DeviceInfo recorderDevice = datastore.getById(DeviceInfo.class, recorderDeviceId).orElse(null);
            if (recorderDevice == null) {
                LOG.warn("Unable to add RECORDER Device ID [{}].  The Device is not present in datastore.",
                    recorderDeviceId);
                return;
            }
            LOG.info("Adding recorder {} to recorder manager", recorderDevice.getHost());

            // A recorder without a storage is logged and skipped, because its type decides its
            // task.
            DataStorageInfo dataStorageInfo = recorderDevice.getDataStorage().orElse(null);
            if (dataStorageInfo == null) {
                LOG.warn("Unable to add RECORDER Device ID [{}].  The DataStorage is not present in datastore.",
                    recorderDeviceId);
                return;
            }

            DataStorageTypeEnum dataStorageTypeEnum = recorderDevice.getDataStorage().get().getType();
            Preconditions.checkNotNull(dataStorageTypeEnum);

            // An existing task item means the recorder is already managed, so neither list is
            // touched again.
            if (taskManager.getItem(recorderDevice.getId()) != null) {
                LOG.info("Recorder {} already exists in recorder manager, nothing to do", recorderDevice.getHost());
                return;
            }

            // An NSM member is not put on the always-query list.
            if (!recorderDevice.getStatus().contains(DeviceStatusEnum.NSM_MEMBER)) {
                // Add the recorder to data sources handling manager
                recorderMustAlwaysBeQueried(recorderDevice.getId(), recorderDevice.getHost());
            }
            // Add the recorder to recorder manager handling
            RecorderManagerTaskData taskInfo = new RecorderManagerTaskData();
            taskInfo.setRecorderType(dataStorageTypeEnum);
            long now = System.currentTimeMillis();
            taskInfo.setNextClipsResyncTime(now);
            // Same spread as in sharedInitialization: a random point within one full resync window
            // from now.
            taskInfo.setNextFullClipsResyncTime(now
                + (long) (config.getFullResyncFrequencyMs() * Math.random()));

            // IfAbsent keeps an item another node added between the check above and here.
            taskManager.addItemIfAbsent(recorderDevice.getId(), taskInfo);

            LOG.info("Added recorder {} to recorder manager", recorderDevice.getHost());
        }
    }

    /**
     * Removes the recorder's task item, drops it from the always-query list and removes it from
     * every data source entry.
     */
    private void onRecorderDeleted(String recorderDeviceId) {
        LOG.info("Removing recorder {} from recorder manager", recorderDeviceId);

        taskManager.removeItem(recorderDeviceId);
        recorderMustNotAlwaysBeQueried(recorderDeviceId);

        // False makes the processor remove the recorder ID from each entry.
        boolean deleteRecorderDeviceId = false;
        RecordersInfoUpdateEntryProcessor updateProcessor =
            new RecordersInfoUpdateEntryProcessor(recorderDeviceId, deleteRecorderDeviceId);
        dataSourceIdToRecordersInfoMap.executeOnEntries(updateProcessor);

        LOG.info("Removed recorder {} from recorder manager", recorderDeviceId);
    }

    /**
     * Tells every remote VxS storage to delete the device, unless the device is in the middle of a
     * camera replacement.
     */
    private void onRecorderOrCameraDeleted(String deviceId) {
        // A replaced camera's old ID stays in the cache after onCameraReplacement, so its deletion
        // is not forwarded.
        if (deviceReplacementCache.containsKey(deviceId)) {
            return; // expected by device replacement handlers
        }

        // Whether the device is a camera or a recorder is not known here, so the deletion
        // is forwarded to every local VxS
        executorService.execute((RunnableWithCatch) () -> {
            try (Resource r = datastore.beginReadOnlyBlock()) {
                // queryForLocalVxs picks remote, non-system VXS storages that have commissioned,
                // undeleted devices.
                for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                    DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                    // Failures are caught per storage, so one unreachable VxS does not stop the
                    // rest.
                    try {
                        vxsRecorderManagerUtil.deleteDeviceFromVxStorage(recorderDevice, deviceId);
                    } catch (Exception ex) {
                        LOG.warn("Failed to delete device [{}] from storage device [{}], exception [{}]", deviceId,
                            recorderDevice, ex);
                    }
                }
            }
        });
    }

    /**
     * Sorts a device change into delete, undelete, commission change or a field change that the
     * VxS storages need to see.
     */
    void onDeviceModified(DeviceInfo original, DeviceInfo modified) {
        // A change of the DELETED flag is handled as a delete or an add, and nothing else is
        // checked.
        if (modified.hasModifiedFields(DeviceInfo.Field.DELETED)) {
            if (modified.isDeleted()) {
                // The original copy is passed, with the type and ID that were stored before the
                // change.
                onDeviceDeleted(original);
            } else {
                onDeviceAdded(modified);
            }
        } else if (!modified.isDeleted() && DEVICE_TYPES_OF_INTEREST.contains(modified.getType())) {
            // For a recorder, a change to COMMISSIONED adds or removes it from management.
            if (original.getType() == DeviceTypeEnum.RECORDER
                    && modified.hasModifiedFields(DeviceInfo.Field.COMMISSIONED)) {
                executorService.execute((RunnableWithCatch) () -> {
                    if (modified.isCommissioned()) {
                        onRecorderAdded(modified.getId());
                    } else {
                        onRecorderDeleted(modified.getId());
                    }
                });
            } else {
                // Only these fields reach the VxS storages. An IP change counts only when the
                // device has no hostname, since the hostname is otherwise used.
                boolean notifyRecorders = modified.hasModifiedFields(
                    DeviceInfo.Field.DRIVER,
                    DeviceInfo.Field.HOSTNAME,
                    DeviceInfo.Field.NAME,
                    DeviceInfo.Field.USERNAME,
                    DeviceInfo.Field.PASSWORD,
                    DeviceInfo.Field.PORT,
                    DeviceInfo.Field.ENDPOINTS
                ) || (!modified.getHostname().isPresent()
                    && modified.hasModifiedFields(DeviceInfo.Field.IP));

                if (!notifyRecorders) {
                    return;
                }

                // The work runs later on the pool, so the device is read again to use its stored
                // state.
                executorService.execute((RunnableWithCatch) () -> {
                    try (Resource r = datastore.beginReadOnlyBlock()) {
                        // Reread the object from datastore - it may have been stale
                        DeviceInfo modifiedDevice = datastore.getById(DeviceInfo.class, original.getId()).get();

                        if (DriverManager.DRIVER_DEVICE_TYPES.contains(modifiedDevice.getType())) {
                            DeviceInfo cameraDevice = modifiedDevice;
                            // A camera is updated on each remote VXS storage it is assigned to;
                            // local storage is skipped, per the comment below.
                            for (DeviceAssignmentInfo assignment : cameraDevice.getDeviceAssignments()) {
                                // This server's own recorder reads the device from the database.
                                if (assignment.getDataStorage().getType() == DataStorageTypeEnum.VXS
                                        && !assignment.getDataStorage().isLocal()) {
                                    // The storage's first device receives the update.
                                    DeviceInfo recorderDevice = assignment.getDataStorage().getDevices().iterator().next();
                                    try {
                                        vxsRecorderManagerUtil.updateDeviceInfoOnVxs(recorderDevice, cameraDevice);
                                    } catch (Exception ex) {
                                        LOG.warn("Failed to update device [{}] on storage device [{}], exception [{}]", original.getId(),
                                            recorderDevice, ex);
                                    }
                                }
                            }
                        } else if (modifiedDevice.getType() == DeviceTypeEnum.RECORDER && modifiedDevice.getDataStorage().isPresent()
                            && modifiedDevice.getDataStorage().get().getType() == DataStorageTypeEnum.VXS) {
                            // A VXS recorder's change goes to every remote VXS storage, not only
                            // to those with assignments.
                            for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                                DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                                try {
                                    vxsRecorderManagerUtil.updateDeviceInfoOnVxs(recorderDevice, modifiedDevice);
                                } catch (Exception ex) {
                                    LOG.warn("Failed to update device [{}] on storage device [{}], exception [{}]", original.getId(),
                                        recorderDevice, ex);
                                }

                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Records that the recorder now holds this data source, so later clip lookups include it
     * without waiting for a resync.
     */
    public void onStartRecordingDataSource(String dataSourceId, String recorderDeviceId) {
        LOG.debug("Starting recording data source {} on recorder {} in recorder manager", dataSourceId,
            recorderDeviceId);
        boolean addRecorderDeviceId = true;
        RecordersInfoUpdateEntryProcessor updateProcessor =
            new RecordersInfoUpdateEntryProcessor(recorderDeviceId, addRecorderDeviceId);
        dataSourceIdToRecordersInfoMap.executeOnKey(dataSourceId, updateProcessor);
        LOG.debug("Started recording data source {} on recorder {} in recorder manager", dataSourceId, recorderDeviceId);
    }

    /**
     * Publishes a recorder event on an internal topic picked by its class: stream and packet loss
     * events go to INTERNAL_STREAM_STATUS, record actions to INTERNAL_RECORD, status events to
     * INTERNAL_DIAGNOSTIC, and all others to INTERNAL_SERENITY.
     */
    public void onRecorderEvent(Event recorderEvent) {
        if (recorderEvent instanceof StreamLossEvent || recorderEvent instanceof StreamRestoredEvent
            || recorderEvent instanceof PacketlossEvent) {
            LOG.debug("Received stream_status event at [{}]", recorderEvent.getTime());
            eventManager.addEvent(EventTopicEnum.INTERNAL_STREAM_STATUS, recorderEvent);
        } else if (recorderEvent instanceof RecordActionEvent) {
            LOG.debug("Received record event at [{}]", recorderEvent.getTime());
            eventManager.addEvent(EventTopicEnum.INTERNAL_RECORD, recorderEvent);
        } else if (recorderEvent instanceof StatusEvent) {
            LOG.debug("Received diagnostic event at [{}]", recorderEvent.getTime());
            eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, recorderEvent);
        } else {
            LOG.debug("Received Serenity event at [{}]", recorderEvent.getTime());
            eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, recorderEvent);
        }
    }

    /**
     * Waits until the device is a task item and its tasks have completed. It polls every 50 ms for
     * at most one minute for the key to appear.
     */
    public void waitForSync(String deviceId) throws InterruptedException {
        Timer timeout = Timer.createStarted(1, TimeUnit.MINUTES);
        while (!taskManager.getAllItemKeys().contains(deviceId) && !timeout.hasExpired()) {
            SleepUtil.sleepForMillis(50);
        }

        // This is called after the loop whether the key appeared or the minute ran out.
        taskManager.waitForTasksCompletionOnKey(deviceId);
    }

    /**
     * Makes all four syncs of a recorder due at once: config, full clips resync, VxS schedule and
     * clips resync. The recorder must already be a task item, because its data is used directly.
     */
    public void triggerRecorderResync(String recorderId) {
        RecorderManagerTaskData data = taskManager.getItem(recorderId);
        long currentTimeMillis = System.currentTimeMillis();
        data.setNextConfigSyncTime(currentTimeMillis);
        data.setNextFullClipsResyncTime(currentTimeMillis);
        data.setNextVxsSyncScheduleTime(currentTimeMillis);
        data.setNextClipsResyncTime(currentTimeMillis);
        // The changed data is stored back so the task manager sees it.
        taskManager.updateItem(recorderId, data);
    }

    /**
     * Shell command that calls triggerRecorderResync and prints a confirmation line.
     */
    @Command(description = "Trigger full resync with the identified recorder")
    public void triggerFullResync(ShellPrintWriter shellPrintWriter, String recorderId) {
        triggerRecorderResync(recorderId);
        shellPrintWriter.println("Triggered resync with recorder " + recorderId);
    }

    /**
     * Moves the next config sync of every recorder of one storage type to 5 seconds from now.
     * Example: now 1 000 000 ms gives 1 005 000 ms for each matching recorder.
     */
    void triggerConfigSync(DataStorageTypeEnum dataStorageType) {
        LOG.debug("Triggering a config sync for type {}", dataStorageType);
        // Schedule the sync a few seconds from now rather than immediately
        long syncTime = System.currentTimeMillis() + 5_000;
        // The other next-time fields are kept; only the config sync time moves.
        taskManager.getAllItems().stream().filter(entry -> entry.getValue().getRecorderType().equals(dataStorageType))
            .forEach(entry -> {
                String recorderId = entry.getKey();
                RecorderManagerTaskData data = entry.getValue();
                data.setNextConfigSyncTime(syncTime);
                taskManager.updateItem(recorderId, data);
            });
    }

    /**
     * Initialize the RecorderManager for simulated or on-site Testing.
     */
    public void startForTest() {
        LOG.info("RecorderManagerImpl starting");
        // stop runs first, so hooks, task manager, helpers, client and local manager are closed
        // before the test objects are built.
        stop();

        // The test client has SSL and XML support but no pool limits. The pool and task manager
        // are not rebuilt here.
        jaxRsClient = new HttpClientBuilder().withSslSupport().withXmlSupport(new JacksonXmlModule()).build();
        nsmRecorderManagerUtil = new NsmRecorderManagerUtil(datastore, config, this,
            jaxRsClient, genaEventHandler, interfaceConfig, httpConfig);
        vxsRecorderManagerUtil = new VxsRecorderManagerUtil(datastore, config, this, eventManager,
            jaxRsClient);

        LOG.info("RecorderManagerImpl started");
    }

    /**
     * Synchronously initialize the data structures required to perform recorder tasks.
     */
    public void initializeForTest() {
        // put replaces any shared entry, unlike the putIfAbsent used in sharedInitialization.
        recorderManagerInfoMap.put(INFO_MAP_KEY, new RecorderManagerSharedInfo());

        // A one-year period is given, with the existing executorService.
        taskManager = cluster.buildPeriodicTaskManager(getClass().getSimpleName(),
            new PeriodicRecorderProcessor(this),
            Period.years(1), executorService, RecorderManagerTaskData.class);
    }

    /**
     * Sets NSM recorder manager util.
     *
     * @param nsmRecorderManagerUtil manager
     */
    public void setNsmRecorderManagerUtilForTest(NsmRecorderManagerUtil nsmRecorderManagerUtil) {
        this.nsmRecorderManagerUtil = nsmRecorderManagerUtil;
    }

    /**
     * Both port setters pass straight to the NSM helper, which must already exist.
     */
    public void setRecordingPoolPort(int recordingPoolPort) {
        this.nsmRecorderManagerUtil.setRecordingPoolPort(recordingPoolPort);
    }

    public void setCdbPort(int cdbPort) {
        this.nsmRecorderManagerUtil.setCdbPort(cdbPort);
    }

    /**
     * Asks each remote VXS storage the camera is assigned to to refresh it. The recorders are
     * gathered inside the read block and called after it closes.
     */
    public void triggerRefreshOfDeviceOnVxs(DeviceInfo device) {
        List<DeviceInfo> vxsToRefresh = new LinkedList<>();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            for (DeviceAssignmentInfo assignment : datastore.readAll(DeviceAssignmentInfo.class,
                DeviceAssignmentInfo.Field.CAMERA.isEqualTo(device))) {
                // Local storage is skipped, and a storage's first device stands for it.
                if (assignment.getDataStorage().getType() == DataStorageTypeEnum.VXS && !assignment.getDataStorage().isLocal()) {
                    DeviceInfo recorderDevice = assignment.getDataStorage().getDevices().iterator().next();
                    vxsToRefresh.add(recorderDevice);
                }
            }
        }

        // Each failure is logged and the next recorder is still tried.
        vxsToRefresh.forEach(recorderDevice -> {
            try {
                vxsRecorderManagerUtil.refreshDeviceOnVxs(recorderDevice, device.getId());
            } catch (Exception ex) {
                LOG.warn("Failed to update device [{}] on storage device [{}], exception [{}]", device.getId(),
                    recorderDevice, ex);
            }
        });
    }

    /**
     * Get list of volume groups. {@inheritDoc}
     *
     * @param recorderDeviceId DeviceId to retrieve a VolumeGroup for
     * @param queryParams      parameters for the query
     * @return List of VolumeGroups on the storage device
     */
    @Override
    public List<VolumeGroup> getVolumeGroups(String recorderDeviceId, Map<String, Object> queryParams) {
        // A missing device is logged and gives an empty list rather than an error.
        DeviceInfo recorderDevice = datastore.getById(DeviceInfo.class, recorderDeviceId).orElse(null);
        if (recorderDevice == null) {
            LOG.warn("Unable to get RECORDER Device ID [{}]. The Device is not present in datastore.", recorderDeviceId);
            return new ArrayList<>();
        } else if (isOwnStorageDevice(recorderDeviceId)) {
            // This server's own volume groups, as /system/volume_groups lists them.
            try (Resource r = datastore.beginReadOnlyBlock()) {
                // Own groups are built from the database with a self link and their volumes
                // translated, so no request goes out.
                return datastore.readAll(VolumeGroupInfo.class).stream().map(group -> VolumeGroup.builder()
                    .id(group.getId()).name(group.getName()).archive(group.isArchive())
                    .addLinks(SerenityRelationEnum.SELF, VolumeGroupsHandler.createUriForSingleVolumeGroup(group.getId()))
                    .addVolumes(group.getVolumes().stream().map(volumeTranslator::translateVolume).collect(Collectors.toList()))
                    .build()).collect(Collectors.toList());
            }
        } else {
            // A remote storage's groups come from the VxS helper with the query parameters; the
            // local branch ignores them.
            return vxsRecorderManagerUtil.getVolumeGroups(recorderDevice, queryParams);
        }
    }

    /**
     * Get list of volumes. {@inheritDoc}
     *
     * @param recorderDeviceId to retrieve Volumes for
     * @param queryParams      parameters for the query
     * @return List of volumes within the data storage device or volume group
     */
    @Override
    public List<Volume> getVolumes(String recorderDeviceId, Map<String, Object> queryParams) {
        // Same routing as getVolumeGroups: a missing device gives an empty list, own volumes come
        // from the database, and others come from the VxS helper.
        DeviceInfo recorderDevice = datastore.getById(DeviceInfo.class, recorderDeviceId).orElse(null);
        if (recorderDevice == null) {
            LOG.warn("Unable to get RECORDER Device ID [{}]. The Device is not present in datastore.", recorderDeviceId);
            return new ArrayList<>();
        } else if (isOwnStorageDevice(recorderDeviceId)) {
            // This server's own volumes, as /system/volumes lists them.
            try (Resource r = datastore.beginReadOnlyBlock()) {
                return datastore.readAll(VolumeInfo.class).stream().map(volumeTranslator::translateVolume)
                    .collect(Collectors.toList());
            }
        } else {
            return vxsRecorderManagerUtil.getVolumes(recorderDevice, queryParams);
        }
    }

    /**
     * True only when the device exists, has a storage and that storage is local.
     */
    private boolean isOwnStorageDevice(String deviceId) {
        try (Resource r = datastore.beginReadOnlyBlock()) {
            return datastore.getById(DeviceInfo.class, deviceId).flatMap(DeviceInfo::getDataStorage)
                .filter(DataStorageInfo::isLocal).isPresent();
        }
    }

    @Override
    public void onCameraReplacement(DeviceInfo cameraBeingReplaced, DeviceInfo replacementCamera,
        DeviceReplacementRequest replacementRequest,
        Map<String, String> dataSourceIdMapping) {
        // Mark time period for which certain events are ignored (such as device deletes)
        this.deviceReplacementCache.put(cameraBeingReplaced.getId(), replacementCamera.getId());
        // The cache entry goes in first, so a deletion of the old camera that arrives meanwhile is
        // not forwarded. The row links the old ID to the replacement device.
        datastore.insert(DeviceReplacementInfo.builder()
            .oldDeviceId(cameraBeingReplaced.getId())
            .replacementDevice(replacementCamera)
            .build());

        // Entry moves and VxS calls run on the pool, so the caller does not wait for them.
        executorService.execute((RunnableWithCatch) () -> {
            Set<String> recorderDeviceIds = new HashSet<>();
            // The always-query recorders are always included, since any of them may hold the old
            // camera's clips.
            RecorderManagerSharedInfo sharedInfo = recorderManagerInfoMap.get(INFO_MAP_KEY).get();
            recorderDeviceIds.addAll(sharedInfo.getRecordersThatMustAlwaysBeQueried());
            // Each old data source ID's entry is taken out and merged into the entry of its new
            // ID.
            dataSourceIdMapping.forEach((oldDataSourceId, newDataSourceId) -> {
                // remove returns the old entry, whose recorders also join the set to notify.
                // Example: old d1 {R1, R2} merged into new d9 {R3} adds R1 and R2 to d9 and
                // deletes d1.
                dataSourceIdToRecordersInfoMap.remove(oldDataSourceId)
                    .ifPresent(info -> {
                        recorderDeviceIds.addAll(info.getRecorderDeviceIds());
                        // A new entry is created when the new ID has none yet.
                        DataSourceRecordersInfo merged = dataSourceIdToRecordersInfoMap.get(newDataSourceId)
                            .orElse(new DataSourceRecordersInfo());
                        info.getRecorderDeviceIds().forEach(merged::addRecorderDeviceId);
                        dataSourceIdToRecordersInfoMap.put(newDataSourceId, merged);
                    });
            });

            LOG.info("Forwarding replacment of Device {} to affected VxS: {}",
                cameraBeingReplaced.getId(), recorderDeviceIds);

            // With no recorders, nothing is read or sent.
            if (!recorderDeviceIds.isEmpty()) {
                // Only online, non-system, commissioned, undeleted VXS recorders are notified.
                List<DeviceInfo> recorders = datastore.readAll(DeviceInfo.class, Query.and(
                    DeviceInfo.Field.ID.isIn(recorderDeviceIds),
                    DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                    DeviceInfo.Field.SYSTEM.doesNotExist(),
                    DeviceInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.TYPE.isEqualTo(DataStorageTypeEnum.VXS)),
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DELETED.isEqualTo(false)
                ));
                // Each recorder gets its own pool task, so the replacements run in parallel and
                // one failure does not stop the others.
                recorders.forEach(device -> {
                    executorService.execute((RunnableWithCatch) () -> vxsRecorderManagerUtil
                        .replaceCameraIfExists(device, cameraBeingReplaced.getId(), replacementCamera, replacementRequest)
                    );
                });
            }

        });
    }

    /**
     * Returns the storage diagnostic for a recorder device. Local storage is answered by the local
     * manager, NSM yields only a retention value, VxS is asked in full, and DS or other types give
     * null.
     */
    @Override
    public Diagnostic getDiagnostic(String recorderId) {
        DeviceInfo device;
        DataStorageTypeEnum dataStorageTypeEnum;
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            device = SerenityPreconditions.checkIsPresent(datastore.getById(DeviceInfo.class, recorderId),
                    SerenityPreconditions.NotFound);
            // The device's storage must be present; the local case returns while the block is
            // still open.
            if (device.getDataStorage().get().isLocal()) {
                return localRecorderManager.getDiagnostic(recorderId);
            }
            dataStorageTypeEnum = device.getDataStorage().get().getType();
        }
        // The read block is released before the switch calls out to the recorder, so no read
        // block is held during the network round trip.
        switch (dataStorageTypeEnum) {
            case NSM:
                // The NSM retention is fetched by host and cast to int for DiagnosticRetention.
                long retention = nsmRecorderManagerUtil.getRetention(device.getHost());
                DiagnosticRetention ret = DiagnosticRetention.builder().retention((int)retention).build();
                LOG.debug("Retention for NSM device {} at {} is {}", device.getId(), device.getIp(), retention);
                return Diagnostic.builder().retention(ret).build();
            case VXS:
                return vxsRecorderManagerUtil.getDiagnostic(device);
            case DS:
            default:
                LOG.warn("Could not get retention for dataStorage [{}]", recorderId);
                break;
        }
        // Reached only for DS and unknown types, after the warning.
        return null;
    }

    /**
     * Returns the retention report of a storage, optionally for one data source. Local and VXS
     * storages answer, and any other type gets an empty Retentions.
     */
    public Retentions getRetentionReport(String dataStorageId, Optional<String> dataSourceId) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            // An unknown storage ID gives NotFound.
            DataStorageInfo dataStorageInfo = SerenityPreconditions.checkIsPresent(datastore.getById(DataStorageInfo.class,
                    dataStorageId), SerenityPreconditions.NotFound);
            if (dataStorageInfo.isLocal()) {
                return localRecorderManager.getRetentionReport(dataStorageId, dataSourceId);
            }
            if (dataStorageInfo.getType() == DataStorageTypeEnum.VXS) {
                // The first device of the VXS storage is asked.
                DeviceInfo dev = dataStorageInfo.getDevices().iterator().next();
                // The read block is closed before the network call so it is not held during the
                // request.
                rx.close();
                return vxsRecorderManagerUtil.getRetention(dev, dataSourceId);
            }
        }

        // Reached for NSM, DS and other types.
        return Retentions.builder().build();
    }

    /**
     * Takes a live snapshot through the first online device of a VXS storage that is capturing
     * this data source, or returns empty when there is none.
     */
    @Override
    public Optional<JpegSnapshot> getLiveSnapshot(String dataSourceId, Optional<Integer> widthOpt) {
        try (Resource conn = datastore.beginReadOnlyBlock()) {
            // An unknown data source gives NotFound.
            DataSourceInfo ds = SerenityPreconditions.checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId),
                    SerenityPreconditions.NotFound);
            for (DataSourceAssignmentInfo dataSourceAssignmentInfo : ds.getAssignments()) {
                // Only VXS assignments that are currently capturing can supply a live frame.
                if (dataSourceAssignmentInfo.getDataStorageType() == DataStorageTypeEnum.VXS
                        && dataSourceAssignmentInfo.isCapturing()) {
                    for (DeviceInfo vxs : dataSourceAssignmentInfo.getParent().getDataStorage().getDevices()) {
                        if (vxs.getState() == DeviceStateEnum.ONLINE) {
                            // at least one possible source
                            conn.close();
                            // The block is closed just before the call, and the first match is
                            // used with no fallback to others.
                            return vxsRecorderManagerUtil.getLiveSnapshot(vxs, dataSourceId, widthOpt);
                        }
                    }
                }
            }
        }

        LOG.debug("No online VXS to delegate live snapshot to for {}", dataSourceId);
        return Optional.empty(); // no error, just no online VXS
    }

    @Override
    public Optional<Recording> getRecording(String id, String dataSourceId) {
        // Uses the recorders confirmed under the standard ID only; Optional.empty() skips the
        // legacy lookup.
        Set<String> recordersToQuery = getConfirmedRecordersToQueryForDataSource(dataSourceId, Optional.empty());

        // Use the first available online VxS
        for (DeviceInfo recorder : datastore.readAll(DeviceInfo.class,
            Query.and(DeviceInfo.Field.ID.isIn(recordersToQuery), queryForLocalOnlineVxsDevices).limit(1))) {
            // limit(1) means only one recorder is asked, and its answer is returned even when
            // empty.
            VxsRecordingsClient client = vxsRecorderManagerUtil.getRecordingsClient(recorder);
            return client.getRecording(id);
        }
        return Optional.empty();
    }

    /**
     * Creates the recording on every matching VxS recorder; it fails only when none succeeded.
     */
    @Override
    public void newRecording(Recording recording, DataSourceInfo dataSource) {
        Set<String> recordersToQuery = getConfirmedRecordersToQueryForDataSource(dataSource.getId(), Optional.empty());
        boolean successfulOnAny = false;
        for (DeviceInfo recorder : datastore.readAll(DeviceInfo.class,
            Query.and(DeviceInfo.Field.ID.isIn(recordersToQuery), queryForLocalOnlineVxsDevices))) {
            VxsRecordingsClient client = vxsRecorderManagerUtil.getRecordingsClient(recorder);
            // The |= keeps true once any recorder succeeds, while every recorder is still asked.
            successfulOnAny |= client.createRecording(recording);
        }
        // Fails with IllegalStateException when no recorder succeeded, which includes having no
        // matching recorder at all.
        Preconditions.checkState(successfulOnAny, "Failed to create recording on any DataStorage", recording.getId(),
            dataSource.getId());
    }

    /**
     * Deletes the recording from every matching VxS recorder. A 404 counts as not found; any other
     * non-2xx status counts as an error.
     */
    @Override
    public boolean deleteRecording(String id, String dataSourceId) {
        Set<String> recordersToQuery = getConfirmedRecordersToQueryForDataSource(dataSourceId, Optional.empty());
        boolean found = false;
        boolean error = false;
        for (DeviceInfo recorder : datastore.readAll(DeviceInfo.class,
            Query.and(queryForLocalOnlineVxsDevices, DeviceInfo.Field.ID.isIn(recordersToQuery)))) {
            VxsRecordingsClient client = vxsRecorderManagerUtil.getRecordingsClient(recorder);
            int status = client.deleteRecording(id);
            // Example: statuses 204 and 404 give found=true with no error, 204 and 500 throw, and
            // two 404s return false.
            boolean success = Response.Status.Family.familyOf(status) == Response.Status.Family.SUCCESSFUL;
            found |= success;
            error |= !success && status != Response.Status.NOT_FOUND.getStatusCode();
        }
        // The check runs after the loop, so every recorder has been asked before the error is
        // raised.
        Preconditions.checkState(!error, "Failed to delete from one or more recorder");
        return found;
    }

    /**
     * Lists recordings from the matching VxS recorders, de-duplicated by recording ID.
     */
    @Override
    public Stream<Recording> getRecordings(Optional<String> dataSourceIdFilter) {
        Query<DeviceInfo> queryDevices = Query.and(queryForLocalOnlineVxsDevices);
        // With a filter, only the recorders confirmed for that data source are asked, and the
        // filter is also sent to each recorder.
        if (dataSourceIdFilter.isPresent()) {
            queryDevices.addOperation(DeviceInfo.Field.ID.isIn(
                getConfirmedRecordersToQueryForDataSource(dataSourceIdFilter.get(), Optional.empty())));
        }
        // Keyed by recording ID, so a later recorder's copy replaces an earlier one. Example: two
        // recorders both returning r1 give one r1.
        Map<String, Recording> resultsMap = new HashMap<>();
        for (DeviceInfo recorderDevice : datastore.readAll(DeviceInfo.class, queryDevices)) {
            vxsRecorderManagerUtil.getRecordingsClient(recorderDevice).getRecordings(dataSourceIdFilter)
                .forEach(r -> resultsMap.put(r.getId(), r));
        }
        return resultsMap.values().stream();
    }

    /**
     * Resets an expired password through the static VxS helper with the 5-second connect and
     * 10-second read timeouts and the shared client.
     */
    @Override
    public boolean resetPassword(Host host, int port, String username, String oldPassword, String newPassword) {
        return VxsRecorderManagerUtil.resetExpiredPassword(host, port, newPassword, username, oldPassword,
            CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS, false, this.jaxRsClient);
    }

    /**
     * Throws UnsupportedOperationException on every call.
     */
    public Triple<DateTime, ByteBuf, String> getFrameData(DataSourceInfo dataSource, DateTime timestamp) {
        throw new UnsupportedOperationException();
    }

    /**
     * A remote VxS is patched inside the read block; this server's own storage is patched after
     * it, per the comment below.
     */
    @Override
    public void patchVxsConfig(String vxsDeviceId, ConfigVxStorage.Patch patch) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            DeviceInfo vxsDevice = SerenityPreconditions.checkIsPresent(datastore.getById(DeviceInfo.class, vxsDeviceId),
                    SerenityPreconditions.NotFound);
            // Also true when the device has no storage, so such a device goes to the VxS helper.
            if (!vxsDevice.getDataStorage().filter(DataStorageInfo::isLocal).isPresent()) {
                vxsRecorderManagerUtil.updateConfig(vxsDevice, patch);
                return;
            }
        }
        // This server's own storage is patched outside the read block, in the local recorder's
        // own transaction.
        localRecorderManager.patchVxsConfig(vxsDeviceId, patch);
    }

    /**
     * Reads the config of this server's own storage from the local manager and of a remote VxS
     * from the helper, with an unknown device giving NotFound.
     */
    @Override
    public ConfigVxStorage getVxsConfig(String vxsDeviceId) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            DeviceInfo vxsDevice = SerenityPreconditions.checkIsPresent(datastore.getById(DeviceInfo.class, vxsDeviceId),
                    SerenityPreconditions.NotFound);
            if (vxsDevice.getDataStorage().filter(DataStorageInfo::isLocal).isPresent()) {
                return localRecorderManager.getVxsConfig(vxsDeviceId);
            }
            return vxsRecorderManagerUtil.getConfig(vxsDevice);
        }
    }

    /**
     * Locks the bookmark's range on every storage with clips in it, adding new rows to
     * newDataStorageBookmarks. It throws when no storage has clips or when every storage fails,
     * and returns the given bookmark.
     */
    private BookmarkInfo createLockedBookmarkOnRecorders(BookmarkInfo bookmarkInfo,
        boolean timeRangeRequiresUpdate, List<DataStorageBookmarkInfo> newDataStorageBookmarks) {

        DataSourceInfo dataSourceInfo = bookmarkInfo.getDataSource();
        String dataSourceId = dataSourceInfo.getId();
        DateTime lockStartTime = bookmarkInfo.getStartTime();
        DateTime lockEndTime = bookmarkInfo.getEndTime();

        // Storages are found through clip lookups, so a storage whose recorder is offline or
        // returns no clips is not locked.
        Set<DataStorageInfo> dataStoragesWithClips = getDataStoragesWithClipsInTimeRange(
            dataSourceInfo, lockStartTime, lockEndTime);
        // No clips anywhere gives an INVALID_VALUE error on the "time" field.
        if (dataStoragesWithClips.isEmpty()) {
            String message = String.format("The DataSource ID [%s] does not have recorded Clips for "
                + "ANY RECORDER.", dataSourceId);
            throw new WebApplicationException(ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE, message, "time"));
        }

        Set<String> totalFailedDataStorageIdSet = new HashSet<>();
        boolean success;
        for (DataStorageInfo dataStorageInfo : dataStoragesWithClips) {
            // Without a time change, a storage that already holds this bookmark's lock is skipped
            // and counts as not failed.
            if (!timeRangeRequiresUpdate && !lockOnDataStorageDoesNotExist(bookmarkInfo, dataStorageInfo)) {
                // lock already exists on this DataStorage and the time range is unchanged
                continue;
            }

            success = createLockedBookmarkOnRecorder(bookmarkInfo, dataStorageInfo, newDataStorageBookmarks);
            if (!success) {
                totalFailedDataStorageIdSet.add(dataStorageInfo.getId());
            }
        }

        if (!totalFailedDataStorageIdSet.isEmpty()) {
            LOG.warn("Failed to create LOCKED Bookmark on the following Recorder DataStorage IDs {}",
                totalFailedDataStorageIdSet);
        }

        // Fails only when every storage failed. Example: three storages with one skipped and two
        // failed gives 3 against 2, so there is no error.
        if (dataStoragesWithClips.size() == totalFailedDataStorageIdSet.size()) {
            // no locked bookmarkInfo-DataStorage bookmarks on the recorders
            String message = String.format("Failed to create LOCKED Bookmark for ALL Recorder DataStorage IDs %s",
                totalFailedDataStorageIdSet);
            throw new WebApplicationException(message, Response.Status.BAD_GATEWAY);
        }

        return bookmarkInfo;
    }

    /**
     * Locks the bookmark on one storage and reports success. NSM needs the legacy data source ID,
     * local and remote VxS are handled as their comments say, and DS or other types return false.
     */
    private boolean createLockedBookmarkOnRecorder(BookmarkInfo bookmarkInfo,
        DataStorageInfo dataStorageInfo, List<DataStorageBookmarkInfo> newDataStorageBookmarks) {

        DataStorageTypeEnum dataStorageTypeEnum = dataStorageInfo.getType();
        boolean success = false;

        switch (dataStorageTypeEnum) {
            case NSM:
                // Without a legacy ID nothing is sent to NSM and the storage counts as failed.
                String legacyDataSourceId = bookmarkInfo.getDataSource().getNsmLegacyId().orElse(null);
                if (legacyDataSourceId != null) {
                    success = nsmRecorderManagerUtil.createLockedBookmark(legacyDataSourceId, bookmarkInfo,
                        dataStorageInfo, newDataStorageBookmarks);
                }
                break;
            case VXS:
                if (dataStorageInfo.isLocal()) {
                    // This server's own recorder locks its files on the bookmark itself, as a VxS
                    // locks its own: a new bookmark is stored with them, a stored one is locked in
                    // the recorder's own transaction. Its row names the bookmark.
                    if (datastore.exists(BookmarkInfo.class, bookmarkInfo.getId())) {
                        localRecorderManager.updateLockedBookmark(bookmarkInfo, Optional.of(true),
                            Optional.of(bookmarkInfo.getStartTime()), Optional.of(bookmarkInfo.getEndTime()));
                    } else {
                        localRecorderManager.handleUpdateLock(bookmarkInfo);
                    }
                    newDataStorageBookmarks.add(DataStorageBookmarkInfo.builder().dataStorage(dataStorageInfo)
                        .dataStorageSpecificId(bookmarkInfo.getId()).parent(bookmarkInfo).build());
                    success = true;
                    break;
                }
                // The VxS helper returns the storage only when its lock failed.
                success = !vxsRecorderManagerUtil.createLockedBookmark(bookmarkInfo, dataStorageInfo, newDataStorageBookmarks).isPresent();
                break;
            case DS:
            default:
                LOG.error("Failed to create LOCKED Bookmark ID [{}] on DataStorage ID [{}]. The DataStorageTypeEnum "
                    + "[{}] is not supported.", bookmarkInfo.getId(), dataStorageInfo.getId(), dataStorageTypeEnum);
                break;
        }

        return success;
    }

    /**
     * Returns the storages holding clips of the data source between the two times, inclusive, from
     * both remote recorders and this server's own recorder.
     */
    private Set<DataStorageInfo> getDataStoragesWithClipsInTimeRange(DataSourceInfo dataSourceInfo,
        DateTime lockStartTime, DateTime lockEndTime) {
        // The private getClips is used, so these lookups also update the confirmed recorders. The
        // history starts from the current name only.
        List<RecorderManagerClip> recorderManagerClipList =
            getClips(Range.closed(lockStartTime, lockEndTime), dataSourceInfo, new PriorFieldValueHistory<>(dataSourceInfo.getName()),
                Optional.empty(), Optional.empty(), false);
        Set<DataStorageInfo> dataStorages = recorderManagerClipList.stream().map(RecorderManagerClip::getDataStorageInfo)
            .collect(Collectors.toSet());
        // This server's own recorder is asked too, as getClips asks it, of the data source read in a
        // block (for its prior names); its clips name its storage.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            // A limit of one clip is enough, since only the presence of clips matters. Each clip's
            // storage ID is resolved to its DataStorageInfo.
            datastore.getById(DataSourceInfo.class, dataSourceInfo.getId()).ifPresent(ds -> localRecorderManager.getClips(ds,
                Range.closed(lockStartTime, lockEndTime), Optional.empty(), ClipSortAttributeEnum.START_TIME, true,
                Optional.of(1), false).forEach(clip -> clip.getDataStorageId()
                .flatMap(id -> datastore.getById(DataStorageInfo.class, id)).ifPresent(dataStorages::add)));
        }
        return dataStorages;
    }

    /**
     * Reads every per-storage row of the bookmark, with its storage loaded, then unlocks on each
     * of them.
     */
    private BookmarkLockDeleteResult deleteLockOnAllRecorders(BookmarkInfo bookmarkInfo,
        boolean timeRangeRequiresUpdate) {
        List<DataStorageBookmarkInfo> dataStorageBookmarkInfos;
        try (Resource r = datastore.beginReadOnlyBlock()) {
            dataStorageBookmarkInfos = datastore.readAll(DataStorageBookmarkInfo.class,
                DataStorageBookmarkInfo.Field.PARENT.isEqualTo(bookmarkInfo));
            dataStorageBookmarkInfos.forEach(dsb -> dsb.getDataStorage().getId()); // force deref
        }
        return deleteLocksOnAllRecorders(bookmarkInfo, dataStorageBookmarkInfos, timeRangeRequiresUpdate);
    }

    /**
     * Unlocks each given row's storage and returns whether all succeeded, which storages failed
     * and which rows can be removed.
     */
    private BookmarkLockDeleteResult deleteLocksOnAllRecorders(BookmarkInfo bookmarkInfo,
        List<DataStorageBookmarkInfo> dataStorageBookmarkInfos, boolean timeRangeRequiresUpdate) {

        boolean allDeleteSuccess = true;
        String bookmarkId = bookmarkInfo.getId();
        Set<DataStorageBookmarkInfo> removedDataStorageBookmarkInfos = new HashSet<>();
        Set<DataStorageInfo> failedDataStorageInfos = new HashSet<>();

        // Each row is handled on its own, so one failure does not stop the others.
        for (DataStorageBookmarkInfo dataStorageBookmarkInfo : dataStorageBookmarkInfos) {
            DataStorageInfo dataStorageInfo = dataStorageBookmarkInfo.getDataStorage();
            String dataStorageId = dataStorageInfo.getId();
            LOG.info("Attempting to UNLOCK recorded media for DataStorage ID [{}] associated with Bookmark "
                + "ID [{}]", dataStorageId, bookmarkId);

            // Local rows are always counted as removed. Example: a plain delete passes false and
            // frees the files, while a time update of a locked bookmark passes true and locks the
            // new range.
            if (dataStorageInfo.isLocal()) {
                // This server's own recorder frees the files of the stored bookmark (a lock kept
                // over a new time range locks them anew); its row goes.
                localRecorderManager.updateLockedBookmark(bookmarkInfo,
                    Optional.of(timeRangeRequiresUpdate && bookmarkInfo.isLock()), Optional.of(bookmarkInfo.getStartTime()),
                    Optional.of(bookmarkInfo.getEndTime()));
                removedDataStorageBookmarkInfos.add(dataStorageBookmarkInfo);
                continue;
            }
            DataStorageTypeEnum dataStorageTypeEnum = dataStorageInfo.getType();
            // NSM storages use their NSM_MANAGER device, other types their first RECORDER device.
            DeviceInfo recorderDeviceInfo = getRecorderDevice(dataStorageInfo).orElse(null);
            // A row without a recorder device is logged and left out of both result sets.
            if (recorderDeviceInfo == null) {
                LOG.error("Failed to UNLOCK Bookmark ID [{}].  The RECORDER Device associated with DataStorage "
                    + "[{}] is unexpectedly absent in datastore.", bookmarkId, dataStorageInfo);
                continue;
            }

            boolean currentDeleteSuccess = true;
            // An offline recorder cannot unlock, so its storage is recorded as failed and nothing
            // is sent.
            if (recorderDeviceInfo.getState() == DeviceStateEnum.OFFLINE) {
                allDeleteSuccess = false;
                LOG.error("Failed to delete LOCKED Bookmark ID [{}].  The Recorder Device ID [{}] is OFFLINE",
                    bookmarkId, recorderDeviceInfo.getId());
                failedDataStorageInfos.add(dataStorageInfo);
                continue;
            }

            switch (dataStorageTypeEnum) {
                case NSM:
                    // NSM locks are only deleted here when the time range is not being updated
                    if (!timeRangeRequiresUpdate) {
                        // During a time range update, NSM rows skip the call and keep
                        // currentDeleteSuccess true.
                        currentDeleteSuccess = nsmRecorderManagerUtil.deleteLockedBookmark(
                            dataStorageBookmarkInfo, dataStorageInfo, recorderDeviceInfo, failedDataStorageInfos);
                    }
                    break;
                case VXS:
                    // The VxS helper adds its storage to failedDataStorageInfos itself when it
                    // fails.
                    currentDeleteSuccess = vxsRecorderManagerUtil.deleteLockedBookmark(dataStorageBookmarkInfo,
                        dataStorageInfo, recorderDeviceInfo, failedDataStorageInfos);
                    break;
                case DS:
                default:
                    LOG.error("Failed to delete Bookmark ID [{}] on DataStorage ID [{}].  The DataStorageTypeEnum "
                        + "[{}] is not supported.", bookmarkId, dataStorageId, dataStorageTypeEnum);
                    failedDataStorageInfos.add(dataStorageInfo);
                    break;
            }

            // Only rows whose unlock succeeded are offered for removal.
            if (currentDeleteSuccess) {
                removedDataStorageBookmarkInfos.add(dataStorageBookmarkInfo);
            }

            allDeleteSuccess = allDeleteSuccess && currentDeleteSuccess;
        }

        return new BookmarkLockDeleteResult(allDeleteSuccess, failedDataStorageInfos, removedDataStorageBookmarkInfos);
    }

    /**
     * Finds the device that acts for a storage: the NSM_MANAGER device for NSM, the first RECORDER
     * device otherwise, or empty when none matches.
     */
    private Optional<DeviceInfo> getRecorderDevice(DataStorageInfo dataStorageInfo) {
        Set<DeviceInfo> devices = dataStorageInfo.getDevices();
        Predicate<DeviceInfo> predicate = (d) -> d.getType() == DeviceTypeEnum.RECORDER;
        if (dataStorageInfo.getType() == DataStorageTypeEnum.NSM) {
            predicate = (d) -> d.getStatus().contains(DeviceStatusEnum.NSM_MANAGER);
        }

        return devices.stream()
            .filter(predicate)
            .findFirst();
    }

    /**
     * Applies an explicit change of the lock flag. True creates locks, skipping storages that
     * already hold one unless the time changed, and false unlocks everywhere and removes the rows
     * that were unlocked.
     */
    private void handleUpdateLock(BookmarkInfo bookmarkInfo, boolean timeRangeRequiresUpdate,
        List<DataStorageBookmarkInfo> newDataStorageBookmarks) {
        if (bookmarkInfo.isLock()) { // locked == true
            createLockedBookmarkOnRecorders(bookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);
        } else { // locked == false
            // False is passed because this is a full unlock, whatever the time fields.
            BookmarkLockDeleteResult bookmarkLockDeleteResult = deleteLockOnAllRecorders(bookmarkInfo,
                false);
            // Rows for storages that failed to unlock stay, so the stored bookmark still shows
            // where media is locked.
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                for (DataStorageBookmarkInfo dataStorageBookmarkInfoToRemove :
                    bookmarkLockDeleteResult.getDataStorageBookmarkInfosToRemove()) {
                    datastore.remove(dataStorageBookmarkInfoToRemove);
                    bookmarkInfo.removeDataStorageBookmarks(dataStorageBookmarkInfoToRemove);
                }
                tx.commit();
            }
        }
    }

    /**
     * Moves a held lock to a new time range. The new locks are created on every storage with clips
     * before the original ones are freed, so a storage is not left unlocked between the two steps.
     */
    private void handleUpdateTimeRange(BookmarkInfo bookmarkInfo, boolean timeRangeRequiresUpdate,
        List<DataStorageBookmarkInfo> newDataStorageBookmarks) {
        // The original rows are copied before any change, so the unlock below acts on the old set
        // only.
        List<DataStorageBookmarkInfo> origDataStorageBookmarkInfos =
            new ArrayList<>(bookmarkInfo.getDataStorageBookmarks());

        // The time change is true here, so storages that already hold a lock are locked again over
        // the new range.
        createLockedBookmarkOnRecorders(bookmarkInfo, timeRangeRequiresUpdate, newDataStorageBookmarks);
        BookmarkLockDeleteResult bookmarkLockDeleteResult = deleteLocksOnAllRecorders(
            bookmarkInfo, origDataStorageBookmarkInfos, timeRangeRequiresUpdate);

        // On any failure all old rows are kept and only logged; the call does not throw.
        if (!bookmarkLockDeleteResult.isSuccess()) {
            LOG.error("Bookmark.Lock Time Range Update : Failed to UNLOCK original recorded media associated with "
                    + "Bookmark.Lock ID [{}].  The following DataStorages failed to unlock the recorded "
                    + "media {}", bookmarkInfo.getId(),
                bookmarkLockDeleteResult.getFailedDataStorageInfos());
        } else { // remove the old DataStorage bookmarks of VXS DataStorages
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                for (DataStorageBookmarkInfo oldDataStorageBookmarkInfo :
                    bookmarkLockDeleteResult.getDataStorageBookmarkInfosToRemove()) {
                    // Only VXS rows are removed. NSM old rows stay because their unlock was
                    // skipped during the time update.
                    if ( oldDataStorageBookmarkInfo.getDataStorage().getType() == DataStorageTypeEnum.VXS) {
                        datastore.remove(oldDataStorageBookmarkInfo);
                        bookmarkInfo.removeDataStorageBookmarks(oldDataStorageBookmarkInfo);
                    }
                }
                tx.commit();
            }
        }
    }

    /**
     * True when none of the bookmark's rows names the target storage, compared by storage ID.
     */
    private boolean lockOnDataStorageDoesNotExist(BookmarkInfo bookmarkInfo,
        DataStorageInfo targetDataStorageInfo) {
        for (DataStorageBookmarkInfo existingLockOnRecorder : bookmarkInfo.getDataStorageBookmarks()) {
            DataStorageInfo recorderWithLock = existingLockOnRecorder.getDataStorage();
            if (recorderWithLock.getId().equals(targetDataStorageInfo.getId())) {
                // lock already exists on targetDataStorageInfo
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the IDs of storages whose recorders are confirmed for the data source under either
     * ID, for commissioned, undeleted recorders in any state.
     */
    @Override
    public Set<String> getDataStoragesWithClips(DataSourceInfo dataSource) {
        Set<String> confirmedRecorderDeviceIdSet = getConfirmedRecordersToQueryForDataSource(
            dataSource.getId(), dataSource.getNsmLegacyId());
        Set<String> result = new HashSet<>();

        try (Resource r = datastore.beginReadOnlyBlock()) {
            List<DeviceInfo> recorderDevices = datastore.readAll(DeviceInfo.class,
                new AndExpression(
                    DeviceInfo.Field.ID.isIn(confirmedRecorderDeviceIdSet),
                    DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                    DeviceInfo.Field.DELETED.isEqualTo(false)));
            // Storage IDs go into a set, so two recorders on one storage give one ID.
            recorderDevices.forEach(d -> result.add(d.getDataStorage().get().getId()));
        }

        return result;
    }

    /**
     * Shell command crec. It finds a camera by IP and prints, for each of its data sources, the
     * confirmed recorders marked true and the always-query recorders marked false.
     */
    @Command(description = "Print camera recorders", name = "crec")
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

            List<DeviceInfo> recordersToAlwaysQuery = datastore
                .readAll(DeviceInfo.class, DeviceInfo.Field.ID.isIn(recorderIdsToAlwaysQuery));

            OutputTable table = OutputTable.builder()
                .column("Data source ID")
                .column("Recorder IP").columns("Recorder model")
                .column("Confirmed")
                .shellPrintWriter(out).build();

            for (DataSourceInfo dataSource : camera.getDataSources()) {
                String dataSourceId = dataSource.getId();
                DataSourceRecordersInfo dataSourceRecordersInfo = dataSourceIdToRecordersInfoMap
                    .get(dataSourceId)
                    .orElse(null);
                // Rows confirmed under the legacy ID are printed under the standard data source ID
                // as well.
                if (dataSourceRecordersInfo != null) {
                    for (String recorderDeviceId : dataSourceRecordersInfo.getRecorderDeviceIds()) {
                        datastore.getById(DeviceInfo.class, recorderDeviceId).ifPresent(
                            rd -> table.addRow(dataSourceId, rd.getHost(), rd.getModel(), "true"));
                    }
                }

                String legacyDataSourceIdOrNull = dataSource.getNsmLegacyId().orElse(null);
                if (legacyDataSourceIdOrNull != null) {
                    dataSourceRecordersInfo = dataSourceIdToRecordersInfoMap.get(legacyDataSourceIdOrNull).orElse(null);
                    if (dataSourceRecordersInfo != null) {
                        for (String recorderDeviceId : dataSourceRecordersInfo.getRecorderDeviceIds()) {
                            datastore.getById(DeviceInfo.class, recorderDeviceId).ifPresent(
                                rd -> table.addRow(dataSourceId, rd.getHost(), rd.getModel(), "true"));
                        }
                    }
                }

                // Every always-query recorder is listed for every data source.
                recordersToAlwaysQuery.forEach(rd -> table.addRow(dataSourceId, rd.getHost(), rd.getModel(), "false"));
            }
            table.print();
        }
    }

    /**
     * Shell command rs, with one row per task item showing its type and next sync times converted
     * from milliseconds to DateTime.
     */
    @Command(name = "rs", description = "Print stats about the recorders managed by the system")
    public void printRecorderTaskStats(ShellPrintWriter shellWriter) {
        OutputTable table = OutputTable
            .builder()
            .shellPrintWriter(shellWriter)
            .columns("ID", "Type", "Next config sync", "Next Schedule Sync (VXS)", "Next full clips resync").build();
        for (Map.Entry<String, RecorderManagerTaskData> entry : taskManager.getAllItems()) {
            RecorderManagerTaskData recorder = entry.getValue();
            table.addRow(entry.getKey(),
                recorder.getRecorderType(),
                new DateTime(recorder.getNextConfigSyncTime()),
                new DateTime(recorder.getNextVxsSyncScheduleTime()),
                new DateTime(recorder.getNextFullClipsResyncTime()));
        }
        table.print();
    }
    /**
     * Mirrors schedule inserts, updates and removals to every remote VXS storage. Each callback
     * only captures IDs and queues the work on the pool.
     */
    private class SchedulesDbHook implements DbHook<ScheduleInfo> {

        @Override
        public void postInsert(ScheduleInfo entity) {
            LOG.trace("Adding new schedule to VxS {}", entity);
            // Only the ID is captured; the schedule is read again when the task runs.
            final String scheduleId = entity.getId();

            executorService.execute((RunnableWithCatch) () -> {

                try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500, "Adding schedule %s to VxS", scheduleId);
                     Resource tx = datastore.beginReadOnlyBlock()) {
                    // get() requires that the schedule still exists when the queued task runs.
                    final ScheduleInfo schedule = datastore.getById(ScheduleInfo.class, scheduleId).get();

                    // Each remote storage's first device receives the schedule.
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
            final String scheduleId = modified.getId();
            // Taken from the modified object at hook time, because the flag is not recorded on the
            // copy read later.
            final boolean dataSourcesModified = modified.hasModifiedFields(ScheduleInfo.Field.ALL_DATA_SOURCES,
                    ScheduleInfo.Field.DATA_SOURCES);


            executorService.execute((RunnableWithCatch) () -> {

                try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500, "Updating schedule %s on VxS", scheduleId);
                     Resource tx = datastore.beginReadOnlyBlock()) {
                    final ScheduleInfo schedule = datastore.getById(ScheduleInfo.class, scheduleId).get();

                    // Stays empty when the schedule covers all data sources.
                    Set<String> dataSourceIdsInSchedule = Collections.emptySet();
                    if (!schedule.isAllDataSources()) {
                        // Otherwise the IDs of the data sources that list this schedule are
                        // selected and sent with it.
                        dataSourceIdsInSchedule = ImmutableSet.copyOf(datastore.selectAll(VxsRecorderManagerUtil.SELECT_DATA_SOURCE_IDS,
                                DataSourceInfo.Field.SCHEDULES.contains(schedule)));
                    }

                    for (DataStorageInfo dataStorage : datastore.readAll(DataStorageInfo.class, queryForLocalVxs)) {
                        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
                        LOG.debug("Updating schedule {} on {}", scheduleId, recorderDevice.getHost());
                        vxsRecorderManagerUtil.modifySchedule(recorderDevice, schedule, dataSourceIdsInSchedule, dataSourcesModified);
                    }
                }

            });
        }

        @Override
        public void postRemove(ScheduleInfo entity) {
            LOG.trace("Remove deleted schedule from VxS {}", entity);
            // The row is gone, so only its ID is sent to each storage.
            final String scheduleId = entity.getId();

            executorService.execute((RunnableWithCatch) () -> {

                try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500, "Deleting schedule %s from VxS", scheduleId);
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

    /**
     * Mirrors time table updates and removals to every remote VXS storage; inserts are not
     * handled.
     */
    private class TimeTablesDbHook implements DbHook<TimeTableInfo> {

        @Override
        public void postUpdate(TimeTableInfo original, TimeTableInfo modified) {

            executorService.execute((RunnableWithCatch) () -> {

                try (Resource tx = datastore.beginReadOnlyBlock()) {
                    // The time table is read again by identity inside the queued task.
                    final TimeTableInfo timeTable = datastore.readOne(TimeTableInfo.class, modified.identity()).get();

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
            // Only the ID is captured, since the row no longer exists.
            final String timeTableId = entity.getId();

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

    /**
     * When the VxS stream proxy is switched on, every VXS recorder's config sync is made due at
     * once; switching it off changes nothing.
     */
    private class ClusterInfoDbHook implements DbHook<ClusterInfo> {

        @Override
        public void postUpdate(ClusterInfo original, ClusterInfo modified) {
            if (modified.hasModifiedFields(ClusterInfo.Field.VXS_STREAM_PROXY_ENABLED)
                && modified.isVxsStreamProxyEnabled()) {
                // Schedule an immediate config sync on every VXS recorder
                executorService.execute((RunnableWithCatch) () -> taskManager.getAllItems().forEach(e -> {
                    if (e.getValue().getRecorderType() == DataStorageTypeEnum.VXS) {
                        // Each item gets the current time when the loop reaches it, and is stored
                        // back.
                        e.getValue().setNextConfigSyncTime(System.currentTimeMillis());
                        taskManager.updateItem(e.getKey(), e.getValue());
                    }
                }));
            }
        }

    }

    /**
     * Keeps the VxS storages and the shared map in step with data source changes.
     */
    private class DataSourcesDbHook implements DbHook<DataSourceInfo> {

        @Override
        public void postUpdate(DataSourceInfo original, DataSourceInfo modified) {
            // The VxS helper decides from the modified data source whether the VxS storages need
            // an update.
            if (vxsRecorderManagerUtil.needToUpdateDataSourceInVxs(modified)) {
                executorService.execute((RunnableWithCatch) () -> updateDataSourceToVxs(modified));
            }

            // When the ID changes, the confirmed recorders entry is moved from the old key to the
            // new one.
            if (modified.hasModifiedFields(DataSourceInfo.Field.ID)) {
                executorService.execute((RunnableWithCatch) () -> {
                    Optional<DataSourceRecordersInfo> entryOpt = dataSourceIdToRecordersInfoMap.remove(original.getId());
                    entryOpt.ifPresent(
                        value -> dataSourceIdToRecordersInfoMap.put(modified.getId(), value));
                });
            }
        }

    }

    /**
     * Brings the data source on its VxS recorders in line with the database. Nothing is sent when
     * it has no confirmed recorders entry, even to always-query recorders.
     */
    private void updateDataSourceToVxs(DataSourceInfo dataSource) {
        Set<String> recorderDeviceIds = new HashSet<>();

        // Always-query recorders are included, since they may also hold this data source.
        RecorderManagerSharedInfo sharedInfo = recorderManagerInfoMap.get(INFO_MAP_KEY).get();
        recorderDeviceIds.addAll(sharedInfo.getRecordersThatMustAlwaysBeQueried());

        DataSourceRecordersInfo info = dataSourceIdToRecordersInfoMap.get(dataSource.getId()).orElse(null);
        if (info != null) {
            recorderDeviceIds.addAll(info.getRecorderDeviceIds());
            try (Resource r = datastore.beginReadOnlyBlock()) {
                // Only online, non-system, commissioned, undeleted VXS recorders are brought in
                // line, one after another, inside the read block.
                datastore.readAll(
                    DeviceInfo.class,
                    new AndExpression<>(
                        DeviceInfo.Field.ID.isIn(recorderDeviceIds),
                        DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE),
                        DeviceInfo.Field.SYSTEM.doesNotExist(),
                        DeviceInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.TYPE
                            .isEqualTo(DataStorageTypeEnum.VXS)),
                        DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                        DeviceInfo.Field.DELETED.isEqualTo(false)
                    )
                ).stream().forEach(
                    device -> vxsRecorderManagerUtil.ensureVxsDataSourceMatchesCore(device, dataSource));
            }
        }
    }

}
