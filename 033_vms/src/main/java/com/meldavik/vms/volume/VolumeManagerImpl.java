/*
 * Keeps an in-memory, immutable picture of the storage volumes defined in the data store and
 * rebuilds it on a background refresh thread. The thread runs every five minutes and also whenever
 * a volume or volume-group database hook or a bitrate throughput event signals it. Each pass reads
 * all volume groups and compares volume paths with the current state: it starts workers for new
 * paths, stops removed ones and refreshes the rest. It then publishes a new State with one
 * volatile write, which the lookup and selection methods read. After publishing, it writes
 * free-space bounds back to the database and sets the shared bandwidth pool reservation from the
 * assigned bitrate.
 */
package com.meldavik.vms.volume;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Runnables;
import com.google.inject.Inject;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.business.api.BitrateThroughputChangeEvent;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Ranges;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.PerformanceLogger;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.test.EnsureStableStateForTest;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.test.TestInitialization;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class VolumeManagerImpl implements VolumeManager {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeManagerImpl.class);

    private DataStore dataStore;
    private DeadlockMonitor dlm;
    private AssignmentController assignmentController;
    private SharedBandwidthPool bandwidthPool;
    private EventManager eventManager;

    /**
     * Created once so that the same hook instances registered in start can be passed to
     * unregisterDbHook in stop.
     */
    private VolumeDbHook volumeHook = new VolumeDbHook();
    private VolumeGroupDbHook volumeGroupHook = new VolumeGroupDbHook();

    /**
     * Holds a thread that is never started and whose task does nothing until start replaces it, so
     * a hook registered earlier in start always has a non-null thread to signal.
     */
    private SignalThread refreshThread =
            new SignalThread("Init", () -> Runnables.doNothing()).withRunInterval(5, TimeUnit.HOURS);

    private DeadlockMonitor.Heartbeat heartbeat;

    /**
     * Replaced as a whole by updateState and never mutated, so a reader that copies this field
     * once sees paths, groups and selector that belong together; it starts empty, so lookups
     * before the first refresh return empty results.
     */
    private volatile State state =
        new State(ImmutableMap.of(), ImmutableListMultimap.of(), new VolumeSelector());

    /**
     * Factor applied to the bitrate assigned by the Assignment Controller to determine the amount of
     * bandwidth to reserve for NAS archiving/recording.
     */
    private double reservedBpsFactor = 1.25;

    /**
     * Registration id returned by eventManager.register; stop passes it back to unregister the
     * bitrate listener.
     */
    private String eventTopicRegId;

    /**
     * The bandwidth pool supplier is resolved once here, and every later reservation goes to that
     * one pool instance.
     */
    @Inject
    VolumeManagerImpl(
            DataStore dataStore,
            DeadlockMonitor deadlockMonitor,
            EventManager eventManager,
            AssignmentController assignmentController,
            Supplier<SharedBandwidthPool> bandwidthPool) {

        this.dataStore = dataStore;
        this.dlm = deadlockMonitor;
        this.eventManager = eventManager;
        this.assignmentController = assignmentController;
        this.bandwidthPool = bandwidthPool.get();
    }

    @Activate
    public void start() throws Exception {
        LOG.info("Starting volume manager");

        // The refresh pass opens this heartbeat around its work, so the deadlock monitor can track
        // a pass that does not complete.
        heartbeat = dlm.register(Duration.standardMinutes(1));

        // Waits for the assignment controller before any refresh reads getAssignedBitrate; the
        // result of the wait is not checked here.
        assignmentController.waitForSync(2, TimeUnit.MINUTES);

        dataStore.registerDbHook(VolumeInfo.class, volumeHook);
        dataStore.registerDbHook(VolumeGroupInfo.class, volumeGroupHook);

        // Exposes the @Command methods of this class, such as vmdiag, as shell commands.
        CommandHandlerUtil.registerHandlers(this);

        LOG.info("Waiting for volume management to start...");
        //volume manager refresh thread
        refreshThread = new SignalThread("VolumeRefresh", this::refreshInternal)
            .withRunInterval(5, TimeUnit.MINUTES);
        refreshThread.startAsync();
        // Only BitrateThroughputChangeEvent instances pass the filter, and they only signal the
        // thread, so the reservation is recalculated on the refresh thread rather than on the
        // event thread.
        this.eventTopicRegId = eventManager.register(
                EventTopicEnum.INTERNAL_BITRATE,
                (topic, event) -> refreshThread.signal(),
                (event) -> event instanceof BitrateThroughputChangeEvent);
        // Blocks until the first pass has run, so callers of start see a populated state; a pass
        // that throws is logged inside refreshInternal and does not propagate here.
        refreshThread.waitForFirstIteration();
        LOG.info("Volume management started");
    }

    /**
     * Unregisters the event listener first and then stops the refresh thread and every volume
     * worker that is a SignalThread, before removing the database hooks and the heartbeat.
     */
    @Deactivate
    public void stop() {
        LOG.info("Stopping volume manager");
        eventManager.unregister(eventTopicRegId);
        refreshThread.stopAsync();
        state.volumesByPath.values().stream()
                .filter(v -> v instanceof SignalThread)
                .map(v -> (SignalThread) v)
                .forEach(SignalThread::stopAsync);
        dataStore.unregisterDbHook(VolumeInfo.class, volumeHook);
        dataStore.unregisterDbHook(VolumeGroupInfo.class, volumeGroupHook);
        dlm.unregister(heartbeat);
    }

    /**
     * Test helper that forces a pass and waits up to one minute for it to complete.
     */
    @TestInitialization
    @PristineCleaning
    void refresh() throws Exception {
        refreshThread.signal();
        refreshThread.waitForCompletion(1, TimeUnit.MINUTES);
    }

    /**
     * Internal refresh implementation.
     */
    private void refreshInternal() {
        LOG.debug("Refreshing internal state");
        // Any exception in the pass is logged and swallowed, leaving the last published state in
        // place until the next signal or interval.
        try (DeadlockMonitor.HeartbeatClose hb = heartbeat.open()) {
            // first read the current volumes and groups from the db
            Map<String, VolumeInfo> latestVolumesByPath = new HashMap<>();
            // Keyed by path, so if two groups list the same path the later VolumeInfo replaces the
            // earlier one in this map, while the group multimap keeps both entries.
            ArrayListMultimap<VolumeGroupInfo, VolumeInfo> latestVolumesByGroup =
                    ArrayListMultimap.create();
            boolean archiveVolumeGroupExists = false;
            for (VolumeGroupInfo volumeGroup : dataStore.readAll(VolumeGroupInfo.class)) {
                // True if at least one group is an archive group; this flag is passed to every new
                // or refreshed volume.
                archiveVolumeGroupExists |= volumeGroup.isArchive();
                volumeGroup.getVolumes().forEach(v -> {
                    latestVolumesByPath.put(v.getPath(), v);
                    latestVolumesByGroup.put(volumeGroup, v);
                });
            }
            // now update the state
            updateState(latestVolumesByPath, latestVolumesByGroup, archiveVolumeGroupExists);
            // Reads the state field after updateState, so both follow-up steps work on the state
            // just published.
            updateVolumeFreeSpaceBounds(state);
            updateReservedBandwidth(state);
        } catch (Exception e) {
            LOG.error("Caught exception:", e);
        }
    }

    /**
     * Check for presence of an Archive or Recording volume with reserve bandwidth option and
     * start/update bandwidth reservation if necessary.
     */
    private void updateReservedBandwidth(State currentState) {
        // Archive and recording reservations are tracked separately; for example, with an assigned
        // bitrate of 10,000,000 bps, one archive volume reserving gives 12,500,000 and reserving
        // volumes in both kinds of group give 20,000,000.
        boolean archiveNas = currentState.volumesByGroup.keySet().stream()
                .filter(VolumeGroupInfo::isArchive)
                .flatMap((vg) -> currentState.volumesByGroup.get(vg).stream())
                .anyMatch((v) -> v.getSnapshot().getVolumeInfo().isReserveBandwidth());

        boolean recordingNas = currentState.volumesByGroup.keySet().stream()
                .filter((vg) -> !vg.isArchive())
                .flatMap((vg) -> currentState.volumesByGroup.get(vg).stream())
                .anyMatch((v) -> v.getSnapshot().getVolumeInfo().isReserveBandwidth());

        // When no volume asks for reserved bandwidth, the pool reservation is cleared.
        if (archiveNas || recordingNas) {
            reservedBpsFactor = (archiveNas && recordingNas) ? 2.0 : 1.25;
            LOG.debug("Reserved bps factor for nas archiving/recording: {}", reservedBpsFactor);
            grabReservedBandwidth();
        } else {
            bandwidthPool.setReservedBitsPerSecond(0);
        }
    }

    private void grabReservedBandwidth() {
        long assignedBitRate = assignmentController.getAssignedBitrate();
        // Rounds to the nearest bit per second, for example 1.25 × 3 = 3.75 becomes 4.
        long newReserve = Math.round(reservedBpsFactor * assignedBitRate);
        LOG.debug("Assigned bitrate for NAS archive/record bitrate reservation: {}."
                        + " Reserving: {}", assignedBitRate, newReserve);
        bandwidthPool.setReservedBitsPerSecond(newReserve);
    }

    /**
     * Writes the volume's acceptable buffer range back to the database only for available volumes
     * whose stored maximum differs from the computed one by more than 0.01 percentage points,
     * which keeps the stored value from being rewritten on every pass.
     */
    private void updateVolumeFreeSpaceBounds(State currentState) {
        for (Volume volumeImpl : currentState.volumesByPath.values()) {
            VolumeSnapshot volumeState = volumeImpl.getSnapshot();
            VolumeInfo volumeInfo = volumeState.getVolumeInfo();
            Range<Double> acceptableVolumeBufferPercents = volumeState.acceptableVolumeBufferPercents();
            // A range with no upper bound is stored as a maximum of 0.
            double maxPercent = Ranges.upperEndpointIfPresent(acceptableVolumeBufferPercents).orElse(0D);
            // an absent max free space is treated as 0
            double curMaxPercent = volumeInfo.getMaxFreeSpace().orElse(0D);
            if (volumeState.isAvailable() && Math.abs(maxPercent - curMaxPercent) > .01) {
                // update the bounds in db
                dataStore.update(VolumeInfo.class, volumeInfo.identity(),
                        VolumeInfo.Field.MIN_FREE_SPACE.set(acceptableVolumeBufferPercents.lowerEndpoint()),
                        VolumeInfo.Field.MAX_FREE_SPACE.set(maxPercent));
            }
        }
    }

    private void updateState(
        Map<String, VolumeInfo> latestPathToVolume,
        ListMultimap<VolumeGroupInfo, VolumeInfo> latestVolumesByGroup,
        boolean hasArchive) throws IOException {

        // update the state with newer volume info where found
        ImmutableMap.Builder<String, Volume> newVolumesByPathBuilder =
            ImmutableMap.builder();

        // Read once so that both loops below compare against the same snapshot even if another
        // thread publishes meanwhile.
        State currentState = state;

        // for symmetric difference these volumes have been added or removed
        for (String path : Sets.symmetricDifference(
                latestPathToVolume.keySet(),
                currentState.volumesByPath.keySet())) {
            // A path present only in the current state was removed from the database; a path
            // present only in the latest read is new.
            if (currentState.volumesByPath.containsKey(path)) {
                // this volume has been removed
                Volume v = currentState.volumesByPath.get(path);
                if (v instanceof SignalThread) {
                    ((SignalThread) v).stopAsync();
                }
                // The REMOVED event carries the volume's last known info, since the database no
                // longer holds the record.
                sendEvent(StatusEvent.Status.REMOVED, (v.getSnapshot().getVolumeInfo()));
            } else {
                // this volume has been added
                VolumeInfo volumeInfo = latestPathToVolume.get(path);
                // New volumes report their own status changes through the same sendEvent callback
                // and are started before the new state is published.
                VolumeImpl v = new VolumeImpl(
                        dataStore,
                        dlm,
                    (status, volInfo) -> sendEvent(status, volInfo),
                    volumeInfo, hasArchive);
                v.startAsync();
                newVolumesByPathBuilder.put(path, v);
                sendEvent(StatusEvent.Status.ADDED, volumeInfo);
            }
        }

        // for intersection update the volume with the latest volume info
        for (String path : Sets.intersection(
                latestPathToVolume.keySet(),
                currentState.volumesByPath.keySet())) {
            Volume v = currentState.volumesByPath.get(path);
            // Existing volumes keep their worker object and receive the latest info and archive
            // flag instead of being recreated.
            v.refresh(latestPathToVolume.get(path), hasArchive);
            newVolumesByPathBuilder.put(path, v);
        }

        // Keys are unique because the added paths and the kept paths come from disjoint sets, and
        // removed paths are left out entirely.
        ImmutableMap<String, Volume> newVolumesByPath = newVolumesByPathBuilder.build();

        // this is a multimap of Volume objects rather than VolumeInfo objects
        ImmutableListMultimap<VolumeGroupInfo, Volume> newVolumesByGroup =
            ImmutableListMultimap.copyOf(
                Multimaps.transformValues(
                    latestVolumesByGroup,
                    info -> newVolumesByPath.get(info.getPath())));

        // create a new selector with this updated data
        VolumeSelector newVolumeSelector = new VolumeSelector(newVolumesByGroup);

        // finally update our state
        state = new State(
                newVolumesByPath,
                newVolumesByGroup,
                newVolumeSelector);

    }

    /**
     * Publishes a volume-scoped diagnostic status event whose id is the volume's database id.
     */
    void sendEvent(StatusEvent.Status status, VolumeInfo volumeInfo) {
        eventManager.addEvent(
                EventTopicEnum.INTERNAL_DIAGNOSTIC,
                StatusEvent.builder()
                        .affectedResource(volumeInfo)
                        .id(volumeInfo.getId())
                        .status(status)
                        .scope(StatusEvent.Scope.VOLUME)
                        .build());
    }

    @Override
    public Set<? extends Volume> getVolumes() {
        // Copies the values so the caller's set does not change when a later refresh publishes a
        // new state.
        return ImmutableSet.copyOf(state.volumesByPath.values());
    }

    @Override
    public Optional<Volume> getVolumeForNextFile(String deviceId) {
        // Times the selection and reports it through LOG.debug.
        try (Resource log = PerformanceLogger.log("Get Next Volume", LOG::debug, 50)) {
            return state.volumeSelector.selectBestRecordingVolumeForDevice(deviceId);
        }
    }

    @Override
    public Optional<Volume> getArchiveVolume() {
        return state.volumeSelector.selectBestArchiveVolume();
    }

    @Override
    public ImmutableListMultimap<VolumeGroupInfo, Volume> getVolumesByGroup() {
        // Returns the published immutable multimap directly; a later refresh replaces the state
        // rather than changing this object.
        return state.volumesByGroup;
    }

    @Command(description = "Volume manager diagnostics")
    public void vmdiag(ShellPrintWriter printWriter) {
        // One row per volume is added by each volume's printDiagnosticOutput.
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

        state.volumesByPath.values().forEach(v -> v.printDiagnosticOutput(table));
        table.print();
    }

    /**
     * Matches only available volumes whose database id equals volumeId, and returns the first
     * match found.
     */
    public Optional<Volume> getVolume(String volumeId) {
        for (Volume currentVolume : getVolumes()) {
            VolumeSnapshot volumeState = currentVolume.getSnapshot();
            if (volumeState.isAvailable()
                    && volumeId.equals(volumeState.getVolumeInfo().getId())) {
                return Optional.ofNullable(currentVolume);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean readyToRecord(String deviceId) {
        // A missing volume or snapshot makes the result false; otherwise the volume is ready while
        // its fullness state is below CRITICAL_FULL.
        Volume volume = getVolumeForNextFile(deviceId).orElse(null);
        VolumeSnapshot volumeState = volume == null ? null : volume.getSnapshot();

        LOG.debug("Volume {} fullness-state: {}", volume, (volumeState != null) ? volumeState.getFullnessState() : null);
        return (volumeState != null)
                && Comparables.lessThan(volumeState.getFullnessState(), VolumeSnapshot.FullnessState.CRITICAL_FULL);
    }

    @EnsureStableStateForTest
    public void waitForVolumeRefreshThread() throws Exception {
        // Test hook that waits up to one minute for the refresh thread to complete its current
        // work.
        refreshThread.waitForCompletion(1, TimeUnit.MINUTES);
    }

    /**
     * Immutable holder for the three views built in one pass, so they are always swapped together.
     */
    private static class State {
        private final ImmutableMap<String, Volume> volumesByPath;
        private final ImmutableListMultimap<VolumeGroupInfo, Volume> volumesByGroup;
        private final VolumeSelector volumeSelector;

        private State(
                ImmutableMap<String, Volume> volumesByPath,
                ImmutableListMultimap<VolumeGroupInfo, Volume> volumesByGroup,
                VolumeSelector volumeSelector) {
            this.volumesByPath = volumesByPath;
            this.volumesByGroup = volumesByGroup;
            this.volumeSelector = volumeSelector;
        }
    }

    /**
     * PATH, FREE_SPACE and the other listed fields trigger a refresh, but MIN_FREE_SPACE and
     * MAX_FREE_SPACE are not listed, so the updates written by updateVolumeFreeSpaceBounds do not
     * signal another pass.
     */
    private class VolumeDbHook implements DbHook<VolumeInfo> {
        @Override
        public void postInsert(VolumeInfo entity) {
            refreshThread.signal();
        }

        @Override
        public void postUpdate(VolumeInfo original, VolumeInfo modified) {
            if (modified.hasModifiedFields(
                    VolumeInfo.Field.PATH,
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
     * Signals on every group insert, update and removal, because group membership and the archive
     * flag both feed the rebuilt state.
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
