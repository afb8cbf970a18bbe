/*
 * Builds video, metadata and audio DataSourceInfo records, each with its DataInterfaceInfo
 * children, from the devices a DeviceDriver reports, and reconciles them with the records already
 * stored for a DeviceInfo. refreshDataSources merges the driver-owned fields into matching stored
 * records, inserts new ones, marks vanished ones offline and then adds default video-to-audio and
 * video-to-metadata associations. handleDriverChangeForDataSources instead groups stored and
 * freshly built data sources by positional index and stream type, and folds each group into a
 * single record. Both public paths start from buildDataSources and getExistingDataSources. The
 * only state they share is the DataStore and ProductInformation given to the constructor.
 */
package com.meldavik.vms.server.common.drivers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceAssociation;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.meldavik.MeldavikAudioInputDevice;
import com.meldavik.camera.driver.meldavik.MeldavikCameraDevice;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.StreamFormatEnum;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.AnalyticsFileInfo;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class to manage DataSources and DataInterfaces.  Builds and refreshes the
 * DataSources and DataInterfaces of a Device from its driver.
 */
public class DataSourceHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceHelper.class);

    /**
     * Holds every DataSourceInfo field except the listed ones. During a refresh the listed fields
     * keep their stored values, and all other fields are overwritten from the copy built from the
     * driver.
     */
    private static final EnumSet<DataSourceInfo.Field> DATA_SOURCE_FIELDS_TO_REFRESH_FROM_DRIVER
            = CollectionUtils.enumSetExcluding(
            DataSourceInfo.Field.ENABLED,
            DataSourceInfo.Field.NAME,
            DataSourceInfo.Field.NUMBER,
            DataSourceInfo.Field.PIXEL_SEARCHABLE,
            DataSourceInfo.Field.RETENTION_LIMIT,
            DataSourceInfo.Field.LAST_MODIFIED,
            DataSourceInfo.Field.DS_LEGACY_ID,
            DataSourceInfo.Field.ASSOCIATION_SET,
            DataSourceInfo.Field.MD_ASSOCIATION_SET
    );

    /**
     * Receives every insert, update and removal made during a refresh or a driver change.
     */
    private DataStore dataStore;
    /**
     * Read only to check the product type before segments, clips and analytics files are repointed
     * during a driver change.
     */
    private ProductInformation productInfo;

    /**
     * Both collaborators are stored as given. The field-count check throws IllegalStateException
     * at construction, so a changed DataSourceInfo stops the helper from being built at all.
     */
    public DataSourceHelper(DataStore dataStore, ProductInformation productInfo) {
        this.dataStore = dataStore;
        this.productInfo = productInfo;

        // Fails when a field is added to DataSourceInfo, so that
        // DATA_SOURCE_FIELDS_TO_REFRESH_FROM_DRIVER gets reviewed for it
        Preconditions.checkState(
                DataSourceInfo.Field.values().length == 31,
                "Unknown field added to DataSource",
                DataSourceInfo.Field.values().length
        );
    }

    /**
     * Joins the device id and the lower-cased type with a colon; for example, camera id "cam1"
     * with a type printing as VIDEO gives "cam1:video". Locale.US keeps the lower-casing
     * independent of the JVM default locale. The same id is rebuilt in several methods to match
     * driver devices with stored records, so its format must stay identical everywhere.
     */
    private static String buildSerenityDataSourceId(String deviceId, DataSourceType type) {
        return String.format("%s:%s", deviceId, type.toString().toLowerCase(Locale.US));
    }

    /**
     * "RenderType" tells the client what frame of reference to use for PTZ.  If it has the
     * renderType for a camera wrong, then click-to-zoom might recentre the wrong spot in the
     * PTZ frames, etc.
     */
    private static String getRenderType(DeviceDriver device) {
        // The model number is read unchecked, so the driver must report one.
        String model = device.getDeviceInformation().getModelNumber();
        if (model.startsWith("IMM")) {
            // Takes the last two characters of the model and appends "0"; for example, a model
            // "IMM12X34" yields "OPTERA_340".
            return "OPTERA_" + model.substring(model.length() - 2) + "0";

        } else if (model.startsWith("EVO") && !model.startsWith("EVO-180")) {
            return "EVO";
        }

        return "STD";
    }

    /**
     * Makes three passes in order: online cameras with at least one video stream, then metadata
     * devices if recordMd is set, then enabled audio inputs if recordAudio is set. dataSourceIndex
     * restarts at 0 for each pass, so positional indexes count within one stream type only. For
     * example, two cameras and one audio input give video indexes 0 and 1 and audio index 0.
     * Skipped devices consume no index, and nothing is written to the DataStore here.
     */
    private static List<DataSourceInfo> buildDataSources(DeviceInfo parentDevice,
                                                         DeviceDriver driver,
                                                         boolean recordAudio,
                                                         boolean recordMd) {
        ArrayList<DataSourceInfo> list = new ArrayList<>();

        int dataSourceIndex = 0;
        for (CameraDevice cameraDevice : driver.getCameraDevices()) {
            if (!cameraDevice.isOnline()) {
                continue;
            }

            ImmutableList<? extends VideoDataSource> videoDataSources = cameraDevice.getVideoDataSources();
            if (videoDataSources.isEmpty()) {
                continue;
            }

            // PTZ is flagged when the camera has at least one capability that is also in
            // DriverManager.ptzCapabilities.
            boolean supportsPtz = !Sets.intersection(
                    DriverManager.ptzCapabilities,
                    cameraDevice.getCapabilities()
            ).isEmpty();

            String videoDataSourceId = buildSerenityDataSourceId(cameraDevice.getId(), DataSourceType.VIDEO);

            String friendlyName = cameraDevice.getFriendlyName();

            // Despite its name, builder holds the built DataSourceInfo itself, which the following
            // steps keep mutating before it is added to the list.
            DataSourceInfo builder = DataSourceInfo.builder()
                    .parent(parentDevice)
                    .id(videoDataSourceId)
                    .ddid(cameraDevice.getId())
                    .name(friendlyName)
                    .ptzEnabled(supportsPtz)
                    .renderType(getRenderType(driver))
                    .streamType(DataSourceTypeEnum.VIDEO)
                    .positionalIndex(dataSourceIndex++)
                    .build();

            // Linked cameras are only queried on an authenticated driver. A failure is logged, and
            // the data source is still built without the linked-PTZ info.
            if (driver.isAuthenticated() && cameraDevice.getCapabilities().contains(Capabilities.LINKED_PTZ)) {
                try {
                    builder.addLinkedPtzInfo(Lists.transform(cameraDevice.getPTZController().getLinkedCameras(), Host::new));
                } catch (Exception ex) {
                    LOG.warn("Failed to query for linked PTZ cameras for {}", parentDevice.getHost(), ex);
                }
            }

            if (cameraDevice instanceof MeldavikCameraDevice) {
                // Meldavik devices carry the NSM legacy id of the corresponding data source
                builder.setNsmLegacyId(((MeldavikCameraDevice) cameraDevice).getLegacyDataSourceId());
            }

            // generic devices need the streaming endpoint set explicitly
            if (driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.GENERIC
                    && !videoDataSources.isEmpty()) {
                // Uses the first streaming URI of the first video stream, so that stream must list
                // at least one URI or get(0) throws.
                builder.setEndpoint(videoDataSources.get(0).getStreamingUris().get(0).getUri());
            }

            // Each VideoDataSource becomes one data interface numbered by its position. For
            // example, a camera with three encoder streams yields interfaces 0, 1 and 2, and
            // refreshDataSources later matches them with stored interfaces by these numbers.
            for (int i = 0; i < videoDataSources.size(); ++i) {
                VideoEncoderConfiguration encoderConfiguration = videoDataSources.get(i).getVideoEncoderConfiguration();
                List<StreamingUri> streamingUris = videoDataSources.get(i).getStreamingUris();
                // grab the first unicast and multicast urls
                DataInterfaceInfo baseDi = buildBaseDataInterface(builder, i, streamingUris);

                // Overwrites the placeholder bitrate and codec from buildBaseDataInterface with
                // values from the stream's encoder configuration; the integer frame rate is
                // widened to double.
                builder.addDataInterfaces(baseDi
                        .setNumber(i)
                        .setFrameHeight(encoderConfiguration.getResolution().height)
                        .setFrameWidth(encoderConfiguration.getResolution().width)
                        .setFrameRate((double) encoderConfiguration.getFramerate())
                        .setBitRate(encoderConfiguration.getBitrate())
                        .setCodec(codecFromVideoFormat(encoderConfiguration.getFormat()))
                );
            }

            list.add(builder);
        }

        // Restarts the index so the first metadata data source gets positional index 0,
        // independent of how many video sources came before.
        dataSourceIndex = 0;
        // Unlike cameras, offline metadata devices are still built, with an OFFLINE state, and
        // still consume an index.
        if (recordMd) {
            for (MetadataDevice metadataDevice : driver.getMetadataDevices()) {
                String mdDataSourceId = buildSerenityDataSourceId(metadataDevice.getId(), DataSourceType.METADATA);
                // The same index goes into the generated name; for example, device name "Lobby"
                // and the second metadata device give "Lobby:Metadata:1".
                int positionalIndex = dataSourceIndex++;
                String friendlyName = String.format("%s:Metadata:%d",
                        driver.getDeviceInformation().getDeviceName(),
                        positionalIndex);
                DataSourceInfo dsInfo =
                        DataSourceInfo.builder()
                                .parent(parentDevice)
                                .id(mdDataSourceId)
                                .ddid(metadataDevice.getId())
                                .name(friendlyName)
                                .ptzEnabled(false)
                                .renderType("STD")
                                .streamType(DataSourceTypeEnum.METADATA)
                                .mimeType(metadataDevice.getType().toString())
                                .positionalIndex(positionalIndex)
                                .state(metadataDevice.isOnline() ?
                                        DeviceStateEnum.ONLINE :
                                        DeviceStateEnum.OFFLINE)
                                .build();
                ImmutableList<MetadataDataSource> metadataSources = metadataDevice.getDataSources();
                if (driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.GENERIC
                        && !metadataSources.isEmpty()) {
                    dsInfo.setEndpoint(metadataSources.get(0).getStreamingUris().get(0).getUri());
                }

                // index advances only for non-null entries, so interface numbers stay contiguous
                // even when the driver's list contains nulls.
                int index = 0;
                for (MetadataDataSource mds : metadataSources) {
                    if (mds != null) {
                        List<StreamingUri> streamingUris = mds.getStreamingUris();
                        dsInfo.addDataInterfaces(buildBaseDataInterface(dsInfo, index++, streamingUris)
                                .setCodec(StreamFormatEnum.METADATA));
                    }
                }

                list.add(dsInfo);
            }
        }

        // Restarts the index for the audio pass, as for metadata.
        dataSourceIndex = 0;
        if (recordAudio) {
            for (AudioInputDevice audioDevice : driver.getAudioInputDevices()) {
                if (!audioDevice.isEnabled()) {
                    continue;
                }

                ImmutableList<? extends AudioDataSource> audioDataSources = audioDevice.getDataSources();
                if (audioDataSources.isEmpty()) {
                    continue;
                }

                String audioDataSourceId = buildSerenityDataSourceId(audioDevice.getId(), DataSourceType.AUDIO);
                String friendlyName = audioDevice.getFriendlyName();

                DataSourceInfo builder =
                        DataSourceInfo.builder()
                                .parent(parentDevice)
                                .id(audioDataSourceId)
                                .ddid(audioDevice.getId())
                                .name(friendlyName)
                                .ptzEnabled(false)
                                .renderType("STD")
                                .streamType(DataSourceTypeEnum.AUDIO)
                                .positionalIndex(dataSourceIndex++)
                                .build();

                if (driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.GENERIC
                        && !audioDataSources.isEmpty()) {
                    builder.setEndpoint(audioDataSources.get(0).getStreamingUris().get(0).getUri());
                }

                if (audioDevice instanceof MeldavikAudioInputDevice) {
                    // Meldavik devices carry the NSM legacy id of the corresponding data source
                    builder.setNsmLegacyId(((MeldavikAudioInputDevice) audioDevice).getLegacyDataSourceId());
                }

                for (int i = 0; i < audioDataSources.size(); ++i) {
                    List<StreamingUri> streamingUris = audioDataSources.get(i).getStreamingUris();
                    // grab the first unicast and multicast urls
                    DataInterfaceInfo di = buildBaseDataInterface(builder, i, streamingUris)
                            .setCodec(StreamFormatEnum.G711)
                            .setBitRate(64000);
                    builder.addDataInterfaces(di);
                }

                list.add(builder);
            }
        }

        return list;
    }

    /**
     * Picks the first non-multicast URI as unicast and the first multicast URI as multicast;
     * either is null when the list has none. Bitrate 0 and the __INVALID codec are placeholders
     * that video and audio callers overwrite, while metadata interfaces keep bitrate 0.
     */
    private static DataInterfaceInfo buildBaseDataInterface(DataSourceInfo dsInfo, int index, List<StreamingUri> streamingUris) {
        URI ucastUri = streamingUris.stream().filter(s -> !s.isMulticast()).map(StreamingUri::getUri).findFirst().orElse(null);
        URI mcastUri = streamingUris.stream().filter(StreamingUri::isMulticast).map(StreamingUri::getUri).findFirst().orElse(null);

        DataInterfaceInfo di = DataInterfaceInfo.builder()
                .parent(dsInfo)
                .number(index)
                .bitRate(0)
                .codec(StreamFormatEnum.__INVALID)
                .multicastUri(mcastUri)
                .unicastUri(ucastUri)
                .build();

        return di;
    }

    private static StreamFormatEnum codecFromVideoFormat(VideoFormat format) {
        // H264 and any format not listed here map to H264.
        switch (format) {
            case H265:
                return StreamFormatEnum.H265;
            case MJPEG:
                return StreamFormatEnum.JPEG;
            case MPEG4:
                return StreamFormatEnum.MPEG4;
            case H264:
            default:
                return StreamFormatEnum.H264;
        }
    }

    /**
     * Returns (owner id, target id) pairs of data source ids. Cameras and audio inputs are paired
     * 1:1 by list position up to the shorter list; for example, three cameras and one audio input
     * pair only camera 0 with audio 0. Pairs are skipped by the same online, enabled and non-empty
     * tests buildDataSources uses, so every generated id matches one it produced.
     */
    private static List<Pair<String, String>> getDefaultAssociationsFor(DeviceDriver driver) {
        ArrayList<Pair<String, String>> list = new ArrayList<>();

        ImmutableList<? extends CameraDevice> cameraDevices = driver.getCameraDevices();
        ImmutableList<AudioInputDevice> audioInputDevices = driver.getAudioInputDevices();

        // pair up cameras and audio inputs 1:1 by index
        int max = Math.min(cameraDevices.size(), audioInputDevices.size());
        for (int i = 0; i < max; ++i) {
            CameraDevice cameraDevice = cameraDevices.get(i);
            if (!cameraDevice.isOnline()) {
                continue;
            }

            ImmutableList<? extends VideoDataSource> videoDataSources = cameraDevice.getVideoDataSources();
            if (videoDataSources.isEmpty()) {
                continue;
            }

            String parentId = cameraDevice.getId();
            String ownerId = buildSerenityDataSourceId(parentId, DataSourceType.VIDEO);

            AudioInputDevice audioDevice = audioInputDevices.get(i);
            if (!audioDevice.isEnabled()) {
                continue;
            }

            ImmutableList<? extends AudioDataSource> audioDataSources = audioDevice.getDataSources();
            if (audioDataSources.isEmpty()) {
                continue;
            }

            String targetId = buildSerenityDataSourceId(audioDevice.getId(), DataSourceType.AUDIO);

            list.add(Pair.of(ownerId, targetId));
        }

        ImmutableList<? extends MetadataDevice> metadataDevices = driver.getMetadataDevices();
        // Each metadata device associated with a VIDEO device yields one pair. If the associated
        // id is one of this driver's cameras, the owner is that camera's video data source id.
        // Otherwise the raw associated id is used as the owner, and refreshDefaultAssociations
        // then looks it up in the DataStore.
        metadataDevices.forEach(mdd -> {
            String targetId = buildSerenityDataSourceId(mdd.getId(), DataSourceType.METADATA);

            Optional<DeviceAssociation> assoc = mdd.getAssociatedDevice();
            if (assoc.isPresent()) {
                // Check if this is one of the driver's video cameras
                String associatedId = assoc.get().getAssociatedId();
                DeviceAssociation.Type assocType = assoc.get().getType();
                if (assocType == DeviceAssociation.Type.VIDEO) {
                    Optional<? extends CameraDevice> associatedCameraDevice = cameraDevices.stream()
                            .filter(c -> c.getId().equals(associatedId)).findFirst();
                    if (associatedCameraDevice.isPresent()) {
                        String ownerId = buildSerenityDataSourceId(associatedId, DataSourceType.VIDEO);
                        list.add(Pair.of(ownerId, targetId));

                    } else { // Device associated to this Metadata is not one of the driver's cameras
                        list.add(Pair.of(associatedId, targetId));
                    }
                } else {
                    LOG.warn("Metadata data sources can only be associated to video data sources");
                }
            }
        });


        return list;
    }

    /**
     * Steps run in order: build from the driver, collect the stored records, update or insert each
     * current data source, mark leftovers offline, then add associations. Associations come last
     * because they resolve ids through the map filled by the loop.
     */
    public void refreshDataSources(DeviceDriver driver, DeviceInfo device) {
        List<DataSourceInfo> currentDataSources = buildDataSources(device, driver, true, true);
        Map<String, DataSourceInfo> existingDataSources = getExistingDataSources(device, currentDataSources);
        Map<String, DataSourceInfo> dataSourcesById = new HashMap<>();

        for (DataSourceInfo dataSource : currentDataSources) {
            // Removing the match from the map, rather than reading it, leaves only stored data
            // sources the driver no longer reports, which are handled after the loop.
            Optional<DataSourceInfo> existingDs = Optional.ofNullable(existingDataSources.remove(dataSource.getId()));

            if (existingDs.isPresent()) {
                // only the fields coming from the driver are updated; use the merge
                // result rather than the `existingDs` object below.
                DataSourceInfo updatedDataSource = existingDs.get().merge(dataSource, DATA_SOURCE_FIELDS_TO_REFRESH_FROM_DRIVER);

                // Falls back to the driver-built name, or the id when that is empty, so a
                // refreshed data source never keeps an empty name.
                if (Strings.isNullOrEmpty(updatedDataSource.getName().orElse(null))) {
                    updatedDataSource.setName(dataSource.getName().orElse(dataSource.getId()));
                }

                // A data source is OFFLINE only when it belongs to an offline metadata device.
                // Every other current data source is ONLINE, because buildDataSources already
                // dropped offline cameras and disabled audio inputs.
                boolean offlineMetadata = driver.getMetadataDevices().stream()
                        .anyMatch(md -> !md.isOnline() && buildSerenityDataSourceId(md.getId(), DataSourceType.METADATA)
                                .equals(dataSource.getId()));
                updatedDataSource.setState(offlineMetadata ? DeviceStateEnum.OFFLINE : DeviceStateEnum.ONLINE);

                // Stored interfaces that have a storage assignment are left out of the map, so
                // they are never removed or merged here, and a driver interface with the same
                // number is added beside them. When two stored interfaces share a number,
                // handleDuplicateDataInterfaces keeps the first and deletes the second from the
                // DataStore while the map is being collected.
                Map<Integer, DataInterfaceInfo> existingInterfaces = updatedDataSource.getDataInterfaces()
                        .stream()
                        .filter(di -> !di.getStorageAssignment().isPresent())
                        .collect(Collectors.toMap(
                                DataInterfaceInfo::getNumber,
                                Function.identity(),
                                (one, two) -> handleDuplicateDataInterfaces(dataSource, one, two)
                        ));

                // Numbers built by buildDataSources are distinct positions, so this map needs no
                // merge function.
                Map<Integer, DataInterfaceInfo> newInterfaces = dataSource.getDataInterfaces()
                        .stream()
                        .collect(Collectors.toMap(DataInterfaceInfo::getNumber, Function.identity()));

                // Interfaces that are new to this data source are re-parented to the merged
                // record, attached, and inserted into the store.
                Sets.difference(newInterfaces.keySet(), existingInterfaces.keySet())
                        .forEach(num -> {
                            DataInterfaceInfo dataInterface = newInterfaces.get(num);
                            dataInterface.setParent(updatedDataSource);
                            updatedDataSource.addDataInterfaces(dataInterface);
                            dataStore.insert(dataInterface);
                        });

                // Stored interfaces the driver no longer reports are detached from the data source
                // only; no dataStore.remove call is made here.
                Sets.difference(existingInterfaces.keySet(), newInterfaces.keySet())
                        .forEach(num -> {
                            DataInterfaceInfo dataInterface = existingInterfaces.get(num);
                            updatedDataSource.removeDataInterfaces(dataInterface);
                        });

                Sets.intersection(newInterfaces.keySet(), existingInterfaces.keySet())
                        .forEach(num -> {
                            DataInterfaceInfo dataInterface = newInterfaces.get(num);
                            DataInterfaceInfo existingInterface = existingInterfaces.get(num);
                            // Copies every field except BITRATE onto the stored interface, so a
                            // bitrate already in the store is kept.
                            existingInterface.merge(dataInterface, EnumSet.complementOf(EnumSet.of(DataInterfaceInfo.Field.BITRATE)));
                        });

                LOG.info("Updating data source to {}", updatedDataSource);
                // Keeps the merged record under its id, so that refreshDefaultAssociations
                // resolves it without reading the store.
                dataSourcesById.put(dataSource.getId(), updatedDataSource);
            } else {
                LOG.info("Adding {}", dataSource);

                // The data source is inserted before its interfaces, and the instance returned by
                // insert is the one kept for association lookup.
                DataSourceInfo newDataSource = dataStore.insert(dataSource);
                dataSource.getDataInterfaces().forEach(dataStore::insert);
                dataSourcesById.put(dataSource.getId(), newDataSource);
            }
        }

        // Stored data sources the driver no longer reports are kept and only marked OFFLINE.
        existingDataSources.values()
                .forEach(ds -> ds.setState(DeviceStateEnum.OFFLINE));

        refreshDefaultAssociations(driver, dataSourcesById);
    }

    /**
     * Used as the merge function of Collectors.toMap. Its side effect, deleting the second
     * interface from the DataStore, happens while the existing-interface map is being built.
     */
    private DataInterfaceInfo handleDuplicateDataInterfaces(DataSourceInfo dataSource, DataInterfaceInfo one, DataInterfaceInfo two) {
        LOG.warn("Found duplicate DataInterface number {} on DataSource {}", one.getNumber(), dataSource.getId());
        dataStore.remove(two);
        return one;
    }

    /**
     * Starts from the device's own data sources keyed by id. Any current id not among them is then
     * searched across all stored data sources. A match whose parent device is deleted is
     * re-parented to this device and adopted. A match still owned by a live device is logged and
     * removed from the caller's currentDataSources, so that id is neither inserted nor updated for
     * this device.
     */
    private Map<String, DataSourceInfo> getExistingDataSources(DeviceInfo device,
                                                               List<DataSourceInfo> currentDataSources) {
        Map<String, DataSourceInfo> existingDataSources = device.getDataSources()
                .stream()
                .collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));

        Set<String> currentDataSourceIds = currentDataSources.stream().map(DataSourceInfo::getId).collect(Collectors.toSet());
        currentDataSourceIds.removeAll(existingDataSources.keySet());
        // The store is queried only when the driver reports ids the device does not already hold.
        if (!currentDataSourceIds.isEmpty()) {
            List<DataSourceInfo> existingDataSourcesOnOtherDevices = dataStore.readAll(
                    DataSourceInfo.class,
                    DataSourceInfo.Field.ID.isIn(currentDataSourceIds));

            for (DataSourceInfo dataSource : existingDataSourcesOnOtherDevices) {
                if (dataSource.getParent().isDeleted()) {
                    dataSource.setParent(device);
                    existingDataSources.put(dataSource.getId(), dataSource);
                } else {
                    LOG.error("Found DataSource {} on Device {} which is also on {}",
                            dataSource.getId(),
                            device.getId(),
                            dataSource.getParent().getId());
                    currentDataSources.removeIf(ds -> ds.getId().equals(dataSource.getId()));
                }
            }
        }
        return existingDataSources;
    }

    /**
     * Each pair's owner and target are resolved from the refreshed map first and from the store
     * otherwise. computeIfAbsent records nothing when the lookup yields null, so a missing id is
     * logged and skipped on each pair that names it.
     */
    private void refreshDefaultAssociations(DeviceDriver driver,
                                            Map<String, DataSourceInfo> dataSourcesById) {
        for (Pair<String, String> association : getDefaultAssociationsFor(driver)) {
            DataSourceInfo owner = dataSourcesById.computeIfAbsent(
                    association.getLeft(),
                    id -> dataStore.getById(DataSourceInfo.class, id).orElse(null));

            if (owner == null) {
                LOG.warn("While creating default associations, data source {} not present in database", association.getLeft());
                continue;
            }

            DataSourceInfo target = dataSourcesById.computeIfAbsent(
                    association.getRight(),
                    id -> dataStore.getById(DataSourceInfo.class, id).orElse(null));
            if (target == null) {
                LOG.warn("While creating default associations, data source {} not present in database", association.getRight());
                continue;
            }

            // A video-to-audio association is inserted only when the owner's audio association was
            // not set manually and the owner has no association to this target yet. Running the
            // refresh twice therefore adds no duplicates.
            if (owner.getStreamType() == DataSourceTypeEnum.VIDEO
                    && target.getStreamType() == DataSourceTypeEnum.AUDIO) {
                if (!owner.isAudioAssociationManuallySet()) {
                    DataSourceInfo audioTarget = target;
                    Optional<DataSourceAssociationInfo> associationInfo = owner.getAssociatedToVideo()
                            .stream()
                            .filter(a -> a.getTarget().getDataSourceId().equals(audioTarget.getDataSourceId()))
                            .findFirst();

                    if (!associationInfo.isPresent()) {
                        dataStore.insert(
                                DataSourceAssociationInfo.builder()
                                        .video(owner)
                                        .target(target)
                                        .build());
                    }
                }
            } else if (owner.getStreamType() == DataSourceTypeEnum.VIDEO
                    && target.getStreamType() == DataSourceTypeEnum.METADATA) {
                // Same rule for video-to-metadata, checked against the owner's manual metadata
                // flag. Existing associations are searched in the same getAssociatedToVideo list.
                if (!owner.isMetadataAssociationManuallySet()) {
                    DataSourceInfo metadataTarget = target;
                    Optional<DataSourceAssociationInfo> toMetadataAssociation = owner.getAssociatedToVideo()
                            .stream()
                            .filter(a -> a.getTarget().getDataSourceId().equals(metadataTarget.getDataSourceId()))
                            .findFirst();

                    if (!toMetadataAssociation.isPresent()) {
                        dataStore.insert(
                                DataSourceAssociationInfo.builder()
                                        .video(owner)
                                        .target(target)
                                        .build());
                    }
                }
            } else {
                // Any other pairing, including an external associated id that resolves to a
                // non-video data source, is only logged.
                LOG.warn("Cannot associate owner data source {} of type {} to target data source {} of type {}",
                        owner.getId(),
                        owner.getStreamType(),
                        target.getId(),
                        target.getStreamType());
            }
        }
    }

    /**
     * Reconciles the existing DataSourceInfo objects with those reported by the driver,
     * matching them by positional index and stream type.
     */
    public void handleDriverChangeForDataSources(DeviceInfo device, DeviceDriver driver) {
        // The grouping key is the pair (positional index, stream type), and get() is called on the
        // positional index, so every data source reaching the key function must have one. For
        // example, an old and a new video data source both at index 0 share a key, while video 0
        // and audio 0 do not. setPositionalIndexIfNeeded is called first, before keys are
        // computed.
        List<DataSourceInfo> currentDataSources = buildDataSources(device, driver, true, true);
        Collection<DataSourceInfo> existingDataSources = getExistingDataSources(device, currentDataSources).values();
        DriverChangeUtil.setPositionalIndexIfNeeded(existingDataSources, currentDataSources);
        Function<DataSourceInfo, Object> fn = ds -> Pair.of(ds.getPositionalIndex().get(), ds.getStreamType());
        DriverChangeUtil.handleDriverChangeGeneric(
                currentDataSources,
                existingDataSources,
                fn,
                this::handleDriverChangeForDataSources);
    }

    /**
     * Picks one survivor from the group: the first record whose id the driver currently reports,
     * otherwise the first record. The group must therefore not be empty, or get(0) throws. All
     * other records are removed from the passed list, which mutates the caller's list, and are
     * folded into the survivor.
     */
    private void handleDriverChangeForDataSources(List<DataSourceInfo> currentDataSources,
                                                  List<DataSourceInfo> dataSourcesWithSameIndexAndType) {
        // first check if we need to merge multiple DataSourceInfos into one
        Set<String> currentDataSourceIds = currentDataSources.stream().map(DataSourceInfo::getId).collect(Collectors.toSet());
        DataSourceInfo existingDataSourceThatIsAlsoCurrent = dataSourcesWithSameIndexAndType
                .stream()
                .filter(ds -> currentDataSourceIds.contains(ds.getId()))
                .findFirst()
                .orElse(dataSourcesWithSameIndexAndType.get(0));

        // copy from list for safe removal
        List<DataSourceInfo> dataSourcesToMerge = new ArrayList<>(dataSourcesWithSameIndexAndType);
        dataSourcesToMerge.remove(existingDataSourceThatIsAlsoCurrent);
        dataSourcesWithSameIndexAndType.removeAll(dataSourcesToMerge);

        // Tags and schedules accumulate from every merged record. Number, name, enabled and
        // retention limit are overwritten in turn, so with several merged records the last one's
        // values win, and number and name change only when present.
        dataSourcesToMerge.forEach(ds -> {
            existingDataSourceThatIsAlsoCurrent.addTags(ds.getTags());
            existingDataSourceThatIsAlsoCurrent.addSchedules(ds.getSchedules());
            ds.getNumber().ifPresent(existingDataSourceThatIsAlsoCurrent::setNumber);
            ds.getName().ifPresent(existingDataSourceThatIsAlsoCurrent::setName);
            existingDataSourceThatIsAlsoCurrent.setEnabled(ds.isEnabled());
            existingDataSourceThatIsAlsoCurrent.setRetentionLimit(ds.getRetentionLimit());
        });

        // referencing entities are not updated on a VxCORE install
        if (productInfo.getProductType() != ProductInformation.ProductType.VXCORE) {
            // update entities that point to other data sources
            dataStore.update(
                    SegmentInfo.class,
                    SegmentInfo.Field.DATA_SOURCE.isIn(dataSourcesToMerge),
                    SegmentInfo.Field.DATA_SOURCE.set(existingDataSourceThatIsAlsoCurrent));
            dataStore.update(
                    ClipInfo.class,
                    ClipInfo.Field.DATA_SOURCE.isIn(dataSourcesToMerge),
                    ClipInfo.Field.DATA_SOURCE.set(existingDataSourceThatIsAlsoCurrent));
            dataStore.update(
                    AnalyticsFileInfo.class,
                    AnalyticsFileInfo.Field.DATA_SOURCE.isIn(dataSourcesToMerge),
                    AnalyticsFileInfo.Field.DATA_SOURCE.set(existingDataSourceThatIsAlsoCurrent));
        }
        // Deletes each merged record after its contents and references have moved to the survivor.
        dataSourcesToMerge.forEach(dataStore::remove);
    }
}
