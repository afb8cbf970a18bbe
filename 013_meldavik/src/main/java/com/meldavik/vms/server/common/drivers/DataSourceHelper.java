/*
 * Builds the data source records a device driver reports (video, metadata and audio, each with one
 * data interface per stream) and reconciles them with the records stored for the device.
 * refreshDataSources calls buildDataSources, then getExistingDataSources to match stored records
 * by ID. It merges or inserts each record and its interfaces through the DataStore and marks
 * stored records the driver no longer reports as OFFLINE. Finally refreshDefaultAssociations links
 * video sources to audio and metadata sources, using the ID pairs from getDefaultAssociationsFor.
 * handleDriverChangeForDataSources instead matches records by positional index and stream type,
 * keeps one per key and removes the rest. IDs from buildSerenityDataSourceId are the shared key
 * throughout.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class to build DataSources and populate the database as needed.
 */
public class DataSourceHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceHelper.class);

    /**
     * Holds every DataSourceInfo field except the ten listed. refreshDataSources passes this set
     * to merge when it updates a stored data source from the driver-built one, so the listed
     * fields (enabled flag, name, number, retention and pruning settings, legacy ID, association
     * sets and so on) are left out of that merge.
     */
    private static final EnumSet<DataSourceInfo.Field> DATA_SOURCE_FIELDS_TO_REFRESH_FROM_DRIVER =
            CollectionUtils.enumSetExcluding(DataSourceInfo.Field.ENABLED, DataSourceInfo.Field.NAME,
                    DataSourceInfo.Field.NUMBER, DataSourceInfo.Field.PIXEL_SEARCHABLE,
                    DataSourceInfo.Field.RETENTION_LIMIT, DataSourceInfo.Field.PRUNING_THRESHOLD,
                    DataSourceInfo.Field.LAST_MODIFIED,
                    DataSourceInfo.Field.DS_LEGACY_ID, DataSourceInfo.Field.ASSOCIATION_SET,
                    DataSourceInfo.Field.MD_ASSOCIATION_SET);
    /**
     * Two-digit endings that getRenderType looks for in the digit run of an IMM model number. Each
     * one selects one Optera render type.
     */
    private static final String OPTERA_180_MODEL_SUFFIX = "18";
    private static final String OPTERA_270_MODEL_SUFFIX = "27";
    private static final String OPTERA_360_MODEL_SUFFIX = "36";
    /**
     * Finds the first run of digits in a model number. Only the last two digits of that run are
     * compared against the suffix constants.
     */
    private static final Pattern opteraModelPattern = Pattern.compile("\\d+");
    /**
     * Translates driver velocity capabilities to data source capabilities. A capability with no
     * entry here maps to null and is dropped when a video data source is built.
     */
    private static final EnumMap<Capabilities, DataSourceCapabilityEnum> capabilityMap = new EnumMap<>(Capabilities.class);
    static {
        capabilityMap.put(Capabilities.SET_FOCUS_VELOCITY, DataSourceCapabilityEnum.FOCUS);
        capabilityMap.put(Capabilities.SET_PAN_TILT_VELOCITY, DataSourceCapabilityEnum.PAN_TILT);
        capabilityMap.put(Capabilities.SET_IRIS_VELOCITY, DataSourceCapabilityEnum.IRIS);
        capabilityMap.put(Capabilities.SET_ZOOM_VELOCITY, DataSourceCapabilityEnum.ZOOM);
    }

    /**
     * Used by the instance methods for every insert, update, read and remove. The static builder
     * methods never touch it.
     */
    private DataStore dataStore;
    /**
     * Only consulted during a driver change, to decide whether segments, clips and analytics files
     * are re-pointed.
     */
    private ProductInformation productInfo;


    /**
     * @param dataStore the data store to use
     */
    public DataSourceHelper(DataStore dataStore, ProductInformation productInfo) {
        this.dataStore = dataStore;
        this.productInfo = productInfo;
        // if this check fails it means a new field was added to DataSource and we need to correctly update
        // equality for that field in an appropriate method.
        Preconditions.checkState(DataSourceInfo.Field.values().length == 32,
                "Unknown field added to DataSource", DataSourceInfo.Field.values().length);
    }

    /**
     * Builds the serenity unique ID for a data source with the given type and device ID.
     *
     * @param deviceId the device ID
     * @param type the type for the data source
     * @return the serenity data source ID
     */
    private static String buildSerenityDataSourceId(String deviceId, DataSourceType type) {
        // Lower-cases with Locale.US so the ID doesn't depend on the server locale. For device ID
        // cam1 and a type that prints as VIDEO, the result is cam1:video. Association, refresh and
        // metadata-state code rebuild IDs the same way to find records again.
        return String.format("%s:%s", deviceId, type.toString().toLowerCase(Locale.US));
    }


    /**
     * Derives the render type name for a video data source from the reported model number. IMM
     * models are typed by their digit suffix, and EVO models other than EVO-180 become EVO.
     * Everything else becomes STD, including IMM models whose suffix is not recognised.
     */
    private static String getRenderType(final DeviceDriver device) {
        String model = device.getDeviceInformation().getModelNumber();
        if (model.startsWith("IMM")) {
            // Check for the specific sub-model. These are typically differentiated by the last two
            // numbers in the model name. This assumes that any driver that can represent an Optera
            // device will have properly reported the model number (which determines render type)

            final Matcher m = opteraModelPattern.matcher(model);
            // Worked example: for model IMM12027 the first digit run is 12027, its last two digits
            // are 27, and the switch returns OPTERA_270.
            if (m.find()) {
                String group = m.group();
                // A one-digit run can't hold a two-digit suffix, so it falls through to the
                // warning and the STD result.
                if (group.length() >= 2) {
                    String number = group.substring(group.length() - 2);
                    switch (number) {
                        case OPTERA_180_MODEL_SUFFIX:
                            return RenderTypeEnum.OPTERA_180.name();
                        case OPTERA_270_MODEL_SUFFIX:
                            return RenderTypeEnum.OPTERA_270.name();
                        case OPTERA_360_MODEL_SUFFIX:
                            return RenderTypeEnum.OPTERA_360.name();
                        default:
                    }
                }
            }

            // Reached when an IMM model has no digits or an unrecognised suffix. Execution then
            // continues and, since the model can't start with EVO, returns STD.
            LOG.warn("Optera render type not set correctly for device at {}", device.getHost());
        }
        // EVO-180 models are excluded here and so also end up as STD.
        if (model.startsWith("EVO") && !model.startsWith("EVO-180")) {
            return RenderTypeEnum.EVO.name();

        }
        return RenderTypeEnum.STD.name();
    }

    /**
     * Builds in-memory records only; nothing is stored. It makes one video source per online
     * camera that has video streams. If asked, it also makes one metadata source per metadata
     * device and one audio source per enabled audio device that has streams. Each record gets one
     * data interface per driver stream.
     */
    private static List<DataSourceInfo> buildDataSources(DeviceInfo parentDevice, DeviceDriver driver,
            boolean recordAudio, boolean recordMd) {
        ArrayList<DataSourceInfo> list = new ArrayList<>();

        int dataSourceIndex = 0;
        for (CameraDevice cameraDevice : driver.getCameraDevices()) {
            // The index is taken before the skip check, so skipped cameras still use up a slot.
            // With camera A offline and camera B online, B gets positional index 1. Driver-change
            // matching keys on these indexes, so they stay tied to the driver's order.
            int positionalIndex = dataSourceIndex++;
            if (!cameraDevice.isOnline() || cameraDevice.getVideoDataSources().isEmpty()) {
                continue;
            }
            // Both the stored ID and the ddid come from the camera ID, which later refreshes match
            // on.
            final String videoDataSourceId = buildSerenityDataSourceId(cameraDevice.getId(), DataSourceType.VIDEO);
            final DataSourceInfo builder = DataSourceInfo.builder()
                    .parent(parentDevice)
                    .id(videoDataSourceId)
                    .ddid(cameraDevice.getId())
                    .name(cameraDevice.getFriendlyName())
                    .renderType(getRenderType(driver))
                    .streamType(DataSourceTypeEnum.VIDEO)
                    .nsmLegacyId(cameraDevice.getMeldavikLegacyId().orElse(null))
                    .positionalIndex(positionalIndex)
                    .build();
            // Only capabilities with an entry in capabilityMap become data source capabilities;
            // the rest map to null and are filtered out.
            cameraDevice.getCapabilities().stream()
                    .map(capabilityMap::get)
                    .filter(Predicates.notNull())
                    .forEach(builder::addCapabilities);

            // Linked PTZ cameras are queried only for authenticated drivers. Any failure is logged
            // and the data source is still built, without linked PTZ information.
            if (driver.isAuthenticated() && cameraDevice.getCapabilities().contains(Capabilities.LINKED_PTZ)) {
                try {
                    builder.addLinkedPtzInfo(
                            Lists.transform(cameraDevice.getPTZController().getLinkedCameras(), Host::new));
                } catch (Exception ex) {
                    LOG.warn("Failed to query for linked PTZ cameras for {}", parentDevice.getHost(), ex);
                }
            }

            final ImmutableList<? extends VideoDataSource> videoDataSources = cameraDevice.getVideoDataSources();
            // Only for GENERIC device types is the endpoint set, to the first URI of the first
            // video stream.
            if (driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.GENERIC && !videoDataSources.isEmpty()) {
                builder.setEndpoint(videoDataSources.get(0).getStreamingUris().get(0).getUri());
            }
            // Stream i becomes interface number i. Frame size, frame rate, bitrate and codec come
            // from that stream's encoder configuration.
            for (int i = 0; i < videoDataSources.size(); i++) {
                VideoEncoderConfiguration encoderConfiguration = videoDataSources.get(i).getVideoEncoderConfiguration();
                List<StreamingUri> streamingUris = videoDataSources.get(i).getStreamingUris();
                // The base interface carries the unicast and multicast URIs. The chained setters
                // then replace its placeholder bitrate of 0 and its __INVALID codec.
                DataInterfaceInfo baseDi = buildBaseDataInterface(builder, i, streamingUris);
                builder.addDataInterfaces(baseDi
                        .setNumber(i)
                        .setFrameHeight(encoderConfiguration.getResolution().getHeight())
                        .setFrameWidth(encoderConfiguration.getResolution().getWidth())
                        .setFrameRate((double) encoderConfiguration.getFramerate())
                        .setBitRate(encoderConfiguration.getBitrate())
                        .setCodec(codecFromVideoFormat(encoderConfiguration.getFormat()))
                );
            }
            list.add(builder);
        }

        // Metadata devices are included without an online or stream check. An offline device is
        // still built, but with state OFFLINE.
        if (recordMd) {
            // The counter restarts for each kind, so video, metadata and audio sources each number
            // their positional indexes from 0.
            dataSourceIndex = 0;
            for (MetadataDevice metadataDevice : driver.getMetadataDevices()) {
                final String mdDataSourceId = buildSerenityDataSourceId(metadataDevice.getId(),
                        DataSourceType.METADATA);
                final int positionalIndex = dataSourceIndex++;
                // The name is derived rather than reported: device name Lobby and index 1 give
                // Lobby:Metadata:1.
                final String friendlyName = String.format("%s:Metadata:%d",
                        driver.getDeviceInformation().getDeviceName(),
                        positionalIndex);
                final DataSourceInfo dsInfo = DataSourceInfo.builder()
                        .parent(parentDevice)
                        .id(mdDataSourceId)
                        .ddid(metadataDevice.getId())
                        .name(friendlyName)
                        .renderType("STD")
                        .streamType(DataSourceTypeEnum.METADATA)
                        .mimeType(metadataDevice.getType().toString())
                        .positionalIndex(positionalIndex)
                        .state(metadataDevice.isOnline() ? DeviceStateEnum.ONLINE : DeviceStateEnum.OFFLINE)
                        .build();
                ImmutableList<MetadataDataSource> metadataSources = metadataDevice.getDataSources();
                if (driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.GENERIC && !metadataSources.isEmpty()) {
                    dsInfo.setEndpoint(metadataSources.get(0).getStreamingUris().get(0).getUri());
                }
                // Null streams are skipped without consuming a number, so interface numbers stay
                // consecutive among the non-null streams.
                int index = 0;
                for (MetadataDataSource mds : metadataSources) {
                    if (mds == null) {
                        continue;
                    }
                    List<StreamingUri> streamingUris = mds.getStreamingUris();
                    dsInfo.addDataInterfaces(buildBaseDataInterface(dsInfo, index++, streamingUris)
                            .setCodec(StreamFormatEnum.METADATA));
                }
                list.add(dsInfo);
            }
        }

        // Reset before the recordAudio check. Like video, audio indexes also count devices that
        // are disabled or have no streams.
        dataSourceIndex = 0;
        if (recordAudio) {
            for (AudioInputDevice audioDevice : driver.getAudioInputDevices()) {
                int positionalIndex = dataSourceIndex++;
                if (!audioDevice.isEnabled() || audioDevice.getDataSources().isEmpty()) {
                    continue;
                }
                final ImmutableList<? extends AudioDataSource> audioDataSources = audioDevice.getDataSources();
                final String audioDataSourceId = buildSerenityDataSourceId(audioDevice.getId(),
                        DataSourceType.AUDIO);
                final DataSourceInfo builder = DataSourceInfo.builder()
                        .parent(parentDevice)
                        .id(audioDataSourceId)
                        .ddid(audioDevice.getId())
                        .name(audioDevice.getFriendlyName())
                        .renderType("STD")
                        .streamType(DataSourceTypeEnum.AUDIO)
                        .nsmLegacyId(audioDevice.getMeldavikLegacyId().orElse(null))
                        .positionalIndex(positionalIndex)
                        .build();
                if (driver.getDeviceInformation().getDeviceType() == DeviceTypeEnum.GENERIC &&
                        !audioDataSources.isEmpty()) {
                    builder.setEndpoint(audioDataSources.get(0).getStreamingUris().get(0).getUri());
                }
                for (int i = 0; i < audioDataSources.size(); i++) {
                    List<StreamingUri> streamingUris = audioDataSources.get(i).getStreamingUris();
                    // Every audio interface gets codec G711 and bitrate 64000, whatever the driver
                    // reports.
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
     * Creates an interface for one stream with bitrate 0 and codec __INVALID as placeholders for
     * the caller to overwrite. The first non-multicast URI becomes the unicast URI and the first
     * multicast URI the multicast one. Either is null when no such URI exists, and an empty list
     * leaves both null.
     */
    private static DataInterfaceInfo buildBaseDataInterface(DataSourceInfo dsInfo, int index,
            List<StreamingUri> streamingUris) {
        final URI ucastUri = streamingUris.stream().filter(s -> !s.isMulticast())
                .map(StreamingUri::getUri).findFirst().orElse(null);
        final URI mcastUri = streamingUris.stream().filter(StreamingUri::isMulticast)
                .map(StreamingUri::getUri).findFirst().orElse(null);

        final DataInterfaceInfo di = DataInterfaceInfo.builder()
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
     * Maps the driver's video format to the stored codec. H264 and any format not listed here fall
     * through to H264.
     */
    private static StreamFormatEnum codecFromVideoFormat(VideoFormat format) {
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
     * Returns (owner ID, target ID) pairs for default associations: video-to-audio pairs first,
     * then video-to-metadata pairs. The pairs come from driver data alone;
     * refreshDefaultAssociations later resolves them to records.
     */
    private static List<Pair<String, String>> getDefaultAssociationsFor(DeviceDriver driver) {
        final List<Pair<String, String>> list = new ArrayList<>();

        final ImmutableList<? extends CameraDevice> cameraDevices = driver.getCameraDevices();
        final ImmutableList<AudioInputDevice> audioInputDevices = driver.getAudioInputDevices();

        // Set as soon as any camera and audio device match by ID prefix. Once it is set, no pairs
        // are made by list position, even for cameras that found no match.
        boolean audioAssociationsHandled = false;
        // A camera whose prefix matches several audio devices gets one pair for each of them.
        for (int i = 0; i < cameraDevices.size(); i++) {
            CameraDevice cameraDevice = cameraDevices.get(i);
            if (cameraDevice.isOnline() && !cameraDevice.getVideoDataSources().isEmpty()) {
                for (AudioInputDevice audioInputDevice : audioInputDevices) {
                    if (audioInputDevice.isEnabled() && !audioInputDevice.getDataSources().isEmpty()) {
                        // First see whether audio and video device IDs match for the same controller
                        if (isSameUUIDPrefix(cameraDevice.getId(), audioInputDevice.getId())) {
                            String parentId = cameraDevice.getId();
                            final String ownerId = buildSerenityDataSourceId(parentId, DataSourceType.VIDEO);
                            final String targetId = buildSerenityDataSourceId(audioInputDevice.getId(),
                                    DataSourceType.AUDIO);
                            list.add(Pair.of(ownerId, targetId));
                            audioAssociationsHandled = true;
                        }
                    }
                }
            }
        }

        if (!audioAssociationsHandled) {
            // We didn't find any 1:1 mapping of IDs, so just match up the listing order
            int max = Math.min(cameraDevices.size(), audioInputDevices.size());
            // Pairs the i-th camera only with the i-th audio device, and only when both qualify.
            // Entries beyond the shorter list get nothing: three cameras and two audio devices
            // give pairs at positions 0 and 1 at most.
            for (int i = 0; i < max; i++) {
                CameraDevice cameraDevice = cameraDevices.get(i);
                if (cameraDevice.isOnline() && !cameraDevice.getVideoDataSources().isEmpty()) {
                    AudioInputDevice audioDevice = audioInputDevices.get(i);
                    if (audioDevice.isEnabled() && !audioDevice.getDataSources().isEmpty()) {
                        String parentId = cameraDevice.getId();
                        final String ownerId = buildSerenityDataSourceId(parentId, DataSourceType.VIDEO);
                        final String targetId = buildSerenityDataSourceId(audioDevice.getId(),
                                DataSourceType.AUDIO);
                        list.add(Pair.of(ownerId, targetId));
                    }
                }
            }
        }

        // Each metadata device with a VIDEO association adds exactly one pair. Devices without an
        // association add none.
        driver.getMetadataDevices().forEach(mdd -> {
            final String targetId = buildSerenityDataSourceId(mdd.getId(), DataSourceType.METADATA);
            Optional<DeviceAssociation> assoc = mdd.getAssociatedDevice();
            if (assoc.isPresent()) {
                String associatedId = assoc.get().getAssociatedId();
                DeviceAssociation.Type assocType = assoc.get().getType();
                if (assocType == DeviceAssociation.Type.VIDEO) {
                    Optional<? extends CameraDevice> associatedCameraDevice = cameraDevices.stream()
                            .filter(c -> c.getId().equals(associatedId))
                            .findFirst();
                    if (associatedCameraDevice.isPresent()) {
                        // When the associated ID names one of this driver's cameras, it is turned
                        // into that camera's video data source ID.
                        final String ownerId = buildSerenityDataSourceId(associatedId, DataSourceType.VIDEO);
                        list.add(Pair.of(ownerId, targetId));
                    } else {
                        // The associated ID does not name a camera of this driver, so it is used as the owner ID as is
                        list.add(Pair.of(associatedId, targetId));
                    }
                } else {
                    // Association types other than VIDEO add no pair.
                    LOG.warn("Metadata data sources can only be associated to video data sources");
                }
            }
        });

        return list;
    }

    /**
     * Strips every :video occurrence from the video ID and checks whether the audio ID starts with
     * what remains. For cam1:video and cam1:audio the prefix cam1 matches. A video ID without
     * :video must be a prefix of the audio ID as it stands.
     */
    private static boolean isSameUUIDPrefix(String video, String audio) {
        return audio.startsWith(video.replaceAll(":video", ""));
    }


    /**
     * Brings the stored data sources of a device in line with what the driver reports now. Records
     * found by ID are merged and their interfaces reconciled by number. New records are inserted
     * along with their interfaces. Stored records the driver no longer reports are set OFFLINE
     * rather than removed. Default associations are refreshed last, because they need the final
     * records.
     */
    public void refreshDataSources(final DeviceDriver driver, final DeviceInfo device) {
        // Create the set of data sources the camera should have
        final List<DataSourceInfo> currentDataSources = buildDataSources(device, driver, true, true);

        // Get the set of data sources already known to be on the camera
        final Map<String, DataSourceInfo> existingDataSources = getExistingDataSources(device, currentDataSources);

        // This map will contain the final set of data sources in their database-stored form
        final Map<String, DataSourceInfo> dataSourcesById = new HashMap<>();

        // Loop over the entries we want to exist based on our driver.
        for (final DataSourceInfo dataSource : currentDataSources) {
            // Removing each match from the map means that whatever remains after the loop is
            // exactly the set of stored records the driver no longer reports.
            final Optional<DataSourceInfo> existingDs = Optional.ofNullable(existingDataSources.remove(dataSource.getId()));

            if (existingDs.isPresent()) {
                final DataSourceInfo updatedDataSource = existingDs.get()
                        .merge(dataSource, DATA_SOURCE_FIELDS_TO_REFRESH_FROM_DRIVER);
                // A stored name that is absent or empty is replaced by the driver's name, or by
                // the ID when the driver gives no name.
                if (Strings.isNullOrEmpty(updatedDataSource.getName().orElse(null))) {
                    updatedDataSource.setName(dataSource.getName().orElse(dataSource.getId()));
                }
                // A matched record is set ONLINE unless its ID belongs to an offline metadata
                // device. Video and audio records only reach this point for online cameras and
                // enabled audio devices.
                final boolean offlineMetadata = driver.getMetadataDevices().stream()
                        .anyMatch(md -> !md.isOnline() && buildSerenityDataSourceId(md.getId(), DataSourceType.METADATA)
                                .equals(dataSource.getId()));
                updatedDataSource.setState(offlineMetadata ? DeviceStateEnum.OFFLINE : DeviceStateEnum.ONLINE);

                // Stored interfaces keyed by number. If two share a number,
                // handleDuplicateDataInterfaces keeps the first one and deletes the second from
                // the store.
                final Map<Integer, DataInterfaceInfo> existingInterfaces = updatedDataSource.getDataInterfaces()
                        .stream()
                        .filter(di -> !di.getStorageAssignment().isPresent()) // interfaces with a storage assignment are skipped
                        .collect(Collectors.toMap(DataInterfaceInfo::getNumber, Function.identity(),
                                (one, two) -> handleDuplicateDataInterfaces(dataSource, one, two)));
                // No merge function is needed because buildDataSources numbers each record's
                // interfaces uniquely. A duplicate number would make toMap throw
                // IllegalStateException.
                final Map<Integer, DataInterfaceInfo> newInterfaces = dataSource.getDataInterfaces()
                        .stream()
                        .collect(Collectors.toMap(DataInterfaceInfo::getNumber, Function.identity()));

                // New on the device, attach the interface and add it to storage.
                Sets.SetView<Integer> adds = Sets.difference(newInterfaces.keySet(), existingInterfaces.keySet());
                // Interface numbers that only the driver has are attached to the stored record and
                // inserted. Example: stored 0 and 1, driver 0, 1 and 2, so interface 2 is added.
                adds.forEach(num -> {
                    final DataInterfaceInfo di = newInterfaces.get(num);
                    di.setParent(updatedDataSource);
                    updatedDataSource.addDataInterfaces(di);
                    dataStore.insert(di);
                });

                // No longer on the device, delete the interface.
                Sets.SetView<Integer> deletes = Sets.difference(existingInterfaces.keySet(), newInterfaces.keySet());
                // Numbers that only the stored side has are detached and removed. Interfaces with
                // a storage assignment never enter existingInterfaces, so they are never removed
                // here.
                deletes.forEach(num -> {
                    final DataInterfaceInfo di = existingInterfaces.get(num);
                    updatedDataSource.removeDataInterfaces(di);
                    dataStore.remove(di);
                });

                // Merge whatever is left, keeping the stored bitrate.
                Sets.SetView<Integer> intersectedNums = Sets.intersection(newInterfaces.keySet(), existingInterfaces.keySet());
                intersectedNums.forEach(num -> {
                    final DataInterfaceInfo newInterface = newInterfaces.get(num);
                    final DataInterfaceInfo existingInterface = existingInterfaces.get(num);
                    // The field set passed is every DataInterfaceInfo field except BITRATE.
                    existingInterface.merge(newInterface, EnumSet.complementOf(EnumSet.of(DataInterfaceInfo.Field.BITRATE)));
                });

                LOG.debug("Updating data source to {}", updatedDataSource);
                // Keyed by the driver's ID, which equals the stored ID because the lookup was made
                // by that ID.
                dataSourcesById.put(dataSource.getId(), updatedDataSource);
            } else {
                LOG.debug("Adding {}", dataSource);
                // The driver-built record is inserted first, then its interfaces, each of which
                // already has it as parent. The map keeps the record that insert returns.
                DataSourceInfo newDataSource = dataStore.insert(dataSource);
                dataSource.getDataInterfaces().forEach(dataStore::insert);
                dataSourcesById.put(dataSource.getId(), newDataSource);
            }
        }

        existingDataSources.values().forEach(ds -> ds.setState(DeviceStateEnum.OFFLINE)); // No longer reported by the driver

        // Runs after all inserts so that owners and targets built in this pass are found in the
        // map instead of being read back from the store.
        refreshDefaultAssociations(driver, dataSourcesById);
    }

    /**
     * Merge function for the stored-interface map: logs the clash, keeps the first interface seen
     * for a number and removes the second one from the store.
     */
    private DataInterfaceInfo handleDuplicateDataInterfaces(final DataSourceInfo dataSource,
                                                            final DataInterfaceInfo one, final DataInterfaceInfo two) {
        LOG.warn("Found duplicate DataInterface number {} on DataSource {}", one.getNumber(), dataSource.getId());
        dataStore.remove(two);
        return one;
    }

    /**
     * Returns the device's stored records keyed by ID. It adds any record with a current ID that
     * is stored under a deleted device, re-parenting it to this device. A current ID stored under
     * another device that is not deleted is logged and dropped from currentDataSources, which
     * changes the caller's list in place.
     */
    private Map<String, DataSourceInfo> getExistingDataSources(final DeviceInfo device, final List<DataSourceInfo> currentDataSources) {
        // Convert the existing stored DataSources into a map by their ID
        final Map<String, DataSourceInfo> existingDataSources = device.getDataSources().stream()
                .collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));

        // Find any data sources that exist on other devices.
        Set<String> currentDataSourceIds = currentDataSources.stream().map(DataSourceInfo::getId)
                .collect(Collectors.toSet());

        // What remains are driver IDs not stored under this device. Only these need a store
        // lookup, and none is made when the set is empty.
        currentDataSourceIds.removeAll(existingDataSources.keySet());

        if (!currentDataSourceIds.isEmpty()) {
            final List<DataSourceInfo> existingDataSourcesOnOtherDevices = dataStore.readAll(DataSourceInfo.class,
                    DataSourceInfo.Field.ID.isIn(currentDataSourceIds));

            for (final DataSourceInfo dataSource : existingDataSourcesOnOtherDevices) {
                if (dataSource.getParent().isDeleted()) {
                    // This data source should belong to this device, so let's fix up its parent to point to this one
                    dataSource.setParent(device);
                    existingDataSources.put(dataSource.getId(), dataSource);
                } else {
                    // This data source is currently on a different device, so leave it out
                    LOG.error("Found DataSource {} on Device {} which is also on {}", dataSource.getId(),
                            device.getId(), dataSource.getParent().getId());
                    // Dropping it from the caller's list keeps the caller from inserting or
                    // updating a record that belongs to the other device.
                    currentDataSources.removeIf(ds -> ds.getId().equals(dataSource.getId()));
                }
            }
        }

        return existingDataSources;
    }

    /**
     * Creates missing default associations from the pairs returned by getDefaultAssociationsFor.
     * Each ID is looked up in dataSourcesById first and then in the store. computeIfAbsent caches
     * a store hit in the map; a miss returns null, leaves the map unchanged and skips the pair.
     */
    private void refreshDefaultAssociations(final DeviceDriver driver, final Map<String, DataSourceInfo> dataSourcesById) {
        // The associations we want to exist
        for (final Pair<String, String> association : getDefaultAssociationsFor(driver)) {
            final DataSourceInfo owner = dataSourcesById.computeIfAbsent(association.getLeft(),
                    id -> dataStore.getById(DataSourceInfo.class, id).orElse(null));
            if (owner == null) {
                LOG.warn("While creating default associations, data source {} not present in database",
                        association.getLeft());
                continue;
            }
            final DataSourceInfo target = dataSourcesById.computeIfAbsent(association.getRight(),
                    id -> dataStore.getById(DataSourceInfo.class, id).orElse(null));
            if (target == null) {
                LOG.warn("While creating default associations, data source {} not present in database",
                        association.getRight());
                continue;
            }
            // Only video owners are accepted. A video-audio pair is governed by the audio manual
            // flag, a video-metadata pair by the metadata manual flag, and any other combination
            // is only logged.
            if (owner.getStreamType() == DataSourceTypeEnum.VIDEO && target.getStreamType() == DataSourceTypeEnum.AUDIO) {
                // An owner whose audio association was set manually keeps it, and no default is
                // added.
                if (!owner.isAudioAssociationManuallySet()) {
                    // An association counts as present when any existing association on the owner
                    // targets the same data source ID, so repeated refreshes insert nothing new.
                    final Optional<DataSourceAssociationInfo> associationInfo = owner.getAssociatedToVideo().stream()
                            .filter(a -> a.getTarget().getDataSourceId().equals(target.getDataSourceId()))
                            .findFirst();

                    if (!associationInfo.isPresent()) {
                        // Wasn't present already so let's create it
                        final DataSourceAssociationInfo newAssociation = DataSourceAssociationInfo.builder()
                                .video(owner)
                                .target(target)
                                .build();
                        dataStore.insert(newAssociation);
                    }
                }
            } else if (owner.getStreamType() == DataSourceTypeEnum.VIDEO &&
                    target.getStreamType() == DataSourceTypeEnum.METADATA) {
                // Same check for an existing association as in the audio branch, but governed by
                // the metadata manual flag.
                if (!owner.isMetadataAssociationManuallySet()) {
                    final Optional<DataSourceAssociationInfo> toMetadataAssociation = owner.getAssociatedToVideo().stream()
                            .filter(a -> a.getTarget().getDataSourceId().equals(target.getDataSourceId()))
                            .findFirst();

                    if (!toMetadataAssociation.isPresent()) {
                        // Wasn't present already so let's create it
                        final DataSourceAssociationInfo newAssociation = DataSourceAssociationInfo.builder()
                                .video(owner)
                                .target(target)
                                .build();
                        dataStore.insert(newAssociation);
                    }
                }
            } else {
                LOG.warn("Cannot associate owner data source {} of type {} to target data source {} of type {}",
                        owner.getId(), owner.getStreamType(), target.getId(), target.getStreamType());
            }
        }
    }

    /**
     * Reconciles the records after a driver change, when generated IDs may differ from stored
     * ones. The key for matching is the pair of positional index and stream type. DriverChangeUtil
     * first fills in missing positional indexes, then receives that key and the private overload
     * as the handler for records that share a key.
     */
    public void handleDriverChangeForDataSources(DeviceInfo device, DeviceDriver driver) {
        // Building with audio and metadata enabled lets all three kinds of data source take part
        // in the matching.
        final List<DataSourceInfo> currentDataSources = buildDataSources(device, driver, true, true);
        // Get the set of data sources already known to be on the camera
        final Collection<DataSourceInfo> existingDataSources = getExistingDataSources(device, currentDataSources).values();

        // Fill in positional indexes where they are needed.
        DriverChangeUtil.setPositionalIndexIfNeeded(existingDataSources, currentDataSources);

        // Data sources are matched by positional index and stream type
        Function<DataSourceInfo, Object> fn = ds -> Pair.of(ds.getPositionalIndex().get(), ds.getStreamType());
        DriverChangeUtil.handleDriverChangeGeneric(currentDataSources, existingDataSources, fn,
                this::handleDriverChangeForDataSources);
    }

    // For the data sources matching the same key, only one data source is kept: the one whose ID is also
    // current, otherwise the first one. Tags, schedules, number, name, enabled flag and retention limit of the
    // other data sources are copied onto it, and the others are then removed.
    private void handleDriverChangeForDataSources(List<DataSourceInfo> currentDataSources,
            List<DataSourceInfo> dataSourcesWithSameIndexAndType) {
        // IDs the driver reports now. A stored record whose ID is among them is kept in preference
        // to the others in the group.
        final Set<String> currentDataSourceIds = currentDataSources.stream()
                .map(DataSourceInfo::getId)
                .collect(Collectors.toSet());
        // If the positional index was never set, it may not match, so prefer the data source
        // from the database whose ID matches the one generated.
        final DataSourceInfo existingDataSourceThatIsAlsoCurrent = dataSourcesWithSameIndexAndType.stream()
                .filter(ds -> currentDataSourceIds.contains(ds.getId()))
                .findFirst()
                .orElse(dataSourcesWithSameIndexAndType.get(0));

        // Every record in the group other than the kept one is folded into it.
        final List<DataSourceInfo> dataSourcesToMerge = new ArrayList<>(dataSourcesWithSameIndexAndType);
        dataSourcesToMerge.remove(existingDataSourceThatIsAlsoCurrent);
        // Leaves the caller's group list holding only the kept record, changing it in place.
        dataSourcesWithSameIndexAndType.removeAll(dataSourcesToMerge);
        dataSourcesToMerge.forEach(ds -> {
            existingDataSourceThatIsAlsoCurrent.addTags(ds.getTags());
            existingDataSourceThatIsAlsoCurrent.addSchedules(ds.getSchedules());
            // Records are applied in list order, so for number, name, enabled flag and retention
            // limit the last merged record wins. An absent number or name leaves the kept value.
            // Tags and schedules from every merged record are added.
            ds.getNumber().ifPresent(existingDataSourceThatIsAlsoCurrent::setNumber);
            ds.getName().ifPresent(existingDataSourceThatIsAlsoCurrent::setName);
            existingDataSourceThatIsAlsoCurrent.setEnabled(ds.isEnabled());
            existingDataSourceThatIsAlsoCurrent.setRetentionLimit(ds.getRetentionLimit());
        });

        // Update segments that previously pointed to the to-be-deleted data source so they point to
        // the canonical data source.
        if (productInfo.getProductType() != ProductInformation.ProductType.VXCORE) {
            // Segments, clips and analytics files are re-pointed before the merged records are
            // removed, so none of them is left referring to a removed data source. For the VXCORE
            // product type these updates are not made.
            dataStore.update(SegmentInfo.class, SegmentInfo.Field.DATA_SOURCE.isIn(dataSourcesToMerge),
                    SegmentInfo.Field.DATA_SOURCE.set(existingDataSourceThatIsAlsoCurrent));
            // Update existing clips and analytics files that point to the to-be-deleted data source so they
            // point to the canonical data source.
            dataStore.update(ClipInfo.class, ClipInfo.Field.DATA_SOURCE.isIn(dataSourcesToMerge),
                    ClipInfo.Field.DATA_SOURCE.set(existingDataSourceThatIsAlsoCurrent));
            dataStore.update(AnalyticsFileInfo.class, AnalyticsFileInfo.Field.DATA_SOURCE.isIn(dataSourcesToMerge),
                    AnalyticsFileInfo.Field.DATA_SOURCE.set(existingDataSourceThatIsAlsoCurrent));
        }

        // Only the merged records are removed from the store; the kept record remains.
        dataSourcesToMerge.forEach(dataStore::remove);
    }
}
