/*
 * Chooses which storage volume a recording device, or the archive, writes to, using a grouping of
 * volumes rebuilt by updateVolumes. Each non-archive volume group has a WithinGroupSelector stored
 * under its group id, each device maps to its group's selector, and one archive selector is kept
 * separately. selectVolume and selectArchiveVolume only read this state, so their answers follow
 * the last update.
 */
package com.meldavik.vms.volume;

import com.google.common.collect.ListMultimap;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolumeGroupSelector {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeGroupSelector.class);
    private Map<String, WithinGroupSelector> deviceRecordGroupMap = new HashMap<>();
    private Map<Long, WithinGroupSelector> groupSelectorMap = new HashMap<>();
    private WithinGroupSelector archiveVolumeGroupSelector = new WithinGroupSelector();
    private Optional<VolumeGroupInfo> defaultVolumeGroupOpt = Optional.empty();

    public void updateVolumes(Map<String, VolumeImpl> volumes, ListMultimap<VolumeGroupInfo, Volume> volumesByGroup) {
        LOG.debug("Updating volumes list");
        // The default is the non-archive group whose volumes have the largest summed total usable
        // space, because compareGroups sorts in descending order. With no non-archive groups the
        // default is empty.
        defaultVolumeGroupOpt = volumesByGroup.asMap()
                                              .entrySet()
                                              .stream()
                                              .filter(e -> !e.getKey().isArchive())
                                              .sorted((left, right) -> compareGroups(left, right))
                                              .findFirst()
                                              .map(e -> e.getKey())
                                              .map(Optional::of)
                                              .orElseGet(Optional::empty);
        
        // The device map is rebuilt from scratch on every update, while group selectors are kept
        // and reused by group id.
        deviceRecordGroupMap.clear();
        
        // Only one archive group is used. If none exists, the archive selector is updated with an
        // empty list.
        Optional<VolumeGroupInfo> archiveGroup = volumesByGroup.keySet().stream()
                                                                            .filter(VolumeGroupInfo::isArchive)
                                                                            .findAny();
        archiveVolumeGroupSelector.update(archiveGroup.map(vg -> volumesByGroup.get(vg))
                                                      .orElse(Collections.emptyList()));
        
        // The archive group's id is removed from the per-group selectors so it is never picked as
        // a normal recording group.
        archiveGroup.ifPresent(vg -> {
            WithinGroupSelector selector = groupSelectorMap.remove(vg.getVolumeGroupId().get());
        });
        
        for (VolumeGroupInfo group : volumesByGroup.keySet()) {
            if (group.isArchive()) {
                continue;
            }
            WithinGroupSelector withinGroupSelector = groupSelectorMap.computeIfAbsent(group.getVolumeGroupId().get(),
                                                                                       v -> new WithinGroupSelector());
            withinGroupSelector.update(volumesByGroup.get(group));
            group.getDevices().forEach(ds -> {
                // A device listed in several groups ends up with the selector of whichever group
                // the loop visits last.
                WithinGroupSelector selector = deviceRecordGroupMap.put(ds.getId(), withinGroupSelector);
            });
        }
    }
    
    /**
     * Devices not assigned to any group fall back to the default group. Returns null when there
     * are no non-archive groups.
     */
    public Volume selectVolume(String deviceId) {
        WithinGroupSelector withinGroupSelector = deviceRecordGroupMap.get(deviceId);
        if (withinGroupSelector != null) {
            return withinGroupSelector.select();
        }
        if (defaultVolumeGroupOpt.isPresent()) {
            return groupSelectorMap.get(defaultVolumeGroupOpt.get().getVolumeGroupId().get()).select();
        }
        return null;
    }

    public Optional<Volume> selectArchiveVolume() {
        return Optional.ofNullable(archiveVolumeGroupSelector.select());
    }

    /**
     * The arguments are swapped in Double.compare so larger totals sort first. For example, groups
     * totalling 500 and 200 bytes sort as 500, then 200.
     */
    private int compareGroups(Map.Entry<VolumeGroupInfo, Collection<Volume>> left,
                              Map.Entry<VolumeGroupInfo, Collection<Volume>> right) {
        return Double.compare(right.getValue().stream().mapToDouble(v -> v.getTotalUsableSpace()).sum(),
                              left.getValue().stream().mapToDouble(v -> v.getTotalUsableSpace()).sum());
    }
}
