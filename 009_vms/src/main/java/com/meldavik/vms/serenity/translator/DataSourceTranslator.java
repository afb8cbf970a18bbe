/*
 * Turns stored data source records, each belonging to a camera device, into REST data source
 * resources with hypermedia links, streaming endpoints, live state and optionally embedded audio
 * or video relations. The public translate methods all end in the three-argument overload, which
 * builds links, asks the optional driver manager and recorder for live state, and builds RTSP data
 * interfaces through buildRtspUri. That method starts from the RTSP base URI set in start, so
 * activation must come before any translation. Authorization checks decide which interfaces, flags
 * and relations appear.
 */
package com.meldavik.vms.serenity.translator;

import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_AUDIO_RELS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ENDPOINT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_SNAPSHOT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_VIDEO_RELS;
import static com.meldavik.vms.serenity.handler.common.EmbedUtil.isEmbedWithParamRequested;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_INTERFACE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_SOURCE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MEDIA_LIVE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MEDIA_PLAYBACK;
import static com.meldavik.vms.serenity.types.StreamProtocolEnum.RTSP_RTP;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.scheduling.api.ManualRecordingManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.OpsCenterRequestFilter;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.config.DataStoragesHandler;
import com.meldavik.vms.serenity.handler.datasources.ClipsHandler;
import com.meldavik.vms.serenity.handler.datasources.DataSourceRelsHandler;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.datasources.EdgeStorageHandler;
import com.meldavik.vms.serenity.handler.datasources.LiveSnapshotHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.mjpegpull.MjpegPullHandler;
import com.meldavik.vms.serenity.handler.ptz.PtzControllerHandler;
import com.meldavik.vms.serenity.handler.ui.MultiviewHandler;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceRel;
import com.meldavik.vms.serenity.types.ResourceRels;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = DataSourceTranslator.class)
public class DataSourceTranslator extends TranslatorBase {

    /**
     * The two ServiceTracker fields hold optional services: get() yields an Optional, and
     * translation uses defaults when a service is absent instead of failing.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceTranslator.class);
    // Reported as the IP of a data source whose device has no IP
    private static final Ip DELETED_IP = new Ip("1.2.3.4");

    // Camera models that get a minimal PTZ controller link even without full PTZ support
    private static final Pattern DIGITAL_PRESET_PATTERN = Pattern.compile("IMM[0-9].*|EVO-[0-9a-z]+.*");

    /**
     * Set once in start; every RTSP URI is copied from it through a new UriBuilder, so per-request
     * changes never alter it.
     */
    private URI baseUri;
    private Authorization auth;
    private ServiceTracker<Recorder> recorderRef = new ServiceTracker<>(Recorder.class, this);
    private ServiceTracker<DriverManager> driverManagerRef = new ServiceTracker<>(DriverManager.class, this);
    private JudiConfiguration config;
    private DataStore dataStore;
    /**
     * Copied from RtspConfig at bind time; start reads it to override the port in the base URI, so
     * the config reference must be bound before activation.
     */
    private int rtspPort;
    private ManualRecordingManager manualRecordingManager;

    public DataSourceTranslator() {
        super(ResourceTypeEnum.DATA_SOURCE);
    }

    @Reference
    public void bindJudiConfig(final JudiConfiguration judiConfig) {
        this.config = judiConfig;
    }

    @Reference
    public void bindAuth(final Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindRtspConfig(final RtspConfig rtspConfig) {
        this.rtspPort = rtspConfig.getRtspPort();
    }

    @Reference
    public void bindDataStore(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    public void bindManualRecordingManager(final ManualRecordingManager manualRecordingManager) {
        this.manualRecordingManager = manualRecordingManager;
    }

    @Activate
    public void start() {
        // Path is live in VXS mode and stream in every other mode; the port in the template
        // literal is always replaced by rtspPort. Static mandatory references are bound before
        // activation, so config and rtspPort are set here.
        baseUri = UriBuilder.fromUri("rtsp://127.0.0.1:5544/").path(config.getOperatingMode() == OperatingMode.VXS ? "/live" : "/stream")
                           .port(rtspPort).build();
    }

    @Deactivate
    public void stop() {
        // Releases both service trackers; any translation after deactivation would see empty
        // Optionals and fall back to offline, not capturing and not recording.
        recorderRef.close();
        driverManagerRef.close();
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    public Stream<DataSource> translate(final UriInfo requestCtx, final Stream<DataSourceInfo> dataSources) {
        // Records whose parent device is deleted are dropped up front, and records the overload
        // rejects are dropped by turning an empty Optional into an empty stream, so the output can
        // be shorter than the input.
        return dataSources.filter(ds -> !ds.getParent().isDeleted())
                          .flatMap(ds -> translate(requestCtx, ds.getParent(), ds).map(Stream::of).orElseGet(Stream::empty));
    }

    public Optional<DataSource> translate(final UriInfo requestCtx, final DataSourceInfo dataSource) {
        return translate(requestCtx, dataSource.getParent(), dataSource);
    }

    public Optional<DataSource> translate(final UriInfo requestCtx, final CameraDeviceInfo device, final DataSourceInfo dataSource) {
        // Returns empty, with no partial resource, when the device is deleted or the base class
        // rejects the item for this data source and device.
        if (device.isDeleted() || rejectItem(dataSource, dataSource.getId(), Optional.of(device.getId()))) {
            return Optional.empty();
        }

        final boolean isEnabled = dataSource.isEnabled();

        LOG.trace("Building data sources for {}", dataSource);
        final DataSource.Builder builder = DataSource.builder();
        final com.meldavik.vms.serenity.translator.TranslatorBase.LinkBuilder serenityLinkBuilder = new LinkBuilder(dataSource, dataSource.getId(), Optional.of(device.getId()));

        // SELF and EDIT share the same URI; these links are added for every data source no matter
        // whether it is enabled.
        serenityLinkBuilder.addOwnLink(SerenityRelationEnum.SELF, DataSourcesHandler.createUriForDataSourceById(dataSource.getId()))
                           .addOwnLink(SerenityRelationEnum.EDIT, DataSourcesHandler.createUriForDataSourceById(dataSource.getId()))
                           .addCollectionLink(ResourceTypeEnum.CLIPS, SerenityRelationEnum.MELDAVIK_REL_CLIPS, ClipsHandler.createUriForClipsByDataSource(dataSource.getId()))
                           .addCollectionLink(ResourceTypeEnum.DATA_STORAGES, SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGES,
                                              DataStoragesHandler.createUriForSingleDataSource(dataSource.getId()))
                           .addCollectionLink(ResourceTypeEnum.DATA_STORAGES, SerenityRelationEnum.MELDAVIK_REL_ALL_DATA_STORAGES,
                                              DataStoragesHandler.createUriForDataSourceAllStorages(dataSource.getId()))
                           .addChildLink(ResourceTypeEnum.MULTIVIEW, SerenityRelationEnum.MELDAVIK_REL_MULTIVIEW,
                                         MultiviewHandler.createUriForDatasource(dataSource.getId()))
                           .addOtherLink(ResourceTypeEnum.DEVICE, device, device.getId(), Optional.empty(), SerenityRelationEnum.MELDAVIK_REL_DEVICE,
                                         DevicesHandler.createUriForSingleDevice(device.getId()));

        // The model comes from the data source's parent record rather than the device argument;
        // the two normally refer to the same device.
        final String model = dataSource.getParent().getModel();
        // A full PTZ link needs the source enabled and PTZ-enabled. Otherwise a model matching the
        // pattern still gets the minimal link, even when the source is disabled.
        if (isEnabled && dataSource.isPtzEnabled()) {
            serenityLinkBuilder.addChildLink(ResourceTypeEnum.PTZ_CONTROLLER, SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER,
                                             PtzControllerHandler.createUri(device.getId(), dataSource.getId()));
        } else if (DIGITAL_PRESET_PATTERN.matcher(model).matches()) {
            serenityLinkBuilder.addChildLink(ResourceTypeEnum.PTZ_CONTROLLER, SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER,
                                             PtzControllerHandler.createMinimalPtzControllerUri(device.getId(), dataSource.getId()));
        }
        if (isEnabled && device.isEdgeEnabled()) {
            serenityLinkBuilder.addChildLink(ResourceTypeEnum.CLIPS, SerenityRelationEnum.MELDAVIK_REL_EDGE_CLIPS,
                                             EdgeStorageHandler.createUriForClipsByDataSource(dataSource.getId()));
        }

        boolean capturing = false;
        boolean recording = false;
        // Defaults to offline when no driver manager service is available.
        boolean online = driverManagerRef.get().map(d -> d.isOnline(device.getId(), dataSource.getId())).orElse(FALSE);

        // Without a recorder service both capturing and recording stay false, which also hides the
        // snapshot link and the manual recording flag below.
        final Optional<Recorder> recorderOpt = recorderRef.get();
        if (recorderOpt.isPresent()) {
            capturing = recorderOpt.get().isCapturing(dataSource.getId());
            recording = recorderOpt.get().isRecording(dataSource.getId());
        }

        builder.type(dataSource.getStreamType());
        // Video sources link to their audio relations, and any other stream type links to its
        // video relations. The snapshot link is added only while the recorder reports capturing.
        if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO) {
            if (capturing) {
                serenityLinkBuilder.addOwnLink(MELDAVIK_REL_SNAPSHOT, LiveSnapshotHandler.createUriForSnapshotForDataSource(dataSource.getId()));
            }
            serenityLinkBuilder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_AUDIO_RELS, DataSourceRelsHandler.createUriForAudioRels(dataSource.getId()));
        } else {
            serenityLinkBuilder.addOwnLink(MELDAVIK_REL_VIDEO_RELS, DataSourceRelsHandler.createUriForVideoRels(dataSource.getId()));
        }

        final ImmutableList.Builder<DataInterface> interfaceList = ImmutableList.builder();
        // A disabled source, or a caller who may not read data interfaces, gets no interfaces at
        // all, and its live and recorded flags are forced to false.
        if (isEnabled && auth.isPermissible(DATA_INTERFACE, CrudOperationEnum.READ)) {
            final String localHostname = EmbedUtil.getLocalHostnameForReturnToClient(requestCtx);
            // Each stream is offered twice: unicast first, then multicast
            for (final DataInterfaceInfo dataInterface : orderStreamsByDecreasingQuality(dataSource)) {
                URI rtspEndpoint = buildRtspUri(localHostname, dataInterface.getNumber(), dataSource.getId(), device.getId(), false);
                // Resolution and frame rate become null when unknown. RenderTypeEnum.valueOf
                // throws if the stored render type string does not match any constant.
                final DataInterface.Builder interfaceBuilder = DataInterface.builder().protocol(RTSP_RTP).endpoint(rtspEndpoint.toString())
                                                                                      .addLinks(ImmutableMap.of(MELDAVIK_REL_ENDPOINT, rtspEndpoint)).multicast(FALSE)
                                                                                      .xResolution(dataInterface.getFrameWidth().orElse(null))
                                                                                      .yResolution(dataInterface.getFrameHeight().orElse(null))
                                                                                      .framerate(dataInterface.getFrameRate().orElse(null))
                                                                                      .bitrate(dataInterface.getBitRate())
                                                                                      .renderType(RenderTypeEnum.valueOf(dataSource.getRenderType()))
                                                                                      .dataEncodingId(getDataEncodingId(dataInterface.getNumber()));
                interfaceList.add(interfaceBuilder.build());

                // The same builder is reused, so the multicast entry keeps every attribute of the
                // unicast one and only endpoint, endpoint link and multicast flag are set again.
                rtspEndpoint = buildRtspUri(localHostname, dataInterface.getNumber(), dataSource.getId(), device.getId(), true);
                interfaceList.add(interfaceBuilder.endpoint(rtspEndpoint.toString())
                                                  .addLinks(ImmutableMap.of(MELDAVIK_REL_ENDPOINT, rtspEndpoint))
                                                  .multicast(TRUE)
                                                  .build());
            }

            if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO) {
                // The MJPEG interface goes straight onto the resource builder instead of
                // interfaceList, so it appears ahead of the RTSP interfaces.
                builder.addDataInterfaces(MjpegPullHandler.createDataInterfaceForDatasource(dataSource));

                if (config.getOperatingMode() == OperatingMode.VXPRO) {
                    // Transcoded endpoints use the host of the request URI, while the plain
                    // endpoints above use the hostname EmbedUtil returns for the client.
                    interfaceList.addAll(buildTranscodedInterfaces(requestCtx.getRequestUri().getHost(), device, dataSource));
                }
            }

            // Live and playback rights are checked per data source, separately from the data
            // interface read check above.
            final boolean authorizedForLive = auth.isPermissible(MEDIA_LIVE, dataSource.getId(), CrudOperationEnum.READ);
            final boolean authorizedForPlayback = auth.isPermissible(MEDIA_PLAYBACK, dataSource.getId(), CrudOperationEnum.READ);
            builder.live(authorizedForLive).recorded(authorizedForPlayback);
        } else {
            builder.live(false).recorded(false);
        }

        // Fallback chain: the data source name; else the device name, or the device IP, followed
        // by " - " and the stream type; else the data source id. For example, an unnamed source on
        // an unnamed device falls back to the IP form.
        final String datasourceName = OptionalUtil.or(dataSource.getName(),
                                         OptionalUtil.or(device.getName(), device.getIp().map(Object::toString))
                                                 .map(n -> n + " - " + dataSource.getStreamType()))
                                                 .orElse(dataSource.getId());

        builder.name(datasourceName)
               .number(dataSource.getNumber().orElse(null))
               .capturing(capturing)
               .enabled(isEnabled)
               .state(online ? DeviceStateEnum.ONLINE : DeviceStateEnum.OFFLINE)
               .recording(recording)
               .manualRecording(recording && manualRecordingManager.isDataSourceManuallyRecording(dataSource.getId()))
               .id(dataSource.getId())
               .addDataInterfaces(interfaceList.build())
               .ip(device.getIp().orElse(DELETED_IP))
               .systemId(SystemIdProvider.getSystemId())
               .lastModified(dataSource.getLastModified())
               .addLinks(serenityLinkBuilder.build())
               .addLimits("name", LimitString.builder().fieldName("name").build())
               .addLimits("number", LimitInteger.builder().fieldName("number").build());

        // The index is set only when the record has a positional index; otherwise the builder
        // leaves it unset.
        dataSource.getPositionalIndex().ifPresent(builder::index);

        // Embedding happens only when the request asks for the relation embed with linked=true. A
        // video source embeds its audio relations, an audio source embeds its video relations, and
        // a source with any other stream type embeds nothing.
        if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO &&
            isEmbedWithParamRequested(MELDAVIK_REL_AUDIO_RELS, "linked", TRUE)) {
            LOG.debug("Pre-embedding audio rels");
            embedLinkedRels(builder, dataSource, DataSourceAssociationInfo.Field.VIDEO, MELDAVIK_REL_AUDIO_RELS);
        } else if (dataSource.getStreamType() == DataSourceTypeEnum.AUDIO &&
                   isEmbedWithParamRequested(MELDAVIK_REL_VIDEO_RELS, "linked", TRUE)) {
            LOG.debug("Pre-embedding video rels");
            embedLinkedRels(builder, dataSource, DataSourceAssociationInfo.Field.AUDIO, MELDAVIK_REL_VIDEO_RELS);
        }

        return Optional.of(builder.build());
    }

    /**
     * Always returns two interfaces, 720x480 and 352x240. Render types containing the marker
     * string get 1.0 and 0.25 as bitrates; all others get 0.25 and 0.06.
     */
    private List<DataInterface> buildTranscodedInterfaces(final String host, final CameraDeviceInfo device, final DataSourceInfo dataSource) {
        if (dataSource.getRenderType().contains("OPTERA")) {
            return ImmutableList.of(
                buildTranscodeInterface(host, dataSource.getId(), device.getId(), 720, 480, 1.0),
                buildTranscodeInterface(host, dataSource.getId(), device.getId(), 352, 240, 0.25)
            );
        } else {
            return ImmutableList.of(
                buildTranscodeInterface(host, dataSource.getId(), device.getId(), 720, 480, 0.25),
                buildTranscodeInterface(host, dataSource.getId(), device.getId(), 352, 240, 0.06)
            );
        }
    }

    /**
     * Example: width 720 and bitrate 0.25 give dataEncodingId Transcode-720 and an endpoint with
     * x_resolution=720, bitrate=0.25, data_interface_id=-1 and transcoded=true, always unicast.
     * Height is reported on the interface but not sent in the URI.
     */
    private DataInterface buildTranscodeInterface(final String host, final String dataSourceId, final String deviceId,
                                                  final int width, final int height, final double bitrateMbps) {
        final URI rtspEndpoint = buildRtspUri(host, -1, dataSourceId, deviceId, false, true, width, bitrateMbps);
        return DataInterface.builder()
                            .endpoint(rtspEndpoint.toString())
                            .addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, rtspEndpoint)
                            .dataEncodingId(String.format("Transcode-%d", width))
                            .xResolution(width)
                            .yResolution(height)
                            .multicast(false)
                            .transcoded(true)
                            .protocol(RTSP_RTP)
                            .build();
    }

    /**
     * Maps interface numbers to encoding ids: 0 gives primary, 1 gives secondary, any other number
     * gives its decimal text, for example 2 gives "2" and -1 gives "-1".
     */
    private static String getDataEncodingId(final int num) {
        if (num == 0) {
            return "primary";
        } else if (num == 1) {
            return "secondary";
        } else {
            return Integer.toString(num);
        }
    }

    private void embedLinkedRels(final DataSource.Builder builder, final DataSourceInfo dataSource,
                                 final DataSourceAssociationInfo.Field nearField, final SerenityRelationEnum rel) {
        final ResourceRels.Builder rels = ResourceRels.builder();
        // The edit right is checked once, for the near data source, and applies to every relation
        // built below.
        final boolean editLink = auth.isPermissible(DATA_SOURCE, dataSource, dataSource.getId(), CrudOperationEnum.UPDATE);
        // Reads every association whose near side column equals this source. The far side is the
        // audio end when the near field is VIDEO, and the video end otherwise.
        dataStore.readAll(DataSourceAssociationInfo.class, nearField.isEqualTo(dataSource))
                 .forEach(dsa -> {
                             final DataSourceInfo target = nearField == DataSourceAssociationInfo.Field.VIDEO ? dsa.getAudio() : dsa.getVideo();
                             // Targets the caller may not read are left out silently, so the
                             // embedded list can be empty; it is still embedded under the
                             // relation.
                             if (auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, target, target.getId(), target.getParent().getId(), CrudOperationEnum.READ)) {
                                 rels.addResourceRels(buildRel(dataSource.getId(), target.getId(), true, editLink));
                             }
                         }
                 );
        builder.addEmbedded(rel, rels.build());
    }

    /**
     * Sorts from best to worst: first by pixel area, then frame rate, then bitrate, with unknown
     * values counted as 0. Example: 1920x1080 (2073600 pixels) comes before 1280x720 (921600); two
     * equal areas at 30 and 15 fps keep 30 first.
     */
    private static ImmutableList<DataInterfaceInfo> orderStreamsByDecreasingQuality(final DataSourceInfo camera) {
        return camera.getDataInterfaces().stream()
                .sorted((interface1, interface2) ->
                       ComparisonChain.start()
                                      .compare(
                                          interface2.getFrameHeight().orElse(0) * interface2.getFrameWidth().orElse(0),
                                          interface1.getFrameHeight().orElse(0) * interface1.getFrameWidth().orElse(0))
                                      .compare(interface2.getFrameRate().orElse(0.0), interface1.getFrameRate().orElse(0.0))
                                      .compare(interface2.getBitRate(), interface1.getBitRate())
                                      .result())
                .collect(ImmutableListCollector.create());
    }

    private URI buildRtspUri(final String host, final int dataInterfaceNumber, final String dataSourceId, final String deviceId,
                             final boolean multicast) {
        // Plain, non-transcoded endpoint: transcoding width -1 and bitrate 0.0 are placeholders
        // that the longer overload ignores when transcoded is false.
        return buildRtspUri(host, dataInterfaceNumber, dataSourceId, deviceId, multicast, false, -1, 0.0);
    }

    private URI buildRtspUri(final String host, final int dataInterfaceNumber, final String dataSourceId, final String deviceId,
                             final boolean multicast, final boolean transcoded, final int transcodedWidth, final double transcodedBitrate) {
        final UriBuilder builder = UriBuilder.fromUri(baseUri);
        // Requests the filter marks as Ops Center requests always get the stream path, even in VXS
        // mode.
        if (OpsCenterRequestFilter.isOpsCenterRequest()) {
            builder.replacePath("/stream");
        }
        if (transcoded) {
            builder.queryParam("x_resolution", transcodedWidth)
                   .queryParam("bitrate", transcodedBitrate);
        }

        // When a context user is present, the URI carries that user's UPN under user_info; without
        // one the parameter is left out.
        auth.getContextUser().ifPresent(user -> builder.queryParam("user_info", UserUtil.makeUpn(user)));

        return builder.host(host)
                      .queryParam("device_id", deviceId)
                      .queryParam("data_source_id", dataSourceId)
                      .queryParam("data_interface_id", dataInterfaceNumber)
                      .queryParam("multicast", multicast)
                      .queryParam("transcoded", transcoded)
                      .build();
    }

    /**
     * Builds one relation from nearSideOfRel to farSideOfRel: the reference and resource link
     * point at the far data source, and SELF points at the relation URI for the pair.
     */
    public static ResourceRel buildRel(final String nearSideOfRel, final String farSideOfRel, final boolean linked, final boolean editLink) {
        final ResourceRel.Builder builder = ResourceRel.builder();
        builder.linked(linked)
               .systemId(SystemIdProvider.getSystemId())
               .resourceRef(new ResourceRef(farSideOfRel, DATA_SOURCE))
               .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESOURCE, DataSourcesHandler.createUriForDataSourceById(farSideOfRel))
               .addLinks(SerenityRelationEnum.SELF, DataSourceRelsHandler.createUriForResourceRel(nearSideOfRel, farSideOfRel));
        // EDIT reuses the SELF relation URI and is added only when the caller passed editLink.
        if (editLink) {
            builder.addLinks(SerenityRelationEnum.EDIT, DataSourceRelsHandler.createUriForResourceRel(nearSideOfRel, farSideOfRel));
        }

        return builder.build();
    }
}
