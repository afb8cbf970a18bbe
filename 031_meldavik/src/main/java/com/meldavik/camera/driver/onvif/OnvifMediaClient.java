package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.DeviceAssociation;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.meldavik.advancedanalytics.AdvancedAnalyticsHelper;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.rtsp.RtspMetadataDataSource;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.camera.onvif.soap.OnvifUtil;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.util.IdUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.util.threading.AdvancedLock;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.MetadataConfiguration;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver20.media.wsdl.ConfigurationEnumeration;
import org.onvif.ver20.media.wsdl.CreateProfile;
import org.onvif.ver20.media.wsdl.CreateProfileResponse;
import org.onvif.ver20.media.wsdl.GetProfiles;
import org.onvif.ver20.media.wsdl.GetProfilesResponse;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;
import org.onvif.ver20.media.wsdl.StopMulticastStreaming;
import org.onvif.ver20.media.wsdl.StopMulticastStreamingResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Onvif Media Client.
 */
// CHECKSTYLE OFF
@SuppressWarnings({"PMD.AvoidStringBufferField", "PMD.GodClass", "PMD.CouplingBetweenObjects", "unused"})
// CHECKSTYLE ON
public class OnvifMediaClient {
    protected static final Logger LOG = LoggerFactory.getLogger(OnvifMediaClient.class);
    private static final String PROFILE_MAP_KEY = "profiles";
    private static final ObjectMapper MAPPER = ObjectMapperFactory.createDefaultMapper()
            .disable(SerializationFeature.INDENT_OUTPUT);
    protected final OnvifCapabilities capabilities;
    protected final OnvifDriverConfiguration driverConfig;
    protected final ImmutableList<String> videoSourceTokens;
    protected final int audioSourceCount;
    protected final AdvancedLock syncRequestLock = new AdvancedLock();
    protected final boolean enableSynchronization;
    protected final OnvifService mediaService;
    protected final boolean isMedia2;
    private final Map<String, OnvifAudioInputDevice> audioInputs = new LinkedHashMap<>();
    private final Map<String, OnvifMetadataDevice> metadataDevices = new HashMap<>();
    private final ProfileMap profileMap;
    private final PtzClientFactory ptzClientFactory;
    protected DeviceInformation deviceInfo;
    protected VxNamesManager vxNamesMgr;
    protected Map<String, URI> snapshotUris = new ConcurrentHashMap<>();
    protected Map<String, VxProfile> profiles = Collections.emptyMap();
    protected DriverContext ctx;
    private boolean profileMapIsDirty = false;
    private boolean isForceRtspInterleaved = false;

    /**
     * Instantiates a new Onvif Media Client.
     *
     * @param capabilities     the Onvif capabilities
     * @param deviceInfo       the Onvif device information
     * @param driverConfig     the Onvif driver configuration
     * @param ctx              the driver context
     * @param ptzClientFactory the Onvif ptz client factory
     */
    public OnvifMediaClient(OnvifCapabilities capabilities,
            OnvifDeviceInfo deviceInfo,
            OnvifDriverConfiguration driverConfig,
            DriverContext ctx, PtzClientFactory ptzClientFactory) {

        this.capabilities = capabilities;
        this.driverConfig = driverConfig;
        this.ctx = ctx;
        this.ptzClientFactory = ptzClientFactory;
        this.isMedia2 = capabilities.supportsMedia2();
        // Media2 is used whenever the device supports it. The chosen service must be non-null, or
        // construction fails immediately.
        this.mediaService = Objects.requireNonNull(isMedia2
                ? capabilities.getMedia2Service()
                : capabilities.getMedia1Service());
        LOG.info("Using ONVIF Media{} Service for {}", isMedia2 ? "2" : "1", capabilities.getHost());

        this.enableSynchronization = !driverConfig.isSynchronizationDisabled(deviceInfo.getManufacturer());

        videoSourceTokens = SourcesHelper.getVideoTokens(capabilities);
        String manufacturer = deviceInfo.getManufacturer();
        String modelNumber = deviceInfo.getModelNumber();
        DeviceTypeEnum deviceType = driverConfig.isDeviceAnEncoder(manufacturer, modelNumber) ? DeviceTypeEnum.ENCODER
                : DeviceTypeEnum.CAMERA;

        this.deviceInfo = DeviceInformation.builder()
                .withId(deviceInfo.getId())
                .withDeviceType(deviceType)
                .withFirmwareVersion(deviceInfo.getFirmwareVersion())
                .withMacAddress(deviceInfo.getMacAddress())
                .withVendor(manufacturer)
                .withModelNumber(modelNumber)
                .withSerialNumber(deviceInfo.getSerialNumber())
                .build();

        this.isForceRtspInterleaved = driverConfig.isForceRtspInterleaved(deviceInfo.getManufacturer(),
                deviceInfo.getModelNumber());

        this.audioSourceCount = SourcesHelper.getAudioTokens(this.capabilities).size();

        // If the map is not in the private data, check the driver environment properties
        this.profileMap = ctx.getDeviceData().get(PROFILE_MAP_KEY, ProfileMap.class)
                .orElseGet(() -> ctx.getDriverEnvironment()
                        .getData(deviceInfo.getId())
                        .map(s -> {
                            try {
                                return MAPPER.readValue(s, ProfileMap.class);
                            } catch (Exception ex) {
                                LOG.warn("Could not convert JSON '{}' to profile map", s);
                                // Returning null from map() makes the Optional empty, so
                                // unparseable JSON falls through to the empty map.
                                return null;
                            }
                        })
                        .orElse(new ProfileMap(new HashMap<>())));

        // The profile cache must be filled before any data source lookup, because every lookup
        // reads from profiles.
        this.refreshProfiles();
    }

    /**
     * Factory interface for PtzClients
     */
    public interface PtzClientFactory {

        /**
         * Create an instance of the PtzClient
         *
         * @param caps            the capabilities
         * @param profileToken    the profile token
         * @param ptzConfig       the ptz configuration
         *
         * @return a PtzClient instance
         */
        OnvifPTZController createPtzClient(OnvifCapabilities caps,
                                           String profileToken,
                                           PTZConfiguration ptzConfig);
    }

    /**
     * Gets the video source token for the given VxProfile.
     *
     * @param p the VxProfile
     *
     * @return the video source token for the profile, null if no token
     */
    private static String getVideoSourceToken(VxProfile p) {
        return Optional.ofNullable(p)
                .map(VxProfile::getVideoSource)
                .map(VideoSourceConfiguration::getSourceToken)
                .orElse(null);
    }

    /**
     * Get all the available video source tokens.
     *
     * @return the list of video source tokens
     */
    public ImmutableList<String> getVideoSourceTokens() {
        return videoSourceTokens;
    }

    /**
     * Get the audio input devices.
     *
     * @return the list of audio input devices
     */
    public ImmutableList<OnvifAudioInputDevice> getAudioInputDevices() {
        return ImmutableList.copyOf(audioInputs.values());
    }

    /**
     * Get the metadata devices.
     *
     * @return the list of metadata devices
     */
    public ImmutableList<MetadataDevice> getMetadataDevices() {
        return ImmutableList.copyOf(metadataDevices.values());
    }

    /**
     * Adds a metadata device to the metadataDevices map.
     *
     * @param dsm       the OnvifDataSourcesManager instance to use
     * @param mediaType the metadata media type
     */
    public void addMetadataDevice(OnvifDataSourcesManager dsm, MediaType mediaType) {
        OnvifMetadataDevice.Builder deviceBuilder = OnvifMetadataDevice.newBuilder();
        metadataDevices.put(dsm.getVideoSourceToken(), deviceBuilder
                .withId(dsm.getCameraId())
                .withMediaType(mediaType)
                .withAssociatedDevice(new DeviceAssociation(dsm.getCameraId(),
                        DeviceAssociation.Type.VIDEO))
                .withDataSourceManager(dsm)
                .withName(MetadataDevice.buildMetadataDeviceName(getDeviceInfo(), dsm.getCameraNumber()))
                .build());
    }

    /**
     * Gets device info.
     *
     * @return the deviceInfo
     */
    public DeviceInformation getDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * Updates the device information.
     *
     * @param deviceInfo the device info to use
     */
    public void updateDeviceInfo(DeviceInformation deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Get the number of audio sources.
     *
     * @return the audio source count
     */
    public int getAudioSourceCount() {
        return audioSourceCount;
    }

    /**
     * Remove URI from snapshotUris using key of source.profileToken if present.
     *
     * @param source the profile object the key should be retrieved from
     */
    public void removeSnapshotUri(Optional<OnvifRtspVideoDataSource> source) {
        synchronized (snapshotUris) {
            // map() is used here only for its side effect, removing the entry when the source is
            // present.
            source.map(s -> snapshotUris.remove(s.getProfileToken()));
        }
    }

    /**
     * Determines the number of data sources based on video encoder instances.
     *
     * @return the number of data sources supported
     */
    public int getDataSourceCount() {
        try {
            int vecInstances = 0;
            if (isMedia2) {
                GetVideoEncoderConfigurations vecRequest = new GetVideoEncoderConfigurations();
                vecInstances = mediaService.invoker(vecRequest, GetVideoEncoderConfigurationsResponse.class)
                        .invoke()
                        .getConfigurations()
                        .size();
            } else {
                org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurations vecRequest =
                        new org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurations();
                vecInstances = mediaService.invoker(vecRequest, org.onvif.ver10.media.wsdl
                                .GetVideoEncoderConfigurationsResponse.class)
                        .invoke()
                        .getConfigurations()
                        .size();
            }

            // Converts the encoder configuration count into instances per video source. For
            // example, 6 configurations over 2 sources gives 3. With no video sources this divides
            // by zero, the catch handles it, and the method falls back to 2.
            return vecInstances / videoSourceTokens.size();
        } catch (Exception ex) {
            LOG.warn("Getting VEC instance failed at '{}' - {}", capabilities.getHost(), ex.getMessage());
        }

        return 2; // always expect primary + secondary
    }

    /**
     * Return {@link SourceSet} of the tertiary, secondary, and primary instances.
     *
     * @param dsm The {@link OnvifDataSourcesManager} to utilize for instantiating data sources
     *
     * @return the data source instance
     */
    public SourceSet getDataSources(OnvifDataSourcesManager dsm) {
        SourceSet ret = new SourceSet();
        // List to be used a loop control, specifically to prevent previous video encoders from being reused.
        List<String> excludeVecTokens = new ArrayList<>();
        int dataSourceCount = getDataSourceCount();
        // At most three tiers are built: primary, secondary and tertiary.
        dataSourceCount = Math.min(dataSourceCount, 3);

        Optional<String> preferredVscToken = Optional.empty();
        // Stream numbers are 1-based, and 1 is always the primary stream.
        for (int i = 1; i <= dataSourceCount; i++) {
            OnvifRtspVideoDataSource dataSource = getDataSource(dsm, preferredVscToken, excludeVecTokens, i);
            if (i == 1) { // Primary
                if (dataSource == null) {
                    LOG.warn("Unable to locate matching profile for video source '{}', "
                            + "a primary profile is not available", dsm.getVideoSourceToken());
                    // Without a primary stream no lower tiers are attempted, so the returned set
                    // stays empty.
                    return ret;
                }

                // Reads the token that getDataSource just recorded for stream 1. Lower tiers then
                // prefer the same video source configuration as the primary.
                Optional<String> primaryToken = getProfileToken(dsm.getVideoSourceToken(), 1);
                if (primaryToken.isPresent()) {
                    Optional<VxProfile> primary = Optional.ofNullable(profiles.get(primaryToken.get()));
                    preferredVscToken = primary.map(VxProfile::getVideoSource)
                            .map(ConfigurationEntity::getToken);
                }
            }

            ret.set(i, dataSource);
        }
        return ret;
    }

    private Optional<String> getProfileToken(String videoSourceToken, int streamNumber) {
        return Optional.ofNullable(getMapping(videoSourceToken))
                .flatMap(m -> m.getProfile(streamNumber));
    }

    /**
     * Get the video source token for the provided profile token.
     *
     * @param profileToken the profile token to lookup
     *
     * @return the video source token
     */
    public Optional<String> getProfileVideoSourceToken(String profileToken) {
        String videoSourceToken = null;
        if (profiles.containsKey(profileToken)) {
            videoSourceToken = profiles.get(profileToken)
                    .getVideoSource()
                    .getSourceToken();
        }

        return Optional.ofNullable(videoSourceToken);
    }

    private ProfileTokenMapping getMapping(String videoSourceToken) {
        return profileMap.getMap().get(videoSourceToken);
    }

    private void setToken(String videoSourceToken, String profileToken, int streamNumber) {
        ProfileTokenMapping mapping = getMapping(videoSourceToken);
        // A new mapping is always started as the primary entry, whatever streamNumber is, and it
        // does not set profileMapIsDirty. A first-time mapping is therefore only persisted if a
        // later change marks the map dirty.
        if (mapping == null) {
            ProfileTokenMapping.Builder builder = new ProfileTokenMapping.Builder();
            builder.primary(profileToken);
            profileMap.getMap().put(videoSourceToken, builder.build());
        } else {
            Optional<String> currentValue = mapping.getProfile(streamNumber);
            // Comparing Optionals treats a null token the same as an absent entry, so unchanged
            // values do not mark the map dirty.
            if (!currentValue.equals(Optional.ofNullable(profileToken))) {
                mapping.setProfile(streamNumber, profileToken);
                profileMapIsDirty = true;
            }
        }
    }

    /**
     * Store the profile tokens into private data.
     */
    public void commitProfileMap() {
        // The map is only written when something changed. If the write fails the dirty flag stays
        // set, so the next commit tries again.
        if (profileMapIsDirty) {
            try {
                ctx.getDeviceData().set(PROFILE_MAP_KEY, this.profileMap);
                profileMapIsDirty = false;
            } catch (Exception ex) {
                LOG.warn("Could not convert profile map to JSON");
            }
        }
    }

    /*
     * Checks and validates the given DataSourceManager and if it is valid
     * returns an instance of its DataSource
     *
     * @param dsm the DataSourceManager object
     * @param preferredVscToken the token associated to the primary video
     *                                   source configuration
     * @param excludeVecTokens the token associated to the VidEnc configuration
     * @param streamNumber the Stream tier number (Primary, Secondary or Tertiary)
     */
    private OnvifRtspVideoDataSource getDataSource(OnvifDataSourcesManager dsm,
            Optional<String> preferredVscToken,
            List<String> excludeVecTokens,
            int streamNumber) {

        String videoSourceToken = dsm.getVideoSourceToken();

        Optional<VxProfile> profile = getProfileToken(videoSourceToken, streamNumber)
                .map(t -> profiles.get(t));

        return getOrCreateProfile(profile, dsm, preferredVscToken, videoSourceToken,
                excludeVecTokens, streamNumber);
    }

    private OnvifRtspVideoDataSource getOrCreateProfile(Optional<VxProfile> profile,
            OnvifDataSourcesManager dsm,
            Optional<String> preferredVscToken,
            String videoSourceToken,
            List<String> excludeVecTokens,
            int streamNumber) {
        // Order matters. First the remembered profile is tried, then a profile VX created earlier,
        // then a built-in profile on devices that do not prefer creation, then a newly created
        // profile, and last the best built-in profile.
        if (profile.isPresent()) {
            profile = checkVideoConfiguration(profile, videoSourceToken, preferredVscToken,
                    excludeVecTokens, streamNumber);
        }

        if (profile.isEmpty()) {
            // Search for a profile which was created by VX for this stream.
            profile = searchForVxCreatedProfile(streamNumber, videoSourceToken);
            LOG.debug("There is a VX profile {}", profile.map(VxProfile::getName).orElse("Empty"));
            profile = checkVideoConfiguration(profile, videoSourceToken,
                    preferredVscToken, excludeVecTokens, streamNumber);
        }

        // Devices that don't prefer profile creation use an existing profile
        // instead of creating a VX profile
        if (!capabilities.prefersProfileCreation()
                && !profile.map(VxProfile::isUsable).orElse(false)) {
            // Search for an existing profile with the highest resolution.
            profile = findNextHighestQualityProfile(videoSourceToken, excludeVecTokens,
                    preferredVscToken, streamNumber);
            LOG.debug("Chose inbuilt profile {} for {} for device at [{}]",
                    profile.map(VxProfile::getName).orElse(""), streamNumber, ctx.getHost());
        }

        if (profile.isEmpty() && capabilities.supportsProfileCreation()) {
            // Start profile creation / modification.
            LOG.info("Device at [{}] either needs VX profiles to operate "
                    + "or operates best with VX profiles", ctx.getHost());
            profile = createVxProfile(streamNumber);
            // Check profile.
            profile = checkVideoConfiguration(profile, videoSourceToken,
                    preferredVscToken, excludeVecTokens, streamNumber);
            LOG.debug("Chose VX profile {} for {} for device at [{}]",
                    profile.map(VxProfile::getName).orElse(""), streamNumber, ctx.getHost());
        }

        // PTZ is only attached to the primary stream's profile.
        if (profile.isPresent() && streamNumber == 1) {
            checkPTZConfiguration(profile, dsm);
        }

        // This is the last resort. Even a newly created profile that did not become usable is
        // replaced by the best built-in profile.
        if (!profile.map(VxProfile::isUsable).orElse(false)) {
            // Search for an existing profile with the highest resolution.
            profile = findNextHighestQualityProfile(videoSourceToken, excludeVecTokens,
                    preferredVscToken, streamNumber);
            LOG.debug("Chose inbuilt profile {} for {} for device at [{}]",
                    profile.map(VxProfile::getName).orElse(""), streamNumber, ctx.getHost());
        }

        if (profile.isPresent()) {
            setToken(videoSourceToken, profile.get().getToken(), streamNumber);
            LOG.debug("Using profile {} for stream {} for device at [{}]",
                    profile.get().getName(), streamNumber, ctx.getHost());
        }

        // Audio and metadata are only associated with the primary stream
        OnvifRtspVideoDataSource ret = createVideoDataSource(profile,
                streamNumber == 1 ? getAssociatedAudioDataSource(profile, dsm) : null,
                streamNumber == 1 ? getAssociatedMetadataDataSource(profile, dsm) : null,
                checkAnalyticsConfiguration(profile),
                dsm.getCameraId(), dsm.getTransportPreference());
        if (ret == null) {
            LOG.warn("No {} profile can be created or used as-is for source {} on {}",
                    (streamNumber == 1 ? "primary" : streamNumber == 2 ? "secondary" : "tertiary"),
                    videoSourceToken,
                    capabilities.getHost());

            return null;
        } else {
            // We have a profile, therefore we have the video encoder token in use. Link this to be used
            // for subsequent searches in other profiles.
            excludeVecTokens.add(profile.get().getVideoEncoder().getToken());
        }
        return ret;
    }

    private Optional<VxProfile> searchForVxCreatedProfile(int streamNumber,
            String videoSourceToken) {
        Optional<VxProfile> profile = Optional.empty();
        for (VxProfile p : profiles.values()) {
            // A VX-named profile on the same video source wins at once. One with no video source
            // is kept only as a fallback, and the last such fallback seen is the one returned.
            if (VxNamesManager.hasMatch(p.getName(), streamNumber)) {
                String vst = getVideoSourceToken(p);
                if (videoSourceToken.equals(vst)) {
                    profile = Optional.of(p);
                    break;
                } else if (vst == null) {
                    profile = Optional.of(p);
                }
            }
        }
        return profile;
    }

    /**
     * If provided with a appropriate profile, make sure it has at least the most relevant
     * video source configuration associated with it.
     *
     * @param profile a profile
     * @param videoSourceToken token of video source
     * @param preferredVscToken token of preferred vidsrcconfig
     * @param excludeVecTokens A list of tokens to exclude a Vid Enc from being chosen
     * @param streamNumber the Stream tier number (Primary, Secondary or Tertiary)
     *
     * @return An empty profile in the case of a error.
     */
    @SuppressWarnings("PMD.NullAssignment")
    // CHECKSTYLE OFF
    private Optional<VxProfile> checkVideoConfiguration(Optional<VxProfile> profile,
            String videoSourceToken,
            Optional<String> preferredVscToken,
            List<String> excludeVecTokens,
            int streamNumber) {
        if (profile.isEmpty()) {
            // Do nothing if no profile could be found.
            return profile;
        }

        VxProfile thisProfile = profile.get();
        String name = thisProfile.getName();
        boolean isPrimary = streamNumber == 1;
        boolean isCreatedByVx = VxNamesManager.isVxProfile(name);
        Optional<VideoSourceConfiguration> vsc = profile.map(VxProfile::getVideoSource);
        // A profile whose video source configuration is missing or belongs to another source is
        // only repaired if VX created it. Any other profile is rejected.
        if (vsc.isEmpty() || !videoSourceToken.equals(vsc.get().getSourceToken())) {
            if (!isCreatedByVx) {
                LOG.warn("Not using profile {} for {}; contains incompatible video source configuration",
                        name, streamNumber == 1 ? "primary" : streamNumber == 2 ? "secondary" : "tertiary");
                return Optional.empty();
            }
            // Strip the video encoder and video source configurations from the VX profile.
            thisProfile.removeConfigurations(mediaService,
                    ConfigurationEnumeration.VIDEO_ENCODER, ConfigurationEnumeration.VIDEO_SOURCE);
            // Add the best video source configuration matching the source token to the profile.
            Optional<OnvifModelConfig> config = driverConfig.getModelConfig(
                    deviceInfo.getVendor(), deviceInfo.getModelNumber());
            Optional<String> preferredVscName = config
                    .flatMap(c -> (streamNumber == 1 ? c.getPreferredPrimaryVideoSourceConfiguration()
                            : (streamNumber == 2
                            ? c.getPreferredSecondaryVideoSourceConfiguration()
                            : c.getPreferredTertiaryVideoSourceConfiguration())));
            Optional<List<VideoSourceConfiguration>> vscs =
                    thisProfile.getConfigurations(mediaService, ConfigurationEnumeration.VIDEO_SOURCE);
            if (vscs.isPresent()) {
                vscs.get().stream()
                        .filter(c -> videoSourceToken.equals(c.getSourceToken()))
                        .min(new VideoSourceConfigurationComparator(preferredVscName, preferredVscToken))
                        .map(c -> thisProfile.addConfiguration(mediaService, c));
            }

            if (profile.map(VxProfile::getVideoSource).isEmpty()) {
                LOG.warn("No video source configuration matching {}; deleting empty profile {}", videoSourceToken, name);
                // When no source configuration could be added, the profile is still returned as
                // is. It stays unusable, and later steps pass over it.
                return profile;
            }
        }

        Optional<VxVideoEncoder> vec = profile.map(VxProfile::getVideoEncoder);
        // An encoder already taken by an earlier tier counts the same as having none.
        if (vec.isEmpty() || excludeVecTokens.contains(vec.get().getToken())) {
            if (!isCreatedByVx) {
                LOG.warn("Not using profile {} for {}; missing video encoder configuration",
                        name, streamNumber == 1 ? "primary" : streamNumber == 2 ? "secondary" : "tertiary");
                return Optional.empty();
            }
            // Remove the current VideoEncoder Configuration and get all available ones.
            profile.get().removeConfigurations(mediaService, ConfigurationEnumeration.VIDEO_ENCODER);
            Optional<List<VxVideoEncoder>> oVecs = profile.get()
                    .getConfigurations(mediaService, ConfigurationEnumeration.VIDEO_ENCODER);
            if (oVecs.isPresent()) {
                List<VxVideoEncoder> vecs = oVecs.get();
                if (profile.map(VxProfile::getVideoEncoder).isEmpty()) {
                    // Add the best video encoder configuration not already in use to the profile.
                    boolean preferJpeg = !isPrimary
                            && driverConfig.profileSConformanceModeEnabled();
                    vecs.stream()
                            .filter(c -> !excludeVecTokens.contains(c.getToken()))
                            .min(new VxVideoEncoderComparator(preferJpeg, streamNumber))
                            .map(c -> thisProfile.addConfiguration(mediaService, c));
                }
            }
        }
        return profile;
    }
    // CHECKSTYLE ON

    /**
     * If provided with a appropriate profile, make sure it has a analytics configuration associated
     * with it.
     *
     * @param profile a profile
     *
     * @return Optional analytics token when available, Optional.empty() in the case of a error.
     */
    @SuppressWarnings("PMD.NullAssignment")
    protected Optional<String> checkAnalyticsConfiguration(Optional<VxProfile> profile) {
        if (profile.isEmpty()) {
            return Optional.empty();
        }

        Optional<VideoAnalyticsConfiguration> ac = profile.map(VxProfile::getAnalytics);
        boolean isCreatedByVx = VxNamesManager.isVxProfile(profile.get().getName());
        if (ac.isEmpty()) {
            Optional<List<VideoAnalyticsConfiguration>> acs =
                    profile.get().getConfigurations(mediaService, ConfigurationEnumeration.ANALYTICS);
            if (acs.isPresent()) {
                ac = acs.get().stream().findFirst();
            }

            // An analytics configuration is only attached to VX-created profiles. For other
            // profiles the token found is still returned, even though it was not added.
            if (ac.isEmpty() || (isCreatedByVx && !profile.get().addConfiguration(mediaService, ac.get()))) {
                LOG.warn("No analytics configuration matching profile {}", profile.get().getName());
            }
        }
        return ac.map(ConfigurationEntity::getToken);
    }

    /**
     * If provided with a primary profile, make sure it has a PTZ configuration associated with it.
     *
     * @param profile a profile
     * @param dsm the OnvifDataSourcesManager
     */
    // CHECKSTYLE OFF
    @SuppressWarnings({"PMD.NullAssignment", "PMD.AvoidReassigningParameters"})
    private void checkPTZConfiguration(Optional<VxProfile> profile, OnvifDataSourcesManager dsm) {
        if (profile.isPresent() && capabilities.supportsPTZ()) {
            // Profiles that already have PTZ, and profiles not created by VX, are left unchanged.
            if (profile.map(VxProfile::getPTZ).isPresent()
                    || !VxNamesManager.isVxProfile(profile.get().getName())) {
                return;
            }
            List<PTZConfiguration> configs = null;
            if (dsm.useCompatiblePTZConfigurations()) {
                try {
                    configs = PtzConfigurationHelper.getCompatiblePTZConfigurations(capabilities,
                            profile.get().getToken());
                } catch (Exception ex) {
                    // One failure of the compatible-configurations query switches that query off
                    // for this manager, and later calls go straight to the full list.
                    dsm.disableCompatiblePTZConfigurations();
                }
            }

            if (configs == null) {
                configs = PtzConfigurationHelper.getPTZConfigurations(capabilities);
            }

            // stop at the first PTZ configuration that can be added to the profile
            configs.stream().anyMatch(c -> profile.get().addConfiguration(mediaService, c));

            if (profile.map(VxProfile::getPTZ).isEmpty()) {
                LOG.warn("No PTZ configuration matching profile {}", profile.get().getName());
            }
        }
    }

    // CHECKSTYLE ON
    /**
     * Gets audio data source.
     *
     * @param profile         the profile
     * @param dataSourceMgr the audio data source manager
     */
    // CHECKSTYLE OFF
    @SuppressWarnings({"PMD.NullAssignment"})
    protected RtspAudioDataSource getAssociatedAudioDataSource(Optional<VxProfile> profile,
            OnvifDataSourcesManager dataSourceMgr) {
        // Short-circuit if no profile or audio disabled
        if (profile.isEmpty() || !dataSourceMgr.getIsAudioEnabled()) {
            return null;
        }

        Optional<AudioSourceConfiguration> profileAudioSrc = getAudioSrcConfigForProfile(profile);
        if (profileAudioSrc.isEmpty()) {
            // When the primary profile has no usable audio source or encoder, the audio input
            // device registered for this source is dropped; those of other sources stay.
            audioInputs.values().removeIf(a -> a.getDataSourcesManager() == dataSourceMgr);
            return null;
        }

        Optional<VxAudioEncoder> profileAudioEnc = getAudioEncForProfile(profile);
        if (profileAudioEnc.isEmpty()) {
            audioInputs.values().removeIf(a -> a.getDataSourcesManager() == dataSourceMgr);
            return null;
        }

        // establish the audio input device for this data source
        addAudioInputDevice(profileAudioSrc, dataSourceMgr);

        String audioSrcToken = profileAudioSrc.get().getSourceToken();
        // The audio data source id is derived from the audio input device id plus the profile
        // token, so it stays stable across restarts.
        String audioId = UUID.nameUUIDFromBytes(
                String.format("%s:audio:%s",
                audioInputs.get(audioSrcToken).getId(), profile.get().getToken()).getBytes()).toString();
        audioId = appendAudioIdIfNecessary(audioSrcToken, audioId);

        RtspAudioDataSource.Builder builder = RtspAudioDataSource.builder(ctx.getHost())
                .withId(audioId)
                .withCredentials(mediaService.getCredentials())
                .withTransportPreference(dataSourceMgr.getTransportPreference())
                .withUnicastRtspEndpoint(VxRtspUriHelper.getUnicastUri(capabilities, profile))
                .withMulticastRtspEndpoint(VxRtspUriHelper.getAudioMulticastUri(capabilities, profile));
        if (driverConfig.isRtspKeepaliveDisabled(deviceInfo.getVendor())) {
            builder.disableRtspKeepAlives();
        }

        if (isForceRtspInterleaved) {
            builder.forceRtspInterleaved();
        }

        return builder.build();
    }
    // CHECKSTYLE ON

    private Optional<AudioSourceConfiguration> getAudioSrcConfigForProfile(Optional<VxProfile> profile) {
        Optional<AudioSourceConfiguration> profileAudioSrc =  profile.map(VxProfile::getAudioSource);
        if (profileAudioSrc.isEmpty()) {
            // add missing audio source configuration to the profile
            Optional<List<AudioSourceConfiguration>> audioSourceConfigs =
                    profile.get().getConfigurations(mediaService, ConfigurationEnumeration.AUDIO_SOURCE);

            if (audioSourceConfigs.isPresent()
                    && audioSourceConfigs.get().stream()
                            .anyMatch(c -> profile.get().addConfiguration(mediaService, c))) {
                profileAudioSrc = profile.map(VxProfile::getAudioSource);
            }
        }
        return profileAudioSrc;
    }

    private Optional<VxAudioEncoder> getAudioEncForProfile(Optional<VxProfile> profile) {
        Optional<VxAudioEncoder> profileAudioEncoder  = profile.map(VxProfile::getAudioEncoder);
        if (profileAudioEncoder.isEmpty()) {
            Optional<List<VxAudioEncoder>> audioEncoderConfigs =
                    profile.get().getConfigurations(mediaService, ConfigurationEnumeration.AUDIO_ENCODER);

            if (audioEncoderConfigs.isPresent()
                    && audioEncoderConfigs.get().stream()
                            .filter(VxAudioEncoder::isValidEncoding)
                            .anyMatch(c -> profile.get().addConfiguration(mediaService, c))) {
                profileAudioEncoder = profile.map(VxProfile::getAudioEncoder);
            }
        }
        return profileAudioEncoder;
    }

    private void addAudioInputDevice(Optional<AudioSourceConfiguration> asc, OnvifDataSourcesManager dataSourcesManager) {
        Optional<String> audioSourceTokenOpt = asc.map(AudioSourceConfiguration::getSourceToken);

        if (audioSourceTokenOpt.isPresent()) {
            String audioSourceToken = audioSourceTokenOpt.get();

            // derive ID from device info + audio source token
            UUID potentialAudioID = UUID.nameUUIDFromBytes(
                    String.format("%s:%s", getDeviceInfo().getId(), audioSourceToken).getBytes());
            // Meldavik ONVIF devices reuse the camera id. Other devices get a name-based UUID of the
            // device id and the audio source token.
            String audioDeviceId = dataSourcesManager.getIsMeldavikOnvif()
                    ? dataSourcesManager.getCameraId() : potentialAudioID.toString();

            Optional<Integer> sourceNumber = dataSourcesManager.getCameraNumber();

            // With several audio sources and no camera number, the 1-based position of the token
            // in the device's audio token list is used as the source number.
            if (sourceNumber.isEmpty() && audioSourceCount > 1) {
                ImmutableList<String> tokens = SourcesHelper.getAudioTokens(capabilities);
                int index = tokens.indexOf(audioSourceToken);
                sourceNumber = index >= 0 ? Optional.of(index + 1) : Optional.empty();
            }

            audioDeviceId = appendAudioIdIfNecessary(audioSourceToken, audioDeviceId);

            OnvifAudioInputDevice.Builder builder = OnvifAudioInputDevice.newBuilder()
                    .withId(audioDeviceId)
                    .withType(AudioInputDevice.Type.UNKNOWN)
                    .withDataSourceManager(dataSourcesManager)
                    .withName(AudioInputDevice.buildAudioDeviceName(getDeviceInfo(),
                            audioSourceCount == 1 ? Optional.empty() : sourceNumber));

            audioInputs.put(audioSourceToken, builder.build());
        }
    }

    private String appendAudioIdIfNecessary(String audioSourceToken, String audioDeviceId) {
        // For Meldavik NET65 models the audio source token is appended to the id, so each source on
        // one device gets a distinct id.
        boolean isMeldavikNet65 = StringUtils.equalsIgnoreCase(deviceInfo.getVendor(), "meldavik")
                && StringUtils.contains(deviceInfo.getModelNumber(), "NET65");
        String appendedAudioId = audioDeviceId;
        if (isMeldavikNet65) {
            appendedAudioId = String.format("%s:%s", audioDeviceId, audioSourceToken);
        }
        return appendedAudioId;
    }

    /**
     * Gets metadata data source.
     *
     * @param optProfile         the profile
     * @param dataSourcesManager the data sources manager
     */
    // CHECKSTYLE OFF
    @SuppressWarnings({"PMD.NullAssignment"})
    protected RtspMetadataDataSource getAssociatedMetadataDataSource(Optional<VxProfile> optProfile,
            OnvifDataSourcesManager dataSourcesManager) {
        // Short-circuit if no profile, metadata disabled or no analytics supported
        AdvancedAnalyticsHelper.AnalyticsType supportedAnalyticsType =
                AdvancedAnalyticsHelper.determineSupportedAnalytics(capabilities);
        if (optProfile.isEmpty()
                || !driverConfig.isMetadataEnabled()
                || supportedAnalyticsType == AdvancedAnalyticsHelper.AnalyticsType.NONE) {
            return null;
        }

        RtspMetadataDataSource.Builder builder = RtspMetadataDataSource.builder(ctx.getHost());

        // The ONVIF metadata type is used for the Meldavik DNN and Profile M analytics types. Every
        // other supported type uses the Avigilon analytics type.
        MediaType mediaType = supportedAnalyticsType != AdvancedAnalyticsHelper.AnalyticsType.MELDAVIK_DNN
                && supportedAnalyticsType != AdvancedAnalyticsHelper.AnalyticsType.PROFILE_M
                ? MediaTypes.AVIGILON_ANALYTICS
                : MediaTypes.ONVIF_METADATA;

        builder.withId(IdUtil.uuidFromParts(String.format("%s:metadata:%s",
                dataSourcesManager.getCameraId(), optProfile.get().getToken())))
                .withMediaType(mediaType)
                .withCredentials(mediaService.getCredentials())
                .withTransportPreference(dataSourcesManager.getTransportPreference())
                .withUnicastRtspEndpoint(VxRtspUriHelper.getUnicastUri(capabilities, optProfile))
                .withMulticastRtspEndpoint(VxRtspUriHelper.getMetadataMulticastUri(capabilities, optProfile));

        if (driverConfig.isTcpKeepaliveDisabled(deviceInfo.getVendor())) {
            builder.disableTcpKeepAlives();
        }
        if (driverConfig.isRtspKeepaliveDisabled(deviceInfo.getVendor())) {
            builder.disableRtspKeepAlives();
        }
        if (isForceRtspInterleaved) {
            builder.forceRtspInterleaved();
        }

        // The metadata device is registered before the profile is checked for a metadata
        // configuration. It is registered even when no configuration ends up attached.
        addMetadataDevice(dataSourcesManager, mediaType);

        addMetadataToProfile(optProfile);

        return builder.build();
    }
    // CHECKSTYLE ON

    @SuppressWarnings("PMD.NullAssignment")
    private void addMetadataToProfile(Optional<VxProfile> optProfile) {
        String name = optProfile.get().getName();
        boolean isCreatedByVx = VxNamesManager.isVxProfile(name);
        MetadataConfiguration mc = optProfile.get().getMetadata();
        // If profile is VX created and doesn't have metadata, use the first one
        // for rtsp usage
        if (mc == null) {
            if (isCreatedByVx) {
                Optional<List<ConfigurationEntity>> mcs =
                        optProfile.get().getConfigurations(mediaService, ConfigurationEnumeration.METADATA);
                if (mcs.isPresent()) {
                    VxProfile p = optProfile.get();
                    // take the first one that can be added
                    mcs.get().stream().anyMatch(c -> p.addConfiguration(mediaService, c));
                }
            } else {
                LOG.warn("Not using profile {}; contains incompatible video source configuration", name);
                // This only reassigns the local parameter. The caller's profile and the returned
                // source are not affected.
                optProfile = null;
            }
        }
    }

    /**
     * Create encoder configuration encoder configuration.
     *
     * @param vec the vec
     */
    // CHECKSTYLE OFF
    protected VideoEncoderConfiguration createEncoderConfiguration(VxVideoEncoder vec) {
        Preconditions.checkNotNull(vec);
        Preconditions.checkNotNull(vec.getEncoding());
        Preconditions.checkNotNull(vec.getResolution());

        final VideoFormat format = EncodingMapper.toVideoFormat(vec.getEncoding());
        final int width = vec.getResolution().getWidth();
        final int height = vec.getResolution().getHeight();
        final float fps = vec.getFrameRateLimit();
        final int kbps = vec.getBitrateLimit();

        return VideoEncoderConfiguration.builder()
                .withFormat(format)
                .withResolution(width, height)
                .withFramesPerSecond(fps)
                .withKiloBitsPerSecond(kbps)
                .build();
    }
    // CHECKSTYLE ON

    /**
     * Build Onvif PTZ client.
     *
     * @param primary the primary dataSource
     *
     * @return optional OnvifPtzClient for each profile with a PTZ configuration
     */
    public Optional<OnvifPTZController> buildPtzClient(OnvifRtspVideoDataSource primary) {
        if (!capabilities.supportsPTZ()) {
            return Optional.empty();
        }

        String profileToken = primary.getProfileToken();

        return Optional.ofNullable(profiles.get(profileToken))
                .map(VxProfile::getPTZ)
                .map(ptz -> ptzClientFactory.createPtzClient(capabilities, profileToken, ptz));
    }

    /**
     * Request a synchronization point on the given profile.
     */
    public void requestSynchronizationPoint(String profileToken) {
        if (!enableSynchronization) {
            return;
        }

        // Waits at most one second for the lock. A timeout or a missing profile token lands in the
        // catch and is only logged.
        try (Resource lock = syncRequestLock.tryLock(1, TimeUnit.SECONDS)) {
            profiles.get(profileToken).setSynchronizationPoint(mediaService);
        } catch (Exception e) {
            LOG.warn("Unable to set synchronization point for with profile token: {}", profileToken);
        }
    }

    /**
     * Get a profile whose primary video encoder configuration has the highest resolution.
     *
     * @param videoSourceToken        videoSourceToken
     * @param excludeVecTokens A list of tokens to exclude a Vid Enc from being chosen
     * @param preferredVscToken An optional primary video source configuration token.
     * @param streamNumber The tier number (Primary/Secondary/Tertiary)
     *
     * @return The highest encoder quality profile.
     */
    private Optional<VxProfile> findNextHighestQualityProfile(String videoSourceToken,
            List<String> excludeVecTokens,
            Optional<String> preferredVscToken, int streamNumber) {
        // The preferred configuration name always comes from the primary setting, whatever the
        // stream number is.
        Optional<String> preferredVscName =
                driverConfig.getModelConfig(deviceInfo.getVendor(), deviceInfo.getModelNumber())
                        .flatMap(OnvifModelConfig::getPreferredPrimaryVideoSourceConfiguration);
        // Secondary and tertiary streams prefer JPEG when
        // Profile S conformance mode is enabled
        boolean onlyJpeg = (streamNumber == 1) ? false : driverConfig.profileSConformanceModeEnabled();

        VxProfileComparator comparator =
                new VxProfileComparator(preferredVscName, preferredVscToken, streamNumber, onlyJpeg);

        return profiles.values().stream()
                .filter(p -> videoSourceToken.equals(getVideoSourceToken(p)))
                .filter(VxProfile::isUsable)
                .filter(p -> !excludeVecTokens.contains(p.getVideoEncoder().getToken()))
                .sorted(comparator)
                .findFirst();
    }

    private Optional<VxProfile> createVxProfile(int streamNumber) {
        String name = vxNamesMgr.create(streamNumber);
        LOG.info("Creating new profile '{}'", name);

        try {
            Optional<VxProfile> profile;
            if (isMedia2) {
                CreateProfile createRequest = new CreateProfile();
                createRequest.setName(name);
                GetProfiles getRequest = new GetProfiles();
                getRequest.getType().add(ConfigurationEnumeration.ALL.value());
                // Media2 CreateProfile returns only a token, so the new profile is read back with
                // a GetProfiles filtered to that token, asking for all configuration types.
                getRequest.setToken(mediaService.invoker(createRequest, CreateProfileResponse.class)
                        .invoke().getToken());

                profile = Optional.of(mediaService.invoker(getRequest, GetProfilesResponse.class)
                        .invoke())
                        .map(GetProfilesResponse::getProfiles)
                        .map(p -> p.get(0))
                        .map(VxProfile::newInstance);
            } else {
                org.onvif.ver10.media.wsdl.CreateProfile request = new org.onvif.ver10.media.wsdl.CreateProfile();

                request.setName(name);

                // Media1 CreateProfile returns the created profile in its response, so no
                // follow-up GetProfiles call is needed here.
                profile = Optional.of(mediaService.invoker(request, org.onvif.ver10.media.wsdl.CreateProfileResponse.class)
                        .invoke())
                        .map(org.onvif.ver10.media.wsdl.CreateProfileResponse::getProfile)
                        .map(VxProfile::newInstance);
            }

            // A profile is only registered and returned when the device gave it a token, because
            // the profiles map is keyed by token.
            if (profile.isPresent() && profile.get().getToken() != null) {
                // This put assumes profiles is mutable. If refreshProfiles never succeeded,
                // profiles is still the immutable empty map, the put throws, and the catch turns
                // the attempt into a failed creation.
                profiles.put(profile.get().getToken(), profile.get());
                return profile;
            }
        } catch (Exception ex) {
            LOG.warn("CreateProfile failed on '{}' - {}", capabilities.getHost(), ex.getMessage());
            LOG.debug("CreateProfile exception on '{}'", capabilities.getHost(), ex);
        }

        LOG.info("Failed to create profile on '{}'", capabilities.getHost());
        return Optional.empty();
    }

    // CHECKSTYLE OFF
    @SuppressWarnings("PMD.NullAssignment")
    private OnvifRtspVideoDataSource
            createVideoDataSource(Optional<VxProfile> profile,
                    RtspAudioDataSource associatedAudioSource,
                    RtspMetadataDataSource associatedMetadataSource,
                    Optional<String> analyticsToken,
                    String cameraId,
                    TransportPreference preference) {
        OnvifRtspVideoDataSource ret = null;
        // A data source is built only for a usable profile. Otherwise null is returned, which the
        // caller reports as no profile available.
        if (profile.filter(VxProfile::isUsable).isPresent()) {
            String profileToken = profile.get().getToken();
            VxVideoEncoder vec = profile.get().getVideoEncoder();

            OnvifRtspVideoDataSource.Builder builder = OnvifRtspVideoDataSource
                    .newBuilder(ctx.getHost())
                    .withCameraId(cameraId)
                    .withMediaClient(this)
                    .withProfileToken(profileToken)
                    .withCredentials(mediaService.getCredentials())
                    .withEncoderConfiguration(createEncoderConfiguration(vec))
                    .withSettings(getSettings(profile.get()))
                    .withTransportPreference(preference)
                    .withUnicastRtspEndpoint(VxRtspUriHelper.getUnicastUri(capabilities, profile))
                    .withMulticastRtspEndpoint(VxRtspUriHelper.getVideoMulticastUri(capabilities,
                            profile))
                    .withAssociatedAudioDataSource(associatedAudioSource)
                    .withAssociatedMetadataDataSource(associatedMetadataSource)
                    .withAssociatedAnalyticsToken(analyticsToken);

            String vendor = deviceInfo.getVendor();
            if (driverConfig.isTcpKeepaliveDisabled(vendor)) {
                builder.disableTcpKeepAlives();
            }
            if (driverConfig.isRtspKeepaliveDisabled(vendor)) {
                builder.disableRtspKeepAlives();
            }
            if (isForceRtspInterleaved) {
                builder.forceRtspInterleaved();
            }

            ret = builder.build();
        }
        return ret;
    }
    // CHECKSTYLE ON

    /**
     * Gets settings.
     *
     * @param profile the profile
     *
     * @return the settings
     */
    protected VideoStreamSettings getSettings(VxProfile profile) {
        return OnvifStreamSettingsUtil
                .getSettings(profile.getVideoEncoder(), profile.getVideoEncoderConfigurationOptions(mediaService));
    }

    /**
     * Get a set of available resolutions for the provided profile and encoding.
     *
     * @param dataSourcesManager    the data source manager
     * @param profileCounter        the zero based profile counter
     *
     * @return                      the set of resolutions
     */
    public Set<VxResolution<?>> getAvailableResolutions(OnvifDataSourcesManager dataSourcesManager,
            int profileCounter, String encoding) {
        // profileCounter is zero-based while stream numbers start at 1, hence the +1.
        Optional<VxProfile> profile = getProfileToken(dataSourcesManager.getVideoSourceToken(), profileCounter + 1)
                .map(t -> profiles.get(t));
        Optional<VxVideoEncoderOptions> opts =
                profile.flatMap(p -> p.getVideoEncoderConfigurationOptions(mediaService));

        if (opts.isEmpty()) {
            return ImmutableSet.of();
        }
        // An MJPEG request is looked up under the ONVIF encoding name "JPEG".
        if (encoding.contentEquals("MJPEG")) {
            return opts.get().getResolutionsAvailable("JPEG");
        }
        return opts.get().getResolutionsAvailable(encoding);
    }

    /**
     * Get a set of available framerates for the provided profile and encoding.
     *
     * @param dataSourcesManager    the data source manager
     * @param profileCounter        the zero based profile counter
     *
     * @return                      the set of framerates
     */
    public Set<Float> getAvailableFramerates(OnvifDataSourcesManager dataSourcesManager,
            int profileCounter, String encoding) {
        Optional<VxProfile> profile = getProfileToken(dataSourcesManager.getVideoSourceToken(), profileCounter + 1)
                .map(t -> profiles.get(t));
        Optional<VxVideoEncoderOptions> opts =
                profile.flatMap(p -> p.getVideoEncoderConfigurationOptions(mediaService));

        if (opts.isEmpty()) {
            return ImmutableSet.of();
        }
        if (encoding.contentEquals("MJPEG")) {
            return opts.get().getFrameratesSupported("JPEG");
        }
        return opts.get().getFrameratesSupported(encoding);
    }

    /**
     * Get the view mode of the provided primary profile.
     *
     * @param dataSourcesManager    the data source manager
     *
     * @return                      optional view mode of the camera at the primary profile
     */
    public Optional<String> getViewMode(OnvifDataSourcesManager dataSourcesManager) {
        Optional<VxProfile> profile = getProfileToken(dataSourcesManager.getVideoSourceToken(), 1)
                .map(t -> profiles.get(t));
        if (profile.isPresent()) {
            String viewMode = Strings.nullToEmpty(profile.get().getVideoSource().getViewMode());
            if (Strings.isNullOrEmpty(viewMode)) {
                return Optional.empty();
            }

            return Optional.of(viewMode);
        }

        return Optional.empty();
    }

    /**
     * Get the GOP range for the provided profile and encoding.
     *
     * @param dataSourcesManager    the data source manager
     * @param profileCounter        the zero based profile counter
     *
     * @return                      the GOP range, if available or empty if not available
     */
    public Optional<IntRange> getGopRange(OnvifDataSourcesManager dataSourcesManager, int profileCounter, String encoding) {
        Optional<VxProfile> profile = getProfileToken(dataSourcesManager.getVideoSourceToken(), profileCounter + 1)
                .map(t -> profiles.get(t));
        Optional<VxVideoEncoderOptions> opts =
                profile.flatMap(p -> p.getVideoEncoderConfigurationOptions(mediaService));

        // MJPEG has no GOP range or H264 profiles, so for MJPEG those lookups always come back
        // empty.
        if (opts.isEmpty() || encoding.contentEquals("MJPEG")) {
            return Optional.empty();
        }

        return opts.get().getGopRange(encoding);
    }

    /**
     * Get the H264 profiles supported for the provided profile and encoding.
     *
     * @param dataSourcesManager    the data source manager
     * @param profileCounter        the zero based profile counter
     *
     * @return                      set of H264 profiles supported based on the provided profile and encoding
     */
    public Set<String> getSupportedProfiles(OnvifDataSourcesManager dataSourcesManager,
            int profileCounter, String encoding) {
        Optional<VxProfile> profile = getProfileToken(dataSourcesManager.getVideoSourceToken(), profileCounter + 1)
                .map(t -> profiles.get(t));
        Optional<VxVideoEncoderOptions> opts =
                profile.flatMap(p -> p.getVideoEncoderConfigurationOptions(mediaService));

        if (opts.isEmpty() || encoding.contentEquals("MJPEG")) {
            return ImmutableSet.of();
        }

        return opts.get().getProfilesSupported(encoding);
    }

    /**
     * Refresh profiles synchronized.
     */
    public synchronized void refreshProfiles() {
        // The names manager is rebuilt on every refresh so it only knows the names of profiles
        // that exist now, and create() picks names against that set.
        vxNamesMgr = new VxNamesManager();
        try {
            if (isMedia2) {
                GetProfiles request = new GetProfiles();
                request.getType().add(ConfigurationEnumeration.ALL.value());
                // When the device cannot create profiles, profiles named like VX profiles are
                // dropped from the map, so no search ever selects them.
                profiles = mediaService.invoker(request, GetProfilesResponse.class)
                        .invoke().getProfiles().stream()
                        .filter(p -> capabilities.supportsProfileCreation()
                                || !VxNamesManager.isVxProfile(p.getName()))
                        .filter(p -> !Objects.equals(p.getToken(), "defaultQuaternary"))
                        .map(VxProfile::newInstance)
                        .collect(Collectors.toMap(VxProfile::getToken, Function.identity()));
            } else {
                profiles = ((org.onvif.ver10.media.wsdl.GetProfilesResponse) mediaService.invoker(new org.onvif.ver10.media.wsdl.GetProfiles(),
                        org.onvif.ver10.media.wsdl.GetProfilesResponse.class).invoke())
                        .getProfiles().stream()
                        .filter(p -> capabilities.supportsProfileCreation() || !VxNamesManager.isVxProfile(p.getName()))
                        .map(VxProfile::newInstance)
                        .collect(Collectors.toMap(VxProfile::getToken, Function.identity()));
            }
        } catch (Exception ex) {
            LOG.warn("GetProfiles failed at '{}' - {}", capabilities.getHost(), ex.getMessage());
            LOG.debug("GetProfiles exception for '{}'", capabilities.getHost(), ex);
        }

        profiles.forEach((t, p) -> {
            LOG.debug("Profile {} at {}", t, capabilities.getHost());
            vxNamesMgr.register(p.getName());
        });
    }

    /**
     * Gets snapshot.
     *
     * @param profileToken backing profile
     * @return a buffer of the snapshot; throws if it cannot be retrieved
     */
    public ByteBuffer getSnapshot(String profileToken) {
        // URI lookup, caching and fetching all run under one lock, so concurrent callers do not
        // fetch the same URI twice.
        synchronized (snapshotUris) {
            if (!snapshotUris.containsKey(profileToken)) {
                if (!capabilities.supportsSnapshotUri()) {
                    throw new DriverException("Device doesn't support GetSnapshotUri");
                }

                Optional<String> uri = Optional.empty();
                try {
                    uri = profiles.get(profileToken).getSnapshotUri(mediaService);
                } catch (Soap12FaultException ex) {
                    if (OnvifUtil.isActionNotSupportedFault(ex)) {
                        // When the device answers that the action is not supported, this is
                        // reported as UnsupportedOperationException instead of a DriverException.
                        throw new UnsupportedOperationException();
                    }
                    throw new DriverException("GetSnapshotUri failed", ex);
                } catch (Exception ex) {
                    throw new DriverException("GetSnapshotUri failed", ex);
                }

                if (!uri.isPresent()) {
                    throw new DriverException("The response to GetSnapshotUri did not include a URI.");
                }

                try {
                    snapshotUris.put(profileToken, URI.create(uri.get()));
                } catch (Exception ex) {
                    throw new DriverException("GetSnapshotUri returned a malformed URI", ex);
                }
            }

            ByteBuffer snapshot;
            try {
                snapshot = SnapshotUtil.getSnapshot(snapshotUris.get(profileToken),
                        mediaService.getCredentials(),
                        mediaService.getJaxRsClient());
            } catch (Exception ex) {
                // A failed fetch drops the cached URI, so the next call asks the device again.
                snapshotUris.remove(profileToken); // remove the URI, it may have become invalid
                throw ex;
            }

            return snapshot;
        }
    }

    /**
     * Set settings synchronized.
     *
     * @param source   the video data source
     * @param settings the settings
     */
    public synchronized void setSettings(OnvifRtspVideoDataSource source, VideoStreamSettings settings) {
        VxProfile profile = profiles.get(source.getProfileToken());

        try {
            VxVideoEncoder vec = profile.getVideoEncoder();
            OnvifStreamSettingsUtil.applySettings(settings, vec);

            // A configuration the device rejects is treated like a thrown error. The source keeps
            // its old settings.
            if (!vec.setConfiguration(mediaService)) {
                throw new Exception();
            }

            // Settings are read back from the profile after the write, so the source reflects what
            // the device now holds.
            source.setSettings(getSettings(profiles.get(source.getProfileToken())));
        } catch (Exception ex) {
            LOG.warn("Settings not updated");
            // Reload the cached profiles so the encoder values match the device again.
            refreshProfiles();
            throw new DriverException("Settings not updated", ex);
        }
    }

    /**
     * Send STOP to device.
     */
    public void stopMulticastStreaming() {
        // todo is this required if we know streaming was started with unicast only?
        // todo is the correct profile being used?

        String videoSourceToken = videoSourceTokens.stream().findFirst().orElse("");
        // Only the primary profile of the first video source is used. Without a mapping, no
        // request is sent.
        String primaryToken = getProfileToken(videoSourceToken, 1).orElse(null);

        if (primaryToken != null) {
            LOG.info("Sending StopMulticastStreaming to [{}]", capabilities.getHost());
            try {
                if (isMedia2) {
                    StopMulticastStreaming request = new StopMulticastStreaming();
                    request.setProfileToken(primaryToken);
                    mediaService.invoker(request, StopMulticastStreamingResponse.class).invoke();
                } else {
                    org.onvif.ver10.media.wsdl.StopMulticastStreaming request = new org.onvif.ver10.media.wsdl.StopMulticastStreaming();
                    request.setProfileToken(primaryToken);
                    mediaService.invoker(request, org.onvif.ver10.media.wsdl.StopMulticastStreamingResponse.class)
                            .invoke();
                }
            } catch (Exception ex) {
                LOG.warn("StopMulticastStreaming request to [{}] failed: [{}]",
                        capabilities.getHost(),
                        ex.getMessage());
            }
        }
    }

    public void clearMetadataDevices() {
        metadataDevices.clear();
    }

}
// CHECKSTYLE ON
