/*
 * Models one video source of an ONVIF camera as a driver device. Builder checks its required
 * inputs, copies them into a new device and calls init, which derives the id, builds the data
 * sources manager and then adds PTZ and imaging capabilities, smart compression and analytics
 * state in a fixed order. After that, most calls delegate to the data sources manager, the media
 * client or the analytics helper, all sharing the same capabilities object and source token.
 * refresh later rebuilds the capability set and re-reads analytics and data source state from the
 * device.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.meldavik.camera.driver.api.AdvancedAnalyticZones;
import com.meldavik.camera.driver.api.AnalyticCapability;
import com.meldavik.camera.driver.api.AnalyticTypeEnum;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.SmartCompressionConfig;
import com.meldavik.camera.driver.api.ThermalEtdConfig;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.meldavik.advancedanalytics.AdvancedAnalyticsHelper;
import com.meldavik.camera.driver.onvif.meldavik.smartcompression.MeldavikSmartCompressionUtil;
import com.meldavik.camera.driver.onvif.meldavik.smartcompression.SmartCompressionHelper;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifCameraDevice extends BaseCameraDevice {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifCameraDevice.class);
    /**
     * Set once by Builder from a non-null value; it feeds the id, the data sources manager and the
     * imaging client.
     */
    private String sourceToken;
    private String id;
    private OnvifCapabilities capabilities;
    private OnvifFocusIrisClient imagingClient;
    /**
     * Always starts with GET and SET stream settings; PTZ and imaging entries are added by init
     * and recomputed by refresh.
     */
    private Set<Capabilities> deviceCapabilities;
    private OnvifDataSourcesManager dataSourceManager;
    private OnvifMediaClient mediaClient;
    /**
     * Stays empty until initSmartCompression runs; setSmartCompression throws
     * UnsupportedOperationException while it is empty.
     */
    private Optional<SmartCompressionHelper> smartCompression = Optional.empty();
    private AdvancedAnalyticsHelper analyticsHelper;
    /**
     * Holds either the builder's render type or, after init, the type mapped from the data sources
     * manager's view mode.
     */
    private Optional<String> viewMode = Optional.empty();
    private String legacyId;

    /**
     * Private so that instances come only from Builder, which fills the remaining fields and runs
     * init before returning.
     */
    private OnvifCameraDevice(DriverContext context, int cameraNumber) {
        super(context, cameraNumber);
        deviceCapabilities = new HashSet<>();
        Collections.addAll(deviceCapabilities, Capabilities.GET_STREAM_SETTINGS, Capabilities.SET_STREAM_SETTINGS);
    }

    public Optional<SmartCompressionConfig> getSmartCompression() {
        return this.smartCompression.map(SmartCompressionHelper::getSmartCompressionConfiguration);
    }

    public void setSmartCompression(SmartCompressionConfig cfg) {
        SmartCompressionHelper helper =
                this.smartCompression.orElseThrow(UnsupportedOperationException::new);
        helper.setSmartCompressionConfiguration(cfg);
    }

    public List<Object> getAnalyticsConfig() {
        return this.analyticsHelper.getAnalyticsConfig();
    }

    public List<AnalyticTypeEnum> getSupportedAnalytics(List<AnalyticCapability> analyticCapabilities) {
        return analyticsHelper.getSupportedAnalytics(analyticCapabilities);
    }

    /**
     * Splits the mixed config list by type: every AdvancedAnalyticZones entry is applied together,
     * and only the first ThermalEtdConfig counts.
     */
    public void configureAnalytics(List<Object> analyticsConfig) {
        List<AdvancedAnalyticZones> zones = CollectionUtils.instancesOf(analyticsConfig, AdvancedAnalyticZones.class)
                .collect(Collectors.toList());
        ThermalEtdConfig etdConfig = CollectionUtils.instancesOf(analyticsConfig, ThermalEtdConfig.class)
                .findFirst()
                .orElse(null);
        // An empty zone list leaves the existing detection zones untouched rather than clearing
        // them.
        if (!zones.isEmpty()) {
            analyticsHelper.setDetectionZones(zones);
        }
        if (etdConfig != null) {
            // When detection is enabled, both the normal range and the timeout must be present,
            // since get is called on each.
            if (etdConfig.isEnabled()) {
                analyticsHelper.configurePersonTemperatureDetection(etdConfig.getNormalRange().get(), etdConfig.getTimeout().get());
            } else {
                analyticsHelper.disablePersonTemperatureDetection();
            }
        }
        // Runs even when nothing above was applied, so the helper re-reads its state on every
        // call.
        analyticsHelper.refresh();
    }

    /**
     * Returns a copy so callers cannot change the live set, which refresh may replace at any time.
     */
    public ImmutableSet<Capabilities> getCapabilities() {
        return ImmutableSet.copyOf(deviceCapabilities);
    }

    /**
     * The entry lasts only until the next refresh, which rebuilds the set without it.
     */
    public void addCapabilites(Capabilities capabilites) {
        deviceCapabilities.add(capabilites);
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Needs dataSourceManager to be built, so it works only after init; the new id is pushed to
     * the manager to keep both in step.
     */
    public void setId(String newId) {
        this.id = newId;
        dataSourceManager.setCameraId(newId);
    }

    public Optional<String> getSourceToken() {
        return Optional.of(this.sourceToken);
    }

    public OnvifDataSourcesManager getDataSourcesManager() {
        return dataSourceManager;
    }

    /**
     * Builds a new set and swaps it in at the end, so capabilities the device no longer reports
     * are dropped instead of piling up.
     */
    public void refresh() {
        dataSourceManager.refresh();
        Set<Capabilities> updated = new HashSet<>();
        Collections.addAll(updated, Capabilities.GET_STREAM_SETTINGS, Capabilities.SET_STREAM_SETTINGS);
        // As in initPtz, PTZ capabilities are added only when PTZ is supported and the PTZ client
        // reports itself configured.
        getPtzClient().filter(ptz -> capabilities.supportsPTZ() && ptz.isConfigured())
                .ifPresent(ptz -> updated.addAll(ptz.getCapabilities()));
        // imagingClient is only ever set by initImaging, so Focus/Iris capabilities are the ones
        // found at build time.
        if (imagingClient != null) {
            updated.addAll(imagingClient.getCapabilities());
        }
        deviceCapabilities = updated;
        analyticsHelper.refresh();
        // Stopping multicast again here matches init, for devices whose capabilities ask for it.
        if (capabilities.shouldIssueStopMulticastStreaming()) {
            mediaClient.stopMulticastStreaming();
        }
    }

    @Override
    public boolean isOnline() {
        // A device counts as online only if the base check passes and the data sources manager
        // reports video as configured.
        boolean online = super.isOnline();
        return online && dataSourceManager.isVideoConfigured();
    }

    /**
     * Example: two video source tokens on the device give true, and init then passes the camera
     * number to the data sources manager.
     */
    protected boolean hasMultipleChannels() {
        return mediaClient.getVideoSourceTokens().size() > 1;
    }

    public void setTransportPreference(TransportPreference transportPreference) {
        this.transportPreference = transportPreference;
        // Before init the manager is null, so the preference is only stored and reaches the
        // manager through its builder.
        if (this.dataSourceManager != null) {
            this.dataSourceManager.setTransportPreference(transportPreference);
        }
    }

    @Override
    public ImmutableList<VideoDataSource> getVideoDataSources() {
        return dataSourceManager.getVideoDataSources().stream()
                .collect(ImmutableListCollector.create());
    }

    /**
     * Throws UnsupportedOperationException unless a PTZ client exists and reports itself
     * configured.
     */
    public PTZController getPTZController() {
        Optional<OnvifPTZController> client = getPtzClient();
        if (client.isPresent() && client.get().isConfigured()) {
            return client.get();
        }
        throw new UnsupportedOperationException();
    }

    public FocusIrisController getFocusIrisController() {
        if (this.imagingClient != null) {
            return this.imagingClient;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The snapshot is taken through the primary data source's profile token; a missing manager or
     * a missing primary source both end in DriverException.
     */
    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
        if (this.dataSourceManager == null) {
            throw new DriverException("No data sources are present.");
        }
        Optional<String> profileToken = this.dataSourceManager.getPrimaryDataSource()
                .map(OnvifRtspVideoDataSource::getProfileToken);
        if (!profileToken.isPresent()) {
            throw new DriverException("Could not get the token for the primary proile.");
        }
        return mediaClient.getSnapshot(profileToken.get());
    }


    @Override
    public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
        return dataSourceManager.getStreamSettings();
    }

    public void setStreamSettings(Map<String, VideoStreamSettings> settingsMap) {
        dataSourceManager.setStreamSettings(settingsMap);
    }

    @Override
    protected void shutdown() {
        // Runs the base shutdown first and then closes the PTZ client, if there is one, with each
        // step wrapped by the Suppressor chain.
        Suppressor.start()
                .doSuppressed(() -> super.shutdown())
                .doSuppressed(() -> getPtzClient().ifPresent(OnvifPTZController::close))
                .finish();
    }

    public void resetLineCounter(String lineCounterId) {
        analyticsHelper.resetLineCounter(lineCounterId);
    }

    /**
     * Passes a fresh empty list to getSupportedAnalytics and then looks for the reset capability
     * in that same list, ignoring the returned value.
     */
    public boolean isLineCounterResetSupported() {
        List<AnalyticCapability> supportedCapabilities = new ArrayList<>();
        analyticsHelper.getSupportedAnalytics(supportedCapabilities);
        return supportedCapabilities.contains(AnalyticCapability.OBJECT_LINE_COUNTER_RESET);
    }


    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters: the id must exist before the manager is built, the manager before the view
     * mode and PTZ client, and PTZ before imaging and analytics.
     */
    private void init() throws DriverException {
        DeviceInformation info = mediaClient.getDeviceInfo();
        // Example: device id "ABC123" and source token "VideoSource_1" give
        // "ABC123:VideoSource_1".
        this.id = String.format("%s:%s", info.getId(), this.sourceToken);
        try {
            OnvifDataSourcesManager.Builder dataSourceManagerBuilder = OnvifDataSourcesManager.builder()
                    .withCameraId(getId())
                    .withVideoSourceToken(sourceToken)
                    .withTransportPreference(transportPreference)
                    .withMediaClient(this.mediaClient);
            if (hasMultipleChannels()) {
                dataSourceManagerBuilder.withCameraNumber(this.cameraNumber);
            }
            this.dataSourceManager = dataSourceManagerBuilder.build();
            // Overwrites the view mode that Builder set, so a render type given to the builder
            // does not survive a successful init.
            this.viewMode = mapViewModeToRenderType(dataSourceManager.getViewMode());
            if (capabilities.shouldIssueStopMulticastStreaming()) {
                mediaClient.stopMulticastStreaming();
            }
            initPtz();
            initImaging();
            initSmartCompression();
            this.analyticsHelper.refresh();
        } catch (Exception e) {
            // Any failure after the id is set is rethrown through ExceptionUtil with the host name
            // in the message.
            throw ExceptionUtil.toProperException(e, "Unable to initialize data source for for '%s'", getContext().getHost());
        }
    }

    /**
     * The helper is built from the capabilities and this device and may come back empty.
     */
    private void initSmartCompression() {
        List<String> onvifVecTokens = MeldavikSmartCompressionUtil.getOnvifVecTokens(capabilities);
        this.smartCompression = MeldavikSmartCompressionUtil.getSmartCompressionHelper(capabilities, this, onvifVecTokens);
    }

    /**
     * An imaging client that is not configured is discarded, so getFocusIrisController keeps
     * throwing.
     */
    private void initImaging() {
        if (capabilities.supportsImaging()) {
            OnvifFocusIrisClient cli = new OnvifFocusIrisClient(capabilities.getImagingService(), this.sourceToken);
            if (cli.isConfigured()) {
                LOG.info("Device '{}' supports Focus/Iris adding FocusIris controller", getContext().getHost());
                this.imagingClient = cli;
                deviceCapabilities.addAll(cli.getCapabilities());
            }
        }
    }

    /**
     * No controller is stored here; getPtzClient fetches it from the data sources manager each
     * time, and only its capabilities are recorded.
     */
    private void initPtz() {
        if (capabilities.supportsPTZ()) {
            Optional<OnvifPTZController> client = getPtzClient();
            if (client.isPresent() && client.get().isConfigured()) {
                LOG.info("Device '{}' supports PTZ adding PTZ controller", getContext().getHost());
                deviceCapabilities.addAll(client.get().getCapabilities());
            }
        }
    }

    public Optional<OnvifPTZController> getPtzClient() {
        return dataSourceManager.getPTZClient();
    }

    /**
     * True as soon as any video data source claims the token; with no sources, or no match, the
     * result is false.
     */
    public boolean matchesAnalyticsToken(String token) {
        return dataSourceManager.getVideoDataSources().stream()
                .map(s -> s.matchesAssociatedAnalyticsToken(token))
                .filter(b -> b)
                .findFirst()
                .orElse(false);
    }

    /**
     * Collects the inputs a device needs and runs its full initialisation in build, so a returned
     * device is already connected and configured.
     */
    public static class Builder {

        private Integer cameraIndex;
        private String videoSourceToken;
        private DriverContext context;
        private TransportPreference transportPreference;
        private OnvifCapabilities capabilities;
        private OnvifMediaClient mediaClient;
        private String viewMode;

        public Builder() {
            clear();
        }

        /**
         * Resets to defaults: unicast transport, "STD" render type and no index, token,
         * capabilities or media client; the context is not reset.
         */
        public Builder clear() {
            this.cameraIndex = null;
            this.videoSourceToken = null;
            this.capabilities = null;
            this.transportPreference = TransportPreference.UNICAST;
            this.mediaClient = null;
            this.viewMode = "STD";
            return this;
        }

        public Builder withIndex(Integer cameraIndex) {
            this.cameraIndex = cameraIndex;
            return this;
        }

        public Builder withContext(DriverContext context) {
            this.context = Objects.requireNonNull(context);
            return this;
        }

        public Builder withVideoSourceToken(String videoSourceToken) {
            this.videoSourceToken = Objects.requireNonNull(videoSourceToken);
            return this;
        }

        public Builder withCapabilities(OnvifCapabilities capabilities) {
            this.capabilities = Objects.requireNonNull(capabilities);
            return this;
        }

        public Builder withTransportPreference(TransportPreference transportPreference) {
            this.transportPreference = Objects.requireNonNull(transportPreference);
            return this;
        }

        public Builder withMediaClient(OnvifMediaClient mediaClient) {
            this.mediaClient = Objects.requireNonNull(mediaClient);
            return this;
        }

        /**
         * Unlike the other setters this accepts null, which would make Optional.of in build throw.
         */
        public Builder withRenderType(String renderType) {
            this.viewMode = renderType;
            return this;
        }

        /**
         * The five checks make build fail fast with IllegalStateException before any device call
         * is made; synchronized only stops two threads from building on the same builder at once.
         */
        public synchronized OnvifCameraDevice build() throws DriverException {
            Preconditions.checkState(this.cameraIndex != null, "Camera index must be defined");
            Preconditions.checkState(this.videoSourceToken != null, "VideoSource token must be defined");
            Preconditions.checkState(this.context != null, "Driver context must be defined");
            Preconditions.checkState(this.capabilities != null, "Capabilities must be defined");
            Preconditions.checkState(this.mediaClient != null, "OnvifMediaClient must be defined");
            OnvifCameraDevice device = new OnvifCameraDevice(context, cameraIndex);
            device.transportPreference = this.transportPreference;
            device.mediaClient = this.mediaClient;
            device.capabilities = this.capabilities;
            device.sourceToken = this.videoSourceToken;
            device.analyticsHelper = new AdvancedAnalyticsHelper(capabilities);
            device.viewMode = Optional.of(this.viewMode);
            // init talks to the device, so build can throw DriverException after the object has
            // been created.
            device.init();
            return device;
        }
    }

    /**
     * Example: "TT:Fisheye" lowercases to "tt:fisheye" and maps to FISHEYE, while "normal" maps to
     * STD; an empty input stays empty.
     */
    private Optional<String> mapViewModeToRenderType(Optional<String> viewMode) {
        if (viewMode.isEmpty()) {
            return Optional.empty();
        }
        Set<String> fisheyeStrings = Set.of("tt:fisheye", "fisheye");
        String renderType;
        if (fisheyeStrings.contains(viewMode.get().toLowerCase())) {
            renderType = RenderTypeEnum.FISHEYE.name();
        } else {
            renderType = RenderTypeEnum.STD.name();
        }
        return Optional.of(renderType);
    }

    public void setMeldavikLegacyId(String legacyId) {
        this.legacyId = legacyId;
    }

    /**
     * Replaces the render type with no mapping, so any string is kept as given.
     */
    public void setRenderType(String renderType) {
        this.viewMode = Optional.of(renderType);
    }

    public Optional<String> getMeldavikLegacyId() {
        return Optional.ofNullable(this.legacyId);
    }

    /**
     * Empty only when init found no view mode and setRenderType has not been called since.
     */
    public Optional<String> getRenderType() {
        return this.viewMode;
    }
}
