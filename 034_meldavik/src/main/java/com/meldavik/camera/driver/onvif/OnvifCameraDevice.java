/*
 * Builds and runs one camera channel on an ONVIF device, tied to a single video source token, and
 * answers driver calls by delegating to a data sources manager, a media client and optional PTZ,
 * focus/iris and smart-compression helpers. Only the nested Builder creates instances. It checks
 * its inputs, fills the private fields, then calls init, which derives the id, creates the data
 * sources manager and then probes PTZ, imaging and smart compression in that order. The capability
 * set starts as stream get/set, grows during init and is rebuilt by refresh. Most public methods
 * need init to have completed, because they read dataSourceManager without a null check.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.AdvancedAnalyticZones;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.Settings;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.meldavik.advancedanalytics.AdvancedAnalyticsHelper;
import com.meldavik.camera.driver.onvif.meldavik.smartcompression.MeldavikSmartCompressionUtil;
import com.meldavik.camera.driver.onvif.meldavik.smartcompression.SmartCompressionBaseConfiguration;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifCameraDevice extends BaseCameraDevice {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifCameraDevice.class);
    /**
     * Video source token for this channel; the builder guarantees it is non-null, and it feeds the
     * id, the data sources manager and the imaging client.
     */
    private String sourceToken;
    private String id;
    /**
     * Device-wide ONVIF capabilities, read by init to decide on PTZ and imaging and passed
     * unchanged to the analytics and smart-compression helpers.
     */
    private OnvifCapabilities capabilities;
    private OnvifFocusIrisClient imagingClient;
    /**
     * Mutable set behind getCapabilities. Init adds PTZ and imaging entries to it, and refresh
     * replaces the whole set rather than changing it in place.
     */
    private Set<Capabilities>   deviceCapabilities;
    private OnvifDataSourcesManager dataSourceManager;
    private OnvifMediaClient mediaClient;
    /**
     * Stays empty until initSmartCompression stores the helper's result.
     */
    private Optional<SmartCompressionBaseConfiguration> smartCompression = Optional.empty();
    private String legacyId;

    /**
     * Private so that instances only come from Builder.build, which calls init right after this
     * constructor.
     */
    private OnvifCameraDevice(DriverContext context, int cameraNumber) {
        super(context, cameraNumber);
        deviceCapabilities = new HashSet<>();
        Collections.addAll(deviceCapabilities, Capabilities.GET_STREAM_SETTINGS,
                Capabilities.SET_STREAM_SETTINGS);
    }

    /**
     * Converts the camera number to a zero-based index; for example, camera number 1 gives source
     * index 0.
     */
    public int getSourceIndex() {
        return cameraNumber - 1;
    }

    /**
     * Only smart-compression settings are reported, so a camera without them yields whatever an
     * untouched Settings.Builder builds.
     */
    public Settings getSettings() {
        Settings.Builder builder = Settings.builder();

        getSmartCompressionSettings(builder);

        return builder.build();
    }

    private void getSmartCompressionSettings(Settings.Builder builder) {
        smartCompression
                .map(s-> s.getSmartCompressionConfiguration())
                .ifPresent(c->MeldavikSmartCompressionUtil.buildSmartCompressionSettings(c, builder));
    }

    public void setSettings(final Settings settings) {
        // Receive Settings object, parse it and make SetConfiguration API calls to ONVIF camera device
        setSmartCompressionSettings(settings);
    }

    private void setSmartCompressionSettings(final Settings settings) {
        smartCompression.ifPresent(s->s.setSmartCompressionConfiguration(settings));
    }

    /**
     * The helper's result may be null, which maps to an empty Optional.
     */
    public Optional<AdvancedAnalyticZones> getAdvancedAnalyticZones() {
        return Optional.ofNullable(AdvancedAnalyticsHelper.getDetectionZones(capabilities));
    }

    public void setAdvancedAnalyticZones(AdvancedAnalyticZones advancedAnalyticZones) {
        AdvancedAnalyticsHelper.setDetectionZones(capabilities, advancedAnalyticZones);
    }


    /**
     * Returns a snapshot copy, so later init, refresh or addCapabilites calls do not change what a
     * caller already holds.
     */
    public ImmutableSet<Capabilities> getCapabilities() {
        return ImmutableSet.copyOf(deviceCapabilities);
    }

    public void addCapabilites(Capabilities capabilites) {
        deviceCapabilities.add(capabilites);
    }

    public String getId() {
        return id;
    }

    public void setId(final String newId) {
        id = newId;
    }

    /**
     * Never empty for a built device, because the builder rejects a null token before assigning
     * it.
     */
    public Optional<String> getSourceToken() {
        return Optional.of(sourceToken);
    }

    public OnvifDataSourcesManager getDataSourcesManager() { return dataSourceManager; }


    /**
     * Refreshes the data sources first, so the PTZ client is looked up from the updated primary
     * source. The new set is built separately and assigned at the end, which drops entries added
     * earlier through addCapabilites unless PTZ or imaging report them again.
     */
    public void refresh() {
        dataSourceManager.refresh();
        Set<Capabilities> updated = new HashSet<>();
        // streams can always be set or put
        Collections.addAll(updated, Capabilities.GET_STREAM_SETTINGS,
                Capabilities.SET_STREAM_SETTINGS);
        getPtzClient().ifPresent((ptz) -> updated.addAll(ptz.getCapabilities()));
        if(imagingClient != null) {
            updated.addAll(imagingClient.getCapabilities());
        }
        deviceCapabilities = updated;
    }

    @Override
    public boolean isOnline() {
        boolean online = super.isOnline();
        return online && dataSourceManager.isVideoConfigured();
    }

    /**
     * True when the media client lists two or more video source tokens.
     */
    protected boolean hasMultipleChannels() {
        return mediaClient.getVideoSourceTokens().size() > 1;
    }

    /**
     * Stores the preference in the base field, which init reads when it creates the manager, and
     * forwards it to the manager when one exists.
     */
    public void setTransportPreference(TransportPreference transportPreference) {
        super.transportPreference = transportPreference;
        if(dataSourceManager != null) {
            dataSourceManager.setTransportPreference(transportPreference);
        }
    }

    public ImmutableList<VideoDataSource> getVideoDataSources() {
        return dataSourceManager.getVideoDataSources().stream()
                .collect(ImmutableListCollector.create());
    }

    /**
     * Returns the controller only when a primary data source has a PTZ client that reports itself
     * configured; otherwise it throws UnsupportedOperationException.
     */
    public PTZController getPTZController() {

        Optional<OnvifPTZController> client = getPtzClient();
        if (client.isPresent() && client.get().isConfigured()) {
            return client.get();
        }
        throw new UnsupportedOperationException();
    }

    public FocusIrisController getFocusIrisController() {
        if(imagingClient != null) {
            return imagingClient;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Takes the snapshot through the profile of the primary data source; a missing manager or
     * missing primary source raises DriverException.
     */
    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {

        if(dataSourceManager == null) {
            throw new DriverException("No data sources are present.");
        }

        Optional<String> profileToken = dataSourceManager.getPrimaryDataSource().map((s) -> s.getProfileToken());

        if(!profileToken.isPresent()) {
            throw new DriverException("Could not get the token for the primary proile.");
        }

        return mediaClient.getSnapshot(profileToken.get());


    }

    public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
        return dataSourceManager.getStreamSettings();
    }



    public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting> settingsMap) {
        dataSourceManager.setStreamSettings(settingsMap);
    }

    /**
     * Copies each width and height into a new mutable list, which is empty when the manager offers
     * no resolutions for that stream and encoding.
     */
    public List<Resolution> getAvailableResolutions(boolean isPrimary, String encoding) {
        ArrayList<Resolution> resList = new ArrayList<>();
        ImmutableList<VxResolution<?>> vxRes = dataSourceManager.getAvailableResolutions(isPrimary, encoding);
        vxRes.forEach((vxR) -> {
            Resolution r = new Resolution(vxR.getWidth(), vxR.getHeight());
            resList.add(r);
        });
        return resList;
    }

    /**
     * The base shutdown comes before the primary source's PTZ client is closed, and both steps go
     * through the same Suppressor chain.
     */
    @Override
    protected void shutdown() {
        Suppressor.start()
            .doSuppressed(()->super.shutdown())
            .doSuppressed(()->getPtzClient().ifPresent((p)->p.close()))
            .finish();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The id joins the device id and source token; for example, device id "abc" and token "vs1"
     * give "abc:vs1". Any exception raised while building the manager or probing features is
     * wrapped with the host name.
     */
    private void init() throws DriverException {
        DeviceInformation info = mediaClient.getDeviceInfo();
        id = String.format("%s:%s", info.getId(), sourceToken);

        try {
            // Create a manager to handle the associated data sources / profiles
            dataSourceManager = OnvifDataSourcesManager.builder()
                    .withCameraId(getId())
                    .withSourceIndex(getSourceIndex())
                    .withVideoSourceToken(sourceToken)
                    .withTransportPreference(transportPreference)
                    .withMediaClient(mediaClient)
                    .build();
            // These must come after the manager exists, because initPtz reaches the PTZ client
            // through the manager's primary data source.
            initPtz();
            initImaging();
            initSmartCompression();
        } catch(Exception e) {
            throw ExceptionUtil.toProperException(e, "Unable to initialize data source for for '%s'",
                    getContext().getHost());
        }
    }

    /**
     * smartCompression stays empty when the camera offers no Meldavik smart compression
     * configuration, and then getSettings and setSettings do nothing.
     */
    private void initSmartCompression() {
        // Smart compression is configured only from whatever tokens getOnvifVecTokens derives from
        // the device capabilities.
        Pair<String, String> onvifVecTokens = MeldavikSmartCompressionUtil.getOnvifVecTokens(capabilities);
        smartCompression =
                MeldavikSmartCompressionUtil.getBaseSmartCompressionConfig(capabilities, onvifVecTokens);
    }

    private void initImaging() {

        // The client is kept only when it reports itself configured. Otherwise imagingClient stays
        // null, and getFocusIrisController throws UnsupportedOperationException.
        if(capabilities.supportsImaging()) {
            OnvifFocusIrisClient cli = new OnvifFocusIrisClient(capabilities.getImagingService(), sourceToken);

            if(cli.isConfigured()) {
                LOG.info("Device '{}' supports Focus/Iris adding FocusIris controller",
                        getContext().getHost());
                imagingClient = cli;
                deviceCapabilities.addAll(cli.getCapabilities());
            }
        }

    }

    private void initPtz() {
        // Only capabilities are recorded here; the controller is not stored and is looked up again
        // from the primary data source each time.
        if(capabilities.supportsPTZ()) {
            Optional<OnvifPTZController> client = getPtzClient();

            if (client.isPresent() && client.get().isConfigured()) {
                LOG.info("Device '{}' supports PTZ adding PTZ controller",
                        getContext().getHost());
                deviceCapabilities.addAll(client.get().getCapabilities());
            }
        }
    }

    /**
     * Empty when the manager has no primary data source. The manager must already exist, so calls
     * have to come after init.
     */
    public Optional<OnvifPTZController> getPtzClient() {
        return dataSourceManager.getPrimaryDataSource().map((s) -> s.getAssociatedPTZClient());
    }

    /**
     * True as soon as any video data source matches the token; false when none match or there are
     * no sources.
     */
    public boolean matchesAnalyticsToken(String token) {
        return dataSourceManager.getVideoDataSources().stream()
                .map((s) -> s.matchesAssociatedAnalyticsToken(token))
                .filter((b)->b)
                .findFirst()
                .orElse(false);
    }

    /**
     * Collects the required inputs for a device. clear resets every field except context and
     * restores UNICAST as the default transport.
     */
    public static class Builder {

        private Integer cameraIndex;
        private String videoSourceToken;
        private DriverContext context;
        private TransportPreference transportPreference;
        private OnvifCapabilities capabilities;
        private OnvifMediaClient mediaClient;

        public Builder() {
            clear();
        }

        public Builder clear() {
            cameraIndex = null;
            videoSourceToken = null;
            capabilities = null;
            transportPreference = TransportPreference.UNICAST;
            mediaClient = null;
            return this;
        }

        /**
         * Unlike the other setters this accepts null, which build then rejects.
         */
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
         * Each missing input makes checkState throw IllegalStateException. The fields are assigned
         * before init because init reads mediaClient, sourceToken, capabilities and
         * transportPreference.
         */
        public synchronized OnvifCameraDevice build() throws DriverException {
            Preconditions.checkState(cameraIndex != null , "Camera index must be defined");
            Preconditions.checkState(videoSourceToken != null, "VideoSource token must be defined");
            Preconditions.checkState(context != null, "Driver context must be defined");
            Preconditions.checkState(capabilities != null, "Capabilities must be defined");
            Preconditions.checkState(mediaClient != null, "OnvifMediaClient must be defined");
            OnvifCameraDevice device = new OnvifCameraDevice(context, cameraIndex);
            device.transportPreference = transportPreference;
            device.mediaClient = mediaClient;
            device.capabilities = capabilities;
            device.sourceToken = videoSourceToken;
            device.init();

            return device;
        }
    }

    /**
     * Stored as given; a null value makes getMeldavikLegacyId return empty.
     */
    public void setMeldavikLegacyId(String legacyId) {
        this.legacyId = legacyId;
    }

    /**
     * Empty until setMeldavikLegacyId has been called with a non-null value.
     */
    public Optional<String> getMeldavikLegacyId() {
        return Optional.ofNullable(legacyId);
    }
}
