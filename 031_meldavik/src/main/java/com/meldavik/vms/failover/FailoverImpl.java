/*
 * Runs this unit's part in a recorder failover group. On activation it checks whether the local
 * recorder belongs to a failover pool; if it does, it joins a cluster whose name and password come
 * from stored properties and whose member addresses are the hosts of failover-enabled recorders.
 * While joined, cluster stores hold monitored recorder configs, devices, schedules, time tables,
 * manual recordings and failed device assignments: listeners copy them into the local data store,
 * and one MonitorTask per monitored recorder watches that recorder. Database hooks on the failover
 * pool and on devices enter, leave or refresh failover mode on a single-thread executor, and the
 * active flag decides which calls may touch the cluster.
 */
package com.meldavik.vms.failover;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.meldavik.vms.assignment.AssignmentControllerImpl;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterConfig;
import com.meldavik.vms.cluster.api.ClusterFactory;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.LoadDistributor;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.cluster.api.Store;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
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
import com.meldavik.vms.scheduling.api.ManualRecordingManager;
import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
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
import com.meldavik.vms.serenity.types.ManualRecording;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.exceptional.Suppressor;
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
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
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

@Component
public class FailoverImpl implements FailoverGroupConfig {

	/**
	 * Index 0 is the cluster name property and index 1 the cluster password property; joinGroup
	 * inserts them, getOrInitProperty reads or creates them, and onLeavingFailoverMode deletes
	 * both through isIn.
	 */
	private static final ImmutableList<String> FAILOVER_PROP_NAMES = ImmutableList.of("failover_name",
			"failover_password");
	private static final Logger LOG = LoggerFactory.getLogger(FailoverImpl.class);
	/**
	 * Passed as the communication port to every cluster built in joinCluster; it is static, so all
	 * instances share it.
	 */
	private static int failoverHazelcastPort = 6003;

	/**
	 * The cluster and every store field below are assigned only in joinCluster and are not reset
	 * by stop, so they are meaningful only while active is true.
	 */
	private Cluster cluster;
	private DataStore dataStore;
	/**
	 * Backing store of the "FailoverRecorders" load distributor, keyed by recorder device id;
	 * RecorderMgmtListener turns its entries into MonitorTasks.
	 */
	private KVStore<MonitoredRecorderConfig> monitoredRecorderConfigStore;
	/**
	 * Each member writes its own config here in joinCluster; an empty key set at that moment is
	 * what makes a member the preloader.
	 */
	private MemberPropertyStore<MonitoredRecorderConfig> failoverGroupConfigStore;
	private KVStore<RecordingSchedule> scheduleStore;
	private KVStore<MonitoredTimeTable> timeTableStore;
	private KVStore<MonitoredDevice> deviceStore;
	private KVStore<ManualRecording> manualRecordingStore;
	private KVStore<FailedDeviceAssignment> failedDevicesStore;
	/**
	 * Its store is filled and emptied in onStateChange; fda and fdad print its stats, with loads
	 * that are summed bit rates.
	 */
	private LoadDistributor<FailedDeviceAssignment> failedDevicesLoadDistributor;

	/**
	 * Created anew by each joinCluster, because stop shuts the previous one down.
	 */
	private TaskScheduler scheduler;
	private TaskScheduler deviceAddScheduler;
	/**
	 * One thread runs the pool-change work from FailoverConfigDbHook, so entering, leaving and
	 * refreshing failover mode happen one at a time, in the order they were submitted.
	 */
	private ExecutorService failoverChangeHandler;

	/**
	 * Holds one task per monitored recorder id; putIfAbsent in RecorderMgmtListener.onAdd keeps a
	 * second add for the same id from scheduling a second task.
	 */
	private Map<String, MonitorTask> tasks = new ConcurrentHashMap<>();

	private FailoverServiceConfig config;
	private ManualRecordingManager manualRecordingManager;
	/**
	 * joinCluster flips this to true and stop flips it to false, both through getAndSet, so a
	 * second join throws and a second stop does nothing.
	 */
	private AtomicBoolean active = new AtomicBoolean(false);
	private ClusterFactory clusterFactory;
	private AssignmentControllerImpl assignmentController;
	/**
	 * Both hooks are built once with the instance, so stopService can unregister the same objects
	 * that start registered.
	 */
	private FailoverConfigDbHook failoverDbHook = new FailoverConfigDbHook();
	private RecorderDeviceDbHook recorderDbHook = new RecorderDeviceDbHook();
	/**
	 * Holds the last state and status reported for each recorder id; when an id is missing,
	 * onStateChange and fms both treat it as ONLINE with no status.
	 */
	private Map<String, Pair<DeviceStateEnum, Optional<DeviceStatusEnum>>> stateCache = new ConcurrentHashMap<>();
	/**
	 * When true, this member seeds the cluster stores from its own database; when false, it
	 * reconciles its database with what the cluster already holds.
	 */
	private boolean preload;
	private int httpPort;
	private ProductInformation productInfo;
	private SerenityClientBuilder clientBuilder;
	private Authorization auth;

	/**
	 * Only stores the collaborators; the HTTP port is read once here and used for every remote
	 * client this class builds.
	 */
	@Inject
	public FailoverImpl(SerenityClientBuilder clientBuilder, ClusterFactory clusterFactory, DataStore dataStore,
			ManualRecordingManager manualRecordingManager, AssignmentControllerImpl assignmentController,
			HttpConfig httpConfig, ProductInformation productInfo, Authorization auth) {
		this.clientBuilder = clientBuilder;
		this.clusterFactory = clusterFactory;
		this.dataStore = dataStore;
		this.manualRecordingManager = manualRecordingManager;
		this.assignmentController = assignmentController;
		this.productInfo = productInfo;
		this.auth = auth;
		this.httpPort = httpConfig.getHttpPort();
	}

	@Activate
	public void start() {
		// When no configuration is found, the defaults from an empty builder apply.
		config = ConfigUtil.readConfig("com.meldavik.vms.failover", FailoverServiceConfig.class,
				FailoverServiceConfig.builder().build());

		deviceAddScheduler = new TaskScheduler(3, "Failover-DeviceAddition");
		failoverChangeHandler = Executors.newSingleThreadExecutor();

		// The two get() calls throw if the local device or its data storage is missing. The read
		// block is closed before onEnteringFailoverMode, which opens its own read-write
		// transaction.
		try (Resource readBlock = dataStore.beginReadOnlyBlock()) {
			DeviceInfo localDevice = dataStore.getById(DeviceInfo.class, productInfo.getDeviceId()).get();
			DataStorageInfo localRecorder = localDevice.getDataStorage().get();
			if (localRecorder.getFailoverPool().isPresent()) {
				readBlock.close();
				onEnteringFailoverMode(localDevice, localRecorder);
			}
		}
		// The hooks are registered after the startup check, so later pool inserts, removals and
		// updates reach failover mode only through them.
		dataStore.registerDbHook(FailoverPoolInfo.class, failoverDbHook);
		dataStore.registerDbHook(DeviceInfo.class, recorderDbHook);
		// Exposes the @Command methods of this object (fms, cms, fgm, fda, fdad) to the shell.
		CommandHandlerUtil.registerHandlers(this);
	}

	/**
	 * Join a failover group
	 * 
	 * @param remoteRecorder
	 * @param device
	 */
	public synchronized void joinGroup(DataStorageInfo remoteRecorder, DeviceInfo device) {
		// Preconditions: the remote device is not deleted, and the local recorder already has a
		// pool (otherwise IllegalStateException). The method confirms over HTTP that the target is
		// a failover with a group, fetches that group's cluster credentials, resets the local pool
		// to the two recorders and re-enters failover mode with the group's credentials.
		checkArgument(!device.isDeleted());
		try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
			DeviceInfo deviceInfo = dataStore.getById(DeviceInfo.class, productInfo.getDeviceId()).get();
			DataStorageInfo localRecorder = deviceInfo.getDataStorage().get();
			checkState(localRecorder.getFailoverPool().isPresent());
			String hostAddress = device.getHost().toString();
			// Without stored credentials the login uses "admin" for both user name and password; a
			// stored password is decrypted first.
			String userName = device.getUsername().orElse("admin");
			String password = device.getPassword().map(CryptoUtil::decryptString)
					.orElse("admin");
			SerenityClient client = clientBuilder.target(hostAddress, httpPort, false)
					.credentials(userName, password, "LOCAL")
					.build();

				// Embedding the devices filtered by ip equal to the target host makes the remote
				// recorder itself the first entry of the devices list.
				URI uri = UriBuilder.fromPath("/system")
						.queryParam("embed", "{embed}")
						.build(new EmbedParamBuilder().embed(SerenityRelationEnum.MELDAVIK_REL_DEVICES, "ip", hostAddress).build());
				SystemRepresentation sys = client.requestUri(uri).get(SystemRepresentation.class);

				// An empty embedded map, or an empty device list below, aborts the join with
				// IllegalArgumentException before anything is written.
				checkArgument(!sys.getEmbedded().isEmpty(),
						"Failed to embed devices in sys: remote recorder version is too low");
				Devices recorders = (Devices) sys.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICES);
				checkArgument(!recorders.getDevices().isEmpty(),
						"Problem finding the recorder device in its own devices list");
				Device recorder = recorders.getDevices().get(0);
				// Follows the configuration link and then the vxs link of the remote device;
				// either get() throws if the link is absent.
				Config devConfig = client.requestUri(recorder.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION)
						.get())
						.get(Config.class);
				ConfigVxStorage configVxs = client
						.requestUri(devConfig.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VXS).get())
						.get(ConfigVxStorage.class);
				checkArgument(configVxs.isFailoverEnabled().orElse(false), "Target is not configured as a failover");
				checkArgument(configVxs.getFailoverGroup().isPresent(), "Target recorder version is too low",
						recorder.getVersion().get());
				// The remote member's cluster name and password, which this unit adopts so that it
				// joins the same cluster.
				FailoverConfig failoverConfig = client.requestUri("/vxs/internal/failover/cluster")
						.get(MediaType.JSON_UTF_8)
						.getResponseEntity(FailoverConfig.class);
				// onLeavingFailoverMode runs inside this transaction: it deletes the current
				// credential properties and the foreign assignments, schedules and time tables,
				// and stop() leaves the current cluster before the new credentials are written.
				FailoverPoolInfo pool = localRecorder.getFailoverPool().get();
				// Unset all failover assignments
				onLeavingFailoverMode(deviceInfo, localRecorder);
				// Take over the group's cluster name and password
				dataStore.insert(new PropertyInfo(FAILOVER_PROP_NAMES.get(0), failoverConfig.getName()));
				// Because leaving just deleted both properties, getOrInitProperty in
				// onEnteringFailoverMode returns these values instead of generating random ones.
				dataStore.insert(new PropertyInfo(FAILOVER_PROP_NAMES.get(1), failoverConfig.getPassword()));
				// The pool ends up with exactly the local and remote recorders as monitors and
				// with no subjects.
				pool.clearMonitors().clearSubjects().addMonitors(localRecorder).addMonitors(remoteRecorder);
				remoteRecorder.setFailoverPool(pool).setFailoverEnabled(true);
				// The commit comes before entering because onEnteringFailoverMode reads the
				// failover-enabled recorders, which give the member IPs, in a separate
				// transaction.
				transaction.commitAndClose();
				onEnteringFailoverMode(deviceInfo, localRecorder);
		}
	}

	/**
	 * Probe a potential failover server for our local recorder device
	 * 
	 * @param newDevice
	 * @return the remote recorder's data storage with its device attached
	 */
	public DataStorageInfo probeVxS(NewDevice newDevice) {
		// A host takes priority over an ip; with neither, IllegalArgumentException is thrown.
		// Nothing is written to the data store; the result is only a detached description of the
		// remote recorder.
		Host host = newDevice.getHost().orElse(newDevice.getIp().map(Ip::toHost).orElse(null));
		checkArgument(host != null, "ip or host must be provided in NewDevice");
		DeviceInfo.Builder recorder = DeviceInfo.builder().ip(host.toIp())
				.hostname(host.toHostname(false).orElse(null));
		String userName = newDevice.getUsername().orElse("admin");
		String password = newDevice.getPassword().orElse("admin");
		try (SerenityClient client = clientBuilder.target(host.getUriSafeHostString(), httpPort, false)
				.credentials(userName, password, "LOCAL")
				.build()) {
			Versions versions = client.requestUri("/system/versions").get(Versions.class);
			// Prefers API version "5.2" when the remote lists it; for example, supported
			// ["5.1","5.2","6.0"] gives "5.2", while supported ["6.0"] with current "6.0" gives
			// "6.0".
			String version = versions.getSupportedVersions().contains("5.2") ? "5.2" : versions.getCurrentVersion();
			client.setVersion(version);

			// Read the recorder device through the /system?embed=device syntax
			URI sysEmbedDeviceByIp = UriBuilder.fromPath("/system")
					.queryParam("embed", "{embed}")
					.build(new EmbedParamBuilder().embed(SerenityRelationEnum.MELDAVIK_REL_DEVICE).build());
			// The embedded device relation yields the device of the remote system itself, so no
			// search by ip is needed.
			SystemRepresentation sys = client.requestUri(sysEmbedDeviceByIp).get(SystemRepresentation.class);
			checkArgument(!sys.getEmbedded().isEmpty());
			SerenityResource serenityResource = sys.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DEVICE);
			// The embedded resource must be a Device; anything else ends the probe with
			// IllegalArgumentException.
			checkArgument(serenityResource != null && serenityResource instanceof Device);
			Device dev = (Device) serenityResource;
			// Missing remote fields get fixed defaults, such as model "VXS" and version "unknown".
			// The password is kept both encrypted and as a PBKDF2 hash.
			recorder.id(dev.getId())
					.model(dev.getModel().orElse("VXS"))
					.version(dev.getVersion().orElse("unknown"))
					.vendor(dev.getVendor().orElse("Meldavik"))
					.name(dev.getName().orElse(null))
					.type(DeviceTypeEnum.RECORDER)
					.username(userName)
					.password(CryptoUtil.encryptString(password))
					.passwordKey(HashUtil.getPBKDF2Hash(password));
			// A device with no data storage link makes the probe fail with
			// IllegalArgumentException.
			DataStorage dataStorage = client
					.requestUri(dev.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE)
							.orElseThrow(IllegalArgumentException::new))
					.get(DataStorage.class);
			// Links the device and its data storage in both directions, so callers can reach
			// either one from the other.
			DeviceInfo device = recorder.build();
			DataStorageInfo dataStorageInfo = DataStorageInfo.builder().id(dataStorage.getId())
					.name(dataStorage.getName().orElse(null))
					.failoverEnabled(dataStorage.isFailover().orElse(false))
					.addDevices(device)
					.build();
			device.setDataStorage(dataStorageInfo);
			return dataStorageInfo;
		}
	}

	private synchronized void joinCluster(DeviceInfo localRecorder, String clusterName, String clusterPassword,
			List<String> failoverIps) {
		// Throws IllegalArgumentException when a cluster is already joined.
		checkArgument(!active.getAndSet(true), "Already active!");
		// Multicast discovery is off, so members are found only through the given addresses.
		cluster = clusterFactory.buildCluster(ClusterConfig.builder()
				.multicastEnabled(false)
				.name(clusterName)
				.password(clusterPassword)
				.communicationPort(failoverHazelcastPort)
				.addMemberAddresses(failoverIps)
				.build());
		// RecorderMgmtListener is attached when the distributor is created, so MonitorTasks start
		// as soon as entries appear.
		monitoredRecorderConfigStore = cluster.createLoadDistributor("FailoverRecorders",
				MonitoredRecorderConfig.class, new RecorderMgmtListener()).getStore();
		failoverGroupConfigStore = cluster.getMemberPropertyStore("FailoverGroup",
				MonitoredRecorderConfig.class);
		deviceStore = cluster.getKVStore("FailoverDevices", MonitoredDevice.class);
		scheduleStore = cluster.getKVStore("FailoverSchedules", RecordingSchedule.class);
		timeTableStore = cluster.getKVStore("FailoverTimeTables", MonitoredTimeTable.class);
		manualRecordingStore = cluster.getKVStore("FailoverManualRecordings", ManualRecording.class);
		failedDevicesLoadDistributor = cluster.createLoadDistributor("FailedDeviceAssignments",
				FailedDeviceAssignment.class, new FailedDeviceAssignmentListener(assignmentController));
		failedDevicesStore = failedDevicesLoadDistributor.getStore();

		// The "PreloadCheck" lock is held while this member registers itself in the group
		try (Resource lock = deviceStore.tryLock("PreloadCheck", 1, TimeUnit.MINUTES)) {
			// Under the lock the first member to register sees 0 keys and preloads; any later
			// member sees at least that member's entry. For example, if A and B start together, A
			// gets preload true and B gets false.
			preload = failoverGroupConfigStore.getKeySet().size() == 0;
			LOG.info("Starting {} preload", preload ? "with" : "without");
			failoverGroupConfigStore.set(MonitoredRecorderConfig.builder()
					.id(localRecorder.getId())
					.host(localRecorder.getHost())
					.name(localRecorder.getName().orElse(null))
					.build());
		}
		// Five threads shared by the listener replays, the retry jobs and every MonitorTask.
		scheduler = new TaskScheduler(5, "FailoverMonitor");
		// Runs before the other listeners are set up, so the monitored-recorder configs and the
		// local subjects match first.
		prehandleMonitoredRecorderConfig();
		MonitoredDeviceListener deviceListener = new MonitoredDeviceListener(dataStore);
		RecordingScheduleListener scheduleListener = new RecordingScheduleListener(dataStore);
		MonitoredTimeTableListener timeTableListener = new MonitoredTimeTableListener(dataStore);
		// Group members need no prehandling lock, so their listener is registered and existing
		// entries are replayed directly.
		initListener(failoverGroupConfigStore, new RecorderConfigListener(dataStore, false, null));
		initPrehandlingListener("DeviceStore", deviceStore, deviceListener);
		initPrehandlingListener("ScheduleStore", scheduleStore, scheduleListener);
		initPrehandlingListener("TimeTableStore", timeTableStore, timeTableListener);
		initPrehandlingListener("MRStore", manualRecordingStore, new ManualRecordingListener(manualRecordingManager));
		// Schedule retries run every 15 seconds and device retries every 5 minutes, each starting
		// after one interval.
		scheduler.scheduleWithFixedDelay((RunnableWithCatch) scheduleListener::retry, 15, 15, TimeUnit.SECONDS);
		scheduler.scheduleWithFixedDelay((RunnableWithCatch) deviceListener::retry, 5, 5, TimeUnit.MINUTES);
	}

	// Holds a cluster lock so that it can populate/manage monitored recorder configs in isolation
	void prehandleMonitoredRecorderConfig() {
		// In the preload branch the cluster store is filled from the local pool, and the listener
		// is added afterwards without replaying the entries just written. Otherwise the database
		// drops subjects the cluster no longer monitors, together with their assignments,
		// schedules and qualified time tables, and then replays the cluster's entries into the
		// listener.
		try (Resource lock = monitoredRecorderConfigStore.tryLock("Prehandling-MntrCfg", 1, TimeUnit.MINUTES)) {
			if (preload) {
				refreshFailoverSubjects();
				monitoredRecorderConfigStore
						.addEntryListener(new RecorderConfigListener(dataStore, true, failedDevicesStore));
			} else {
				// Reconcile the vxs database with the recorders actually monitored in the cluster
				Set<String> monitoredIds = monitoredRecorderConfigStore.getKeySet();
				try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
					// Only the first failover pool in the database is reconciled.
					FailoverPoolInfo failoverConfigInfo = dataStore.readAll(FailoverPoolInfo.class).get(0);
					for (DataStorageInfo subject : failoverConfigInfo.getSubjects()) {
						if (!monitoredIds.contains(subject.getId())) {
							failoverConfigInfo.removeSubjects(subject);
							dataStore.removeAll(DeviceAssignmentInfo.class,
									DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(subject));
							dataStore.removeAll(ScheduleInfo.class,
									ScheduleInfo.Field.RECORDER_DEVICE.isEqualTo(subject));
							dataStore.removeAll(TimeTableInfo.class,
									TimeTableInfo.Field.ID.like("@" + subject.getId()));
						}
					}
					transaction.commit();
				}
				initListener(monitoredRecorderConfigStore,
						new RecorderConfigListener(dataStore, true, failedDevicesStore));
			}
		}
	}

	/**
	 * Existing entries are replayed as onAdd on the scheduler after the listener is registered, so
	 * an entry added in between may reach the listener twice; an exception on one entry is
	 * suppressed and does not stop the others.
	 */
	private <T> void initListener(Store<T> store, Listener<T> listener) {
		store.addEntryListener(listener);
		scheduler.execute((RunnableWithCatch) () -> Suppressor.start().doSuppressedForEach(store.getEntries(),
				entry -> listener.onAdd(entry.getKey(), Optional.of(entry.getValue())))
				.finish());
	}

	/**
	 * Runs asynchronously on the scheduler, under a lock named after the store id, so two members
	 * do not preload or preclean the same store at once.
	 */
	private <T> void initPrehandlingListener(String id, KVStore<T> store, ListenerWithPrehandling<T> listener) {
		scheduler.execute((RunnableWithCatch) () -> {
			try (Resource lock = monitoredRecorderConfigStore.tryLock("Prehandling-" + id, 1, TimeUnit.MINUTES)) {
				if (preload) {
					// In preload mode the listener loads the store before it is registered.
					listener.preload(store);
					store.addEntryListener(listener);
				} else {
					// We need a registered listener before running preclean, so that no insertion is missed
					// between launching preclean and the caches being ready
					store.addEntryListener(listener);
					listener.preclean(store);
					Suppressor.start().doSuppressedForEach(store.getEntries(),
							entry -> listener.onAdd(entry.getKey(), Optional.of(entry.getValue())))
							.finish();
				}
			}
		});
	}

	/**
	 * Expects an open transaction. It returns the stored value, or stores the given value and
	 * returns it; on first entry both credentials become fresh random UUIDs, and later entries
	 * reuse them.
	 */
	private String getOrInitProperty(String key, String value) {
		PropertyInfo prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(key)).orElse(null);
		if (prop == null) {
			dataStore.insert(new PropertyInfo(key, value));
			return value;
		}
		return prop.getValue();
	}

	/**
	 * Called when becoming part of a failover group.
	 * 
	 * @param localRecorder
	 * @param localStorage
	 */
	private synchronized void onEnteringFailoverMode(DeviceInfo localRecorder, DataStorageInfo localStorage) {
		LOG.info("Entering failover mode!");
		String name;
		String pass;
		// One transaction creates or reads the credentials, removes the local storage's
		// assignments and the local recorder's schedules, and clears the record volume group of
		// every device that has one.
		try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
			name = getOrInitProperty(FAILOVER_PROP_NAMES.get(0), UUID.randomUUID().toString());
			pass = getOrInitProperty(FAILOVER_PROP_NAMES.get(1), UUID.randomUUID().toString());
			dataStore.removeAll(DeviceAssignmentInfo.class,
					DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(localStorage));
			dataStore.removeAll(ScheduleInfo.class, ScheduleInfo.Field.RECORDER_DEVICE.isEqualTo(localRecorder));
			dataStore.update(DeviceInfo.class, DeviceInfo.Field.RECORD_VOLUME_GROUP.exists(),
					DeviceInfo.Field.RECORD_VOLUME_GROUP.set(null));
			transaction.commit();
		}
		// The member addresses are the hosts of all devices whose data storage has failover
		// enabled; they are read after the commit.
		List<String> monitorIps = dataStore
				.readAll(DeviceInfo.class,
						DeviceInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.FAILOVER_ENABLED.isEqualTo(true)))
				.stream()
				.map(r -> r.getHost().toString())
				.collect(Collectors.toList());
		// The cluster is joined first; the local assignments are refreshed only afterwards.
		joinCluster(localRecorder, name, pass, monitorIps);
		assignmentController.refreshLocal(localStorage);
	}

	private synchronized void onLeavingFailoverMode(DeviceInfo localDevice, DataStorageInfo localRecorder) {
		LOG.info("Leaving failover mode!");
		// Removes the cluster credentials, the assignments of other recorders and the schedules and
		// time tables copied from monitored recorders: those name their recorder and have ids
		// qualified with it ("id@recorder"); this recorder's own schedules name none.
		dataStore.removeAll(PropertyInfo.class, PropertyInfo.Field.NAME.isIn(FAILOVER_PROP_NAMES));
		dataStore.removeAll(DeviceAssignmentInfo.class,
				DeviceAssignmentInfo.Field.DATA_STORAGE.notEqualTo(localRecorder));
		dataStore.removeAll(ScheduleInfo.class, ScheduleInfo.Field.RECORDER_DEVICE.exists());
		dataStore.removeAll(TimeTableInfo.class, TimeTableInfo.Field.ID.like("@"));
		// The database is cleaned before the cluster is left. No transaction is opened here, so in
		// joinGroup the deletions become part of the caller's transaction.
		stop();
		assignmentController.refreshLocal(localRecorder);
	}

	@Deactivate
	public void stopService() {
		// The pool-change executor is stopped first, so a queued hook task cannot re-enter
		// failover mode after stop().
		failoverChangeHandler.shutdownNow();
		dataStore.unregisterDbHook(FailoverPoolInfo.class, failoverDbHook);
		dataStore.unregisterDbHook(DeviceInfo.class, recorderDbHook);
		stop();
		deviceAddScheduler.shutdownNow();
	}

	/**
	 * Stops failover monitoring on this unit and leaves the cluster
	 */
	synchronized void stop() {
		// Does nothing when not active, so repeated calls are harmless; each step is suppressed so
		// one failure does not skip the rest. The group's stores are left to the other members
		// (closing one destroys its map cluster-wide); closing the cluster leaves it.
		if (active.getAndSet(false)) {
			// Logs this member's cluster id and the member count while the cluster is still open.
			LOG.info("Shutting down failover monitoring on this unit {} {}", cluster.getLocalClusterId(),
					cluster.getClusterMembers().size());
			// Tasks are cancelled before their scheduler shuts down, and they are cleaned up only
			// after the cluster is closed and the state cache cleared.
			Suppressor.start().doSuppressedForEach(tasks.values(), AbstractTask::cancel)
					.doSuppressed(scheduler::shutdownNow)
					.doSuppressed(() -> scheduler.awaitTermination(2, TimeUnit.SECONDS))
					.doSuppressed(cluster::close)
					.doSuppressed(stateCache::clear)
					.doSuppressedForEach(tasks.values(), task -> task.cleanUp())
					.doSuppressed(tasks::clear)
					.suppress();
		}
	}

	/**
	 * Populate the monitored recorder configs from the subjects of this failover group
	 * This should be invoked whenever the failover pool changes.
	 */
	private synchronized void refreshFailoverSubjects() {
		// Reads the local data storage through its LOCAL flag; get() throws if there is no local
		// storage or it has no pool.
		try (Resource readBlock = dataStore.beginReadOnlyBlock()) {
			DataStorageInfo localDataStorage = dataStore
					.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
			FailoverPoolInfo failoverConfig = localDataStorage.getFailoverPool().get();
			Set<String> ids = new HashSet<>();
			for (DataStorageInfo subjectDataStorage : failoverConfig.getSubjects()) {
				// The first device of each subject storage is taken as that subject's recorder.
				DeviceInfo subject = subjectDataStorage.getDevices().iterator().next();
				ids.add(subject.getId());
				MonitoredRecorderConfig.Builder builder = MonitoredRecorderConfig.builder();
				// Credentials are copied only when a username is stored; the password is decrypted
				// for the config.
				if (subject.getUsername().isPresent()) {
					builder.username(subject.getUsername().orElse(null))
							.password(subject.getPassword().map(CryptoUtil::decryptString).orElse(null));
				}
				MonitoredRecorderConfig newCfg = builder
						.id(subject.getId())
						.host(subject.getHost())
						.name(subject.getName().orElse(null))
						.videoStreamSource(subjectDataStorage.getVideoStreamSource())
						.retentionLimit(subjectDataStorage.getRetentionLimit())
						.state(subject.getState())
						.build();
				// A config already stored for a subject is left as it is, so this only adds new
				// subjects.
				monitoredRecorderConfigStore.putIfAbsent(subject.getId(), newCfg);
			}
			// Remove monitored configs of recorders that are no longer subjects
			Sets.difference(monitoredRecorderConfigStore.getKeySet(), ids).forEach(monitoredRecorderConfigStore::remove);
		}
	}

	@Command(description = "Failover monitor stats")
	public void fms(ShellPrintWriter printWriter) {
		if (active.get()) {
			OutputTable table = OutputTable.builder()
					.title("Failover Monitor stats")
					.columns("IP", "ID", "State", "Last Contact Time", "Next Sync Time")
					.shellPrintWriter(printWriter)
					.build();
			// Lists only the recorders with a task on this member.
			for (MonitorTask task : tasks.values()) {
				MonitoredRecorderConfig recorder = task.getRecorder();
				// The status is shown when present, otherwise the state; recorders with no cached
				// entry show ONLINE.
				Pair<DeviceStateEnum, Optional<DeviceStatusEnum>> state = stateCache.getOrDefault(recorder.getId(),
						Pair.of(DeviceStateEnum.ONLINE, Optional.empty()));
				table.addRow(recorder.getHost(), recorder.getId(),
						state.getRight().isPresent() ? state.getRight().get() : state.getLeft(),
						task.getLastContactTime(),
						task.getNextSyncTime());
			}
			table.print();
		} else {
			printWriter.println("Not currently in failover mode");
		}
	}

	@Command(description = "Clustered monitor state")
	public void cms(ShellPrintWriter printWriter) {
		if (active.get()) {
			OutputTable table = OutputTable.builder()
					.title("Clustered Monitor stats")
					.columns("IP", "ID", "State", "Retention Limit", "Stream Source")
					.shellPrintWriter(printWriter)
					.build();
			// Reads the cluster store, so every monitored recorder in the group is listed, whether
			// or not this member runs its task.
			monitoredRecorderConfigStore.getValues().forEach(m -> table.addRow(m.getHost(), m.getId(), m.getState(),
					m.getRetentionLimit(), m.getVideoStreamSource()));
			table.print();
		} else {
			printWriter.println("Not currently in failover mode");
		}
	}

	@Command(description = "Failover group members")
	public synchronized void fgm(ShellPrintWriter printWriter) {
		// Prints nothing when not in failover mode, unlike fms and cms.
		if (active.get()) {
			OutputTable table = OutputTable.builder()
					.title("Failover group members")
					.columns("IP", "ID", "State")
					.shellPrintWriter(printWriter)
					.build();
			failoverGroupConfigStore.getValues()
					.forEach(m -> table.addRow(m.getHost(), m.getId(), m.getState()));
			table.print();
		}
	}

	@Command(description = "Print stats about failed device assignments")
	public void fda(ShellPrintWriter spw) {
		// Loads are printed as bit rates because onStateChange fills them with summed interface
		// bit rates.
		failedDevicesLoadDistributor.printAssignmentStats(spw, "Failed Device Assignments", AutoScale::bitrate);
	}

	@Command(description = "Print stats about failed device assignment distribution")
	public void fdad(ShellPrintWriter spw) {
		failedDevicesLoadDistributor.printLoadStats(spw, "Failed Device Assignment Distribution", AutoScale::bitrate);
	}

	/**
	 * Enters, leaves or refreshes failover mode when the failover pool changes
	 * 
	 */
	private class FailoverConfigDbHook implements DbHook<FailoverPoolInfo> {

		@Override
		public void postRemove(FailoverPoolInfo entity) {
			// Runs on the pool-change executor. The local monitor in the removed pool gives the
			// device passed to onLeavingFailoverMode, and get() throws if the pool has no local
			// monitor.
			failoverChangeHandler.execute((RunnableWithCatch) () -> {
				DataStorageInfo localStorage = entity.getMonitors().stream().filter(DataStorageInfo::isLocal)
						.findFirst().get();
				DeviceInfo deviceInfo = localStorage.getDevices().iterator().next();
				onLeavingFailoverMode(deviceInfo, localStorage);
			});
		}

		@Override
		public void postInsert(FailoverPoolInfo entity) {
			// Same lookup as postRemove, but it enters failover mode with the new pool's local
			// monitor.
			failoverChangeHandler.execute((RunnableWithCatch) () -> {
				DataStorageInfo localStorage = entity.getMonitors().stream().filter(DataStorageInfo::isLocal)
						.findFirst().get();
				DeviceInfo deviceInfo = localStorage.getDevices().iterator().next();
				onEnteringFailoverMode(deviceInfo, localStorage);
			});
		}

		/**
		 * Synchronized on the hook; the refresh itself runs later on the pool-change executor,
		 * after updates made earlier in the queue.
		 */
		@Override
		public synchronized void postUpdate(FailoverPoolInfo original, FailoverPoolInfo modified) {
			// Only refresh for updates made in a user context
			if (active.get() && auth.getContextUser().isPresent()) {
				failoverChangeHandler.execute((RunnableWithCatch) () -> {
					refreshFailoverSubjects();
				});
			}
		}

	}

	/**
	 * Watch for recorder deletions locally, and remove them from the monitored recorder configs
	 *
	 */
	private class RecorderDeviceDbHook implements DbHook<DeviceInfo> {

		@Override
		public synchronized void postRemove(DeviceInfo device) {
			// Ignores non-recorder devices and does nothing while not in failover mode; removing
			// the cluster entry triggers onRemove on the members' RecorderMgmtListener.
			if (device.getType() == DeviceTypeEnum.RECORDER && active.get()) {
				monitoredRecorderConfigStore.remove(device.getId());
			}
		}

	}

	private class RecorderMgmtListener implements Listener<MonitoredRecorderConfig> {

		@Override
		public void onAdd(String key, Optional<MonitoredRecorderConfig> value) throws Exception {
			// An add without a value is only logged; no task is created.
			if (!value.isPresent()) {
				LOG.error("Notified of add with no value provided for key {}", key);
				return;
			}
			// The task is built before the map check; if a task for the key already exists, this
			// one is dropped without being scheduled.
			MonitorTask task = new MonitorTask(clientBuilder, value.get(), config,
					monitoredRecorderConfigStore, timeTableStore,
					scheduleStore, deviceStore, manualRecordingStore, this::onStateChange);
			if (tasks.putIfAbsent(key, task) == null) {
				// The first check runs at once, then once per configured interval.
				scheduler.scheduleTaskWithFixedDelay(task, 0, config.getMonitorCheckIntervalSeconds(),
						TimeUnit.SECONDS);
			}
		}

		@Override
		public void onRemove(String key, Optional<MonitoredRecorderConfig> value) throws Exception {
			// Removing the cached state means a recorder that is added again starts from the
			// default ONLINE state.
			Optional.ofNullable(tasks.remove(key)).ifPresent(m -> {
				m.cancel();
				m.cleanUp();
			});
			stateCache.remove(key);
		}

		@Override
		public void onModify(String key, Optional<MonitoredRecorderConfig> newValue) throws Exception {
			// Only forwards the new config to an existing task; for an unknown key no task is
			// created.
			if (tasks.containsKey(key)) {
				newValue.ifPresent(cfg -> tasks.get(key).updateRecorderConfig(cfg));
			}
		}

		/**
		 * Called by MonitorTask with the recorder's current config. A report that matches the
		 * cached pair, such as a first ONLINE report with no status, is ignored. A change to
		 * ONLINE removes every failed assignment of that recorder. Any other state records one
		 * failed assignment per camera assigned to the recorder; putIfAbsent keeps existing
		 * entries.
		 */
		private void onStateChange(MonitoredRecorderConfig cfg) {
			Pair<DeviceStateEnum, Optional<DeviceStatusEnum>> state = Pair.of(cfg.getState(), cfg.getStatus());
			Pair<DeviceStateEnum, Optional<DeviceStatusEnum>> existing = stateCache.getOrDefault(cfg.getId(),
					Pair.of(DeviceStateEnum.ONLINE, Optional.empty()));
			if (!existing.equals(state)) {
				stateCache.put(cfg.getId(), state);
				if (cfg.getState() == DeviceStateEnum.ONLINE) {
					failedDevicesStore.getEntries()
							.map(Map.Entry::getValue)
							.filter(f -> f.getRecorderId().equals(cfg.getId()))
							.map(FailedDeviceAssignment::getId)
							.forEach(failedDevicesStore::remove);
				} else {
					// Track the recorder's camera assignments in the cluster as failed device assignments
					try (Resource transaction = dataStore.beginReadWriteTransaction()) {
						// get() throws when the recorder device or its data storage is not in the
						// local database.
						DataStorageInfo recorder = dataStore.getById(DeviceInfo.class, cfg.getId()).get()
								.getDataStorage().get();
						dataStore.readAll(DeviceAssignmentInfo.class,
								DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(recorder)).forEach(a -> {
									String id = a.getCamera().getId();
									// For example, a camera with two data sources whose interfaces
									// run at 2000 and 500 gets a load of 2500.
									int load = dataStore.readAll(DataSourceInfo.class,
											DataSourceInfo.Field.PARENT.isEqualTo(a.getCamera())).stream()
											.flatMap(ds -> ds.getDataInterfaces().stream())
											.mapToInt(DataInterfaceInfo::getBitRate).sum();
									failedDevicesStore.putIfAbsent(id, FailedDeviceAssignment.builder()
											.id(id)
											.load(load)
											.recorderId(cfg.getId())
											.dataStorageId(a.getDataStorage().getId())
											.build());
								});
					}
				}
			}
		}

	}

}
