/*
 * Watches one storage volume on its own signal thread, probing it every 20 seconds or soon after
 * invalidate signals it, and publishing the result as a snapshot that readers fetch without
 * locking. refresh only records the newest volume info and archive flag, and the next run consumes
 * them. A run probes access, reports any change in availability or anonymous SMB use through the
 * event sender and the data store, then replaces the snapshot. Any exception during a run
 * publishes an unavailable snapshot instead. Equality and hashing use the volume info of the
 * current snapshot, so they can change when the snapshot is replaced.
 */
package com.meldavik.vms.volume;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.io.FileAccessProbeResult;
import com.meldavik.vms.util.io.FileAccessUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VolumeImpl extends SignalThread implements Volume
{
    private static final Logger LOG = LoggerFactory.getLogger(VolumeImpl.class);

    private DataStore dataStore;
    private DeadlockMonitor dlm;
    private BiConsumer<StatusEvent.Status, VolumeInfo> eventSender;
    private DeadlockMonitor.Heartbeat heartbeat;

    /**
     * The monitor thread replaces this whole, while getSnapshot reads it from any thread; volatile
     * makes each new snapshot visible without a lock.
     */
    private volatile VolumeSnapshotImpl state;
    /**
     * Info and archive flag are kept in one pair, so a run never mixes the info of one refresh
     * with the flag of another.
     */
    private volatile Pair<VolumeInfo, Boolean> latestChange;

    VolumeImpl(DataStore dataStore, DeadlockMonitor dlm, BiConsumer<StatusEvent.Status, VolumeInfo> eventSender,
        VolumeInfo volumeInfo, boolean volumesHaveArchive) {
        super("Volume-" + volumeInfo.getPath(), RunnableWithCatch.NO_OP);
        this.dataStore = dataStore;
        this.dlm = dlm;
        this.eventSender = eventSender;
        // Registered with a two-minute period and opened around each run, so the deadlock monitor
        // can track runs that take long.
        this.heartbeat = dlm.register(Duration.standardMinutes(2L));

        // Replaces the NO_OP action given to the superclass, so each interval or signal runs the
        // probe.
        this.action = this::onInterval;
        this.withRunInterval(20, TimeUnit.SECONDS);
        this.withSignalDelay(250, TimeUnit.MILLISECONDS);

        // Readers see an unavailable snapshot until the first run completes.
        state = VolumeSnapshotImpl.buildUnavailable(volumeInfo, volumesHaveArchive);
        latestChange = Pair.of(volumeInfo, volumesHaveArchive);
    }

    protected void shutDown() {
        dlm.unregister(heartbeat);
    }

    protected String serviceName() {
        String rootPathStr = state == null ? "uninitialized" : state.getRootPath().toString();
        return "VolumeMonitor-" + rootPathStr;
    }

    protected void onInterval() throws DataStoreException, IOException {
        rebuildStateAndHealthCheck(latestChange);
    }

    @Override
    public void refresh(VolumeInfo newInfo, boolean hasArchive) {
        // Nothing is probed here; the change applies on the next interval run, or sooner if
        // invalidate is called.
        latestChange = Pair.of(newInfo, hasArchive);
    }

    private void rebuildStateAndHealthCheck(Pair<VolumeInfo, Boolean> latest) {
        VolumeInfo latestInfo = latest.getLeft();
        Boolean hasArchive = latest.getRight();

        try (DeadlockMonitor.HeartbeatClose hb = heartbeat.open()) {
            FileAccessProbeResult probe = checkVolumeHealth(latestInfo);
            // Compares the previous snapshot with the new probe, so only transitions are logged,
            // not every run.
            if (state.isAvailable() != probe.isAvailable()) {
                LOG.info("Volume {} status changed to {}", latestInfo.getPath(), probe.isAvailable() ? "online" : "offline");
            }

            // A volume update changes the VolumeInfo that is later passed into the snapshot
            // So for subsequent usage, the attribute has to be fresh or it is dropped
            latestInfo.setUseAnonymousSmb4j(probe.isUseSmb4jAnonymously());
            // The probe's file reference is closed once the snapshot has been built from it.
            try (LocalOrRemoteFile volumePath = probe.getReference()) {
                state = new VolumeSnapshotImpl(dataStore, latestInfo, hasArchive, volumePath, probe.isAvailable());
            }
        } catch (Exception e) {
            // Interruptions anywhere in the cause chain are logged at info level without a stack
            // trace, and other failures at warn with one. In both cases the volume is marked
            // unavailable.
            if (ExceptionUtils.indexOfThrowable(e, InterruptedException.class) != -1) {
                LOG.info("Interrupted while {} of volume {}", "refreshing", latestInfo.getPath());
            } else {
                LOG.warn("Caught exception while {} of volume {}, marking volume offline", "refreshing", latestInfo.getPath(), e);
            }
            state = VolumeSnapshotImpl.buildUnavailable(latestInfo, hasArchive);
        }
    }

    @Override
    public VolumeSnapshot getSnapshot() {
        return state;
    }

    @Override
    public int hashCode() {
        return state.getVolumeInfo().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof VolumeImpl) {
            return state.getVolumeInfo().equals(((VolumeImpl) obj).state.getVolumeInfo());
        } else {
            return false;
        }
    }

    private FileAccessProbeResult checkVolumeHealth(VolumeInfo info) {
        FileAccessProbeResult probeVolume = FileAccessUtil.probeAccess(FileAccessHelper.volumeInfoToFileAccessParameters(info));
        boolean available = probeVolume.isAvailable();
        // Reports only when the probe differs from the stored info. The event is sent before the
        // store update, and a failed update is only logged, so the returned probe still decides
        // the new snapshot.
        if (available != info.isAvailable() || probeVolume.isUseSmb4jAnonymously() != info.isUseAnonymousSmb4j()) {
            eventSender.accept(available ? StatusEvent.Status.ONLINE : StatusEvent.Status.OFFLINE, info);
            try {
                dataStore.update(VolumeInfo.class, info.identity(),
                    VolumeInfo.Field.AVAILABLE.set(available),
                    VolumeInfo.Field.USE_ANONYMOUS_SMB4J.set(probeVolume.isUseSmb4jAnonymously()));
            } catch (DataStoreException e) {
                LOG.warn("Caught exception:", e);
            }
        }

        return probeVolume;
    }

    @Override
    public void printDiagnosticOutput(OutputTable table) {
        VolumeSnapshot currentState = getSnapshot();
        if (currentState.isAvailable()) {
            table.addRow(
                currentState.getRootPath(),
                AutoScale.bytes(currentState.getTotalUsableSpace()),
                AutoScale.bytes(currentState.getFullThreshold()),
                AutoScale.bytes(currentState.getVolumeBuffer()),
                currentState.isFilling(),
                currentState.getFullnessState());
        } else {
            // An unavailable volume adds no table row and prints a line to standard output
            // instead.
            System.out.printf("Volume %s is not available%n", currentState.getRootPath());
        }
    }

    @Override
    public void invalidate() {
        // Signalling makes the thread run a fresh probe early instead of waiting out the 20-second
        // interval.
        this.signal();
    }
}
