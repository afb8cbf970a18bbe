package com.meldavik.vms.recorder.api;

import com.google.common.collect.Range;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.nio.file.Path;

import org.joda.time.Duration;

/**
 * The state of a volume as its last probe found it: availability, space and fullness. A snapshot
 * does not change; the volume publishes a new one after each probe.
 */
public interface VolumeSnapshot {

    /**
     * How full a volume is, from the least full to the most: a volume below {@link #CRITICAL_FULL}
     * can still take recordings. A volume that is not available is {@link #UNKNOWN}.
     */
    enum FullnessState {
        UNKNOWN,
        FILLING,
        FULL,
        WARN_FULL,
        ERROR_FULL,
        CRITICAL_FULL
    }

    /**
     * The bytes kept free on the volume (the configured free space).
     */
    double getVolumeBuffer();

    /**
     * The free bytes below which the volume counts as full.
     */
    double getFullThreshold();

    Path getRootPath();

    VolumeInfo getVolumeInfo();

    boolean isAvailable();

    /**
     * How far back the recordings kept reach.
     */
    Duration getRetentionPeriod();

    /**
     * Whether the garbage collector has to free space on the volume.
     */
    boolean needsCollection();

    /**
     * Whether the volume is available and has room, so recordings may fill it.
     */
    boolean isFilling();

    FullnessState getFullnessState();

    double getFreeUsableSpacePercent();

    /**
     * Capacity less the bytes kept free.
     */
    double getTotalUsableSpace();

    /**
     * Free bytes less the bytes kept free.
     */
    double getFreeUsableSpace();

    /**
     * The percentages of the capacity that may be configured as the volume's free space.
     */
    Range<Double> acceptableVolumeBufferPercents();

    /**
     * Whether writing to the volume takes bandwidth from streaming (a NAS that reserves bandwidth).
     */
    boolean impactsStreamingBandwidth();
}
