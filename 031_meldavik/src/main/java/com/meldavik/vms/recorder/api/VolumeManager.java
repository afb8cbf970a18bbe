package com.meldavik.vms.recorder.api;

import com.google.common.collect.ImmutableListMultimap;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.util.Optional;
import java.util.Set;

/**
 * Volume state events are published on VOLUME_EVENT_NOTIFY_TOPIC.
 */
public interface VolumeManager {

    /**
     * Topic that {@link VolumeManager} implementations should send events to for volume states.
     */
    String VOLUME_EVENT_NOTIFY_TOPIC = "com/meldavik/event/volume";

    /**
     * Get Volumes which may be configured locally.
     *
     * @return Set of volumes
     */
    Set<? extends Volume> getVolumes();

    /**
     * Get the best volume to host the next file for a connected device.
     * @param deviceId the data source to check volume space for
     * @return a volume, if one is available. Empty otherwise.
     */
    Optional<Volume> getVolumeForNextFile(String deviceId);

    /**
     * Whether or not the recorder can record for the provided device. This will
     * fail if no volume is available to record to.
     *
     * @param deviceId to check
     * @return can record
     */
    default boolean readyToRecord(String deviceId) {
        // An empty result and an unavailable volume both mean the device cannot record, so both
        // checks are required before returning true.
        Volume nextFileVolume = this.getVolumeForNextFile(deviceId).orElse(null);
        if (nextFileVolume == null) return false;
        if (!nextFileVolume.getSnapshot().isAvailable()) return false;

        return true;
    }

    /**
     * Returns Volumes grouped by a VolumeGroupInfo. There may be no groups in the Multimap's value set.
     * @return a Multimap whose key set contains all known VolumeGroupInfos; each key's corresponding value set may be empty.
     */
    ImmutableListMultimap<VolumeGroupInfo, Volume> getVolumesByGroup();

    /**
     * Return the archive volume as configured by VMS.
     *
     * @return (Optional<Volume>) the volume
     */
    Optional<Volume> getArchiveVolume();

    /**
     * Get the specified volume.
     *
     * @param volumeId (String) the volume id to retrieve
     * @return (Optional<Volume>) the volume
     */
    Optional<Volume> getVolume(String volumeId);

}
