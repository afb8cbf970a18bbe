/*
 * On activation, copies volume paths from an optional configuration into the data store. Config
 * entries whose keys start with "volume" are compared with the paths of volumes already in a
 * group. Grouped volumes that are no longer configured are detached, and configured paths are
 * attached to, or inserted into, the first group or a new default group. All of this happens in
 * one read-write transaction. Afterwards the configuration is deleted if it has a "delete" key,
 * and the volume manager is asked to refresh.
 */
package com.meldavik.vms.volume;

import com.google.common.collect.Sets;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class VolumesConfigFileToDbBridge {
    private static final String CONFIG_ID = "com.meldavik.volumes";
    private static final Logger LOG = LoggerFactory.getLogger(VolumesConfigFileToDbBridge.class);
    private DataStore dataStore;
    private VolumeManager volumeManager;

    @Reference
    public void bindDataStore(DataStore ds) {
        this.dataStore = ds;
    }

    @Reference
    public void bindVolumeManager(VolumeManager vm) {
        volumeManager = vm;
    }


    @Activate
    public void start() {
        Map<?, ?> props = ConfigUtil.readConfig(CONFIG_ID, Map.class, Collections.emptyMap());
        // An empty or absent configuration changes nothing and skips the refresh.
        if (props.isEmpty()) {
            return;
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // update volume group to include any new volumes we find in the config file
            List<VolumeGroupInfo> vgs = dataStore.readAll(VolumeGroupInfo.class);
            VolumeGroupInfo vg;
            // With no group stored, a default group is created holding every camera not marked
            // deleted, under a random id.
            if (vgs.isEmpty()) {
                List<CameraDeviceInfo> cameras = dataStore.readAll(CameraDeviceInfo.class, DeviceInfo.Field.DELETED.isEqualTo(false));


                vg = dataStore.insert(VolumeGroupInfo.builder().name("Default Volume Group").addDevices(cameras).id(UUID.randomUUID().toString()).build());
            } else {
                // Otherwise only the first group returned by readAll receives configured volumes.
                vg = vgs.get(0);
            }

            // iterate over the config properties, see which ones are not present in the volume group list, and add them
            List<VolumeInfo> volumes = dataStore.readAll(VolumeInfo.class);

            // existingVolumes covers every stored volume, while currentVolumePaths covers only
            // volumes that belong to some group. Duplicate paths make toMap throw
            // IllegalStateException.
            Map<Path, VolumeInfo> existingVolumes = volumes.stream().collect(Collectors.toMap(v -> Paths.get(v.getPath()), UnaryOperator.identity()));
            Map<Path, VolumeInfo> currentVolumePaths = volumes.stream().filter(v -> v.getVolumeGroup().isPresent())
                    .collect(Collectors.toMap(v -> Paths.get(v.getPath()), UnaryOperator.identity()));

            Set<Path> configuredVolumePaths = new HashSet<>();
            // Any key starting with "volume" counts, such as "volume1" or "volumes", and its value
            // is read as a path.
            props.forEach((k, v) -> {
                if (k.toString().startsWith("volume")) {
                    configuredVolumePaths.add(Paths.get(v.toString()));
                }
            });

            // check to see if the configured volumes are already in the db.  if not, add them
            for (Path path : Sets.symmetricDifference(currentVolumePaths.keySet(), configuredVolumePaths)) {
                // Example: grouped paths {A, B} and configured {B, C} yield A and C, so A is
                // detached and C is added. B is left as is, even if it belongs to a different
                // group.
                if (currentVolumePaths.containsKey(path)) {
                    //remove from the current vg
                    LOG.info("Removing {} from volume group", path);
                    currentVolumePaths.get(path).setVolumeGroup(null);
                } else {
                    // A configured path that is missing and cannot be created is skipped, and
                    // nothing is written for it.
                    if (!(path.toFile().exists() || path.toFile().mkdirs())) {
                        LOG.warn("Path {} does not exist and cannot create", path);
                        continue;
                    }

                    // A stored volume without a group is reused. Only a path unknown to the store
                    // gets a new available record.
                    if (existingVolumes.containsKey(path)) {
                        LOG.info("Adding {} to volume group", path);
                        existingVolumes.get(path).setVolumeGroup(vg);
                    } else {
                        LOG.info("Adding {} to volumes list", path);
                        dataStore.insert(VolumeInfo.builder().available(true).freeSpace(getFreeSpaceBufferPercent(path)).id(UUID.randomUUID().toString()).path(path.toString()).volumeGroup(vg).build());
                    }
                }
            }

            tx.commit();
        }

        // Deletion and refresh run only after the transaction block completes without throwing.
        if (props.containsKey("delete")) {
            ConfigUtil.deleteConfig(CONFIG_ID);
        }

        volumeManager.refresh();
    }

    /**
     * Case-insensitive prefix test: "C:\Video" gives 8 and "/mnt/video" gives 0.0.
     */
    private double getFreeSpaceBufferPercent(Path path) {
        if (path.toString().toLowerCase().startsWith("c:\\")) {
            return 8;
        } else {
            return 0.0;
        }
    }
}
