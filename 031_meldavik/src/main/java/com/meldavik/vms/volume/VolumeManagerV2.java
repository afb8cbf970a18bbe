/*
 * Keeps an in-memory set of recording volumes in step with the volume and volume-group records in
 * the data store, and answers which volume to write to next. A signal thread runs refreshInternal
 * every five minutes, and again whenever a db hook sees a relevant change. Each pass reads every
 * group, indexes the groups' volumes by path and hands them to setVolumes. setVolumes starts or
 * stops one VolumeImpl per path, stores buffer bounds, rebuilds the group view used by the
 * selector and resizes the bandwidth reservation. The synchronized readers share this instance's
 * lock with setVolumes, so they never see a partly applied refresh.
 */
package com.meldavik.vms.volume;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.inject.Inject;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Ranges;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.PerformanceLogger;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.test.TestInitialization;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class VolumeManagerV2 implements VolumeManager {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeManagerV2.class);
    /**
     * 30 * 1024^3 = 32,212,254,720 bytes (30 GiB); the first factor is cast to long so the whole
     * product is computed in long and cannot overflow int.
     */
    private static final long MIN_FREE_SPACE = (long) 30 * 1024 * 1024 * 1024;

    /**
     * Keyed by volume path. Being concurrent lets stop and vmdiag iterate it without taking the
     * lock that setVolumes holds while changing it.
     */
    private Map<String, VolumeImpl> volumes = new ConcurrentHashMap<>();
    private DataStore dataStore;
    private VolumeGroupSelector selector = new VolumeGroupSelector();
    private DeadlockMonitor dlm;
    /**
     * Replaced on every refresh by a view that looks up each VolumeInfo's VolumeImpl in volumes by
     * path.
     */
    private ListMultimap<VolumeGroupInfo, Volume> volumesByGroup = ArrayListMultimap.create();
    private AssignmentController assignmentController;
    private SharedBandwidthPool bandwidthPool;
    private EventManager eventManager;

    /**
     * Runs refreshInternal on each signal and every five minutes; refreshInternal uses the
     * heartbeat, so start registers that before starting this thread.
     */
    private SignalThread refreshThread = new SignalThread("VolumeRefresh", this::refreshInternal)
            .withRunInterval(5, TimeUnit.MINUTES);

    private VolumeDbHook volumeHook = new VolumeDbHook();
    private VolumeGroupDbHook volumeGroupHook = new VolumeGroupDbHook();

    private DeadlockMonitor.Heartbeat heartbeat;

    @Inject
    public VolumeManagerV2(DataStore dataStore,
                           DeadlockMonitor deadlockMonitor,
                           EventManager eventManager,
                           AssignmentController assignmentController,
                           Supplier<SharedBandwidthPool> bandwidthPool
    ) {
        this.dataStore = dataStore;
        this.dlm = deadlockMonitor;
        this.eventManager = eventManager;
        this.assignmentController = assignmentController;
        // The supplier is resolved once here, so the pool instance is fixed for the lifetime of
        // this manager.
        this.bandwidthPool = bandwidthPool.get();
    }

    /**
     * Registers a one-minute heartbeat, starts the refresh thread and gives the first pass up to
     * three seconds before registering shell commands and db hooks.
     */
    @Activate
    public void start() throws Exception {
        LOG.info("Starting volume manager");
        heartbeat = dlm.register(Duration.standardMinutes(1));
        refreshThread.startAsync();
        refreshThread.waitForCompletion(3, TimeUnit.SECONDS);
        CommandHandlerUtil.registerHandlers(this);
        dataStore.registerDbHook(VolumeInfo.class, volumeHook);
        dataStore.registerDbHook(VolumeGroupInfo.class, volumeGroupHook);

    }

    /**
     * Stops the refresh thread and each volume's scheduled service; the volumes map itself is left
     * as it is.
     */
    @Deactivate
    public void stop() {
        LOG.info("Stopping volume manager");
        refreshThread.stopAsync();
        volumes.values().forEach(AbstractScheduledService::stopAsync);
        dataStore.unregisterDbHook(VolumeInfo.class, volumeHook);
        dataStore.unregisterDbHook(VolumeGroupInfo.class, volumeGroupHook);
    }

    /**
     * Signals an immediate refresh and waits up to a minute, so callers see state that matches the
     * data store.
     */
    @TestInitialization
    @PristineCleaning
    public void refresh() throws Exception {
        refreshThread.signal();
        refreshThread.waitForCompletion(1, TimeUnit.MINUTES);
    }

    /**
     * Any exception is logged rather than propagated, so the previous volumes stay in place. This
     * includes the IllegalStateException that Collectors.toMap throws when two volumes share a
     * path.
     */
    private void refreshInternal() {
        try (DeadlockMonitor.HeartbeatClose hb = heartbeat.open()) {
            List<VolumeGroupInfo> vgs = dataStore.readAll(VolumeGroupInfo.class);
            ArrayListMultimap<VolumeGroupInfo, VolumeInfo> updatedVolumesByGroup = ArrayListMultimap.create();
            vgs.forEach(vg -> vg.getVolumes().forEach(v -> updatedVolumesByGroup.put(vg, v)));
            Map<String, VolumeInfo> updatedVolumesByPath = updatedVolumesByGroup.values().stream()
                    .collect(Collectors.toMap(VolumeInfo::getPath, UnaryOperator.identity()));
            setVolumes(updatedVolumesByPath, updatedVolumesByGroup);
        } catch (Exception e) {
            LOG.warn("Caught exception:", e);
        }
    }

    /**
     * Callback given to each VolumeImpl. It probes the volume and, only when the result differs
     * from the stored AVAILABLE flag, emits ONLINE or OFFLINE and stores the new flag; a failed
     * store is only logged.
     */
    private boolean testVolume(VolumeInfo info) {
        boolean available = checkVolume(info);
        if (available != info.isAvailable()) {
            sendEvent(available ? StatusEvent.Status.ONLINE : StatusEvent.Status.OFFLINE, info);
            try {
                dataStore.update(VolumeInfo.class, info.identity(), VolumeInfo.Field.AVAILABLE.set(available));
            } catch (DataStoreException e) {
                LOG.warn("Caught exception:", e);
            }
        }
        return available;
    }

    /**
     * Succeeds only if the directory exists or can be made, a test file can be created and
     * deleted, and the total (not free) space is at least MIN_FREE_SPACE. For example, a writable
     * 20 GiB share fails the size check; any exception also yields false.
     */
    private static boolean checkVolume(VolumeInfo info) {
        try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 100, "Check Volume")) {
            try (LocalOrRemoteFile dir = FileAccessUtil.getFile(Paths.get(info.getPath()), info)) {
                if (dir.exists() || dir.mkdirs()) {
                    try (LocalOrRemoteFile file = dir.newRelativeInstance("volume-test.tmp")) {
                        if (file.isFile() || file.createNewFile()) {
                            long totalSpace = dir.getTotalSpace();
                            if (file.delete()) {
                                if (totalSpace >= MIN_FREE_SPACE) {
                                    return true;
                                }
                                LOG.info("Selected volume is too small to record. Needs to be atleast 30GB in size");
                                return false;
                            }
                        }
                    }
                    // Reached when the test file could not be created or deleted.
                    LOG.info("Test of volume {} failed", info);
                } else {
                    LOG.warn("Failed to make parent dirs for {}", dir);
                }
            }
        } catch (IOException e) {
            LOG.debug("Failed to test volume {}", info, e);
        } catch (Exception e) {
            LOG.debug("Runtime exception testing volume {}", info, e);
        }
        return false;
    }

    private synchronized void setVolumes(Map<String, VolumeInfo> pathToVolume,
                                         ListMultimap<VolumeGroupInfo, VolumeInfo> newVolumesByGroup
    ) throws IOException {

        // Computed once from the new groups and passed to every volume's refresh.
        boolean hasArchive = newVolumesByGroup.keySet().stream().anyMatch(VolumeGroupInfo::isArchive);

        // Paths in exactly one of the two maps. For example, old {A,B} and new {B,C} give {A,C}: A
        // is stopped and removed, C is created, and B keeps its existing VolumeImpl.
        for (String path : Sets.symmetricDifference(pathToVolume.keySet(), volumes.keySet())) {
            if (volumes.containsKey(path)) {
                VolumeImpl v = volumes.remove(path);
                v.stopAsync();
                sendEvent(StatusEvent.Status.REMOVED, v.getVolumeInfo());
            } else {
                // The new volume gets its info before startAsync, so its scheduled work begins
                // with current settings.
                VolumeImpl v = new VolumeImpl(dataStore, dlm, this::testVolume);
                VolumeInfo volumeInfo = pathToVolume.get(path);
                v.refresh(volumeInfo, hasArchive);
                v.startAsync();
                volumes.put(path, v);
                sendEvent(StatusEvent.Status.ADDED, volumeInfo);
            }
        }
        // Every current volume, newly created ones included, is refreshed again. The stored
        // min/max bounds are rewritten only when the volume is available and its computed range
        // differs. MIN_FREE_SPACE and MAX_FREE_SPACE are not among the fields VolumeDbHook
        // watches, so this write does not trigger another refresh.
        for (VolumeInfo v : pathToVolume.values()) {
            VolumeImpl volumeImpl = volumes.get(v.getPath());
            volumeImpl.refresh(v, hasArchive);
            Range<Double> acceptableVolumeBufferPercents = volumeImpl.acceptableVolumeBufferPercents();
            Range<Double> existingBounds = Ranges.closed(v.getMinFreeSpace(), v.getMaxFreeSpace());
            if (volumeImpl.isAvailable() && !acceptableVolumeBufferPercents.equals(existingBounds)) {
                dataStore.update(VolumeInfo.class, v.identity(),
                        VolumeInfo.Field.MIN_FREE_SPACE.set(acceptableVolumeBufferPercents.lowerEndpoint()),
                        VolumeInfo.Field.MAX_FREE_SPACE.set(acceptableVolumeBufferPercents.upperEndpoint())
                );
            }
        }

        volumesByGroup = Multimaps.transformValues(newVolumesByGroup, info -> volumes.get(info.getPath()));
        selector.updateVolumes(volumes, volumesByGroup);

        // Whether any volume in an archive group, or in a non-archive group, uses streaming
        // bandwidth.
        boolean archiveNas = newVolumesByGroup.keySet().stream()
                .filter(VolumeGroupInfo::isArchive)
                .flatMap(vg -> this.volumesByGroup.get(vg).stream())
                .anyMatch(Volume::impactsStreamingBandwidth);
        boolean recordingNas = newVolumesByGroup.keySet().stream()
                .filter(vg -> !vg.isArchive())
                .flatMap(vg -> this.volumesByGroup.get(vg).stream())
                .anyMatch(Volume::impactsStreamingBandwidth);
        // Reserves the assigned bitrate once, or twice when both kinds are present; for example,
        // 40 Mbit/s assigned with both gives 80 Mbit/s. When neither kind is present, the previous
        // reservation is left unchanged.
        if (archiveNas || recordingNas) {
            bandwidthPool.setReservedBitsPerSecond((archiveNas && recordingNas ? 2 : 1) * assignmentController.getAssignedBitrate());
        }
    }

    private void sendEvent(StatusEvent.Status status, VolumeInfo volumeInfo) {
        eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, StatusEvent.builder()
                .affectedResource(volumeInfo)
                .id(volumeInfo.getId())
                .status(status)
                .scope(StatusEvent.Scope.VOLUME)
                .build()
        );
    }

    @Override
    public synchronized Set<? extends Volume> getVolumes() {
        // Copied under the lock, so callers get a snapshot that later refreshes don't alter.
        return ImmutableSet.copyOf(volumes.values());
    }

    @Override
    public Volume getVolumeForNextFile(String deviceId) {
        // The lock is taken inside the timed block, so time spent waiting for a running refresh
        // counts toward the logged duration.
        try (Resource log = PerformanceLogger.log("Get Next Volume", LOG::debug, 50)) {
            synchronized (this) {
                return selector.selectVolume(deviceId);
            }
        }
    }

    @Override
    public synchronized Optional<Volume> getArchiveVolume() {
        return selector.selectArchiveVolume();
    }

    @Override
    public synchronized ListMultimap<VolumeGroupInfo, Volume> getVolumesByGroup() {
        return volumesByGroup;
    }

    @Command(description = "Volume manager diagnostics")
    public void vmdiag(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder()
                .title("Volume Diagnostics")
                .column("Path", "%s")
                .column("Total usable space", "%s")
                .column("Filling buffer", "%s")
                .column("Volume buffer", "%s")
                .column("Is Filling", "%b")
                .column("Fullness")
                .shellPrintWriter(printWriter)
                .build();

        volumes.values().forEach(v -> v.printDiagnosticOutput(table));

        table.print();
    }

    /**
     * Matches deviceId against each available volume's record id, working on a snapshot from
     * getVolumes.
     */
    public Optional<Volume> getVolume(String deviceId) {
        for (Volume currentVolume : getVolumes()) {
            if (currentVolume.isAvailable() && deviceId.equals(currentVolume.getVolumeInfo().getId())) {
                return Optional.ofNullable(currentVolume);
            }
        }
        return Optional.empty();
    }

    /**
     * False when no volume is selected; otherwise true only if the selected volume is below
     * CRITICAL_FULL.
     */
    @Override
    public boolean readyToRecord(String deviceId) {
        Volume volume = getVolumeForNextFile(deviceId);
        LOG.debug("Volume {} state {}", volume, volume != null ? volume.getFullnessState() : null);
        return volume != null && Comparables.lessThan(volume.getFullnessState(), Volume.FullnessState.CRITICAL_FULL);
    }

    /**
     * Signals a refresh on insert and remove, and on updates touching path, credentials, free
     * space or group. Other updates, such as the AVAILABLE flag written by testVolume, don't wake
     * the refresh thread.
     */
    private class VolumeDbHook implements DbHook<VolumeInfo> {

        @Override
        public void postInsert(VolumeInfo entity) {
            refreshThread.signal();
        }

        @Override
        public void postUpdate(VolumeInfo original, VolumeInfo modified) {
            if (modified.hasModifiedFields(VolumeInfo.Field.PATH,
                    VolumeInfo.Field.USERNAME,
                    VolumeInfo.Field.DOMAIN,
                    VolumeInfo.Field.PASSWORD,
                    VolumeInfo.Field.FREE_SPACE,
                    VolumeInfo.Field.VOLUME_GROUP)) {
                refreshThread.signal();
            }
        }

        @Override
        public void postRemove(VolumeInfo entity) {
            refreshThread.signal();
        }
    }

    /**
     * Every group insert, update or remove signals a refresh.
     */
    private class VolumeGroupDbHook implements DbHook<VolumeGroupInfo> {

        @Override
        public void postInsert(VolumeGroupInfo entity) {
            refreshThread.signal();
        }

        @Override
        public void postUpdate(VolumeGroupInfo original, VolumeGroupInfo modified) {
            refreshThread.signal();
        }

        @Override
        public void postRemove(VolumeGroupInfo entity) {
            refreshThread.signal();
        }
    }

}
