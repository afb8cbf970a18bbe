/*
 * Turns what a device driver reports into stored data source records for a device, and keeps them
 * in step as the driver's view changes. buildDataSources makes video, metadata and audio
 * DataSourceInfo objects with their data interfaces. refreshDataSources matches these by id
 * against the device's stored sources, merges driver fields, adds or removes data interfaces
 * through the DataStore, marks vanished sources offline and then applies default video-to-audio
 * and video-to-metadata associations. handleDriverChangeForDataSources instead matches by
 * positional index and stream type and folds duplicates into one kept record. Both public entry
 * points first call getExistingDataSources, which can move sources off deleted devices and drop
 * discovered sources that another live device owns.
 */
package com.meldavik.vms.server.common.drivers;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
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
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.serenity.types.DataSourceCapabilityEnum;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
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
import java.util.EnumMap;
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
 * Instances carry the DataStore and ProductInformation used by the refresh and driver-change
 * paths; the static helpers that build and associate data sources need neither.
 */
public class DataSourceHelper {
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceHelper.class);

    /**
     * Fields copied from the driver-built data source onto the stored one during refresh: every
     * field except those listed, so the listed values are kept from the stored record across
     * refreshes.
     */
    private static final EnumSet<DataSourceInfo.Field> DATA_SOURCE_FIELDS_TO_REFRESH_FROM_DRIVER =
            CollectionUtils.enumSetExcluding(
                    DataSourceInfo.Field.ENABLED,
                    DataSourceInfo.Field.NAME,
                    DataSourceInfo.Field.NUMBER,
                    DataSourceInfo.Field.PIXEL_SEARCHABLE,
                    DataSourceInfo.Field.RETENTION_LIMIT,
                    DataSourceInfo.Field.PRUNING_THRESHOLD,
                    DataSourceInfo.Field.LAST_MODIFIED,
                    DataSourceInfo.Field.DS_LEGACY_ID,
                    DataSourceInfo.Field.ASSOCIATION_SET,
                    DataSourceInfo.Field.PRIOR_FIELD_VALUES,
                    DataSourceInfo.Field.MD_ASSOCIATION_SET);

    /**
     * Only the four velocity capabilities have a data source counterpart; any other driver
     * capability maps to null and is filtered out in buildDataSources.
     */
    private static final EnumMap<Capabilities, DataSourceCapabilityEnum> capabilityMap;
    static {
        capabilityMap = new EnumMap<>(Capabilities.class);
        capabilityMap.put(Capabilities.SET_FOCUS_VELOCITY, DataSourceCapabilityEnum.FOCUS);
        capabilityMap.put(Capabilities.SET_PAN_TILT_VELOCITY, DataSourceCapabilityEnum.PAN_TILT);
        capabilityMap.put(Capabilities.SET_IRIS_VELOCITY, DataSourceCapabilityEnum.IRIS);
        capabilityMap.put(Capabilities.SET_ZOOM_VELOCITY, DataSourceCapabilityEnum.ZOOM);
    }

    private DataStore dataStore;
    private ProductInformation productInfo;

    public DataSourceHelper(DataStore dataStore, ProductInformation productInfo) {
        this.dataStore = dataStore;
        this.productInfo = productInfo;
        // We need to make updates here whenever DataSourceInfo.Field is modified
        Preconditions.checkState(DataSourceInfo.Field.values().length == 33,
                "Unknown field added to DataSource", DataSourceInfo.Field.values().length);
    }

    /**
     * For a device id "cam1" and a type whose toString is "VIDEO" this gives "cam1:video";
     * Locale.US keeps the lowercasing the same whatever the default locale, for example under
     * Turkish casing rules.
     */
    private static String buildSerenityDataSourceId(String deviceId, DataSourceType type) {
        return String.format("%s:%s", deviceId, type.toString().toLowerCase(Locale.US));
    }

    /**
     * Makes three passes: cameras, then metadata devices when recordMd is set, then audio devices
     * when recordAudio is set. Each pass counts its own positional index from 0. The returned list
     * is a mutable ArrayList, which getExistingDataSources relies on when it removes entries.
     */
    private static List<DataSourceInfo> buildDataSources(DeviceInfo parentDevice, DeviceDriver driver,
            boolean recordAudio, boolean recordMd) {
        final List<DataSourceInfo> list = new ArrayList<>();
        int dataSourceIndex = 0;

        for (CameraDevice cameraDevice : driver.getCameraDevices()) {
            // The index is taken before the skip test, so skipped cameras still use up a slot:
            // cameras [A offline, B online] give B the index 1.
            int positionalIndex = dataSourceIndex++;

            // Offline cameras and cameras without video streams produce no data source, matching
            // the eligibility test in getDefaultAssociationsFor.
            if (!cameraDevice.isOnline() ||  cameraDevice.getVideoDataSources().isEmpty()) {
                continue;
            }

            // A camera that reports no render type is recorded as STD.
            String renderType = cameraDevice.
                    getRenderType().orElse(RenderTypeEnum.STD.name());
            LOG.debug("Render type for device at [{}] with positionalIndex {} is {}", driver.getHost(),
                    positionalIndex, renderType);

            String videoDataSourceId = buildSerenityDataSourceId(cameraDevice.getId(), DataSourceType.VIDEO);

            // The built DataSourceInfo is then mutated in place with capabilities, linked PTZ
            // hosts, an endpoint and interfaces.
            DataSourceInfo builder =
                    DataSourceInfo.builder()
                    .parent(parentDevice)
                    .id(videoDataSourceId)
                    .ddid(cameraDevice.getId())
                    .name(cameraDevice.getFriendlyName())
                    .renderType(renderType)
                    .streamType(DataSourceTypeEnum.VIDEO)
                    .nsmLegacyId(cameraDevice.getMeldavikLegacyId().orElse(null))
                    .positionalIndex(positionalIndex)
                    .build();

            cameraDevice.getCapabilities().stream()
                    .map(capabilityMap::get)
                    .filter(Predicates.notNull())
                    .forEach(builder::addCapabilities);

            // Linked cameras are only queried from an authenticated driver for cameras advertising
            // LINKED_PTZ; any exception is logged and the data source is still built without
            // linked PTZ information.
            if (driver.isAuthenticated() && cameraDevice.getCapabilities().contains(Capabilities.LINKED_PTZ)) {
                try {
                    builder.addLinkedPtzInfo(Lists.transform(cameraDevice.getPTZController()
                            .getLinkedCameras(),
                            (String linkedCamera) -> new Host(linkedCamera)));
                } catch ( Exception ex ) {
                    LOG.warn("Failed to query for linked PTZ cameras for {}",
                            parentDevice.getHost(), ex);
                }
            }

            // Generic devices use the first stream's URI as the endpoint
            ImmutableList<? extends VideoDataSource> videoDataSources =
                    cameraDevice.getVideoDataSources();

            // The endpoint comes from the first URI of the first stream, so that stream must list
            // at least one URI.
            if (driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.GENERIC
                    && !videoDataSources.isEmpty()) {
                builder.setEndpoint(videoDataSources.get(0).getStreamingUris().get(0).getUri());
            }

            // One interface per video stream, numbered by its position in the driver's list; a
            // negative bitrate is clamped, e.g. -1 becomes 0, which refreshDataSources later
            // treats as unknown.
            for (int i = 0; i < videoDataSources.size(); i++) {
                VideoEncoderConfiguration encoderConfiguration =
                        videoDataSources.get(i).getVideoEncoderConfiguration();

                List<StreamingUri> streamingUris = videoDataSources.get(i).getStreamingUris();
                DataInterfaceInfo baseDi = buildBaseDataInterface(builder, i, streamingUris);

                builder.addDataInterfaces(baseDi.setNumber(i)
                        .setFrameHeight(encoderConfiguration.getResolution().height)
                        .setFrameWidth(encoderConfiguration.getResolution().width)
                        .setFrameRate((double) encoderConfiguration.getFramerate())
                        .setBitRate(Math.max(encoderConfiguration.getBitrate(), 0))
                        .setCodec(codecFromVideoFormat(encoderConfiguration.getFormat()))
                );
            }

            list.add(builder);
        }

        // Metadata devices are kept even when offline, recorded with OFFLINE state, unlike cameras
        // which are skipped.
        if (recordMd) {
            dataSourceIndex = 0;
            for (MetadataDevice metadataDevice : driver.getMetadataDevices()) {
                String mdDataSourceId = buildSerenityDataSourceId(metadataDevice.getId(), DataSourceType.METADATA);
                // Numbering restarts at 0 for metadata, so a metadata source and a video source
                // can share an index; the stream type tells them apart.
                int positionalIndex = dataSourceIndex++;
                DataSourceInfo dsInfo = DataSourceInfo.builder()
                        .parent(parentDevice)
                        .id(mdDataSourceId)
                        .ddid(metadataDevice.getId())
                        .name(metadataDevice.getFriendlyName())
                        .renderType(RenderTypeEnum.STD.name())
                        .streamType(DataSourceTypeEnum.METADATA)
                        .mimeType(metadataDevice.getType().toString())
                        .positionalIndex(positionalIndex)
                        .state(metadataDevice.isOnline()
                            ? DeviceStateEnum.ONLINE
                            : DeviceStateEnum.OFFLINE)
                        .build();
                // Generic devices use the first stream's URI as the endpoint
                ImmutableList<MetadataDataSource> metadataSources =
                        metadataDevice.getDataSources();

                if (driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.GENERIC
                        && !metadataSources.isEmpty()) {
                    // As for cameras, the first metadata stream must list at least one URI for
                    // generic devices.
                    dsInfo.setEndpoint(metadataSources.get(0).getStreamingUris().get(0).getUri());
                }

                // Numbered consecutively, skipping null data sources
                int index = 0;

                // Null sources use no number, so sources [a, null, b] produce interfaces 0 and 1.
                for (MetadataDataSource mds : metadataSources) {
                    if (mds == null) {
                        continue;
                    }

                    List<StreamingUri> streamingUris = mds.getStreamingUris();
                    dsInfo.addDataInterfaces(
                        buildBaseDataInterface(dsInfo, index++, streamingUris)
                            .setCodec(StreamFormatEnum.METADATA)
                    );
                }
                list.add(dsInfo);
            }
        }

        // Reset before the audio pass so audio indexes also start at 0.
        dataSourceIndex = 0;
        if (recordAudio) {
            for (AudioInputDevice audioDevice : driver.getAudioInputDevices()) {
                int positionalIndex = dataSourceIndex++;
                // Disabled or sourceless audio devices still use up an index, as skipped cameras
                // do.
                if (!audioDevice.isEnabled() || audioDevice.getDataSources().isEmpty()) {
                    continue;
                }

                ImmutableList<? extends AudioDataSource> audioDataSources =
                        audioDevice.getDataSources();

                String audioDataSourceId = buildSerenityDataSourceId(audioDevice.getId(), DataSourceType.AUDIO);

                DataSourceInfo builder =
                        DataSourceInfo.builder()
                        .parent(parentDevice)
                        .id(audioDataSourceId)
                        .ddid(audioDevice.getId())
                        .name(audioDevice.getFriendlyName())
                        .renderType(RenderTypeEnum.STD.name())
                        .streamType(DataSourceTypeEnum.AUDIO)
                        .nsmLegacyId(audioDevice.getMeldavikLegacyId().orElse(null))
                        .positionalIndex(positionalIndex)
                        .build();

                // Generic devices use the first stream's URI as the endpoint
                if (driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.GENERIC
                        && !audioDataSources.isEmpty()) {
                    builder.setEndpoint(audioDataSources.get(0).getStreamingUris().get(0).getUri());
                }

                // Audio interfaces are always recorded as G711 at 64000 bit/s, whatever the
                // driver's stream reports.
                for (int i = 0; i < audioDataSources.size(); i++) {
                    List<StreamingUri> streamingUris = audioDataSources.get(i).getStreamingUris();
                    DataInterfaceInfo di =
                            buildBaseDataInterface(builder, i, streamingUris)
                            .setCodec(StreamFormatEnum.G711)
                            .setBitRate(64 * 1000);
                    builder.addDataInterfaces(di);
                }

                list.add(builder);
            }
        }

        // Holds video sources first, then metadata, then audio, in driver order within each group.
        return list;
    }

    /**
     * Picks the first unicast and first multicast URI; either is null when no such stream exists.
     * Bitrate 0 and codec __INVALID are defaults that callers overwrite for video and audio, and
     * metadata callers replace the codec.
     */
    private static DataInterfaceInfo buildBaseDataInterface(DataSourceInfo dsInfo, int index,
            List<StreamingUri> streamingUris) {
        // Takes the first unicast and the first multicast URI, if any
        URI ucastUri = streamingUris.stream()
                .filter(
                        s -> !s.isMulticast()
                        ).map(StreamingUri::getUri)
                .findFirst()
                .orElse(null);
        URI mcastUri = streamingUris.stream()
                .filter(
                        StreamingUri::isMulticast
                        ).map(StreamingUri::getUri)
                .findFirst()
                .orElse(null);
        DataInterfaceInfo di =
                DataInterfaceInfo.builder()
                .parent(dsInfo)
                .number(index)
                .bitRate(0)
                .codec(StreamFormatEnum.__INVALID)
                .multicastUri(mcastUri)
                .unicastUri(ucastUri)
                .build();

        return di;
    }

    /**
     * Every format not listed, H264 included, maps to H264; a null format makes the switch throw
     * NullPointerException.
     */
    private static StreamFormatEnum codecFromVideoFormat(VideoFormat format) {
        switch (format) {
            case MPEG4:
                return StreamFormatEnum.MPEG4;
            case MJPEG:
                return StreamFormatEnum.JPEG;
            case H265:
                return StreamFormatEnum.H265;
            default:
                return StreamFormatEnum.H264;
        }
    }

    /**
     * Gets the default associations for the data sources in a device.
     * Audio devices are associated to cameras sharing their id prefix, or else to
     * the camera in the same slot. Metadata devices are associated to the video
     * device they report as associated.
     */
    private static List<Pair<String, String>> getDefaultAssociationsFor(DeviceDriver driver) {
        List<Pair<String, String>> list = new ArrayList<>();
        ImmutableList<? extends CameraDevice> cameraDevices = driver.getCameraDevices();
        ImmutableList<AudioInputDevice> audioInputDevices = driver.getAudioInputDevices();
        // Set on the first prefix match; once set, the slot fallback below is skipped for every
        // camera, including cameras with no matching audio device.
        boolean audioAssociationsHandled = false;

        // Uses the same online and has-streams test as buildDataSources, so owner ids refer to
        // data sources that were actually built. One audio device may match several cameras and be
        // paired with each.
        for (int i = 0; i < cameraDevices.size(); i++) {
            CameraDevice cameraDevice = cameraDevices.get(i);
            if (cameraDevice.isOnline() && !cameraDevice.getVideoDataSources().isEmpty()) {
                // Attempt to find associated data sources by ID
                for (AudioInputDevice audioInputDevice : audioInputDevices) {
                    if (audioInputDevice.isEnabled()
                            && !audioInputDevice.getDataSources().isEmpty()
                            && isSameUUIDPrefix(cameraDevice.getId(), audioInputDevice.getId())) {
                        final String parentId = cameraDevice.getId();
                        String ownerId = buildSerenityDataSourceId(parentId, DataSourceType.VIDEO);
                        String targetId = buildSerenityDataSourceId(audioInputDevice.getId(), DataSourceType.AUDIO);
                        list.add(Pair.of(ownerId, targetId));
                        audioAssociationsHandled = true;
                    }
                }
            }
        }

        // If we couldn't find associated audio devices by ID
        if (!audioAssociationsHandled) {
            // Note the index is the same for both video and audio data sources
            int max = Math.min(cameraDevices.size(), audioInputDevices.size());
            // Pairs by list position up to the shorter list: three cameras and two audio devices
            // check slots 0 and 1 only.
            for (int i = 0; i < max; i++) {
                CameraDevice cameraDevice = cameraDevices.get(i);
                if (!cameraDevice.isOnline() || cameraDevice.getVideoDataSources().isEmpty()) {
                    continue;
                }

                AudioInputDevice audioDevice = audioInputDevices.get(i);
                if (audioDevice.isEnabled() && !audioDevice.getDataSources().isEmpty()) {
                    final String parentId = cameraDevice.getId();
                    String ownerId = buildSerenityDataSourceId(parentId, DataSourceType.VIDEO);
                    String targetId = buildSerenityDataSourceId(audioDevice.getId(), DataSourceType.AUDIO);
                    list.add(Pair.of(ownerId, targetId));
                }
            }
        }


        // Metadata devices without an association give no pair; associations to anything but video
        // are logged and skipped.
        driver.getMetadataDevices().forEach((mdd) -> {
            String targetId = buildSerenityDataSourceId(mdd.getId(), DataSourceType.METADATA);
            Optional<DeviceAssociation> assoc = mdd.getAssociatedDevice();
            if (!assoc.isPresent()) {
                return;
            }
            String associatedId = assoc.get().getAssociatedId();
            DeviceAssociation.Type assocType = assoc.get().getType();
            if (assocType != DeviceAssociation.Type.VIDEO) {
                LOG.warn("Metadata data sources can only be associated to video data sources");
                return;
            }

            // Attempt to find associated data sources by ID
            Optional<? extends CameraDevice> associatedCameraDevice = cameraDevices.stream()
                    .filter(c -> c.getId().equals(associatedId))
                    .findFirst();

            // A match inside this driver gets the ":video" suffix; otherwise the associated id is
            // passed on unchanged and refreshDefaultAssociations looks it up as a data source id
            // in the store.
            if (associatedCameraDevice.isPresent()) {
                // Found associated data source
                String ownerId = buildSerenityDataSourceId(associatedId, DataSourceType.VIDEO);
                list.add(Pair.of(ownerId, targetId));
            }  else {
                // Not a camera of this driver; use the associated id as-is
                list.add(Pair.of(associatedId, targetId));
            }

            // TODO: Should we consider the case that the associated device is
            // not found like in audio?
        });

        return list;
    }

    /**
     * Strips every ":video" from the camera id and tests the audio id for that prefix; "cam1"
     * matches "cam1-mic" and also "cam10", since only the start is compared.
     */
    private static boolean isSameUUIDPrefix(String video, String audio) {
        return audio.startsWith(video.replaceAll(":video", ""));
    }

    /**
     * Steps run in order: build the discovered sources, load the stored ones (which may shrink the
     * discovered list), merge or insert each discovered source, mark the leftovers offline, then
     * apply default associations. dataSourcesById gathers the merged or inserted records so
     * association lookups use these objects before going to the store.
     */
    public void refreshDataSources(DeviceDriver driver, DeviceInfo device) {
        List<DataSourceInfo> currentDataSources = buildDataSources(device, driver, true, true);
        Map<String, DataSourceInfo> existingDataSources = getExistingDataSources(device, currentDataSources);
        Map<String, DataSourceInfo> dataSourcesById = new HashMap<>();

        // Process the discovered data sources
        for (DataSourceInfo dataSource : currentDataSources) {
            // Removing the match from the map means that, after the loop, only stored sources the
            // driver no longer reports remain in it.
            Optional<DataSourceInfo> existingDs =
                    Optional.ofNullable(existingDataSources.remove(dataSource.getId()));

            // Merge and update data source if known
            if (existingDs.isPresent()) {
                // Copies the driver-owned fields from the freshly built source onto the stored
                // record, keeping the excluded ones such as name and number.
                DataSourceInfo updatedDataSource = existingDs.get()
                        .merge(dataSource, DATA_SOURCE_FIELDS_TO_REFRESH_FROM_DRIVER);

                // An absent or empty stored name is filled from the driver name, or from the id
                // when the driver gives none.
                if (Strings.isNullOrEmpty(updatedDataSource.getName().orElse(null))) {
                    updatedDataSource.setName(dataSource.getName().orElse(dataSource.getId()));
                }

                // Any matched source is set ONLINE, even a metadata source built with OFFLINE
                // state.
                updatedDataSource.setState(DeviceStateEnum.ONLINE);

                // Construct a map of unassigned data interfaces, the ones that are assigned to storage
                // were added during storage assignment and are not discovered by us.
                Map<Integer, DataInterfaceInfo> existingInterfaces = updatedDataSource
                        .getDataInterfaces()
                        .stream()
                        .filter(di -> !di.getStorageAssignment().isPresent())
                        .collect(Collectors.toMap(
                                DataInterfaceInfo::getNumber,
                                Function.identity(),
                                (one, two) -> handleDuplicateDataInterfaces(dataSource, one, two)));

                // Interface numbers are unique within each built source, which this collector
                // needs, since it has no merge function and a repeated key would throw
                // IllegalStateException.
                Map<Integer, DataInterfaceInfo> newInterfaces = dataSource.getDataInterfaces()
                        .stream()
                        .collect(Collectors.toMap(DataInterfaceInfo::getNumber, Function.identity()));

                // Numbers only the driver reports become new interfaces: reparented to the stored
                // source, attached and inserted.
                Sets.difference(newInterfaces.keySet(), existingInterfaces.keySet())
                        .forEach(num -> {
                            DataInterfaceInfo dataInterface = newInterfaces.get(num);
                            dataInterface.setParent(updatedDataSource);
                            updatedDataSource.addDataInterfaces(dataInterface);
                            dataStore.insert(dataInterface);
                        });


                // Numbers the driver no longer reports are detached and removed; storage-assigned
                // interfaces were filtered out above, so they are never removed here.
                Sets.difference(existingInterfaces.keySet(), newInterfaces.keySet())
                        .forEach(num -> {
                            DataInterfaceInfo dataInterface = existingInterfaces.get(num);
                            updatedDataSource.removeDataInterfaces(dataInterface);
                            dataStore.remove(dataInterface);
                        });

                // For numbers on both sides, all fields but bitrate are merged when the new
                // interface has a URI. Bitrate is only adopted when the stored one is unknown:
                // stored 0 and new 2000000 gives 2000000, while stored 1500000 is kept.
                Sets.intersection(newInterfaces.keySet(), existingInterfaces.keySet())
                        .forEach(num -> {
                            DataInterfaceInfo dataInterface = newInterfaces.get(num);
                            DataInterfaceInfo existingInterface = existingInterfaces.get(num);

                            if (dataInterface.getUnicastUri().isPresent()
                                    || dataInterface.getMulticastUri().isPresent()) {
                                existingInterface.merge(dataInterface,
                                        EnumSet.complementOf(EnumSet.of(DataInterfaceInfo.Field.BITRATE)));

                                if (existingInterface.getBitRate() <= 0
                                        && dataInterface.getBitRate() > 0) {
                                    existingInterface.setBitRate(dataInterface.getBitRate());
                                }
                            } else {
                                // Interfaces without URIs are skipped; simulated devices don't warn
                                if (!device.getModel().startsWith("Faker")) {
                                    // Interfaces without any URI leave the stored interface
                                    // unchanged.
                                    LOG.warn("Ignoring bogus DataInterface on {} with no URIs", dataSource.getId());
                                }
                            }
                        });

                LOG.debug("Updating data source to {}", updatedDataSource);
                // Keyed by the discovered id, which equals the stored id since the match was made
                // on it.
                dataSourcesById.put(dataSource.getId(), updatedDataSource);

            } else {
                // Or add and record new data source
                LOG.debug("Adding {}", dataSource);
                // The record returned by insert is the one kept for association lookups; its
                // interfaces are inserted separately afterwards.
                DataSourceInfo newDataSource = dataStore.insert(dataSource);
                dataSource.getDataInterfaces().forEach(dataStore::insert);
                dataSourcesById.put(dataSource.getId(), newDataSource);
            }
        }

        // Mark missing data sources as offline
        existingDataSources.values().forEach(ds -> {
            // Only stored sources that were not rediscovered are left in the map here; their state
            // is changed on the objects.
            ds.setState(DeviceStateEnum.OFFLINE);
        });

        // Runs after every new source is inserted, so association lookups by id can find it.
        refreshDefaultAssociations(driver, dataSourcesById);
    }

    /**
     * Used as the toMap merge function: the first interface met for a number is kept and each
     * later one is removed from the store, so three interfaces numbered 2 keep the first and
     * remove two.
     */
    private DataInterfaceInfo handleDuplicateDataInterfaces(DataSourceInfo dataSource, DataInterfaceInfo one, DataInterfaceInfo two) {
        LOG.warn("Found duplicate DataInterface number {} on DataSource {}", one.getNumber(), dataSource.getId());

        // Keep the first interface and delete the duplicate
        dataStore.remove(two);

        return one;
    }

    /**
     * Builds the id map of the device's stored sources, then looks in the store for discovered ids
     * not on this device. A source whose owning device was deleted is moved here and joins the
     * map. A source still on another device is dropped from currentDataSources, so callers see a
     * shortened list.
     */
    private Map<String, DataSourceInfo> getExistingDataSources(
            DeviceInfo device, List<DataSourceInfo> currentDataSources) {
        // Construct a map of each DataSource recorded in the database by id
        Map<String, DataSourceInfo> existingDataSources = device
                .getDataSources()
                .stream()
                .collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));

        Set<String> currentDataSourceIds = currentDataSources.stream()
                .map(DataSourceInfo::getId)
                .collect(Collectors.toSet());

        // Leaves only the discovered ids that are not already among this device's sources.
        currentDataSourceIds.removeAll(existingDataSources.keySet());

        if (!currentDataSourceIds.isEmpty()) {
            // Find all our discovered data sources that exist on other devices
            List<DataSourceInfo> existingDataSourcesOnOtherDevices = dataStore.readAll(
                    DataSourceInfo.class, DataSourceInfo.Field.ID.isIn(currentDataSourceIds));

            for (DataSourceInfo dataSource : existingDataSourcesOnOtherDevices) {
                if (dataSource.getParent().isDeleted()) {
                    // The owning device was deleted, so move the data source onto this device
                    dataSource.setParent(device);
                    existingDataSources.put(dataSource.getId(), dataSource);
                } else {
                    // After the removeIf below, the caller neither inserts nor merges this source
                    // for this device.
                    LOG.error("Found DataSource {} on Device {} which is also on {}", dataSource.getId(), device.getId(),
                            dataSource.getParent().getId());
                    // The data source belongs to another live device, so leave it out of this one
                    currentDataSources.removeIf(ds -> ds.getId().equals(dataSource.getId()));
                }
            }
        }

        return existingDataSources;
    }

    /**
     * Resolves each default pair to stored sources and adds missing associations. computeIfAbsent
     * caches store lookups in the map, but a null from the lookup leaves no entry, so an id
     * missing from the store is queried again on each use.
     */
    private void refreshDefaultAssociations(DeviceDriver driver,
            Map<String, DataSourceInfo> dataSourcesById) {
        for (Pair<String, String> association : getDefaultAssociationsFor(driver)) {
            DataSourceInfo owner = dataSourcesById.computeIfAbsent(association.getLeft(),
                    (id) -> dataStore.getById(DataSourceInfo.class, id)
                            .orElse(null));

            if (owner == null) {
                LOG.warn("While creating default associations,"
                        + " data source {} not present in database", association.getLeft());
                continue;
            }

            DataSourceInfo target = dataSourcesById.computeIfAbsent(association.getRight(),
                    (id) -> dataStore.getById(DataSourceInfo.class, id)
                            .orElse(null));

            if (target == null) {
                LOG.warn("While creating default associations,"
                        + " data source {} not present in database", association.getRight());
                continue;
            }

            // Only video-to-audio and video-to-metadata pairs are handled; every other combination
            // is logged.
            if (owner.getStreamType() == DataSourceTypeEnum.VIDEO
                    && target.getStreamType() == DataSourceTypeEnum.AUDIO) {
                // A manually set audio association blocks any default audio change for this video
                // source.
                if (!owner.isAudioAssociationManuallySet()) {
                    DataSourceInfo audioTarget = target;
                    Optional<DataSourceAssociationInfo> associationInfo = owner.getAssociatedToVideo()
                        .stream()
                        .filter(a -> a.getTarget().getDataSourceId().equals(audioTarget.getDataSourceId()))
                        .findFirst();

                    // Finds the first existing association from this video to a different audio
                    // source, to be replaced if a new one is inserted.
                    Optional<DataSourceAssociationInfo> previousAudioAssociation = owner.getAssociatedToVideo()
                        .stream()
                        .filter(
                            a -> a.getTarget().getStreamType().equals(DataSourceTypeEnum.AUDIO)
                                && !a.getTarget().getDataSourceId().equals(audioTarget.getDataSourceId()))
                        .findFirst();

                    // The new association is inserted first, then the first other audio
                    // association is removed, so only that one is replaced.
                    if (!associationInfo.isPresent()) {
                        dataStore.insert(
                            DataSourceAssociationInfo.builder()
                                .video(owner)
                                .target(target)
                                .build()
                        );

                        // Remove the current audio association if it's different
                        if (previousAudioAssociation.isPresent()) {
                            LOG.debug("Removing old audio data source association {}", previousAudioAssociation);
                            dataStore.remove(previousAudioAssociation.get());
                        }
                    }
                }
            } else if (owner.getStreamType() == DataSourceTypeEnum.VIDEO
                    && target.getStreamType() == DataSourceTypeEnum.METADATA) {
                // Metadata associations are only added; existing ones to other metadata sources
                // are left in place.
                if (!owner.isMetadataAssociationManuallySet()) {
                    DataSourceInfo metadataTarget = target;
                    Optional<DataSourceAssociationInfo> toMetadataAssociation = owner.getAssociatedToVideo()
                        .stream()
                        .filter(a -> a.getTarget().getDataSourceId().equals(metadataTarget.getDataSourceId()))
                        .findFirst();
                    if (!toMetadataAssociation.isPresent()) {
                        dataStore.insert(DataSourceAssociationInfo.builder()
                            .video(owner)
                            .target(target)
                            .build()
                        );
                    }
                }
            } else {
                // Reached for a raw associated id from getDefaultAssociationsFor that resolves to
                // a non-video source, among other cases.
                LOG.warn("Cannot associate owner data source {} of type {} to"
                        + " target data source {} of type {}",
                        owner.getId(), owner.getStreamType(),
                        target.getId(), target.getStreamType());
            }
        }
    }

    /**
     * Merges the existing data sources of a device into the ones discovered by a new driver.
     * Data sources are matched by positional index, indicating that the data source is in the same "slot" as before,
     * and by stream type.
     *
     * @param device Device that the driver is changing for.
     * @param driver Driver used to discover new data sources.
     */
    public void handleDriverChangeForDataSources(DeviceInfo device, DeviceDriver driver) {
        // Built with audio and metadata included; getExistingDataSources may remove discovered ids
        // owned by another live device.
        List<DataSourceInfo> currentDataSources = buildDataSources(device, driver, true, true);

        Collection<DataSourceInfo> existingDataSources = getExistingDataSources(device, currentDataSources).values();

        // The key function below calls get() on the positional index, so every data source passed
        // on must carry one by then.
        DriverChangeUtil.setPositionalIndexIfNeeded(existingDataSources, currentDataSources);

        // Groups by slot and type together: a video and an audio source both at index 0 get
        // different keys.
        Function<DataSourceInfo, Object> fn =
                ds -> Pair.of(ds.getPositionalIndex().get(), ds.getStreamType());

        DriverChangeUtil.handleDriverChangeGeneric(currentDataSources, existingDataSources, fn,
                this::handleDriverChangeForDataSources);
    }

    /**
     * Needs a non-empty list, as get(0) is the fallback. Keeps the first source whose id is in the
     * current discovery, or else the first in the list: for [old-id, new-id] with new-id
     * discovered, new-id is kept and old-id merged into it.
     */
    private void handleDriverChangeForDataSources(List<DataSourceInfo> currentDataSources,
            List<DataSourceInfo> dataSourcesWithSameIndexAndType) {
        Set<String> currentDataSourceIds = currentDataSources.stream()
                .map(DataSourceInfo::getId)
                .collect(Collectors.toSet());

        DataSourceInfo existingDataSourceThatIsAlsoCurrent = dataSourcesWithSameIndexAndType.stream()
                .filter(ds -> currentDataSourceIds.contains(ds.getId()))
                .findFirst()
                .orElse(dataSourcesWithSameIndexAndType.get(0));


        List<DataSourceInfo> dataSourcesToMerge = new ArrayList<>(dataSourcesWithSameIndexAndType);
        dataSourcesToMerge.remove(existingDataSourceThatIsAlsoCurrent);
        // Mutates the caller's list so that afterwards it holds only the kept source.
        dataSourcesWithSameIndexAndType.removeAll(dataSourcesToMerge);

        // Tags and schedules accumulate across merged sources, while number, name, enabled and
        // retention are overwritten, so the last merged source with a value wins.
        dataSourcesToMerge.forEach(ds -> {
            existingDataSourceThatIsAlsoCurrent.addTags(ds.getTags());
            existingDataSourceThatIsAlsoCurrent.addSchedules(ds.getSchedules());
            ds.getNumber().ifPresent(existingDataSourceThatIsAlsoCurrent::setNumber);
            ds.getName().ifPresent(existingDataSourceThatIsAlsoCurrent::setName);
            existingDataSourceThatIsAlsoCurrent.setEnabled(ds.isEnabled());
            existingDataSourceThatIsAlsoCurrent.setRetentionLimit(ds.getRetentionLimit());
        });

        // For VXCORE products the recorded data is not repointed; the merged sources are still
        // removed.
        if (productInfo.getProductType() != ProductInformation.ProductType.VXCORE) {
            // Update segments, ClipInfos, and AnalyticsFiles to refer to the one we're keeping
            dataStore.update(SegmentInfo.class, SegmentInfo.Field.DATA_SOURCE.isIn(dataSourcesToMerge),
                    SegmentInfo.Field.DATA_SOURCE.set(existingDataSourceThatIsAlsoCurrent));

            dataStore.update(ClipInfo.class, ClipInfo.Field.DATA_SOURCE.isIn(dataSourcesToMerge),
                    ClipInfo.Field.DATA_SOURCE.set(existingDataSourceThatIsAlsoCurrent));

            dataStore.update(AnalyticsFileInfo.class, AnalyticsFileInfo.Field.DATA_SOURCE.isIn(dataSourcesToMerge),
                    AnalyticsFileInfo.Field.DATA_SOURCE.set(existingDataSourceThatIsAlsoCurrent));
        }

        // Removal comes after the repointing updates, so no segment, clip or analytics file is
        // left pointing at a removed source.
        dataSourcesToMerge.forEach(dataStore::remove);
    }
}
