/*
 * Turns the device's multi-sensor stitching mode into the video sources and settings routing of a
 * Dragonfly unit. The mode is read from the device IO service when the client is built and read
 * again on every getDataSources call. In panomersive mode the primary is a synthetic immersive
 * stream whose settings are derived from the side devices, and the secondary is the mosaic profile
 * "0". In unistream mode the primary uses profile "1" and the secondary uses profile "0". In any
 * other mode only the mosaic primary exists. setSettings uses the last mode read; in panomersive
 * mode it fans immersive changes out to each side device with the bitrate divided among them.
 */
package com.meldavik.camera.driver.meldavik.dragonfly;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.camera.driver.onvif.OnvifDataSourcesManager;
import com.meldavik.camera.driver.onvif.OnvifDeviceInfo;
import com.meldavik.camera.driver.onvif.OnvifDriverConfiguration;
import com.meldavik.camera.driver.onvif.OnvifMediaClient;
import com.meldavik.camera.driver.onvif.OnvifRtspVideoDataSource;
import com.meldavik.camera.driver.onvif.SourcePair;
import com.meldavik.camera.driver.onvif.VxProfile;
import com.meldavik.camera.driver.onvif.VxRtspUriHelper;
import com.meldavik.camera.driver.onvif.VxVideoEncoder;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.schemas.onvif.multisensorstitching._1.MultiSensorStitchingMode;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.onvif.ver10.media.wsdl.GetVideoEncoderConfiguration;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationResponse;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DragonflyMediaClient extends OnvifMediaClient {

    private static final Logger LOG = LoggerFactory.getLogger(DragonflyMediaClient.class);
    private OnvifService deviceService;
    /**
     * Cached mode. setSettings relies on whatever value was read last, so it can lag the device
     * until getDataSources runs again.
     */
    private MultiSensorStitchingMode multiSensorStitchingMode;
    /**
     * Devices from the parent driver. Index 0 is skipped, and the remaining entries are the side
     * devices that the panomersive stream aggregates.
     */
    private ImmutableList<OnvifCameraDevice> allCameraDevices;

    public DragonflyMediaClient(OnvifCapabilities capabilities, OnvifDriverConfiguration driverConfig,
            DriverContext ctx, OnvifDeviceInfo deviceInfo, ImmutableList<OnvifCameraDevice> allCameraDevices) {
        super(capabilities, deviceInfo, driverConfig, ctx,
                (caps, token, cfg) -> new DragonflyPtzClient(ctx, caps));
        this.allCameraDevices = allCameraDevices;
        // Stitching-mode queries go to the device IO service. If that service is missing,
        // construction fails with NullPointerException.
        deviceService = Objects.requireNonNull(capabilities.getDeviceIOService());
        // Any failure of the query throws UnsupportedOperationException, so the client cannot be
        // built for a device without stitching-mode support.
        multiSensorStitchingMode = DragonflyUtil.getMultiSensorStitchingMode(deviceService, capabilities.getHost());
    }

    public SourcePair getDataSources(OnvifDataSourcesManager mgr) {
        // Re-read on each call so that the set of sources follows the device's current mode.
        multiSensorStitchingMode = DragonflyUtil.getMultiSensorStitchingMode(deviceService, capabilities.getHost());

        SourcePair dataSources = new SourcePair();
        dataSources.setPrimary(getPrimaryDataSource(mgr));
        // Only panomersive and unistream get a secondary source. Tiled or any other mode leaves it
        // unset.
        if ((multiSensorStitchingMode == MultiSensorStitchingMode.PANOMERSIVE) ||
                (multiSensorStitchingMode == MultiSensorStitchingMode.UNISTREAM)) {
            dataSources.setSecondary(getSecondaryDataSource(mgr));
        }
        return dataSources;
    }

    public ImmutableList<String> getVideoSourceTokens() {
        // A single source token "0" is reported, whatever the mode.
        return ImmutableList.of(Integer.toString(0));
    }

    /**
     * Fetches one encoder configuration by token. Media2 takes the first entry of the plural
     * response, and Media1 reads the single configuration. Any exception is logged and yields
     * null.
     */
    private VxVideoEncoder getVideoEncoderConfiguration(String token) {
        VxVideoEncoder vxVideoEncoder = null;
        try {
            if (isMedia2) {
                GetVideoEncoderConfigurations req = new GetVideoEncoderConfigurations();
                req.setConfigurationToken(token);
                vxVideoEncoder = VxVideoEncoder.newInstance(mediaService.invoker(req, GetVideoEncoderConfigurationsResponse.class)
                        .invoke()
                        .getConfigurations()
                        .get(0));
            } else {
                GetVideoEncoderConfiguration req = new GetVideoEncoderConfiguration();
                req.setConfigurationToken(token);
                vxVideoEncoder = VxVideoEncoder.newInstance(mediaService.invoker(req, GetVideoEncoderConfigurationResponse.class)
                        .invoke()
                        .getConfiguration());
            }
        } catch (Exception ex) {
            LOG.warn("Couldn't get Video Encoder Configuration {}", token);
        }
        return vxVideoEncoder;
    }

    /**
     * The camera ID ends in video/0 in every mode. Only the URIs, encoder and settings vary by
     * mode, while audio, metadata and analytics always come from profile "0".
     */
    private OnvifRtspVideoDataSource getPrimaryDataSource(OnvifDataSourcesManager mgr) {
        OnvifRtspVideoDataSource.Builder builder = OnvifRtspVideoDataSource.newBuilder(ctx.getHost());
        URI multistreamUri = null;
        URI uniStreamUri = null;
        VideoEncoderConfiguration encoderConfig;
        int dataSourceNumber = 0;
        VxProfile mosaicProfile = profiles.get("0");
        if (multiSensorStitchingMode == MultiSensorStitchingMode.PANOMERSIVE) {
            dataSourceNumber = 0;
            encoderConfig = DragonflyUtil.createImmersiveEncoderConfiguration();
            int rtspPort = Integer.getInteger("rtsp.port", 554);
            String immersive = String.format("rtsp://%s:%d/immersive", capabilities.getHost(), rtspPort);
            uniStreamUri = URI.create(immersive);
            multistreamUri = URI.create(immersive + "m");
            // Settings are synthesised from the side devices rather than read from a profile.
            builder.withSettings(DragonflyUtil.getPanomersiveImmersiveStreamSettings(allCameraDevices));
        } else if (multiSensorStitchingMode == MultiSensorStitchingMode.UNISTREAM) {
            // Unistream uses profile and encoder token "1". The multicast URI may be null, but a
            // missing unicast URI makes get() throw NoSuchElementException.
            VxProfile profile = profiles.get("1");
            multistreamUri = VxRtspUriHelper.getVideoMulticastUri(capabilities, Optional.ofNullable(profile))
                    .orElse(null);
            uniStreamUri = VxRtspUriHelper.getUnicastUri(capabilities, Optional.ofNullable(profile))
                    .get();
            encoderConfig = createEncoderConfiguration(getVideoEncoderConfiguration("1"));
            builder.withSettings(getSettings(profile));
        } else {
            // Mosaic
            multistreamUri = VxRtspUriHelper.getVideoMulticastUri(capabilities, Optional.ofNullable(mosaicProfile))
                    .orElse(null);
            // As in the unistream branch, a missing unicast URI throws, while the multicast URI
            // may stay null.
            uniStreamUri = VxRtspUriHelper.getUnicastUri(capabilities, Optional.ofNullable(mosaicProfile))
                    .get();
            encoderConfig = createEncoderConfiguration(getVideoEncoderConfiguration("0"));
            builder.withSettings(getSettings(mosaicProfile));
        }

        builder.withCameraId(DragonflyUtil.generateVideoDataSourceId(deviceInfo.getId(), dataSourceNumber))
                .withMediaClient(this)
                .withProfileToken("0")
                .withCredentials(mediaService.getCredentials())
                .withEncoderConfiguration(encoderConfig)
                .withTransportPreference(mgr.getTransportPreference())
                .withUnicastRtspEndpoint(uniStreamUri)
                .withMulticastRtspEndpoint(multistreamUri)
                .withAssociatedPTZClient(new DragonflyPtzClient(ctx, capabilities))
                .withAssociatedAudioDataSource(getAssociatedAudioDataSource(Optional.ofNullable(mosaicProfile), mgr))
                .withAssociatedMetadataDataSource(
                        getAssociatedMetadataDataSource(Optional.ofNullable(mosaicProfile), mgr))
                .withAssociatedAnalyticsToken(checkAnalyticsConfiguration(Optional.ofNullable(mosaicProfile)));
        return builder.build();
    }

    /**
     * Reuses profile "0" under the ID suffix video/1, so in panomersive mode this is the mosaic
     * stream beside the immersive primary. Calling it in tiled mode throws IllegalStateException.
     */
    private OnvifRtspVideoDataSource getSecondaryDataSource(OnvifDataSourcesManager mgr) {
        Preconditions.checkState(multiSensorStitchingMode != MultiSensorStitchingMode.TILED, "Tiled has no secondary stream");
        OnvifRtspVideoDataSource.Builder builder = OnvifRtspVideoDataSource.newBuilder(ctx.getHost());
        int dataSourceNumber = 1;
        VxProfile profile = profiles.get("0");
        URI multistreamUri =
                VxRtspUriHelper.getVideoMulticastUri(capabilities, Optional.ofNullable(profile))
                        .orElse(null);
        URI uniStreamUri = VxRtspUriHelper.getUnicastUri(capabilities, Optional.ofNullable(profile)).get();
        // The encoder comes from the cached profile, not from a fresh device request as on the
        // primary path.
        VxVideoEncoder vec = profile.getVideoEncoder();
        builder.withCameraId(DragonflyUtil.generateVideoDataSourceId(deviceInfo.getId(), dataSourceNumber))
                .withMediaClient(this)
                .withProfileToken("0")
                .withCredentials(mediaService.getCredentials())
                .withEncoderConfiguration(createEncoderConfiguration(vec))
                .withSettings(getSettings(profile))
                .withTransportPreference(mgr.getTransportPreference())
                .withUnicastRtspEndpoint(uniStreamUri)
                .withMulticastRtspEndpoint(multistreamUri)
                .withAssociatedPTZClient(new DragonflyPtzClient(ctx, capabilities))
                .withAssociatedAudioDataSource(getAssociatedAudioDataSource(Optional.ofNullable(profile), mgr))
                .withAssociatedMetadataDataSource(getAssociatedMetadataDataSource(Optional.ofNullable(profile), mgr))
                .withAssociatedAnalyticsToken(checkAnalyticsConfiguration(Optional.ofNullable(profile)));
        return builder.build();

    }

    @Override
    public void setSettings(OnvifRtspVideoDataSource source, ImmutableList<DeviceSetting> settings) {
        // Only panomersive and unistream are handled. In any other mode the settings are dropped
        // without any call to the device.
        if (multiSensorStitchingMode == MultiSensorStitchingMode.PANOMERSIVE) {
            List<OnvifCameraDevice> sideDevices = allCameraDevices.subList(1, allCameraDevices.size());
            String mosaicId = DragonflyUtil.generateVideoDataSourceId(deviceInfo.getId(), 1);
            String panoId = DragonflyUtil.generateVideoDataSourceId(deviceInfo.getId(), 0);
            // The video/1 source is the mosaic stream, which maps to a real profile and goes
            // through the normal path.
            if (source.getCameraId().equals(mosaicId)) {
                super.setSettings(source, settings);
            }

            if (source.getCameraId().equals(panoId)) {
                // Collectors.toMap throws IllegalStateException if two settings share a type.
                Map<DeviceSetting.SettingType, DeviceSetting> panoSettings = settings.stream()
                        .collect(Collectors.toMap(DeviceSetting::getType, Function.identity()));

                // The immersive bitrate was shown as the sum over the side devices, so it is
                // divided back here. For example, 8000 with 4 side devices sends 2000 to each.
                Optional.ofNullable(panoSettings.remove(DeviceSetting.SettingType.BITRATE))
                        .ifPresent(ds -> {
                            int bitrateToApply = DragonflyUtil.mapBitrate(sideDevices, ds.getValue(), false);
                            panoSettings.put(DeviceSetting.SettingType.BITRATE, ds.copyBuilder().setValue(bitrateToApply).build());
                        });

                // Remove any settings that should not be forwarded
                panoSettings.remove(DeviceSetting.SettingType.NAME);
                // Name and resolution were replaced, and multicast port removed, when the
                // immersive settings were built, so none of them reflect a side device's own
                // value.
                panoSettings.remove(DeviceSetting.SettingType.RESOLUTION);
                panoSettings.remove(DeviceSetting.SettingType.MULTICAST_PORT);
                for (OnvifCameraDevice sideDevice : sideDevices) {
                    // Settings are keyed by the device ID up to its first colon, so "abc:video/2"
                    // gives "abc".
                    String sideId = sideDevice.getId().split(":")[0];
                    ImmutableListMultimap.Builder<String, DeviceSetting> builder = ImmutableListMultimap.builder();
                    // Every side device receives the same settings, including the divided bitrate.
                    sideDevice.setStreamSettings(builder.putAll(sideId, panoSettings.values()).build());
                }
            }

        } else if (multiSensorStitchingMode == MultiSensorStitchingMode.UNISTREAM) {
            super.setSettings(source, settings);
        }
    }

}
