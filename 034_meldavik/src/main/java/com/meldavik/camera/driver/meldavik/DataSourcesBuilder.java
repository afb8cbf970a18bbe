/*
 * Builds the video and audio data sources of one camera from the services it advertises, and keeps
 * them current. refresh first resolves the control services and URLs from a capabilities snapshot.
 * It then queries stream discovery and video output, turns each stream into a
 * VideoDataSourceConfig, and hands the id-keyed maps to three StateMaintenance collections. Their
 * change handlers create, update or stop RTSP, Atlas and HTTP sources. When discovery yields
 * endpoints, audio comes from a single RTSP source; when it yields none, audio comes from the
 * audio output catalog.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.meldavik.atlas.AtlasAudioDataSource;
import com.meldavik.camera.driver.meldavik.atlas.AtlasVideoDataSource;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.rtsp.RtcpTimestampCorrelator;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.schemas.service.audiooutput._1.Query;
import com.meldavik.schemas.service.audiooutput._1.QueryResponse;
import com.meldavik.schemas.service.audiooutput._1.StreamCatalog;
import com.meldavik.schemas.service.audiooutput._1.StreamParameters;
import com.meldavik.schemas.service.audiooutput._1.StreamQuery;
import com.meldavik.schemas.service.streamdiscovery._1.ConnectionURL;
import com.meldavik.schemas.service.streamdiscovery._1.StreamID;
import com.meldavik.schemas.service.streamdiscovery._1.StreamQueryResponse;
import com.meldavik.schemas.service.videooutput._1.VideoQuality;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.soap.Soap11FaultException;
import com.meldavik.vms.soap.SoapFaultException;
import com.meldavik.vms.soap.SoapResponseException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.StateMaintenance;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.UriUtil;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.client.Client;

import org.apache.commons.lang3.tuple.Pair;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * refresh and setTransportPreference are synchronized on the instance; the getters and stop are
 * not.
 */
public class DataSourcesBuilder {
    private static final Logger LOG = LoggerFactory
            .getLogger(DataSourcesBuilder.class);

    /**
     * Orders video sources by the natural String order of their ids, so getVideoDataSources lists
     * e.g. cam1:video/0 before cam1:video/1.
     */
    private static Comparator<VideoDataSource> dataSourceComparator = new Comparator<VideoDataSource>() {
        public int compare(VideoDataSource vds1, VideoDataSource vds2) {
            return vds1.getId().compareTo(vds2.getId());
        }
    };

    private String deviceId;
    private String modelName;
    private Host host;
    /**
     * The constructor replaces this default with its argument; later changes go through
     * setTransportPreference.
     */
    private TransportPreference transportPreference = TransportPreference.DEFAULT;
    private SoapService streamDiscovery;
    private SoapService videoOutput;
    /**
     * Never null, as the constructor checks it; when empty, orElse(null) hands null credentials to
     * the source builders.
     */
    private Optional<Credentials> credentials;
    private final Client jaxRsClient;
    /**
     * Stays empty until a video output query fails with a SOAP 1.1 fault and the ONVIF device
     * service reports a Media2 service; once set, every later refresh reads stream parameters
     * through Media2.
     */
    private Optional<OnvifService> media2Service = Optional.empty();
    /**
     * One correlator instance is handed to every RTSP video and RTSP audio source created here.
     */
    private RtcpTimestampCorrelator tsc = new MeldavikDebugRtcpCorrelator();

    /**
     * Keyed by data source id (deviceId:video/N); VideoChangeHandler supplies the callbacks that
     * build, modify and stop the sources.
     */
    private StateMaintenance<String, VideoDataSource, VideoDataSourceConfig> videoSources =
            new StateMaintenance<String, VideoDataSource, VideoDataSourceConfig>(new VideoChangeHandler());
    /**
     * Holds at most one entry, keyed deviceId:audio; the pair carries the unicast URI on the left
     * and the multicast URI on the right.
     */
    private StateMaintenance<String, RtspAudioDataSource, Pair<URI, URI>> rtspAudioSources =
            new StateMaintenance<String, RtspAudioDataSource, Pair<URI, URI>>(new RtspAudioChangeHandler());
    /**
     * Keyed deviceId:audio/N, one entry per stream in the audio output catalog.
     */
    private StateMaintenance<String, AtlasAudioDataSource, StreamParameters> atlasAudioSources =
            new StateMaintenance<String, AtlasAudioDataSource, StreamParameters>(new AtlasAudioChangeHandler());

    /**
     * Recomputed by refreshControls whenever a new capabilities snapshot differs from the stored
     * one.
     */
    private URI streamControlUrl;
    private URI videoOutputUrl;
    private URI audioOutputUrl;
    /**
     * Built lazily in getAtlasAudioConfig; refreshControls resets it to null so that a new
     * snapshot gets a freshly built service.
     */
    private SoapService audioOutput;
    private Optional<OnvifService> onvifDeviceService;
    /**
     * Last snapshot applied; refreshControls compares against it with equals to skip recomputing
     * the controls.
     */
    private MeldavikCapabilities capabilities;

    /**
     * Picks the concrete source class for each config type and decides whether to update a source
     * in place or replace it.
     */
    class VideoChangeHandler implements StateMaintenance.ChangeHandler<String, VideoDataSource, VideoDataSourceConfig> {
        /**
         * The HTTP case requires a unicast URI, because Optional.get throws NoSuchElementException
         * when it is absent.
         */
        public VideoDataSource onAddition(VideoDataSourceConfig cfg, String id) {
            switch (cfg.getType()) {
            case RTSP:
                // An absent unicast or multicast endpoint is passed as null, as are absent
                // credentials.
                return MeldavikRtspVideoDataSource.newBuilder(host)
                        .withEncoderConfiguration(cfg.getEncoderConfig())
                        .withUnicastRtspEndpoint(cfg.getUnicastUri().orElse(null))
                        .withMulticastRtspEndpoint(cfg.getMulticastUri().orElse(null))
                        .withId(id)
                        .withTransportPreference(transportPreference)
                        .withRtcpTimestampCorrelator(tsc)
                        .withCredentials(credentials.orElse(null))
                        .build();
            case ATLAS:
                // Atlas sources stream through the stream control and video output SOAP URLs
                // instead of an RTSP URL, and carry the raw stream parameters and the stream
                // number.
                return new AtlasVideoDataSource.Builder()
                        .encoderConfig(cfg.getEncoderConfig())
                        .streamControlUrl(streamControlUrl)
                        .videoOutputUrl(videoOutputUrl)
                        .id(id)
                        .transportPreference(transportPreference)
                        .streamParameters(cfg.getStreamParameters())
                        .jaxRsClient(jaxRsClient)
                        .streamNumber(cfg.getStreamNumber())
                        .build();
            case HTTP:
                return new MeldavikJpegHttpDataSource(jaxRsClient, host, id, credentials, cfg.getEncoderConfig(),
                        cfg.getUnicastUri().get());
            }
            // Reached for any type value that has no case above.
            throw new IllegalStateException("No such type");
        }

        /**
         * Recovers the config type from the runtime class; a source that is neither RTSP, HTTP nor
         * Atlas fails checkState with IllegalStateException.
         */
        private MeldavikDataSourceTypeEnum typeOf(VideoDataSource ds) {
            if (ds instanceof RtspVideoDataSource) {
                return MeldavikDataSourceTypeEnum.RTSP;
            }
            if (ds instanceof MeldavikJpegHttpDataSource) {
                return MeldavikDataSourceTypeEnum.HTTP;
            }
            Preconditions.checkState(ds instanceof AtlasVideoDataSource);
            return MeldavikDataSourceTypeEnum.ATLAS;
        }

        /**
         * Keeps the existing object when the type matches and, for RTSP, its endpoint still fits.
         * Otherwise the old source is stopped and a replacement is built under the same id.
         */
        public VideoDataSource onModify(VideoDataSource ds, VideoDataSourceConfig cfg) {
            if (typeOf(ds) == cfg.getType()) {
                switch (cfg.getType()) {
                case ATLAS:
                    AtlasVideoDataSource ads = (AtlasVideoDataSource) ds;
                    ads.setEncoderConfig(cfg.getEncoderConfig());
                    ads.setStreamParameters(cfg.getStreamParameters());
                    return ds;
                case HTTP:
                    MeldavikJpegHttpDataSource jds = (MeldavikJpegHttpDataSource) ds;
                    jds.update(cfg.getEncoderConfig(), cfg.getUnicastUri().get());
                    return ds;
                default:
                    RtspVideoDataSource rds = (RtspVideoDataSource) ds;
                    // The RTSP source is kept when either new URI equals its current endpoint;
                    // e.g. the same unicast URI with a new bitrate only updates the encoder
                    // settings.
                    if (Stream.of(cfg.getUnicastUri(),
                                  cfg.getMulticastUri())
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .anyMatch(rds.getRtspEndpoint()::equals)) {
                        LOG.debug("Rtsp URIs have not changed for {}", cfg.getId());
                        rds.updateEncoderConfiguration(cfg.getEncoderConfig());
                        return ds;
                    }
                    // A changed URI leaves the switch and falls through to the stop-and-rebuild
                    // path below.
                    break;
                }
            }
            LOG.info("Config has changed for {}", cfg.getId());
            // The old source is stopped before onAddition builds its replacement with the same id.
            ds.stop();
            return onAddition(cfg, cfg.getId());
        }

        public void onRemove(String key, VideoDataSource ds) {
            // The key is used only for logging; the source itself is stopped.
            LOG.info("Video source has gone away: {}", key);
            ds.stop();
        }
    }

    /**
     * Atlas audio sources are never rebuilt: a changed catalog entry only swaps their stream
     * parameters.
     */
    class AtlasAudioChangeHandler implements StateMaintenance.ChangeHandler<String, AtlasAudioDataSource, StreamParameters> {
        public AtlasAudioDataSource onAddition(StreamParameters params, String id) {
            return new AtlasAudioDataSource.Builder()
                    .streamControlUrl(streamControlUrl)
                    .audioOutputUrl(audioOutputUrl)
                    .transportPreference(transportPreference)
                    .streamParameters(params)
                    .id(id)
                    .jaxRsClient(jaxRsClient)
                    .build();
        }

        public AtlasAudioDataSource onModify(AtlasAudioDataSource ds, StreamParameters params) {
            ds.setStreamParameters(params);
            return ds;
        }

        public void onRemove(String key, AtlasAudioDataSource ds) {
            // Removal detaches the audio receiver instead of calling a stop method.
            ds.clearAudioReceiver();
        }
    }

    /**
     * Any change in the URI pair replaces the source instead of updating it.
     */
    class RtspAudioChangeHandler implements StateMaintenance.ChangeHandler<String, RtspAudioDataSource, Pair<URI, URI>> {
        @Override
        public RtspAudioDataSource onAddition(Pair<URI, URI> uris, String id) {
            // Either URI may be null when discovery reported no endpoint of that kind.
            return RtspAudioDataSource.builder(host)
                    .withMulticastRtspEndpoint(uris.getRight())
                    .withUnicastRtspEndpoint(uris.getLeft())
                    .withId(id)
                    .withCredentials(credentials.orElse(null))
                    .withTransportPreference(transportPreference)
                    .withCoercionSupport()
                    .withRtcpTimestampCorrelator(tsc)
                    .build();
        }

        @Override
        public RtspAudioDataSource onModify(RtspAudioDataSource ds, Pair<URI, URI> uris) {
            LOG.info("Rtsp URIs have changed for {}", ds.getId());
            // The old source's receiver is cleared before a new source is built with the same id
            // and the new URIs.
            ds.clearAudioReceiver();
            return onAddition(uris, ds.getId());
        }

        @Override
        public void onRemove(String id, RtspAudioDataSource ds) {
            LOG.info("RtspAudio source has gone away: {}", id);
            ds.clearAudioReceiver();
        }
    }

    /**
     * Derives the capabilities for cameraDevice from the SSL flag, host, port, client and
     * credentials, then delegates to the main constructor.
     */
    DataSourcesBuilder(Host host, DdfDevice cameraDevice, String modelName, int port, boolean isSSL, String deviceId,
                       Optional<Credentials> credentials, Client jaxRsClient,
                       TransportPreference transportPreference, boolean overrideRtspPort, Optional<OnvifService> onvifDeviceService) {
        this(
                host,
                new MeldavikCapabilities(
                        isSSL,
                        host,
                        port,
                        jaxRsClient,
                        credentials
                ).forDevice(cameraDevice),
                modelName,
                deviceId,
                credentials,
                jaxRsClient,
                transportPreference,
                onvifDeviceService);
    }

    /**
     * credentials and jaxRsClient must be non-null, or NullPointerException is thrown. The camera
     * is queried and all sources are built before the constructor returns.
     */
    public DataSourcesBuilder(Host host, MeldavikCapabilities capabilities, String modelName, String deviceId,
                       Optional<Credentials> credentials, Client jaxRsClient, TransportPreference transportPreference,
                       Optional<OnvifService> onvifDeviceService) {
        this.deviceId = deviceId;
        this.onvifDeviceService = onvifDeviceService;
        this.credentials = Preconditions.checkNotNull(credentials);
        this.modelName = modelName;
        this.host = host;
        this.jaxRsClient = Preconditions.checkNotNull(jaxRsClient);
        this.transportPreference = transportPreference;
        // Must come last, because refresh reads deviceId, modelName, host, credentials and the
        // client assigned above.
        refresh(capabilities);
    }

    /**
     * Controls must be resolved first, since refreshDataSources reads the services and URLs that
     * refreshControls sets.
     */
    public synchronized void refresh(MeldavikCapabilities updated) {
        refreshControls(updated);
        refreshDataSources();
    }

    private void refreshControls(MeldavikCapabilities updated) {
        // An equal snapshot leaves the services untouched, but refreshDataSources still runs and
        // queries the camera again.
        if (updated.equals(this.capabilities)) {
            return;
        }
        this.capabilities = updated;
        // Discovery comes from the advertised service, else from the fallback URL for UDI models,
        // else it is null. A null service makes getEndpoints return nothing, so every stream is
        // treated as Atlas.
        if (capabilities.supports(MeldavikCapabilities.Service.STREAM_DISCOVERY)) {
            this.streamDiscovery = capabilities.getService(MeldavikCapabilities.Service.STREAM_DISCOVERY);
        } else if (MeldavikDeviceDriver.isUdi(modelName)) {
            // UDI devices without an advertised stream discovery service use the fallback control url.
            String streamDiscoveryControlUrl = this.capabilities.getFallbackUdiStreamDiscoveryControlUrl();
            this.streamDiscovery = capabilities.getService(streamDiscoveryControlUrl);
        } else {
            this.streamDiscovery = null;
        }

        // Without an advertised stream control service, the URL is derived from the fixed control
        // path.
        this.streamControlUrl = capabilities.supports(MeldavikCapabilities.Service.STREAM_CONTROL) ?
                capabilities.getControlUri(MeldavikCapabilities.Service.STREAM_CONTROL) :
                capabilities.uriFromControl("/control/StreamControl-1");
        this.videoOutputUrl = capabilities.getControlUri(MeldavikCapabilities.Service.VIDEO);
        this.videoOutput = capabilities.getService(MeldavikCapabilities.Service.VIDEO);
        // audioOutputUrl doubles as the audio flag: when it is null, both audio config builders
        // return empty maps.
        if (capabilities.supports(MeldavikCapabilities.Service.AUDIO)) {
            this.audioOutputUrl = capabilities.getControlUri(MeldavikCapabilities.Service.AUDIO);
            // Cleared so that getAtlasAudioConfig rebuilds the service from the new capabilities.
            this.audioOutput = null;
        } else {
            this.audioOutputUrl = null;
            this.audioOutput = null;
            LOG.debug("Audio offline");
        }
    }

    private void refreshDataSources() {
            // Endpoints are fetched first because both the Media2 fallback and the per-stream
            // configs depend on them.
            List<StreamEndpoint> streamEndpoints = getEndpoints();
            List<com.meldavik.schemas.service.videooutput._1.StreamParameters> vsp = getVideoStreamParameters(streamEndpoints);
            Map<String, VideoDataSourceConfig> state = new HashMap<>();
            // The loop index serves as both data source number and stream id, so catalog entry 0
            // becomes cam1:video/0 and is matched to endpoints whose stream id is 0.
            for (int streamId = 0; streamId < vsp.size(); streamId++) {
                VideoDataSourceConfig cfg = buildVideoConfig(vsp.get(streamId), streamId, streamEndpoints, streamId);
                // A null config marks a skipped stream; its id is left out of the state map passed
                // to update.
                if (cfg != null) {
                    state.put(cfg.getId(), cfg);
                }
            }
            // The two audio kinds are exclusive. No endpoints means Atlas audio from the catalog;
            // otherwise there is one RTSP audio source.
            if (streamEndpoints.isEmpty()) {
                atlasAudioSources.update(getAtlasAudioConfig());
                rtspAudioSources.clear();
            } else {
                atlasAudioSources.clear();
                rtspAudioSources.update(buildRtspAudioConfig(streamEndpoints));
            }
            // Video is updated last, with the complete map of stream configs.
            videoSources.update(state);
    }

    /**
     * Returns null for an unknown format, for a secondary stream on a NET53-prefixed model, or
     * when endpoints exist but none has this stream id. Otherwise it returns an ATLAS config,
     * unless a matching endpoint supplies its own type.
     */
    private VideoDataSourceConfig buildVideoConfig(
            com.meldavik.schemas.service.videooutput._1.StreamParameters streamParameters,
            int dataSourceNumber,
            Collection<StreamEndpoint> rtspEndpoints,
            int streamId) {
        VideoQuality videoQuality = streamParameters.getVideoQuality();
        VideoFormat videoFormat = getFormatFromQuality(videoQuality);
        if (videoFormat == null) {
            return null;
        }

        if (  // NET53XX models only use the primary stream
                (modelName.startsWith("NET53") && dataSourceNumber > 0)) {
            LOG.debug("Skipping NET53XX secondary");
            return null;
        }

        String datasourceId = generateVideoDataSourceId(dataSourceNumber);
        // The type defaults to ATLAS and stays so when discovery returned no endpoints.
        VideoDataSourceConfig.Builder dataSource = VideoDataSourceConfig.builder()
                            .id(datasourceId)
                            .streamNumber(Integer.toString(dataSourceNumber))
                            .streamParameters(streamParameters)
                            .type(MeldavikDataSourceTypeEnum.ATLAS);
        // Bitrate and frame rate come from the video quality, with the frame rate narrowed to
        // float; the resolution comes from getResolution.
        dataSource.encoderConfig(VideoEncoderConfiguration.builder()
                .withBitsPerSecond(videoQuality.getBitrate())
                .withFramesPerSecond(videoQuality.getFramerate().floatValue())
                .withFormat(videoFormat)
                .withResolution(getResolution(streamParameters))
                .build());

        boolean missingEndpoint = true;
        // Each endpoint with this stream id sets the multicast or unicast URI, by its transmission
        // kind, and overrides the type. When several match, the last one's type wins and a later
        // URI of the same kind replaces an earlier one.
        for (StreamEndpoint e : rtspEndpoints) {
            if (e.getStreamId() == streamId) {
                if (e.isMulticast()) {
                    dataSource.multicastUri(e.getUrl());
                } else {
                    dataSource.unicastUri(e.getUrl());
                }
                dataSource.type(e.getType());
                missingEndpoint = false;
            }
        }
        // With no endpoints at all, the stream stays Atlas; with endpoints present, a stream that
        // has none of its own is dropped.
        if (missingEndpoint && !rtspEndpoints.isEmpty()) {
            LOG.info("Missing rtsp endpoint for datasource {}", datasourceId);
            return null;
        }

        return dataSource.build();
    }

    /**
     * Uses the first multicast and first unicast RTSP-type endpoints, whatever their stream ids;
     * for deviceId cam1 the only key is cam1:audio.
     */
    private Map<String, Pair<URI, URI>> buildRtspAudioConfig(List<StreamEndpoint> streamingEndpoints) {
        List<StreamEndpoint> rtspEndpoints = streamingEndpoints.stream()
                .filter(s -> s.getType() == MeldavikDataSourceTypeEnum.RTSP)
                .collect(Collectors.toList());
        // No audio service or no RTSP endpoint yields an empty map.
        if (audioOutputUrl == null || rtspEndpoints.isEmpty()) {
            return Collections.emptyMap();
        }
        // Either URI is null when no endpoint of that kind exists.
        URI multicastUri = rtspEndpoints.stream()
                .filter(StreamEndpoint::isMulticast)
                .findFirst()
                .map(StreamEndpoint::getUrl)
                .orElse(null);
        URI unicastUri = rtspEndpoints.stream()
                .filter(r -> !r.isMulticast())
                .findFirst()
                .map(StreamEndpoint::getUrl)
                .orElse(null);
        return ImmutableMap.of(deviceId + ":audio", Pair.of(unicastUri, multicastUri));
    }

    /**
     * Keys catalog entries by position: deviceId cam1 with two entries gives cam1:audio/0 and
     * cam1:audio/1.
     */
    private Map<String, StreamParameters> getAtlasAudioConfig() {
        if (audioOutputUrl == null) {
            return Collections.emptyMap();
        }
        // The service is built on first use after each capability change, since refreshControls
        // resets it to null.
        if (audioOutput == null) {
            audioOutput = capabilities.getService(MeldavikCapabilities.Service.AUDIO);
        }
        ImmutableMap.Builder<String, StreamParameters> audioSources = ImmutableMap.builder();
        Query q = new Query();
        q.setStreamQuery(new StreamQuery());
        // Nothing here catches exceptions from execute, so they propagate out of refresh.
        StreamCatalog streamCatalog =
                audioOutput.execute(q, QueryResponse.class).getStreamCatalog();

        int i = 0;
        for (StreamParameters stream : streamCatalog.getEntries().getStreamParameters()) {
            audioSources.put(String.format("%s:audio/%d", deviceId, i++), stream);
        }
        return audioSources.build();
    }

    /**
     * Stores the preference for sources built later and pushes it to the existing ones. HTTP video
     * sources match neither branch and are left unchanged.
     */
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        this.transportPreference = transportPreference;
        atlasAudioSources.getItems().forEach(a -> a.setTransportPreference(transportPreference));
        rtspAudioSources.getItems().forEach(r -> r.setTransportPreference(transportPreference));
        videoSources.getItems().forEach(ds -> {
            if (ds instanceof RtspVideoDataSource) {
                ((RtspVideoDataSource) ds).setTransportPreference(transportPreference);
            } else if (ds instanceof AtlasVideoDataSource) {
                ((AtlasVideoDataSource) ds).setTransportPreference(transportPreference);
            }
        });
    }

    public ImmutableList<VideoDataSource> getVideoDataSources() {
        // Returns a snapshot of the current video sources, sorted by id into an immutable list.
        return videoSources.getItems()
                .sorted(dataSourceComparator)
                .collect(ImmutableListCollector.create());
    }

    public Stream<AudioDataSource> getAudioDataSources() {
        // RTSP audio sources come first, then Atlas ones; each refresh clears one of the two
        // groups.
        return Stream.concat(rtspAudioSources.getItems(), atlasAudioSources.getItems());
    }

    /**
     * Matches case-insensitively against the names used by video output and by
     * media2VideoEncodingToMeldavik. Any other name yields null, and buildVideoConfig then skips
     * the stream.
     */
    private VideoFormat getFormatFromQuality(VideoQuality videoQuality) {
        // Video format
        final VideoFormat videoFormat;
        if (videoQuality.getFormat().equalsIgnoreCase("H.264")) {
            videoFormat = VideoFormat.H264;
        } else if (
                videoQuality.getFormat().equalsIgnoreCase("MJpeg")
                || videoQuality.getFormat().equalsIgnoreCase("JPEG")) {
            videoFormat = VideoFormat.MJPEG;
        } else if (videoQuality.getFormat().equalsIgnoreCase("Mpeg-4")) {
            videoFormat = VideoFormat.MPEG4;
        } else if (videoQuality.getFormat().equalsIgnoreCase("H.265")) {
            videoFormat = VideoFormat.H265;
        } else {
            videoFormat = null;
        }


        return videoFormat;
    }

    /**
     * Prefers the compatibility resolution when it has both width and height, else uses the custom
     * width and height. E.g. a compatibility width without a height falls back to the custom
     * values.
     */
    protected Resolution getResolution(com.meldavik.schemas.service.videooutput._1.StreamParameters streamParameters) {
        final int width;
        final int height;

        if (streamParameters.getCompatability() != null
                && streamParameters.getCompatability().getResolution().getWidth() != null
                && streamParameters.getCompatability().getResolution().getHeight() != null) {
            width = streamParameters.getCompatability().getResolution().getWidth().intValue();
            height = streamParameters.getCompatability().getResolution().getHeight().intValue();
        } else {
            VideoQuality videoQuality = streamParameters.getVideoQuality();
            width = videoQuality.getCustomResWidth().intValue();
            height = videoQuality.getCustomResHeight().intValue();
        }
        return new Resolution(width, height);
    }

    /**
     * Each connection adds one endpoint when its first stream id is of type video. The port passed
     * along is that of the discovery service endpoint, or its default.
     */
    protected List<StreamEndpoint> getEndpoints() {
        if (streamDiscovery == null) {
            return ImmutableList.of();
        }
        try {
            ImmutableList.Builder<StreamEndpoint> listBuilder = ImmutableList.builder();
            for (ConnectionURL connectionURL : streamDiscovery.execute(new com.meldavik.schemas.service.streamdiscovery._1.StreamQuery(),
                            StreamQueryResponse.class)
                    .getConnectionList()
                    .getConnectionURL()) {
                String url = connectionURL.getAddress();
                String transmissionType = connectionURL.getTransmission();
                // Only the first stream id of each connection is examined.
                StreamID streamID = connectionURL.getStream().get(0);
                if ("video".equals(streamID.getType())) {
                    StreamEndpoint rtspEndpoint = new StreamEndpoint(
                            url,
                            transmissionType,
                            streamID.getId(),
                            UriUtil.getPortOrDefault(streamDiscovery.getServiceEndpoint()));
                    listBuilder.add(rtspEndpoint);
                }
            }
            return listBuilder.build();
        } catch (SoapUnauthorizedException ex) {
            // Authorization failures surface as the driver's UnAuthorizedException. Other SOAP
            // faults and response errors are logged and give an empty list, which sends refresh
            // down the Atlas path.
            throw new UnAuthorizedException(ex.getMessage(), ex);
        } catch (SoapFaultException | SoapResponseException ex) {
            LOG.warn("Threw while getting rtsp endpoints for datasources", ex);
            return ImmutableList.of();
        }
    }

    /**
     * Uses Media2 once it has been found. Otherwise queries video output and, on a SOAP 1.1 fault,
     * tries to find Media2 through the ONVIF device service.
     */
    protected List<com.meldavik.schemas.service.videooutput._1.StreamParameters> getVideoStreamParameters(List<StreamEndpoint> streamEndpoints) {
    	if (media2Service.isPresent()) {
    		return getVideoStreamParametersViaMedia2(streamEndpoints);
    	}
        com.meldavik.schemas.service.videooutput._1.Query q = new com.meldavik.schemas.service.videooutput._1.Query();
        q.setStreamQuery(new com.meldavik.schemas.service.videooutput._1.StreamQuery());
        try {
			com.meldavik.schemas.service.videooutput._1.QueryResponse response =
                        videoOutput.execute(q, com.meldavik.schemas.service.videooutput._1.QueryResponse.class);

			com.meldavik.schemas.service.videooutput._1.StreamCatalog streamCatalog = response.getStreamCatalog();

			return streamCatalog.getEntries().getStreamParameters();
		} catch (Soap11FaultException ex) {
			// Without an ONVIF device service, the fault is rethrown unchanged.
			if (!onvifDeviceService.isPresent()) {
				throw ex;
			}
			OnvifCapabilities onvifCap = new OnvifCapabilities(onvifDeviceService.get());
			// The Media2 service is stored in the field, so later refreshes skip video output.
			media2Service = Optional.ofNullable(onvifCap.getMedia2Service());
			if (!media2Service.isPresent()) {
				// An ONVIF device without Media2 ends the attempt with a DriverException.
				throw new DriverException("Cannot retrieve video stream parameters via ONVIF media 2");
			}
			return getVideoStreamParametersViaMedia2(streamEndpoints);
		}
    }

    /**
     * Translates Media2 encoder configurations into video output stream parameters so that
     * buildVideoConfig treats them like a native catalog. Only the video quality is set here.
     */
    private List<com.meldavik.schemas.service.videooutput._1.StreamParameters> getVideoStreamParametersViaMedia2(List<StreamEndpoint> streamEndpoints) {
		// Take at most as many encoder configurations as there are distinct RTSP stream ids.
		long numberOfMeldavikAPIRtspStreams = streamEndpoints.stream().filter(s -> s.getType() == MeldavikDataSourceTypeEnum.RTSP)
			.map(s -> s.getStreamId())
			.collect(Collectors.toSet()).size();
    	
		GetVideoEncoderConfigurations gvec = new GetVideoEncoderConfigurations();
		GetVideoEncoderConfigurationsResponse gvecr = media2Service.get()
				.invoker(gvec, GetVideoEncoderConfigurationsResponse.class)
				.invoke();
    	List<com.meldavik.schemas.service.videooutput._1.StreamParameters> sps = new ArrayList<>();
		int vecCount = 0;
		for (VideoEncoder2Configuration vec: gvecr.getConfigurations()) {
			com.meldavik.schemas.service.videooutput._1.StreamParameters sp = new com.meldavik.schemas.service.videooutput._1.StreamParameters();
			VideoQuality vq = new VideoQuality();
			vq.setBitrate(vec.getRateControl().getBitrateLimit());
			// The frame rate limit is wrapped in a BigDecimal to fit the video quality field.
			vq.setFramerate(new BigDecimal(vec.getRateControl().getFrameRateLimit()));
			vq.setCustomResHeight((long)vec.getResolution().getHeight());
			vq.setCustomResWidth((long)vec.getResolution().getWidth());
			vq.setFormat(media2VideoEncodingToMeldavik(vec.getEncoding()));
			// A missing GOV length is stored as 1.
			vq.setGop(Optional.ofNullable(vec.getGovLength()).orElse(1));
			sp.setVideoQuality(vq);
			sps.add(sp);
			vecCount++;
			// The check runs after each addition: with 2 RTSP stream ids the first 2
			// configurations are kept, while with 0 the count never matches and every
			// configuration is kept.
			if (vecCount == numberOfMeldavikAPIRtspStreams) break;
		}
		return sps;
	}

	/**
	 * Maps ONVIF encoding names to spellings that getFormatFromQuality accepts. Anything else
	 * becomes unknown, which turns into null there, so the stream is skipped.
	 */
	private static String media2VideoEncodingToMeldavik(String encoding) {
		switch (encoding) {
			case "H264": return "H.264";
			case "JPEG": return "MJpeg";
			case "MPV4-ES" : return "Mpeg-4";
			case "H265": return "H.265";
			default: return "unknown";
		}
	}

	public void stop() {
        // Clears the Atlas audio, RTSP audio and video collections in that order, each wrapped in
        // doSuppressed, with the chain closed by finish.
        Suppressor.start()
                .doSuppressed(atlasAudioSources::clear)
                .doSuppressed(rtspAudioSources::clear)
                .doSuppressed(videoSources::clear)
                .finish();
    }

    /**
     * E.g. deviceId cam1 and number 2 give cam1:video/2, the key that refreshDataSources uses in
     * videoSources.
     */
    public String generateVideoDataSourceId(int dataSourceNumber) {
        return String.format("%s:video/%d", deviceId, dataSourceNumber);
    }
}
