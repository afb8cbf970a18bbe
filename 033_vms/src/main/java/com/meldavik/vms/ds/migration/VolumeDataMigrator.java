package com.meldavik.vms.ds.migration;

import com.meldavik.vms.ds.migration.types.StorageLocation;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.io.FileAccessProbeResult;
import com.meldavik.vms.util.io.FileAccessUtil;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the volume records of the old data store into the new one and ties each new volume to the
 * local recorder's data storage.
 */
public class VolumeDataMigrator {
    private static final Logger LOG = LoggerFactory.getLogger(VolumeDataMigrator.class);
    private MigrationContext context;
    private DataStorageInfo localRecorder;

    public VolumeDataMigrator(MigrationContext context) {
        this.context = context;
    }

    /**
     * Returns the inserted volumes keyed by the storage location pk they came from. An empty map
     * means no location was reserved for storage.
     */
    public Map<Long, VolumeInfo> migrate() {
        Timer timeout = Timer.createStarted(1, TimeUnit.MINUTES);

        // Every second, delete any volume entities already present, until some were
        // removed or a minute has passed.
        int removedVolumes;
        // The loop body runs at least once, so this step always waits at least one second even
        // when volumes are already present.
        do {
            LOG.info("Waiting for VxS/Pro to insert initial volumes to avoid race condition");
            SleepUtil.sleepForSeconds(1);
            // The tautology matches every row, so all volume rows are removed, whatever inserted
            // them.
            removedVolumes = context.vxDataStore.removeAll(VolumeInfo.class, new LogicalTautology());
        } while (removedVolumes == 0 && !timeout.hasExpired());

        LOG.info("Migrating volume data");

        // The data storage of the local recorder.
        localRecorder = context.vxDataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();

        // Reuse an existing volume group, or create a default one.
        VolumeGroupInfo volumeGroup = context.vxDataStore.readOne(VolumeGroupInfo.class).orElse(null);
        // Only a missing group creates a new one; when several groups exist, readOne's pick is the
        // one used.
        if (volumeGroup == null) {
            volumeGroup = VolumeGroupInfo.builder()
                    .dataStorage(localRecorder)
                    .id(UUID.randomUUID().toString())
                    .name("Default Volume Group").build();
            context.vxDataStore.insert(volumeGroup);
        }

        // For each volume, translate to VolumeInfo and write to the database.
        // The new volume records are returned keyed by storage location id.
        Map<Long, VolumeInfo> volumesByStorageLocationId = new HashMap<>();
        // Only locations reserved for storage become volumes. A duplicate pk would overwrite the
        // earlier map entry, though both volumes are still inserted.
        for (StorageLocation storageLocation : context.dsDataStore.readAll(StorageLocation.class, StorageLocation.Field.RESERVEDFORSTORAGE.isEqualTo(Boolean.TRUE))) {
            volumesByStorageLocationId.put(storageLocation.getPk(), migrateVolume(storageLocation, volumeGroup));
        }

        return volumesByStorageLocationId;
    }

    /**
     * Builds one volume from a storage location, probes whether its path can be reached, and
     * stores it. localRecorder must already be set by migrate().
     */
    private VolumeInfo migrateVolume(StorageLocation storageLocation, VolumeGroupInfo volumeGroup) {
        // The ratio of free space to total space, e.g. 50 free of 200 total gives 0.25. A total of
        // zero gives Infinity or NaN instead of throwing, because the division is done in double.
        double percentOfVolumeToLeaveFree = storageLocation.getFreeSpace().doubleValue() / storageLocation.getTotalSpace().longValue();

        String path = storageLocation.getPath();
        if (path.endsWith(":")) {
            // A drive letter with no slash means the current working directory
            // (e.g., "C:" means the installing user's directory under C:\Users)
            // instead of the root of C: (i.e., C:\).
            path = path + "\\";
        }

        VolumeInfo volume = VolumeInfo.builder()
                .id(UUID.randomUUID().toString())
                .path(path)
                .freeSpace(percentOfVolumeToLeaveFree)
                .dataStorage(localRecorder)
                .volumeGroup(volumeGroup)
                .build();

        // The probe runs on the built volume so the stored record carries the availability and SMB
        // access mode found at migration time.
        FileAccessProbeResult probe = FileAccessUtil.probeAccess(FileAccessHelper.volumeInfoToFileAccessParameters(volume));
        volume.setAvailable(probe.isAvailable());
        volume.setUseAnonymousSmb4j(probe.isUseSmb4jAnonymously());

        // The record returned by insert is the one handed back, not the local builder result.
        return context.vxDataStore.insert(volume);
    }
}
