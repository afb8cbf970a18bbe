/*
 * Picks, repairs and, when the device allows it, creates ONVIF media profiles for each camera
 * video source, then builds RTSP video data sources from them with optional audio, metadata,
 * analytics and PTZ attachments. getDataSources drives the work. It resolves a primary profile,
 * then a secondary that avoids the primary's video encoder. Each candidate goes through
 * checkVideoConfiguration, and a newly attached encoder is tuned in configureVec. Profiles are
 * cached by token in a map that refreshProfiles reloads with Media2 or Media1 requests, chosen
 * once in the constructor, and each source's primary and secondary choice lives in a profile map
 * that commitProfileMap persists only after a change. The constructor must finish first, because
 * it loads the profile map and runs refreshProfiles, which creates the name manager that
 * createProfile depends on.
 */
package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.DeviceAssociation;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.meldavik.advancedanalytics.AdvancedAnalyticsHelper;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.camera.onvif.soap.OnvifUtil;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.util.threading.AdvancedLock;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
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
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.Mpeg4Profile;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncodingProfiles;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver20.media.wsdl.ConfigurationEnumeration;
import org.onvif.ver20.media.wsdl.CreateProfile;
import org.onvif.ver20.media.wsdl.CreateProfileResponse;
import org.onvif.ver20.media.wsdl.GetProfiles;
import org.onvif.ver20.media.wsdl.GetProfilesResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locking is partial. refreshProfiles and setSettings lock the instance, getSnapshot and
 * removeSnapshotUri lock the snapshot URI map, and requestSynchronizationPoint uses its own lock.
 * getDataSources and the profile checks read and change profiles and profileMap without any lock.
 */
public class OnvifMediaClient {

    /**
     * createVideoDataSource calls this once per primary source whose profile has a PTZ
     * configuration, and only when the device reports PTZ support; an exception it throws is
     * logged and the source is built without a PTZ client.
     */
    public interface PtzClientFactory {
        OnvifPTZController createPtzClient(OnvifCapabilities capabilities, String profileToken, PTZConfiguration cfg);
    }

    protected static final Logger LOG = LoggerFactory.getLogger(OnvifMediaClient.class);

    /**
     * Key under which the per-source primary and secondary profile tokens are read from and
     * written to the device data store.
     */
    private static final String PROFILE_MAP_KEY = "profiles";

    /**
     * Used only to parse the profile map from the driver environment's string data when the device
     * data store has no entry; indentation is off because nothing here writes with it.
     */
    private static final ObjectMapper MAPPER = ObjectMapperFactory.createDefaultMapper()
                                                                  .disable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Ranks H.264 and MPEG-4 encoder profile names for PROFILE_COMPARATOR; a higher number means a
     * more capable profile, and names not in the map rank below all of them.
     */
    private static final ImmutableMap<String, Integer> PROFILE_MAP;

    static {
        // Both simple profiles get rank 0 and both advanced-simple profiles get rank 1, so
        // equivalent MPEG-4 and Media2 names compare equal.
        int order = 0;
        ImmutableMap.Builder<String, Integer> builder = ImmutableMap.builder();
        builder.put(Mpeg4Profile.SP.value(), order)
               .put(VideoEncodingProfiles.SIMPLE.value(), order);
        order += 1;
        builder.put(Mpeg4Profile.ASP.value(), order)
               .put(VideoEncodingProfiles.ADVANCED_SIMPLE.value(), order);
        order += 1;
        // Post-increment hands out consecutive ranks from 2, giving BASELINE 2, MAIN 3, MAIN_10 4,
        // EXTENDED 5 and HIGH 6.
        builder.put(VideoEncodingProfiles.BASELINE.value(), order++)
               .put(VideoEncodingProfiles.MAIN.value(), order++)
               .put(VideoEncodingProfiles.MAIN_10.value(), order++)
               .put(VideoEncodingProfiles.EXTENDED.value(), order++)
               .put(VideoEncodingProfiles.HIGH.value(), order++);
        PROFILE_MAP = builder.build();
    }

    protected static final Comparator<String> PROFILE_COMPARATOR
        = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // The arguments are swapped so sorting is descending. For HIGH (6) against MAIN
                // (3), Integer.compare(3, 6) is negative, so HIGH sorts first and findFirst in
                // configureVec picks it.
                return Integer.compare(encode(rhs), encode(lhs));
            }

            // An unknown or null-valued name gets -1, so it sorts after every ranked profile
            // instead of failing the lookup.
            private int encode(String profile) {
                return Optional.ofNullable(PROFILE_MAP.get(profile))
                               .orElse(-1);
            }
        };

    /**
     * Sorts frame rates from highest to lowest, so the first element of a sorted stream is the
     * maximum supported rate used for primary streams.
     */
    protected static final Comparator<Float> PRIMARY_COMPARATOR
        = new Comparator<Float>() {
            @Override
            public int compare(Float lhs, Float rhs) {
                return Float.compare(rhs, lhs);
            }
        };

    // orders frame rates by their distance from 5 fps
    protected static final Comparator<Float> SECONDARY_COMPARATOR
        = new Comparator<Float>() {
            @Override
            public int compare(Float lhs, Float rhs) {
                // Ascending distance puts the rate nearest 5 first: 4 and 6 both give 1 and tie,
                // 15 gives 10 and 30 gives 25. Stream sorting is stable, so tied rates keep their
                // list order.
                return Double.compare(adjust(lhs), adjust(rhs));
            }

            private double adjust(Float f) {
                return Math.abs(f - 5.0);
            }
        };

    /**
     * Source of the device host, service endpoints and feature flags that gate profile creation,
     * PTZ and snapshots.
     */
    protected final OnvifCapabilities capabilities;
    /**
     * Replaced by updateDeviceInfo; vendor and model from it select model configuration and
     * keepalive options at each later lookup.
     */
    protected DeviceInformation deviceInfo;
    protected final OnvifDriverConfiguration driverConfig;
    /**
     * Filled once in the constructor and guaranteed non-empty, since construction fails otherwise.
     */
    protected final ImmutableList<String> videoSourceTokens;
    protected final int audioSourceCount;
    /**
     * Recreated on every refreshProfiles and fed every cached profile name, so the names it hands
     * out in createProfile are checked against the current profile set.
     */
    protected VxNamesManager vxNamesMgr;
    /**
     * Bounds how long a synchronization-point request waits for an earlier one to finish.
     */
    protected final AdvancedLock syncRequestLock = new AdvancedLock();
    protected final boolean enableSynchronization;
    protected final OnvifService mediaService;
    /**
     * Chosen once from the capabilities; it decides both which service mediaService holds and
     * which request types refreshProfiles and createProfile send.
     */
    protected final boolean isMedia2;
    /**
     * Keyed by audio source token; getAssociatedAudioDataSource looks up an entry here to derive
     * the audio data source id.
     */
    protected Map<String, OnvifAudioInputDevice> audioInputs = new HashMap<>();
    /**
     * Caches the snapshot URI per profile token. Reads and writes happen inside synchronized
     * blocks on this map.
     */
    protected Map<String, URI> snapshotUris = new ConcurrentHashMap<>();
    /**
     * Profile cache keyed by profile token. refreshProfiles replaces it, createProfile adds to it
     * and deleteProfile removes from it. The selection methods treat a token missing here as no
     * profile.
     */
    protected Map<String, VxProfile> profiles = new HashMap<>();
    protected DriverContext ctx;

    /**
     * Grows by one entry for every metadata data source built, and is read back through
     * getMetadataDevices.
     */
    private List<OnvifMetadataDevice> metadataDevices = new ArrayList<>();

    /**
     * Maps each video source token to the pair of primary and secondary profile tokens last chosen
     * for it.
     */
    private final ProfileMap profileMap;
    /**
     * Set whenever setPrimaryToken or setSecondaryToken changes the map. Cleared only after a
     * successful write in commitProfileMap.
     */
    private boolean profileMapIsDirty = false;

    private PtzClientFactory ptzClientFactory;

    /**
     * Throws DeviceNotSupportedException when the device reports no video sources and
     * NullPointerException when the selected media service is absent. On return, the profile cache
     * and name manager are filled.
     */
    public OnvifMediaClient(OnvifCapabilities capabilities,
                            OnvifDeviceInfo deviceInfo,
                            OnvifDriverConfiguration driverConfig,
                            DriverContext ctx,
                            PtzClientFactory ptzClientFactory) {
        this.capabilities = capabilities;
        this.driverConfig = driverConfig;
        this.ctx = ctx;
        this.ptzClientFactory = ptzClientFactory;

        isMedia2 = capabilities.supportsMedia2();
        // Media2 is preferred whenever the device supports it, and the Media1 service is used
        // otherwise.
        mediaService = Objects.requireNonNull(isMedia2 ? capabilities.getMedia2Service()
                                                       : capabilities.getMedia1Service());
        LOG.info("Using ONVIF Media{} Service for {}", isMedia2 ? "2" : "1", capabilities.getHost());

        // Synchronization points are requested only for manufacturers not listed as disabled in
        // the driver configuration.
        enableSynchronization = !driverConfig.isSynchronizationDisabled(deviceInfo.getManufacturer());
        videoSourceTokens = SourcesHelper.getVideoTokens(capabilities);
        if (videoSourceTokens.isEmpty()) {
            throw new DeviceNotSupportedException("No VideoSources returned from device at '{}'",
                                                  new Object[] {capabilities.getHost()});
        }

        // Converts the ONVIF device information into the driver API form, always typed as a
        // camera.
        this.deviceInfo = DeviceInformation.builder()
                                           .withId(deviceInfo.getId())
                                           .withDeviceType(DeviceTypeEnum.CAMERA)
                                           .withFirmwareVersion(deviceInfo.getFirmwareVersion())
                                           .withMacAddress(deviceInfo.getMacAddress())
                                           .withVendor(deviceInfo.getManufacturer())
                                           .withModelNumber(deviceInfo.getModelNumber())
                                           .withSerialNumber(deviceInfo.getSerialNumber())
                                           .build();

        // Only the number of audio sources is kept; the tokens themselves are not stored.
        audioSourceCount = SourcesHelper.getAudioTokens(this.capabilities).size();

        // The stored device data wins. Without it, the driver environment's string for this device
        // id is parsed as JSON. A parse failure returns null, which empties the Optional, so a bad
        // or missing string gives a fresh empty map.
        profileMap
            = ctx.getDeviceData()
                 .get(PROFILE_MAP_KEY, ProfileMap.class)
                 .orElseGet(() -> ctx.getDriverEnvironment()
                                     .getData(deviceInfo.getId())
                                     .map(s -> {
                                         try {
                                             return MAPPER.readValue(s, ProfileMap.class);
                                         } catch (Exception ex) {
                                             LOG.warn("Could not convert JSON '{}' to profile map", s);
                                             return null;
                                         }
                                     })
                                     .orElse(new ProfileMap(new HashMap<>())));
        // Must come last because it uses mediaService and capabilities set above. It also creates
        // vxNamesMgr, which createProfile needs.
        refreshProfiles();
    }

    public ImmutableList<String> getVideoSourceTokens() {
        return videoSourceTokens;
    }

    // never returns null
    public ImmutableList<OnvifAudioInputDevice> getAudioInputDevices() {
        if (audioInputs == null) {
            return ImmutableList.of();
        }
        // Returns a snapshot copy, so later addAudioInputDevice calls do not show up in a list
        // already handed out.
        return ImmutableList.copyOf(audioInputs.values());
    }

    public void addAudioInputDevice(String token, OnvifAudioInputDevice device) {
        // A second device for the same token replaces the first.
        audioInputs.put(token, device);
    }

    public ImmutableList<MetadataDevice> getMetadataDevices() {
    	// Returns a copy; devices added later are not reflected in an earlier result.
    	return ImmutableList.copyOf(metadataDevices);
    }

    public void addMetadataDevice(VxProfile profile, OnvifDataSourcesManager dataSourcesManager) {
        OnvifMetadataDevice.Builder deviceBuilder = OnvifMetadataDevice.newBuilder();
        // The id is a name-based UUID of "deviceId:profileToken", so the same device and profile
        // always give the same id. Each call still appends a new entry, even when one with that id
        // is already in the list.
        metadataDevices.add(deviceBuilder.withId(UUID.nameUUIDFromBytes(String.format("%s:%s", getDeviceInfo().getId(), profile.getToken()).getBytes())
                                                     .toString())
                                         .withMediaType(MediaTypes.ONVIF_METADATA)
                                         .withAssociatedDevice(new DeviceAssociation(dataSourcesManager.getCameraId(),
                                                                                       DeviceAssociation.Type.VIDEO))
                                         .withDataSourceManager(dataSourcesManager)
                                         .build());
    }

	public DeviceInformation getDeviceInfo() {
	    return deviceInfo;
	}

    /**
     * Later vendor and model lookups use the new value; the already-built data sources keep
     * whatever they were given.
     */
    public void updateDeviceInfo(DeviceInformation deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getAudioSourceCount() {
        return audioSourceCount;
    }

    public void removeSnapshotUri(Optional<OnvifRtspVideoDataSource> source) {
        synchronized (snapshotUris) {
            // Holds the same lock as getSnapshot so a removal cannot interleave with a fetch for
            // that profile. An empty source does nothing, and the next getSnapshot for the token
            // asks the device for a new URI.
            source.map(s -> snapshotUris.remove(s.getProfileToken()));
        }
    }

    /**
     * The primary must be resolved first, because the secondary search takes the primary's profile
     * token to avoid its encoder. When no primary can be built, the pair comes back with neither
     * stream set.
     */
    public SourcePair getDataSources(OnvifDataSourcesManager mgr) {
        SourcePair ret = new SourcePair();
        OnvifRtspVideoDataSource primary = getPrimaryDataSource(mgr);
        if (primary == null) {
            LOG.warn("Unable to locate matching profile for video source '{}', a primary profile is not available",
                     mgr.getVideoSourceToken());
        } else {
            OnvifRtspVideoDataSource secondary = getSecondaryDataSource(mgr, primary.getProfileToken());
            ret.setPrimary(primary);
            ret.setSecondary(secondary);
        }
        return ret;
    }

    /**
     * Answers from the stored profile map only; the token may name a profile that is no longer in
     * the cache.
     */
    private Optional<String> getPrimaryToken(String videoSourceToken) {
        return Optional.ofNullable(profileMap.getMap().get(videoSourceToken))
                       .flatMap(p -> p.getPrimary());
    }

    private Optional<String> getSecondaryToken(String videoSourceToken) {
        return Optional.ofNullable(profileMap.getMap().get(videoSourceToken))
                       .flatMap(p -> p.getSecondary());
    }

    /**
     * Writes only on a real change. The pair is rebuilt with the current secondary kept, and an
     * empty profileToken clears the primary slot. For example, changing the primary from A to B
     * with secondary C stores the pair (B, C) and marks the map dirty.
     */
    private void setPrimaryToken(String videoSourceToken, Optional<String> profileToken) {
        if (!getPrimaryToken(videoSourceToken).equals(profileToken)) {
            ProfilePair.Builder builder = new ProfilePair.Builder();
            profileToken.ifPresent(t -> builder.primary(t));
            getSecondaryToken(videoSourceToken).ifPresent(t -> builder.secondary(t));
            profileMap.getMap().put(videoSourceToken, builder.build());
            profileMapIsDirty = true;
        }
    }

    /**
     * Mirror of setPrimaryToken: the primary slot is copied over and only the secondary slot takes
     * the new value.
     */
    private void setSecondaryToken(String videoSourceToken, Optional<String> profileToken) {
        if (!getSecondaryToken(videoSourceToken).equals(profileToken)) {
            ProfilePair.Builder builder = new ProfilePair.Builder();
            getPrimaryToken(videoSourceToken).ifPresent(t -> builder.primary(t));
            profileToken.ifPresent(t -> builder.secondary(t));
            profileMap.getMap().put(videoSourceToken, builder.build());
            profileMapIsDirty = true;
        }
    }

    /**
     * Callers decide when to persist. The selection methods only change the in-memory map.
     */
    public void commitProfileMap() {
        if (profileMapIsDirty) {
            try {
                ctx.getDeviceData().set(PROFILE_MAP_KEY, profileMap);
                // The flag is cleared only after a successful set, so a failed write is retried on
                // the next commit.
                profileMapIsDirty = false;
            } catch (Exception ex) {
                LOG.warn("Could not convert profile map to JSON");
            }
        }
    }

    /**
     * Returns null when the profile is null or has no video source configuration; the callers
     * treat null as a profile not bound to any source.
     */
    private static String getVideoSourceToken(VxProfile profile) {
        return Optional.ofNullable(profile).map(p -> p.getVideoSource()).map(c -> c.getSourceToken()).orElse(null);
    }

    /**
     * Tries, in order: the stored primary token, a profile whose name marks it as primary, a newly
     * created profile, the best profile on the source by VxProfileComparator, and finally any
     * profile on the source. Whatever is chosen is recorded as the source's primary even if it
     * cannot yield a data source.
     */
    private OnvifRtspVideoDataSource getPrimaryDataSource(OnvifDataSourcesManager mgr) {
        String videoSourceToken = mgr.getVideoSourceToken();
        // A stored token that no longer appears in the cache maps to null, which leaves the
        // Optional empty and moves the search on.
        Optional<VxProfile> primary = getPrimaryToken(videoSourceToken).map(t -> profiles.get(t));
        if (primary.isPresent()) {
            primary = checkVideoConfiguration(primary, videoSourceToken);
        }
        if (!primary.isPresent()) {
            // An exact video source match wins and ends the loop. A primary-named profile with no
            // video source is kept only as a fallback, which a later exact match still replaces.
            for (VxProfile p : profiles.values()) {
                if (!VxNamesManager.isPrimary(p.getName())) {
                    continue;
                } else {
                    String vst = getVideoSourceToken(p);
                    if (videoSourceToken.equals(vst)) {
                        primary = Optional.of(p);
                        break;
                    } else if (vst == null) {
                        primary = Optional.of(p);
                    }
                }
            }
        }
        // Reached only when the device supports profile creation; createProfile adds the new
        // profile to the cache.
        if (!primary.isPresent() && capabilities.supportsProfileCreation()) {
            primary = createProfile(true);
        }
        if (primary.isPresent()) {
            // Runs again on every path that found a profile, so a name-based or new profile gets
            // its source and encoder attached or is dropped before PTZ is considered.
            primary = checkVideoConfiguration(primary, videoSourceToken);
            checkPTZConfiguration(primary, mgr);
        }
        if (!primary.isPresent()) {
            // Only reached when validation left nothing; this search skips profiles without an
            // encoder.
            primary = findHighestQualityProfile(videoSourceToken);
        }
        if (!primary.isPresent()) {
            // Last resort with no encoder check; such a profile is still recorded, but
            // createVideoDataSource returns null for it.
            primary = profiles.values().stream()
                              .filter(p -> videoSourceToken.equals(getVideoSourceToken(p)))
                              .findFirst();
        }
        setPrimaryToken(videoSourceToken, primary.map(p -> p.getToken()));
        // Audio and metadata sources are built for the primary only, and the analytics token may
        // come from a configuration added to the profile here.
        return createVideoDataSource(primary,
                                     getAssociatedAudioDataSource(primary, mgr),
                                     getAssociatedMetadataDataSource(primary, mgr),
                                     checkAnalyticsConfiguration(primary),
                                     primary.map(p -> p.getPTZ()),
                                     mgr.getCameraId(),
                                     mgr.getTransportPreference());
    }

    /**
     * Same search order as the primary, but every check passes the primary's encoder token, so the
     * secondary cannot share the primary's encoder. The video source configuration of the primary
     * is preferred when one must be chosen.
     */
    private OnvifRtspVideoDataSource getSecondaryDataSource(OnvifDataSourcesManager mgr, String primaryProfileToken) {
        OnvifRtspVideoDataSource ret = null;
        String videoSourceToken = mgr.getVideoSourceToken();
        // Precondition: the primary token must be in the cache; Optional.of throws
        // NullPointerException otherwise.
        Optional<VxProfile> primary = Optional.of(profiles.get(primaryProfileToken));
        Optional<String> preferredVscToken = primary.map(p -> p.getVideoSource()).map(c -> c.getToken());
        // An empty string stands in when the primary has no encoder. It is still wrapped in
        // Optional.of below, so checkVideoConfiguration sees a present exclusion and treats the
        // profile as secondary.
        String excludeVecToken = primary.map(p -> p.getVideoEncoder()).map(c -> c.getToken()).orElse("");
        // A stored token missing from the cache gives an empty Optional, just as for the primary.
        Optional<VxProfile> secondary = getSecondaryToken(videoSourceToken).map(t -> profiles.get(t));
        if (secondary.isPresent()) {
            secondary = checkVideoConfiguration(secondary,
                                                videoSourceToken,
                                                preferredVscToken,
                                                Optional.of(excludeVecToken));
        }
        if (!secondary.isPresent()) {
            // Same scan as the primary but over secondary-named profiles: an exact source match
            // wins, and a profile with no source is kept as a fallback.
            for (VxProfile p : profiles.values()) {
                if (!VxNamesManager.isSecondary(p.getName())) {
                    continue;
                } else {
                    String vst = getVideoSourceToken(p);
                    if (videoSourceToken.equals(vst)) {
                        secondary = Optional.of(p);
                        break;
                    } else if (vst == null) {
                        secondary = Optional.of(p);
                    }
                }
            }
        }
        // A new profile here gets a secondary name from vxNamesMgr, so a later scan finds it by
        // name.
        if (!secondary.isPresent() && capabilities.supportsProfileCreation()) {
            secondary = createProfile(false);
        }
        if (secondary.isPresent()) {
            // Validates a name-matched or new profile against the source and the primary's
            // encoder, possibly attaching configurations or deleting the profile.
            secondary = checkVideoConfiguration(secondary,
                                                videoSourceToken,
                                                preferredVscToken,
                                                Optional.of(excludeVecToken));
        }
        if (!secondary.isPresent()) {
            // Only profiles on the source with an encoder other than the primary's are considered
            // here.
            secondary = findProfileClosestToFourCif(videoSourceToken,
                                                    preferredVscToken,
                                                    excludeVecToken);
        }
        // Recorded even when empty, which clears a stale secondary token for this source.
        setSecondaryToken(videoSourceToken, secondary.map(p -> p.getToken()));
        // Secondary streams get no audio, metadata or PTZ, only an analytics token.
        ret = createVideoDataSource(secondary,
                                    null,
                                    null,
                                    checkAnalyticsConfiguration(secondary),
                                    Optional.empty(),
                                    mgr.getCameraId(),
                                    mgr.getTransportPreference());
        // Null means no profile or a profile missing a source or encoder configuration.
        if (ret == null) {
            LOG.warn("Can't create secondary stream on '{}'", capabilities.getHost());
        }
        return ret;
    }

    /**
     * Primary form: with no exclusion token the profile is judged as a primary.
     */
    private Optional<VxProfile> checkVideoConfiguration(Optional<VxProfile> profile,
                                                        String videoSourceToken) {
        return checkVideoConfiguration(profile,
                                       videoSourceToken,
                                       Optional.empty(),
                                       Optional.empty());
    }

    /**
     * Two checks. The video source configuration must belong to videoSourceToken, and the encoder
     * must exist and differ from the excluded one. Profiles whose names mark them as created here
     * are repaired on the device, and are deleted when repair fails. Other profiles are never
     * changed and are simply rejected. Returns the profile, repaired or not, or empty.
     */
    private Optional<VxProfile> checkVideoConfiguration(Optional<VxProfile> profile,
                                                        String videoSourceToken,
                                                        Optional<String> preferredVscToken,
                                                        Optional<String> excludeVecToken) {
        if (!profile.isPresent()) {
            return profile;
        }
        String name = profile.get().getName();
        // A present exclusion token marks a secondary check; the primary overload passes an empty
        // one.
        boolean isPrimary = !excludeVecToken.isPresent();
        boolean isCreatedByVx = VxNamesManager.isCreated(name);
        Optional<VideoSourceConfiguration> vsc = profile.map(p -> p.getVideoSource());
        // A missing configuration, or one bound to another source, fails this check.
        if (!vsc.isPresent() || !videoSourceToken.equals(vsc.get().getSourceToken())) {
            if (isCreatedByVx) {
                // The encoder is removed along with the source, so an encoder picked for the old
                // source does not stay attached.
                profile.get().removeConfigurations(mediaService,
                                                   ConfigurationEnumeration.VIDEO_ENCODER,
                                                   ConfigurationEnumeration.VIDEO_SOURCE);
                // The model configuration can name a preferred video source configuration
                // separately for primary and secondary streams.
                Optional<OnvifModelConfig> config = driverConfig.getModelConfig(deviceInfo.getVendor(),
                                                                                deviceInfo.getModelNumber());
                Optional<String> preferredVscName
                    = config.flatMap(c -> isPrimary
                                          ? c.getPreferredPrimaryVideoSourceConfiguration()
                                          : c.getPreferredSecondaryVideoSourceConfiguration());
                Optional<List<VideoSourceConfiguration>> vscs
                    = profile.get().getConfigurations(mediaService, ConfigurationEnumeration.VIDEO_SOURCE);
                if (vscs.isPresent()) {
                    VxProfile p = profile.get();
                    // Candidates bound to other sources are dropped, and the rest are sorted by
                    // preferred name and token. anyMatch stops at the first configuration the
                    // device accepts.
                    vscs.get().stream()
                        .filter(c -> videoSourceToken.equals(c.getSourceToken()))
                        .sorted(new VideoSourceConfigurationComparator(preferredVscName, preferredVscToken))
                        .anyMatch(c -> p.addConfiguration(mediaService, c));
                }
                // Nothing fitted, so the empty profile is removed from the device and the cache
                // rather than left behind.
                if (!profile.map(p -> p.getVideoSource()).isPresent()) {
                    LOG.warn("No video source configuration matching {}; deleting empty profile {}",
                             videoSourceToken, name);
                    deleteProfile(profile.get());
                    profile = Optional.empty();
                }
            } else {
                // Profiles not created here are never rewritten; they are just unusable for this
                // role.
                LOG.warn("Not using profile {} for {}; contains incompatible video source configuration",
                         name, isPrimary ? "primary" : "secondary");
                profile = Optional.empty();
            }
        }
        if (profile.isPresent()) {
            Optional<VxVideoEncoder> vec = profile.map(p -> p.getVideoEncoder());
            // For a primary the exclusion is empty, so equals(null) is false and only a missing
            // encoder triggers the repair.
            if (!vec.isPresent() ||
                vec.get().getToken().equals(excludeVecToken.orElse(null))) {
                if (isCreatedByVx) {
                    // Clears any encoder that matched the exclusion before compatible encoders are
                    // listed.
                    profile.get().removeConfigurations(mediaService, ConfigurationEnumeration.VIDEO_ENCODER);
                    Optional<List<VxVideoEncoder>> oVecs
                        = profile.get().getConfigurations(mediaService, ConfigurationEnumeration.VIDEO_ENCODER);
                    if (oVecs.isPresent()) {
                        VxProfile thisProfile = profile.get();
                        List<VxVideoEncoder> vecs = oVecs.get();
                        // A secondary must not take the primary's encoder, so that token is
                        // removed from the candidates.
                        if (!isPrimary) {
                            vecs = vecs.stream()
                                       .filter(c -> !excludeVecToken.get().equals(c.getToken()))
                                       .collect(Collectors.toList());
                        }
                        // Encoders already attached to any cached profile are collected so a free
                        // one is tried first.
                        Set<String> used = profiles.values().stream()
                                                   .map(p -> p.getVideoEncoder())
                                                   .filter(c -> c != null)
                                                   .map(c -> c.getToken())
                                                   .collect(Collectors.toSet());
                        // The first unused encoder the device accepts is then tuned by
                        // configureVec; if tuning is rejected, the encoder is removed again.
                        if (vecs.stream().filter(c -> !used.contains(c.getToken())).anyMatch(c -> thisProfile.addConfiguration(mediaService, c))) {
                            if (!configureVec(profile, isPrimary)) {
                                profile.get().removeConfigurations(mediaService, ConfigurationEnumeration.VIDEO_ENCODER);
                            }
                        }
                        if (!profile.map(p -> p.getVideoEncoder()).isPresent()) {
                            // No free encoder could be added and tuned, so all candidates,
                            // including shared ones, are tried in comparator order without tuning.
                            // JPEG preference applies only to secondaries and follows the profile
                            // S conformance setting.
                            Optional<Boolean> preferJpeg
                                = isPrimary
                                ? Optional.empty()
                                : Optional.of(driverConfig.profileSConformanceModeEnabled());
                            vecs.stream()
                                .sorted(new VxVideoEncoderComparator(preferJpeg))
                                .anyMatch(c -> thisProfile.addConfiguration(mediaService, c));
                        }
                    }
                    // No encoder could be attached, so the profile is deleted from the device and
                    // the cache.
                    if (!profile.map(p -> p.getVideoEncoder()).isPresent()) {
                        LOG.warn("No video encoder configuration matching {}; deleting empty profile {}",
                                 videoSourceToken, name);
                        deleteProfile(profile.get());
                        profile = Optional.empty();
                    }
                } else {
                    // Profiles not created here are left untouched and rejected.
                    LOG.warn("Not using profile {} for {}; missing video encoder configuration",
                             name, isPrimary ? "primary" : "secondary");
                    profile = Optional.empty();
                }
            }
        }
        return profile;
    }

    /**
     * Returns the token of the profile's analytics configuration or, when it has none, of the
     * first compatible one. Only profiles created here get that configuration added. The token is
     * returned even when adding it fails or the profile is not one created here.
     */
    protected Optional<String> checkAnalyticsConfiguration(Optional<VxProfile> profile) {
        if (!profile.isPresent()) {
            return Optional.empty();
        }
        Optional<VideoAnalyticsConfiguration> ac = profile.map(p -> p.getAnalytics());
        boolean isCreatedByVx = VxNamesManager.isCreated(profile.get().getName());
        if (!ac.isPresent()) {
            Optional<List<VideoAnalyticsConfiguration>> acs
                = profile.get().getConfigurations(mediaService, ConfigurationEnumeration.ANALYTICS);
            if (acs.isPresent()) {
                ac = acs.get().stream().findFirst();
            }
            // Warns when no compatible configuration exists, or when adding it to a profile
            // created here is rejected.
            if (!ac.isPresent() || (isCreatedByVx && !profile.get().addConfiguration(mediaService, ac.get()))) {
                LOG.warn("No analytics configuration matching profile {}", profile.get().getName());
            }
        }
        return ac.map(c -> c.getToken());
    }

    /**
     * Adds a PTZ configuration only to profiles created here that lack one, and only when the
     * device supports PTZ; other profiles are left as they are.
     */
    private void checkPTZConfiguration(Optional<VxProfile> profile, OnvifDataSourcesManager mgr) {
        if (profile.isPresent() &&
            capabilities.supportsPTZ() &&
            !profile.map(p -> p.getPTZ()).isPresent() &&
            VxNamesManager.isCreated(profile.get().getName())) {
            List<PTZConfiguration> configs = null;
            // The manager may ask for profile-compatible configurations. The first failure
            // switches that off for the manager, so later calls go straight to the full list.
            if (mgr.useCompatiblePTZConfigurations()) {
                try {
                    configs = PtzConfigurationHelper.getCompatiblePTZConfigurations(capabilities,
                                                                                    profile.get().getToken());
                } catch (Exception ex) {
                    mgr.disableCompatiblePTZConfigurations();
                }
            }
            if (configs == null) {
                configs = PtzConfigurationHelper.getPTZConfigurations(capabilities);
            }
            // Adds the first configuration the device accepts; the warning below covers the case
            // where none is.
            configs.stream().anyMatch(c -> profile.get().addConfiguration(mediaService, c));
            if (!profile.map(p -> p.getPTZ()).isPresent()) {
                LOG.warn("No PTZ configuration matching profile {}", profile.get().getName());
            }
        }
    }

    /**
     * Has two jobs. It records the manager's audio source token once, when it is still null. It
     * also builds an audio data source for the profile, or returns null. The token comes from the
     * profile's own audio source configuration, else from the first compatible one; when neither
     * exists an empty value is recorded.
     */
    protected RtspAudioDataSource getAssociatedAudioDataSource(Optional<VxProfile> profile,
                                                               OnvifDataSourcesManager mgr) {
        // A null token means the manager has not yet been given an audio source decision.
        boolean initAudioSourceToken = mgr.getAudioSourceToken() == null;
        // Without a profile there is no audio; the manager still gets an empty decision so the
        // token is not left null.
        if (!profile.isPresent()) {
            if (initAudioSourceToken) {
                mgr.setAudioSourceToken(Optional.empty());
            }
            return null;
        }
        String token = profile.get().getToken();
        boolean isCreatedByVx = VxNamesManager.isCreated(profile.get().getName());
        Optional<AudioSourceConfiguration> asc = profile.map(p -> p.getAudioSource());
        if (initAudioSourceToken && asc.isPresent()) {
            mgr.setAudioSourceToken(asc);
            initAudioSourceToken = false;
        }
        // Only profiles created here get a missing audio source configuration added.
        boolean addMissingConfiguration = !asc.isPresent() && isCreatedByVx;
        if (addMissingConfiguration || initAudioSourceToken) {
            Optional<List<AudioSourceConfiguration>> ascs
                = profile.get().getConfigurations(mediaService, ConfigurationEnumeration.AUDIO_SOURCE);
            // The first compatible configuration becomes the manager's token before any is added
            // to the profile.
            if (initAudioSourceToken) {
                Optional<AudioSourceConfiguration> scopedAsc
                    = ascs.map(l -> l.isEmpty() ? null : l.get(0));
                if (scopedAsc.isPresent()) {
                    mgr.setAudioSourceToken(scopedAsc);
                    initAudioSourceToken = false;
                }
            }
            // Adds the first compatible audio source configuration the device accepts, then reads
            // back what the profile now holds.
            if (addMissingConfiguration &&
                ascs.isPresent() &&
                ascs.get().stream().anyMatch(c -> profile.get().addConfiguration(mediaService, c))) {
                asc = profile.map(p -> p.getAudioSource());
                if (initAudioSourceToken && asc.isPresent()) {
                    mgr.setAudioSourceToken(asc);
                    initAudioSourceToken = false;
                }
            }
        }
        // Still unset after all lookups, so an empty decision is recorded.
        if (initAudioSourceToken) {
            mgr.setAudioSourceToken(Optional.empty());
        }
        if (!asc.isPresent()) {
            return null;
        }
        Optional<VxAudioEncoder> aec = profile.map(p -> p.getAudioEncoder());
        // An encoder is added only to profiles created here, and only from encoders whose encoding
        // passes isValidEncoding.
        if (!aec.isPresent() && isCreatedByVx) {
            Optional<List<VxAudioEncoder>> aecs
                = profile.get().getConfigurations(mediaService, ConfigurationEnumeration.AUDIO_ENCODER);
            if (aecs.isPresent() &&
                aecs.get().stream().filter(c -> c.isValidEncoding())
                                   .anyMatch(c -> profile.get().addConfiguration(mediaService, c))) {
                aec = profile.map(p -> p.getAudioEncoder());
            }
        }
        if (!aec.isPresent()) {
            return null;
        }
        RtspAudioDataSource.Builder builder = RtspAudioDataSource.builder(ctx.getHost());
        // Precondition: addAudioInputDevice must have registered a device for this audio source
        // token, or the lookup returns null and the call fails. The id hashes
        // "inputId:audio:profileToken", so it is stable for the pair.
        builder.withId(UUID.nameUUIDFromBytes(String.format("%s:audio:%s", audioInputs.get(asc.get().getSourceToken()).getId(), token).getBytes()).toString())
               .withCredentials(mediaService.getCredentials())
               .withTransportPreference(mgr.getTransportPreference())
               .withUnicastRtspEndpoint(VxRtspUriHelper.getUnicastUri(capabilities, profile))
               .withMulticastRtspEndpoint(VxRtspUriHelper.getAudioMulticastUri(capabilities, profile));

        // The keepalive switch is chosen by the device vendor.
        if (driverConfig.isRtspKeepaliveDisabled(deviceInfo.getVendor())) {
            builder.disableRtspKeepAlives();
        }

        return builder.build();
    }

    /**
     * Builds a metadata source only when there is a profile, metadata is enabled in the driver
     * configuration and the camera supports advanced analytics; otherwise null. It shares the
     * profile's unicast RTSP endpoint and has its own multicast one.
     */
    protected OnvifMetadataDataSource getAssociatedMetadataDataSource(Optional<VxProfile> optProfile,
                                                                      OnvifDataSourcesManager dataSourcesManager) {

        boolean cameraSupportsAdvancedAnalytics = AdvancedAnalyticsHelper.checkSupportsAdvancedAnalytics(capabilities);

        if (optProfile.isPresent() && driverConfig.isMetadataEnabled() && cameraSupportsAdvancedAnalytics) {
            OnvifMetadataDataSource.Builder builder = OnvifMetadataDataSource.newBuilder(ctx.getHost());

            // The "metadata" part keeps this id distinct from the audio and metadata-device ids
            // built from similar strings.
            String dataSourceId = UUID.nameUUIDFromBytes(String.format("%s:metadata:%s", getDeviceInfo().getId(), optProfile.get().getToken()).getBytes())
                                      .toString();

            builder.withId(dataSourceId)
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

            // Every metadata source built here also adds a metadata device, so repeated calls add
            // repeated entries.
            addMetadataDevice(optProfile.get(), dataSourcesManager);

            return builder.build();

        }
        return null;
    }

    /**
     * Throws NullPointerException when the encoder, its encoding or its resolution is missing.
     * Frame rate and bitrate are taken as the limits set on the encoder.
     */
    protected VideoEncoderConfiguration createEncoderConfiguration(VxVideoEncoder vec) {
        Preconditions.checkNotNull(vec);
        Preconditions.checkNotNull(vec.getEncoding());
        Preconditions.checkNotNull(vec.getResolution());

        VideoFormat format = EncodingMapper.toVideoFormat(vec.getEncoding());
        int width = vec.getResolution().getWidth();
        int height = vec.getResolution().getHeight();
        float fps = vec.getFrameRateLimit();
        int kbps = vec.getBitrateLimit();

        return VideoEncoderConfiguration.builder()
                                        .withFormat(format)
                                        .withResolution(width, height)
                                        .withFramesPerSecond(fps)
                                        .withKiloBitsPerSecond(kbps)
                                        .build();
    }

    /**
     * Does nothing when synchronization is disabled for this manufacturer. Any exception,
     * including one from an unknown profile token, is logged and not thrown.
     */
    public void requestSynchronizationPoint(String profileToken) {

        if (enableSynchronization) {
            // The lock is released by try-with-resources when the request returns or fails.
            try (Resource lock = syncRequestLock.tryLock(1, TimeUnit.SECONDS)) {
                profiles.get(profileToken).setSynchronizationPoint(mediaService);
            } catch (Exception e) {
                LOG.warn("Unable to set synchronization point for with profile token: {}", profileToken);
            }
        }
    }

    /**
     * Only profiles bound to the source that have an encoder are ranked. The first in
     * VxProfileComparator order, built with the model's preferred primary configuration name,
     * wins.
     */
    private Optional<VxProfile> findHighestQualityProfile(String videoSourceToken) {
        Optional<String> preferredVscName
            = driverConfig.getModelConfig(deviceInfo.getVendor(),
                                          deviceInfo.getModelNumber())
                          .flatMap(c -> c.getPreferredPrimaryVideoSourceConfiguration());
        VxProfileComparator comparator = new VxProfileComparator(preferredVscName);
        return profiles.values().stream()
                       .filter(p -> videoSourceToken.equals(getVideoSourceToken(p)))
                       .filter(p -> p.getVideoEncoder() != null)
                       .sorted(comparator)
                       .findFirst();
    }

    /**
     * Same shape as findHighestQualityProfile but for secondaries: the primary's encoder is
     * excluded, and the comparator also gets the preferred source configuration token and the
     * profile S conformance setting.
     */
    private Optional<VxProfile> findProfileClosestToFourCif(String videoSourceToken,
                                                            Optional<String> preferredVscToken,
                                                            String excludeVecToken) {
        Optional<String> preferredVscName
            = driverConfig.getModelConfig(deviceInfo.getVendor(),
                                          deviceInfo.getModelNumber())
                          .flatMap(c -> c.getPreferredSecondaryVideoSourceConfiguration());
        VxProfileComparator comparator
            = new VxProfileComparator(preferredVscName,
                                      preferredVscToken,
                                      Optional.of(driverConfig.profileSConformanceModeEnabled()));
        return profiles.values().stream()
                       .filter(p -> videoSourceToken.equals(getVideoSourceToken(p)))
                       .filter(p -> p.getVideoEncoder() != null)
                       .filter(p -> !excludeVecToken.equals(p.getVideoEncoder().getToken()))
                       .sorted(comparator)
                       .findFirst();
    }

    /**
     * Creates a profile named by vxNamesMgr as primary or secondary, and adds it to the cache only
     * when the device returns a token. Any exception is logged, and the result is empty.
     */
    private Optional<VxProfile> createProfile(boolean isPrimary) {
        String name = vxNamesMgr.create(isPrimary);
        LOG.info("Creating new profile '{}'", name);
        try {
            Optional<VxProfile> profile;
            if (isMedia2) {
                CreateProfile createRequest = new CreateProfile();
                createRequest.setName(name);
                GetProfiles getRequest = new GetProfiles();
                // Media2 CreateProfile returns only a token, so a follow-up GetProfiles for that
                // token with type ALL fetches the full profile and its configurations.
                getRequest.getType().add(ConfigurationEnumeration.ALL.value());
                getRequest.setToken(mediaService.invoker(createRequest,
                                                         CreateProfileResponse.class)
                                                .invoke()
                                                .getToken());
                // Takes the first profile in the response; an empty list throws, and the catch
                // below turns that into an empty result.
                profile = Optional.of(mediaService.invoker(getRequest,
                                                           GetProfilesResponse.class)
                                                  .invoke())
                                  .map(r -> r.getProfiles())
                                  .map(p -> p.get(0))
                                  .map(p -> VxProfile.newInstance(p));
            } else {
                // Media1 CreateProfile returns the whole profile, so no second request is needed.
                org.onvif.ver10.media.wsdl.CreateProfile request = new org.onvif.ver10.media.wsdl.CreateProfile();
                request.setName(name);
                profile = Optional.of(mediaService.invoker(request,
                                                           org.onvif.ver10.media.wsdl.CreateProfileResponse.class)
                                                  .invoke())
                                  .map(r -> r.getProfile())
                                  .map(p -> VxProfile.newInstance(p));
            }
            // A profile without a token cannot be cached, so it is treated as a failure.
            if (profile.isPresent() && profile.get().getToken() != null) {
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

    private void deleteProfile(VxProfile profile) {
        // The cache entry is removed before the device call, so the selection methods stop seeing
        // the profile whatever the device answers.
        profiles.remove(profile.getToken());
        profile.destroySelf(mediaService);
    }

    /**
     * Returns null unless the profile has both a video source and a video encoder configuration.
     * Otherwise it builds a video source that points back to this client and carries the encoder
     * values, stream settings, endpoints and optional attachments.
     */
    private OnvifRtspVideoDataSource createVideoDataSource(Optional<VxProfile> profile,
                                                           RtspAudioDataSource associatedAudioSource,
                                                           OnvifMetadataDataSource associatedMetadataSource,
                                                           Optional<String> analyticsToken,
                                                           Optional<PTZConfiguration> ptz,
                                                           String cameraId,
                                                           TransportPreference preference) {
        OnvifRtspVideoDataSource ret = null;
        if (profile.filter(p -> p.getVideoSource() != null)
                   .filter(p -> p.getVideoEncoder() != null)
                   .isPresent()) {
            String profileToken = profile.get().getToken();
            VxVideoEncoder vec = profile.get().getVideoEncoder();
            OnvifRtspVideoDataSource.Builder builder = OnvifRtspVideoDataSource.newBuilder(ctx.getHost());
            builder.withCameraId(cameraId)
                   .withMediaClient(this)
                   .withProfileToken(profileToken)
                   .withCredentials(mediaService.getCredentials())
                   .withEncoderConfiguration(createEncoderConfiguration(vec))
                   .withSettings(getSettings(profile.get()))
                   .withTransportPreference(preference)
                   .withUnicastRtspEndpoint(VxRtspUriHelper.getUnicastUri(capabilities, profile))
                   .withMulticastRtspEndpoint(VxRtspUriHelper.getVideoMulticastUri(capabilities, profile))
                   .withAssociatedAudioDataSource(associatedAudioSource)
                   .withAssociatedMetadataDataSource(associatedMetadataSource)
                   .withAssociatedAnalyticsToken(analyticsToken);

            // A PTZ client is attached only when a PTZ configuration was passed and the device
            // still reports PTZ support.
            if (ptz.isPresent() && capabilities.supportsPTZ()) {
                try {
                    builder.withAssociatedPTZClient(ptzClientFactory.createPtzClient(capabilities, profileToken, ptz.get()));
                } catch (Exception ex) {
                    LOG.warn("Failed to create OnvifPtzClient for {}", capabilities.getHost());
                }
            }

            String vendor = deviceInfo.getVendor();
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
     * Combines the current encoder values with the encoder options fetched from the device through
     * mediaService.
     */
    protected VideoStreamSettings getSettings(VxProfile profile) {
        return OnvifStreamSettingsUtil.getSettings(profile.getVideoEncoder(),
                profile.getVideoEncoderConfigurationOptions(mediaService));
    }

    /**
     * Lists resolutions from the encoder options of the stored primary or secondary profile for
     * the manager's source. Empty when no token is stored, the profile is no longer cached or the
     * device gives no options.
     */
    public ImmutableList<VxResolution<?>> getAvailableResolutions(OnvifDataSourcesManager mgr,
                                                                  boolean isPrimary,
                                                                  String encoding) {
        Optional<VxProfile> profile;
        if (isPrimary) {
            profile = getPrimaryToken(mgr.getVideoSourceToken()).map(t -> profiles.get(t));
        } else {
            profile = getSecondaryToken(mgr.getVideoSourceToken()).map(t -> profiles.get(t));
        }
        Optional<VxVideoEncoderOptions> opts
            = profile.flatMap(p -> p.getVideoEncoderConfigurationOptions(mediaService));
        if (opts.isEmpty()) {
            return ImmutableList.of();
        }
        // Callers name motion JPEG as "MJPEG", while the encoder options list it as "JPEG", so the
        // name is translated before lookup.
        if (encoding.contentEquals("MJPEG")) {
            return opts.get().getResolutionsAvailable("JPEG");
        }
        return opts.get().getResolutionsAvailable(encoding);
    }

    /**
     * Reloads the profile cache from the device and rebuilds the name manager from the cached
     * names. Synchronized so it cannot interleave with setSettings, which calls it on failure.
     */
    public synchronized void refreshProfiles() {
        // Starts from a fresh manager so names of profiles gone from the device are forgotten.
        vxNamesMgr = new VxNamesManager();
        try {
            if (isMedia2) {
                GetProfiles request = new GetProfiles();
                // Type ALL asks the device to include each profile's configurations in the
                // response.
                request.getType().add(ConfigurationEnumeration.ALL.value());
                profiles = mediaService.invoker(request,
                                                GetProfilesResponse.class)
                                       .invoke()
                                       .getProfiles()
                                       .stream()
                                       .filter(p -> capabilities.supportsProfileCreation()
                                                    || !VxNamesManager.isCreated(p.getName()))
                                       .map(p -> VxProfile.newInstance(p))
                                       .collect(Collectors.toMap(VxProfile::getToken,
                                                                 Function.identity()));
            } else {
                profiles = mediaService
                               .invoker(new org.onvif.ver10.media.wsdl.GetProfiles(),
                                        org.onvif.ver10.media.wsdl.GetProfilesResponse.class)
                               .invoke()
                               .getProfiles()
                               .stream()
                               .filter(p -> capabilities.supportsProfileCreation()
                                            || !VxNamesManager.isCreated(p.getName()))
                               .map(p -> VxProfile.newInstance(p))
                               .collect(Collectors.toMap(VxProfile::getToken,
                                                         Function.identity()));
            }
        } catch (Exception ex) {
            // On any failure the previous cache stays, and its names are still registered below.
            LOG.warn("GetProfiles failed at '{}' - {}", capabilities.getHost(), ex.getMessage());
            LOG.debug("GetProfiles exception for '{}'", capabilities.getHost(), ex);
        }
        profiles.forEach((t, p) -> {
            LOG.debug("profile {} at {}", t, capabilities.getHost());
            vxNamesMgr.register(p.getName());
        });
    }

    /**
     * Returns a snapshot for the profile, asking the device for the snapshot URI only on the first
     * call per token. The whole lookup and fetch runs under the URI map's lock, so snapshots for
     * all profiles are fetched one at a time.
     */
    public ByteBuffer getSnapshot(String profileToken) {
        ByteBuffer snapshot;
        synchronized (snapshotUris) {
            if (!snapshotUris.containsKey(profileToken)) {
                // No request is made when the capabilities say GetSnapshotUri is unsupported.
                if (!capabilities.supportsSnapshotUri()) {
                    throw new DriverException("Device doesn't support GetSnapshotUri");
                }
                Optional<String> uri = Optional.empty();
                try {
                    // An unknown profile token makes this throw, which the generic catch wraps as
                    // DriverException.
                    uri = profiles.get(profileToken).getSnapshotUri(mediaService);
                } catch (Soap12FaultException ex) {
                    // A device fault saying the action is not supported becomes
                    // UnsupportedOperationException; every other fault becomes DriverException.
                    if (OnvifUtil.isActionNotSupportedFault(ex)) {
                        throw new UnsupportedOperationException();
                    }
                    throw new DriverException("GetSnapshotUri failed", ex);
                } catch (Exception ex) {
                    throw new DriverException("GetSnapshotUri failed", ex);
                }
                if (!uri.isPresent()) {
                    throw new DriverException("The response to GetSnapshotUri did not include a URI.");
                }
                // URI.create rejects a malformed string, and nothing is cached in that case.
                try {
                    snapshotUris.put(profileToken, URI.create(uri.get()));
                } catch (Exception ex) {
                    throw new DriverException("GetSnapshotUri returned a malformed URI", ex);
                }
            }
            try {
                snapshot = SnapshotUtil.getSnapshot(snapshotUris.get(profileToken),
                                                    mediaService.getCredentials(),
                                                    mediaService.getJaxRsClient());
            } catch (Exception ex) {
                // A failed fetch evicts the cached URI so the next call asks the device for a new
                // one; the original exception is rethrown.
                snapshotUris.remove(profileToken);
                throw ex;
            }
        }
        return snapshot;
    }

    /**
     * Any failure, including a rejected configuration, reloads the cached profiles and is thrown
     * as DriverException. The source's settings are refreshed only when the device accepts the
     * change.
     */
    public synchronized void setSettings(OnvifRtspVideoDataSource source,
                                         ImmutableList<DeviceSetting> settings) {
        // An unknown token gives a null profile, and the NullPointerException in the try takes the
        // failure path below.
        VxProfile profile = profiles.get(source.getProfileToken());
        try {
            VxVideoEncoder vec = profile.getVideoEncoder();
            // The new values are written into the cached encoder object before the device accepts
            // them.
            OnvifStreamSettingsUtil.applySettings(settings, vec);
            // A rejection is turned into an exception so it shares the reload-and-throw path with
            // real failures.
            if (!vec.setConfiguration(mediaService)) {
                throw new Exception();
            }
            // Settings are read back from the cache after the device accepted the change.
            source.setSettings(getSettings(profiles.get(source.getProfileToken())));
        } catch (Exception ex) {
            LOG.warn("Settings not updated");
            // Reload the cached profiles so the encoder values match the device again.
            refreshProfiles();
            throw new DriverException("Settings not updated", ex);
        }
    }

    /**
     * Tunes the profile's encoder from the device's encoder options and returns whether the device
     * accepts it. Primary streams get maximum resolution, frame rate and bitrate. Secondary
     * streams get the alternative resolution order, the rate nearest 5 fps and a bitrate scaled
     * down by pixel rate. The cached encoder is changed even when the device rejects it.
     */
    private boolean configureVec(Optional<VxProfile> profile, boolean isPrimary) {
        VxVideoEncoder cfg = profile.map(p -> p.getVideoEncoder()).orElse(null);
        if (cfg == null) {
           return false;
        }
        Optional<VxVideoEncoderOptions> opts
            = profile.get().getVideoEncoderConfigurationOptions(mediaService);
        if (!opts.isPresent()) {
            return false;
        }
        // JPEG preference applies only to secondaries in profile S conformance mode.
        boolean preferJpeg = !isPrimary && driverConfig.profileSConformanceModeEnabled();
        Comparator<Object> encodingComparator
            = Comparator.nullsFirst(new VxEncodingComparator(preferJpeg));
        // The ordering is reversed, so null encodings sort last and the highest encoding in
        // VxEncodingComparator order is taken.
        String encoding = opts.map(o -> o.getEncodingsAvailable())
                              .flatMap(l -> l.stream()
                                             .sorted(encodingComparator.reversed())
                                             .findFirst())
                              .orElse(null);
        if (encoding == null) {
            return false;
        }
        cfg.setEncoding(encoding);
        // Quality is set to the top of the range when the options give one.
        opts.flatMap(o -> o.getQualityRange(encoding))
            .ifPresent(r -> cfg.setQuality(r.getMax()));
        // Primary resolution is the first in reversed VideoResolutionComparator(true) order, with
        // nulls last. It also serves as the reference for bitrate scaling.
        Optional<VxResolution<?>> maxRes
            = opts.map(o -> o.getResolutionsAvailable(encoding))
                  .flatMap(l -> l.stream()
                                 .sorted(Comparator.nullsFirst(new VideoResolutionComparator(true))
                                                   .reversed())
                                 .findFirst());
        Optional<VxResolution<?>> res = maxRes;
        // A secondary uses the other comparator mode; it is consulted only when some resolution
        // exists.
        if (!isPrimary && maxRes.isPresent()) {
            res = opts.map(o -> o.getResolutionsAvailable(encoding))
                      .flatMap(l -> l.stream()
                                     .sorted(Comparator.nullsFirst(new VideoResolutionComparator(false))
                                                       .reversed())
                                     .findFirst());
        }
        res.ifPresent(r -> cfg.setResolution(r));
        // The highest supported rate, kept as the reference for bitrate scaling even when a
        // secondary picks a lower one.
        Optional<Float> maxFramerate
            = opts.map(o -> o.getFrameratesSupported(encoding))
                  .flatMap(l -> l.stream().sorted(PRIMARY_COMPARATOR).findFirst());
        Optional<Float> framerate = maxFramerate;
        // A secondary takes the supported rate closest to 5 fps, for example 5 out of 5, 15 and
        // 30, or 4 out of 4 and 10.
        if (framerate.isPresent() && !isPrimary) {
            framerate = opts.map(o -> o.getFrameratesSupported(encoding))
                            .flatMap(l -> l.stream().sorted(SECONDARY_COMPARATOR).findFirst());
        }
        framerate.ifPresent(f -> cfg.setFrameRateLimit(f));
        Optional<IntRange> bitrateRange = opts.flatMap(o -> o.getBitrateRange(encoding));
        Optional<Integer> bitrate = bitrateRange.map(r -> r.getMax());
        // Scaling needs every reference value; if any is missing, a secondary falls back to the
        // range maximum like a primary.
        if (!isPrimary &&
            bitrateRange.isPresent() &&
            maxFramerate.isPresent() &&
            maxRes.isPresent() &&
            framerate.isPresent() &&
            res.isPresent()) {
            // scale the maximum bitrate by the ratio of pixel throughput, bounded below by the minimum
            double maxPixelsPerSec = maxFramerate.get().floatValue() *
                                     maxRes.get().getWidth() *
                                     maxRes.get().getHeight();
            double pixelsPerSec = framerate.get().floatValue() *
                                  res.get().getWidth() *
                                  res.get().getHeight();
            // Worked example: maximum 30 fps at 1920x1080 gives 62,208,000 pixels per second, and
            // 5 fps at 640x480 gives 1,536,000. With a range of 256 to 8000, 8000 times that ratio
            // is 197.5. The int cast truncates it to 197, and the minimum lifts it to 256.
            bitrate = Optional.of(Math.max((int) (bitrateRange.get().getMax() * pixelsPerSec / maxPixelsPerSec),
                                           bitrateRange.get().getMin()));
        }
        bitrate.ifPresent(b -> cfg.setBitrateLimit(b));
        // GOP length is the rounded frame rate clamped into the device range. For 5 fps in a range
        // of 1 to 60 it is 5. For 25 fps in a range of 30 to 300 it is raised to 30.
        if (framerate.isPresent()) {
            int rate = Math.round(framerate.get().floatValue());
            opts.flatMap(o -> o.getGopRange(encoding))
                .ifPresent(r -> cfg.setGop(Math.max(Math.min(rate, r.getMax()),r.getMin())));
        }
        // PROFILE_COMPARATOR puts the highest-ranked known encoder profile first, for example High
        // before Main. Unknown names come last.
        opts.map(o -> o.getProfilesSupported(encoding))
            .flatMap(l -> l.stream().sorted(PROFILE_COMPARATOR).findFirst())
            .ifPresent(p -> cfg.setProfile(p));
        // The result tells the caller whether the device accepted the whole tuned configuration;
        // on false the caller detaches the encoder.
        return cfg.setConfiguration(mediaService);
    }

}
