/*
 * Runs this unit's part in a recorder failover group. At activation it reads the local recorder
 * from the database, and if that recorder belongs to a failover pool it enters failover mode: it
 * wipes local assignments and schedules, then joins a password-protected cluster of the
 * failover-enabled recorders and attaches listeners to clustered stores of monitored recorders,
 * devices, schedules, time tables and failed device assignments. RecorderMgmtListener runs one
 * MonitorTask per monitored recorder, and the state changes those tasks report fill stateCache and
 * move a recorder's camera assignments into or out of the failed-assignment load distributor.
 * Database hooks on the failover pool and on recorder devices enter, leave or refresh failover
 * mode on a single-thread executor, while the active flag lets joinCluster run only once until
 * stop clears it.
 */
package com.meldavik.vms.failover;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.meldavik.stargate.media.BitUnit;
import com.meldavik.vms.assignment.AssignmentControllerImpl;
import com.meldavik.vms.assignment.api.ManagedDataSource;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterConfig;
import com.meldavik.vms.cluster.api.ClusterFactory;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.LoadDistributor;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.cluster.api.Store;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.failover.api.FailoverGroupConfig;
import com.meldavik.vms.failover.types.FailedDeviceAssignment;
import com.meldavik.vms.failover.types.FailoverConfig;
import com.meldavik.vms.failover.types.MonitoredDevice;
import com.meldavik.vms.failover.types.MonitoredRecorderConfig;
import com.meldavik.vms.failover.types.MonitoredTimeTable;
import com.meldavik.vms.failover.types.RecordingSchedule;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FailoverPoolInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component whose lifecycle runs start, then any number of mode changes driven by database hooks
 * or joinGroup, then stopService; the cluster-backed fields exist only while the active flag is
 * true.
 */
@Component
public class FailoverImpl implements FailoverGroupConfig {

    /**
     * Fallback cap in megabits per second on failed-device recording load accepted by this unit,
     * used when the local storage has no configured maximum; converted to bits before it reaches
     * the load distributor.
     */
    private static final int DEFAULT_MAX_BITRATE_MBPS = 450;

    /**
     * The two cluster credentials kept as PropertyInfo rows; onEnteringFailoverMode creates them
     * if missing and onLeavingFailoverMode deletes both together.
     */
    private static final ImmutableList<String> FAILOVER_PROP_NAMES = ImmutableList.of(
            "failover_name",
            "failover_password"
    );

    private static final Logger LOG = LoggerFactory.getLogger(FailoverImpl.class);
    /**
     * Communication port passed to every cluster built in joinCluster.
     */
    private static int failoverHazelcastPort = 6003;
    private Cluster cluster;
    private DataStore dataStore;
    /**
     * Clustered map from monitored recorder id to its configuration, obtained from a load
     * distributor so RecorderMgmtListener is told about the entries this member handles.
     */
    private KVStore<MonitoredRecorderConfig> monitoredRecorderConfigStore;
    /**
     * Store in which each group member publishes its own recorder configuration; its emptiness at
     * join time decides preload, and fgm prints it.
     */
    private MemberPropertyStore<MonitoredRecorderConfig> failoverGroupConfigStore;
    private KVStore<RecordingSchedule> scheduleStore;
    private KVStore<MonitoredTimeTable> timeTableStore;
    private KVStore<MonitoredDevice> deviceStore;
    /**
     * Clustered map keyed by camera device id whose values carry the camera's bitrate load and the
     * id of the recorder that lost it.
     */
    private KVStore<FailedDeviceAssignment> failedDevicesStore;
    private TaskScheduler scheduler;
    /**
     * Single-thread executor so mode changes triggered from database hooks run off the hook's
     * thread, one at a time and in submission order.
     */
    private ExecutorService failoverChangeHandler;
    /**
     * One MonitorTask per monitored recorder id; putIfAbsent in onAdd keeps a second add for the
     * same id from scheduling a duplicate task.
     */
    private Map<String, MonitorTask> tasks = new ConcurrentHashMap<>();
    private FailoverServiceConfig config;
    /**
     * True from joinCluster until stop; commands, hooks and bitrate updates check it before
     * touching the cluster-backed fields.
     */
    private AtomicBoolean active = new AtomicBoolean(false);
    private ClusterFactory clusterFactory;
    private AssignmentControllerImpl assignmentController;
    private FailoverConfigDbHook failoverDbHook = new FailoverConfigDbHook();
    private RecorderDeviceDbHook recorderDbHook = new RecorderDeviceDbHook();
    /**
     * Last state and optional status reported for each recorder id; a missing entry counts as
     * ONLINE with no status in both fms and onStateChange.
     */
    private Map<String, Pair<DeviceStateEnum, Optional<DeviceStatusEnum>>> stateCache = new ConcurrentHashMap<>();
    /**
     * Set in joinCluster: true when no member had published group config yet, meaning this unit
     * seeds the clustered stores from its own database instead of cleaning its database to match
     * them.
     */
    private boolean preload;
    private int httpPort;
    private ProductInformation productInfo;
    private SerenityClientBuilder clientBuilder;
    private Authorization auth;
    private LoadDistributor<FailedDeviceAssignment> failedDevicesLoadDistributor;
    /**
     * Id of the local data storage, read at start and attached to bandwidth-failure events.
     */
    private String localDataStorageId;
    private EventManager eventManager;

    /**
     * Only stores the dependencies and reads the HTTP port used for remote recorder connections;
     * no database or cluster work happens until start.
     */
    @Inject
    public FailoverImpl(SerenityClientBuilder clientBuilder, ClusterFactory clusterFactory,
                        DataStore dataStore, AssignmentControllerImpl assignmentController,
                        HttpConfig httpConfig, ProductInformation productInfo,
                        Authorization auth, EventManager eventManager)
    {
        this.clientBuilder = clientBuilder;
        this.clusterFactory = clusterFactory;
        this.dataStore = dataStore;
        this.assignmentController = assignmentController;
        this.productInfo = productInfo;
        this.auth = auth;
        this.eventManager = eventManager;
        this.httpPort = httpConfig.getHttpPort();
    }

    @Activate
    public void start()
    {
        // Falls back to a default-built configuration when none is stored under this key.
        config = ConfigUtil.readConfig("com.meldavik.vms.failover", FailoverServiceConfig.class, FailoverServiceConfig.builder().build());
        failoverChangeHandler = Executors.newSingleThreadExecutor();
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            // Both get calls throw if the product's device or its data storage is missing, so
            // activation fails without a local recorder.
            DeviceInfo localDevice = dataStore.getById(DeviceInfo.class, productInfo.getDeviceId()).get();
            DataStorageInfo localRecorder = localDevice.getDataStorage().get();
            localDataStorageId = localRecorder.getId();
            if (localRecorder.getFailoverPool().isPresent()) {
                // Closes the read-only block before onEnteringFailoverMode opens its own
                // read-write transaction; try-with-resources then closes the block again on exit.
                rx.close();
                onEnteringFailoverMode(localDevice, localRecorder);
            }
        }
        // Hooks are registered after the initial check, so the startup entry into failover mode
        // and later pool inserts or removals go through separate paths.
        dataStore.registerDbHook(FailoverPoolInfo.class, failoverDbHook);
        dataStore.registerDbHook(DeviceInfo.class, recorderDbHook);
        CommandHandlerUtil.registerHandlers(this);
    }

    /**
     * Moves this unit into the failover group of another recorder. The local storage must already
     * be in a pool. The method reads the remote recorder's configuration over HTTP with its stored
     * credentials, which default to admin, and requires the remote to be failover-enabled and to
     * expose a group. It then fetches the remote cluster's name and password, leaves the current
     * mode, saves those credentials and resets the pool's monitors to the local and remote
     * recorders with no subjects. After committing, it re-enters failover mode, which picks up the
     * saved credentials and joins the remote cluster.
     */
    public synchronized void joinGroup(DataStorageInfo remoteRecorder, DeviceInfo device)
    {
        Preconditions.checkArgument(!device.isDeleted());
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo deviceInfo = dataStore.getById(DeviceInfo.class, productInfo.getDeviceId()).get();
            DataStorageInfo localRecorder = deviceInfo.getDataStorage().get();
            Preconditions.checkState(localRecorder.getFailoverPool().isPresent());
            String hostAddress = device.getHost().toString();
            String userName = device.getUsername().orElse("admin");
            String password = device.getPassword().map(CryptoUtil::decryptString).orElse("admin");
            SerenityClient client = clientBuilder.target(hostAddress, httpPort, false).credentials(userName, password, "LOCAL").build();
            // Embeds the devices filtered by the remote's own address, so the first embedded
            // device is taken to be the remote recorder itself.
            URI uri = UriBuilder.fromPath("/system").queryParam("embed", new EmbedParamBuilder().embed(SystemRepresentation.Rel.DEVICES, "ip", hostAddress)).build();
            SystemRepresentation sys = client.requestUri(uri).get(SystemRepresentation.class);
            // An empty embedded map means the remote did not honour the embed parameter.
            Preconditions.checkArgument(!sys.getEmbedded().isEmpty(), "Failed to embed devices in sys: remote recorder version is too low");
            Devices recorders = sys.getEmbedded(SystemRepresentation.Rel.DEVICES);
            Preconditions.checkArgument(!recorders.getDevices().isEmpty(), "Problem finding the recorder device in its own devices list");
            Device recorder = recorders.getDevices().get(0);
            Config devConfig = client.requestUri(recorder.getLinkUri(Device.Rel.CONFIGURATION).get()).get(Config.class);
            ConfigVxStorage configVxs = client.requestUri(devConfig.getLinkUri(Config.Rel.VXS).get()).get(ConfigVxStorage.class);
            Preconditions.checkArgument(configVxs.isFailoverEnabled().orElse(false), "Target is not configured as a failover");
            Preconditions.checkArgument(configVxs.getFailoverGroup().isPresent(), "Target recorder version is too low", recorder.getVersion().get());
            FailoverConfig failoverConfig = client.requestUri("/vxs/internal/failover/cluster").get(MediaType.JSON_UTF_8).getResponseEntity(FailoverConfig.class);
            FailoverPoolInfo pool = localRecorder.getFailoverPool().get();
            // Leaving first matters: it deletes the old failover name and password rows, so the
            // inserts just below do not collide with them and the re-entry below reads the remote
            // group's values.
            onLeavingFailoverMode(deviceInfo, localRecorder);
            dataStore.insert(new PropertyInfo("failover_name", failoverConfig.getName()));
            dataStore.insert(new PropertyInfo("failover_password", failoverConfig.getPassword()));
            // The remote recorder becomes a monitor alongside the local one; subjects are cleared
            // and get filled again from the new cluster.
            pool.clearMonitors().clearSubjects().addMonitors(localRecorder).addMonitors(remoteRecorder);
            remoteRecorder.setFailoverPool(pool).setFailoverEnabled(true);
            // Commits before re-entering, because onEnteringFailoverMode opens its own transaction
            // and reads the monitor list from the database.
            tx.commitAndClose();
            onEnteringFailoverMode(deviceInfo, localRecorder);
        }
    }

    /**
     * Queries a remote recorder over HTTP and returns an unsaved DataStorageInfo holding one
     * DeviceInfo built from the replies. Credentials default to admin, and the password is kept
     * both encrypted and as a PBKDF2 hash. Missing model, version and vendor get fixed defaults.
     */
    public DataStorageInfo probeVxS(NewDevice newDevice)
    {
        // Uses the host when given, else converts the IP to a host; with neither, host stays null
        // and the check below throws IllegalArgumentException.
        Host host = newDevice.getHost()
                .orElse(newDevice.getIp().map(Ip::toHost).orElse(null));
        Preconditions.checkArgument(host != null, "ip or host must be provided in NewDevice");
        DeviceInfo.Builder recorder = DeviceInfo.builder()
                .ip(host.toIp())
                .hostname(host.toHostname(false).orElse(null));
        String userName = newDevice.getUsername().orElse("admin");
        String password = newDevice.getPassword().orElse("admin");

        // The client is closed when the try block ends, including when a request or check throws.
        try (SerenityClient client = clientBuilder.target(host.getUriSafeHostString(), httpPort, false).credentials(userName, password, "LOCAL").build()) {
            Versions versions = client.requestUri("/system/versions").get(Versions.class);
            // prefer API version 5.11 when the remote recorder supports it
            String version = versions.getSupportedVersions().contains("5.11") ? "5.11" : versions.getCurrentVersion();
            client.setVersion(version);
            URI sysEmbedDeviceByIp = UriBuilder.fromPath("/system").queryParam("embed", new EmbedParamBuilder().embed(SystemRepresentation.Rel.DEVICE).build()).build();
            SystemRepresentation sys = client.requestUri(sysEmbedDeviceByIp).get(SystemRepresentation.class);
            Preconditions.checkArgument(!sys.getEmbedded().isEmpty());
            SerenityResource serenityResource = sys.getEmbedded(SystemRepresentation.Rel.DEVICE);
            // Requires the embedded resource to be a Device; anything else, including null, throws
            // IllegalArgumentException.
            Preconditions.checkArgument(serenityResource != null && serenityResource instanceof Device);
            Device dev = (Device) serenityResource;
            recorder.id(dev.getId())
                    .model(dev.getModel().orElse("VXS"))
                    .version(dev.getVersion().orElse("unknown"))
                    .vendor(dev.getVendor().orElse("Meldavik"))
                    .name(dev.getName().orElse(null))
                    .type(DeviceTypeEnum.RECORDER)
                    .username(userName)
                    .password(CryptoUtil.encryptString(password))
                    .passwordKey(HashUtil.getPBKDF2Hash(password));

            // A device with no data storage link throws IllegalArgumentException instead of
            // returning a storage without an id.
            DataStorage dataStorage = client.requestUri(dev.getLinkUri(Device.Rel.DATA_STORAGE).orElseThrow(IllegalArgumentException::new)).get(DataStorage.class);
            DeviceInfo device = recorder.build();
            DataStorageInfo dataStorageInfo = DataStorageInfo.builder()
                    .id(dataStorage.getId())
                    .name(dataStorage.getName().orElse(null))
                    .failoverEnabled(dataStorage.isFailover().orElse(false))
                    .addDevices(device)
                    .build();
            // Links the device back to its storage so both sides of the relation are set in the
            // returned object graph.
            device.setDataStorage(dataStorageInfo);
            return dataStorageInfo;
        }
    }

    /**
     * Builds the cluster from the given credentials and monitor addresses, creates every clustered
     * store, and publishes the local recorder in the group config store. It then starts the
     * scheduler, reconciles and attaches listeners, and schedules the periodic retries and the
     * consistency check. The calls must come in this order: the stores must exist before
     * prehandling, and the scheduler before initListener.
     */
    private synchronized void joinCluster(DeviceInfo localRecorder, DataStorageInfo localStorage, String clusterName, String clusterPassword, List<String> monitorIps)
    {
        // getAndSet flips the flag before any work, so a second call throws while the first
        // cluster stays in place.
        Preconditions.checkArgument(!active.getAndSet(true), "Already active!");
        // Multicast discovery is off, so members are found only through the listed addresses.
        cluster = clusterFactory.buildCluster(ClusterConfig.builder().multicastEnabled(false).name(clusterName).password(clusterPassword).communicationPort(failoverHazelcastPort).addMemberAddresses(monitorIps).build());
        monitoredRecorderConfigStore = cluster.createLoadDistributor("FailoverRecorders", MonitoredRecorderConfig.class, new RecorderMgmtListener()).getStore();
        failoverGroupConfigStore = cluster.getMemberPropertyStore("FailoverGroup", MonitoredRecorderConfig.class);
        deviceStore = cluster.getKVStore("FailoverDevices", MonitoredDevice.class);
        scheduleStore = cluster.getKVStore("FailoverSchedules", RecordingSchedule.class);
        timeTableStore = cluster.getKVStore("FailoverTimeTables", MonitoredTimeTable.class);
        // Each member's share of failed devices is capped at the storage's configured megabits per
        // second converted to bits, for example the default 450 when the storage has no value.
        this.failedDevicesLoadDistributor =
                cluster.createLoadDistributor(
                        "FailedDeviceAssignments",
                        FailedDeviceAssignment.class,
                        new FailedDeviceAssignmentListener(assignmentController),
                        KVStoreConfig.builder().localMaxLoad(BitUnit.MEGABITS.toBits(localStorage.getFailoverMaxRecordingMbps().orElse(DEFAULT_MAX_BITRATE_MBPS))).build());
        // Called with a device id when the whole cluster cannot take that device's load.
        failedDevicesLoadDistributor.setClusterMaxLoadExceededCallback(this::failoverLimitExceeded);
        this.failedDevicesStore = failedDevicesLoadDistributor.getStore();
        // Holding this lock while checking emptiness and publishing this member's config means,
        // among members that use it, only the first to publish sees an empty store and preloads.
        try (Resource lock = deviceStore.tryLock("PreloadCheck", 1, TimeUnit.MINUTES)) {
            this.preload = this.failoverGroupConfigStore.getKeySet().size() == 0;
            LOG.info("Starting {} preload", this.preload ? "with" : "without");
            this.failoverGroupConfigStore.set(
                    MonitoredRecorderConfig.builder()
                            .id(localRecorder.getId())
                            .host(localRecorder.getHost())
                            .name(localRecorder.getName().orElse(null))
                            .build()
            );
        }
        // Five threads shared by MonitorTasks, listener replays and the periodic jobs scheduled
        // below.
        this.scheduler = new TaskScheduler(5, "FailoverMonitor");
        // Runs synchronously before the other listeners are attached, so the local subjects and
        // their data are settled first.
        prehandleMonitoredRecorderConfig();
        MonitoredDeviceListener deviceListener = new MonitoredDeviceListener(dataStore);
        RecordingScheduleListener scheduleListener = new RecordingScheduleListener(dataStore);
        MonitoredTimeTableListener timeTableListener = new MonitoredTimeTableListener(dataStore);
        // Group config entries are replayed on the scheduler and then followed live, with no
        // failed-device store.
        initListener(failoverGroupConfigStore, new RecorderConfigListener(dataStore, false, null));
        initPrehandlingListener("DeviceStore", deviceStore, deviceListener);
        initPrehandlingListener("ScheduleStore", scheduleStore, scheduleListener);
        initPrehandlingListener("TimeTableStore", timeTableStore, timeTableListener);
        // Schedule retries start after 15 seconds and repeat every 15 seconds, device retries
        // every 5 minutes, and the consistency check first runs after 1 minute and then every 15
        // minutes.
        scheduler.scheduleWithFixedDelay((RunnableWithCatch) scheduleListener::retry, 15, 15, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay((RunnableWithCatch) deviceListener::retry, 5, 5, TimeUnit.MINUTES);
        scheduler.scheduleWithFixedDelay((RunnableWithCatch) this::checkFailedDevicesConsistentWithFailedRecorders, 1, 15, TimeUnit.MINUTES);
    }

    /**
     * Reconciles the local database with the clustered recorder configuration store before listening to it.
     * With preload the store is filled from the local failover subjects; otherwise local subjects missing from
     * the store are removed together with their assignments, schedules and time tables.
     */
    void prehandleMonitoredRecorderConfig()
    {
        // Shares the monitoredRecorderConfigStore lock namespace with initPrehandlingListener,
        // under a different key.
        try (Resource lock = monitoredRecorderConfigStore.tryLock("Prehandling-MntrCfg", 1, TimeUnit.MINUTES)) {
            if (preload) {
                // Seeds the store from the local pool subjects, then adds the listener without
                // replaying entries, whereas the other branch replays existing entries through
                // initListener.
                refreshFailoverSubjects();
                monitoredRecorderConfigStore.addEntryListener(
                        new RecorderConfigListener(dataStore, true, failedDevicesStore)
                );
            } else {
                Set<String> monitoredIds = monitoredRecorderConfigStore.getKeySet();
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    // Takes the first pool row read; the loop removes subjects through the
                    // iterator's pool object while iterating it.
                    FailoverPoolInfo failoverConfigInfo = dataStore.readAll(FailoverPoolInfo.class).get(0);
                    for (Iterator<DataStorageInfo> iterator = failoverConfigInfo.getSubjects().iterator(); iterator.hasNext(); ) {
                        DataStorageInfo subject = iterator.next();
                        if (!monitoredIds.contains(subject.getId())) {
                            // the subject is no longer monitored, so its local data is stale
                            failoverConfigInfo.removeSubjects(subject);
                            dataStore.removeAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(subject));

                            // drop the schedules of the subject's recorder device
                            CollectionUtils.firstFrom(subject.getDevices()).ifPresent(dev ->
                                    dataStore.removeAll(ScheduleInfo.class, ScheduleInfo.Field.RECORDER_DEVICE.isEqualTo(dev))
                            );

                            // drop the time tables matched by the subject id
                            dataStore.removeAll(TimeTableInfo.class, TimeTableInfo.Field.ID.like("@" + subject.getId()));
                        }
                    }
                    // Commits the cleanup before the listener is attached, so replayed entries are
                    // applied to a database without the stale subjects.
                    tx.commit();
                }
                initListener(monitoredRecorderConfigStore, new RecorderConfigListener(dataStore, true, failedDevicesStore));
            }
        }
    }

    /**
     * Attaches the listener first, then on a scheduler thread replays every current entry as onAdd
     * so existing data is handled like a new add; a failure on one entry is suppressed and the
     * rest still run.
     */
    private <T> void initListener(Store<T> store, Listener<T> listener)
    {
        store.addEntryListener(listener);
        scheduler.execute((RunnableWithCatch) () -> Suppressor
                .start()
                .doSuppressedForEach(store.getEntries(), (entry) -> listener.onAdd(entry.getKey(), Optional.of(entry.getValue())))
                .finish());
    }

    /**
     * Runs on the scheduler under a per-store lock. With preload, the listener fills the store
     * from the database and only then starts listening. Otherwise it starts listening, removes
     * local data the store no longer holds, and replays the remaining entries as adds.
     */
    private <T> void initPrehandlingListener(String id, KVStore<T> store, ListenerWithPrehandling<T> listener)
    {
        scheduler.execute((RunnableWithCatch) () -> {
            try (Resource lock = monitoredRecorderConfigStore.tryLock("Prehandling-" + id, 1, TimeUnit.MINUTES)) {
                if (preload) {
                    listener.preload(store);
                    store.addEntryListener(listener);
                } else {
                    store.addEntryListener(listener);
                    listener.preclean(store);
                    Suppressor
                            .start()
                            .doSuppressedForEach(store.getEntries(), (entry) -> listener.onAdd(entry.getKey(), Optional.of(entry.getValue())))
                            .finish();
                }
            }
        });
    }

    /**
     * Returns the stored value for the key, or inserts and returns the given value when no row
     * exists; meant to run inside the caller's transaction.
     */
    private String getOrInitProperty(String key, String value)
    {
        PropertyInfo prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(key)).orElse(null);
        if (prop == null) {
            dataStore.insert(new PropertyInfo(key, value));
            return value;
        } else {
            return prop.getValue();
        }
    }

    /**
     * Clears this recorder's own assignments, schedules and record volume groups, then joins the
     * cluster named by the stored credentials and refreshes local assignments.
     */
    private synchronized void onEnteringFailoverMode(DeviceInfo localRecorder, DataStorageInfo localStorage)
    {
        LOG.info("Entering failover mode!");
        String name, pass;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // A first entry with no stored credentials gets a random UUID name and password, so a
            // fresh pool forms its own cluster until joinGroup stores another group's values.
            name = getOrInitProperty("failover_name", UUID.randomUUID().toString());
            pass = getOrInitProperty("failover_password", UUID.randomUUID().toString());
            dataStore.removeAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(localStorage));
            dataStore.removeAll(ScheduleInfo.class, ScheduleInfo.Field.RECORDER_DEVICE.isEqualTo(localRecorder));
            // Clears the record volume group on every device that has one, not only on the local
            // recorder.
            dataStore.update(DeviceInfo.class, DeviceInfo.Field.RECORD_VOLUME_GROUP.exists(), DeviceInfo.Field.RECORD_VOLUME_GROUP.set(null));
            tx.commit();
        }
        // Addresses of every device whose data storage has failover enabled become the cluster's
        // member list.
        List<String> monitorIps = dataStore.readAll(
                DeviceInfo.class,
                DeviceInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.FAILOVER_ENABLED.isEqualTo(true))
        ).stream().map(r -> r.getHost().toString()).collect(Collectors.toList());
        joinCluster(localRecorder, localStorage, name, pass, monitorIps);
        // Runs after joining so the assignment controller recomputes local assignments with
        // failover state in place.
        assignmentController.refreshLocal(localStorage);
    }

    /**
     * Keeps only what belongs to this recorder: it deletes assignments and schedules of other
     * storages and devices and every time table, which LogicalTautology matches in full. It then
     * stops the cluster and refreshes local assignments. Deleting the credential rows last makes
     * the next entry generate new ones unless joinGroup stores them first.
     */
    private synchronized void onLeavingFailoverMode(DeviceInfo localDevice, DataStorageInfo localRecorder)
    {
        LOG.info("Leaving failover mode!");
        dataStore.removeAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.notEqualTo(localRecorder));
        dataStore.removeAll(ScheduleInfo.class, ScheduleInfo.Field.RECORDER_DEVICE.notEqualTo(localDevice));
        dataStore.removeAll(TimeTableInfo.class, new LogicalTautology());
        stop();
        assignmentController.refreshLocal(localRecorder);
        dataStore.removeAll(PropertyInfo.class, PropertyInfo.Field.NAME.isIn(FAILOVER_PROP_NAMES));
    }

    /**
     * Drops queued mode changes, detaches both hooks so no new ones are queued, then stops
     * failover monitoring if it was running.
     */
    @Deactivate
    public void stopService()
    {
        failoverChangeHandler.shutdownNow();
        dataStore.unregisterDbHook(FailoverPoolInfo.class, failoverDbHook);
        dataStore.unregisterDbHook(DeviceInfo.class, recorderDbHook);
        stop();
    }

    /**
     * Does nothing unless active was true, and clears the flag first. Each shutdown step is
     * suppressed so a failing step does not skip the later ones. Tasks are cancelled and the
     * scheduler stopped, with up to 2 seconds to finish, before the cluster closes. Task cleanup
     * and clearing the task map come last.
     */
    synchronized void stop()
    {
        if (active.getAndSet(false)) {
            LOG.info("Shutting down failover monitoring on this unit {} {}", cluster.getLocalClusterId(), cluster.getClusterMembers().size());
            Suppressor
                    .start()
                    .doSuppressed(monitoredRecorderConfigStore::close)
                    .doSuppressed(failedDevicesStore::close)
                    .doSuppressedForEach(tasks.values(), AbstractTask::cancel)
                    .doSuppressed(scheduler::shutdownNow)
                    .doSuppressed(() -> scheduler.awaitTermination(2L, TimeUnit.SECONDS))
                    .doSuppressed(cluster::close)
                    .doSuppressed(stateCache::clear)
                    .doSuppressedForEach(tasks.values(), MonitorTask::cleanUp)
                    .doSuppressed(tasks::clear)
                    .suppress();
        }
    }


    /**
     * Makes the clustered recorder store match the local pool's subjects, keyed by each subject's
     * first device id. Credentials are copied only when a username is stored. putIfAbsent leaves
     * existing entries untouched and stale keys are removed. For example, subjects {A, B} against
     * store keys {B, C} add A, keep B as it was and remove C.
     */
    private synchronized void refreshFailoverSubjects()
    {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DataStorageInfo localDataStorage = dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
            FailoverPoolInfo failoverConfig = localDataStorage.getFailoverPool().get();
            Set<String> ids = new HashSet<>();
            for (DataStorageInfo subjectDataStorage : failoverConfig.getSubjects()) {
                // Assumes every subject storage has at least one device; an empty one throws
                // NoSuchElementException.
                DeviceInfo subject = subjectDataStorage.getDevices().iterator().next();
                ids.add(subject.getId());
                MonitoredRecorderConfig.Builder builder = MonitoredRecorderConfig.builder();
                if (subject.getUsername().isPresent()) {
                    builder.username(subject.getUsername().orElse(null))
                            .password(subject.getPassword().map(CryptoUtil::decryptString).orElse(null));
                }
                MonitoredRecorderConfig newCfg = builder.id(subject.getId())
                        .host(subject.getHost())
                        .name(subject.getName().orElse(null))
                        .videoStreamSource(subjectDataStorage.getVideoStreamSource())
                        .videoStreamSource2(subjectDataStorage.getVideoStreamSource2().orElse(null))
                        .retentionLimit(subjectDataStorage.getRetentionLimit())
                        .state(subject.getState())
                        .build();
                monitoredRecorderConfigStore.putIfAbsent(subject.getId(), newCfg);
            }
            Sets.difference(monitoredRecorderConfigStore.getKeySet(), ids).forEach(monitoredRecorderConfigStore::remove);
        }
    }

    /**
     * Lists each local MonitorTask; the State column shows the cached status when one exists,
     * otherwise the cached state, and ONLINE when nothing is cached.
     */
    @Command(description = "Failover monitor stats")
    public void fms(ShellPrintWriter printWriter)
    {
        if (active.get()) {
            OutputTable table = OutputTable.builder()
                    .title("Failover Monitor stats")
                    .columns("IP", "ID", "State", "Last Contact Time", "Next Sync Time")
                    .shellPrintWriter(printWriter)
                    .build();
            for (MonitorTask task : tasks.values()) {
                MonitoredRecorderConfig recorder = task.getRecorder();
                Pair<DeviceStateEnum, Optional<DeviceStatusEnum>> state =
                        stateCache.getOrDefault(recorder.getId(), Pair.of(DeviceStateEnum.ONLINE, Optional.<DeviceStatusEnum>empty()));
                table.addRow(recorder.getHost(), recorder.getId(), state.getRight().isPresent() ? state.getRight().get() : state.getLeft(),
                        task.getLastContactTime(), task.getNextSyncTime());
            }
            table.print();
        } else {
            printWriter.println("Not currently in failover mode");
        }
    }

    /**
     * Prints the clustered recorder configurations, with None for an absent second stream source.
     */
    @Command(description = "Clustered monitor state")
    public void cms(ShellPrintWriter printWriter)
    {
        if (active.get()) {
            OutputTable table = OutputTable.builder()
                    .title("Clustered Monitor stats")
                    .columns("IP", "ID", "State", "Retention Limit", "Stream Source", "Stream Source 2")
                    .shellPrintWriter(printWriter)
                    .build();
            monitoredRecorderConfigStore.getValues().forEach(m ->
                    table.addRow(m.getHost(), m.getId(), m.getState(), m.getRetentionLimit(), m.getVideoStreamSource(), m.getVideoStreamSource2().map(Object::toString).orElse("None")));
            table.print();
        } else {
            printWriter.println("Not currently in failover mode");
        }
    }

    /**
     * Prints the members' self-published configs; prints nothing at all when not active.
     */
    @Command(description = "Failover group members")
    public synchronized void fgm(ShellPrintWriter printWriter)
    {
        if (active.get()) {
            OutputTable table = OutputTable.builder()
                    .title("Failover group members")
                    .columns("IP", "ID", "State")
                    .shellPrintWriter(printWriter)
                    .build();
            failoverGroupConfigStore.getValues().forEach(m ->
                    table.addRow(m.getHost(), m.getId(), m.getState()));
            table.print();
        }
    }

    /**
     * Delegates to the failed-device load distributor, formatting loads as bitrates.
     */
    @Command(description = "Print stats about failed device assignments")
    public void fda(ShellPrintWriter spw)
    {
        failedDevicesLoadDistributor.printAssignmentStats(spw, "Failed Device Assignments", AutoScale::bitrate);
    }

    /**
     * Same distributor, printing how load is spread over members instead of per assignment.
     */
    @Command(description = "Print stats about failed device assignment distribution")
    public void fdad(ShellPrintWriter spw)
    {
        failedDevicesLoadDistributor.printLoadStats(spw, "Failed Device Assignment Distribution", AutoScale::bitrate);
    }

    /**
     * Applies only while active; an empty value restores the 450 Mbps default, and when inactive
     * the next joinCluster reads the limit from the storage instead.
     */
    @Override
    public void updateMaxRecordingBitrate(Optional<Integer> maxRecordingMbps)
    {
        if (active.get()) {
            failedDevicesLoadDistributor.setMaxLoad(BitUnit.MEGABITS.toBits(maxRecordingMbps.orElse(DEFAULT_MAX_BITRATE_MBPS)));
        }
    }

    /**
     * Called by the load distributor when no member can take a device. It selects the ids of the
     * device's enabled data sources and queues one bandwidth recording-failure event per source,
     * tagged with this unit's data storage id.
     */
    private void failoverLimitExceeded(String failedDeviceIdWhichCannotBeAssigned)
    {
        List<String> failedDataSourceIds = dataStore.selectAll(
                new SelectOperation<>(DataSourceInfo.Field.ID, String.class, SelectOperation.SelectOp.COLUMN),
                Query.and(
                        DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(failedDeviceIdWhichCannotBeAssigned)),
                        DataSourceInfo.Field.ENABLED.isEqualTo(true))
        );
        failedDataSourceIds.forEach(ds -> {
            LOG.warn("Failing to record {}", ds);
            SerenityEvent.Builder eventBuilder = SerenityEvent.builder();
            eventBuilder
                    .situation(InternalSituationTypeEnum.SYSTEM_RECORDING_FAILURE_BANDWIDTH)
                    .addProperties(EventPropertyKey.DATA_STORAGE_ID, localDataStorageId)
                    .addProperties(EventPropertyKey.DATA_SOURCE_ID, ds);
            eventManager.addEventAsync(EventTopicEnum.INTERNAL_SERENITY, eventBuilder.build());
        });
    }

    /**
     * Periodically drops failed device assignments whose recorder is known to be online again.
     */
    private void checkFailedDevicesConsistentWithFailedRecorders()
    {
        // Only recorders whose last reported state is ONLINE count; recorders never reported are
        // absent from the cache and their assignments stay.
        Set<String> onlineRecorderIds = stateCache.entrySet().stream().filter(m -> m.getValue().getLeft() == DeviceStateEnum.ONLINE).map(Map.Entry::getKey).collect(Collectors.toSet());
        // With no online recorder known there is nothing to drop.
        if (onlineRecorderIds.isEmpty()) {
            return;
        }
        failedDevicesStore.getValues().filter(f -> onlineRecorderIds.contains(f.getRecorderId())).forEach(f -> failedDevicesStore.remove(f.getId()));
    }

    /**
     * Receives the monitored recorder entries assigned to this member and keeps one scheduled
     * MonitorTask per entry, which reports state changes back through onStateChange.
     */
    private class RecorderMgmtListener implements Listener<MonitoredRecorderConfig>
    {

        @Override
        public void onAdd(String key, Optional<MonitoredRecorderConfig> value) throws Exception
        {
            if (!value.isPresent()) {
                LOG.error("Notified of add with no value provided for key {}", key);
                return;
            }
            // The task is built before the duplicate check, but only scheduled when no task for
            // the key existed.
            MonitorTask task = new MonitorTask(clientBuilder, value.get(), config, monitoredRecorderConfigStore, timeTableStore, scheduleStore, deviceStore, this::onStateChange);
            if (tasks.putIfAbsent(key, task) == null) {
                // First check runs at once, then repeats every configured number of seconds.
                scheduler.scheduleTaskWithFixedDelay(task, 0, config.getMonitorCheckIntervalSeconds(), TimeUnit.SECONDS);
            }
        }

        @Override
        public void onRemove(String key, Optional<MonitoredRecorderConfig> value) throws Exception
        {
            // A removed key cancels and cleans up its task if one exists, and drops its cached
            // state so a later add starts from the ONLINE default.
            Optional.ofNullable(tasks.remove(key)).ifPresent(m -> {
                m.cancel();
                m.cleanUp();
            });
            stateCache.remove(key);
        }

        @Override
        public void onModify(String key, Optional<MonitoredRecorderConfig> newValue) throws Exception
        {
            // Modifications for keys without a local task are ignored.
            if (tasks.containsKey(key)) {
                newValue.ifPresent(cfg -> tasks.get(key).updateRecorderConfig(cfg));
            }
        }

        /**
         * Acts only when the reported state or status differs from the cached one, where missing
         * means ONLINE with no status. A first ONLINE report therefore does nothing. When the
         * recorder is ONLINE, its failed assignments are removed. Otherwise each camera assigned
         * to its storage becomes a failed assignment keyed by camera id, with the summed bitrate
         * of the camera's data sources as its load. For example, two sources rated 4000000 and
         * 2000000 give a load of 6000000.
         */
        private void onStateChange(MonitoredRecorderConfig cfg)
        {
            Pair<DeviceStateEnum, Optional<DeviceStatusEnum>> state = Pair.of(cfg.getState(), cfg.getStatus());
            if (!stateCache.getOrDefault(cfg.getId(),
                    Pair.of(DeviceStateEnum.ONLINE, Optional.<DeviceStatusEnum>empty())).equals(state)) {
                stateCache.put(cfg.getId(), state);
                if (cfg.getState() == DeviceStateEnum.ONLINE) {
                    failedDevicesStore.getEntries()
                            .map(Map.Entry::getValue)
                            .filter(f -> f.getRecorderId().equals(cfg.getId()))
                            .map(FailedDeviceAssignment::getId)
                            .forEach(failedDevicesStore::remove);
                } else {
                    try (Resource tx = dataStore.beginReadWriteTransaction()) {
                        DataStorageInfo recorder = dataStore.getById(DeviceInfo.class, cfg.getId()).get().getDataStorage().get();
                        dataStore.readAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(recorder))
                                .forEach(a -> {
                                    String id = a.getCamera().getId();
                                    final int load = dataStore.readAll(DataSourceInfo.class, DataSourceInfo.Field.PARENT.isEqualTo(a.getCamera()))
                                            .stream()
                                            .map(ds -> new ManagedDataSource(ds, recorder))
                                            .mapToInt(assignmentController::getMdsBitRate)
                                            .sum();
                                    // putIfAbsent keeps an existing entry for the same camera, so
                                    // a repeated offline report does not replace its recorder or
                                    // load.
                                    failedDevicesStore.putIfAbsent(id,
                                            FailedDeviceAssignment.builder()
                                                    .id(id)
                                                    .load(load)
                                                    .recorderId(cfg.getId())
                                                    .dataStorageId(a.getDataStorage().getId())
                                                    .build()
                                    );
                                });
                    }
                }
            }
        }
    }

    /**
     * Deleting a recorder device while active removes its entry from the clustered recorder store,
     * which in turn removes its MonitorTask through onRemove.
     */
    private class RecorderDeviceDbHook implements DbHook<DeviceInfo>
    {

        @Override
        public synchronized void postRemove(DeviceInfo device)
        {
            if (device.getType() == DeviceTypeEnum.RECORDER && active.get()) {
                monitoredRecorderConfigStore.remove(device.getId());
            }
        }
    }

    /**
     * Turns pool inserts and removals into entering or leaving failover mode, and pool updates
     * into a subject refresh. All of this runs on the single-thread executor, using the pool's
     * local monitor storage and that storage's first device.
     */
    private class FailoverConfigDbHook implements DbHook<FailoverPoolInfo>
    {

        @Override
        public void postRemove(FailoverPoolInfo entity)
        {
            failoverChangeHandler.execute((RunnableWithCatch) () -> {
                // get throws when the pool has no local monitor, and RunnableWithCatch handles the
                // exception on the executor thread.
                DataStorageInfo localStorage = entity.getMonitors().stream().filter(DataStorageInfo::isLocal).findFirst().get();
                DeviceInfo deviceInfo = localStorage.getDevices().iterator().next();
                onLeavingFailoverMode(deviceInfo, localStorage);
            });
        }

        @Override
        public void postInsert(FailoverPoolInfo entity)
        {
            failoverChangeHandler.execute((RunnableWithCatch) () -> {
                DataStorageInfo localStorage = entity.getMonitors().stream().filter(DataStorageInfo::isLocal).findFirst().get();
                DeviceInfo deviceInfo = localStorage.getDevices().iterator().next();
                onEnteringFailoverMode(deviceInfo, localStorage);
            });
        }

        @Override
        public synchronized void postUpdate(FailoverPoolInfo original, FailoverPoolInfo modified)
        {
            // Refreshes only while active and when a context user is present, so updates made
            // without a user context do not trigger a refresh.
            if (active.get() && auth.getContextUser().isPresent()) {
                failoverChangeHandler.execute((RunnableWithCatch) FailoverImpl.this::refreshFailoverSubjects);
            }
        }
    }
}
