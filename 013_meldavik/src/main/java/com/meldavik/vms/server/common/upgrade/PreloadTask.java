/*
 * Runs once, and only when a "com.meldavik.vms.preload" config exists, to seed the data store from
 * the Resources list kept in that config. Each resource is dispatched by its resource type to an
 * add method that builds one or more database records and inserts them through the injected data
 * store. Order in the list matters. A clip looks up its data source by id and takes the first
 * volume found, so its device and a volume must already be stored, or must appear earlier in the
 * list. After the loop, orphaned files are recovered once if any volume was added and a recoverer
 * is bound.
 */
package com.meldavik.vms.server.common.upgrade;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.recorder.api.FileRecoverer;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.AccessPoints;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewVolume;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.db.types.AccessPointInfo;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A one-time task that reads the Resources stored in the "com.meldavik.vms.preload" config and adds the
 * devices (with their data sources), clips (with segment, file and meta file info), new volumes and
 * access points to the data store. Orphaned files are recovered when a volume was added.
 */
@Component
@Condition(
        target = ConfigUtil.class,
        method = "configExists",
        args = "com.meldavik.vms.preload"
)
public class PreloadTask implements RunOnce {
    private static final Logger LOG = LoggerFactory.getLogger(PreloadTask.class);

    static final String PRELOAD_CONFIG = "com.meldavik.vms.preload";

    /**
     * The add methods use this injected store, not the DataStore passed to runTask.
     */
    private DataStore dataStore;
    /**
     * When empty, added volumes are stored but no orphan recovery is run.
     */
    private Optional<FileRecoverer> fileRecovererOpt;

    @Inject
    public PreloadTask(DataStore dataStore,
                       Optional<FileRecoverer> fileRecovererOpt) {
        this.dataStore = dataStore;
        this.fileRecovererOpt = fileRecovererOpt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        // An empty Resources is given as the fallback, so if it is used the loop below has nothing
        // to do.
        Resources resources = ConfigUtil.readConfig(
                PreloadTask.PRELOAD_CONFIG,
                Resources.class,
                Resources.builder().build());

        boolean addedVolume = false;
        for (SerenityResource resource : resources.getResources()) {
            // The cast in each case relies on the resource type matching the concrete class; an
            // unrecognised type is only logged and the loop goes on.
            switch (resource.getResourceType()) {
                case DEVICE:
                    addDevice((Device) resource);
                    break;
                case CLIP:
                    addClip((Clip)resource);
                    break;
                case NEW_VOLUME:
                    addVolume((NewVolume) resource);
                    // Only a flag is set here, so recovery runs a single time after all resources,
                    // however many volumes were added.
                    addedVolume = true;
                    break;
                case ACCESS_POINTS:
                    addAccessPoints((AccessPoints) resource);
                    break;
                default:
                    LOG.warn("Unknown type {}", resource);
            }
        }

        if(addedVolume && fileRecovererOpt.isPresent()) {
            // Called with three empty Optionals.
            fileRecovererOpt.get().recoverOrphanedFiles(Optional.empty(), Optional.empty(), Optional.empty());
        }
    }

    private void addAccessPoints(AccessPoints resource) {
        DeviceInfo accessController = DeviceInfo.builder()
                .id(UUID.randomUUID().toString())
                .ip(new Ip("127.0.0.42"))
                .port(RandomUtils.nextInt(500, 50000))
                .type(DeviceTypeEnum.ACCESS_CONTROLLER)
                .build();

        // The controller is stored first because every access point below names it as its parent.
        dataStore.insert(accessController);

        // The type must be present, or get() throws NoSuchElementException; a missing name is
        // stored as null and missing status as an empty list.
        resource.getAccessPoints().forEach(accessPoint -> dataStore.insert(
                AccessPointInfo.builder()
                        .parent(accessController)
                        .id(accessPoint.getId())
                        .type(accessPoint.getType().get())
                        .name(accessPoint.getName().orElse(null))
                        .addStatus(accessPoint.getStatus().orElseGet(ImmutableList::of))
                        .build()));
    }

    private void addVolume(NewVolume volume) {
        // Requires a stored local DataStorageInfo; if there is none, get() throws and the task
        // stops.
        DataStorageInfo dataStorage = dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();

        // This is the same VolumeInfo type as the import, written out in full; each volume gets a
        // random UUID id.
        com.meldavik.vms.vxs.db.types.VolumeInfo info = com.meldavik.vms.vxs.db.types.VolumeInfo.builder()
                .id(UUID.randomUUID().toString())
                .dataStorage(dataStorage)
                .path(volume.getPath()).build();

        dataStore.insert(info);
    }

    /** @param clip the clip to add.
     */
    private void addClip(Clip clip) {
        // The data source must already exist, from an earlier DEVICE entry or from the store;
        // otherwise IllegalStateException ends the whole task.
        DataSourceInfo dataSource = dataStore.getById(DataSourceInfo.class, clip.getDataSourceId())
                .orElseThrow(IllegalStateException::new);

        // Every preloaded clip is recorded as a "timed" event, and when no framerate is given
        // NORMAL is used.
        ClipInfo clipInfo = ClipInfo.builder()
                .dataSource(dataSource)
                .eventType("timed")
                .framerate(clip.getFramerate().orElse(RecordFramerateEnum.NORMAL))
                .startTime(clip.getStartTime())
                .endTime(clip.getEndTime())
                .build();
        dataStore.insert(clipInfo);

        // The whole clip is stored as a single segment
        SegmentInfo segment = SegmentInfo.builder()
                .dataSource(dataSource)
                .startTime(clip.getStartTime())
                .endTime(clip.getEndTime())
                .codecType(clip.getType())
                .build();
        dataStore.insert(segment);

        List<VolumeInfo> volumeInfoList = dataStore.readAll(VolumeInfo.class);
        // The file goes on whichever volume readAll returns first; with no volumes at all, get(0)
        // throws IndexOutOfBoundsException.
        VolumeInfo volumeInfo = volumeInfoList.get(0);

        // The data source id doubles as the file name, and the recorder is the data storage that
        // owns the chosen volume.
        FileInfo fileInfo = FileInfo.builder()
                .segment(segment)
                .startTime(clip.getStartTime())
                .endTime(clip.getEndTime())
                .fileName(clip.getDataSourceId())
                .volume(volumeInfo)
                .recorder(volumeInfo.getDataStorage())
                .build();

        // Inserted before the meta file, which refers to it.
        dataStore.insert(fileInfo);

        // The meta file points at this clip's own file.
        MetaFileInfo metafileInfo = MetaFileInfo.builder()
                .segment(segment)
                .startTime(clip.getStartTime())
                .endTime(clip.getEndTime())
                .file(fileInfo)
                .build();

        dataStore.insert(metafileInfo);
    }

    /** @param device the device to add.
     */
    private void addDevice(Device device) {
        // Absent optional fields such as hostname, model and name are stored as null.
        DeviceInfo devInfo = DeviceInfo.builder()
                .id(device.getId())
                .type(device.getType())
                .ip(device.getIp())
                .hostname(device.getHostname().orElse(null))
                .model(device.getModel().orElse(null))
                .name(device.getName().orElse(null))
                .build();

        dataStore.insert(devInfo);

        // A missing entry for the data-sources relation gives null, meaning the device is stored
        // without any data sources.
        DataSources dataSources = (DataSources) device.getEmbedded().get(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
        if (dataSources != null) {
            LOG.info("Adding data sources {}", dataSources);

            for (DataSource dataSource : dataSources.getDataSources()) {
                // Each data source is stored as a child of the device record inserted just above.
                DataSourceInfo dsInfo = DataSourceInfo.builder()
                        .parent(devInfo)
                        .id(dataSource.getId())
                        .streamType(dataSource.getType())
                        .state(dataSource.getState())
                        .build();
                dataStore.insert(dsInfo);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getActionName() {
        return "Preload";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }
}
