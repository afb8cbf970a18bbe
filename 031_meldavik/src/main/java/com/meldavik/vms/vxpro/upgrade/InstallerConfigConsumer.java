package com.meldavik.vms.vxpro.upgrade;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.PortConfigurationException;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.exports.api.ExportsManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * {@link RunOnce} class that consumes and applies an installerConfig.json file if one is detected.
 */
@Component
public class InstallerConfigConsumer implements RunOnce {

    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
    private ExportsManager exportsManager;
    private ServersManager serversManager;
    private DataStore dataStore;

    @Inject
    public InstallerConfigConsumer(ExportsManager exportsManager, ServersManager serversManager, DataStore dataStore) {
        this.exportsManager = exportsManager;
        this.serversManager = serversManager;
        this.dataStore = dataStore;
    }

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        // The configuration file is looked up in the parent folder of Java home.
        Path path = Paths.get(System.getProperty("java.home")).getParent().resolve("installerConfig.json");
        AlwaysLogger.log("Checking for the existence of '{}'", path);
        if (path.toFile().exists()) {
            AlwaysLogger.log("Found installer configuration file, preparing to parse");
            InstallerConfig installerConfig = mapper.readValue(path.toFile(), InstallerConfig.class);
            AlwaysLogger.log("Installer config file contains {}", installerConfig);
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                // The exports properties are only written when a path is given; credentials alone
                // are ignored.
                if (installerConfig.getExportsPath().isPresent()) {
                    upsert(dataStore, "exports_path", installerConfig.getExportsPath().get());
                    // Missing NAS credentials are stored as empty strings, so a config that gives
                    // only a path overwrites credentials stored earlier.
                    upsert(dataStore, "exports_nas_password", installerConfig.getExportsNasPassword().orElse(""));
                    upsert(dataStore, "exports_nas_user", installerConfig.getExportsNasUser().orElse(""));
                }
                tx.commit();
            }
            // Refresh the exports configuration
            exportsManager.refreshConfig();
            updateVolumes(installerConfig);
            updatePorts(installerConfig);
            // The file is deleted only after every step returns; if parsing or the exports or
            // volume steps throw, it stays and is applied again on the next startup.
            Files.deleteIfExists(path);
        }
    }

    /**
     * Attempts to update HTTP, HTTPS and RTSP ports if given in installation config file.
     * <p>
     * Catches PortConfigurationException on per-port basis to allow skipping over an invalid port definition.
     *
     * @param config the installation configuration
     */
    private void updatePorts(InstallerConfig config) {
        // The outer catch keeps a failure in applyPendingUpdates, or any unexpected error, from
        // stopping runTask, so the config file is still deleted.
        try {
            config.getHttpPort().ifPresent(port -> {
                // Each port has its own catch so that one rejected port does not stop the others
                // from being set.
                try {
                    serversManager.updateHttpPort(port);
                    AlwaysLogger.log("Updated HTTP server port to '{}'", port);
                } catch (PortConfigurationException ex) {
                    AlwaysLogger.log("Failed to update HTTP port, reason: {}", ex.getMessage());
                }
            });

            config.getHttpsPort().ifPresent(port -> {
                try {
                    serversManager.updateHttpsPort(port);
                    AlwaysLogger.log("Updated HTTPS server port to '{}'", port);
                } catch (PortConfigurationException ex) {
                    AlwaysLogger.log("Failed to update HTTPS port, reason: {}", ex.getMessage());
                }
            });

            config.getRtspPort().ifPresent(port -> {
                try {
                    serversManager.updateRtspPort(port);
                    AlwaysLogger.log("Updated RTSP server port to '{}'", port);
                } catch (PortConfigurationException ex) {
                    AlwaysLogger.log("Failed to update RTSP port, reason: {}", ex.getMessage());
                }
            });

            // Port changes are only queued by the update calls above; this applies them together,
            // including when some of them failed.
            serversManager.applyPendingUpdates();
        } catch (Exception e) {
            AlwaysLogger.log(String.format("Failed to configure ports from installerConfig.json, reason: %s", e.getMessage()));
        }
    }

    /**
     * Utility method to create or update the value of a given property.
     *
     * @param dataStore The datastore to use to access the database
     * @param name The name of the property
     * @param value The value of the property
     */
    private void upsert(DataStore dataStore, String name, String value) {
        Optional<PropertyInfo> prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(name));
        if (prop.isPresent()) {
            // The existing row is changed in place without an explicit update call, so the change
            // is only saved if the surrounding transaction commits.
            prop.get().setValue(value);
        } else {
            dataStore.insert(new PropertyInfo(name, value));
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    private void updateVolumes(InstallerConfig installerConfig) {
        List<String> volumes = installerConfig.getVolumes().orElse(Collections.emptyList());
        // An absent or empty volume list leaves all current group assignments as they are instead
        // of removing them.
        if (volumes.isEmpty()) {
            return;
        }

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            VolumeGroupInfo vg;
            List<VolumeGroupInfo> vgs = dataStore.readAll(VolumeGroupInfo.class);
            if (vgs.isEmpty()) {
                // The get() assumes a local data storage row exists; without one,
                // NoSuchElementException ends the task before commit, so no volume change is
                // saved.
                DataStorageInfo dataStorage = dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
                List<DeviceInfo> cameras = dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.DELETED.isEqualTo(false));
                vg = dataStore.insert(VolumeGroupInfo.builder()
                        .dataStorage(dataStorage)
                        .name("Default Volume Group")
                        .addDevices(cameras)
                        .id(UUID.randomUUID().toString())
                        .build());
            } else {
                // With several volume groups, new and re-added volumes always go to the first one
                // returned by readAll.
                vg = vgs.get(0);
            }

            // All volumes currently in the database
            List<VolumeInfo> dbVolumes = dataStore.readAll(VolumeInfo.class);
            // Collectors.toMap throws IllegalStateException if two volume rows resolve to the same
            // Path, which aborts the whole transaction before any change.
            Map<Path, VolumeInfo> existingVolumes = dbVolumes.stream().collect(Collectors.toMap(v -> Paths.get(v.getPath()), UnaryOperator.identity()));
            // Volumes that are currently assigned to a volume group
            Map<Path, VolumeInfo> currentVolumePaths = dbVolumes.stream().filter(v -> v.getVolumeGroup().isPresent()).collect(Collectors.toMap(v -> Paths.get(v.getPath()), UnaryOperator.identity()));
            // Generate list of volume Paths
            Set<Path> configuredVolumePaths = new HashSet<>();
            volumes.forEach(v -> configuredVolumePaths.add(Paths.get(v.toString()))); // list of what we want

            // The symmetric difference holds paths that are assigned to a group but not
            // configured, and paths that are configured but not assigned; paths in both sets need
            // no change and are skipped.
            for (Path path : Sets.symmetricDifference(currentVolumePaths.keySet(), configuredVolumePaths)) {
                if (currentVolumePaths.containsKey(path)) {
                    // The volume is currently assigned to a volume group but the path is not one we currently want
                    // So remove it from the volume group
                    AlwaysLogger.log("Removing {} from volume group", path);
                    // Only the group link is cleared; the volume row stays, so a later config
                    // listing this path re-adds it through existingVolumes instead of inserting a
                    // duplicate.
                    currentVolumePaths.get(path).setVolumeGroup(null);
                    continue;
                }

                // A configured path that neither exists nor can be created is skipped, so it gets
                // no database row and no group link.
                if (!path.toFile().exists() && !path.toFile().mkdirs()) {
                    AlwaysLogger.log("Path {} does not exist and cannot create", path);
                    continue;
                }

                if (existingVolumes.containsKey(path)) { // path exists but is not in a volume group so add it to existing volume group
                    AlwaysLogger.log("Adding {} to volume group", path);
                    existingVolumes.get(path).setVolumeGroup(vg);
                }
                else {
                    // The volume does not exist in the db but we need it in a volume group
                    AlwaysLogger.log("Adding {} to volumes list", path);
                    // New volumes join the group's data storage, and their free-space buffer
                    // depends on the path's drive.
                    dataStore.insert(
                            VolumeInfo.builder()
                                    .available(true)
                                    .dataStorage(vg.getDataStorage().orElse(null))
                                    .freeSpace(getFreeSpaceBufferPercent(path))
                                    .id(UUID.randomUUID().toString())
                                    .path(path.toString())
                                    .volumeGroup(vg)
                                    .build()
                    );

                }
            }

            tx.commit();
        }
    }

    @Override
    public String getActionName() {
        return "InstallerConfigConsumer";
    }

    @Override
    public HowOften howOftenToRun() {
        // Running on every startup is harmless once the file is gone, because runTask does nothing
        // when the file is absent.
        return HowOften.ONCE_PER_STARTUP;
    }

    /**
     * Free space buffer to keep on a volume; volumes on the Windows C drive keep 8% free.
     *
     * @param path the volume path
     * @return 8% if the volume is on the C drive of windows, 0% otherwise
     */
    private double getFreeSpaceBufferPercent(Path path) {
        // The check is case-insensitive, so both "C:\video" and "c:\video" give 8, while
        // "D:\video" or "/data" give 0.
        if (path.toString().toLowerCase(Locale.ROOT).startsWith("c:\\")) {
            return 8;
        } else {
            return 0;
        }
    }
}
