/*
 * Seeds the database from a preload configuration and is only registered when that configuration
 * exists. runTask reads a list of resources, falling back to an empty list, and dispatches each by
 * type to a helper. The helpers insert devices with their data sources, clips with their segment,
 * file and metafile records, or new volumes on the local data storage. Resources are handled in
 * list order, so a clip's data source must already be stored or appear in an earlier device entry.
 * After any volume is added, an injected file recoverer, when present, is asked to recover
 * orphaned files.
 */
package com.meldavik.vms.server.common.upgrade;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.recorder.api.FileRecoverer;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.NewVolume;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.osgi.ConfigUtil;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = PreloadTask.PRELOAD_CONFIG)
public class PreloadTask implements RunOnce {

    /**
     * The same key is used by the registration condition and by readConfig, so both look at the
     * same configuration.
     */
    static final String PRELOAD_CONFIG = "com.meldavik.vms.preload";

    private static final Logger LOG = LoggerFactory.getLogger(PreloadTask.class);

    /**
     * The helpers write through this injected store, not through the store passed to runTask.
     */
    private DataStore dataStore;

    private Optional<FileRecoverer> fileRecovererOpt;

    @Inject
    public PreloadTask(DataStore dataStore, Optional<FileRecoverer> fileRecovererOpt) {
        this.dataStore = dataStore;
        this.fileRecovererOpt = fileRecovererOpt;
    }

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore)
                    throws Exception {
        Resources resources = ConfigUtil.readConfig(PRELOAD_CONFIG, Resources.class,
                        Resources.builder().build());

        boolean addedVolume = false;

        // Unknown resource types are logged and skipped rather than failing the whole preload.
        for (SerenityResource resource : resources.getResources()) {
            switch (resource.getResourceType()) {
                case DEVICE:
                    addDevice((Device) resource);
                    break;
                case CLIP:
                    addClip((Clip) resource);
                    break;
                case NEW_VOLUME:
                    addVolume((NewVolume) resource);
                    addedVolume = true;
                    break;
                default:
                    LOG.warn("Unknown type {}", resource);
                    break;
            }
        }

        // newly added volumes may hold files that are not yet in the database
        if (addedVolume && fileRecovererOpt.isPresent()) {
            fileRecovererOpt.get().recoverOrphanedFiles(Optional.empty());
        }
    }

    private void addVolume(NewVolume volume) {
        // Requires a data storage flagged local; if none exists, get() throws
        // NoSuchElementException and stops the preload.
        DataStorageInfo dataStorage = dataStore.readOne(DataStorageInfo.class,
                        DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();

        // Each volume gets a fresh random id, so preloading the same path twice creates two volume
        // records.
        VolumeInfo info = VolumeInfo.builder().id(UUID.randomUUID().toString())
                        .dataStorage(dataStorage).path(volume.getPath()).build();

        dataStore.insert(info);
    }

    private void addClip(Clip clip) {
        // A clip whose data source id is not stored fails the task with IllegalStateException.
        DataSourceInfo dataSource = dataStore
                        .getById(DataSourceInfo.class, clip.getDataSourceId())
                        .orElseThrow(IllegalStateException::new);

        // Clips without a framerate default to NORMAL, and every clip is recorded with event type
        // "timed".
        ClipInfo clipInfo =
                        ClipInfo.builder().dataSource(dataSource).eventType("timed")
                                        .framerate(clip.getFramerate()
                                                        .orElse(RecordFramerateEnum.NORMAL))
                                        .startTime(clip.getStartTime()).endTime(clip.getEndTime())
                                        .build();
        dataStore.insert(clipInfo);

        SegmentInfo segment = SegmentInfo.builder().dataSource(dataSource)
                        .startTime(clip.getStartTime()).endTime(clip.getEndTime())
                        .codecType(clip.getType()).build();

        dataStore.insert(segment);

        List<VolumeInfo> volumeInfoList = dataStore.readAll(VolumeInfo.class);

        // Files are placed on the first volume in the list, and an empty list makes get(0) throw
        // IndexOutOfBoundsException. The file's recorder is that volume's data storage.
        VolumeInfo volumeInfo = volumeInfoList.get(0);

        // The file name is the data source id, so two clips for one data source get the same file
        // name.
        FileInfo fileInfo = FileInfo.builder().segment(segment).startTime(clip.getStartTime())
                        .endTime(clip.getEndTime()).fileName(clip.getDataSourceId())
                        .volume(volumeInfo).recorder(volumeInfo.getDataStorage()).build();

        dataStore.insert(fileInfo);

        // Uses the file record just inserted for this clip.
        FileInfo fileInfoDb = fileInfo;

        MetaFileInfo metafileInfo = MetaFileInfo.builder().segment(segment)
                        .startTime(clip.getStartTime()).endTime(clip.getEndTime())
                        .file(fileInfoDb).build();

        dataStore.insert(metafileInfo);
    }

    private void addDevice(Device device) {
        DeviceInfo devInfo = DeviceInfo.builder().id(device.getId()).type(device.getType())
                        .ip(device.getIp()).hostname(device.getHostname().orElse(null))
                        .model(device.getModel().orElse(null)).name(device.getName().orElse(null))
                        .build();

        dataStore.insert(devInfo);

        // The embedded data sources relation may be absent, in which case only the device record
        // is inserted.
        DataSources dataSources = (DataSources) device.getEmbedded()
                        .get(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);

        if (dataSources != null) {
            LOG.info("Adding data sources {}", dataSources);
            for (DataSource dataSource : dataSources.getDataSources()) {
                // Each data source is inserted after its parent device, so its parent reference
                // points at a record already inserted in this run.
                DataSourceInfo dsInfo =
                                DataSourceInfo.builder().parent(devInfo).id(dataSource.getId())
                                                .streamType(dataSource.getType())
                                                .state(dataSource.getState()).build();
                dataStore.insert(dsInfo);
            }
        }
    }

    @Override
    public String getActionName() {
        return "Preload";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }
}
