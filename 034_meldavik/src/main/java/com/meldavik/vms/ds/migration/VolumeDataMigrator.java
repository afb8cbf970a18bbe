/*
 * Recreates storage volumes from the legacy storage locations marked as reserved for storage. It
 * deletes every volume, reads the local recorder, and reuses an existing volume group or creates a
 * default one. It then inserts one volume per location and returns them keyed by legacy location
 * pk, the map FileDataMigrator's constructor takes.
 */
package com.meldavik.vms.ds.migration;

import com.meldavik.vms.ds.migration.types.StorageLocation;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolumeDataMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(VolumeDataMigrator.class);

    private MigrationContext context;
    private DataStorageInfo localRecorder;

    public VolumeDataMigrator(MigrationContext context) {
        this.context = context;
    }

    public Map<Long, VolumeInfo> migrate() {

        LOG.info("Migrating volume data");

        context.vxDataStore.removeAll(VolumeInfo.class, new LogicalTautology());

        // get() throws NoSuchElementException when no storage row is marked local.
        localRecorder = context.vxDataStore.readOne(DataStorageInfo.class,
                DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();

        // Any existing group is reused, since no filter is given.
        VolumeGroupInfo volumeGroup = context.vxDataStore.readOne(VolumeGroupInfo.class).orElse(null);

        if (volumeGroup == null) {
            volumeGroup = VolumeGroupInfo.builder()
                    .dataStorage(localRecorder)
                    .id(UUID.randomUUID().toString())
                    .name("Default Volume Group")
                    .build();

            context.vxDataStore.insert(volumeGroup);
        }

        Map<Long, VolumeInfo> volumesByStorageLocationId = new HashMap<>();

        for (StorageLocation storageLocation : context.dsDataStore.readAll(StorageLocation.class,
                StorageLocation.Field.RESERVEDFORSTORAGE.isEqualTo(Boolean.TRUE))) {
            volumesByStorageLocationId.put(storageLocation.getPk(),
                    migrateVolume(storageLocation, volumeGroup));
        }

        return volumesByStorageLocationId;
    }

    private VolumeInfo migrateVolume(StorageLocation storageLocation, VolumeGroupInfo volumeGroup) {

        // Stores the free-to-total ratio, so 200 free of 1000 gives 0.2. The division is in
        // double, so a total of zero gives Infinity, or NaN if free is also zero, rather than an
        // exception.
        double percentOfVolumeToLeaveFree = storageLocation.getFreeSpace().doubleValue() / storageLocation.getTotalSpace();

        String path = storageLocation.getPath();
        // Turns a bare drive such as "E:" into "E:\", the drive's root, rather than a
        // drive-relative path.
        if (path.endsWith(":")) {
            path += "\\";
        }

        VolumeInfo volume = VolumeInfo.builder()
                .id(UUID.randomUUID().toString())
                .path(path)
                .freeSpace(percentOfVolumeToLeaveFree)
                .dataStorage(localRecorder)
                .volumeGroup(volumeGroup)
                .build();

        // Returns what insert hands back, which is the value put into the caller's map.
        return context.vxDataStore.insert(volume);
    }

}
