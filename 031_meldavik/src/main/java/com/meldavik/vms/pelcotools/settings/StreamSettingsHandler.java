/*
 * Turns a camera's stream settings into a tree of configuration settings for a client, and turns
 * the client's update requests back into per-stream settings that are applied to the camera.
 * Reading runs from getConfigSettings to createStreamSetting. For each stream that builds a group
 * with name, encoding, bitrate and multicast children, and it nests profile, GOP, resolution,
 * framerate and rate control under the encoding node, once for the current format and once for
 * each other format the device offers. Child IDs come from getSettingID, and
 * buildStreamIdToSettingsMap splits that same pipe-separated shape to send each incoming value to
 * the right stream and field. Writing runs from setConfigSettings through
 * buildStreamIdToSettingsMap to applySettings.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.primitives.Ints;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoStreamOptions;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.settings.util.ConfigSchemaBuilder;
import com.meldavik.vms.pelcotools.settings.util.ConfigSettingBuilder;
import com.meldavik.vms.util.StringLocalization;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.serialization.SerializationUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream Settings Handler
 */
public class StreamSettingsHandler extends ConfigSettingHandler {

    /**
     * Factor between the kbps shown to clients and the bps the device uses. Reading divides and
     * writing multiplies, so 4000 kbps becomes 4,000,000 bps. The division truncates, so 4,000,999
     * bps reads back as 4000.
     */
    private static final long KBPS_TO_BPS = 1000L;

    private static final Logger LOG = LoggerFactory.getLogger(StreamSettingsHandler.class);

    /**
     * Group labels for the first, second and third stream, chosen by position in getStreamNames.
     */
    private static final String PRIMARY_STREAM_NAME = StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_PRIMARY_STREAM_GROUP_NAME");
    private static final String SECONDARY_STREAM_NAME = StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_SECONDARY_STREAM_GROUP_NAME");
    private static final String TERTIARY_STREAM_NAME = StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_TERTIARY_STREAM_GROUP_NAME");

    /**
     * Layout of child IDs: the stream-setting prefix, then the stream ID, the video format and the
     * SettingType name, joined by pipes. buildStreamIdToSettingsMap expects exactly four
     * pipe-separated fields when it parses these IDs back.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.STREAM_SETTING.getValue() + "|%s|%s|%s";

    /**
     * The name of each constant is the last field of a child ID and is read back with valueOf, so
     * renaming a constant changes the IDs that clients send back.
     */
    public static enum SettingType {
        GOP,
        MULTICAST_PORT,
        MULTICAST_IP,
        BITRATE,
        RESOLUTION,
        FRAMERATE,
        ENCODING,
        NAME,
        PROFILE, 
        RATECONTROL;
    }
    
    /**
     * Formats framerates, not bitrates. It keeps at most four decimals and drops trailing zeros,
     * so 29.97 gives "29.97" and 30.0 gives "30".
     */
    private static final DecimalFormat bitrateDecimalFormat = new DecimalFormat("###.####");
    
    /**
     * Compared case-insensitively with the device's whole vendor string in
     * multicastChangesAllowed.
     */
    private static final String BLOCK_MULTICAST_SETTINGS_VENDOR = new String("meldavik");
    /**
     * Receives the error responses built in applySettings. A successful apply sends nothing here.
     */
    private ConfigSettingsResultHandler resultHandler;
    /**
     * Together with the vendor pattern, decides whether multicast fields are offered as READ_ONLY.
     */
    private Pattern blockMulticastAddressChangesVersion;
    private Pattern blockMulticastAddressChangesVendor;
    
    public StreamSettingsHandler(final HostInfo hostInfo, final DataStoreManager dataStore, final DriverManager deviceManager, final ConfigSettingsResultHandler resultHandler,
                                 String blockMulticastAddressChanges, int streamSettingRequestTimeOutMs) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
        // The configured firmware expression is compiled once. An invalid regex makes the
        // constructor throw PatternSyntaxException.
        blockMulticastAddressChangesVersion = Pattern.compile(blockMulticastAddressChanges);
        blockMulticastAddressChangesVendor = Pattern.compile(BLOCK_MULTICAST_SETTINGS_VENDOR, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Returns false only when no driver or no camera is found. A driver failure during the apply
     * is reported through resultHandler, and the method still returns true.
     */
    @Override
    boolean setConfigSettings(final List<SetConfigRequest> configUpdates) {

        final Optional<DeviceDriver> deviceDriver = getDriver();
        if (deviceDriver.isPresent()) {
            // Parsing runs before the camera lookup. An unknown setting type or format name throws
            // IllegalArgumentException from here even when the camera turns out to be absent.
            Map<String, VideoStreamSettings> streamIdToSettingsMap = buildStreamIdToSettingsMap(configUpdates);

            Optional<CameraDevice> cameraDevice = getHostCamera();
            if(cameraDevice.isPresent()){
                // Every parsed stream is sent to the device in one call rather than one field at a
                // time.
                applySettings(cameraDevice.get(), streamIdToSettingsMap);
            } else {
                LOG.error("Unable to obtain the DataSource {}", hostID);
                return false;
            }
            
        } else {
            LOG.warn("Unable to retrieve driver for host {}", hostID);
            return false;
        }

        return true;
    }

    /**
     * Returns an empty list when the source is offline, when no driver is found, or when the
     * camera is missing or lacks GET_STREAM_SETTINGS. Otherwise it returns one group setting per
     * stream.
     */
    @Override
    List<ConfigSetting> getConfigSettings() {
        List<ConfigSetting> configList = new ArrayList<>();

        if (isOnlineDataSource()) {

            // The elapsed time is used only for the trace log below.
            long startTime = System.currentTimeMillis();

            Optional<DeviceDriver> deviceDriver = getDriver();
            if (deviceDriver.isPresent()) {

                final Optional<CameraDevice> cameraDevice = getHostCamera();
                // The capability is checked first, so cameras that can't report stream settings
                // contribute nothing and are not an error.
                if (cameraDevice.isPresent() && cameraDevice.get().getCapabilities().contains(Capabilities.GET_STREAM_SETTINGS)) {
                    try {
                        configList.addAll(createStreamSetting(cameraDevice.get(), deviceDriver.get()));
                    } catch (final DriverException e) {
                        // A driver failure caused by a JAX-RS ProcessingException, a client
                        // transport failure, is rethrown to the caller. Any other failure is
                        // logged and leaves the list empty, because addAll never runs.
                        if (e.getCause() instanceof ProcessingException) {
                            throw e;
                        } else {
                            LOG.warn("Unable to create stream settings for host " + hostID, e);
                        }
                    } catch (final Exception e) {
                        LOG.warn("Unable to create stream settings for host {}, {}", hostID, e);
                    }

                }

                long endTime = System.currentTimeMillis();
                LOG.trace("Getting Stream configuration took for host : {} - {} msec", hostID, (endTime - startTime));
            } else {
                LOG.warn("Unable to retrieve driver for host {}", hostID);
            }
        } else {
            LOG.debug("Requested data source is offline or not found {}", hostID);
        }

        return configList;
    }

    /**
     * Maps a zero-based stream position to its group label. Position 3 or more throws
     * IllegalArgumentException inside the per-stream lambda of createStreamSetting.
     */
    private String getStreamNames(int profileCounter) {
        switch (profileCounter) {
            case 0: return PRIMARY_STREAM_NAME;
            case 1: return SECONDARY_STREAM_NAME;
            case 2: return TERTIARY_STREAM_NAME;
        }
        throw new IllegalArgumentException("Invalid profile count");
    }

    /**
     * Builds one group node per entry of the device's stream-settings map, keyed by data source
     * ID, then orders the groups by the camera's video data sources. Labels follow the map's
     * iteration order, while the returned list follows data source order.
     */
    private List<ConfigSetting> createStreamSetting(CameraDevice cameraDevice, DeviceDriver deviceDriver) {
        final Map<String, VideoStreamSettings> videoStreamSettings = cameraDevice.getStreamSettings();
        List<ConfigSetting> configurations = new ArrayList<>();

        // A one-element array, because the lambda can only capture effectively final locals yet
        // has to advance the counter.
        final int[] profileCounter = {0};
        Suppressor.start().doSuppressedForEach(videoStreamSettings.entrySet(), entry -> {
            String videoDataSourceID = entry.getKey();
            VideoStreamSettings streamSettings = entry.getValue();

            String format = streamSettings.getFormat().toString();
            // Keyed by format name. Collectors.toMap throws IllegalStateException if the device
            // lists two option sets with the same format.
            Map<String, VideoStreamOptions> opts = streamSettings.getOptions().stream()
                    .collect(Collectors.toMap(o -> o.getFormat().toString(), Function.identity()));
            LOG.debug("Retrieved settings {}", streamSettings);

            ConfigSettingBuilder settingBuilder = new ConfigSettingBuilder(
                    videoDataSourceID, getStreamNames(profileCounter[0]), StringLocalization.getString("DEVICE_SETTINGS_VIDEO_CONFIG_GROUP_NAME"), null, null);

            // Every editable child in this stream uses this access type, except the multicast
            // fields, which may be downgraded further below.
            ConfigSchema.AccessType settingsAccessType = getAccessType(ConfigSchema.AccessType.READ_WRITE);

            // The name is a free-text child with no choices or range, shown only when the device
            // reports one.
            streamSettings.getName().ifPresent(name -> {
                settingBuilder.addChildSetting(new ConfigSettingBuilder(
                        getSettingID(videoDataSourceID, SettingType.NAME, Optional.of(format)),
                        videoDataSourceID,
                        StringLocalization.getString("DEVICE_SETTINGS_LABEL_NAME"),
                        null,
                        new ConfigSchemaBuilder(
                                settingsAccessType,
                                null,
                                null,
                                null,
                                name,
                                null
                        ),
                        name
                ));
            });

            // Options of the current format; the remaining entries describe the other formats
            VideoStreamOptions currentFormatOptions = opts.remove(format);
            // Every later step reads currentFormatOptions. A device that lists no options for its
            // own current format therefore fails the whole stream here with IllegalStateException.
            Preconditions.checkState(currentFormatOptions != null, "No options provided for current format");

            // The current format has already been removed from opts, so it is never in keySet and
            // is always placed first in the choices. For example, current A with others {B, C}
            // gives [A, B, C], and B and C follow the map's iteration order.
            ConfigSettingBuilder encoderSettingBuilder = new ConfigSettingBuilder(
                    getSettingID(videoDataSourceID, SettingType.ENCODING, Optional.of(format)),
                    videoDataSourceID,
                    StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_ENCODING_LABEL"),
                    null,
                    new ConfigSchemaBuilder(
                            settingsAccessType,
                            addCurrentValueIfNeeded(opts.keySet(), format),
                            null,
                            null,
                            format,
                            null
                    ),
                    format
            );
            // Format-dependent children (profile, GOP, resolution, framerate, rate control) hang
            // under the encoding node. Name, bitrate and multicast sit directly on the group.
            settingBuilder.addChildSetting(encoderSettingBuilder);

            // Choices are the current format's profiles, with the current profile put first if the
            // device omits it. The child's ID carries the current format.
            streamSettings.getProfile().ifPresent(profile -> {
                encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                        getSettingID(videoDataSourceID, SettingType.PROFILE, Optional.of(format)),
                        videoDataSourceID,
                        StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_PROFILE_LABEL"),
                        null,
                        new ConfigSchemaBuilder(
                                settingsAccessType,
                                addCurrentValueIfNeeded(currentFormatOptions.getProfile().orElse(Collections.emptySet()), profile),
                                null,
                                null,
                                profile,
                                format
                        ),
                        profile
                ));
            });
            // Adds one profile child per alternative format, with an ID naming that format, so a
            // client that switches encoding has values ready. The default is the first element the
            // profile set yields. Formats with no profiles get no child.
            opts.forEach((vF, options) -> {
                Set<String> availableProfiles = options.getProfile().orElse(Collections.emptySet());
                if (!availableProfiles.isEmpty()) {
                    List<Object> availableProfilesObjList = new ArrayList<>(availableProfiles);
                    encoderSettingBuilder
                    .addChildSetting(new ConfigSettingBuilder(
                            getSettingID(videoDataSourceID, SettingType.PROFILE, Optional.of(vF)),
                            videoDataSourceID,
                            StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_PROFILE_LABEL"),
                            null,
                            new ConfigSchemaBuilder(
                                    settingsAccessType,
                                    availableProfilesObjList,
                                    null,
                                    null,
                                    availableProfilesObjList.get(0).toString(),
                                    vF
                            ),
                            availableProfilesObjList.get(0)));
                }
            });

            // GOP is given as a range, not a list. The bounds come from the current format's range
            // and stay null when the device gives none.
            streamSettings.getGop().ifPresent(gop -> {
                Optional<Range<Integer>> optionsRangeOpt = currentFormatOptions.getGop();
                encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                                getSettingID(videoDataSourceID, SettingType.GOP, Optional.of(format)),
                                videoDataSourceID,
                                StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_GOP_LABEL"),
                                null,
                                new ConfigSchemaBuilder(
                                        settingsAccessType,
                                        null,
                                        optionsRangeOpt.map(Range::upperEndpoint).orElse(null),
                                        optionsRangeOpt.map(Range::lowerEndpoint).orElse(null),
                                        null,
                                        format
                                ),
                                gop
                        )
                );
            });

            // For alternative formats, the default GOP is the stream's current GOP. When that is
            // absent or 0, the default is the smaller of the format's maximum and 30, so a maximum
            // of 60 gives 30 and a maximum of 25 gives 25. Formats without a GOP range are
            // skipped.
            opts.forEach((vF, options) -> {
                Optional<Range<Integer>> availableGop = options.getGop();
                if (availableGop.isPresent()) {
                    Integer gopMax = availableGop.get().upperEndpoint();
                    Integer gopMin = availableGop.get().lowerEndpoint();
                    Integer defaultGop = streamSettings.getGop().orElse(0);
                    if(defaultGop.equals(0)) {
                        defaultGop = Math.min(gopMax, 30);
                    }
                    encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                                    getSettingID(videoDataSourceID, SettingType.GOP, Optional.of(vF)),
                                    videoDataSourceID,
                                    StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_GOP_LABEL"),
                                    null,
                                    new ConfigSchemaBuilder(
                                            settingsAccessType,
                                            null,
                                            gopMax,
                                            gopMin,
                                            defaultGop,
                                            vF
                                    ),
                                    defaultGop
                            )
                    );
                }
            });

            // Current value and range are all converted from bps to kbps and saturated into int
            // range. A range of 64,000 to 8,000,000 bps shows as 64 to 8000. The bitrate has no
            // format and sits on the group, so each stream gets one bitrate child.
            streamSettings.getBitrate().ifPresent(bitrate -> {
                Optional<Range<Long>> optionsRangeOpt = currentFormatOptions.getBitrate();
                int bitrateInKbps = Ints.saturatedCast(bitrate / KBPS_TO_BPS);
                settingBuilder.addChildSetting(new ConfigSettingBuilder(
                        getSettingID(videoDataSourceID, SettingType.BITRATE, Optional.of(format)),
                        videoDataSourceID,
                        StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_MAX_BITRATE_LABEL"),
                        null,
                        new ConfigSchemaBuilder(
                                settingsAccessType,
                                null,
                                optionsRangeOpt.map(Range::upperEndpoint).map(v -> Ints.saturatedCast(v / KBPS_TO_BPS))
                                        .orElse(null),
                                optionsRangeOpt.map(Range::lowerEndpoint).map(v -> Ints.saturatedCast(v / KBPS_TO_BPS))
                                        .orElse(null),
                                bitrateInKbps,
                                null
                        ),
                        bitrateInKbps
                ));
            });

            streamSettings.getResolution().ifPresent(resolution -> {
                // Sorted with the highest resolution first, by Resolution's natural order. The
                // current resolution is put first if it is not in the list.
                List<Resolution> resOpts = currentFormatOptions.getResolution().orElse(Collections.emptySet()).stream()
                        .sorted(Comparator.reverseOrder())
                        .collect(Collectors.toList());

                encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                        getSettingID(videoDataSourceID, SettingType.RESOLUTION, Optional.of(format)),
                        videoDataSourceID,
                        StringLocalization.getString("DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_RESOLUTION"),
                        null,
                        new ConfigSchemaBuilder(
                                settingsAccessType,
                                addCurrentValueIfNeeded(resOpts, resolution) ,
                                null,
                                null,
                                resolution,
                                format
                        ),
                        resolution.toString()
                ));

                // This sits inside the current-resolution block, so alternative-format resolutions
                // appear only when the stream reports a resolution. A format that lists none falls
                // back to the current format's list, which always holds the current value, so
                // get(0) always has an element.
                opts.forEach((vF, options) -> {
                    Set<Resolution> availableResolutions = options.getResolution().orElse(Collections.emptySet());
                    List<Object> availableResolutionsObjList;

                    if (availableResolutions.isEmpty()) {
                        availableResolutionsObjList = addCurrentValueIfNeeded(resOpts, resolution);
                    } else {
                        availableResolutionsObjList = availableResolutions
                            .stream().sorted(Comparator.reverseOrder())
                            .collect(Collectors.toList());
                    }
                    encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                            getSettingID(videoDataSourceID, SettingType.RESOLUTION, Optional.of(vF)),
                            videoDataSourceID,
                            StringLocalization.getString("DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_RESOLUTION"),
                            null,
                            new ConfigSchemaBuilder(
                                    settingsAccessType,
                                    availableResolutionsObjList,
                                    null,
                                    null,
                                    availableResolutionsObjList.get(0).toString(),
                                    vF
                            ),
                            availableResolutionsObjList.get(0).toString())
                    );
                });
            });

            streamSettings.getFramerate().ifPresent(framerate -> {
                // Framerates are compared as formatted text. A current 30.0 therefore matches a
                // listed 30 as "30" and is not added twice.
                String frameRateString = bitrateDecimalFormat.format(framerate);
                List<Object> validValues = addCurrentValueIfNeeded(currentFormatOptions.getFramerate().orElse(Collections.emptySet()).stream()
                        .sorted(Comparator.reverseOrder())
                        .map(bitrateDecimalFormat::format)
                        .collect(Collectors.toList()), frameRateString);

                encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                        getSettingID(videoDataSourceID, SettingType.FRAMERATE, Optional.of(format)),
                        videoDataSourceID,
                        StringLocalization.getString("DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_FRAMERATE"),
                        null,
                        new ConfigSchemaBuilder(
                                settingsAccessType,
                                validValues
                                ,
                                null,
                                null,
                                frameRateString,
                                format
                        ),
                        frameRateString
                ));

                // Each alternative format defaults to its highest listed framerate. A format that
                // lists none reuses validValues, which always holds at least the current
                // framerate.
                opts.forEach((vF, options) -> {
                    List<Object> availableFramerates = options.getFramerate().orElse(Collections.emptySet()).stream()
                            .sorted(Comparator.reverseOrder())
                            .map(bitrateDecimalFormat::format)
                            .collect(Collectors.toList());
                    List<Object> availableFrameratesObjList = validValues;
                    if(!availableFramerates.isEmpty()) {
                        availableFrameratesObjList = availableFramerates;
                    }
                    encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                            getSettingID(videoDataSourceID, SettingType.FRAMERATE, Optional.of(vF)),
                            videoDataSourceID,
                            StringLocalization.getString("DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_FRAMERATE"),
                            null,
                            new ConfigSchemaBuilder(
                                    settingsAccessType,
                                    availableFrameratesObjList,
                                    null,
                                    null,
                                    availableFrameratesObjList.get(0).toString(),
                                    vF
                            ),
                            availableFrameratesObjList.get(0).toString()));
                });
            });

            // Rate control offers the current format's modes, with the current mode put first when
            // it is missing from them.
            streamSettings.getRateControl().ifPresent(rateControl ->
                    encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                            getSettingID(videoDataSourceID, SettingType.RATECONTROL, Optional.of(format)),
                            videoDataSourceID,
                            StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_RATE_CONTROL_LABEL"),
                            null,
                            new ConfigSchemaBuilder(
                                    settingsAccessType,
                                    addCurrentValueIfNeeded(currentFormatOptions.getRateControl().orElse(Collections.emptySet()), rateControl ),
                                    null,
                                    null,
                                    rateControl,
                                    format
                            ),
                            rateControl
                    ))
            );

            // Read once per stream. Multicast fields become READ_ONLY when both the vendor and the
            // firmware patterns match, and otherwise get the same access as the other fields.
            DeviceInformation deviceInformation = deviceDriver.getDeviceInformation();
            ConfigSchema.AccessType accessType = multicastChangesAllowed(deviceInformation.getVendor(), deviceInformation.getFirmwareVersion()) ? settingsAccessType : ConfigSchema.AccessType.READ_ONLY;

            // The address is sent as Ip.toString text and converted back to Ip when an update
            // arrives.
            streamSettings.getMulticastIp().map(Ip::toString).ifPresent(multicastIp -> {
                settingBuilder.addChildSetting(new ConfigSettingBuilder(
                        getSettingID(videoDataSourceID, SettingType.MULTICAST_IP, Optional.of(format)),
                        videoDataSourceID,
                        StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_MULTICAST_ADDRESS_LABEL"),
                        null,
                        new ConfigSchemaBuilder(
                                accessType,
                                null,
                                null,
                                null,
                                multicastIp,
                                null
                        ),
                        multicastIp
                ));
            });

            // The schema limits the port to 1024–65535, so clients are offered only non-privileged
            // ports.
            streamSettings.getMulticastPort().ifPresent(multicastPort -> {
                settingBuilder.addChildSetting(new ConfigSettingBuilder(
                        getSettingID(videoDataSourceID, SettingType.MULTICAST_PORT, Optional.of(format)),
                        videoDataSourceID,
                        StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_MULTICAST_PORT_LABEL"),
                        null,
                        new ConfigSchemaBuilder(
                                accessType,
                                null,
                                65535,
                                1024,
                                multicastPort,
                                null
                        ),
                        multicastPort
                ));
            });

            // The counter moves only after the group is built, so a stream that fails earlier does
            // not use up a label.
            configurations.add(settingBuilder.toProto());
            profileCounter[0]++;
        }).suppress(LOG::warn);

        // Sort by position in the camera's video data sources.
        // Assumes each element of streamSettings uses the dataSourceId (i.e. stream0 or stream3)
        List<String> dataSourceIds = Lists.transform(cameraDevice.getVideoDataSources(),DataSource::getId);
        // List.sort is stable. Groups whose host ID is not a data source all get MAX_VALUE, so
        // they go last and keep their relative order.
        configurations.sort(Comparator.comparingInt(c -> indexOf(dataSourceIds, c.getHostId())));

        return configurations;
    }

    /**
     * Maps "not found" (-1) to Integer.MAX_VALUE so that unknown IDs sort after every known data
     * source.
     */
    private int indexOf(List<String> dataSourceIds, String hostId) {
        int index = dataSourceIds.indexOf(hostId);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * Returns an immutable list. If the value is missing it is placed first and the rest keep
     * their order, so [1080p, 720p] with 480p gives [480p, 1080p, 720p]. If it is present, the
     * values are copied unchanged.
     */
    private List<Object> addCurrentValueIfNeeded(Collection<? extends Object> values, Object value) {
        if (!values.contains(value)) {
            return ImmutableList.builder().add(value).addAll(values).build();
        }

        return ImmutableList.copyOf(values);
    }
    
    /**
     * Sends all parsed streams in one call. DriverException is reported as OPERATION_FAILED, with
     * the message or an empty string. UnsupportedOperationException is reported as
     * INVALID_ARGUMENT, with a default message. Any other exception reaches the caller.
     */
    private void applySettings(CameraDevice cameraDevice, final Map<String, VideoStreamSettings> streamIdToSettingsMap) {
        try {
            LOG.debug("Applying settings {}", streamIdToSettingsMap);
            cameraDevice.setStreamSettings(ImmutableMap.copyOf(streamIdToSettingsMap));
        } catch (final DriverException e) {
            LOG.error("Failed to save stream settings:", e);
            resultHandler.onResponseReceived(
                    SetConfigResponse.newBuilder()
                            .setHostId(hostID)
                            .setError(SetConfigError.newBuilder()
                                    .setDescription(Strings.nullToEmpty(e.getMessage()))
                                    .setStatus(SetConfigError.Status.OPERATION_FAILED)
                                    .build())
                            .build());
        } catch (final UnsupportedOperationException ex) {
            LOG.error("Failed to save stream settings : {}", ex);
            resultHandler.onResponseReceived(
                    SetConfigResponse.newBuilder()
                            .setHostId(hostID)
                            .setError(SetConfigError.newBuilder()
                                    .setDescription(Optional.ofNullable(ex.getMessage()).orElse("Unsupported Operation"))
                                    .setStatus(SetConfigError.Status.INVALID_ARGUMENT)
                                    .build())
                            .build());
        }
    }

    /**
     * Groups updates by the stream ID field. Each stream's builder is first seeded with the format
     * named in the ID of the first update seen for it. A later ENCODING update replaces that
     * format. IDs that don't have exactly four fields are skipped with a warning.
     */
    private Map<String, VideoStreamSettings> buildStreamIdToSettingsMap(List<SetConfigRequest> configSettings) {
        Map<String, VideoStreamSettings.Builder> streamIdToSettingsMap = new HashMap<>();

        configSettings.forEach(c -> {
            // The pipe is escaped because split takes a regex, and a bare pipe would split between
            // every character.
            final String[] idContents = c.getId().split("\\|");
            if(idContents.length == 4) {
                // The seed format comes from the child's own ID. An update to an alternative
                // format's child therefore builds settings in that format unless an ENCODING
                // update also arrives.
                VideoStreamSettings.Builder builder = streamIdToSettingsMap.computeIfAbsent(idContents[1],
                                                            v -> VideoStreamSettings.builder()
                                                                    .format(VideoFormat.valueOf(idContents[2]))
                                                            );
                final String settingReceived = idContents[3];

                // valueOf throws IllegalArgumentException for an unknown type name, which ends the
                // whole batch, not just this update.
                switch(SettingType.valueOf(settingReceived)) {
                    case NAME:
                        getSettingAs(c, String.class).ifPresent(builder::name);
                        break;
                    case PROFILE:
                        getSettingAs(c, String.class).ifPresent(builder::profile);
                        break;
                    case RATECONTROL:
                        getSettingAs(c, String.class).ifPresent(builder::rateControl);
                        break;
                    case ENCODING:
                        getSettingAs(c, VideoFormat.class).ifPresent(builder::format);
                        break;
                    case BITRATE:
                        // The client sends kbps, so 4000 becomes 4,000,000 bps for the device.
                        getSettingAs(c, Long.class).map(v -> v * KBPS_TO_BPS).ifPresent(builder::bitrate);
                        break;
                    case RESOLUTION:
                        // Expects WIDTHxHEIGHT text, so "1920x1080" gives 1920 by 1080. Text
                        // without an "x" throws ArrayIndexOutOfBoundsException, and non-numeric
                        // parts throw NumberFormatException.
                        getSettingAs(c, String.class)
                                .map(val -> {
                                    final String valStr = String.valueOf(val);
                                    final String[] parts = valStr.split("x");
                                    return new Resolution(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                                })
                                .ifPresent(builder::resolution);
                        break;
                    case FRAMERATE:
                        getSettingAs(c, Float.class).ifPresent(builder::framerate);
                        break;
                    case GOP:
                        getSettingAs(c, Integer.class).ifPresent(builder::gop);
                        break;
                    case MULTICAST_IP:
                        getSettingAs(c, Ip.class).ifPresent(builder::multicastIp);
                        break;
                    case MULTICAST_PORT:
                        getSettingAs(c, Integer.class).ifPresent(builder::multicastPort);
                        break;
                    // Only a SettingType constant added later without its own case would reach
                    // this, and such an update is ignored.
                    default:
                        break;

                }
            } else {
                LOG.warn("Invalid format received {}", c.getId());
            }

        });
        // Each builder is built only after all updates are applied, so several updates to one
        // stream merge into a single settings object.
        return ImmutableMap.copyOf(Maps.transformValues(streamIdToSettingsMap, builder -> builder.build()));
    }
    
    /**
     * Produces IDs in the CHILD_SETTING_ID_FORMAT layout. An empty format writes the literal
     * "default" in the format field.
     */
    private String getSettingID(final String streamToken, final SettingType settingEnum, final Optional<?> format) {
        if (format.isPresent()) {
            return String.format(CHILD_SETTING_ID_FORMAT, streamToken, format.get(), settingEnum);
        }
        return String.format(CHILD_SETTING_ID_FORMAT, streamToken, "default", settingEnum);
    }
        
    /**
     * Changes are blocked only when the vendor matches "meldavik", ignoring case, and the firmware
     * also matches the configured pattern. The whole string must match in both cases.
     */
    private boolean multicastChangesAllowed(final String vendor, final String fwVersion) {
        
        // Returns true, meaning allowed, as soon as either pattern fails. It returns false only
        // when both match. A null vendor or firmware string throws NullPointerException from
        // matcher.
        if (!blockMulticastAddressChangesVendor.matcher(vendor).matches())
            return true;
        else   if (!blockMulticastAddressChangesVersion.matcher(fwVersion).matches())
            return true;
        else
            return false;

    }

    /**
     * Empty when the request has no bool, string or int32 value. Otherwise the value is converted
     * to the wanted type by SerializationUtils, for example an int32 to Long for bitrate.
     */
    private <T> Optional<T> getSettingAs(final SetConfigRequest request, final Class<T> desiredType) {
        return Optional.ofNullable(getDeviceSetting(request)).map(val -> SerializationUtils.convert(desiredType, val));
    }

    /**
     * Only these three value cases are read. Any other case, or an unset value, returns null, and
     * the matching update is then ignored without a warning.
     */
    private Object getDeviceSetting(SetConfigRequest configSetting) {
        switch (configSetting.getNewValueCase()) {
            case NEW_VALUE_BOOL:
                return configSetting.getNewValueBool();
            case NEW_VALUE_STRING:
                return configSetting.getNewValueString();
            case NEW_VALUE_INT32:
                return configSetting.getNewValueInt32();
        }

        return null;
    }
}
