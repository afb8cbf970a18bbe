/*
 * Captures a point-in-time view of one volume's space. The full constructor reads total and free
 * bytes from the remote share info when it is present, or else from the local file. It then clamps
 * the configured reserve buffer, derives four free-space thresholds from it and fixes the fullness
 * state once. Getters answer from these stored numbers, so a snapshot never refreshes; seeing new
 * space figures needs a new instance. The retention period is the only value computed on demand:
 * it is read from the data store on first request and then cached.
 */
package com.meldavik.vms.volume;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.hierynomus.msfscc.fileinformation.ShareInfo;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.smb.RemoteIOException;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshot of current volume state.
 */
public class VolumeSnapshotImpl implements VolumeSnapshot {


    private static final Logger LOG = LoggerFactory.getLogger(VolumeSnapshotImpl.class);
    /**
     * Null for instances built by buildUnavailable; getRetentionPeriod checks this before touching
     * the data store.
     */
    private DataStore datastore;

    /**
     * Holds the volume record together with whether the volume has an archive; getInitData returns
     * it as is.
     */
    private Pair<VolumeInfo, Boolean> current;
    private FullnessState fullnessState = FullnessState.UNKNOWN;
    private long capacityBytes;
    private long freeBytes;
    /**
     * Bytes set aside from the configured buffer percentage, after clamping; every usable-space
     * figure and threshold is measured on top of it.
     */
    private double reservedBytes;
    private double fullThreshold;
    private double warnThreshold;
    private double errorThreshold;
    private double criticalThreshold;
    private boolean isAvailable;
    /**
     * Null until the first getRetentionPeriod call loads it; after a successful load it is never
     * recomputed.
     */
    private DateTime retentionDate;

    /**
     * Leaves isAvailable false and all space fields zero, so fullnessState keeps its UNKNOWN
     * default without calling updateFullnessState, and the space getters return zero.
     */
    private VolumeSnapshotImpl(VolumeInfo latestVolumeInfo, boolean volumeHasArchive) {
        Preconditions.checkNotNull(latestVolumeInfo);
        Preconditions.checkNotNull(volumeHasArchive);

        current = Pair.of(latestVolumeInfo, volumeHasArchive);
        if (LOG.isDebugEnabled()) {
            // The RuntimeException is passed only as the last logging argument, so SLF4J prints
            // its stack trace to show where this instance was built; nothing is thrown.
            LOG.debug("Constructing an exclusively unavailable volume, {}", latestVolumeInfo.getPath(), new RuntimeException("trace"));
        }
    }

    /**
     * There are cases where we need to provide a dummy instance that explicitly does not allow
     * recording futher tracks on it. Otherwise, this value acts as a normal instance.
     */
    public static VolumeSnapshotImpl buildUnavailable(VolumeInfo latestVolumeInfo, boolean volumeHasArchive) {
        return new VolumeSnapshotImpl(latestVolumeInfo, volumeHasArchive);
    }

    /**
     * Requires rootOfVolume to be non-null when isAvailable is true; when false, space fields and
     * thresholds stay zero and the state becomes UNKNOWN. Share-info and disk-space queries can
     * throw RemoteIOException.
     */
    public VolumeSnapshotImpl(DataStore datastore, VolumeInfo latestVolumeInfo, boolean volumeHasArchive,
                              LocalOrRemoteFile rootOfVolume, boolean isAvailable)
            throws RemoteIOException {
        Preconditions.checkNotNull(latestVolumeInfo);
        Preconditions.checkNotNull(volumeHasArchive);

        this.current = Pair.of(latestVolumeInfo, volumeHasArchive);
        this.datastore = datastore;
        this.isAvailable = isAvailable;

        if (isAvailable) {
            Optional<ShareInfo> optShareInfo = rootOfVolume.getRemoteShareInfo();
            ShareInfo shareInfo = optShareInfo.orElse(null);
            capacityBytes = shareInfo == null ? rootOfVolume.getTotalSpace() : shareInfo.getTotalSpace();
            freeBytes = shareInfo == null ? rootOfVolume.getFreeSpace() : shareInfo.getFreeSpace();

            LOG.debug("{} of {} bytes are free on volume {}",
                AutoScale.bytes(freeBytes), AutoScale.bytes(capacityBytes), latestVolumeInfo.getPath());

            Double configuredBufferPercentage = latestVolumeInfo.getFreeSpace();
            // The stored free-space value is a percentage of capacity: 5 on a 1000 GB volume gives
            // 50 GB. A null value fails here on unboxing.
            double configuredBufferBytes = (configuredBufferPercentage / 100) * capacityBytes;
            double maximumAllowedBufferBytes = getMaximumAllowedBufferBytes(capacityBytes);
            // Example: on a 20 GB volume the cap is 0.2 GB, so a 5% (1 GB) request is cut to 0.2
            // GB.
            if (configuredBufferBytes > maximumAllowedBufferBytes) {
                LOG.warn("Volume buffer size configured to be too large ({}), setting to {}",
                    configuredBufferPercentage, maximumAllowedBufferBytes);
                configuredBufferBytes = maximumAllowedBufferBytes;
            }
            reservedBytes = configuredBufferBytes;

            // Fractions apply to the space above the reserve; archive volumes get wider margins,
            // while the critical fraction is the same for both.
            double fullPercent = volumeHasArchive ? 0.020 : 0.010;
            double warnPercent = volumeHasArchive ? 0.015 : 0.006;
            double errorPercent = volumeHasArchive ? 0.010 : 0.003;
            double criticalPercent = 0.002;

            // Each threshold is a free-byte level: the reserve plus a fraction of the rest, but
            // never less than the reserve plus a fixed floor. Example: 1000 GB capacity, 50 GB
            // reserve, archive volume gives full 69 GB, warn 64.25 GB, error 59.5 GB, critical
            // 51.9 GB.
            fullThreshold = Math.max(reservedBytes + (capacityBytes - reservedBytes) * fullPercent,
                                     reservedBytes + 1024 * 1024 * 1024); // At least 1GB
            warnThreshold = Math.max(reservedBytes + (capacityBytes - reservedBytes) * warnPercent,
                                     reservedBytes + 600 * 1024 * 1024); // At least 600M
            errorThreshold = Math.max(reservedBytes + (capacityBytes - reservedBytes) * errorPercent,
                                      reservedBytes + 300 * 1024 * 1024); // At least 300M
            criticalThreshold = Math.max(reservedBytes + (capacityBytes - reservedBytes) * criticalPercent,
                                         reservedBytes + 300 * 1024 * 1024); // At least 300M

            if (LOG.isDebugEnabled()) {
                LOG.debug("Critical threshold {}, error thresdhold {}, warnThres {}, fullThresh {}, free space {}, volume {}",
                    AutoScale.bytes(criticalThreshold), AutoScale.bytes(errorThreshold),
                    AutoScale.bytes(warnThreshold), AutoScale.bytes(fullThreshold),
                    AutoScale.bytes(freeBytes), latestVolumeInfo);

                LOG.debug("Refreshed volume state");
            }
        }
        // Runs last because it compares freeBytes against the thresholds set above.
        fullnessState = updateFullnessState();
    }

    /**
     * Sets the retention period either based on {@link DataStorageInfo#getRetentionLimit} or retrieved
     * from the earliest video recorded on the volume.
     */
    private void loadRetentionPeriod(DataStore dataStore, VolumeInfo volume) {
        /*
         * If the data store retention limit is set, use that time.
         * Otherwise, query the database for the minimum non-"fast playback" (p-frame) track start time.
         */
        try {
            DataStorageInfo dataStorageInfo = dataStore.readOne(DataStorageInfo.class,
                    DataStorageInfo.Field.RETENTION_LIMIT.greaterThan(0))
                    .orElse(null);

            if (dataStorageInfo != null) {
                // The retention limit is counted in hours, so the date is that many hours before
                // now; the first row with a positive limit is used.
                retentionDate = DateTime.now().minusHours(dataStorageInfo.getRetentionLimit());
            } else {
                // Earliest start time of files that are neither p-frame-only nor
                // indexed-frames-only; with no such file the date is now, giving a zero period.
                retentionDate = dataStore.select(
                        FileInfo.Field.START_TIME.min(DateTime.class),
                        Query.and(FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                                FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false))
                ).orElse(DateTime.now());
            }
        } catch (DataStoreException e) {
            // On failure retentionDate stays unset, so the next getRetentionPeriod call attempts
            // the load again.
            LOG.warn("Failed to get retention period for volume {}", volume.getPath(), e);
        }
    }

    public Pair<VolumeInfo, Boolean> getInitData() {
        return this.current;
    }

    @Override
    public double getVolumeBuffer() {
        return reservedBytes;
    }

    @Override
    public double getFullThreshold() {
        return fullThreshold;
    }

    /**
     * Checks go from the lowest threshold up. With the example thresholds, 50 GB free is
     * CRITICAL_FULL, 58 GB is ERROR_FULL, 60 GB is WARN_FULL, 66 GB is FULL and 80 GB is FILLING.
     * Free space exactly equal to warnThreshold lands in the else branch.
     */
    private FullnessState updateFullnessState() {
        if (!isAvailable) {
            return FullnessState.UNKNOWN;
        }
        long usableSpace = freeBytes;
        if (usableSpace < criticalThreshold) {
            LOG.warn("Volume {} critically full. Usable space: {}, Critical threshold: {}",
                getVolumeInfo().getPath(), AutoScale.bytes(usableSpace), AutoScale.bytes(criticalThreshold));
            return FullnessState.CRITICAL_FULL;
        } else if (usableSpace > warnThreshold) {
            return usableSpace < fullThreshold ? FullnessState.FULL : FullnessState.FILLING;
        } else {
            return usableSpace < errorThreshold ? FullnessState.ERROR_FULL : FullnessState.WARN_FULL;
        }
    }

    /**
     * Largest buffer the volume may hold: all but 30 GB, or 1% of capacity when the volume is too
     * small for the first figure to be larger. Example: 1000 GB gives 970 GB; 20 GB gives 0.2 GB.
     */
    private double getMaximumAllowedBufferBytes(double totalSpace) {
        return Math.max(
            totalSpace - 30L * 1024 * 1024 * 1024,                  // All but 30GB
            Math.round((float)(totalSpace * (1.0 / 100)))); // Or up to 1%
    }

    @Override
    public Path getRootPath() {
        return Paths.get(getVolumeInfo().getPath());
    }

    @Override
    public VolumeInfo getVolumeInfo() {
        return current.getLeft();
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public Duration getRetentionPeriod() {
        if (datastore == null) {
            return Duration.ZERO;
        }

        // Lazy load retention date
        if (retentionDate == null) {
            loadRetentionPeriod(datastore, current.getLeft());
        }

        // Span from the retention date to now, so it grows with each call as now advances.
        return new Duration(retentionDate, DateTime.now());
    }

    @Override
    public boolean needsCollection() {
        // Leaves half a full threshold of headroom: with a 69 GB threshold, anything under 103.5
        // GB free answers true.
        boolean needsCollection = isAvailable && (freeBytes < fullThreshold * 1.5);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Volume {} needs collection? {}. isAvailable {}, freeBytes {}, fullThreshold {}",
                getVolumeInfo().getPath(), needsCollection, isAvailable, AutoScale.bytes(freeBytes),
                    AutoScale.bytes(fullThreshold));
        }
        return needsCollection;
    }

    @Override
    public boolean isFilling() {
        // True when an available volume does not need collection, which is not the same test as
        // the FILLING fullness state; that state uses fullThreshold without the 1.5 factor.
        return isAvailable && !needsCollection();
    }

    @Override
    public FullnessState getFullnessState() {
        return fullnessState;
    }

    @Override
    public double getFreeUsableSpacePercent() {
        // Free bytes above the reserve over capacity above the reserve: 66 GB free, 50 GB reserve
        // and 1000 GB capacity give about 1.68%.
        return isAvailable ? (getFreeUsableSpace() / getTotalUsableSpace() * 100.0) : 0.0;
    }

    @Override
    public double getTotalUsableSpace() {
        return isAvailable ? capacityBytes - reservedBytes : 0.0;
    }

    @Override
    public double getFreeUsableSpace() {
        return isAvailable ? freeBytes - reservedBytes : 0.0;
    }

    @Override
    public Range<Double> acceptableVolumeBufferPercents() {
        try {
            if (isAvailable) {
                double maxAllowedBufferBytes = getMaximumAllowedBufferBytes(capacityBytes);
                // Converts the byte cap back to a percentage, e.g. 970 GB of 1000 GB gives 97.
                double maxAllowedBufferPercent = (maxAllowedBufferBytes / capacityBytes) * 100;
                LOG.debug("acceptableBuffer limits are ({}, {})", 0.0, maxAllowedBufferPercent);
                return Range.closed(0.0, maxAllowedBufferPercent);
            } else {
                return Range.singleton(0.0);
            }
        } catch (Exception e) {
            // Any failure while computing the limits yields the same single-point range as an
            // unavailable volume.
            LOG.warn("Current directory is invalid. Caught exception:", e);
            return Range.singleton(0.0);
        }
    }

    @Override
    public boolean impactsStreamingBandwidth() {
        return isAvailable && getVolumeInfo().isReserveBandwidth();
    }
}
