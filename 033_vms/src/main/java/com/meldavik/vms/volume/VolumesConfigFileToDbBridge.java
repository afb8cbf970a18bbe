/*
 * On activation, copies volume paths from a configuration map into the data store and attaches
 * them to a volume group; bindDataStore must run before start. Inside one read-write transaction
 * it takes the first existing group or creates a default one. It then compares the paths of
 * volumes already in a group with the configured paths, and detaches, reattaches or inserts a
 * volume for each path found in only one of the two sets. After the transaction the configuration
 * is deleted when it has a delete key.
 */
package com.meldavik.vms.volume;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads volume configuration from config file com.meldavik.volumes on activation and adds those volumes
 * to a volume group
 */
@Component
public class VolumesConfigFileToDbBridge {

    private static final String CONFIG_ID = "com.meldavik.volumes";
    private static final Logger LOG = LoggerFactory.getLogger(VolumesConfigFileToDbBridge.class);

    private DataStore dataStore;

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Activate
    public void start() {

        // Keys beginning with "volume" give paths; the presence of overwrite or delete keys
        // changes behavior whatever their values. An empty map stops here before any transaction
        // opens.
        Map<?, ?> props = ConfigUtil.readConfig(CONFIG_ID, Map.class, Collections.emptyMap());

        if (props.isEmpty()) {
            return;
        }

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            VolumeGroupInfo vg;
            List<VolumeGroupInfo> vgs = dataStore.readAll(VolumeGroupInfo.class);

            if (vgs.isEmpty()) {
                // Optional.get throws NoSuchElementException when no local data storage row
                // exists, so the transaction closes without a commit.
                DataStorageInfo dataStorage = dataStore.readOne(DataStorageInfo.class,
                        DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
                List<DeviceInfo> cameras = dataStore.readAll(DeviceInfo.class,
                        DeviceInfo.Field.DELETED.isEqualTo(false));
                // The new default group takes every device not marked deleted.
                vg = dataStore.insert(VolumeGroupInfo
                        .builder()
                        .dataStorage(dataStorage)
                        .name("Default Volume Group")
                        .addDevices(cameras)
                        .id(UUID.randomUUID().toString())
                        .build());
            } else {
                // With several groups, only the first one returned is used.
                vg = vgs.get(0);
            }

            List<VolumeInfo> volumes = dataStore.readAll(VolumeInfo.class);
            // Collectors.toMap throws IllegalStateException if two volumes share a path. This map
            // covers all volumes; the next holds only those already in a group.
            Map<Path, VolumeInfo> existingVolumes = volumes.stream().collect(
                    Collectors.toMap(v -> Paths.get(v.getPath()), UnaryOperator.identity()));
            Map<Path, VolumeInfo> currentVolumePaths = volumes.stream()
                    .filter(v -> v.getVolumeGroup().isPresent())
                    .collect(Collectors.toMap(v -> Paths.get(v.getPath()), UnaryOperator.identity()));
            Set<Path> configuredVolumePaths = new HashSet<>();

            props.forEach((k, v) -> {
                if (k.toString().startsWith("volume")) {
                    configuredVolumePaths.add(Paths.get(v.toString()));
                }
            });

            // Visits paths in exactly one set: a group of {A, B} and a config of {B, C} visits A
            // and C, leaving B untouched.
            for (Path path : Sets.symmetricDifference(currentVolumePaths.keySet(), configuredVolumePaths)) {

                // A grouped path missing from the config is detached only with overwrite;
                // otherwise it falls through and is assigned to vg like a configured path.
                if (currentVolumePaths.containsKey(path) && props.containsKey("overwrite")) {
                    LOG.info("Removing {} from volume group", path);
                    currentVolumePaths.get(path).setVolumeGroup(null);
                    continue;
                }

                // Missing directories are created; if that fails, the path is skipped and no
                // volume record is made.
                if (!path.toFile().exists() && !path.toFile().mkdirs()) {
                    LOG.warn("Path {} does not exist and cannot create", path);
                    continue;
                }

                if (existingVolumes.containsKey(path)) {
                    LOG.info("Adding {} to volume group", path);
                    existingVolumes.get(path).setVolumeGroup(vg);
                } else {
                    LOG.info("Adding {} to volumes list", path);
                    // New records start as available and share the group's data storage, or none
                    // if the group has none.
                    dataStore.insert(VolumeInfo.builder()
                            .available(true)
                            .dataStorage(vg.getDataStorage().orElse(null))
                            .freeSpace(getFreeSpaceBufferPercent(path))
                            .id(UUID.randomUUID().toString())
                            .path(path.toString())
                            .volumeGroup(vg)
                            .build());
                }

            }
            // Reached only if every step succeeded; an exception closes the transaction through
            // try-with-resources without a commit.
            tx.commit();
        }

        if (props.containsKey("delete")) {
            // Runs only after a successful commit, so a failed run leaves the config to be read
            // again.
            ConfigUtil.deleteConfig(CONFIG_ID);
        }
    }

    /**
     * Paths on drive C, matched case-insensitively, get an 8% buffer; all other paths get none.
     */
    private double getFreeSpaceBufferPercent(Path path) {
        if (path.toString().toLowerCase(Locale.ROOT).startsWith("c:\\")) {
            return 8;
        }
        return 0.0;
    }

}
