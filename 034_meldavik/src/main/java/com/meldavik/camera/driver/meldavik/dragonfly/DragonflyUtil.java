/*
 * Static helpers shared by the Dragonfly driver and media client. They query the stitching mode,
 * build the fixed immersive encoder, form source IDs, and derive the immersive stream's settings
 * from the side devices. Bitrates are multiplied by the side-device count when shown and divided
 * by it when applied, and mapBitrate performs both directions. Loading the class registers the
 * stitching-mode request type, which must happen before that request is sent.
 */
package com.meldavik.camera.driver.meldavik.dragonfly;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.camera.driver.meldavik.onvif.MeldavikActionsHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.schemas.onvif.multisensorstitching._1.GetMultiSensorStitchingMode;
import com.meldavik.schemas.onvif.multisensorstitching._1.GetMultiSensorStitchingModeResponse;
import com.meldavik.schemas.onvif.multisensorstitching._1.MultiSensorStitchingMode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DragonflyUtil {

    private static final Logger LOG = LoggerFactory.getLogger(DragonflyUtil.class);
    /**
     * Keyed by the number of side devices. The label becomes the only valid resolution of the
     * immersive stream.
     */
    private static final Map<Integer, String> RESOLUTION_SETTINGS =
            ImmutableMap.of(2, "2x (4064x2016)", 4, "4x (1248x936)", 5, "5x (2048x1331)");
    private static final String STREAM_NAME = "Full Resolution Configuration";

    static {
        // Runs when the class loads, which is before any static method here, so the request class
        // is registered under its namespace before getMultiSensorStitchingMode sends it.
        MeldavikActionsHelper.register("urn:schemas-meldavik-com:onvif:multisensorstitching:1",
                GetMultiSensorStitchingMode.class);
    }

    private DragonflyUtil() {
        LOG.info("Unused");
    }

    public static VideoEncoderConfiguration createImmersiveEncoderConfiguration() {
        // Fixed values: H264 at 4064x2016, 12.5 frames per second and 20000 kbps. No device query
        // is made.
        return VideoEncoderConfiguration.builder()
                .withFormat(VideoFormat.H264)
                .withResolution(4064, 2016)
                .withFramesPerSecond(12.5f)
                .withKiloBitsPerSecond(20000)
                .build();
    }

    public static String generateVideoDataSourceId(String deviceId, int dataSourceNumber) {
        // For example, ("dev", 1) gives "dev:video/1". The media client uses 0 for the primary
        // source and 1 for the secondary.
        return String.format("%s:video/%d", deviceId, dataSourceNumber);
    }

    public static MultiSensorStitchingMode getMultiSensorStitchingMode(OnvifService deviceService, String host) {
        MultiSensorStitchingMode mode = null;
        try {
            GetMultiSensorStitchingModeResponse response = deviceService
                    .invoker(new GetMultiSensorStitchingMode(), GetMultiSensorStitchingModeResponse.class)
                    .invoke();

            mode = response.getStitchingMode();
        } catch (Exception ex) {
            LOG.info("GetMultiSensorStitchingMode failed for device {}, assuming {}", host, mode, ex);
            String message = String.format("This is not a Optera camera %s. All optera cameras should have GetMultiSensorStitchingMode",
                    host);
            // Every failure is rethrown, so callers never receive a mode from a failed request.
            throw new UnsupportedOperationException(message);
        }
        return mode;
    }

    public static VideoStreamSettings getPanomersiveImmersiveStreamSettings(
            ImmutableList<OnvifCameraDevice> allCameraDevices) {
        // Needs at least one side device whose settings map has an entry. Otherwise get(0) or
        // next() throws.
        List<OnvifCameraDevice> sideDevices = allCameraDevices.subList(1, allCameraDevices.size());
        VideoStreamSettings sideStreamSettings = sideDevices.get(0)
                .getStreamSettings()
                .values()
                .iterator()
                .next();
        // The first side device's first stream serves as the template, and the other side devices'
        // settings are not consulted.
        VideoStreamSettings.Builder panoSettingsBuilder = sideStreamSettings.copyBuilder();
        // The value, min and max are each multiplied by the side count. For example, 2000 with 4
        // side devices becomes 8000.
        sideStreamSettings.getSetting(DeviceSetting.SettingType.BITRATE)
                .ifPresent(ds -> panoSettingsBuilder.replaceSetting(ds.copyBuilder()
                        .setValue(mapBitrate(sideDevices, ds.getValue(), true))
                        .setMaxValue(mapBitrate(sideDevices, ds.getMaxValue(), true))
                        .setMinValue(mapBitrate(sideDevices, ds.getMinValue(), true))
                        .build()));

        panoSettingsBuilder.removeSetting(DeviceSetting.SettingType.MULTICAST_PORT);

        panoSettingsBuilder.replaceSetting(
                DeviceSetting.builder(DeviceSetting.SettingType.NAME).setValue(STREAM_NAME).build());

        // For example, 4 side devices gives "4x (1248x936)".
        String resolution = RESOLUTION_SETTINGS.get(sideDevices.size());

        panoSettingsBuilder
                .replaceSetting(DeviceSetting
                        .builder(DeviceSetting.SettingType.RESOLUTION)
                        .setValue(resolution)
                        .setValidValues(Collections.singletonList(resolution))
                        .build());
        return panoSettingsBuilder.build();
    }

    /**
     * Scales a bitrate by the number of side devices.
     * On get we scale up, and on setting we scale down.
     *
     * @param sideDevices Panomersive side devices.
     * @param valueOpt Value to scale.
     * @param onGet True for get, false for set.
     * @return The scaled value.
     */
    public static int mapBitrate(List<OnvifCameraDevice> sideDevices, Optional<? extends Object> valueOpt,
            boolean onGet) {
        int size = sideDevices.size();
        // An empty value fails here with IllegalStateException.
        Preconditions.checkState(valueOpt.isPresent());
        Object value = valueOpt.get();
        // A non-Integer value is parsed from its string form, so text that is not a whole number
        // throws NumberFormatException.
        int original = (value instanceof Integer) ? (Integer) value : Integer.parseInt(value.toString());

        // Division truncates, so 8001 set with 4 devices gives 2000, and an empty list makes the
        // set path throw ArithmeticException.
        return onGet ? original * size : original / size;
    }
}
