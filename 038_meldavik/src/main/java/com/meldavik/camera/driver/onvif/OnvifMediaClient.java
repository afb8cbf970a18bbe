/*
 * Turns one camera's ONVIF Media service (Media2 when the device supports it, else Media1) into
 * RTSP video data sources, each with its attached audio source, metadata source, analytics token
 * and PTZ client. The constructor loads a stored map from each video source token to per-stream
 * profile tokens, then fetches the device's profiles into a cache keyed by profile token.
 * getDataSources walks stream numbers 1 to at most 3. For each stream it reuses the mapped
 * profile, a VX-named profile or a newly created one, repairs that profile's video source and
 * encoder configurations, and falls back to the best usable existing profile. The tokens it picks
 * go back into the map, which commitProfileMap saves only after setToken has flagged a change.
 * Encoder tokens taken by earlier streams are excluded for later ones, so two streams of one
 * source never share an encoder configuration.
 */
package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Preconditions;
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
import java.util.HashMap;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stateful adapter to an ONVIF Media Service that is used to build
 * {@link OnvifRtspVideoDataSource}s for an ONVIF Camera.
 */
public class OnvifMediaClient {

    /**
     * Builds a PTZ controller for one profile; buildPtzClient calls it only when the device
     * supports PTZ and the cached profile already carries a PTZ configuration.
     */
    @FunctionalInterface
    public static interface PtzClientFactory {
        OnvifPTZController createPtzClient(
            final OnvifCapabilities capabilities,
            final String profileToken,
            final PTZConfiguration ptzConfiguration);
    }

    protected static final Logger LOG =
        LoggerFactory.getLogger(OnvifMediaClient.class);

    /**
     * Key under which the profile map is read from and written to the device data store.
     */
    private static final String PROFILE_MAP_KEY = "profiles";

    /**
     * Reads the fallback profile map from the driver environment's JSON string; indentation is
     * disabled so any output stays on one line.
     */
    private static final ObjectMapper MAPPER =
        ObjectMapperFactory
            .createDefaultMapper()
            .disable(SerializationFeature.INDENT_OUTPUT);

    protected final OnvifCapabilities capabilities;
    protected final OnvifDriverConfiguration driverConfig;
    protected final ImmutableList<String> videoSourceTokens;
    protected final int audioSourceCount;
    /**
     * Serialises synchronization point requests; requestSynchronizationPoint waits at most one
     * second for it.
     */
    protected final AdvancedLock syncRequestLock = new AdvancedLock();
    protected final boolean enableSynchronization;
    protected final OnvifService mediaService;
    protected final boolean isMedia2;
    /**
     * Audio input devices keyed by audio source token, so adding a second device for the same
     * source replaces the first.
     */
    private final Map<String, OnvifAudioInputDevice> audioInputs =
        new HashMap<String, OnvifAudioInputDevice>();
    /**
     * Metadata devices keyed by video source token, one per video source.
     */
    private final Map<String, OnvifMetadataDevice> metadataDevices =
        new HashMap<>();

    /**
     * Maps each video source token to the profile tokens chosen for its streams; changed through
     * setToken and saved by commitProfileMap.
     */
    private final ProfileMap profileMap;
    private final PtzClientFactory ptzClientFactory;

    protected DeviceInformation deviceInfo;
    protected VxNamesManager  vxNamesMgr;

    protected Map<String, URI> snapshotUris = new ConcurrentHashMap<>();
    /**
     * Cache of device profiles keyed by profile token; refreshProfiles replaces it and
     * createProfile adds to it.
     */
    protected Map<String, VxProfile> profiles = new HashMap<>();
    protected DriverContext ctx;

    /**
     * Set when setToken changes the stream token of an existing mapping; cleared only after
     * commitProfileMap stores the map.
     */
    private boolean profileMapIsDirty = false;

    /**
     * Needs the service for the chosen Media version to be present: requireNonNull throws
     * NullPointerException if the capabilities return null for it. Ends by fetching profiles, so a
     * new client already has its profile cache filled.
     */
    public OnvifMediaClient(
        final OnvifCapabilities capabilities,
        final OnvifDeviceInfo deviceInfo,
        final OnvifDriverConfiguration driverConfig,
        final DriverContext ctx,
        final PtzClientFactory ptzClientFactory) {

        this.capabilities = capabilities;
        this.driverConfig = driverConfig;
        this.ctx = ctx;
        this.ptzClientFactory = ptzClientFactory;

        this.isMedia2 = capabilities.supportsMedia2();
        this.mediaService = Objects.requireNonNull(isMedia2 ?
            capabilities.getMedia2Service() : capabilities.getMedia1Service());

        LOG.info("Using ONVIF Media{} Service for {}", isMedia2 ? "2" : "1",
            capabilities.getHost());

        // synchronization points can be disabled per manufacturer
        this.enableSynchronization =
            !driverConfig.isSynchronizationDisabled(deviceInfo.getManufacturer());

        // Video source tokens are fixed here; getDataSourceCount divides by their count, so every
        // source is assumed to have the same number of encoder configurations.
        videoSourceTokens = SourcesHelper.getVideoTokens(capabilities);

        this.deviceInfo = DeviceInformation
            .builder()
            .withId(deviceInfo.getId())
            .withDeviceType(DeviceTypeEnum.CAMERA)
            .withFirmwareVersion(deviceInfo.getFirmwareVersion())
            .withMacAddress(deviceInfo.getMacAddress())
            .withVendor(deviceInfo.getManufacturer())
            .withModelNumber(deviceInfo.getModelNumber())
            .withSerialNumber(deviceInfo.getSerialNumber())
            .build();

        audioSourceCount = SourcesHelper.getAudioTokens(this.capabilities).size();

        // Lookup order is device data under "profiles", then the environment's JSON for the device
        // ID, then an empty map. A JSON parse failure makes the lambda return null, which
        // Optional.map turns into an empty Optional, so that case also ends in the empty map.
        profileMap = ctx
            .getDeviceData()
            .get(PROFILE_MAP_KEY, ProfileMap.class)
            .orElseGet(() -> (ProfileMap)ctx.getDriverEnvironment()
                .getData(deviceInfo.getId())
                .map(s -> {
                    try {
                        return MAPPER.readValue(s, ProfileMap.class);
                    }
                    catch (Exception ex) {
                        LOG.warn("Could not convert JSON '{}' to profile map", s);
                        return null;
                    }
                })
                .orElse(new ProfileMap(new HashMap<String, ProfileTokenMapping>())));

        refreshProfiles();
    }

    /**
     * Null-tolerant: returns null when the profile or its video source configuration is missing,
     * so callers compare with the token on the left.
     */
    private static String getVideoSourceToken(final VxProfile profile) {
        return Optional
            .ofNullable(profile)
            .map(VxProfile::getVideoSource)
            .map(VideoSourceConfiguration::getSourceToken)
            .orElse(null);
    }

    public ImmutableList<String> getVideoSourceTokens() {
        return videoSourceTokens;
    }

    /**
     * Returns a copy, so later adds and removals don't change a list already handed out.
     */
    public ImmutableList<OnvifAudioInputDevice> getAudioInputDevices() {
        return ImmutableList.copyOf(audioInputs.values());
    }

    /**
     * An empty configuration, or one with no source token, adds nothing.
     */
    public void addAudioInputDevice(final Optional<AudioSourceConfiguration> asc,
        final OnvifDataSourcesManager dataSourcesManager) {

        final Optional<String> audioSourceToken =
            asc.map(AudioSourceConfiguration::getSourceToken);

        if (audioSourceToken.isPresent()) {
            final OnvifAudioInputDevice.Builder builder = OnvifAudioInputDevice.newBuilder();

            String audioDeviceId;
            // A Meldavik ONVIF camera reuses its camera ID for the audio device, so the audio and
            // video devices share one ID.
            if (dataSourcesManager.getIsMeldavikOnvif()) {
                //Use the matching camera id
                audioDeviceId = dataSourcesManager.getCameraId();
            }
            else {
                // For cameras not running Meldavik ONVIF, the ID is a name-based UUID built from
                // "deviceId:audioSourceToken", so the same device and source always give the same
                // ID.
                audioDeviceId = UUID
                    .nameUUIDFromBytes(
                        String.format("%s:%s",
                            getDeviceInfo().getId(),
                            audioSourceToken.get())
                            .getBytes())
                    .toString();
            }
            builder.withId(audioDeviceId)
                .withType(AudioInputDevice.Type.UNKNOWN)
                .withDataSourceManager(dataSourcesManager)
                .withName(AudioInputDevice.buildAudioDeviceName(getDeviceInfo(),
                    dataSourcesManager.getCameraNumber()));

            // Callers look the device up again by this source token, for example
            // getAssociatedAudioDataSource when it builds the audio data source ID.
            audioInputs.put(audioSourceToken.get(), builder.build());
        }
    }

    public ImmutableList<MetadataDevice> getMetadataDevices() {
        return ImmutableList.copyOf(metadataDevices.values());
    }

    public void addMetadataDevice(
        final OnvifDataSourcesManager dataSourcesManager,
        final MediaType mediaType) {

        final OnvifMetadataDevice.Builder deviceBuilder =
            OnvifMetadataDevice.newBuilder();

        // Replaces any device already registered for the same video source; the device is tied to
        // the camera ID as its video association.
        metadataDevices.put(dataSourcesManager.getVideoSourceToken(), deviceBuilder
            .withId(dataSourcesManager.getCameraId())
            .withMediaType(mediaType)
            .withAssociatedDevice(new DeviceAssociation(
                dataSourcesManager.getCameraId(),
                DeviceAssociation.Type.VIDEO))
            .withDataSourceManager(dataSourcesManager)
            .withName(MetadataDevice.buildMetadataDeviceName(getDeviceInfo(),
                dataSourcesManager.getCameraNumber()))
            .build());
    }

    public DeviceInformation getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Replaces the whole description; vendor and model lookups made afterwards use the new values.
     */
    public void updateDeviceInfo(final DeviceInformation deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getAudioSourceCount() {
        return audioSourceCount;
    }

    /**
     * Drops the cached snapshot URI for the source's profile, so the next getSnapshot asks the
     * device again; an empty Optional does nothing.
     */
    public void removeSnapshotUri(final Optional<OnvifRtspVideoDataSource> source) {

        synchronized (snapshotUris) {
            source.map(s -> snapshotUris.remove(s.getProfileToken()));
        }
    }

    /**
     * Estimates streams per video source as total encoder configurations divided by the number of
     * video sources, using integer division: 6 configurations over 2 sources gives 3, and 5 over 2
     * gives 2.
     */
    public int getDataSourceCount() {
        try {
            int vecInstances = 0;

            if (isMedia2) {
                final GetVideoEncoderConfigurations vecRequest = new GetVideoEncoderConfigurations();
                vecInstances = mediaService
                    .invoker(vecRequest, GetVideoEncoderConfigurationsResponse.class)
                    .invoke()
                    .getConfigurations()
                    .size();
            }
            else {
                final org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurations vecRequest =
                    new org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurations();

                vecInstances = mediaService
                    .invoker(vecRequest, org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse.class)
                    .invoke()
                    .getConfigurations()
                    .size();
            }

            // Any failure in the request or the division, including an ArithmeticException when
            // there are no video sources, reaches the catch below and yields 2.
            return vecInstances / videoSourceTokens.size();
        }
        catch (Exception ex) {
            LOG.warn("Getting VEC instance failed at '{}' - {}", capabilities.getHost(),
                ex.getMessage());

            //default to 2
            return 2;
        }
    }

    /**
     * The excluded-encoder list is shared across the loop, so each stream's chosen encoder is
     * unavailable to every later stream.
     */
    public SourceSet getDataSources(final OnvifDataSourcesManager mgr) {
        final SourceSet ret = new SourceSet();
        final List<String> excludeVecTokens = new ArrayList<>();

        int dataSourceCount = getDataSourceCount();
        //currently restricting to 3 streams
        dataSourceCount = Math.min(dataSourceCount, 3);
        Optional<String> preferredVscToken = Optional.empty();

        for (int i = 1; i <= dataSourceCount; i++) {
            final OnvifRtspVideoDataSource dataSource = getDataSource(mgr,
                preferredVscToken, excludeVecTokens, i);

            // Without a primary stream nothing is built: the returned set is left empty rather
            // than holding secondary streams alone.
            if (i == 1) {
                if(dataSource == null) {
                     LOG.warn("Unable to locate matching profile for video source '{}', a primary profile is not available",
                        mgr.getVideoSourceToken());

                    return ret;
                }

                // Runs after getDataSource has recorded the primary's token, so the lookup finds
                // the profile just chosen for stream 1 whenever it has a token.
                final Optional<String> primaryToken = getProfileToken(mgr.getVideoSourceToken(), 1);

                if (primaryToken.isPresent()) {
                    final Optional<VxProfile> primary = Optional.ofNullable(profiles.get(primaryToken.get()));
                    // Later streams prefer the same video source configuration as the primary,
                    // passed to the comparators below.
                    preferredVscToken = primary.map(p -> p.getVideoSource()).map(v -> v.getToken());
                }
            }

            // Streams 2 and 3 are stored even when null, so the set can hold gaps.
            ret.set(i, dataSource);
        }

        return ret;
    }

    /**
     * Empty when the source has no mapping yet or the mapping holds no token for that stream.
     */
    private Optional<String> getProfileToken(final String videoSourceToken, final int streamNumber) {
        return Optional
            .ofNullable(getMapping(videoSourceToken))
            .flatMap(m -> m.getProfile(streamNumber));
    }

    private ProfileTokenMapping getMapping(final String videoSourceToken) {
        return profileMap.getMap().get(videoSourceToken);
    }

    /**
     * Without an existing mapping, a new one is built with the token stored as primary whatever
     * the stream number. With a mapping, it is changed and flagged dirty only when the stored
     * token differs.
     */
    private void setToken(final String videoSourceToken,
        final String profileToken, final int streamNumber) {

        ProfileTokenMapping mapping = getMapping(videoSourceToken);

        if (mapping == null) {
            final ProfileTokenMapping.Builder builder =
                new ProfileTokenMapping.Builder();

            builder.primary(profileToken);
            profileMap.getMap().put(videoSourceToken, builder.build());
        }
        else {
            final Optional<String> currentValue = mapping.getProfile(streamNumber);

            if (!currentValue.equals(Optional.ofNullable(profileToken))) {
                mapping.setProfile(streamNumber, profileToken);
                profileMapIsDirty = true;
            }
        }
    }

    /**
     * Does nothing unless the map was flagged dirty. On a write failure the flag stays set, so a
     * later call tries again.
     */
    public void commitProfileMap() {
        if (profileMapIsDirty) {
            try {
                ctx
                    .getDeviceData()
                    .set(PROFILE_MAP_KEY, profileMap);

                profileMapIsDirty = false;
            }
            catch (Exception ex) {
                LOG.warn("Could not convert profile map to JSON");
            }

        }
    }

    /**
     * Reads the mapped profile for this source and stream; a token whose profile is no longer
     * cached maps to an empty Optional here.
     */
    private OnvifRtspVideoDataSource getDataSource(final OnvifDataSourcesManager mgr,
        final Optional<String> preferredVscToken,
        final List<String> excludeVecTokens,
        final int streamNumber) {

        final String videoSourceToken = mgr.getVideoSourceToken();

        final Optional<VxProfile> profile = getProfileToken(videoSourceToken, streamNumber)
            .map(t -> profiles.get(t));

        return getOrCreateProfile(profile, mgr, preferredVscToken,
            videoSourceToken, excludeVecTokens, streamNumber);
    }

    /**
     * Tries candidates in a fixed order: the mapped profile, then a VX-named profile for this
     * stream, then a new profile when the device allows creation. Each candidate goes through
     * checkVideoConfiguration, which can repair it or reject it. If none ends up usable, the best
     * usable existing profile is taken instead.
     */
    private OnvifRtspVideoDataSource getOrCreateProfile(final Optional<VxProfile> profile,
        final OnvifDataSourcesManager mgr, final Optional<String> preferredVscToken,
        final String videoSourceToken, final List<String> excludeVecTokens,
        final int streamNumber) {

        Optional<VxProfile> newProfile = profile;

        if (newProfile.isPresent()) {
            newProfile = checkVideoConfiguration(newProfile, videoSourceToken, preferredVscToken,
                excludeVecTokens, streamNumber);
        }

        if (newProfile.isEmpty()) {
            newProfile = searchForVxCreatedProfile(streamNumber, videoSourceToken);
            newProfile = checkVideoConfiguration(newProfile, videoSourceToken, preferredVscToken,
                excludeVecTokens, streamNumber);
        }

        if (newProfile.isEmpty() && capabilities.supportsProfileCreation()) {
            newProfile = createProfile(streamNumber);
            newProfile = checkVideoConfiguration(newProfile, videoSourceToken, preferredVscToken,
                excludeVecTokens, streamNumber);
        }

        // PTZ is attached only to the primary stream's profile, and before the usability fallback,
        // so a fallback profile gets no PTZ configuration here.
        if (newProfile.isPresent() && streamNumber == 1) {
            checkPTZConfiguration(newProfile, mgr);
        }

        //fall back to the best usable existing profile
        if (!newProfile.map(VxProfile::isUsable).orElse(false)) {
            newProfile = findNextHighestQualityProfile(videoSourceToken,
                excludeVecTokens, preferredVscToken, streamNumber);
        }

        if (newProfile.isPresent()) {
            // Records whichever profile was finally chosen, including a fallback, so the next run
            // starts from it.
            setToken(videoSourceToken, newProfile.get().getToken(), streamNumber);
        }

        // Audio and metadata are attached only to the primary stream. Note that these calls run
        // even if no video data source results; getAssociatedMetadataDataSource removes this
        // source's metadata device each time.
        final OnvifRtspVideoDataSource ret = createVideoDataSource(newProfile,
            streamNumber == 1 ? getAssociatedAudioDataSource(newProfile, mgr) : null,
            streamNumber == 1 ? getAssociatedMetadataDataSource(newProfile, mgr) : null,
            checkAnalyticsConfiguration(newProfile),
            mgr.getCameraId(),
            mgr.getTransportPreference());

        // A null here means the chosen profile is missing or unusable; createVideoDataSource
        // applies the same test.
        if (ret == null) {
            LOG.warn("No {} profile can be created or used as-is for source {} on {}",
                streamNumber == 1 ? "primary" :
                    streamNumber == 2 ? "secondary" : "tertiary",
                videoSourceToken,
                capabilities.getHost());

            return null;
        }

        // Safe to read here because a non-null data source means the profile was present and
        // usable. Adding its encoder token keeps later streams from choosing it.
        excludeVecTokens.add(newProfile.get().getVideoEncoder().getToken());

        return ret;
    }

    /**
     * Looks for a profile whose name marks it as VX-created for this stream number. A match on the
     * same video source is returned at once; a match with no video source is kept as a fallback,
     * and matches on other sources are skipped. With several sourceless matches the last one met
     * in map iteration order wins.
     */
    private Optional<VxProfile> searchForVxCreatedProfile(final int streamNumber,
        final String videoSourceToken) {

        Optional<VxProfile> profile = Optional.empty();

        for (VxProfile p : profiles.values()) {
            if (!VxNamesManager.hasMatch(p.getName(), streamNumber)) {
                continue;
            }

            final String vst = getVideoSourceToken(p);

            if (videoSourceToken.equals(vst)) {
                return Optional.of(p);
            }

            if (vst == null) {
                profile = Optional.of(p);
            }
        }

        return profile;
    }

    //
    // Examine the video configuration on the profile.
    // Profiles not created by VX are rejected if their video source or video
    // encoder configuration is missing or unsuitable.
    // For VX-created profiles:
    //      If the video source configuration is missing or for another source,
    //      remove the video encoder and video source configurations and add the
    //      preferred video source configuration matching the source token.
    //
    //      If the video encoder configuration is missing or already in use,
    //      remove it and add the best encoder configuration not in use.
    //
    // return the profile with the adjusted configuration
    private Optional<VxProfile> checkVideoConfiguration(final Optional<VxProfile> profile,
        final String videoSourceToken,
        final Optional<String> preferredVscToken,
        final List<String> excludeVecTokens,
        final int streamNumber) {

        // An empty profile passes through, so callers can chain this check after any lookup.
        if (profile.isEmpty()) {
            return profile;
        }

        final VxProfile thisProfile = profile.get();
        final String name = thisProfile.getName();
        final boolean isPrimary = streamNumber == 1;
        final boolean isCreatedByVx = VxNamesManager.isCreated(name);
        Optional<VideoSourceConfiguration> vsc = profile.map(VxProfile::getVideoSource);

        // A missing configuration, or one for a different source, counts as incompatible. Only
        // VX-created profiles are repaired; others are rejected.
        if (vsc.isEmpty() || !videoSourceToken.equals(vsc.get().getSourceToken())) {

            if (!isCreatedByVx) {
                LOG.warn("Not using profile {} for {}; contains incompatible video source configuration",
                    name,
                    streamNumber == 1 ? "primary" :
                        streamNumber == 2 ? "secondary" : "tertiary");

                return Optional.empty();
            }

            // The encoder is removed along with the video source because it was bound to the old
            // source.
            thisProfile.removeConfigurations(mediaService,
                ConfigurationEnumeration.VIDEO_ENCODER,
                ConfigurationEnumeration.VIDEO_SOURCE);

            final Optional<OnvifModelConfig> config = driverConfig
                .getModelConfig(deviceInfo.getVendor(),
                    deviceInfo.getModelNumber());

            // Model config can name a preferred video source configuration per stream; stream 1
            // uses the primary entry, 2 the secondary and any other number the tertiary.
            final Optional<String> preferredVscName = config
                .flatMap(c -> streamNumber == 1 ?
                    c.getPreferredPrimaryVideoSourceConfiguration() :
                    streamNumber == 2 ? c.getPreferredSecondaryVideoSourceConfiguration() :
                        c.getPreferredTertiaryVideoSourceConfiguration());

            final Optional<List<VideoSourceConfiguration>> vscs = thisProfile.getConfigurations(mediaService,
                ConfigurationEnumeration.VIDEO_SOURCE);

            if(vscs.isPresent()) {
                // Of the compatible configurations for this source, the lowest under the
                // comparator is added; with none matching, nothing is added.
                vscs.get()
                    .stream()
                    .filter(c -> videoSourceToken.equals(c.getSourceToken()))
                    .min(new VideoSourceConfigurationComparator(preferredVscName, preferredVscToken))
                    .map(c -> thisProfile.addConfiguration(mediaService, c));
            }

            // no video source configuration matching the target could be added
            if (profile.map(p -> p.getVideoSource()).isEmpty()) {
                LOG.warn("No video source configuration matching {}; deleting empty profile {}",
                    videoSourceToken, name);

                return profile;
            }
        }

        // Read after any video source repair above, so an encoder removed there shows as missing
        // here too.
        final Optional<VxVideoEncoder> vec = profile.map(VxProfile::getVideoEncoder);

        // An encoder already used by an earlier stream counts the same as a missing one.
        if (vec.isEmpty() || excludeVecTokens.contains(vec.get().getToken())) {
            if (!isCreatedByVx) {
                LOG.warn("Not using profile {} for {}; missing video encoder configuration",
                    name,
                    streamNumber == 1 ? "primary" :
                        streamNumber == 2 ? "secondary" : "tertiary");

                return Optional.empty();
            }

            //remove the current encoder config and look for another one
            profile.get().removeConfigurations(mediaService, ConfigurationEnumeration.VIDEO_ENCODER);

            final Optional<List<VxVideoEncoder>> oVecs = profile.get()
                .getConfigurations(mediaService, ConfigurationEnumeration.VIDEO_ENCODER);

            if(oVecs.isPresent()) {
                final List<VxVideoEncoder> vecs = oVecs.get();

                // only add one if the profile has no encoder config now
                if (profile.map(VxProfile::getVideoEncoder).isEmpty()) {
                    //if profile S, prefer option with JPEG
                    final boolean preferJpeg = !isPrimary &&
                        driverConfig.profileSConformanceModeEnabled();

                    // Picks the lowest-sorting encoder not yet in use; JPEG is preferred only for
                    // non-primary streams in Profile S conformance mode.
                    vecs.stream()
                        //skip encoder configs already in use
                        .filter(c -> !excludeVecTokens.contains(c.getToken()))
                        .min(new VxVideoEncoderComparator(preferJpeg, streamNumber))
                        .map(c -> thisProfile.addConfiguration(mediaService, c));
                }
            }
        }

        return profile;
    }

    /**
     * Returns the token of the profile's analytics configuration. When the profile has none, it
     * falls back to the first compatible one and adds it only to VX-created profiles. For other
     * profiles that first configuration's token is still returned without being added.
     */
    protected Optional<String> checkAnalyticsConfiguration(final Optional<VxProfile> profile) {
        if (profile.isEmpty()) {
            return Optional.empty();
        }

        Optional<VideoAnalyticsConfiguration> ac = profile.map(VxProfile::getAnalytics);
        final boolean isCreatedByVx = VxNamesManager.isCreated(profile.get().getName());

        if (ac.isEmpty()) {
            final Optional<List<VideoAnalyticsConfiguration>> acs = profile
                .get()
                .getConfigurations(mediaService, ConfigurationEnumeration.ANALYTICS);

            if (acs.isPresent()) {
                ac = acs
                    .get()
                    .stream()
                    .findFirst();
            }

            //only add one to a profile created by VX
            if (ac.isEmpty() || (isCreatedByVx && !profile.get()
                .addConfiguration(mediaService, ac.get()))) {

                LOG.warn("No analytics configuration matching profile {}",
                    profile.get().getName());
            }
        }

        return ac.map(ConfigurationEntity::getToken);
    }

    /**
     * Acts only when the device supports PTZ and the VX-created profile has no PTZ configuration
     * yet.
     */
    private void checkPTZConfiguration(final Optional<VxProfile> profile,
        final OnvifDataSourcesManager mgr) {

        if(profile.isPresent() && capabilities.supportsPTZ() &&
            profile.map(p -> p.getPTZ()).isEmpty() &&
            VxNamesManager.isCreated(profile.get().getName())) {

            List<PTZConfiguration> configs = null;

            // If fetching the compatible set throws, the manager is told to stop asking, so later
            // calls go straight to the full set.
            if(mgr.useCompatiblePTZConfigurations()) {
                try {
                    configs = PtzConfigurationHelper.getCompatiblePTZConfigurations(capabilities,
                        profile.get().getToken());
                }
                catch(Exception ex) {
                    mgr.disableCompatiblePTZConfigurations();
                }
            }

            //fall back on full set
            if (configs == null) {
                configs = PtzConfigurationHelper.getPTZConfigurations(capabilities);
            }

            //loop until one can be added
            configs
                .stream()
                .anyMatch(c -> profile.get().addConfiguration(mediaService, c));

            if (profile.map(p -> p.getPTZ()).isEmpty()) {
                LOG.warn("No PTZ configuration matching profile {}",
                    profile.get().getName());
            }
        }
    }

    /**
     * Returns null when there is no profile, audio is disabled for this source, or no audio source
     * or valid encoder can be found or added.
     */
    protected RtspAudioDataSource getAssociatedAudioDataSource(
        final Optional<VxProfile> profile,
        final OnvifDataSourcesManager dataSourceMgr) {
        if (!profile.isEmpty() && dataSourceMgr.getIsAudioEnabled()) {

            final Optional<AudioSourceConfiguration> profileAudioSrc =
                    getAudioSrcConfigForProfile(profile);

            // With no audio source or encoder available, the audio input registered for this
            // source is dropped; those of other sources stay.
            if (profileAudioSrc.isEmpty()) {
                audioInputs.values().removeIf(a -> a.getDataSourcesManager() == dataSourceMgr);
                return null;
            }

            final Optional<VxAudioEncoder> profileAudioEnc =
                    getAudioEncForProfile(profile);

            if (profileAudioEnc.isEmpty()) {
                audioInputs.values().removeIf(a -> a.getDataSourcesManager() == dataSourceMgr);
                return null;
            }

            // Registers the audio device before the lookup below, which reads it back by source
            // token.
            addAudioInputDevice(profileAudioSrc, dataSourceMgr);

            final RtspAudioDataSource.Builder builder = RtspAudioDataSource.builder(ctx.getHost());

            // The ID is a name-based UUID of "audioDeviceId:audio:profileToken", so it stays the
            // same for the same device and profile.
            builder.withId(
                UUID.nameUUIDFromBytes(
                    (String.format("%s:audio:%s",
                        audioInputs.get(profileAudioSrc.get().getSourceToken()).getId(),
                        profile.get().getToken()))
                        .getBytes()).toString())
                .withCredentials(mediaService.getCredentials())
                .withTransportPreference(dataSourceMgr.getTransportPreference())
                .withUnicastRtspEndpoint(VxRtspUriHelper.getUnicastUri(capabilities,
                    profile))
                .withMulticastRtspEndpoint(VxRtspUriHelper.getAudioMulticastUri(
                    capabilities, profile));

            if (driverConfig.isRtspKeepaliveDisabled(deviceInfo.getVendor())) {
                builder.disableRtspKeepAlives();
            }

            return builder.build();
        }
        else {
            return null;
        }
    }

    /**
     * Expects a present profile: the fallback calls profile.get(), and
     * getAssociatedAudioDataSource checks presence before calling.
     */
    private Optional<AudioSourceConfiguration> getAudioSrcConfigForProfile(final Optional<VxProfile> profile) {
        Optional<AudioSourceConfiguration> profileAudioSrc = profile.map(p -> p.getAudioSource());

        //try to get and add on demand
        if (profileAudioSrc.isEmpty()) {
            final Optional<List<AudioSourceConfiguration>> audioSourceConfigs = profile
                .get()
                .getConfigurations(mediaService,
                    ConfigurationEnumeration.AUDIO_SOURCE);

            if(audioSourceConfigs.isPresent() && audioSourceConfigs
                .get()
                .stream()
                //loop until one can be added successfully
                .anyMatch(c -> profile.get().addConfiguration(mediaService, c))) {

                // Re-read after the add, since the configuration comes from the profile itself and
                // not from the one that was offered.
                profileAudioSrc = profile.map(VxProfile::getAudioSource);
            }
        }

        return profileAudioSrc;
    }

    /**
     * Like the audio source lookup, but only encoders with a valid encoding are offered to the
     * profile.
     */
    private Optional<VxAudioEncoder> getAudioEncForProfile(final Optional<VxProfile> profile) {
        Optional<VxAudioEncoder> profileAudioEncoder = profile.map(VxProfile::getAudioEncoder);

        //try to get and add on demand
        if (profileAudioEncoder.isEmpty()) {
            final Optional<List<VxAudioEncoder>> audioEncoderConfigs = profile
                .get()
                .getConfigurations(mediaService,
                    ConfigurationEnumeration.AUDIO_ENCODER);

            if(audioEncoderConfigs.isPresent() && audioEncoderConfigs
                .get()
                .stream()
                //only accept valid codecs
                .filter(c -> c.isValidEncoding())
                //loop until one can be added successfully
                .anyMatch(c -> profile.get().addConfiguration(mediaService, c))) {

                profileAudioEncoder = profile.map(p -> p.getAudioEncoder());
            }
        }

        return profileAudioEncoder;
    }

    protected RtspMetadataDataSource getAssociatedMetadataDataSource(
        final Optional<VxProfile> optProfile,
        final OnvifDataSourcesManager dataSourcesManager) {

        // This source's metadata device is removed on every call and added back below while its
        // profile still carries metadata; those of other sources stay.
        metadataDevices.remove(dataSourcesManager.getVideoSourceToken());

        final AdvancedAnalyticsHelper.AnalyticsType supportedAnalyticsType =
            AdvancedAnalyticsHelper.determineSupportedAnalytics(capabilities);

        // A metadata source needs a profile, metadata enabled in the driver config and some
        // supported analytics type; otherwise null is returned after the removal above.
        if (optProfile.isPresent() &&
            driverConfig.isMetadataEnabled() &&
            supportedAnalyticsType != AdvancedAnalyticsHelper.AnalyticsType.NONE) {

            final RtspMetadataDataSource.Builder builder = RtspMetadataDataSource.builder(ctx.getHost());
            // Meldavik DNN analytics are carried as ONVIF metadata. Every other supported type uses
            // the Avigilon analytics media type.
            final MediaType mediaType =
                supportedAnalyticsType == AdvancedAnalyticsHelper.AnalyticsType.MELDAVIK_DNN ?
                    MediaTypes.ONVIF_METADATA : MediaTypes.AVIGILON_ANALYTICS;

            // The ID is derived from "cameraId:metadata:profileToken", so the same camera and
            // profile give the same ID.
            builder.withId(
                IdUtil.uuidFromParts(
                    String.format("%s:metadata:%s",
                        dataSourcesManager.getCameraId(),
                        optProfile.get().getToken()))
                )
                .withMediaType(mediaType)
                .withCredentials(mediaService.getCredentials())
                .withTransportPreference(dataSourcesManager.getTransportPreference())
                .withUnicastRtspEndpoint(VxRtspUriHelper.getUnicastUri(capabilities,
                    optProfile))
                .withMulticastRtspEndpoint(VxRtspUriHelper.getMetadataMulticastUri(
                    capabilities, optProfile));

            if (driverConfig.isTcpKeepaliveDisabled(deviceInfo.getVendor())) {
                builder.disableTcpKeepAlives();
            }

            if (driverConfig.isRtspKeepaliveDisabled(deviceInfo.getVendor())) {
                builder.disableRtspKeepAlives();
            }

            // Registers a device for this video source with the same media type as the stream.
            addMetadataDevice(dataSourcesManager, mediaType);

            //metadata is not added during creation. this will add it in.
            addMetadataToProfile(optProfile);

            return builder.build();
        }

        return null;
    }

    /**
     * Expects a present profile. Only a VX-created profile gets a metadata configuration added,
     * the first one the device accepts.
     */
    private void addMetadataToProfile(Optional<VxProfile> optProfile) {
        final String name = optProfile.get().getName();
        final boolean isCreatedByVx = VxNamesManager.isCreated(name);
        final MetadataConfiguration mc = optProfile.get().getMetadata();


        if(mc == null) {
            if(isCreatedByVx) {
                final Optional<List<ConfigurationEntity>> mcs = optProfile
                    .get()
                    .getConfigurations(mediaService, ConfigurationEnumeration.METADATA);

                if(mcs.isPresent()) {
                    final VxProfile p = optProfile.get();

                    mcs.get()
                        .stream()
                        //loop until one can be added
                        .anyMatch(c -> p.addConfiguration(mediaService, c));
                }
            }
            else {
                // A non-VX profile is never changed here; the call only logs.
                LOG.warn("Not using profile {}; contains incompatible video source configuration", name);
                optProfile = null;
            }
        }
    }

    /**
     * Each precondition throws NullPointerException, so an encoder without encoding or resolution
     * can't yield a configuration.
     */
    protected VideoEncoderConfiguration createEncoderConfiguration(final VxVideoEncoder vec) {
        Preconditions.checkNotNull(vec);
        Preconditions.checkNotNull(vec.getEncoding());
        Preconditions.checkNotNull(vec.getResolution());

        // Encoding is mapped to the driver's video format, while the frame rate and bitrate limits
        // are copied as they are.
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

    /**
     * Empty when PTZ is unsupported, the profile token is not cached, or the profile has no PTZ
     * configuration.
     */
    public Optional<OnvifPTZController> buildPtzClient(final OnvifRtspVideoDataSource primary) {
        if (!capabilities.supportsPTZ()) {
            return Optional.empty();
        }

        final String profileToken = primary.getProfileToken();

        return Optional.ofNullable(profiles.get(profileToken))
            .map(VxProfile::getPTZ)
            .map(ptz -> ptzClientFactory
                .createPtzClient(capabilities, profileToken, ptz));
    }

    /**
     * Does nothing when synchronization is disabled for the manufacturer. Any failure, including a
     * NullPointerException for an uncached token, is logged and swallowed.
     */
    public void requestSynchronizationPoint(final String profileToken) {
        if (enableSynchronization) {
            // The try-with-resources releases the lock when the block ends, whether or not the
            // request succeeds.
            try (final Resource lock = syncRequestLock.tryLock(1, TimeUnit.SECONDS)) {
                profiles.get(profileToken).setSynchronizationPoint(mediaService);
            }
            catch (final Exception e) {
                LOG.warn("Unable to set synchronization point for with profile token: {}", profileToken);
            }
        }
    }

    /**
     * Among cached profiles for this source that are usable and whose encoder is not in use,
     * returns the first in comparator order; empty when none qualify.
     */
    private Optional<VxProfile> findNextHighestQualityProfile(
        final String videoSourceToken,
        final List<String> excludeVecTokens,
        final Optional<String> preferredVscToken,
        final int streamNumber
    ) {
        // The model's preferred primary video source configuration name is used for every stream
        // number here.
        final Optional<String> preferredVscName = driverConfig
            .getModelConfig(deviceInfo.getVendor(), deviceInfo.getModelNumber())
            .flatMap(OnvifModelConfig::getPreferredPrimaryVideoSourceConfiguration);

        //Profile S conformance mode only applies to non-primary streams
        final VxProfileComparator comparator = new VxProfileComparator(
            preferredVscName,
            preferredVscToken,
            streamNumber, streamNumber == 1 ? false : driverConfig.profileSConformanceModeEnabled());

        return profiles
            .values()
            .stream()
            .filter(p -> videoSourceToken.equals(getVideoSourceToken(p)))
            .filter(p -> p.isUsable())
            //ignore currently in-use encoder config---see caller
            .filter(p -> !excludeVecTokens.contains(p.getVideoEncoder().getToken()))
            .sorted(comparator)
            .findFirst();
    }

    /**
     * The name comes from vxNamesMgr, so searchForVxCreatedProfile can match it to this stream
     * number later.
     */
    private Optional<VxProfile> createProfile(final int streamNumber) {
        final String name = vxNamesMgr.create(streamNumber);

        LOG.info("Creating new profile '{}'", name);

        try {
            final Optional<VxProfile> profile;

            // Media2's CreateProfile returns only a token, so the new profile is fetched with all
            // configuration types; Media1 returns the profile itself.
            if (isMedia2) {
                final CreateProfile createRequest = new CreateProfile();
                createRequest.setName(name);

                final GetProfiles getRequest = new GetProfiles();
                getRequest.getType().add(ConfigurationEnumeration.ALL.value());
                getRequest.setToken(mediaService
                    .invoker(createRequest, CreateProfileResponse.class)
                    .invoke()
                    .getToken());

                // An empty profile list makes get(0) throw; the catch below then turns that into
                // an empty result.
                profile = Optional
                    .of(mediaService
                        .invoker(getRequest, GetProfilesResponse.class)
                        .invoke())
                    .map(r -> r.getProfiles())
                    .map(p -> p.get(0))
                    .map(p -> VxProfile.newInstance(p));
            }
            else {
                final org.onvif.ver10.media.wsdl.CreateProfile request =
                    new org.onvif.ver10.media.wsdl.CreateProfile();
                request.setName(name);

                profile = Optional
                    .of(mediaService
                        .invoker(request, org.onvif.ver10.media.wsdl.CreateProfileResponse.class)
                        .invoke())
                    .map(r -> r.getProfile())
                    .map(p -> VxProfile.newInstance(p));
            }

            // A profile without a token is not cached, and the method falls through to the empty
            // result.
            if (profile.isPresent() && profile.get().getToken() != null) {
                // This mutates profiles in place. The initial map is mutable, and refreshProfiles
                // replaces it with a mutable one.
                profiles.put(profile.get().getToken(), profile.get());

                return profile;
            }
        }
        catch (Exception ex) {
            LOG.warn("CreateProfile failed on '{}' - {}", capabilities.getHost(),
                ex.getMessage());

            LOG.debug("CreateProfile exception on '{}'", capabilities.getHost(), ex);
        }

        LOG.info("Failed to create profile on '{}'", capabilities.getHost());

        return Optional.empty();
    }

    /**
     * Returns null unless the profile is present and usable. The encoder configuration and stream
     * settings come from the profile's current video encoder.
     */
    private OnvifRtspVideoDataSource createVideoDataSource(
        final Optional<VxProfile> profile, final RtspAudioDataSource associatedAudioSource,
        final RtspMetadataDataSource associatedMetadataSource,
        final Optional<String> analyticsToken, final String cameraId,
        final TransportPreference preference) {

        OnvifRtspVideoDataSource ret = null;

        if (profile.filter(p -> p.isUsable()).isPresent()) {
            final String profileToken = profile.get().getToken();
            final VxVideoEncoder vec = profile.get().getVideoEncoder();
            final OnvifRtspVideoDataSource.Builder builder =
                OnvifRtspVideoDataSource.newBuilder(ctx.getHost());

            builder.withCameraId(cameraId)
                .withMediaClient(this)
                .withProfileToken(profileToken)
                .withCredentials(mediaService.getCredentials())
                .withEncoderConfiguration(createEncoderConfiguration(vec))
                .withSettings(getSettings(profile.get()))
                .withTransportPreference(preference)
                .withUnicastRtspEndpoint(VxRtspUriHelper.getUnicastUri(capabilities,
                    profile))
                .withMulticastRtspEndpoint(VxRtspUriHelper.getVideoMulticastUri(
                    capabilities, profile))
                .withAssociatedAudioDataSource(associatedAudioSource)
                .withAssociatedMetadataDataSource(associatedMetadataSource)
                .withAssociatedAnalyticsToken(analyticsToken);

            final String vendor = deviceInfo.getVendor();

            // Keepalives are disabled per vendor, just as for the audio and metadata sources.
            if (driverConfig.isTcpKeepaliveDisabled(vendor)) {
                builder.disableTcpKeepAlives();
            }

            if (driverConfig.isRtspKeepaliveDisabled(vendor)) {
                builder.disableRtspKeepAlives();
            }

            ret = builder.build();
        }

        return ret;
    }

    /**
     * Combines the encoder's current values with the options the device reports for it.
     */
    protected VideoStreamSettings getSettings(final VxProfile profile) {
        return OnvifStreamSettingsUtil
            .getSettings(profile.getVideoEncoder(),
                profile.getVideoEncoderConfigurationOptions(mediaService));
    }

    /**
     * profileCounter is zero-based: counter 0 looks up stream 1. Returns an empty set when no
     * profile is mapped or cached or the device gives no options.
     */
    public Set<VxResolution<?>> getAvailableResolutions(
        final OnvifDataSourcesManager mgr, final int profileCounter,
        final String encoding) {

        final Optional<VxProfile> profile = getProfileToken(
            mgr.getVideoSourceToken(), profileCounter + 1).map(t -> profiles.get(t));

        final Optional<VxVideoEncoderOptions> opts = profile
            .flatMap(p -> p.getVideoEncoderConfigurationOptions(mediaService));

        if(opts.isEmpty()) {
            return ImmutableSet.of();
        }

        // MJPEG is looked up under the device's "JPEG" encoding name.
        if (encoding.contentEquals("MJPEG")) {
            return opts.get().getResolutionsAvailable("JPEG");
        }

        return opts.get().getResolutionsAvailable(encoding);
    }

    /**
     * Same lookup and MJPEG-to-JPEG mapping as getAvailableResolutions, but for frame rates.
     */
    public Set<Float> getAvailableFramerates(
        final OnvifDataSourcesManager mgr, final int profileCounter,
        final String encoding) {

        final Optional<VxProfile> profile = getProfileToken(
            mgr.getVideoSourceToken(), profileCounter + 1).map(t -> profiles.get(t));

        final Optional<VxVideoEncoderOptions> opts = profile
            .flatMap(p -> p.getVideoEncoderConfigurationOptions(mediaService));

        if(opts.isEmpty()) {
            return ImmutableSet.of();
        }

        if (encoding.contentEquals("MJPEG")) {
            return opts.get().getFrameratesSupported("JPEG");
        }

        return opts.get().getFrameratesSupported(encoding);
    }

    /**
     * MJPEG has no GOP range here, so it always yields empty.
     */
    public Optional<IntRange> getGopRange(
        final OnvifDataSourcesManager mgr,
        final int profileCounter,
        final String encoding) {

        final Optional<VxProfile> profile = getProfileToken(
            mgr.getVideoSourceToken(), profileCounter + 1)
            .map(t -> profiles.get(t));

        final Optional<VxVideoEncoderOptions> opts = profile
            .flatMap(p -> p.getVideoEncoderConfigurationOptions(mediaService));

        if(opts.isEmpty() || encoding.contentEquals("MJPEG")) {
            return Optional.empty();
        }

        return opts.get().getGopRange(encoding);
    }

    /**
     * MJPEG yields an empty set, as does a missing profile or missing options.
     */
    public Set<String> getSupportedProfiles(final OnvifDataSourcesManager mgr,
        final int profileCounter, final String encoding) {

        final Optional<VxProfile> profile = getProfileToken(
            mgr.getVideoSourceToken(), profileCounter + 1)
            .map(t -> profiles.get(t));

        final Optional<VxVideoEncoderOptions> opts = profile
            .flatMap(p -> p.getVideoEncoderConfigurationOptions(mediaService));

        if(opts.isEmpty() || encoding.contentEquals("MJPEG")) {
            return ImmutableSet.of();
        }

        return opts.get().getProfilesSupported(encoding);
    }

    /**
     * Synchronized with setSettings on this instance. A fresh names manager is filled from
     * whichever profiles are cached at the end.
     */
    public synchronized void refreshProfiles() {
        vxNamesMgr = new VxNamesManager();

        try {
            if (isMedia2) {
                final GetProfiles request = new GetProfiles();
                request.getType().add(ConfigurationEnumeration.ALL.value());

                // Collectors.toMap throws IllegalStateException on duplicate tokens; the catch
                // then leaves the previous cache in place.
                profiles = mediaService
                    .invoker(request, GetProfilesResponse.class)
                    .invoke()
                    .getProfiles()
                    .stream()
                    //drop VX-created profiles
                    //if the device can't create profiles
                    .filter(p -> capabilities.supportsProfileCreation() || !VxNamesManager.isCreated(p.getName()))
                    .map(p -> VxProfile.newInstance(p))
                    .collect(Collectors.toMap(VxProfile::getToken,
                        Function.identity()));
            }
            else {
                profiles = mediaService
                    .invoker(new org.onvif.ver10.media.wsdl.GetProfiles(),
                        org.onvif.ver10.media.wsdl.GetProfilesResponse.class)
                    .invoke()
                    .getProfiles()
                    .stream()
                    //drop VX-created profiles
                    //if the device can't create profiles
                    .filter(p -> capabilities.supportsProfileCreation() || !VxNamesManager.isCreated(p.getName()))
                    .map(p -> VxProfile.newInstance(p))
                    .collect(Collectors.toMap(VxProfile::getToken,
                        Function.identity()));
            }
        }
        catch (Exception ex) {
            LOG.warn("GetProfiles failed at '{}' - {}", capabilities.getHost(),
                ex.getMessage());

            LOG.debug("GetProfiles exception for '{}'", capabilities.getHost(), ex);
        }

        // Registers every cached profile name, so vxNamesMgr.create can avoid names already in
        // use.
        profiles.forEach((t, p) -> {
            LOG.debug("profile {} at {}", t, capabilities.getHost());
            vxNamesMgr.register(p.getName());
        });
    }

    /**
     * Get a snapshot using the ONVIF snapshot URI of the given profile.
     *
     * @return a ByteBuffer with the image data
     */
    public ByteBuffer getSnapshot(final String profileToken) {
        final ByteBuffer snapshot;

        // Locking on the URI map keeps the lookup, insert and fetch for a profile together, so
        // concurrent calls don't request the same URI twice.
        synchronized (snapshotUris) {
            if (!snapshotUris.containsKey(profileToken)) {
                if (!capabilities.supportsSnapshotUri()) {
                    throw new DriverException("Device doesn't support GetSnapshotUri");
                }

                Optional<String> uri = Optional.empty();

                try {
                    // An uncached profile token throws NullPointerException here, which the
                    // generic catch wraps in a DriverException.
                    uri = profiles
                        .get(profileToken)
                        .getSnapshotUri(mediaService);
                }
                catch (final Soap12FaultException ex) {
                    // A device that rejects the action surfaces as UnsupportedOperationException
                    // rather than DriverException, so callers can tell the two apart.
                    if (OnvifUtil.isActionNotSupportedFault(ex)) {
                        throw new UnsupportedOperationException();
                    }

                    throw new DriverException("GetSnapshotUri failed", ex);
                }
                catch (final Exception ex) {
                    throw new DriverException("GetSnapshotUri failed", ex);
                }

                if (!uri.isPresent()) {
                    throw new DriverException("The response to GetSnapshotUri did not include a URI.");
                }

                try {
                    // URI.create throws IllegalArgumentException on bad syntax; nothing is cached
                    // in that case.
                    snapshotUris.put(profileToken, URI.create(uri.get()));
                }
                catch (final Exception ex) {
                    throw new DriverException("GetSnapshotUri returned a malformed URI", ex);
                }
            }

            try {
                snapshot = SnapshotUtil.getSnapshot(snapshotUris.get(profileToken), mediaService.getCredentials(),
                    mediaService.getJaxRsClient());
            }
            catch (final Exception ex) {
                // A failed fetch drops the cached URI, so the next call asks the device for it
                // again before retrying.
                snapshotUris.remove(profileToken);
                throw ex;
            }
        }

        return snapshot;
    }

    /**
     * Changes the cached encoder object, pushes it to the device and then refreshes the source's
     * settings. Every failure, including an uncached profile, is logged and nothing is rethrown.
     */
    public synchronized void setSettings(final OnvifRtspVideoDataSource source,
        final VideoStreamSettings settings) {

        final VxProfile profile = profiles.get(source.getProfileToken());

        try {
            final VxVideoEncoder vec = profile.getVideoEncoder();

            OnvifStreamSettingsUtil.applySettings(settings, vec);

            // A false return from the device is turned into an exception so that it skips the
            // settings refresh below.
            if (!vec.setConfiguration(mediaService)) {
                throw new Exception();
            }

            // Settings are re-read from the profile after the update, so the source reflects what
            // the device holds rather than what was requested.
            source.setSettings(getSettings(profiles.get(source.getProfileToken())));
        }
        catch (final Exception ex) {
            LOG.warn("Settings not updated");
        }
    }
}
