/*
 * Keeps running per-volume services in step with the volume groups stored in the data store, and
 * picks volumes for recording and archiving. sync reads every group and flattens its volumes into
 * a path-keyed map. setVolumes then starts, stops and refreshes the services, rebuilds the group
 * multimap, passes both to the selector and resets the bandwidth reservation. A periodic monitor
 * repeats sync while the component is active, and each volume service calls back into testVolume
 * to probe its storage and publish status changes.
 */
package com.meldavik.vms.volume;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.debug.PerformanceLogger;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.PeriodicExecutor;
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
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.joda.time.Duration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class VolumeManagerV2 implements VolumeManager {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeManagerV2.class);
    /**
     * Compared against the total size of the volume directory, not its free space: 30 * 1024 *
     * 1024 * 1024 = 32,212,254,720 bytes. The trailing L makes the last multiply long, and the int
     * product before it (31,457,280) fits.
     */
    private static final long MIN_FREE_SPACE = 30 * 1024 * 1024 * 1024L;  // 30GB
    /**
     * Replaced only inside synchronized setVolumes, but stop, vmdiag and forceSync iterate it
     * without the lock, which the concurrent map tolerates.
     */
    private Map<String, VolumeImpl> volumes = new ConcurrentHashMap<>(); //keyed by volume path
    private DataStore dataStore;
    private VolumesMonitor monitor = new VolumesMonitor();
    private VolumeGroupSelector selector = new VolumeGroupSelector();
    private DeadlockMonitor dlm;
    /**
     * Holds the live view built by Multimaps.transformValues, so each element is looked up in
     * volumes by path when it is read, not when the view is built.
     */
    private ListMultimap<VolumeGroupInfo, Volume> volumesByGroup;
    private AssignmentController assignmentController;
    private SharedBandwidthPool bandwidthPool;
    private EventManager eventManager;

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    public void bindDeadlockMonitor(DeadlockMonitor deadlockMonitor) {
        this.dlm = deadlockMonitor;
    }

    @Reference
    public void bindEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Reference
    public void bindAssignmentController(AssignmentController assignmentController) {
        this.assignmentController = assignmentController;
    }

    @Reference
    public void bindSharedBandwidthPool(SharedBandwidthPool bandwidthPool) {
        this.bandwidthPool = bandwidthPool;
    }

    @Activate
    public void start() throws DataStoreException, IOException {
        LOG.info("Starting volume manager");
        // Sync runs before the monitor starts, so volumes exist before the first periodic pass or
        // selection request.
        sync();
        monitor.startAsync();
        CommandHandlerUtil.registerHandler(this, "meldavik", "vmdiag");
    }

    @Deactivate
    public void stop() {
        LOG.info("Stopping volume manager");
        monitor.stopAsync();
        // Volume services are only asked to stop; the map keeps its entries.
        volumes.values().forEach(AbstractScheduledService::stopAsync);
    }

    /**
     * Collectors.toMap throws IllegalStateException when two groups list the same path, so such
     * data makes every sync fail before any volume changes.
     */
    public void sync() throws DataStoreException, IOException {
        List<VolumeGroupInfo> vgs = dataStore.readAll(VolumeGroupInfo.class);
        ArrayListMultimap<VolumeGroupInfo, VolumeInfo> vols = ArrayListMultimap.create();
        vgs.forEach(vg -> vg.getVolumes().forEach(v -> vols.put(vg, v)));

        Map<String, VolumeInfo> collect = vols.values().stream().collect(Collectors.toMap(VolumeInfo::getPath, UnaryOperator.identity()));
        setVolumes(collect, vols);
    }

    /**
     * Passed to each VolumeImpl as its probe. An event and a stored flag update happen only when
     * the probe result differs from the stored availability. A failed update is logged, and the
     * probe result is still returned.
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
     * A volume passes when its directory exists or can be created, and a marker file can be
     * created (or is already present) and then deleted. The directory must also report at least
     * MIN_FREE_SPACE total bytes. Any IOException counts as a failure.
     */
    private static boolean checkVolume(VolumeInfo info) {
        try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 100, "Check Volume")) {
            try (LocalOrRemoteFile dir = FileAccessUtil.getFile(Paths.get(info.getPath()), info);) {
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        LOG.warn("Failed to make parent dirs for {}", dir);
                        return false;
                    }
                }

                try (LocalOrRemoteFile file = dir.newRelativeInstance("volume-test.tmp");) {
                    if (!file.isFile()) {
                        if (!file.createNewFile()) {
                            LOG.info("Test of volume {} failed", info);
                            return false;
                        }
                    }
                    // Read before the marker is deleted and taken from the directory, so the size
                    // check needs the write test to pass first.
                    long totalSpace = dir.getTotalSpace();
                    if (!file.delete()) {
                        LOG.info("Test of volume {} failed", info);
                        return false;
                    }

                    if (totalSpace < MIN_FREE_SPACE) {
                        LOG.info("Selected volume is too small to record. Needs to be atleast 30GB in size");
                        return false;
                    }
                }
            }

            return true;
        } catch (IOException ex) {
            LOG.debug("Failed to test volume {}", info, ex);
        }

        return false;
    }

    /**
     * Synchronized so that selection, getVolumes and getVolumesByGroup never see a half-updated
     * set. hasArchive is true when any group in the new data is an archive group, and every
     * refresh receives it.
     */
    private synchronized void setVolumes(Map<String, VolumeInfo> pathToVolume, ListMultimap<VolumeGroupInfo, VolumeInfo> newVolumesByGroup) throws IOException {
        boolean hasArchive = newVolumesByGroup.keySet().stream().anyMatch(VolumeGroupInfo::isArchive);

        //handle additions and deletions to the volumes map
        for (String path : Sets.symmetricDifference(pathToVolume.keySet(), volumes.keySet())) {
            // The symmetric difference yields only paths that are in exactly one map. A path that
            // is only in the current map is removed, and a path that is only in the new data is
            // added. Paths in both maps are handled by the refresh loop below.
            if (volumes.containsKey(path)) {
                //then this needs to be removed
                VolumeImpl v = volumes.remove(path);
                v.stopAsync();
                sendEvent(StatusEvent.Status.REMOVED, v.getVolumeInfo());
            } else {
                //then this needs to be added
                VolumeImpl v = new VolumeImpl(dataStore, dlm, this::testVolume);
                VolumeInfo volumeInfo = pathToVolume.get(path);
                v.refresh(volumeInfo, hasArchive);
                v.startAsync();
                volumes.put(path, v);
                sendEvent(StatusEvent.Status.ADDED, volumeInfo);
            }
        }

        //handle updating the volumes map and the update the volumesByGroup multimap
        for (VolumeInfo v : pathToVolume.values()) {
            // After the loop above, every incoming path has a service, so the get cannot miss.
            // Newly added volumes are refreshed a second time here.
            volumes.get(v.getPath()).refresh(v, hasArchive);
        }
        volumesByGroup = Multimaps.transformValues(newVolumesByGroup, v -> volumes.get(v.getPath()));
        selector.updateVolumes(volumes, volumesByGroup);

        // update bandwidth reservation if necessary
        boolean archiveNas = newVolumesByGroup.keySet().stream()
                .filter(VolumeGroupInfo::isArchive)
                .flatMap(vg -> volumesByGroup.get(vg).stream())
                .anyMatch(Volume::impactsStreamingBandwidth);

        // archiveNas checks the volumes of archive groups, and recordingNas checks the volumes of
        // all other groups. Each flag is true when any such volume affects streaming bandwidth.
        boolean recordingNas = newVolumesByGroup.keySet().stream()
                .filter(vg -> !vg.isArchive())
                .flatMap(vg -> volumesByGroup.get(vg).stream())
                .anyMatch(Volume::impactsStreamingBandwidth);

        // The reservation is one assigned bitrate when only archive or only recording volumes use
        // streaming bandwidth, and two when both do. For example, 50 Mbps assigned gives 100 Mbps
        // reserved. When neither does, the reservation is cleared.
        if (archiveNas || recordingNas) {
            bandwidthPool.setReservedBitsPerSecond((archiveNas && recordingNas ? 2 : 1)
                    * assignmentController.getAssignedBitrate());
        } else {
            bandwidthPool.setReservedBitsPerSecond(0);
        }
    }

    /**
     * Each volume status change goes to the internal diagnostic topic with volume scope, using the
     * volume's id.
     */
    private void sendEvent(StatusEvent.Status status, VolumeInfo volumeInfo) {
        eventManager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC,
                StatusEvent.builder()
                        .affectedResource(volumeInfo)
                        .id(volumeInfo.getId())
                        .status(status)
                        .scope(StatusEvent.Scope.VOLUME)
                        .build());
    }

    @Override
    public synchronized Set<? extends Volume> getVolumes() {
        // Returns a snapshot copy, so callers can iterate without holding the lock while sync
        // replaces volumes.
        return ImmutableSet.copyOf(volumes.values());
    }

    @Override
    public Volume getVolumeForNextFile(String deviceId) {
        // The lock is taken inside the timed block, so the logged time includes any wait behind a
        // running sync.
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
        // Returns the live view itself, not a copy.
        return volumesByGroup;
    }

    /**
     * Reached through the command handler registered in start. Each volume adds its own row to the
     * table before it is printed.
     */
    public void vmdiag() {
        OutputTable table = new OutputTable.Builder()
                .header("Volume Diagnostics")
                .column("Path", "%s")
                .column("Total usable space", "%s")
                .column("Filling buffer", "%s")
                .column("Volume buffer", "%s")
                .column("Is Filling", "%b")
                .column("Fullness")
                .build();

        volumes.values().forEach(v -> v.printDiagnosticOutput(table));
        table.print(System.out::println);
    }

    /**
     * Syncs, runs each volume's own test, then syncs again so the stored state written after the
     * tests is reloaded.
     */
    public void forceSync() throws IOException, DataStoreException {
        sync();
        for (VolumeImpl volumeImpl : volumes.values()) {
            volumeImpl.testVolume();
        }
        sync();
    }

    /**
     * Works on the getVolumes snapshot and returns the first available volume whose volume id
     * equals the argument. A null argument throws NullPointerException.
     */
    public Optional<Volume> getVolume(String deviceId) {
        for (Volume currentVolume : getVolumes()) {
            if (currentVolume.isAvailable() && deviceId.equals(currentVolume.getVolumeInfo().getId())) {
                return Optional.ofNullable(currentVolume);
            }
        }
        return Optional.empty();
    }

    @Override
    public void refresh() {
        try {
            sync();
        } catch (DataStoreException | IOException e) {
            LOG.warn("Caught exception:", e);
        }
    }

    @Override
    public boolean readyToRecord(String deviceId) {
        Volume volume = getVolumeForNextFile(deviceId);
        LOG.debug("Volume {} state {}", volume, volume != null ? volume.getFullnessState() : null);
        return (volume != null && Comparables.lessThan(volume.getFullnessState(), Volume.FullnessState.CRITICAL_FULL));
    }

    /**
     * Registers a deadlock heartbeat with a one-minute duration on start-up and removes it on
     * shutdown. Each interval opens the heartbeat around a full sync.
     */
    private class VolumesMonitor extends PeriodicExecutor {
        private DeadlockMonitor.Heartbeat heartbeat;

        VolumesMonitor() {
            super(15, 60, TimeUnit.SECONDS);
        }

        @Override
        protected void startUp() {
            heartbeat = dlm.register(Duration.standardMinutes(1));
        }

        @Override
        protected void shutDown() {
            dlm.unregister(heartbeat);
        }

        @Override
        protected void onInterval() throws DataStoreException, IOException {
            try (DeadlockMonitor.HeartbeatClose hb = heartbeat.open()) {
                VolumeManagerV2.this.sync();
            }
        }
    }
}
