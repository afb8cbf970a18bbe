/*
 * Tracks one configured storage volume: its root path, the bytes held back as a buffer, and the
 * free-space thresholds that rate how full it is. refresh takes new VolumeInfo from the caller.
 * The periodic onInterval runs the supplied test under a deadlock-monitor heartbeat and recomputes
 * sizes when a change is pending. A volume counts as available only with a passing test and a
 * healthy or absent heartbeat. The space getters return zero while it is unavailable and mark it
 * offline when a file query throws.
 */
package com.meldavik.vms.volume;

import com.google.common.collect.Range;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.DeadlockMonitor;
import com.meldavik.vms.util.threading.PeriodicExecutor;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VolumeImpl extends PeriodicExecutor implements Volume {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeImpl.class);

    // Space that the volume buffer may never take away from a volume.
    private static final long MIN_FREE_SPACE = 30 * FileUtils.ONE_GB;

    private Path path;
    private VolumeInfo volume = null;
    private LocalOrRemoteFile pathInformation;
    /**
     * Bytes held back from recordings. The usable-space getters subtract this from the free and
     * total space.
     */
    private double volumeBuffer;
    /**
     * Free-byte limits computed in refreshInternal. Because the percentages fall and the floors
     * never rise, full ≥ warn ≥ error ≥ critical always holds.
     */
    private double fullThreshold;
    private double warnThreshold;
    private double errorThreshold;
    private double criticalThreshold;
    private DataStore dataStore;
    private DeadlockMonitor dlm;
    private DeadlockMonitor.Heartbeat heartbeat;
    private Predicate<VolumeInfo> testVolume;
    private boolean testPass = false; // volume is initially unavailable
    /**
     * Set when refresh runs while the volume is unavailable. testVolume then recomputes everything
     * on its next passing test.
     */
    private boolean dirty = true; // refresh the volume state on next check
    private boolean hasArchive;

    VolumeImpl(DataStore dataStore, DeadlockMonitor dlm, Predicate<VolumeInfo> testVolume) {
        super(0, 90, TimeUnit.SECONDS);
        this.dataStore = dataStore;
        this.dlm = dlm;
        this.testVolume = testVolume;
    }

    void refresh(VolumeInfo newInfo, boolean hasArchive) throws IOException {
        this.hasArchive = hasArchive;
        // A repeated, equal VolumeInfo does nothing beyond storing hasArchive. New archive margins
        // then take effect only on a later recompute.
        if (!newInfo.equals(volume)) {
            this.volume = newInfo;
            this.path = Paths.get(this.volume.getPath());
            if (isAvailable()) {
                refreshInternal();
            } else {
                dirty = true;
            }
        }
    }

    private synchronized void updatePathInfo() throws IOException {
        LOG.info("Updating path info for {}", this.path);

        if (this.pathInformation != null) {
            this.pathInformation.close();
        }

        this.pathInformation = FileAccessUtil.getFile(this.path, this.volume);
    }

    private void refreshInternal() throws IOException {
        updatePathInfo();
        long volumeSize = pathInformation.getTotalSpace();
        long freeSpace = pathInformation.getFreeSpace();
        LOG.info("{} of {} bytes are free", freeSpace, volumeSize);

        // The configured free space is a percentage of the volume size. For example, 10 on a 1000
        // GB volume reserves 100 GB, capped by getMaxBufferBytes.
        double volumeBufferBytes = (volume.getFreeSpace() / 100.0) * volumeSize;
        double maxValue = getMaxBufferBytes(volumeSize);
        if (volumeBufferBytes > maxValue) {
            LOG.warn("Volume buffer size configured to be too large ({}), setting to {}", volume.getFreeSpace(), maxValue);
            volumeBufferBytes = maxValue;
        }
        this.volumeBuffer = volumeBufferBytes;

        double fullPercent = hasArchive ? 0.020 : 0.010;
        double warnPercent = hasArchive ? 0.015 : 0.006;
        double errorPercent = hasArchive ? 0.010 : 0.003;
        double criticalPercent = 0.002;

        long totalSpace = pathInformation.getTotalSpace();
        // Each threshold is the buffer plus a share of the space outside it, but never less than
        // the buffer plus a fixed floor. On a 1000 GB volume with no buffer and no archive: full
        // 10 GB, warn 6 GB, error 3 GB, critical 2 GB. With an archive: 20, 15, 10 and 2 GB. On a
        // 50 GB volume the floors win: full 1 GB, warn 600 MB, error and critical 300 MB.
        fullThreshold = Math.max(
            (double) volumeBuffer + (totalSpace - volumeBuffer) * fullPercent,
            (double) volumeBuffer + (double) FileUtils.ONE_GB
        );
        warnThreshold = Math.max(
            (double) volumeBuffer + (totalSpace - volumeBuffer) * warnPercent,
            (double) volumeBuffer + (double) (600 * FileUtils.ONE_MB)
        );
        errorThreshold = Math.max(
            (double) volumeBuffer + (totalSpace - volumeBuffer) * errorPercent,
            (double) volumeBuffer + (double) (300 * FileUtils.ONE_MB)
        );
        criticalThreshold = Math.max(
            (double) volumeBuffer + (totalSpace - volumeBuffer) * criticalPercent,
            (double) volumeBuffer + (double) (300 * FileUtils.ONE_MB)
        );
        dirty = false;
        LOG.debug("Refreshed volume state");
    }

    /**
     * Range of buffer percentages that may be configured: 0 up to getMaxBufferBytes expressed as a
     * percent of total size. Unavailable or failing volumes allow only 0.
     */
    public synchronized Range<Double> acceptableVolumeBufferPercents() {
        try {
            if (isAvailable()) {
                double totalSpace = pathInformation.getTotalSpace();
                double freeSpace = pathInformation.getFreeSpace();
                LOG.info("{} of {} bytes are free", freeSpace, totalSpace);
                double maxValue = getMaxBufferBytes(totalSpace);
                double maxPercent = (maxValue / totalSpace) * 100;
                LOG.debug("acceptableBuffer limits are ({}, {})", 0.0, maxPercent);
                return Range.closed(0.0, maxPercent);
            } else {
                return Range.singleton(0.0);
            }
        } catch (Exception e) {
            LOG.warn("Current directory is invalid. Caught exception:", e);
            return Range.singleton(0.0);
        }
    }

    /**
     * Example: a 100 GB volume gives max(70 GB, 1 GB) = 70 GB, which is 70%. A 20 GB volume gives
     * max(-10 GB, 0.2 GB) = 0.2 GB, which is 1%.
     */
    double getMaxBufferBytes(double totalSpace) {
        return Math.max(
            // leave at least MIN_FREE_SPACE outside the buffer
            totalSpace - MIN_FREE_SPACE,
            // but always allow a buffer of 1% of the volume
            Math.round((float) (0.01 * totalSpace))

        );
    }

    @Override
    public Path getRootPath() {
        return this.path;
    }

    @Override
    public VolumeInfo getVolumeInfo() {
        return this.volume;
    }

    /**
     * Equality and hashing depend on the VolumeInfo alone, so two instances for the same volume
     * compare equal.
     */
    @Override
    public int hashCode() {
        return this.volume.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj instanceof VolumeImpl) {
            return this.volume.equals(((VolumeImpl) obj).volume);
        } else {
            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        // testPass starts false, so a new volume is unavailable until its first passing test. A
        // null heartbeat, as before startUp, does not block availability.
        return testPass && (heartbeat == null || heartbeat.isHealthy());
    }

    @Override
    public Duration getRetentionPeriod() {
        try {
            // Retention is the age of the oldest start time among this volume's files that are
            // neither P-frame-only nor indexed-frame-only. With no such files the result is about
            // zero.
            DateTime retentionDate = dataStore.select(FileInfo.Field.START_TIME.min(DateTime.class),
                                                      Query.and(FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                                                                FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false),
                                                                FileInfo.Field.VOLUME.isEqualTo(volume)))
                    .orElseGet(DateTime::now);
            return new Duration(retentionDate, DateTime.now());
        } catch (DataStoreException e) {
            LOG.warn("Failed to get retention period for volume {}", volume.getPath(), e);
            return Duration.ZERO;
        }
    }

    @Override
    public boolean isFilling() {
        // True whenever collection is not needed, including when the volume is unavailable or the
        // free-space query failed.
        return !needsCollection();
    }

    @Override
    public synchronized boolean needsCollection() {
        try {
            // Collection is needed once free bytes fall below fullThreshold. An exception marks
            // the volume offline until the next passing test.
            return isAvailable() && pathInformation.getFreeSpace() < fullThreshold;
        } catch (Exception ex) {
            markUnavailable();
            return false;
        }
    }

    @Override
    public double getFreeUsableSpacePercent() {
        return isAvailable() ? (getFreeUsableSpace() / getTotalUsableSpace()) * 100 : 0.0;
    }

    @Override
    public synchronized double getFreeUsableSpace() {
        try {
            return isAvailable() ? pathInformation.getFreeSpace() - volumeBuffer : 0.0;
        } catch (Exception ex) {
            markUnavailable();
            return 0.0;
        }
    }

    @Override
    public synchronized double getTotalUsableSpace() {
        try {
            return isAvailable() ? pathInformation.getTotalSpace() - volumeBuffer : 0.0;
        } catch (Exception ex) {
            markUnavailable();
            return 0.0;
        }
    }

    /**
     * Only clears testPass. The next testVolume run sets it again from the test result.
     */
    void markUnavailable() {
        LOG.warn("Volume {} appears to be offline", volume.getPath());
        testPass = false;
    }

    public void printDiagnosticOutput(OutputTable table) {
        if (isAvailable()) {
            table.addRow(path,
                         AutoScale.bytes(getTotalUsableSpace()),
                         AutoScale.bytes(fullThreshold),
                         AutoScale.bytes(volumeBuffer),
                         isFilling(),
                         getFullnessState());
        } else {
            System.out.printf("Volume %s is not available%n", path);
        }
    }

    @Override
    protected String serviceName() {
        return "VolumeMonitor-" + volume.getPath();
    }

    @Override
    protected void startUp() {
        // The heartbeat is registered with a two-minute duration and opened around each test in
        // onInterval. isAvailable also depends on what heartbeat.isHealthy reports.
        heartbeat = dlm.register(Duration.standardMinutes(2));
    }

    @Override
    protected void shutDown() {
        dlm.unregister(heartbeat);
    }

    @Override
    protected void onInterval() throws DataStoreException, IOException {
        try (DeadlockMonitor.HeartbeatClose hb = heartbeat.open()) {
            testVolume();
        }
    }

    void testVolume() throws IOException {
        boolean pass = testVolume.test(volume);
        // Sizes and thresholds are recomputed only after a passing test. A volume refreshed while
        // offline therefore picks up its new settings as soon as it passes again.
        if (pass && dirty) {
            refreshInternal();
        }
        if (pass != testPass) {
            LOG.info("Volume {} status changed to {}", volume.getPath(), (pass ? "online" : "offline"));
        }
        testPass = pass;
    }

    @Override
    public boolean impactsStreamingBandwidth() {
        return volume.isReserveBandwidth();
    }

    @Override
    public synchronized FullnessState getFullnessState() {
        // Returns UNKNOWN until refreshInternal has first opened the path. Unlike the other
        // getters, this method does not check isAvailable.
        if (pathInformation == null) {
            return FullnessState.UNKNOWN;
        }
        try {
            long usableSpace = pathInformation.getFreeSpace();
            // Raw free bytes are compared against thresholds that already include the buffer. With
            // limits of 10/6/3/2 GB: 1 GB free is CRITICAL_FULL, 2.5 GB is ERROR_FULL, 4 GB is
            // WARN_FULL, 8 GB is FULL and 12 GB is FILLING. A value exactly at warnThreshold takes
            // the lower branch and gives WARN_FULL.
            if (usableSpace < criticalThreshold) {
                return FullnessState.CRITICAL_FULL;
            } else if (usableSpace > warnThreshold) {
                return usableSpace < fullThreshold ? FullnessState.FULL : FullnessState.FILLING;
            } else {
                return usableSpace < errorThreshold ? FullnessState.ERROR_FULL : FullnessState.WARN_FULL;
            }
        } catch (Exception ex) {
            LOG.warn("Exception while assessing fullness of {}", path, ex);
            markUnavailable();
            return FullnessState.UNKNOWN;
        }
    }
}
