/*
 * Keeps an in-memory view of the recording volumes, built from the volume groups in the data
 * store, and replaces it as one immutable State. A SignalThread runs refreshInternal every five
 * minutes, and also whenever a volume or volume-group DB hook signals it. Each run rebuilds the
 * path and group maps, starts or stops the per-volume workers and emits ADDED/REMOVED status
 * events. It then writes free-space bounds back and adjusts reserved streaming bandwidth. Callers
 * read the volatile state without locks to pick a recording or archive volume, and start must run
 * before the hooks and heartbeat are in place.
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
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.test.TestInitialization;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.PeriodicExecutor;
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

/**
 * Volume Manager.
 *
 */
@Component
public class VolumeManagerImpl implements VolumeManager {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeManagerImpl.class);

    private DataStore dataStore;

    /**
     * Both hooks only signal the refresh thread, so data-store changes reach the volumes on the
     * next refreshInternal run instead of on the caller's thread.
     */
    private VolumeDbHook volumeHook = new VolumeDbHook();

    private VolumeGroupDbHook volumeGroupHook = new VolumeGroupDbHook();

    private DeadlockMonitor dlm;

    /**
     * Runs nothing, so refreshThread is never null before start replaces it with the real refresh
     * thread.
     */
    private SignalThread refreshThread =
            new SignalThread("Init", () -> Runnables.doNothing()).withRunInterval(5, TimeUnit.HOURS);

    private DeadlockMonitor.Heartbeat heartbeat;
    private EventManager eventManager;
    /**
     * Held as one volatile reference so readers always see maps and selector from the same
     * refresh; until the first refresh, every lookup comes back empty.
     */
    private volatile State state = new State(ImmutableMap.of(), ImmutableListMultimap.of(), new VolumeSelector());
    private AssignmentController assignmentController;
    private SharedBandwidthPool bandwidthPool;
    /**
     * Multiplier on the assigned bitrate: 1.25 when only archive or only recording groups hold a
     * bandwidth-impacting volume, 2.0 when both do.
     */
    private double reservedBpsFactor = 1.25;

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
        // The supplier is read once here, so the same pool is used for the component's lifetime.
        this.bandwidthPool = bandwidthPool.get();
    }

    @Activate
    public void start() throws Exception {
        LOG.info("Starting volume manager");
        // refreshInternal opens this heartbeat, so it must be registered before the thread's first
        // run.
        heartbeat = dlm.register(Duration.standardMinutes(1));
        refreshThread = new SignalThread("VolumeRefresh", this::refreshInternal)
                .withRunInterval(5, TimeUnit.MINUTES);
        refreshThread.startAsync();
        // after the SignalThread is async started, it can still take a few seconds for the first iteration to happen.
        // In order to have the volumes instantiated by the time start() returns, wait for a signal to have been
        // processed.  Wait at most 3 seconds, and if the volumes don't come up in that time, the next refresh should
        // pick them up eventually.
        refreshThread.waitForCompletion(3, TimeUnit.SECONDS);

        // Hooks are registered after the first refresh attempt; any change they report later
        // simply triggers another refresh.
        dataStore.registerDbHook(VolumeInfo.class, volumeHook);
        dataStore.registerDbHook(VolumeGroupInfo.class, volumeGroupHook);
        // Exposes the @Command methods of this class, such as vmdiag, to the shell.
        CommandHandlerUtil.registerHandlers(this);
    }

    @Deactivate
    public void stop() {
        LOG.info("Stopping volume manager");
        refreshThread.stopAsync();
        // Only volumes that are PeriodicExecutors have background work to stop; the same check is
        // used when a volume is removed.
        state.volumesByPath.values().stream()
                .filter(v -> v instanceof PeriodicExecutor)
                .map(v -> (PeriodicExecutor) v)
                .forEach(PeriodicExecutor::stopAsync);
        dataStore.unregisterDbHook(VolumeInfo.class, volumeHook);
        dataStore.unregisterDbHook(VolumeGroupInfo.class, volumeGroupHook);
        dlm.unregister(heartbeat);
    }

    @TestInitialization
    @PristineCleaning
    void refresh() throws Exception {
        // Signals a refresh and waits up to one minute, so that after test setup or cleaning the
        // state matches the data store.
        refreshThread.signal();
        refreshThread.waitForCompletion(1, TimeUnit.MINUTES);
    }

    private void refreshInternal() {
        LOG.debug("Refreshing internal state");
        // The whole run is wrapped in the heartbeat, so the deadlock monitor can see a refresh
        // that hangs.
        try (DeadlockMonitor.HeartbeatClose hb = heartbeat.open()) {
            Map<String, VolumeInfo> latestVolumesByPath = new HashMap<>();
            ArrayListMultimap<VolumeGroupInfo, VolumeInfo> latestVolumesByGroup = ArrayListMultimap.create();
            boolean archiveVolumeGroupExists = false;
            for (VolumeGroupInfo volumeGroup : dataStore.readAll(VolumeGroupInfo.class)) {
                // One archive group anywhere sets the flag that every volume receives.
                archiveVolumeGroupExists |= volumeGroup.isArchive();
                volumeGroup.getVolumes()
                        .forEach(v -> {
                            // If two groups list the same path, the later group's VolumeInfo wins
                            // in the path map, while both groups keep an entry that later resolves
                            // to the same Volume.
                            latestVolumesByPath.put(v.getPath(), v);
                            latestVolumesByGroup.put(volumeGroup, v);
                        });
            }

            updateState(latestVolumesByPath, latestVolumesByGroup, archiveVolumeGroupExists);
            // Reads this.state after updateState replaced it, so newly added volumes are included.
            updateVolumeFreeSpaceBounds(state);
            updateReservedBandwidth(state);
        } catch (Exception e) {
            // Errors are logged and swallowed so the periodic thread keeps running; if updateState
            // threw, the previous state stays in place until the next run.
            LOG.error("Caught exception:", e);
        }
    }

    /**
     * Example: with an assigned bitrate of 100 Mbps, a bandwidth-impacting volume only in
     * recording groups reserves 125 Mbps, and one in both kinds reserves 200 Mbps. If neither kind
     * has one, the earlier reservation is left unchanged.
     */
    private void updateReservedBandwidth(State currentState) {
        boolean archiveNas =
                currentState.volumesByGroup.keySet().stream()
                    .filter(VolumeGroupInfo::isArchive)
                    .flatMap(vg -> currentState.volumesByGroup.get(vg).stream())
                    .anyMatch(v -> v.getSnapshot().impactsStreamingBandwidth());
        boolean recordingNas =
                currentState.volumesByGroup.keySet().stream()
                .filter(vg -> ! vg.isArchive())
                .flatMap(vg -> currentState.volumesByGroup.get(vg).stream())
                .anyMatch(v -> v.getSnapshot().impactsStreamingBandwidth());

        if (archiveNas || recordingNas) {
            reservedBpsFactor = archiveNas && recordingNas ? 2.0 : 1.25;
            grabReservedBandwidth();
        }
    }

    private void grabReservedBandwidth() {
        bandwidthPool.setReservedBitsPerSecond(
                Math.round(reservedBpsFactor * assignmentController.getAssignedBitrate()));
    }

    /**
     * Writes the acceptable buffer range back only when the volume is available and both range
     * ends exist. The upper end must also differ from the stored maximum by more than 0.01.
     * Example: range [5, 10] with stored max 9.995 is skipped; with stored max 9.5 both ends are
     * written. MIN_FREE_SPACE and MAX_FREE_SPACE are not among the fields VolumeDbHook watches, so
     * this write does not itself trigger another refresh.
     */
    private void updateVolumeFreeSpaceBounds(State currentState) {
        for (Volume volume : currentState.volumesByPath.values()) {
            VolumeSnapshot volumeState = volume.getSnapshot();
            VolumeInfo volumeInfo = volumeState.getVolumeInfo();
            Range<Double> acceptableVolumeBufferPercents = volumeState.acceptableVolumeBufferPercents();
            double maxPercent = Ranges.upperEndpointIfPresent(acceptableVolumeBufferPercents).orElse(0.0);
            double curMaxPercent = volumeInfo.getMaxFreeSpace().orElse(0.0);
            if (volumeState.isAvailable() && Math.abs(maxPercent - curMaxPercent) > 0.01
                    && acceptableVolumeBufferPercents.hasLowerBound()
                    && acceptableVolumeBufferPercents.hasUpperBound()) {
                dataStore.update(VolumeInfo.class,
                        volumeInfo.identity(),
                        VolumeInfo.Field.MIN_FREE_SPACE.set(acceptableVolumeBufferPercents.lowerEndpoint()),
                        VolumeInfo.Field.MAX_FREE_SPACE.set(acceptableVolumeBufferPercents.upperEndpoint()));
            }
        }
    }

    private void updateState(
                    Map<String, VolumeInfo> latestPathToVolume,
                    ListMultimap<VolumeGroupInfo, VolumeInfo> latestVolumesByGroup,
                    boolean hasArchive)
            throws IOException {
        ImmutableMap.Builder<String, Volume> newVolumesByPathBuilder = ImmutableMap.builder();
        final State currentState = this.state;
        // Paths in only one of the two sets are either removed (present in the current state) or
        // added (present only in the latest read). Removed volumes are never put into the builder,
        // so they drop out of the new state.
        for (String path : Sets.symmetricDifference(latestPathToVolume.keySet(), currentState.volumesByPath.keySet())) {
            if (currentState.volumesByPath.containsKey(path)) {
                // removed volume
                Volume v = currentState.volumesByPath.get(path);
                if (v instanceof PeriodicExecutor) {
                    ((PeriodicExecutor) v).stopAsync();
                }
                sendEvent(StatusEvent.Status.REMOVED, v.getSnapshot().getVolumeInfo());
            } else {
                // added volume
                VolumeInfo volumeInfo = latestPathToVolume.get(path);
                // Each new volume reports its own status changes through sendEvent, using the
                // archive flag for this refresh.
                VolumeImpl v = new VolumeImpl(
                        dataStore,
                        dlm,
                        (status, volInfo) -> sendEvent(status, volInfo),
                        volumeInfo,
                        hasArchive);
                v.startAsync();
                newVolumesByPathBuilder.put(path, v);
                sendEvent(StatusEvent.Status.ADDED, volumeInfo);
            }
        }
        // Volumes present in both sets keep their existing object and its running state; they are
        // refreshed with the latest info and archive flag. The intersection and the symmetric
        // difference are disjoint, so the map builder never sees a duplicate path.
        for (String path : Sets.intersection(latestPathToVolume.keySet(), currentState.volumesByPath.keySet())) {
            Volume v = currentState.volumesByPath.get(path);
            v.refresh(latestPathToVolume.get(path), hasArchive);
            newVolumesByPathBuilder.put(path, v);
        }
        ImmutableMap<String, Volume> newVolumesByPath = newVolumesByPathBuilder.build();
        // Every VolumeInfo in the group map also has its path in the path map, so each maps to a
        // built Volume. copyOf turns the lazy transformed view into a fixed copy at this point.
        ImmutableListMultimap<VolumeGroupInfo, Volume> newVolumesByGroup =
                ImmutableListMultimap.copyOf(
                        Multimaps.transformValues(latestVolumesByGroup,
                                volumeInfo -> newVolumesByPath.get(volumeInfo.getPath())));
        VolumeSelector newVolumeSelector = new VolumeSelector(newVolumesByGroup);
        // The single volatile write publishes maps and selector together.
        state = new State(newVolumesByPath, newVolumesByGroup, newVolumeSelector);
    }

    /**
     * Status changes go to the internal diagnostic topic with VOLUME scope, keyed by the volume's
     * id.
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
        // Copies the values of the current state, so the returned set does not change when a later
        // refresh replaces the state.
        return ImmutableSet.copyOf(state.volumesByPath.values());
    }

    @Override
    public Optional<Volume> getVolumeForNextFile(String deviceId) {
        try (
                Resource log = PerformanceLogger.log(
                        "Get Next Volume",
                        LOG::debug,
                        50)) {
            // Lookup is delegated to the selector of the current state; an empty result means no
            // group or no volume was chosen for the device.
            return state.volumeSelector.selectBestRecordingVolumeForDevice(deviceId);
        }
    }

    @Override
    public Optional<Volume> getArchiveVolume() {
        return state.volumeSelector.selectBestArchiveVolume();
    }

    /**
     * @see com.meldavik.vms.recorder.api.VolumeManager#getVolumesByGroup
     */
    @Override
    public ImmutableListMultimap<VolumeGroupInfo, Volume> getVolumesByGroup() {
        // The multimap is immutable, so it is returned without copying.
        return state.volumesByGroup;
    }

    /**
     * Prints out volume information.
     *
     * @param printWriter
     *            printing utility
     */
    @Command(description = "Volume manager diagnostics")
    public void vmdiag(ShellPrintWriter printWriter) {
        OutputTable table =
                OutputTable.builder()
                        .title("Volume Diagnostics")
                        .column("Path", "%s")
                        .column("Total usable space", "%s")
                        .column("Filling buffer", "%s")
                        .column("Volume buffer", "%s")
                        .column("Is Filling", "%b")
                        .column("Fullness")
                        .shellPrintWriter(printWriter)
                        .build();

        // Each volume adds its own row to the table before it is printed.
        state.volumesByPath.values().forEach(v -> v.printDiagnosticOutput(table));
        table.print();
    }

    /**
     * A linear scan over the volumes; a volume with a matching id that is not available yields
     * empty.
     */
    public Optional<Volume> getVolume(String volumeId) {
        for (Volume currentVolume : getVolumes()) {
            VolumeSnapshot volumeState = currentVolume.getSnapshot();
            if (volumeState.isAvailable() && volumeId.equals(volumeState.getVolumeInfo().getId())) {
                return Optional.ofNullable(currentVolume);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean readyToRecord(String deviceId) {
        // Returns false when no volume is selected for the device; otherwise true only if its
        // fullness state orders before CRITICAL_FULL.
        Volume volume = getVolumeForNextFile(deviceId).orElse(null);
        VolumeSnapshot volumeState = volume == null ? null : volume.getSnapshot();
        LOG.debug(
                "Volume {} fullness-state: {}",
                volume,
                volumeState != null ? volumeState.getFullnessState() : null);

        return volumeState != null
                && Comparables.lessThan(volumeState.getFullnessState(), VolumeSnapshot.FullnessState.CRITICAL_FULL);
    }

    /**
     * The three fields are built from the same refresh and swapped as a unit, so the selector
     * never refers to volumes outside the maps.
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

    private class VolumeDbHook implements DbHook<VolumeInfo> {

        @Override
        public void postInsert(VolumeInfo entity) {
            refreshThread.signal();
        }

        @Override
        public void postUpdate(VolumeInfo original, VolumeInfo modified) {
            // Only changes to connection, free-space or group-membership fields trigger a refresh;
            // other field updates are ignored.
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
     * Every group change signals a refresh, since group membership, archive status and device
     * lists all feed the maps and the selector.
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
