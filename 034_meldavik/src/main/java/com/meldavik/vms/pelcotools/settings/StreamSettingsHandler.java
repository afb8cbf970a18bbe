/*
 * Turns a camera's per-stream video settings into a tree of ConfigSetting entries and applies
 * edits to those settings back to the camera. On read, getConfigSettings checks that the host is
 * online and that the camera supports stream settings, then createStreamSetting builds one group
 * per stream, with encoding-dependent children nested under an encoding node. On write,
 * setConfigSettings parses each request id back into a stream token and a SettingType, groups the
 * new values by stream, and pushes them to the camera in one call. Both directions depend on the
 * id layout built by getSettingID. Multicast fields become read-only when the device matches both
 * blocking patterns.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceSetting.SettingType;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema.AccessType;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigError.Status;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.settings.util.ConfigSchemaBuilder;
import com.meldavik.vms.pelcotools.settings.util.ConfigSettingBuilder;
import com.meldavik.vms.util.StringLocalization;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host id, driver lookup, camera lookup and online check come from ConfigSettingHandler; this
 * class only works on the camera's stream settings.
 */
public class StreamSettingsHandler extends ConfigSettingHandler {
    private static final Logger LOG = LoggerFactory.getLogger(StreamSettingsHandler.class);

    /**
     * Used both as a display label and, in the resolution loop, as a marker compared by equals to
     * decide whether a stream is the primary one.
     */
    private static final String PRIMARY_STREAM_NAME = StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_PRIMARY_STREAM_GROUP_NAME"); //$NON-NLS-1$
    private static final String SECONDARY_STREAM_NAME = StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_SECONDARY_STREAM_GROUP_NAME"); //$NON-NLS-1$
    private static final String TERNARY_STREAM_NAME = StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_TERNARY_STREAM_GROUP_NAME"); //$NON-NLS-1$

    /**
     * Child ids have four pipe-separated parts: prefix, stream token, format and setting type.
     * buildStreamIdToSettingsMap splits on the pipe and needs exactly four parts, so neither the
     * prefix nor a stream token may contain a pipe.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.STREAM_SETTING.getValue() + "|%s|%s|%s";
    /**
     * Applied to frame rates: it drops trailing zeros and keeps at most four decimals, so 30.0
     * becomes "30" and 29.97 stays "29.97".
     */
    private static final DecimalFormat bitrateDecimalFormat = new DecimalFormat("###.####");

    // this is multicast address change block
    private static final String BLOCK_MULTICAST_SETTINGS_VENDOR = new String("meldavik");
    /**
     * Receives error responses when applying settings fails; successful applies send nothing
     * through it.
     */
    private ConfigSettingsResultHandler resultHandler;
    /**
     * Compiled from the constructor argument and matched against the whole firmware version
     * string, not a substring.
     */
    private Pattern blockMulticastAddressChangesVersion;
    private Pattern blockMulticastAddressChangesVendor;

    /**
     * Constructor for the StreamSettingsHandler class
     */
    public StreamSettingsHandler(HostInfo hostInfo, DataStoreManager dataStore, DriverManager deviceManager, ConfigSettingsResultHandler resultHandler,
            String blockMulticastAddressChanges, int streamSettingRequestTimeOutMs) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
        this.blockMulticastAddressChangesVersion = Pattern.compile(blockMulticastAddressChanges);
        // Case-insensitive whole-string match on the device vendor; multicast edits are blocked
        // only when this and the version pattern both match.
        this.blockMulticastAddressChangesVendor = Pattern.compile(BLOCK_MULTICAST_SETTINGS_VENDOR, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Returns true once the settings reach applySettings, even if the camera then rejects them;
     * such failures are reported through resultHandler instead of the return value. A missing
     * driver or camera gives false.
     */
    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        Optional<DeviceDriver> deviceDriver = getDriver();
        if (deviceDriver.isPresent()) {
            Multimap<String, DeviceSetting> streamIdToSettingsMap = buildStreamIdToSettingsMap(configUpdates);
            Optional<CameraDevice> cameraDevice = getHostCamera();

            if (cameraDevice.isPresent()) {
                applySettings(cameraDevice.get(), streamIdToSettingsMap);
                // An empty request list still reaches the camera here, as an empty multimap.
                return true;
            }
            else {
                LOG.error("Unable to obtain the DataSource {}", hostID);
                return false;
            }
        }
        else {
            LOG.warn("Unable to retrieve driver for host {}", hostID);
        }
        return false;
    }

    /**
     * Returns an empty list when the host is offline, the driver or camera is missing, or the
     * camera lacks GET_STREAM_SETTINGS.
     */
    @Override
    List<ConfigSetting> getConfigSettings() {
        final List<ConfigSetting> configList = new ArrayList<>();
        if (isOnlineDataSource()) {
            long startTime = System.currentTimeMillis();
            Optional<DeviceDriver> deviceDriver = getDriver();
            if (deviceDriver.isPresent()) {
                Optional<CameraDevice> cameraDevice = getHostCamera();
                if (cameraDevice.isPresent() && cameraDevice.get().getCapabilities().contains(Capabilities.GET_STREAM_SETTINGS)) {
                    try {
                        configList.addAll(createStreamSetting(cameraDevice.get(), deviceDriver.get()));
                    }
                    catch (DriverException e) {
                        // A DriverException caused by a ProcessingException is rethrown to the
                        // caller; any other failure is logged, and whatever has been built so far
                        // is still returned.
                        if (e.getCause() instanceof ProcessingException) {
                            throw e;
                        }
                        LOG.warn("Unable to create stream settings for host " + hostID, e);
                    }
                    catch (Exception e) {
                        LOG.warn("Unable to create stream settings for host {}, {}", hostID, e);
                    }
                }
                long endTime = System.currentTimeMillis();
                LOG.trace("Getting Stream configuration took for host : {} - {} msec",hostID,(endTime - startTime));
            }
            else {
                LOG.warn("Unable to retrieve driver for host {}", hostID);
            }
        }
        else {
            LOG.debug("Requested data source is offline or not found {}", hostID);
        }
        return configList;
    }

    /**
     * The first video data source counts as primary; with no sources, the empty string is
     * returned, so no stream is named primary unless its id is empty.
     */
    private String getPrimaryStreamId(ImmutableList<? extends VideoDataSource> videoDataSources) {
        if (videoDataSources.isEmpty()) {
            return "";
        }

        return videoDataSources.get(0).getId();
    }

    /**
     * The match ignores case, and every stream that is not primary gets the secondary label,
     * however many streams the camera has.
     */
    private String getStreamName(String id, String primaryStreamId) {
        if (id.equalsIgnoreCase(primaryStreamId)) {
            return PRIMARY_STREAM_NAME;
        }
        else {
            return SECONDARY_STREAM_NAME;
        }
    }

    /**
     * Builds one group per entry of the camera's stream settings map. Name, bitrate, frame rate
     * and multicast fields sit under the group, while profile, GOP, resolution and rate control
     * sit under the encoding node. The groups are then reordered to follow the camera's video data
     * source order.
     */
    private List<ConfigSetting> createStreamSetting(CameraDevice cameraDevice, DeviceDriver deviceDriver) {
        Map<String, VideoStreamSettings> videoStreamSettings = cameraDevice.getStreamSettings();
        String primaryStreamId = getPrimaryStreamId(cameraDevice.getVideoDataSources());
        List<ConfigSetting> configurations = new ArrayList<>();
        // Shared across streams and filled as each stream is handled, so the alternate-resolution
        // loop for a stream sees its own encodings plus those of streams handled before it.
        Set<String> validFormats = new HashSet<>();
        // Each map entry is handled in its own lambda run through Suppressor, with LOG::warn given
        // as the handler for what it suppresses.
        Suppressor.start().doSuppressedForEach(videoStreamSettings.entrySet(), entry -> {
            String videoDataSourceID = entry.getKey();
            VideoStreamSettings streamSettings = entry.getValue();
            LOG.debug("Retrieved settings {}", streamSettings);
            ConfigSettingBuilder settingBuilder = new ConfigSettingBuilder(videoDataSourceID, getStreamName(videoDataSourceID, primaryStreamId),
                    StringLocalization.getString("DEVICE_SETTINGS_VIDEO_CONFIG_GROUP_NAME"), null, null); //$NON-NLS-1$

            // Computed once per stream and reused by every child except the multicast fields,
            // which may be downgraded to read-only below.
            final ConfigSchema.AccessType settingsAccessType = getAccessType(ConfigSchema.AccessType.READ_WRITE);
            // Name Setting
            streamSettings.getSetting(SettingType.NAME).ifPresent(name -> {
                settingBuilder.addChildSetting(new ConfigSettingBuilder(getSettingID(videoDataSourceID, SettingType.NAME, Optional.empty()), videoDataSourceID,
                        StringLocalization.getString("DEVICE_SETTINGS_LABEL_NAME"), null, //$NON-NLS-1$
                        new ConfigSchemaBuilder(settingsAccessType, null, null, null, name.getDefaultValue().orElse(null), null), name.getValue().orElse("")));

            });

            // Encoding Setting
            DeviceSetting formatSetting = streamSettings.getSetting(SettingType.ENCODING).orElseThrow(IllegalArgumentException::new);
            // A stream with no ENCODING setting, or with no value for it, throws here. Nothing is
            // added to configurations for that stream, because the add happens at the end of the
            // lambda.
            String format = formatSetting.getValue().orElseThrow(IllegalArgumentException::new).toString();

            ConfigSettingBuilder encoderSettingBuilder = new ConfigSettingBuilder(getSettingID(videoDataSourceID, SettingType.ENCODING, Optional.empty()), videoDataSourceID,
                    StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_ENCODING_LABEL"), null, new ConfigSchemaBuilder(settingsAccessType, //$NON-NLS-1$
                            addCurrentValueIfNeeded(formatSetting.getValidValues(), formatSetting.getValue()), null, null, formatSetting.getDefaultValue().orElse(null), null), //$NON-NLS-1$
                    format);
            settingBuilder.addChildSetting(encoderSettingBuilder);

            // Valid encodings are stored by their string form, the same form as the format value,
            // so the filter in the resolution loop can compare them with equals.
            formatSetting.getValidValues().get().forEach(vF -> validFormats.add(vF.toString()));

            streamSettings.getSetting(SettingType.PROFILE).ifPresent(profile -> encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                    getSettingID(videoDataSourceID, SettingType.PROFILE, Optional.of(format)), videoDataSourceID,
                    StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_PROFILE_LABEL"), null, new ConfigSchemaBuilder(//$NON-NLS-1$
                            settingsAccessType, addCurrentValueIfNeeded(profile.getValidValues(), profile.getValue()), null, null, profile.getDefaultValue().orElse(""), format), //$NON-NLS-1$
                    profile.getValue().orElse(""))));

            // GOP setting
            Optional<DeviceSetting> gopSetting = streamSettings.getSetting(SettingType.GOP);
            // GOP bounds are cast to Integer, and the minimum falls back to 0 when the device
            // gives none, while a missing maximum stays null.
            gopSetting.ifPresent(gop -> encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(getSettingID(videoDataSourceID, SettingType.GOP, Optional.of(format)),
                    videoDataSourceID, StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_GOP_LABEL"), null, new ConfigSchemaBuilder( //$NON-NLS-1$
                            settingsAccessType, null, (Integer) gop.getMaxValue().orElse(null), (Integer) gop.getMinValue().orElse(0), gop.getDefaultValue().orElse(null), format),
                    gop.getValue().orElse(null))));

            // Bit rate
            Optional<DeviceSetting> bitrateSetting = streamSettings.getSetting(SettingType.BITRATE);
            // Bitrate is placed under the stream group rather than the encoding node, but its id
            // still carries the current format.
            bitrateSetting.ifPresent(bitrate -> settingBuilder.addChildSetting(new ConfigSettingBuilder(getSettingID(videoDataSourceID, SettingType.BITRATE, Optional.of(format)),
                    videoDataSourceID, StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_MAX_BITRATE_LABEL"), null, new ConfigSchemaBuilder( //$NON-NLS-1$
                            settingsAccessType, null, (Integer) bitrate.getMaxValue().orElse(null), (Integer) bitrate.getMinValue().orElse(0),
                            bitrate.getDefaultValue().orElse(null), null), bitrate.getValue().orElse(null))));

            // Resolution
            Optional<DeviceSetting> resolutionSetting = streamSettings.getSetting(SettingType.RESOLUTION);
            resolutionSetting.ifPresent(resolution -> {
                // This entry uses the stream's current format in its id; the loop below adds one
                // more resolution entry for each other known encoding.
                encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(getSettingID(videoDataSourceID, SettingType.RESOLUTION, Optional.of(format)),
                        videoDataSourceID, StringLocalization.getString("DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_RESOLUTION"), null, new ConfigSchemaBuilder( //$NON-NLS-1$
                                settingsAccessType, addCurrentValueIfNeeded(resolution.getValidValues(), resolution.getValue()), null, null, resolution.getDefaultValue().orElse(null), format),
                        resolution.getValue().get().toString()));

                // Resolutions for the other encodings the stream could be switched to
                validFormats.stream().filter(p -> !p.equals(format)).forEach(vF -> {
                    try {
                        // Primary status is recomputed through the display label here, so it
                        // depends on PRIMARY_STREAM_NAME differing from SECONDARY_STREAM_NAME.
                        boolean isPrimary = getStreamName(videoDataSourceID, primaryStreamId).equals(PRIMARY_STREAM_NAME);
                        // Asks the camera which resolutions this stream would offer if switched to
                        // encoding vF.
                        List<Resolution> availableResolutions = cameraDevice.getAvailableResolutions(isPrimary, vF);
                        final List<Object> availableResolutionsObjList;
                        // When the camera returns no resolutions for vF, the current format's list
                        // is reused. The first item of whichever list is chosen becomes both the
                        // default and the shown value.
                        if (availableResolutions.isEmpty()) {
                            availableResolutionsObjList = addCurrentValueIfNeeded(resolution.getValidValues(), resolution.getValue());
                        }
                        else {
                            availableResolutionsObjList = new ArrayList<>(availableResolutions);
                        }
                        encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(getSettingID(videoDataSourceID, SettingType.RESOLUTION, Optional.of(vF)), videoDataSourceID,
                                StringLocalization.getString("DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_RESOLUTION"), null,
                                new ConfigSchemaBuilder(settingsAccessType,
                                        availableResolutionsObjList, null, null, availableResolutionsObjList.get(0).toString(), vF),
                                availableResolutionsObjList.get(0).toString()));
                    }
                    catch (UnsupportedOperationException ex) {
                        LOG.debug("Unsupported -- must be a test");
                    }
                    catch (Exception e) {
                        LOG.warn("Unable to get available resolutions from the camera device: {}", e);
                    }
                });
            });


            // Frame Rate setting
            Optional<DeviceSetting> framerateSetting = streamSettings.getSetting(SettingType.FRAMERATE);
            framerateSetting.ifPresent(framerate -> {
                // The current value and every valid value are formatted the same way before
                // comparison, so contains in addCurrentValueIfNeeded compares text with text. For
                // example, a current 25.0 becomes "25" and matches a valid "25".
                Optional<Object> frameRateString = framerate.getValue().map(bitrateDecimalFormat::format);
                // Missing valid values become an empty list rather than null, so this always
                // yields a list. With no valid values and a current 25.0, the result is ["25"].
                List<Object> validValues = addCurrentValueIfNeeded(Optional.of(Lists.transform(
                        framerate.getValidValues().orElseGet(Collections::emptyList),
                        bitrateDecimalFormat::format)), frameRateString);

                settingBuilder.addChildSetting(new ConfigSettingBuilder(getSettingID(videoDataSourceID, SettingType.FRAMERATE, Optional.of(format)), videoDataSourceID,
                        StringLocalization.getString("DEVICE_SETTINGS_REPORT_FIELD_CAMERA_STREAM_FRAMERATE"), null, new ConfigSchemaBuilder(settingsAccessType,//$NON-NLS-1$
                                validValues, null, null, framerate.getDefaultValue().orElse(null), null), frameRateString.orElse("")));
            });

            // Rate Control
            Optional<DeviceSetting> rateControlSetting = streamSettings.getSetting(SettingType.RATECONTROL);
            rateControlSetting.ifPresent(rateControl -> encoderSettingBuilder.addChildSetting(new ConfigSettingBuilder(
                            getSettingID(videoDataSourceID, SettingType.RATECONTROL, Optional.of(format)),
                            videoDataSourceID, StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_RATE_CONTROL_LABEL"), null, new ConfigSchemaBuilder( //$NON-NLS-1$
                                    settingsAccessType, addCurrentValueIfNeeded(rateControl.getValidValues(), rateControl.getValue()), null, null,
                                    rateControl.getDefaultValue().orElse(null), format), rateControl.getValue().orElse(""))));

            DeviceInformation deviceInformation = deviceDriver.getDeviceInformation();
            // For example, a vendor that matches but a firmware version that does not keeps the
            // normal access; only a match on both forces READ_ONLY.
            final AccessType accessType = multicastChangesAllowed(deviceInformation.getVendor(),
                    deviceInformation.getFirmwareVersion()) ? settingsAccessType : AccessType.READ_ONLY;
            // Multicast Stream IP
            Optional<DeviceSetting> multicastIpSetting = streamSettings.getSetting(SettingType.MULTICAST_IP);
            multicastIpSetting.ifPresent(multicastIp -> settingBuilder.addChildSetting(new ConfigSettingBuilder(
                    getSettingID(videoDataSourceID, SettingType.MULTICAST_IP, Optional.empty()),
                    videoDataSourceID, StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_MULTICAST_ADDRESS_LABEL"),
                    null, new ConfigSchemaBuilder(accessType, null, null,
                    null, multicastIp.getDefaultValue().orElse(null), null), multicastIp.getValue().orElse(""))));

            // Multicast Stream Port
            Optional<DeviceSetting> multicastPortSetting = streamSettings.getSetting(SettingType.MULTICAST_PORT);
            // When the device reports no bounds, the port range defaults to 1024 through 65535.
            multicastPortSetting.ifPresent(multicastPort -> settingBuilder.addChildSetting(new ConfigSettingBuilder(
                    getSettingID(videoDataSourceID, SettingType.MULTICAST_PORT, Optional.empty()),
                    videoDataSourceID, StringLocalization.getString("DEVICE_SETTINGS_STREAM_SETTINGS_MULTICAST_PORT_LABEL"),
                    null, new ConfigSchemaBuilder(accessType, null,
                            (Integer) multicastPort.getMaxValue().orElse(65535), (Integer) multicastPort.getMinValue().orElse(1024),
                            multicastPort.getDefaultValue().orElse(null), null), multicastPort.getValue().orElse(null))));


            // Add all the setting to configuration...
            configurations.add(settingBuilder.toProto());
        }).suppress(LOG::warn);

        // Video data source ids in camera order; the list is a transformed view of the source
        // list.
        List<String> dataSourceIds = Lists.transform(cameraDevice.getVideoDataSources(), DataSource::getId);
        // Sorting is stable, so groups whose host id is not among the data sources keep their
        // relative order at the end.
        configurations.sort(Comparator.comparingInt(c -> indexOf(dataSourceIds, c.getHostId())));
        return configurations;
    }

    /**
     * An id that is not found maps to Integer.MAX_VALUE, which sorts it after all known ids;
     * comparingInt compares without subtraction, so this large value cannot overflow.
     */
    private int indexOf(List<String> dataSourceIds, String hostId) {
        final int index = dataSourceIds.indexOf(hostId);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * Returns null when there are no valid values. If the current value is missing from the list,
     * a new immutable list is returned with that value at the end, so [a, b] with current c gives
     * [a, b, c]. Otherwise the original list is returned unchanged.
     */
    private List<Object> addCurrentValueIfNeeded(Optional<List<Object>> validValues, Optional<Object> value) {
        return validValues.map(values -> {
            if (value.isPresent() && !values.contains(value.get())) {
                return ImmutableList.builder().addAll(values).add(value.get()).build();
            }
            return values;
        }).orElse(null);
    }

    /**
     * All streams are sent in one setStreamSettings call, and the multimap is first copied into an
     * immutable ListMultimap.
     */
    private void applySettings(CameraDevice cameraDevice, Multimap<String, DeviceSetting> streamIdToSettingsMap) {

        try {
            LOG.debug("Applying settings {}", streamIdToSettingsMap);
            cameraDevice.setStreamSettings(ImmutableListMultimap.copyOf(streamIdToSettingsMap));
        }
        catch (DriverException e) {
            LOG.error("Failed to save stream settings : {}", e);
            // Driver failures are reported as OPERATION_FAILED with the exception message; an
            // unsupported operation is reported as INVALID_ARGUMENT.
            resultHandler.onResponseReceived(SetConfigResponse.newBuilder().setHostId(hostID)
                .setError(SetConfigError.newBuilder().setDescription(e.getMessage())
                    .setStatus(Status.OPERATION_FAILED)
                    .build())
                .build());
        }
        catch (UnsupportedOperationException e) {
            LOG.error("Failed to save stream settings : {}", e);
            resultHandler.onResponseReceived(SetConfigResponse.newBuilder().setHostId(hostID)
                .setError(SetConfigError.newBuilder().setDescription(e.getMessage())
                    .setStatus(Status.INVALID_ARGUMENT)
                    .build())
                .build());
        }
    }

    /**
     * Groups new values by stream token and keeps their request order within each stream. The
     * format part of the id is ignored, so edits made under any format entry go to the same
     * stream.
     */
    private Multimap<String, DeviceSetting> buildStreamIdToSettingsMap(List<SetConfigRequest> configSettings) {

        Multimap<String, DeviceSetting> streamIdToSettingsMap = ArrayListMultimap.create();

        configSettings.forEach((c) -> {
            // Expected id layout: <prefix>|<streamToken>|<format>|<settingType>
            String[] idContents = c.getId().split("\\|");
            // For example, "<prefix>|s1|H264|GOP" splits into four parts, giving stream "s1" and
            // type "GOP". Ids with any other number of parts are logged and skipped.
            if (idContents.length == 4) {
                // This text is passed to SettingType.valueOf, so an unknown type name throws
                // IllegalArgumentException and stops the whole loop.
                String settingReceived = idContents[3];
                DeviceSetting newSetting = getDeviceSetting(settingReceived, c);
                // A null result means the request carried no int32, bool or string value, and that
                // entry is dropped.
                if (newSetting != null)
                    streamIdToSettingsMap.put(idContents[1], newSetting);
            }
            else {
                LOG.warn("Invalid format received {}", c.getId());
            }
        });
        return streamIdToSettingsMap;
    }

    /**
     * The setting type is written in its string form, which must be accepted by
     * SettingType.valueOf for the write path to read it back.
     */
    private String getSettingID(String streamToken, SettingType settingEnum, Optional<String> format) {
        if (format.isPresent()) {
            return String.format(CHILD_SETTING_ID_FORMAT, streamToken, format.get(), settingEnum);
        }
        else {
            // Settings that do not depend on the encoding, such as the name and multicast fields,
            // use the literal "default" in the format slot.
            return String.format(CHILD_SETTING_ID_FORMAT, streamToken, "default", settingEnum);
        }
    }

    // Multicast changes are blocked only when both the vendor and the firmware version match
    private boolean multicastChangesAllowed(String vendor, String fwVersion) {
        return (!blockMulticastAddressChangesVendor.matcher(vendor).matches() ||
                (!blockMulticastAddressChangesVersion.matcher(fwVersion).matches()));
    }

    /**
     * The type of the value copied into the DeviceSetting follows the request's value case,
     * without being checked against the SettingType.
     */
    private DeviceSetting getDeviceSetting(String settingName, SetConfigRequest configSetting) {
        switch (configSetting.getNewValueCase()) {
            case NEW_VALUE_INT32:
                return DeviceSetting.builder(SettingType.valueOf(settingName)).setValue(configSetting.getNewValueInt32()).build();
            case NEW_VALUE_BOOL:
                return DeviceSetting.builder(SettingType.valueOf(settingName)).setValue(configSetting.getNewValueBool()).build();
            case NEW_VALUE_STRING:
                return DeviceSetting.builder(SettingType.valueOf(settingName)).setValue(configSetting.getNewValueString()).build();
            default:
                // Any other value case, including an unset value, falls through to null.
                return null;

        }
    }
}
