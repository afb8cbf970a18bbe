/*
 * Keeps the devices and data sources this recorder handles in step with the database and the
 * driver manager, either for local storage or, in failover mode, for devices taken over from
 * failed recorders. Two signal threads do the work. The refresh thread rebuilds the
 * managedDataSources cache from assignments, or from managedDevices in failover mode, emits
 * ADDED/REMOVED/failback events and signals the controller when anything changed. The controller
 * thread works out a desired run level per device and starts, removes or re-levels drivers to
 * match. DB hooks, assignDevice and the failover callbacks mostly change the shared maps and
 * signal these threads.
 */
package com.meldavik.vms.assignment;

import static com.meldavik.vms.business.api.LicensingGuard.checkWithExtremePrejudice;
import static com.meldavik.vms.db.api.SelectOperation.SelectOp.COUNT;
import static com.meldavik.vms.driver.management.api.DriverManager.DRIVER_DEVICE_TYPES;
import static com.meldavik.vms.driver.management.api.DriverRunLevel.EVENTS;
import static com.meldavik.vms.driver.management.api.DriverRunLevel.MONITOR;
import static com.meldavik.vms.eventing.api.EventTopicEnum.INTERNAL_BITRATE;
import static com.meldavik.vms.eventing.api.EventTopicEnum.INTERNAL_DIAGNOSTIC;
import static com.meldavik.vms.util.expressions.Query.and;
import static com.meldavik.vms.vxs.db.types.DataStorageInfo.Field.DEVICES;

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
import com.meldavik.vms.business.api.BitrateThroughputChangeEvent;
import com.meldavik.vms.business.api.DeviceReplacementHelper;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.eventing.api.EventManager;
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

/**
 * Manages the device/data-source assignment of this recorder, both as a standard recorder and as a failover monitor.
 */
@Component
public class AssignmentControllerImpl implements AssignmentController, DeviceReplacementHelper {

    private static final Logger LOG = LoggerFactory.getLogger(AssignmentControllerImpl.class);

    /**
     * Device types whose inserts, removals and updates invalidate the cache, and which the VXPRO
     * path may start at MONITOR: every driver device type plus ANALYTIC_SERVER. EnumSet.copyOf
     * returns a mutable set, so the static block below can extend it.
     */
    private static final Set<DeviceTypeEnum> TYPES_OF_INTEREST = EnumSet.copyOf(DRIVER_DEVICE_TYPES);
    static {
        TYPES_OF_INTEREST.add(DeviceTypeEnum.ANALYTIC_SERVER);
    }

    private DataStore dataStore;
    // accessed by multiple threads
    private Map<String, DataStorageInfo> managedRecorders = new ConcurrentHashMap<>();

    // devices that are managed by the failover engine
    private Map<String, String> managedDevices = new ConcurrentHashMap<>();

    // the cached list of data sources to which this controller can assign to be handed to the driver manager control
    private Map<String, ManagedDataSource> managedDataSources = new ConcurrentHashMap<>();

    // the set of all commissioned devices across the entire system.  initially empty and only populated in a VXPro.
    private Set<String> commissionedDevices = Collections.emptySet();

    private ProductInformation product;
    /**
     * Changed only by refreshLocal through getAndSet. When true, assignDevice refuses requests,
     * refreshAssignments builds sources from managedDevices, and the controller keeps unmanaged
     * pool devices at INIT.
     */
    private AtomicBoolean isActingFailoverMonitor = new AtomicBoolean(false);
    private EventManager eventManager;
    private DriverManagerControl driverManagerControl;
    /**
     * For VXPRO an empty Optional makes the controller want no devices at all, and it leaves
     * commissionedDevices empty on each refresh.
     */
    private Optional<Licensing> licensingOpt;

    // watchdog thread that ensures that the state of all devices and associations are consistent in the DB and in code
    private SignalThread controllerThread = new SignalThread("AssignmentController", this::controlTheDriverManager)
            .withRunInterval(5, TimeUnit.MINUTES);
    // A really frequent heart beat that refreshes what assignments this controller is managing and signals the
    // controller thread when they change. These should only be run on one thread!
    private SignalThread refreshManagedSourcesThread = new SignalThread("AssigmentRefresh", this::refreshAssignments)
            .withRunInterval(15, TimeUnit.SECONDS);

    /**
     * Registered in start and unregistered in stop, so the same instance must be used for both
     * calls.
     */
    private DeviceDbHook deviceDbHook = new DeviceDbHook();
    /**
     * Serialises controller passes. It is separate from the object monitor taken by the
     * synchronized methods, so a long driver sync does not hold up assignDevice or the failover
     * callbacks.
     */
    private final Object controlLock = new Object();

    /**
     * Cached pool created in start and shut down with shutdownNow in stop. The device hook hands
     * driver updates and auto-assignment to it, so those do not run inside the DB hook callback.
     */
    private ExecutorService updateExecutor;

    /**
     * When true, the controller runs standard-mode devices at EVENTS even with no active schedule
     * triggers. It is set through alwaysRequireEvents().
     */
    private boolean alwaysRequireEvents = false; //hack for testing

    /**
     * Read once in start from the row flagged LOCAL, and used as the target storage for
     * assignments inserted by onAssumeResponsibility.
     */
    private DataStorageInfo localDataStorage;
    private String dataStorageId;

    /**
     * Only stores collaborators. No thread, hook or executor exists until start runs.
     */
    @Inject
    public AssignmentControllerImpl(DataStore dataStore, EventManager eventManager,
                                    DriverManagerControl driverManagerControl, ProductInformation product,
                                    Optional<Licensing> licensingOpt) {
        this.dataStore = dataStore;
        this.eventManager = eventManager;
        this.driverManagerControl = driverManagerControl;
        this.product = product;
        this.licensingOpt = licensingOpt;
    }

    /**
     * Reacts to DeviceInfo writes. For relevant types it signals the refresh thread, and updates
     * may also push new driver init data or auto-assign a newly commissioned device on
     * updateExecutor.
     */
    private class DeviceDbHook implements DbHook<DeviceInfo> {

        // we could probably track the IDs of new devices and do less work for a new device, but that is left as an
        // optimization if it ever matters.
        @Override
        public void postInsert(DeviceInfo entity) {
            if (TYPES_OF_INTEREST.contains(entity.getType())) {
                invalidateAssignmentCache();
            }
        }

        @Override
        public void postRemove(DeviceInfo entity) {
            if (TYPES_OF_INTEREST.contains(entity.getType())) {
                invalidateAssignmentCache();
            }
        }

        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            // Updates to a row that was already deleted are ignored entirely, even if the update
            // clears the deleted flag.
            if (original.isDeleted()) {
                return;
            }
            // The type test uses the row as it was before the update, so the branch follows the
            // device's old type.
            if (TYPES_OF_INTEREST.contains(original.getType())) {
                invalidateAssignmentCache();

                // A device being deleted only needs the cache refresh. Neither a driver update nor
                // an assignment is attempted for it.
                if (modified.isDeleted()) {
                    return;
                }

                // changes to connection details require the driver manager to update the device's driver
                boolean patchRequiresUpdatingDriverManager = modified.hasModifiedFields(
                        DeviceInfo.Field.USERNAME, DeviceInfo.Field.PASSWORD_KEY,
                        DeviceInfo.Field.HOSTNAME, DeviceInfo.Field.PORT,
                        DeviceInfo.Field.ENDPOINTS, DeviceInfo.Field.DRIVER
                ) || (!modified.getHostname().isPresent() && modified.hasModifiedFields(DeviceInfo.Field.IP));
                // An IP change alone matters only when the device has no hostname. With a hostname
                // present, patching just the IP does not force a driver update.
                if (patchRequiresUpdatingDriverManager) {
                    AlwaysLogger.log("Device driver for {} is being updated.  This will cause a recording gap.",
                            modified.getId());
                    // Runs on updateExecutor so the hook returns without waiting on the driver
                    // manager. The init data is built from the modified row passed to the hook.
                    updateExecutor.execute((RunnableWithCatch) () -> {
                        driverManagerControl.updateDevice(modified.getId(), DeviceUtil.buildDriverInitData(modified));
                    });
                }

                // if this is newly commissioned and not yet assigned, assign it
                if (modified.hasModifiedFields(DeviceInfo.Field.COMMISSIONED, DeviceInfo.Field.TYPE)
                        && modified.isCommissioned() && modified.getDeviceAssignments().isEmpty()) {
                    // Fires when this patch touched the commissioned flag or type, the device is
                    // now commissioned and it has no assignments. assignDevice checks type and
                    // existing assignment again, and its response is discarded here.
                    updateExecutor.execute(() -> assignDevice(modified.getId(), Optional.empty(), Optional.empty()));
                }
            }
        }
    }

    @Activate
    public void start() {
        // Fails fast if no DataStorageInfo has LOCAL=true. That row seeds managedRecorders, so
        // assignDevice has a target storage before any failover state exists.
        localDataStorage = dataStore.readOne(DataStorageInfo.class,
                DataStorageInfo.Field.LOCAL.isEqualTo(Boolean.TRUE)).orElse(null);
        Preconditions.checkState(localDataStorage != null,
                "Local recorder not in database. Is something wrong with the ProductInformation service?");
        dataStorageId = localDataStorage.getId();
        managedRecorders.put(dataStorageId, localDataStorage);

        // Only MULTICAST selects multicast transport. Every other xcast value falls back to
        // unicast.
        switch (localDataStorage.getXcast()) {
            case MULTICAST:
                driverManagerControl.setTransportPreference(TransportPreference.MULTICAST);
                break;
            default:
                driverManagerControl.setTransportPreference(TransportPreference.UNICAST);
                break;
        }

        // In one transaction, clears UNAUTHENTICATED, FAILED_TO_INITIALIZE and the initialization
        // reason on each commissioned device still flagged UNAUTHENTICATED, so those devices start
        // again without these flags.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readAll(DeviceInfo.class,
                    and(DeviceInfo.Field.STATUS.contains(DeviceStatusEnum.UNAUTHENTICATED),
                            DeviceInfo.Field.COMMISSIONED.isEqualTo(true)))
                    .forEach(dev -> {
                        // The query guarantees UNAUTHENTICATED is present. FAILED_TO_INITIALIZE
                        // may be absent, so it is removed with the if-present helper.
                        dev.removeStatus(DeviceStatusEnum.UNAUTHENTICATED);
                        DeviceUtil.removeStatusIfPresent(dev, DeviceStatusEnum.FAILED_TO_INITIALIZE);
                        dev.setInitializationStatusReason(null);
                    });
            tx.commit();
        }

        // Makes this object's @Command methods, mdss and iac, available to the shell.
        CommandHandlerUtil.registerHandlers(this);
        dataStore.registerDbHook(DeviceInfo.class, deviceDbHook);
        // Schedule changes matter only for VXS. There, the need for events depends on active
        // schedule triggers, while VXPRO always needs events in the controller.
        if (product.getProductType() == ProductInformation.ProductType.VXS) {
            dataStore.registerDbHook(ScheduleInfo.class, scheduleDbHook);
        }
        controllerThread.startAsync();
        refreshManagedSourcesThread.startAsync();
        // Signalled at once so the source cache is filled without waiting out the 15-second
        // interval.
        refreshManagedSourcesThread.signal();
        updateExecutor = Executors.newCachedThreadPool();

        // Runs the licensing guard for ProductType.VXPRO and VXS asynchronously, so start does not
        // wait on it.
        ParallelUtil.doAsynchronous(
                () -> checkWithExtremePrejudice(ProductType.VXPRO, ProductType.VXS));
    }

    @Deactivate
    public void stop() {
        // Each step is wrapped separately, so one that throws does not stop the later ones from
        // running.
        Suppressor.start()
                .doSuppressed(controllerThread::stopAsync)
                .doSuppressed(refreshManagedSourcesThread::stopAsync)
                .doSuppressed(updateExecutor::shutdownNow)
                .doSuppressed(() -> dataStore.unregisterDbHook(DeviceInfo.class, deviceDbHook))
                .doSuppressed(() -> dataStore.unregisterDbHook(ScheduleInfo.class, scheduleDbHook))
                .finish();
    }

    /**
     * Takes the local storage row. A change in its failoverEnabled flag switches mode, clears
     * managedRecorders and wakes both threads, so sources and drivers are rebuilt under the new
     * mode.
     */
    public synchronized void refreshLocal(DataStorageInfo local) {
        boolean enabled = local.isFailoverEnabled();
        // getAndSet stores the new flag and returns the old one, so the reset runs only on a real
        // transition. false→true clears the map; true→true does nothing.
        if (enabled != isActingFailoverMonitor.getAndSet(enabled)) {
            managedRecorders.clear();
            refreshManagedSourcesThread.signal();
            controllerThread.signal();
        }
        // In standard mode the local row is put back on every call, which also restores it after
        // the clear above. In failover mode the map holds only recorders taken over by
        // onAssumeResponsibility.
        if (!enabled) {
            managedRecorders.put(local.getId(), local);
        }
    }

    /**
     * Takes over one device of a failed recorder. It finds that recorder's storage and records
     * both in the shared maps. The first time the recorder is seen it emits an OFFLINE failover
     * event. It then inserts an assignment of the device to local storage.
     */
    public synchronized void onAssumeResponsibility(String deviceId, String recorderId,
                                                    Optional<String> dataStorageIdOpt) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Prefers the explicit data storage id. An absent id, or one with no row, falls
            // through to a lookup by the recorder's device.
            DataStorageInfo dataStorage = dataStorageIdOpt
                    .flatMap(id -> dataStore.getById(DataStorageInfo.class, id))
                    .orElse(null);

            // fall back to treating the recorderId as the device id of the recorder
            if (dataStorage == null) {
                // Here recorderId is treated as a device id, and the storage is the one whose
                // DEVICES contains that device. Either get throws NoSuchElementException when
                // nothing matches.
                DeviceInfo device = dataStore.getById(DeviceInfo.class, recorderId).get();
                dataStorage = dataStore.readOne(DataStorageInfo.class, DEVICES.contains(device)).get();
            }

            Preconditions.checkArgument(dataStorage != null, "Unknown DatAStorage", dataStorageIdOpt,
                    recorderId);

            final String failedDataStorageId = dataStorage.getId();
            // put returns the previous value, so the OFFLINE event is sent once per recorder even
            // when many of its devices are taken over.
            if (managedRecorders.put(failedDataStorageId, dataStorage) == null) {
                LOG.info("Assuming responsibility for {}", dataStorage);
                eventManager.addEvent(
                        INTERNAL_DIAGNOSTIC,
                        StatusEvent.builder()
                                .id(recorderId)
                                .type(EventType.FAILOVER)
                                .status(StatusEvent.Status.OFFLINE)
                                .scope(StatusEvent.Scope.DEVICE)
                                .affectedResource(dataStorage)
                                .build());
            }
            // Same first-time test per device. Repeated calls for a device already managed skip
            // the insert and the signal.
            if (managedDevices.put(deviceId, failedDataStorageId) == null) {
                LOG.debug("Assumed responsibility for {} on {}", deviceId, failedDataStorageId);
                dataStore.getById(DeviceInfo.class, deviceId).ifPresent(camera -> {
                    // The assignment uses the device id as its own id and points at local storage,
                    // not the failed one. The commit runs only when the device row exists.
                    dataStore.insert(DeviceAssignmentInfo.builder()
                            .camera(camera)
                            .dataStorage(localDataStorage)
                            .id(deviceId)
                            .build());
                    tx.commit();
                });
                // Wakes the refresh thread, which in failover mode builds sources from
                // managedDevices.
                refreshManagedSourcesThread.signal();
            }
        }
    }

    /**
     * Reverses a takeover for one device and ignores unknown ids. The recorder stays in
     * managedRecorders until sendFailbackEventIfNeeded finds nothing that references it.
     */
    public synchronized void onRelinquishResponsibility(String deviceId) {
        if (managedDevices.remove(deviceId) != null) {
            refreshManagedSourcesThread.signal();
            // Removes the assignment that onAssumeResponsibility inserted under the device id.
            dataStore.removeById(DeviceAssignmentInfo.class, deviceId);
            LOG.debug("Relinquished responsibility for camera {}", deviceId);
        }
    }

    /**
     * Merges sources into managedDataSources and fires ADDED for ids not yet cached. It returns
     * true only if at least one id was new. The bitrate and count are computed just for the debug
     * log lines.
     */
    private boolean tryAddingSources(List<ManagedDataSource> assignedSources, boolean isFailoverMonitoring) {
        long bitrate = managedDataSources.values().stream().mapToLong(this::getMdsBitRate).sum();
        int count = managedDataSources.values().size();
        LOG.debug("Trying to assign sources: currently {}/{}, pending {}",
                bitrate, count, assignedSources.size());

        boolean changed = false;
        int i = 0;
        while (i < assignedSources.size()) {
            final ManagedDataSource mds = assignedSources.get(i++);
            DataSourceInfo ds = mds.getDataSource();
            if (!managedDataSources.containsKey(ds.getId())) {
                bitrate += getMdsBitRate(mds);
                changed = true;
                count++;
                eventManager.addEvent(
                        INTERNAL_DIAGNOSTIC,
                        StatusEvent.builder()
                                .id(ds.getId())
                                .type(EventType.FAILOVER)
                                .status(StatusEvent.Status.ADDED)
                                .affectedResource(ds)
                                .scope(StatusEvent.Scope.DATA_SOURCE)
                                .build());
            }
            // put runs for every source, so newer DataSourceInfo or storage objects replace the
            // cached ones even when the id was already present and nothing is reported as changed.
            managedDataSources.put(ds.getId(), mds);
        }
        LOG.debug("Tried to assign sources: currently {}/{}", bitrate, count);
        return changed;
    }

    /**
     * Drops each cached source whose id is not in the new list and fires REMOVED for it. For
     * example, cache {A,B,C} with list {B,C,D} removes only A; D is left to tryAddingSources.
     */
    private boolean removeUnassignedSources(List<ManagedDataSource> dataSources) {
        boolean changed = false;
        Set<String> dsIds = dataSources.stream()
                .map(ManagedDataSource::getDataSource)
                .map(DataSourceInfo::getId)
                .collect(Collectors.toSet());
        // Sets.difference is a live view over the concurrent key set. Removing inside the loop
        // relies on ConcurrentHashMap's weakly consistent iterators, which do not throw
        // ConcurrentModificationException.
        for (String unwantedId : Sets.difference(managedDataSources.keySet(), dsIds)) {
            changed = true;
            ManagedDataSource removed = managedDataSources.remove(unwantedId);
            eventManager.addEvent(
                    INTERNAL_DIAGNOSTIC,
                    StatusEvent.builder()
                            .id(unwantedId)
                            .status(StatusEvent.Status.REMOVED)
                            .type(EventType.FAILOVER)
                            .scope(StatusEvent.Scope.DATA_SOURCE)
                            .affectedResource(removed.getDataSource())
                            .build());
        }
        return changed;
    }

    /**
     * @return the recorders currently managed by this controller.
     */
    public List<DataStorageInfo> getManagedRecorders() {
        // Returns an immutable snapshot, so later changes to the concurrent map do not show
        // through.
        return ImmutableList.copyOf(managedRecorders.values());
    }

    @Command(description = "Managed data source stats")
    public void mdss(ShellPrintWriter printWriter) {
        // Prints one row per cached source with its parent host and computed bitrate, then the
        // totals. The totals take their own snapshots, so they can differ from the rows if the
        // cache changes in between.
        OutputTable table = OutputTable.builder()
                .title("Managed data source stats")
                .columns("ID", "IP", "Bitrate")
                .shellPrintWriter(printWriter)
                .build();
        for (ManagedDataSource mds : getManagedSources()) {
            DataSourceInfo dataSourceInfo = mds.getDataSource();
            table.addRow(
                    dataSourceInfo.getId(),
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
        // Besides signalling the refresh thread, wakes the controller directly so drivers are
        // resynced even if the refresh finds no change.
        invalidateAssignmentCache();
        controllerThread.signal();
    }

    public Collection<ManagedDataSource> getManagedSources() {
        return ImmutableList.copyOf(managedDataSources.values());
    }

    /**
     * Something has happened and the cache is likely invalid. But invalidating the cache should be queued
     * to a back ground thread.
     */
    public void invalidateAssignmentCache() {
        // Only signals. The rebuild runs on the refresh thread, so callers such as the DB hooks
        // return immediately.
        refreshManagedSourcesThread.signal();
    }

    /**
     * @return cumulative bit rate for all managed sources.  returns 0 if no sources are assigned.
     */
    public long getAssignedBitrate() {
        // Sums over a snapshot of the cache, giving 0 when the cache is empty.
        return getManagedSources().stream()
                .mapToLong(this::getMdsBitRate)
                .sum();
    }

    /**
     * @return the bitrate of the streams recorded for the given data source.
     */
    public int getMdsBitRate(ManagedDataSource mds) {
        // Adds up the bitrates of at most two interfaces, chosen by the storage's primary and
        // secondary stream source settings through getStreamSourcesToRecord. Example: interfaces
        // numbered 1 and 2 at 2000 and 500; if both returned sources are present with orders 1 and
        // 2, the result is 2500.
        Set<DataInterfaceInfo> dataInterfaces = mds.getDataSource().getDataInterfaces();
        // With no interfaces nothing is counted, and getBitRate is never asked to index an empty
        // list.
        if (dataInterfaces.size() == 0) {
            return 0;
        }
        StreamSourceEnum streamSource = mds.getDataStorage().getVideoStreamSource();
        Optional<StreamSourceEnum> streamSource2 = mds.getDataStorage().getVideoStreamSource2();
        // Sorting puts the interfaces in ascending number order, which is the position getBitRate
        // indexes by.
        List<DataInterfaceInfo> sortedInterfaces = dataInterfaces.stream()
                .sorted(Comparators.forField(DataInterfaceInfo::getNumber))
                .collect(Collectors.toList());
        Pair<Optional<StreamSourceEnum>, Optional<StreamSourceEnum>> sources =
                getStreamSourcesToRecord(streamSource, streamSource2, sortedInterfaces.size());
        int bitRate = 0;
        if (sources.getLeft().isPresent()) {
            bitRate += getBitRate(sources.getLeft().get(), sortedInterfaces);
        }
        if (sources.getRight().isPresent()) {
            bitRate += getBitRate(sources.getRight().get(), sortedInterfaces);
        }
        return bitRate;
    }

    private static int getBitRate(StreamSourceEnum streamSourceEnum, List<DataInterfaceInfo> sortedInterfaces) {
        // Order is 1-based, so order 1 picks the lowest-numbered interface. An absent order throws
        // NoSuchElementException, and an order above the list size throws
        // IndexOutOfBoundsException.
        return sortedInterfaces.get(streamSourceEnum.getOrder().get() - 1).getBitRate();
    }

    /**
     * @return the count of data sources assigned to this controller.
     */
    public int getCountOfAssignedDataSources() {
        return getManagedSources().size();
    }

    /**
     * Assigns a device to this recorder's storage and caches its data sources at once instead of
     * waiting for the next refresh. Optional driver and volume ids are applied to the device in
     * the same transaction. It returns OK with the new assignment id, or a code for failover mode,
     * an unknown or deleted device, a non-driver type, or a device already assigned.
     */
    public synchronized AssignmentResponse assignDevice(String deviceId,
                                                        Optional<String> driverId,
                                                        Optional<String> volumeId) {
        if (isActingFailoverMonitor.get()) {
            return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE, "Acting as failover monitor");
        }
        long assignedBitrate;
        int countOfAssignedDataSources;
        // Used only for the log line below, and read before anything changes.
        assignedBitrate = getAssignedBitrate();
        countOfAssignedDataSources = getCountOfAssignedDataSources();

        // Takes the first entry of managedRecorders, which in standard mode is the local storage
        // put there by start or refreshLocal.
        DataStorageInfo localRecorder = managedRecorders.values().iterator().next();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo camera = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            if (camera == null || camera.isDeleted()) {
                return new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE, "No such device");
            }
            if (!DRIVER_DEVICE_TYPES.contains(camera.getType())) {
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                        "Specified device cannot be assigned to recorder");
            }
            DeviceAssignmentInfo assignmentInfo = dataStore.readOne(DeviceAssignmentInfo.class,
                DeviceAssignmentInfo.Field.CAMERA.isEqualTo(camera)).orElse(null);
            // Any existing assignment of the camera, to any storage, blocks a second one.
            if (assignmentInfo != null) {
                return new AssignmentResponse(AssignmentResponseCode.DEVICE_ALREADY_ASSIGNED,
                        "Device already assigned");
            }

            // Takes every data source of the device, unlike refreshAssignments, which keeps only
            // enabled ones; the next refresh therefore drops disabled sources again.
            Query<DataSourceInfo> query = Query.wrap(DataSourceInfo.Field.PARENT.isEqualTo(camera));
            query.addFetchField(DataSourceInfo.Field.ASSOCIATED_TO_VIDEO);
            List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class, query);
            List<ManagedDataSource> newManagedDataSources = dataSources.stream()
                    .map(ds -> new ManagedDataSource(ds, localRecorder))
                    .collect(Collectors.toList());
            LOG.info("Assigning device {} [{}, {}]", camera.getHost(),
                    countOfAssignedDataSources,
                    AutoScale.bitrate(assignedBitrate));
            // Uses a random UUID as the id here, whereas failover takeovers use the device id.
            assignmentInfo = dataStore.insert(DeviceAssignmentInfo.builder()
                    .id(UUID.randomUUID().toString())
                    .dataStorage(localRecorder)
                    .camera(camera)
                    .build());
            // A driver id that is not a UUID makes UUID.fromString throw IllegalArgumentException
            // before the commit is reached.
            driverId.ifPresent(uuid -> camera.setDriver(UUID.fromString(uuid)));
            // An unknown volume id is ignored without error.
            volumeId.flatMap(vid -> dataStore.getById(VolumeGroupInfo.class, vid))
                    .ifPresent(camera::setRecordVolumeGroup);
            tx.commitAndClose();
            // Sources are added after the commit. A bitrate event fires only if some source id was
            // new.
            if (tryAddingSources(newManagedDataSources, false)) {
                sendThroughputChangeEvent();
            }
            // Wakes the controller so the new device's driver starts without waiting for the
            // 5-minute interval.
            controllerThread.signal();
            return new AssignmentResponse(AssignmentResponseCode.OK, assignmentInfo.getId());
        }
    }

    private void sendThroughputChangeEvent() {
        LOG.debug("Assigned bitrate change detected, sending bitrate throughput change event through internal " +
                "event bus");
        // The event is built with no fields; receivers only learn that the assigned bitrate
        // changed.
        eventManager.addEvent(INTERNAL_BITRATE, BitrateThroughputChangeEvent.builder().build());
    }

    /**
     * Watchdog thread.
     */
    private void controlTheDriverManager() {
        // Held for the whole pass, including driver starts and removals after the DB block closes.
        synchronized (controlLock) {
            // we create a buffer of all assigned cameras so we don't keep the DB connection open
            // the entire time we iterate
            try (Resource tx = dataStore.beginReadOnlyBlock()) {
                // Events are needed for VXPRO, in test mode, or when at least one schedule trigger
                // has an active event; otherwise assigned devices run at MONITOR. An empty count
                // result counts as zero.
                boolean needEvents = product.getProductType() == ProductType.VXPRO ||
                        alwaysRequireEvents ||
                        dataStore.select(new SelectOperation(ScheduleTriggerInfo.Field.ID, Long.class, COUNT),
                                ScheduleTriggerInfo.Field.ACTIVE_EVENT.exists())
                                .orElse(0L) != 0;
                LOG.trace("I'm in control now!");

                // need to build the list of desired devices to start
                HashMap<String, Pair<DriverRunLevel, DeviceInfo>> desiredState = new HashMap<>();
                Operation<DeviceAssignmentInfo> q;
                boolean isStandardRecorder = !isActingFailoverMonitor.get();
                // Standard mode selects assignments to the LOCAL storage. Failover mode selects
                // assignments to any storage listed as a subject of the first failover pool, and
                // throws IllegalStateException if there is no pool.
                if (isStandardRecorder) {
                    q = DeviceAssignmentInfo.Field.DATA_STORAGE
                            .join(DataStorageInfo.Field.LOCAL.isEqualTo(true));
                } else {
                    q = DeviceAssignmentInfo.Field.DATA_STORAGE.isIn(
                            CollectionUtils.firstFrom(dataStore.readAll(FailoverPoolInfo.class))
                            .orElseThrow(IllegalStateException::new)
                            .getSubjects());
                }

                // In standard mode every assigned device gets EVENTS or MONITOR. In failover mode
                // devices in managedDevices get that level and other pool devices stay at INIT.
                // Example: failover mode with no active triggers, where X is managed and Y is not,
                // gives X MONITOR and Y INIT.
                DriverRunLevel eventOrMonitorLevel = needEvents ? EVENTS : MONITOR;
                // if standard recorder, by default the driver run level is decided by need events flag, else INIT
                // by default
                DriverRunLevel defaultLevel = isStandardRecorder ? eventOrMonitorLevel : DriverRunLevel.INIT;

                dataStore.readAll(DeviceAssignmentInfo.class, q)
                        .forEach(da -> {
                            DeviceInfo camera = da.getCamera();
                            // if the device is managed, decide the runlevel as event or monitor whichever applicable
                            DriverRunLevel drl = managedDevices.containsKey(camera.getId()) ? eventOrMonitorLevel :
                                    defaultLevel;
                            // A device with several matching assignments keeps the entry read
                            // last.
                            desiredState.put(camera.getId(), Pair.of(drl, camera));
                        });

                // For VXPRO, the desired set is cut down to commissioned devices, and each
                // commissioned device of interest with no assignment is added at MONITOR. Without
                // licensing nothing is desired, so every running driver is removed below.
                if (product.getProductType() == ProductType.VXPRO) {
                    Licensing licensing = licensingOpt.orElse(null);
                    if (licensing == null) {
                        desiredState.clear();
                    } else {
                        // commissionedDevices is filled by refreshAssignments; while it is still
                        // empty this keeps nothing.
                        desiredState.keySet().retainAll(commissionedDevices);
                        ImmutableSet set = ImmutableSet.copyOf(Sets.difference(commissionedDevices,
                                desiredState.keySet()));
                        Query<DeviceInfo> dq = Query.and(
                                DeviceInfo.Field.ID.isIn(set),
                                DeviceInfo.Field.TYPE.isIn(TYPES_OF_INTEREST));

                                // These ids were chosen to be absent from desiredState, so the
                                // puts add entries and override none.
                                dataStore.readAll(DeviceInfo.class, dq)
                                .forEach(
                                        cam -> desiredState.put(cam.getId(),
                                                Pair.of(MONITOR, cam)));
                    }
                }

                // Closes the read-only block before touching drivers, so DB resources are not held
                // during driver operations.
                tx.close();

                // okay, now the buffer is fully read, and the DB is closed. have a snapshot of the world as it was
                // in the DB during that moment. now, sync up the real world devices with our desired states!

                // devices already running only get their run level adjusted, they are not restarted

                for (String overlap : Sets.intersection(driverManagerControl.getManagedDeviceIds(),
                        desiredState.keySet())) {
                    Pair<DriverRunLevel, DeviceInfo> pair = desiredState.get(overlap);
                    // Drivers that are both running and desired are only re-leveled, not
                    // restarted. An id that getManagedDevice no longer finds is skipped.
                    driverManagerControl.getManagedDevice(overlap).ifPresent(
                            dev -> {
                                if (dev.getRunLevel() != pair.getLeft()) {
                                    LOG.debug("Adjusting run level for {} to {}", overlap, pair.getLeft());
                                    dev.setRunLevel(pair.getLeft());
                                }
                            });
                }

                // desired things we still have to add or remove
                for (String delta : Sets.symmetricDifference(driverManagerControl.getManagedDeviceIds(),
                        desiredState.keySet())) {
                    // The symmetric difference holds ids in exactly one of the two sets. Desired
                    // ids not yet running are started, and running ids no longer desired are
                    // removed.
                    if (desiredState.containsKey(delta)) {
                        Pair<DriverRunLevel, DeviceInfo> pair = desiredState.get(delta);
                        // This is a .. teensy .. bit of a TOCTOU hack. we iterated all the managed cameras
                        // in this entire system. between then and now. some of them may no longer belong
                        // to us. oh well. probably okay?
                        DriverRunLevel rl = pair.getLeft();
                        DeviceInfo camera = pair.getRight();
                        LOG.debug("Adding device {} {}", rl, camera);
                        // Start failures are logged inside startManagedDevice, so one bad device
                        // does not end the pass. It is tried again on a later pass if it is still
                        // not managed.
                        startManagedDevice(delta, rl, camera);
                    } else {
                        LOG.debug("Removing device {}", delta);
                        driverManagerControl.removeManagedDevice(delta);
                    }
                }
            }
        }
    }

    private void startManagedDevice(String deviceId, DriverRunLevel rl, DeviceInfo camera) {
        // Deleted devices are skipped with a warning, and any exception from the driver manager is
        // logged and swallowed.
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
     * Rebuilds the wanted source list and reconciles managedDataSources with it. On any change it
     * fires a bitrate event and wakes the controller. Being synchronized with assignDevice and the
     * failover callbacks, it does not interleave with their updates to the shared maps.
     */
    private synchronized void refreshAssignments() {
        boolean changed = false;
        Query<DeviceAssignmentInfo> query = and(DeviceAssignmentInfo.Field.DATA_STORAGE
                .join(DataStorageInfo.Field.LOCAL.isEqualTo(true)));
        // In VXPRO only assignments of commissioned devices count. A change in the commissioned
        // set alone also counts as a change, so the controller re-filters its drivers.
        if (product.getProductType() == ProductType.VXPRO) {
            Set<String> currentCommissionedList = licensingOpt
                    .map(Licensing::getAllCommissionedDeviceIds)
                    .orElseGet(Collections::emptySet);

            // Example: old {A,B} and new {B,C} give the difference {A,C}, which is not empty, so
            // changed becomes true.
            changed |= !Sets.symmetricDifference(currentCommissionedList, commissionedDevices).isEmpty();
            commissionedDevices = currentCommissionedList;
            query.addOperation(DeviceAssignmentInfo.Field.CAMERA.join(DeviceInfo.Field.ID.isIn(commissionedDevices)));
        }
        List<ManagedDataSource> fullList;
        boolean isFailoverMonitoring = isActingFailoverMonitor.get();
        // Failover mode ignores the query above and builds sources from managedDevices, tagging
        // each with the failed recorder's storage rather than local storage.
        if (isFailoverMonitoring) {
            fullList = new LinkedList<>();
            managedDevices.forEach((deviceId, recorderId) -> {
                DataStorageInfo recorderDeviceInfo = managedRecorders.get(recorderId);

                // Every managed device must map to a recorder in managedRecorders. If one is
                // missing, IllegalStateException ends this refresh before the cache is reconciled.
                Preconditions.checkState(recorderDeviceInfo != null,
                        "No such recorder for failed device", recorderId, deviceId);

                Query<DataSourceInfo> q = and(
                        DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(deviceId)),
                        DataSourceInfo.Field.ENABLED.isEqualTo(true));
                q.addFetchField(DataSourceInfo.Field.ASSOCIATED_TO_VIDEO);
                dataStore.readAll(DataSourceInfo.class, q)
                        .forEach(ds -> fullList.add(new ManagedDataSource(ds, recorderDeviceInfo)));
            });
        } else {
            // Standard mode takes the enabled sources of every matching assignment, oldest
            // assignment first, each tagged with its assignment's storage.
            fullList = dataStore.readAll(DeviceAssignmentInfo.class, query).stream()
                    // ordering assignments by the time they were made
                    .sorted(Comparators.forField(DeviceAssignmentInfo::getSince))
                    .flatMap(a -> {
                        Query<DataSourceInfo> q = and(
                                DataSourceInfo.Field.PARENT.isEqualTo(a.getCamera()),
                                DataSourceInfo.Field.ENABLED.isEqualTo(true));
                        q.addFetchField(DataSourceInfo.Field.ASSOCIATED_TO_VIDEO);
                        return dataStore.readAll(DataSourceInfo.class, q).stream()
                                .map(ds -> new ManagedDataSource(ds, a.getDataStorage()));
                    }).collect(Collectors.toList());
        }
        // Removal runs before adding, so sources missing from fullList are dropped first. The
        // non-short-circuit |= makes sure both calls always run.
        changed |= removeUnassignedSources(fullList);
        changed |= tryAddingSources(fullList, isFailoverMonitoring);
        // In failover mode every pass counts as changed, so the bitrate event and the controller
        // signal fire on each refresh.
        if(isFailoverMonitoring) {
            sendFailbackEventIfNeeded();
            changed = true;
        }

        if (changed) {
            sendThroughputChangeEvent();
            controllerThread.signal();
        }
    }

    /**
     * Recorders that no longer own any managed data source or managed device are dropped and
     * announced ONLINE, meaning failback to them.
     */
    private void sendFailbackEventIfNeeded() {
        // A recorder is kept only while some cached source or managed device references it.
        // Example: managedRecorders {R1,R2}, sources only on R1 and managedDevices values {R1}
        // means R2 is removed and announced ONLINE.
        Set<String> recorderIds = managedDataSources.values().stream()
                .map(mds -> mds.getDataStorage().getId())
                .collect(Collectors.toSet());
        recorderIds.addAll(managedDevices.values());
        for (String unwanted : Sets.difference(managedRecorders.keySet(), recorderIds)) {
            DataStorageInfo failedBackDataStorage = managedRecorders.remove(unwanted);
            LOG.info("Failing back to {}: {}", unwanted, failedBackDataStorage);
            // Unlike the OFFLINE event in onAssumeResponsibility, this one carries no affected
            // resource.
            StatusEvent failbackEvent = StatusEvent.builder()
                    .id(unwanted)
                    .status(StatusEvent.Status.ONLINE)
                    .type(EventType.FAILOVER)
                    .scope(StatusEvent.Scope.DEVICE)
                    .build();
            eventManager.addEvent(INTERNAL_DIAGNOSTIC, failbackEvent);
        }
    }

    /**
     * Both waits share one overall deadline. The refresh wait may use all of it, and the
     * controller wait gets whatever remains.
     */
    public void waitForSync(int time, TimeUnit unit) throws InterruptedException, TimeoutException {
        Timer timer = Timer.createStarted(time, unit); // this is total timeout
        refreshManagedSourcesThread.waitForCompletion(time, unit);
        // The controller is waited on second because a refresh that detects a change signals the
        // controller.
        controllerThread.waitForCompletion(timer.remaining().getMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Any schedule change wakes the controller, since the need for events depends on active
     * schedule triggers. start registers this hook only for VXS.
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

    @TestInitialization
    public void alwaysRequireEvents() {
        // Takes effect on the next controller pass, not at once.
        this.alwaysRequireEvents = true;
    }

    @PristineCleaning
    @EnsureStableStateForTest
    public void clean() throws Exception {
        // Test cleanup that invalidates the cache and waits, with a one-minute limit, for the
        // threads to sync.
        invalidateAndWaitForSync(1, TimeUnit.MINUTES);
    }

    public boolean isActingFailoverMonitor() {
        return isActingFailoverMonitor.get();
    }

    public void finalizeReplacement(DeviceInfo cameraBeingReplaced, DeviceInfo replacementCamera,
                                    DeviceReplacementRequest replacementRequest,
                                    Map<String, String> dataSourceIdMapping) {
        // Only signals the refresh thread. Assignment and source changes from the replacement are
        // picked up when it re-reads the database.
        invalidateAssignmentCache();
    }
}
