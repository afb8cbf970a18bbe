/*
 * Decides which volume a device records to and which volume receives archives, from one
 * group-to-volumes snapshot taken at construction. A device uses the group that lists it,
 * otherwise the default group: the non-archive group with the largest summed usable space. Within
 * a group the choice is delegated to that group's BestVolumeSelector. The id -1 marks "no group";
 * no selector is stored under it, so such lookups return empty.
 */
package com.meldavik.vms.volume;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VolumeSelector {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeSelector.class);

    private final ImmutableMap<String, Long> deviceIdToVolumeGroupId;
    private final ImmutableMap<Long, BestVolumeSelector> volumeGroupIdToVolumeSelector;
    private final Long defaultVolumeGroupId;
    private final Long archiveVolumeGroupId;

    /**
     * An empty selector: every lookup finds no group and returns empty.
     */
    VolumeSelector() {
        defaultVolumeGroupId = -1L;
        archiveVolumeGroupId = -1L;
        deviceIdToVolumeGroupId = ImmutableMap.of();
        volumeGroupIdToVolumeSelector = ImmutableMap.of();
    }

    VolumeSelector(ListMultimap<VolumeGroupInfo, Volume> volumesByGroup) {
        LOG.debug("Updating volumes list");

        // the non-archive group with the most total usable space is the default
        defaultVolumeGroupId =
                volumesByGroup.asMap().entrySet().stream()
                        .filter(e -> ! e.getKey().isArchive())
                        .sorted(this::compareGroups)
                        .findFirst()
                        .map(Map.Entry::getKey)
                        .map(vg -> vg.getVolumeGroupId().get())
                        .orElse(-1L);

        // If several archive groups exist, any one of them may be chosen.
        archiveVolumeGroupId =
                volumesByGroup.keySet().stream()
                        .filter(VolumeGroupInfo::isArchive)
                        .map(vg -> vg.getVolumeGroupId().get())
                        .findAny()
                        .orElse(-1L);

        ImmutableMap.Builder<Long, BestVolumeSelector> volumeGroupIdToVolumeSelectorBuilder = ImmutableMap.builder();
        ImmutableMap.Builder<String, Long> deviceIdToVolumeGroupIdBuilder = ImmutableMap.builder();
        for (VolumeGroupInfo group : volumesByGroup.keySet()) {
            BestVolumeSelector selector = new BestVolumeSelector(volumesByGroup.get(group), group.isArchive());
            volumeGroupIdToVolumeSelectorBuilder.put(group.getVolumeGroupId().get(), selector);
            for (DeviceInfo dev : group.getDevices()) {
                // A device listed in two groups makes build() throw on the duplicate key, which
                // aborts the refresh that is building this selector.
                deviceIdToVolumeGroupIdBuilder.put(dev.getId(), group.getVolumeGroupId().get());
            }
        }
        volumeGroupIdToVolumeSelector = volumeGroupIdToVolumeSelectorBuilder.build();
        deviceIdToVolumeGroupId = deviceIdToVolumeGroupIdBuilder.build();
    }

    Optional<Volume> selectBestRecordingVolumeForDevice(String deviceId) {
        // Devices not listed in any group fall back to the default group.
        Long volumeGroupId = deviceIdToVolumeGroupId.getOrDefault(deviceId, defaultVolumeGroupId);
        return selectVolume(volumeGroupId);
    }

    Optional<Volume> selectBestArchiveVolume() {
        return selectVolume(archiveVolumeGroupId);
    }

    private Optional<Volume> selectVolume(Long volumeGroupId) {
        BestVolumeSelector selector = volumeGroupIdToVolumeSelector.get(volumeGroupId);
        if (selector != null) {
            return selector.select();
        }
        return Optional.empty();
    }

    /**
     * Comparing right against left orders groups by descending summed usable space.
     */
    private int compareGroups(
            Map.Entry<VolumeGroupInfo, Collection<Volume>> left,
            Map.Entry<VolumeGroupInfo, Collection<Volume>> right) {
        return Double.compare(
                right.getValue().stream().mapToDouble(v -> v.getSnapshot().getTotalUsableSpace()).sum(),
                left.getValue().stream().mapToDouble(v -> v.getSnapshot().getTotalUsableSpace()).sum());
    }
}
