/*
 * Decides which cameras this recorder must drive and record, and keeps the driver manager in line
 * with that decision. Two signal threads do the work: refreshAssignments rebuilds the map of
 * managed data sources from database assignments, or, when acting as failover monitor, from
 * devices taken over from failed recorders, and applies a bitrate cap in that mode. Whenever the
 * set changes it signals controlTheDriverManager, which computes a desired run level per device
 * and starts, removes or adjusts managed devices. A DB hook on DeviceInfo signals the refresh and
 * pushes driver-relevant field changes to the driver manager on a separate executor. start must
 * run first: it reads the config and local recorder, registers hooks and starts both threads,
 * which share the concurrent maps below under the object monitor and a separate controller lock.
 */
package com.meldavik.vms.assignment;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.stargate.media.BitUnit;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.assignment.api.ManagedDataSource;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.driver.management.api.ManagedDevice;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.test.PristineCleaning;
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
 * This controller handles assignment of devices to recorders
 *
 * Main responsibilities:
 *
 *  * Start and stop managed devices (cameras) that are assigned to the local recorder
 *  * Track all managed data sources from every managed recorder
 *  * Maintain a desired state of driver manager, and send commands to change its state
 */
@Component
public class AssignmentControllerImpl implements AssignmentController {
    private static final Logger LOG = LoggerFactory.getLogger(AssignmentControllerImpl.class);
    /**
     * Configuration name read in start; defaults from AssignmentSettings.builder() apply when it
     * is absent.
     */
    private static final String CONFIG_NAME = "com.meldavik.vms.assignment";
    /**
     * Driver device types plus ANALYTIC_SERVER; filters which device changes signal a refresh and
     * which commissioned devices the VXPRO branch adds at MONITOR level.
     */
    private static final Set<DeviceTypeEnum> TYPES_OF_INTEREST;
    private DataStore dataStore;
    /**
     * Recorder id to recorder: holds the local recorder in standard mode and, in failover mode,
     * the failed recorders whose devices were taken over; cleared whenever the failover mode
     * flips.
     */
    private Map<String, DataStorageInfo> managedRecorders = new ConcurrentHashMap<>();
    /**
     * Taken-over device id to the id of the failed data storage it came from; filled by
     * onAssumeResponsibility, emptied by onRelinquishResponsibility, read in failover refreshes.
     */
    private Map<String, String> managedDevices = new ConcurrentHashMap<>();
    /**
     * Accepted data sources keyed by data source id; their summed bitrate is what the failover cap
     * is checked against.
     */
    private Map<String, ManagedDataSource> managedDataSources = new ConcurrentHashMap<>();
    /**
     * Sources that were wanted but rejected by the bitrate cap; remembering them lets a recording
     * failure be reported once per source instead of on every refresh.
     */
    private Map<String, ManagedDataSource> overflowDataSources = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole on each VXPRO refresh rather than mutated; starts empty, so under VXPRO
     * no assigned device is driven until the first refresh has read the licensing list.
     */
    private Set<String> commissionedDevices = Collections.emptySet();
    private ProductInformation product;
    /**
     * Set only by refreshLocal from the local recorder's failover flag; chooses between standard
     * and failover-monitor behaviour everywhere below.
     */
    private AtomicBoolean isActingFailoverMonitor = new AtomicBoolean(false);
    private EventManager eventManager;
    private DriverManagerControl driverManagerControl;
    /**
     * Runs controlTheDriverManager when signalled and also on a five minute interval.
     */
    private SignalThread controllerThread = new SignalThread("AssignmentController", this::controlTheDriverManager)
            .withRunInterval(5, TimeUnit.MINUTES);
    /**
     * Runs refreshAssignments when signalled and also on a fifteen second interval.
     */
    private SignalThread refreshManagedSourcesThread = new SignalThread("AssigmentRefresh", this::refreshAssignments)
            .withRunInterval(15, TimeUnit.SECONDS);
    private DeviceDbHook deviceDbHook = new DeviceDbHook();
    /**
     * A lock separate from the object monitor, so a controller pass does not contend with the
     * synchronized refresh, assign and responsibility methods.
     */
    private final Object controlLock = new Object();
    private Optional<Licensing> licensingOpt;
    private AssignmentSettings config;
    private String dataStorageId;
    private DataStorageInfo localDataStorage;
    private ExecutorService updateExecutor;
    /**
     * Failover recording cap in bits, converted once in start from the configured megabits; only
     * enforced while failover monitoring.
     */
    private long maxRecordingBitrateIfFailover;

    static {
        // EnumSet.copyOf makes a new set, so adding ANALYTIC_SERVER below leaves
        // DriverManager.DRIVER_DEVICE_TYPES unchanged.
        TYPES_OF_INTEREST = EnumSet.copyOf(DriverManager.DRIVER_DEVICE_TYPES);
        TYPES_OF_INTEREST.add(DeviceTypeEnum.ANALYTIC_SERVER);
    }

    /**
     * Only stores collaborators; nothing runs until start.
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
     * Invalidates the assignment cache when devices of interest are inserted, removed or updated
     */
    private class DeviceDbHook implements DbHook<DeviceInfo> {

        /**
         * Aggregated devices are skipped in every callback; other devices only signal a refresh
         * when their type is of interest.
         */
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

        /**
         * The original's type decides interest, and an update to an already deleted device is
         * ignored.
         */
        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            if (modified.isAggregated()) {
                return;
            }
            // Ignore original devices that are deleted.
            if (original.isDeleted()) {
                return;
            }
            if (TYPES_OF_INTEREST.contains(original.getType())) {
                // Credentials, host, port, endpoints or driver changes need a driver update; an IP
                // change only counts when the modified device has no hostname.
                boolean patchRequiresUpdatingDriverManager = modified
                        .hasModifiedFields(DeviceInfo.Field.USERNAME, DeviceInfo.Field.PASSWORD_KEY,
                                DeviceInfo.Field.HOSTNAME, DeviceInfo.Field.PORT, DeviceInfo.Field.ENDPOINTS,
                                DeviceInfo.Field.DRIVER)
                        || !modified.getHostname().isPresent() && modified.hasModifiedFields(DeviceInfo.Field.IP);
                // A patch that deletes the device does not update the driver here; the refresh
                // signalled below handles it.
                if (!modified.isDeleted() && patchRequiresUpdatingDriverManager) {
                    AlwaysLogger.log("Device driver for {} is being updated.  This will cause a recording gap.",
                            modified.getId());
                    // Runs the driver update on updateExecutor so the DB hook returns without
                    // waiting for the driver manager.
                    updateExecutor.execute((RunnableWithCatch) () -> {
                        DeviceInfo cameraDeviceInfo = modified;
                        driverManagerControl.updateDevice(modified.getId(),
                                DeviceUtil.buildDriverInitData(cameraDeviceInfo));
                    });
                }
                // Signals a refresh for every qualifying update, whether or not the driver was
                // updated.
                invalidateAssignmentCache();
            }
        }
    }

    @Activate
    public void start() {
        config = ConfigUtil.readConfig(CONFIG_NAME, AssignmentSettings.class, AssignmentSettings.builder().build());
        // Converts the configured megabit limit with BitUnit so it can be compared against summed
        // data source bitrates.
        maxRecordingBitrateIfFailover = BitUnit.MEGABITS.toBits(config.getMaxRecordingMbps());

        // The local recorder must exist; checkState throws IllegalStateException and activation
        // stops before any hook or thread is registered.
        localDataStorage = dataStore
                .readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(Boolean.TRUE)).orElse(null);
        Preconditions.checkState(localDataStorage != null,
                "Local recorder not in database.  Is something wrong with the ProductInformation service?");
        dataStorageId = localDataStorage.getId();
        // Seeds managedRecorders with the local recorder, which assignDevice later takes as its
        // first value.
        managedRecorders.put(dataStorageId, localDataStorage);
        // Only a MULTICAST xcast setting selects multicast transport; every other value falls to
        // unicast.
        switch (localDataStorage.getXcast()) {
        case MULTICAST:
            driverManagerControl.setTransportPreference(TransportPreference.MULTICAST);
            break;
        default:
            driverManagerControl.setTransportPreference(TransportPreference.UNICAST);
            break;
        }
        // Clears UNAUTHENTICATED from every device at activation in one read-write transaction,
        // committed once after all status changes.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.STATUS.contains(DeviceStatusEnum.UNAUTHENTICATED))
                    .forEach(dev -> dev.removeStatus(DeviceStatusEnum.UNAUTHENTICATED));
            tx.commit();
        }

        // Exposes the @Command methods mdss and iac as shell commands.
        CommandHandlerUtil.registerHandlers(this);
        dataStore.registerDbHook(DeviceInfo.class, deviceDbHook);
        controllerThread.startAsync();
        refreshManagedSourcesThread.startAsync();
        // Requests a first refresh right away, which in turn signals the controller if sources
        // change.
        refreshManagedSourcesThread.signal();
        // Cached pool whose threads are created as driver updates arrive; shut down in stop.
        updateExecutor = Executors.newCachedThreadPool();

        // The license check runs asynchronously so activation does not wait on it.
        ParallelUtil.doAsynchronous(() -> {
            LicensingGuard.checkWithExtremePrejudice(ProductType.VXPRO, ProductType.VXS);
        });
    }

    @Deactivate
    public void stop() {
        // Stops both signal threads, the update executor and the DB hook, each wrapped in its own
        // doSuppressed step.
        Suppressor.start()
                .doSuppressed(controllerThread::stopAsync)
                .doSuppressed(refreshManagedSourcesThread::stopAsync)
                .doSuppressed(updateExecutor::shutdownNow)
                .doSuppressed(() -> dataStore.unregisterDbHook(DeviceInfo.class, deviceDbHook))
                .finish();
    }

    /**
     * When the failover flag flips, both threads are signalled and managedRecorders is cleared;
     * e.g. false to true clears it and leaves it empty until devices are taken over, while true to
     * false clears it and the local recorder is put back just after.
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

    /**
     * Resolves the failed data storage by its id, or else by the recorder device it contains;
     * Optional.get throws NoSuchElementException when either lookup finds nothing.
     */
    public synchronized void onAssumeResponsibility(String deviceId, String recorderId,
            Optional<String> dataStorageIdOpt) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo dataStorage = dataStorageIdOpt.flatMap(id -> dataStore.getById(DataStorageInfo.class, id))
                    .orElse(null);
            if (dataStorage == null) {

                DeviceInfo device = dataStore.getById(DeviceInfo.class, recorderId).get();
                dataStorage = dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.DEVICES.contains(device))
                        .get();
            }
            Preconditions.checkArgument(dataStorage != null, "Unknown DatAStorage", dataStorageIdOpt, recorderId);
            String failedDataStorageId = dataStorage.getId();
            // The OFFLINE failover diagnostic event is sent only when this recorder is newly
            // added, so repeat calls for more of its devices send nothing.
            if (managedRecorders.put(failedDataStorageId, dataStorage) == null) {
                LOG.info("Assuming responsibility for {}", dataStorage);
                eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC,
                        StatusEvent.builder().id(recorderId).type(EventType.FAILOVER)
                                .status(StatusEvent.Status.OFFLINE)
                                .scope(StatusEvent.Scope.DEVICE).affectedResource(dataStorage).build());
            }
            // For a newly taken-over device an assignment to the local storage is inserted with
            // the device id as its id, which lets onRelinquishResponsibility remove it by device
            // id.
            if (managedDevices.put(deviceId, failedDataStorageId) == null) {
                LOG.debug("Assumed responsibility for {} on {}", deviceId, failedDataStorageId);
                dataStore.getById(DeviceInfo.class, deviceId).ifPresent(camera -> {
                    dataStore.insert(DeviceAssignmentInfo.builder().camera(camera).dataStorage(localDataStorage)
                            .id(deviceId).build());
                    // Committed only when the device exists; otherwise the transaction closes
                    // without a commit.
                    tx.commit();
                });
                refreshManagedSourcesThread.signal();
            }

        }
    }

    /**
     * Acts only if the device was taken over; removing the map entry first means the signalled
     * refresh no longer sees it.
     */
    public synchronized void onRelinquishResponsibility(String deviceId) {
        if (managedDevices.remove(deviceId) != null) {
            refreshManagedSourcesThread.signal();
            // Removes the assignment inserted in onAssumeResponsibility, whose id is the device
            // id.
            dataStore.removeById(DeviceAssignmentInfo.class, deviceId);
            LOG.debug("Relinquished responsibility for camera {}", deviceId);
        }
    }

    /**
     * Walks sources in list order; already managed sources are re-put, new ones are accepted while
     * the cap allows, and the first new source over the cap stops acceptance for the rest. Example
     * with cap 10, current 8, list [A 1, B 3, C 1] all new: A brings it to 9, B would make 12 so
     * the loop breaks at B, and B and C both go to overflow although C alone would fit.
     */
    private boolean tryAddingSources(List<ManagedDataSource> assignedSources, boolean isFailoverMonitoring) {
        long bitrate = managedDataSources.values().stream().mapToLong(this::getMdsBitRate).sum();
        int count = managedDataSources.values().size();
        boolean changed = false;
        LOG.debug("Trying to assign sources: currently {}/{}, pending {}", bitrate, count, assignedSources.size());
        int i;
        for (i = 0; i < assignedSources.size(); i++) {
            ManagedDataSource mds = assignedSources.get(i);
            DataSourceInfo ds = mds.getDataSource();
            // Only new sources add to the running bitrate and count and emit an ADDED event.
            if (!managedDataSources.containsKey(ds.getId())) {
                long updatedBitrate = bitrate + getMdsBitRate(mds);
                // Outside failover monitoring the cap is never checked, so every source is
                // accepted.
                if (isFailoverMonitoring && updatedBitrate > maxRecordingBitrateIfFailover) {
                    // stop...
                    break;
                } else {
                    bitrate = updatedBitrate;
                }
                changed = true;
                count++;
                eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC,
                        StatusEvent.builder().id(ds.getId()).type(EventType.FAILOVER).status(StatusEvent.Status.ADDED)
                                .affectedResource(ds).scope(StatusEvent.Scope.DATA_SOURCE).build());
            }
            // Also replaces entries for sources already managed, so their data source and recorder
            // data are refreshed, and takes the source out of overflow.
            managedDataSources.put(ds.getId(), mds);
            overflowDataSources.remove(ds.getId());
        }
        LOG.debug("Tried to assign sources: currently {}/{}, failed {}", bitrate, count,
                assignedSources.size() - i);
        // Continues from the index where acceptance stopped; sources already managed stay as they
        // are.
        for (; i < assignedSources.size(); i++) {
            ManagedDataSource mds = assignedSources.get(i);
            String id = mds.getDataSource().getId();
            if (!managedDataSources.containsKey(id)) {
                // put returns null only the first time a source overflows, so the warning and
                // failure report happen once until it is accepted or dropped.
                ManagedDataSource old = overflowDataSources.put(id, mds);
                if (old == null) {
                    DataSourceInfo ds = mds.getDataSource();
                    LOG.warn("Failing to record {} due to resource constraints [{},{}]", ds, count,
                            AutoScale.bitrate(bitrate));
                    reportRecordFailure(ds);
                }
            }
        }
        // True only when a new source was accepted; overflow changes alone do not count.
        return changed;
    }

    /**
     * Drops every managed source absent from the wanted list, sending a REMOVED event for each,
     * and returns true if any was dropped.
     */
    private boolean removeUnassignedSources(List<ManagedDataSource> dataSources) {
        boolean changed = false;
        Set<String> dsIds = dataSources.stream().map(ManagedDataSource::getDataSource).map(DataSourceInfo::getId)
                .collect(Collectors.toSet());
        for (String unwantedId : Sets.difference(managedDataSources.keySet(), dsIds)) {
            changed = true;
            ManagedDataSource removed = managedDataSources.remove(unwantedId);
            eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC,
                    StatusEvent.builder().id(unwantedId).status(StatusEvent.Status.REMOVED)
                            .type(EventType.FAILOVER).scope(StatusEvent.Scope.DATA_SOURCE)
                            .affectedResource(removed.getDataSource()).build());
        }
        // filter the overflow map the same as the accepted map
        Sets.difference(overflowDataSources.keySet(), dsIds).forEach(overflowDataSources::remove);
        return changed;
    }

    /**
     * Returns a snapshot copy, so callers do not see later changes.
     */
    public List<DataStorageInfo> getManagedRecorders() {
        return ImmutableList.copyOf(managedRecorders.values());
    }

    /**
     * Evicts managed sources from the end of the list, the newest assignments in standard order,
     * moving each to overflow until the summed bitrate is within the cap. Example with cap 10 and
     * managed A 4, B 4, C 4: the sum 12 is over, C is evicted to leave 8 and the loop ends.
     */
    private boolean removeAssignmentsOverFailoverMaxBitrate(List<ManagedDataSource> assignedSources) {
        int bitrate = managedDataSources.values().stream().mapToInt(this::getMdsBitRate).sum();
        // start from the end of the list
        int i = assignedSources.size() - 1;
        boolean changed = false;
        while (bitrate > maxRecordingBitrateIfFailover && i > 0) {
            ManagedDataSource mds = assignedSources.get(i--);
            String id = mds.getDataSource().getId();

            // Sources not currently managed are passed over without reducing the bitrate.
            if (managedDataSources.containsKey(id)) {
                changed = true;
                managedDataSources.remove(id);
                overflowDataSources.put(id, mds);
                DataSourceInfo ds = mds.getDataSource();
                LOG.warn("Failing to record {} due to resource constraints [{}]", ds, AutoScale.bitrate(bitrate));
                StatusEvent failoverEvent = StatusEvent.builder().id(id).status(StatusEvent.Status.REMOVED)
                        .type(EventType.FAILOVER).scope(StatusEvent.Scope.DATA_SOURCE).affectedResource(ds).build();
                eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, failoverEvent);
                reportRecordFailure(ds);
                bitrate -= getMdsBitRate(mds);
            }
        }
        return changed;

    }

    /**
     * Reads the local recorder on each call; get throws NoSuchElementException if none is marked
     * local.
     */
    private void reportRecordFailure(DataSourceInfo ds) {
        DataStorageInfo rec = dataStore
                .readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
        SerenityEvent.Builder eventBuilder = SerenityEvent.builder();
        // The bandwidth failure event always carries the storage and source ids; names are added
        // only when present.
        eventBuilder.situation(InternalSituationTypeEnum.SYSTEM_RECORDING_FAILURE_BANDWIDTH)
                .addProperties(EventPropertyKey.DATA_STORAGE_ID, rec.getId())
                .addProperties(EventPropertyKey.DATA_SOURCE_ID, ds.getId());
        ds.getName()
                .ifPresent(name -> eventBuilder.addProperties(EventPropertyKey.DATA_SOURCE_NAME, name));
        rec.getName()
                .ifPresent(name -> eventBuilder.addProperties(EventPropertyKey.DATA_STORAGE_NAME, name));
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, eventBuilder.build());

    }

    /**
     * Prints one row per managed source with its id, parent host and stream bitrate, then the
     * totals.
     */
    @Command(description = "Managed data source stats")
    public void mdss(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder().title("Managed data source stats")
                .columns(new String[] { "ID", "IP", "Bitrate" }).shellPrintWriter(printWriter)
                .build();
        for (ManagedDataSource mds : getManagedSources()) {
            DataSourceInfo dataSourceInfo = mds.getDataSource();
            table.addRow(dataSourceInfo.getId(), dataSourceInfo.getParent().getHost(),
                    AutoScale.bitrate(getMdsBitRate(mds)));
        }
        table.print();
        // Count and bitrate come from fresh snapshots, so they can differ from the table if
        // sources change meanwhile.
        int count = getCountOfAssignedDataSources();
        int bitrate = getAssignedBitrate();
        printWriter.printf("Cumulative %d sources, %s total%n", count, AutoScale.bitrate(bitrate));
    }

    /**
     * Signals the controller as well, so a driver manager pass happens even if the refresh finds
     * nothing changed.
     */
    @Command(description = "Invalidate assignment cache")
    public void iac() {
        invalidateAssignmentCache();
        controllerThread.signal();
    }

    /**
     * Snapshot copy of the accepted sources, used for totals and the shell table.
     */
    public Collection<ManagedDataSource> getManagedSources() {
        return ImmutableList.copyOf(managedDataSources.values());
    }

    /**
     * The cache is managedDataSources; invalidating only signals the refresh thread and does not
     * wait.
     */
    public void invalidateAssignmentCache() {
        refreshManagedSourcesThread.signal();
    }

    public int getAssignedBitrate() {
        return getManagedSources().stream().mapToInt(this::getMdsBitRate).sum();
    }

    /**
     * Picks stream bitrates by the data storage's video stream source after sorting interfaces by
     * number. Example with interfaces 1 at 2000 and 2 at 500: PRIMARY gives 2000, SECONDARY 500,
     * BOTH 2500; a single interface is always used alone whatever the setting.
     */
    private int getMdsBitRate(ManagedDataSource mds) {
        Set<DataInterfaceInfo> dataInterfaces = mds.getDataSource().getDataInterfaces();
        if (dataInterfaces.size() == 0) {
            return 0;
        }
        // The data storage is the one carried by the managed source, so in failover the failed
        // recorder's stream setting applies.
        StreamSourceEnum streamSource = mds.getDataStorage().getVideoStreamSource();
        List<DataInterfaceInfo> sortedInterfaces = dataInterfaces.stream()
                .sorted(Comparators.forField(DataInterfaceInfo::getNumber))
                .collect(Collectors.toList());
        if (sortedInterfaces.size() == 1 || streamSource == StreamSourceEnum.PRIMARY) {
            return sortedInterfaces.get(0).getBitRate();
        } else if (streamSource == StreamSourceEnum.SECONDARY) {
            return sortedInterfaces.get(1).getBitRate();
        } else if (streamSource == StreamSourceEnum.BOTH) {
            return sortedInterfaces.get(0).getBitRate() + sortedInterfaces.get(1).getBitRate();
        } else {
            // With two or more interfaces, any other stream source value, null included, ends up
            // here.
            throw new IllegalStateException("Unknown stream source");
        }
    }

    public int getCountOfAssignedDataSources() {
        return getManagedSources().size();
    }

    /**
     * Refused while acting as failover monitor; the validation failures return before any commit.
     */
    @Override
    public synchronized AssignmentResponse assignDevice(String deviceId, Optional<String> driverId,
            Optional<String> volumeId) {
        if (isActingFailoverMonitor.get()) {
            return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE, "Acting as failover monitor");
        }
        DeviceAssignmentInfo assignmentInfo;
        // Snapshot totals used only for the log line below.
        int assignedBitrate = getAssignedBitrate();
        int countOfAssignedDataSources = getCountOfAssignedDataSources();
        // Takes the first managed recorder, which in standard mode is the local one seeded in
        // start and refreshLocal.
        DataStorageInfo localRecorder = managedRecorders.values().iterator().next();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo camera = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            if (camera == null || camera.isDeleted()) {
                return new AssignmentResponse(AssignmentResponseCode.BAD_DEVICE, "No such device");
            }
            if (!DriverManager.DRIVER_DEVICE_TYPES.contains(camera.getType())) {
                return new AssignmentResponse(AssignmentResponseCode.ILLEGAL_STATE,
                        "Specified device cannot be assigned to recorder");
            }
            assignmentInfo = dataStore
                    .readOne(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.CAMERA.isEqualTo(camera))
                    .orElse(null);
            if (assignmentInfo != null) {
                return new AssignmentResponse(AssignmentResponseCode.DEVICE_ALREADY_ASSIGNED,
                        "Device already assigned");
            }
            // Marks the device INITIALIZING unless it already is or the driver manager reports it
            // initialized.
            boolean isInitializing = camera.getStatus().contains(DeviceStatusEnum.INITIALIZING);
            boolean isInitialized = driverManagerControl.getManagedDevice(deviceId).map(ManagedDevice::isInitialized)
                    .orElse(false);
            if (!isInitializing && !isInitialized) {
                camera.addStatus(DeviceStatusEnum.INITIALIZING);
            }
            // Reads every data source of the camera; refreshAssignments only keeps enabled ones,
            // so the next refresh drops disabled sources added here.
            List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class,
                    DataSourceInfo.Field.PARENT.isEqualTo(camera));
            List<ManagedDataSource> newManagedDataSources = dataSources.stream()
                    .map(ds -> new ManagedDataSource(ds, localRecorder)).collect(Collectors.toList());
            LOG.info("Assigning device {} [{}, {}]", camera.getHost(), countOfAssignedDataSources,
                    AutoScale.bitrate(assignedBitrate));
            // Unlike taken-over assignments, a normal assignment gets a random UUID as its id,
            // which the response returns.
            assignmentInfo = dataStore.insert(DeviceAssignmentInfo.builder()
                    .id(UUID.randomUUID().toString()).dataStorage(localRecorder).camera(camera).build());
            // The driver id must parse as a UUID; IllegalArgumentException propagates before
            // commitAndClose.
            driverId.ifPresent(uuid -> camera.setDriver(UUID.fromString(uuid)));
            // An unknown volume id is ignored and the record volume group is left unchanged.
            volumeId.flatMap(vid -> dataStore.getById(VolumeGroupInfo.class, vid))
                    .ifPresent(camera::setRecordVolumeGroup);
            tx.commitAndClose();
            // Passes false for failover monitoring, so the cap is not applied and every source is
            // accepted.
            tryAddingSources(newManagedDataSources, false);

            controllerThread.signal();
        }
        return new AssignmentResponse(AssignmentResponseCode.OK, assignmentInfo.getId());
    }

    /**
     * Builds device id to (run level, device) for assigned devices: in standard mode those on the
     * local recorder at EVENTS, in failover mode those on the subjects of the first failover pool
     * at INIT, with taken-over devices raised to EVENTS.
     */
    private void controlTheDriverManager() {
        synchronized (controlLock) {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                LOG.trace("I'm in control now!");
                HashMap<String, Pair<DriverRunLevel, DeviceInfo>> desiredState = new HashMap<>();
                Operation<DeviceAssignmentInfo> q;
                boolean isStandardRecorder = !isActingFailoverMonitor.get();
                if (isStandardRecorder) {
                    q = DeviceAssignmentInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.LOCAL.isEqualTo(true));
                } else {
                    // orElseThrow raises IllegalStateException when no failover pool exists,
                    // ending the pass inside the lock.
                    q = DeviceAssignmentInfo.Field.DATA_STORAGE.isIn(CollectionUtils
                            .firstFrom(dataStore.readAll(FailoverPoolInfo.class)).orElseThrow(IllegalStateException::new)
                            .getSubjects());
                }
                DriverRunLevel defaultLevel = isStandardRecorder ? DriverRunLevel.EVENTS : DriverRunLevel.INIT;
                dataStore.readAll(DeviceAssignmentInfo.class, q).forEach(da -> {
                    DeviceInfo assignedCamera = da.getCamera();
                    DriverRunLevel drl = managedDevices.containsKey(assignedCamera.getId())
                            ? DriverRunLevel.EVENTS
                            : defaultLevel;
                    desiredState.put(assignedCamera.getId(), Pair.of(drl, assignedCamera));
                });

                // VX Pro profile: only commissioned devices are driven, unassigned ones are monitored
                if (product.getProductType() == ProductType.VXPRO) {
                    // Without licensing the desired state is emptied, so every managed device is
                    // removed below. Otherwise only commissioned assigned devices stay. Example
                    // with commissioned {a, b} and assigned {a, c}: a keeps its level, c is
                    // dropped, and b is added at MONITOR if its type is of interest.
                    Licensing licensing = licensingOpt.orElse(null);
                    if (licensing == null) {
                        desiredState.clear();
                    } else {
                        desiredState.keySet().retainAll(commissionedDevices);
                        // Sets.difference is a live view, so it is copied before desiredState is
                        // changed by the forEach below.
                        ImmutableSet set = ImmutableSet
                                .copyOf(Sets.difference(commissionedDevices, desiredState.keySet()));
                        Query<DeviceInfo> dq = Query.and(
                                DeviceInfo.Field.ID.isIn(set),
                                DeviceInfo.Field.TYPE.isIn(TYPES_OF_INTEREST));
                        dataStore.readAll(DeviceInfo.class, dq).forEach(
                                cam -> desiredState.put(cam.getId(), Pair.of(DriverRunLevel.MONITOR, cam)));
                    }
                }

                // Adjust the devices that are already managed to what we want
                Sets.intersection(driverManagerControl.getManagedDeviceIds(), desiredState.keySet())
                        .forEach(overlap -> {
                            // now just adjust the RunLevel
                            Pair<DriverRunLevel, DeviceInfo> pair = desiredState.get(overlap);
                            // Devices both managed and wanted are never restarted here; only a
                            // differing run level is set.
                            driverManagerControl.getManagedDevice(overlap).ifPresent(dev -> {
                                if (dev.getRunLevel() != pair.getLeft()) {
                                    LOG.debug("Adjusting run level for {} to {}", overlap, pair.getLeft());
                                    dev.setRunLevel(pair.getLeft());
                                }
                            });

                        });
                // delta D = (U ∪ V) - (U ∩ V)
                Sets.symmetricDifference(driverManagerControl.getManagedDeviceIds(), desiredState.keySet())
                        .forEach(delta -> {
                            // Wanted but not managed devices are started; managed but unwanted
                            // ones are removed.
                            if (desiredState.containsKey(delta)) {
                                Pair<DriverRunLevel, DeviceInfo> pair = desiredState.get(delta);
                                DriverRunLevel rl = pair.getLeft();
                                DeviceInfo camera = pair.getRight();
                                // add
                                LOG.debug("Adding device {} {}", rl, camera);
                                // Each added device is marked INITIALIZING and committed before
                                // its start is attempted.
                                camera.addStatus(DeviceStatusEnum.INITIALIZING);
                                tx.commit();
                                startManagedDevice(delta, rl, camera);
                            } else {
                                // remove
                                LOG.debug("Removing device {}", delta);
                                driverManagerControl.removeManagedDevice(delta);
                            }
                        });
            }
        }
    }

    /**
     * Deleted devices are skipped, and start failures are logged rather than thrown, so one bad
     * device does not stop the controller from handling the rest.
     */
    private void startManagedDevice(String deviceId, DriverRunLevel rl, DeviceInfo camera) {
        if (camera.isDeleted()) {
            // defensive check: a deleted device should not be started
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
     * Synchronized on the same monitor as assign, assume, relinquish and refreshLocal, so the
     * source maps are rebuilt without those methods interleaving.
     */
    private synchronized void refreshAssignments() {
        boolean changed = false;
        Query<DeviceAssignmentInfo> query = Query.and(
                DeviceAssignmentInfo.Field.DATA_STORAGE.join(DataStorageInfo.Field.LOCAL.isEqualTo(true)));
        // With the VX Pro profile only commissioned cameras are assigned
        if (product.getProductType() == ProductType.VXPRO) {
            // A change in the commissioned list counts as a change even when the sources stay the
            // same, so the controller re-evaluates VXPRO run levels.
            Set<String> currentCommissionedList = licensingOpt.map(Licensing::getAllCommissionedDeviceIds)
                    .orElseGet(Collections::emptySet);
            changed |= !Sets.symmetricDifference(currentCommissionedList, commissionedDevices).isEmpty();
            commissionedDevices = currentCommissionedList;
            // Restricts standard assignments to commissioned cameras.
            query.addOperation(DeviceAssignmentInfo.Field.CAMERA
                    .join(DeviceInfo.Field.ID.isIn(commissionedDevices)));

        }
        List<ManagedDataSource> fullList;
        boolean isFailoverMonitoring = isActingFailoverMonitor.get();
        // Builds the list from taken-over devices only, each paired with its failed recorder; a
        // missing recorder makes checkState throw IllegalStateException and ends this refresh.
        if (isFailoverMonitoring) {
            fullList = new LinkedList<>();
            managedDevices.forEach((deviceId, recorderId) -> {
                DataStorageInfo recorderDeviceInfo = managedRecorders.get(recorderId);
                Preconditions.checkState(recorderDeviceInfo != null,
                        "No such recorder for failed device", recorderId, deviceId);
                Query<DataSourceInfo> q = Query.and(
                        DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(deviceId)),
                        DataSourceInfo.Field.ENABLED.isEqualTo(true));
                dataStore.readAll(DataSourceInfo.class, q)
                        .forEach(ds -> fullList.add(new ManagedDataSource(ds, recorderDeviceInfo)));
            });
        } else {

            // Sorting by assignment time puts the oldest assignments first, so the cap and the
            // eviction from the end favour older assignments.
            fullList = dataStore.readAll(DeviceAssignmentInfo.class, query).stream()
                    .sorted(Comparators.forField(DeviceAssignmentInfo::getSince))
                    .flatMap(a -> {
                        Query<DataSourceInfo> q = Query.and(
                                DataSourceInfo.Field.PARENT.isEqualTo(a.getCamera()),
                                DataSourceInfo.Field.ENABLED.isEqualTo(true));
                        return dataStore.readAll(DataSourceInfo.class, q).stream()
                                .map(ds -> new ManagedDataSource(ds, a.getDataStorage()));
                    })
                    .collect(Collectors.toList());
        }

        // Unwanted sources are dropped before adding, so their bitrate is freed for the cap check.
        changed |= removeUnassignedSources(fullList);
        changed |= tryAddingSources(fullList, isFailoverMonitoring);
        if (isFailoverMonitoring) {
            // Trims any excess, announces failbacks, and always signals the controller while
            // failover monitoring.
            changed |= removeAssignmentsOverFailoverMaxBitrate(fullList);
            sendFailbackEventIfNeeded();
            changed = true;
        }
        if (changed) {
            // if the data sources have changed, let the controller apply the changes
            controllerThread.signal();
        }
    }

    /**
     * Any managed recorder referenced by neither an accepted source nor a taken-over device is
     * removed and announced ONLINE. Example: recorders {R1, R2}, sources only on R1, no taken-over
     * devices, so R2 is removed with an ONLINE event.
     */
    private void sendFailbackEventIfNeeded() {
        Set<String> recorderIds = managedDataSources.values().stream()
                .map(mds -> mds.getDataStorage().getId())
                .collect(Collectors.toSet());
        // A recorder with no sources and no taken-over devices managed here is dropped and
        // announced ONLINE as a failback.
        for (String unwanted : Sets.difference(managedRecorders.keySet(),
                Sets.union(recorderIds, ImmutableSet.copyOf(managedDevices.values())))) {
            DataStorageInfo failedBackDataStorage = managedRecorders.remove(unwanted);
            LOG.info("Failing back to {}: {}", unwanted, failedBackDataStorage);
            StatusEvent failbackEvent = StatusEvent.builder()
                    .id(unwanted)
                    .status(StatusEvent.Status.ONLINE)
                    .type(EventType.FAILOVER).scope(StatusEvent.Scope.DEVICE).build();
            eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, failbackEvent);
        }
    }

    /**
     * Waits for the refresh managed source thread to refresh the cache, and then the driver manager to update
     */
    @Override
    public void waitForSync(int time, TimeUnit unit) throws InterruptedException, TimeoutException {
        // One budget covers both waits; e.g. 10 seconds with a refresh taking 3 leaves about 7000
        // ms for the controller.
        Timer timer = Timer.createStarted(time, unit);
        refreshManagedSourcesThread.waitForCompletion(time, unit);
        controllerThread.waitForCompletion(timer.remaining().getMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Invalidates the assignment cache and waits for sync
     */
    @PristineCleaning
    public void clean() throws Exception {
        // Uses a one minute budget.
        invalidateAndWaitForSync(1, TimeUnit.MINUTES);
    }

    public boolean isActingFailoverMonitor() {
        return isActingFailoverMonitor.get();
    }
}
