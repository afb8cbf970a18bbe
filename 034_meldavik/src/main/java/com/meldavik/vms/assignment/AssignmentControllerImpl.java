/*
 * Keeps the local recorder's working set of data sources and the driver manager's running devices
 * in line with the device assignments stored in the data store. Two signal threads do the work.
 * The refresh thread runs every 15 seconds or when signalled: it rebuilds the list of enabled data
 * sources, either from local assignments or from devices assumed during failover, updates
 * managedDataSources with diagnostic events, and signals the controller thread when anything
 * changed. The controller thread runs every 5 minutes or when signalled: it computes a run level
 * per device and then adjusts, starts or removes devices in the driver manager. Database hooks,
 * shell commands, assignDevice and the failover callbacks only feed these threads by signalling
 * them, and start must run before any of them, since it sets the local data storage and the update
 * executor.
 */
package com.meldavik.vms.assignment;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.assignment.api.ManagedDataSource;
import com.meldavik.vms.business.api.DeviceReplacementHelper;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.test.EnsureStableStateForTest;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.test.TestInitialization;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import com.meldavik.vms.vxs.db.types.FailoverPoolInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AssignmentControllerImpl implements AssignmentController, DeviceReplacementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(AssignmentControllerImpl.class);
    /**
     * Device types the hooks react to and that VX Pro may add from its commissioned list: the
     * driver device types plus ANALYTIC_SERVER, which the static block adds.
     */
    private static final Set<DeviceTypeEnum> TYPES_OF_INTEREST = EnumSet.copyOf(DriverManager.DRIVER_DEVICE_TYPES);

    static {
        // assignDevice still checks DRIVER_DEVICE_TYPES, so an analytic server can trigger a
        // refresh but cannot be assigned through it.
        TYPES_OF_INTEREST.add(DeviceTypeEnum.ANALYTIC_SERVER);
    }

    private DataStore dataStore;
    /**
     * Keyed by data storage id. start puts the local recorder here, and onAssumeResponsibility
     * adds each failed recorder whose device is taken over. assignDevice uses the first value as
     * its target.
     */
    private Map<String, DataStorageInfo> managedRecorders = new ConcurrentHashMap<>();
    /**
     * Assumed device id mapped to the id of the failed data storage it came from.
     * onAssumeResponsibility fills it, onRelinquishResponsibility empties it, and the controller
     * gives these devices the event or monitor level instead of INIT.
     */
    private Map<String, String> managedDevices = new ConcurrentHashMap<>();

    /**
     * Data source id mapped to its ManagedDataSource; the bitrate and count totals are sums over
     * this map, and it is changed only by tryAddingSources and removeUnassignedSources.
     */
    private Map<String, ManagedDataSource> managedDataSources = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by refreshAssignments on VX Pro, never mutated in place, so the
     * controller thread always reads a complete set. Until the first refresh it is empty, and on
     * VX Pro the controller then keeps no device at all.
     */
    private Set<String> commissionedDevices = Collections.emptySet();

    private ProductInformation product;
    /**
     * refreshLocal sets it from the local data storage's failover flag; while it is true,
     * assignDevice refuses and refreshAssignments builds sources from managedDevices.
     */
    private AtomicBoolean isActingFailoverMonitor = new AtomicBoolean(false);

    private EventManager eventManager;
    private DriverManagerControl driverManagerControl;

    /**
     * Runs controlTheDriverManager at least every five minutes and again whenever signalled.
     */
    private SignalThread controllerThread = new SignalThread("AssignmentController", this::controlTheDriverManager).withRunInterval(5, TimeUnit.MINUTES);
    /**
     * Runs refreshAssignments at least every 15 seconds and again whenever signalled.
     */
    private SignalThread refreshManagedSourcesThread = new SignalThread("AssigmentRefresh", this::refreshAssignments).withRunInterval(15, TimeUnit.SECONDS);

    private DeviceDbHook deviceDbHook = new DeviceDbHook();
    /**
     * Serialises controlTheDriverManager runs. It is not the object monitor, so a controller pass
     * can overlap the synchronized methods such as refreshAssignments and assignDevice.
     */
    private final Object controlLock = new Object();
    private Optional<Licensing> licensingOpt;
    private String dataStorageId;
    private DataStorageInfo localDataStorage;

    /**
     * Created in start; the device hook pushes driver updates onto it so the database hook returns
     * without waiting on the driver manager.
     */
    private ExecutorService updateExecutor;

    //used for testing
    private boolean alwaysRequireEvents = false;
    /**
     * Any schedule change re-runs the controller, because active schedule triggers decide whether
     * devices need the EVENTS run level. It is registered only on VXS.
     */
    private DbHook<ScheduleInfo> scheduleDbHook = new DbHook<ScheduleInfo>() {
        @Override
        public void postInsert(ScheduleInfo entity) {
            controllerThread.signal();
        }

        @Override
        public void postUpdate(ScheduleInfo original, ScheduleInfo modified) {
            controllerThread.signal();
        }

        @Override
        public void postRemove(ScheduleInfo entity) {
            controllerThread.signal();
        }
    };

    /**
     * Ignores aggregated devices, and for the types of interest asks the refresh thread to rebuild
     * sources rather than editing state itself.
     */
    private class DeviceDbHook implements DbHook<DeviceInfo> {

        @Override
        public void postInsert(DeviceInfo entity) {
            if (entity.isAggregated()) {
                return;
            }

            if (TYPES_OF_INTEREST.contains(entity.getType())) {
                invalidateAssignmentCache();
            }

        }

        @Override
        public void postRemove(DeviceInfo entity) {
            if (entity.isAggregated()) {
                return;
            }

            if (TYPES_OF_INTEREST.contains(entity.getType())) {
                invalidateAssignmentCache();
            }
        }

        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            if (modified.isAggregated()) {
                return;
            }
            // An entity that was already deleted before this update is neither pushed to the
            // driver nor refreshed.
            if (original.isDeleted()) {
                return;
            }

            if (TYPES_OF_INTEREST.contains(original.getType())) {
                // Credentials, hostname, port, endpoints or driver changes need a driver update.
                // An IP change counts only when the device has no hostname; for example, a device
                // with a hostname whose IP alone changes gets just a cache invalidation.
                boolean patchRequiresUpdatingDriverManager = modified.hasModifiedFields(
                        DeviceInfo.Field.USERNAME,
                        DeviceInfo.Field.PASSWORD_KEY,
                        DeviceInfo.Field.HOSTNAME,
                        DeviceInfo.Field.PORT,
                        DeviceInfo.Field.ENDPOINTS,
                        DeviceInfo.Field.DRIVER)
                        || (!modified.getHostname().isPresent() && modified.hasModifiedFields((DeviceInfo.Field.IP)));

                // A device deleted by this very update is not pushed to the driver; its removal
                // happens when refresh and the controller drop it.
                if (!modified.isDeleted() && patchRequiresUpdatingDriverManager) {
                    AlwaysLogger.log("Device driver for {} is being updated.  This will cause a recording gap.", modified.getId());
                    // The driver update runs on the update executor rather than on the hook's thread.
                    updateExecutor.execute((RunnableWithCatch) () -> {
                        DeviceInfo cameraDeviceInfo = modified;
                        // Init data is built from the modified entity, so the driver receives the
                        // new credentials or address.
                        driverManagerControl.updateDevice(modified.getId(), DeviceUtil.buildDriverInitData(cameraDeviceInfo));
                    });
                }
                invalidateAssignmentCache();
            }
        }
    }

    /**
     * Only stores the collaborators; no database or thread work happens until start.
     */
    @Inject
    public AssignmentControllerImpl(DataStore dataStore,
                                    EventManager eventManager,
                                    DriverManagerControl driverManagerControl,
                                    ProductInformation product,
                                    Optional<Licensing> licensingOpt) {
        this.dataStore = dataStore;
        this.eventManager = eventManager;
        this.driverManagerControl = driverManagerControl;
        this.product = product;
        this.licensingOpt = licensingOpt;
    }

    @Activate
    public void start() {
        // The local data storage must exist; checkState throws IllegalStateException otherwise,
        // which aborts activation before any hook or thread is started.
        localDataStorage = dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true))
                .orElse(null);
        Preconditions.checkState(localDataStorage != null, "Local recorder not in database.  Is something wrong with the ProductInformation service?");
        dataStorageId = localDataStorage.getId();
        managedRecorders.put(dataStorageId, localDataStorage);

        // Only MULTICAST selects multicast transport; every other xcast value falls to unicast.
        switch (localDataStorage.getXcast()) {
            case MULTICAST:
                driverManagerControl.setTransportPreference(TransportPreference.MULTICAST);
                break;
            default:
                driverManagerControl.setTransportPreference(TransportPreference.UNICAST);
        }

        // At startup each device still carrying UNAUTHENTICATED has that status removed, all
        // inside one read-write transaction committed together.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.STATUS.contains(DeviceStatusEnum.UNAUTHENTICATED))
                    .forEach(dev -> {
                        dev.removeStatus(DeviceStatusEnum.UNAUTHENTICATED);
                    });

            tx.commit();
        }

        CommandHandlerUtil.registerHandlers(this);
        dataStore.registerDbHook(DeviceInfo.class, deviceDbHook);
        // The schedule hook is needed only on VXS; VX Pro always uses events, so schedule triggers
        // do not change its run levels.
        if (product.getProductType() == ProductInformation.ProductType.VXS) {
            dataStore.registerDbHook(ScheduleInfo.class, scheduleDbHook);
        }
        controllerThread.startAsync();
        refreshManagedSourcesThread.startAsync();
        // Signalled at once so the first source list is built without waiting for the 15-second
        // interval.
        refreshManagedSourcesThread.signal();
        updateExecutor = Executors.newCachedThreadPool();
        // Runs asynchronously so start does not wait on the licensing check for the VXPRO and VXS
        // product types.
        ParallelUtil.doAsynchronous(() -> LicensingGuard.checkWithExtremePrejudice(ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXS));
    }

    @Deactivate
    public void stop() {
        // Threads are stopped before the executor is shut down and the hooks are unregistered. The
        // schedule hook is unregistered on every product, including those where start never
        // registered it.
        Suppressor.start()
                .doSuppressed(controllerThread::stopAsync)
                .doSuppressed(refreshManagedSourcesThread::stopAsync)
                .doSuppressed(updateExecutor::shutdownNow)
                .doSuppressed(() -> dataStore.unregisterDbHook(DeviceInfo.class, deviceDbHook))
                .doSuppressed(() -> dataStore.unregisterDbHook(ScheduleInfo.class, scheduleDbHook))
                .finish();
    }

    /**
     * Synchronized with the other state-changing methods. When the failover flag flips,
     * managedRecorders is cleared and both threads are signalled. When the flag is off, the local
     * recorder is put back. Example: true to false clears the map, then re-adds the local
     * recorder. False to true clears it and leaves it empty until a device is assumed.
     */
    public synchronized void refreshLocal(DataStorageInfo local) {
        boolean enabled = local.isFailoverEnabled();
        if (enabled != isActingFailoverMonitor.getAndSet(enabled)) {
            managedRecorders.clear();
            refreshManagedSourcesThread.signal();
            controllerThread.signal();
        }

        if (!enabled) {
            managedRecorders.put(local.getId(), local);
        }
    }

    public synchronized void onAssumeResponsibility(String deviceId, String recorderId, Optional<String> dataStorageIdOpt) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Prefers the given data storage id. Otherwise it falls back to the data storage whose
            // device list holds the recorder device; both fallback lookups call get() and throw if
            // nothing matches.
            DataStorageInfo dataStorage = dataStorageIdOpt.flatMap(id -> dataStore.getById(DataStorageInfo.class, id))
                    .orElse(null);
            if (dataStorage == null) {
                DeviceInfo device = dataStore.getById(DeviceInfo.class, recorderId).get();
                dataStorage = dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.DEVICES.contains(device)).get();
            }
            Preconditions.checkArgument(dataStorage != null, "Unknown DatAStorage", dataStorageIdOpt, recorderId);
            String failedDataStorageId = dataStorage.getId();

            // Only the first device assumed from a given data storage raises the OFFLINE failover
            // event; later devices from the same storage add nothing.
            if (managedRecorders.put(failedDataStorageId, dataStorage) == null) {
                LOG.info("Assuming responsibility for {}", dataStorage);
                eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, StatusEvent.builder()
                        .id(recorderId)
                        .type(EventType.FAILOVER)
                        .status(StatusEvent.Status.OFFLINE)
                        .scope(StatusEvent.Scope.DEVICE)
                        .affectedResource(dataStorage)
                        .build());
            }

            // The assignment row uses the device id as its own id, which is what
            // onRelinquishResponsibility removes by. If the device row is missing, the transaction
            // closes without a commit and no row is written.
            if (managedDevices.put(deviceId, failedDataStorageId) == null) {
                LOG.debug("Assumed responsibility for {} on {}", deviceId, failedDataStorageId);

                // Record the assumed device as assigned to the local recorder
                dataStore.getById(DeviceInfo.class, deviceId).ifPresent(camera -> {
                    dataStore.insert(DeviceAssignmentInfo.builder()
                            .camera(camera)
                            .dataStorage(localDataStorage)
                            .id(deviceId)
                            .build());

                    tx.commit();
                });

                refreshManagedSourcesThread.signal();
            }
        }
    }

    /**
     * Unknown device ids are ignored; for a known one, the refresh thread drops its sources and
     * the assignment row keyed by the device id is deleted.
     */
    public synchronized void onRelinquishResponsibility(String deviceId) {
        if (managedDevices.remove(deviceId) != null) {
            refreshManagedSourcesThread.signal();
            dataStore.removeById(DeviceAssignmentInfo.class, deviceId);
            LOG.debug("Relinquished responsibility for camera {}", deviceId);
        }
    }

    /**
     * The starting bitrate and count come from the current map and are used only for the log
     * lines. Each listed source is put into the map, but only ids not already present raise an
     * ADDED event and mark a change. Example: 2 sources at 4 Mbps in the map plus a list of 3, one
     * of them new at 2 Mbps, logs 6 Mbps over 3 sources and returns true.
     */
    private boolean tryAddingSources(List<ManagedDataSource> assignedSources, boolean isFailoverMonitoring) {
        long bitrate = managedDataSources.values().stream().mapToLong(AssignmentControllerImpl::getMdsBitRate).sum();
        int count = managedDataSources.values().size();

        LOG.debug("Trying to assign sources: currently {}/{}, pending {}", bitrate,
                count,
                assignedSources.size());

        boolean changed = false;
        for (int i = 0; i < assignedSources.size(); ) {
            ManagedDataSource mds = assignedSources.get(i++);
            DataSourceInfo ds = mds.getDataSource();
            if (!managedDataSources.containsKey(ds.getId())) {
                bitrate += getMdsBitRate(mds);
                changed = true;
                count++;
                eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, StatusEvent.builder()
                        .id(ds.getId())
                        .type(EventType.FAILOVER)
                        .status(StatusEvent.Status.ADDED)
                        .affectedResource(ds)
                        .scope(StatusEvent.Scope.DATA_SOURCE)
                        .build());
            }
            // An existing id is overwritten with the newest ManagedDataSource, for example with
            // updated data storage details, without counting as a change.
            managedDataSources.put(ds.getId(), mds);


        }

        LOG.debug("Tried to assign sources: currently {}/{}", bitrate, count);
        return changed;
    }

    /**
     * Keeps only ids present in the given list and raises a REMOVED event for every other id; it
     * returns true if any entry was dropped.
     */
    private boolean removeUnassignedSources(List<ManagedDataSource> dataSources) {
        boolean changed = false;
        Set<String> dsIds = dataSources.stream()
                .map(ManagedDataSource::getDataSource)
                .map(DataSourceInfo::getId).collect(Collectors.toSet());

        //remove managed sources that are no longer assigned
        for (String unwantedId : Sets.difference(managedDataSources.keySet(), dsIds)) {
            changed = true;

            ManagedDataSource removed = managedDataSources.remove(unwantedId);
            eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, StatusEvent.builder()
                    .id(unwantedId)
                    .status(StatusEvent.Status.REMOVED)
                    .type(EventType.FAILOVER)
                    .scope(StatusEvent.Scope.DATA_SOURCE)
                    .affectedResource(removed.getDataSource())
                    .build());
        }

        return changed;
    }

    @Override
    public List<DataStorageInfo> getManagedRecorders() {
        // Returns a snapshot, so callers do not see later failover changes.
        return ImmutableList.copyOf(managedRecorders.values());
    }

    @Command(description = "Managed data source stats")
    public void mdss(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder().title("Managed data source stats").columns("ID", "IP", "Bitrate").shellPrintWriter(printWriter).build();
        for (ManagedDataSource mds : getManagedSources()) {
            DataSourceInfo dataSourceInfo = mds.getDataSource();
            table.addRow(dataSourceInfo.getId(),
                    dataSourceInfo.getParent().getHost(),
                    AutoScale.bitrate(getMdsBitRate(mds)));
        }
        table.print();

        int count = getCountOfAssignedDataSources();
        long bitrate = getAssignedBitrate();
        printWriter.printf("Cumulative %d sources, %s total%n", count, AutoScale.bitrate(bitrate));
    }

    @Command(description = "Invalidate assignment cache")
    public void iac() {
        invalidateAssignmentCache();
        controllerThread.signal();
    }

    public Collection<ManagedDataSource> getManagedSources() {
        return ImmutableList.copyOf(managedDataSources.values());
    }

    public void invalidateAssignmentCache() {
        refreshManagedSourcesThread.signal();
    }

    @Override
    public long getAssignedBitrate() {
        return getManagedSources().stream().mapToLong(AssignmentControllerImpl::getMdsBitRate).sum();
    }

    /**
     * Picks interfaces by their number. Example: interface 1 at 4000 and interface 2 at 500 give
     * 4000 for PRIMARY, 500 for SECONDARY and 4500 for BOTH. No interfaces give 0; a single
     * interface gives its rate for any source setting.
     */
    public static int getMdsBitRate(ManagedDataSource mds) {
        Set<DataInterfaceInfo> dataInterfaces = mds.getDataSource().getDataInterfaces();
        if (dataInterfaces.size() == 0) {
            return 0;
        }

        StreamSourceEnum streamSource = mds.getDataStorage().getVideoStreamSource();
        List<DataInterfaceInfo> sortedInterfaces = dataInterfaces.stream()
                .sorted(Comparators.forField(DataInterfaceInfo::getNumber))
                .collect(Collectors.toList());

        if ((sortedInterfaces.size() == 1) || (streamSource == StreamSourceEnum.PRIMARY)) {
            return sortedInterfaces.get(0).getBitRate().intValue();
        } else if (streamSource == StreamSourceEnum.SECONDARY) {
            return sortedInterfaces.get(1).getBitRate().intValue();
        } else if (streamSource == StreamSourceEnum.BOTH) {
            return sortedInterfaces.get(0).getBitRate().intValue() + sortedInterfaces.get(1).getBitRate().intValue();
        } else {
            // Reached with two or more interfaces and a stream source outside the three handled
            // values, including null.
            throw new IllegalStateException("Unknown stream source");
        }
    }

    @Override
    public int getCountOfAssignedDataSources() {
        return getManagedSources().size();
    }

    @Override
    public synchronized AssignmentResponse assignDevice(String deviceId, Optional<String> driverId, Optional<String> volumeId) {
        // A failover monitor only records assumed devices, so it accepts no direct assignments.
        if (isActingFailoverMonitor.get()) {
            return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE, "Acting as failover monitor");
        }

        long assignedBitrate = getAssignedBitrate();
        int countOfAssignedDataSources = getCountOfAssignedDataSources();

        // Takes whichever recorder ConcurrentHashMap iteration yields first; start and
        // refreshLocal put the local data storage there when failover is off.
        DataStorageInfo localRecorder = managedRecorders.values().iterator().next();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo camera = (DeviceInfo) dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            if (camera == null || camera.isDeleted()) {
                return new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE, "No such device");
            }

            // Only driver device types can be assigned, which excludes ANALYTIC_SERVER even though
            // the hooks watch it.
            if (!DriverManager.DRIVER_DEVICE_TYPES.contains(camera.getType())) {
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE, "Specified device cannot be assigned to recorder");
            }

            // A camera can hold only one assignment, whichever recorder it points at.
            DeviceAssignmentInfo assignmentInfo = dataStore.readOne(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.CAMERA.isEqualTo(camera)).orElse(null);
            if (assignmentInfo != null) {
                //already assigned
                return new AssignmentResponse(AssignmentResponseCode.DEVICE_ALREADY_ASSIGNED, "Device already assigned");
            }

            // Marks the camera INITIALIZING unless it already is, or the driver manager already
            // reports it initialized or failed.
            boolean isInitializing = camera.getStatus().contains(DeviceStatusEnum.INITIALIZING);
            boolean isInitialized = driverManagerControl.getManagedDevice(deviceId).map(md -> md.isInitialized() || md.isFailed()).orElse(false);
            if (!isInitializing && !isInitialized) {
                camera.addStatus(DeviceStatusEnum.INITIALIZING);
            }

            // Reads every data source of the camera, enabled or not; the next refreshAssignments
            // keeps only the enabled ones.
            List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class, DataSourceInfo.Field.PARENT.isEqualTo(camera));
            List<ManagedDataSource> newManagedDataSources = dataSources.stream()
                    .map(ds -> new ManagedDataSource(ds, localRecorder))
                    .collect(Collectors.toList());

            LOG.info("Assigning device {} [{}, {}]", camera.getHost(), countOfAssignedDataSources, AutoScale.bitrate(assignedBitrate));
            // A random UUID is the assignment id here, unlike failover assignments, which reuse
            // the device id.
            assignmentInfo = dataStore.insert(DeviceAssignmentInfo.builder()
                    .id(UUID.randomUUID().toString())
                    .dataStorage(localRecorder)
                    .camera(camera)
                    .build()
            );

            // driverId must parse as a UUID, or UUID.fromString throws IllegalArgumentException. A
            // volume id with no matching volume group is silently ignored.
            driverId.ifPresent(uuid -> camera.setDriver(UUID.fromString(uuid)));
            volumeId.flatMap(vid -> dataStore.getById(VolumeGroupInfo.class, vid))
                    .ifPresent(camera::setRecordVolumeGroup);

            //Commit before populating the sources and signalling the controller thread
            tx.commitAndClose();

            // Adds the sources right away so the bitrate and count reflect the new camera before
            // the refresh thread runs; the controller signal then starts its driver.
            tryAddingSources(newManagedDataSources, false);
            controllerThread.signal();

            // On success the response carries the new assignment id instead of a message.
            return new AssignmentResponse(AssignmentResponseCode.OK, assignmentInfo.getId());
        }
    }

    private void controlTheDriverManager() {
        synchronized (controlLock) {
            try (Resource tx = dataStore.beginReadOnlyBlock()) {
                // Events are needed on VX Pro, under the test flag, or when at least one schedule
                // trigger has an active event. A COUNT result that is empty is treated as 0.
                boolean needEvents = product.getProductType() == ProductInformation.ProductType.VXPRO ||
                        alwaysRequireEvents ||
                        ((Long) dataStore.select(new SelectOperation(ScheduleTriggerInfo.Field.ID, Long.class, SelectOperation.SelectOp.COUNT), ScheduleTriggerInfo.Field.ACTIVE_EVENT.exists())
                                .orElse(0L)) != 0L;

                LOG.trace("I'm in control now!");

                //Construct desired state
                HashMap<String, Pair<DriverRunLevel, DeviceInfo>> desiredState = new HashMap<>();

                boolean isStandardRecorder = !isActingFailoverMonitor.get();
                Operation<DeviceAssignmentInfo> q;
                // A standard recorder controls the assignments on the local data storage. A
                // monitor controls those on the subjects of the first failover pool, and throws
                // IllegalStateException if no pool exists.
                if (isStandardRecorder) {
                    q = DeviceAssignmentInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.LOCAL.isEqualTo(true));
                } else {
                    q = DeviceAssignmentInfo.Field.DATA_STORAGE
                            .isIn(CollectionUtils.firstFrom(dataStore.readAll(FailoverPoolInfo.class))
                                    .orElseThrow(IllegalStateException::new).getSubjects());
                }

                // Example: on a standard recorder with no active triggers every device gets
                // MONITOR. On a monitor, assumed devices get EVENTS or MONITOR and the rest of the
                // pool's devices get INIT.
                DriverRunLevel eventOrMonitorLevel = needEvents ? DriverRunLevel.EVENTS : DriverRunLevel.MONITOR;
                //if we are standard recorder, we always use events and monitor level, otherwise, initializing
                DriverRunLevel defaultLevel = isStandardRecorder ? eventOrMonitorLevel : DriverRunLevel.INIT;

                dataStore.readAll(DeviceAssignmentInfo.class, q)
                        .forEach(da -> {
                            DeviceInfo camera = da.getCamera();
                            //Make a decision about the event processing level and put it into the desired state
                            DriverRunLevel drl = managedDevices.containsKey(camera.getId()) ? eventOrMonitorLevel : defaultLevel;
                            desiredState.put(camera.getId(), Pair.of(drl, camera));
                        });

                // On VX Pro, with no licensing every device is dropped. Otherwise only
                // commissioned devices are kept, and commissioned devices of interest with no
                // assignment are added at MONITOR. Example: commissioned {A, B} and assigned {A,
                // C} keep A and add B.
                if (product.getProductType() == ProductInformation.ProductType.VXPRO) {
                    //VX Pro only manages commissioned devices
                    Licensing licensing = licensingOpt.orElse(null);
                    if (licensing == null) {
                        //No events and no monitoring
                        desiredState.clear();
                    } else {
                        //Keep only the commissioned devices
                        desiredState.keySet().retainAll(commissionedDevices);

                        //Now consider the complement of the commissioned devices that are not in the desired state.  We will want
                        //to add and activate those
                        ImmutableSet set = ImmutableSet.copyOf(Sets.difference(commissionedDevices, desiredState.keySet()));
                        Query<DeviceInfo> dq = Query.and(DeviceInfo.Field.ID.isIn(set),
                                DeviceInfo.Field.TYPE.isIn(TYPES_OF_INTEREST));

                        dataStore.readAll(DeviceInfo.class, dq)
                                .forEach(cam -> desiredState.put(cam.getId(), Pair.of(DriverRunLevel.MONITOR, cam)));
                    }
                }

                // The read-only block is closed before any driver manager calls, so slow driver
                // work never runs inside it.
                tx.close();

                //A two step process:  Adjust current devices to what they should be, then add (remove) devices

                //intersection is the set of devices that are both managed and desired
                for (String overlap : Sets.intersection(driverManagerControl.getManagedDeviceIds(), desiredState.keySet())) {
                    Pair<DriverRunLevel, DeviceInfo> pair = desiredState.get(overlap);
                    driverManagerControl.getManagedDevice(overlap)
                            .ifPresent(dev -> {
                                if (dev.getRunLevel() != pair.getLeft()) {
                                    LOG.debug("Adjusting run level for {} to {}", overlap, pair.getLeft());
                                    dev.setRunLevel(pair.getLeft());
                                }
                            });
                }

                //Symmetric difference in managed devices gets us the set of devices to either add or remove
                for (String delta : Sets.symmetricDifference(driverManagerControl.getManagedDeviceIds(), desiredState.keySet())) {
                    if (desiredState.containsKey(delta)) {
                        //NOT in managed device list already
                        Pair<DriverRunLevel, DeviceInfo> pair = desiredState.get(delta);
                        DriverRunLevel rl = pair.getLeft();
                        DeviceInfo camera = pair.getRight();
                        LOG.debug("Adding device {} {}", rl, camera);
                        startManagedDevice(delta, rl, camera);
                    } else {
                        LOG.debug("Removing device {}", delta);
                        driverManagerControl.removeManagedDevice(delta);
                    }
                }
            }
        }
    }


    /**
     * Deleted cameras are skipped, and start failures are logged rather than thrown, so one bad
     * device does not stop the controller loop.
     */
    private void startManagedDevice(String deviceId, DriverRunLevel rl, DeviceInfo camera) {
        if (camera.isDeleted()) {
            LOG.warn("Attempting to start device that is deleted: {}", camera);
            return;
        }
        DriverInitializationData initData = DeviceUtil.buildDriverInitData(camera);

        try {
            driverManagerControl.startManagedDevice(deviceId, rl, initData);
        } catch (Exception ex) {
            LOG.warn("Failed to start device {}", deviceId, ex);
        }
    }

    /**
     * Synchronized with assignDevice and the failover callbacks, so managedDevices and
     * managedRecorders hold still while the list is built.
     */
    private synchronized void refreshAssignments() {
        boolean changed = false;

        Query<DeviceAssignmentInfo> query = Query.and(
                DeviceAssignmentInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.LOCAL.isEqualTo(true)));

        if (product.getProductType() == ProductInformation.ProductType.VXPRO) {
            //need to gather the current commission list
            Set<String> currentCommissionedList = licensingOpt.map(Licensing::getAllCommissionedDeviceIds)
                    .orElseGet(Collections::emptySet);

            // A change in the commissioned set alone counts as a change, so the controller re-runs
            // even when the data sources stay the same.
            changed |= !Sets.symmetricDifference(currentCommissionedList, commissionedDevices).isEmpty();
            commissionedDevices = currentCommissionedList;
            // On VX Pro the query is narrowed to commissioned cameras, using the set just stored.
            query.addOperation(DeviceAssignmentInfo.Field.CAMERA.join(DeviceInfo.Field.ID.isIn(commissionedDevices)));
        }


        final List<ManagedDataSource> fullList;
        boolean isFailoverMonitoring = isActingFailoverMonitor.get();
        // The monitor lists the enabled sources of each assumed device, bound to the failed
        // recorder. It throws IllegalStateException when that recorder is no longer in
        // managedRecorders.
        if (isFailoverMonitoring) {
            fullList = new LinkedList<>();
            managedDevices.forEach((deviceId, recorderId) -> {
                DataStorageInfo recorderDeviceInfo = managedRecorders.get(recorderId);
                Preconditions.checkState(recorderDeviceInfo != null, "No such recorder for failed device", recorderId, deviceId);

                Query<DataSourceInfo> q = Query.and(
                        DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(deviceId)),
                        DataSourceInfo.Field.ENABLED.isEqualTo(true));

                dataStore.readAll(DataSourceInfo.class, q)
                        .forEach(ds -> fullList.add(new ManagedDataSource(ds, recorderDeviceInfo)));
            });
        } else {
            // Sources are listed in assignment order, oldest first, each bound to its assignment's
            // data storage.
            fullList = dataStore.readAll(DeviceAssignmentInfo.class, query)
                    //sort by assignment time
                    .stream()
                    .sorted(Comparators.forField(DeviceAssignmentInfo::getSince))
                    .flatMap(a -> {
                        Query<DataSourceInfo> q = Query.and(DataSourceInfo.Field.PARENT.isEqualTo(a.getCamera()),
                                DataSourceInfo.Field.ENABLED.isEqualTo(true));

                        return dataStore.readAll(DataSourceInfo.class, q)
                                .stream()
                                .map(ds -> new ManagedDataSource(ds, a.getDataStorage()));
                    })
                    .collect(Collectors.toList());
        }

        // Removal runs before addition, so a source that is no longer assigned is never counted
        // against the new totals.
        changed |= removeUnassignedSources(fullList);
        changed |= tryAddingSources(fullList, isFailoverMonitoring);

        if (isFailoverMonitoring) {
            sendFailbackEventIfNeeded();
            // the controller thread always runs while acting as failover monitor
            changed = true;
        }


        if (changed) {
            controllerThread.signal();
        }
    }

    private void sendFailbackEventIfNeeded() {
        // Ids of the recorders that still back at least one managed source.
        Set<String> recorderIds = managedDataSources.values().stream()
                .map(mds -> mds.getDataStorage().getId())
                .collect(Collectors.toSet());

        // Recorders with no managed sources and no assumed devices left are dropped and announced
        // ONLINE, which marks the failback.
        for (String unwanted : Sets.difference(managedRecorders.keySet(), Sets.union(recorderIds, ImmutableSet.copyOf(managedDevices.values())))) {
            // Example: with managedRecorders {F}, and no source or assumed device left for F, F is
            // removed here and announced ONLINE.
            DataStorageInfo failedBackDataStorage = managedRecorders.remove(unwanted);

            LOG.info("Failing back to {}: {}", unwanted, failedBackDataStorage);

            StatusEvent failbackEvent = StatusEvent.builder()
                    .id(unwanted)
                    .status(StatusEvent.Status.ONLINE)
                    .type(EventType.FAILOVER)
                    .scope(StatusEvent.Scope.DEVICE)
                    .build();
            eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, failbackEvent);
        }
    }

    /**
     * Both waits share one budget. Example: with 60 seconds, if the refresh takes 10, the
     * controller wait gets about 50.
     */
    public void waitForSync(int time, TimeUnit unit) throws InterruptedException, TimeoutException {
        Timer timer = Timer.createStarted(time, unit);
        refreshManagedSourcesThread.waitForCompletion(time, unit);
        controllerThread.waitForCompletion(timer.remaining().getMillis(), TimeUnit.MILLISECONDS);
    }


    /*Begin Test methods*/
    @TestInitialization
    public void alwaysRequireEvents() {
        // Makes the controller give EVENTS instead of MONITOR to standard-recorder devices
        // regardless of schedules.
        this.alwaysRequireEvents = true;
    }


    @PristineCleaning
    @EnsureStableStateForTest
    public void clean() throws Exception {
        // Used in test cleanup to make the refresh and controller state settle, with a one-minute
        // budget.
        invalidateAndWaitForSync(1, TimeUnit.MINUTES);
    }

    /*End Test methods*/
    @Override
    public boolean isActingFailoverMonitor() {
        // Reflects the last flag set by refreshLocal.
        return isActingFailoverMonitor.get();
    }

    @Override
    public void finalizeReplacement(DeviceInfo cameraBeingReplaced, DeviceInfo replacementCamera, DeviceReplacementRequest replacementRequest, Map<String, String> dataSourceIdMapping) {
        // A replacement only triggers a refresh; the next refreshAssignments rebuilds the source
        // list from the database.
        invalidateAssignmentCache();
    }

}
