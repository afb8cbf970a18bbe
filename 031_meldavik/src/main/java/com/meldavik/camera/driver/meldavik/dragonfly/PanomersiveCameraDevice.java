/*
 * Presents a multi-sensor camera as one device. The inherited behaviour serves the mosaic stream,
 * and a list of side devices, one per side source, is exposed as a single combined stream. Reading
 * settings copies the first side's stream, multiplies its bitrate fields by the side count, fixes
 * its name and resolution, and puts it under source id 0 ahead of the mosaic entries. Writing
 * sends mosaic settings to the parent and passes combined-stream settings to every side with the
 * bitrate divided back. Stopping runs the parent and then each side through a Suppressor chain
 * that ends in LOG::warn.
 */
package com.meldavik.camera.driver.meldavik.dragonfly;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceSetting.SettingType;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.meldavik.MeldavikCameraDevice;
import com.meldavik.camera.driver.meldavik.MeldavikDriverConfig;
import com.meldavik.camera.driver.meldavik.MeldavikModelQuirks;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This type represents a composite of several side devices, aiming to provide both the mosaic
 * stream, plus a full panoramic stream offered by the side streams combined.
 */
public class PanomersiveCameraDevice extends MeldavikCameraDevice {
    private static final Logger LOG = LoggerFactory.getLogger(PanomersiveCameraDevice.class);

    /**
     * Shown as the combined stream's NAME, replacing the name copied from the side stream.
     */
    private static final String STREAM_NAME = "Full Resolution Configuration";
    /**
     * Looked up by the number of side devices. Entries exist only for 2, 4 and 5 sides.
     */
    private static final Map<Integer, String> RESOLUTION_SETTINGS = ImmutableMap.of(2, "2x (4064x2016)", 4, "4x (1248x936)", 5, "5x (2048x1331)");

    /**
     * Kept in the order of the input list. Index 0 supplies the template for the combined stream's
     * settings.
     */
    private List<MeldavikCameraDevice> sideDevices;

    public PanomersiveCameraDevice(MeldavikDriverConfig meldavikDriverConfig, DriverEnvironment env, Host host, MeldavikCapabilities meldavikCapabilities,
                                   DdfDevice mosaicDevice, List<DdfDevice> sideDevices, TransportPreference transportPreference, String topDeviceModel,
                                   Optional<Credentials> credentials, Client jaxRsClient, Optional<OnvifService> onvifDeviceService,
                                   Optional<OnvifService> onvifPtzService, Optional<OnvifService> onvifAnalyticsService,
                                   final MeldavikModelQuirks quirks) {
        super(meldavikDriverConfig, env, host, meldavikCapabilities, mosaicDevice, transportPreference, topDeviceModel, credentials,
                jaxRsClient, onvifDeviceService, onvifPtzService, onvifAnalyticsService, quirks);
        // Each side shares the composite's config, host, credentials, client, ONVIF services and
        // quirks. Only the capabilities are narrowed to that side through forDevice.
        this.sideDevices = sideDevices.stream().map(side -> new MeldavikCameraDevice(meldavikDriverConfig, env, host,
                meldavikCapabilities.forDevice(side), side, transportPreference, topDeviceModel, credentials,
                jaxRsClient, onvifDeviceService, onvifPtzService, onvifAnalyticsService, quirks)).collect(Collectors.toList());
    }

    @Override
    public void stop() {
        Suppressor.start().doSuppressed(super::stop).doSuppressedForEach(sideDevices, MeldavikCameraDevice::stop).suppress(LOG::warn);
    }


    @Override
    public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
        /*
            The result holds the combined panoramic stream (built from the first side device's settings)
            followed by the mosaic stream settings.
        */

        ImmutableMap<String, VideoStreamSettings> mosaicSettings = super.getStreamSettings();

        // Only the first side is read. An empty side list makes get(0) throw
        // IndexOutOfBoundsException.
        ImmutableMap<String, VideoStreamSettings> sideSettings = sideDevices.get(0).getStreamSettings();

        // construct the new settings map
        ImmutableMap.Builder<String, VideoStreamSettings> builder = ImmutableMap.builder();

        // Takes the first entry of the side's map, and throws NoSuchElementException if that map
        // is empty.
        VideoStreamSettings sideStreamSettings = sideSettings.values().iterator().next();
        VideoStreamSettings.Builder panoSettingsBuilder = sideStreamSettings.copyBuilder();

        // Scales value, max, min and default up by the side count. For example, 2000 with 4 sides
        // becomes 8000. Any of these four that is absent makes mapBitrate throw
        // IllegalStateException.
        sideStreamSettings.getSetting(SettingType.BITRATE)
                .ifPresent(ds -> panoSettingsBuilder.replaceSetting(
                        ds.copyBuilder()
                                .setValue(mapBitrate(ds.getValue(), true))
                                .setMaxValue(mapBitrate(ds.getMaxValue(), true))
                                .setMinValue(mapBitrate(ds.getMinValue(), true))
                                .setDefaultValue(mapBitrate(ds.getDefaultValue(), true))
                                .build()));

        // get rid of the unsupported params from the side stream to avoid user confusion
        panoSettingsBuilder.removeSetting(SettingType.MULTICAST_PORT);

        panoSettingsBuilder.replaceSetting(DeviceSetting.builder(SettingType.NAME).setValue(STREAM_NAME).build());

        // A side count with no entry in RESOLUTION_SETTINGS gives null here.
        String resolution = RESOLUTION_SETTINGS.get(sideDevices.size());
        panoSettingsBuilder.replaceSetting(DeviceSetting.builder(SettingType.RESOLUTION)
                .setValue(resolution).setValidValues(Collections.singletonList(resolution)).build());

        // Id 0 marks the combined stream, which setStreamSettings recognises. If the mosaic map
        // also used this key, Guava's build() would throw on the duplicate.
        builder.put(getDataSourcesBuilder().generateVideoDataSourceId(0), panoSettingsBuilder.build());

        return builder.putAll(mosaicSettings).build();
    }

    /**
     * Accepts an Integer or any value whose toString parses as an int. Reads multiply by the side
     * count, which can overflow silently. Writes divide with truncation, so 8001 with 4 sides
     * gives 2000.
     */
    private int mapBitrate(Optional<? extends Object> valueOpt, boolean onGet) {
        Preconditions.checkState(valueOpt.isPresent());

        Object value = valueOpt.get();
        int original = value instanceof Integer ? (int) value : Integer.parseInt(value.toString());
        return onGet ? original * sideDevices.size() : original / sideDevices.size();
    }

    @Override
    public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting> settingsMap) {
        // Id 1 is the mosaic source and id 0 the combined one, matching the keys built in
        // getStreamSettings.
        String mosaicId = getDataSourcesBuilder().generateVideoDataSourceId(1);
        String panoId = getDataSourcesBuilder().generateVideoDataSourceId(0);

        if(settingsMap.containsKey(mosaicId)) {
            // The parent receives the whole map, including any combined-stream entry.
            super.setStreamSettings(settingsMap);
        }

        if(settingsMap.containsKey(panoId)) {
            // Collectors.toMap throws IllegalStateException if two settings share a type.
            Map<SettingType, DeviceSetting> panoSettings = settingsMap.get(panoId)
                    .stream()
                    .collect(Collectors.toMap(DeviceSetting::getType, Function.identity()));

            // adjust bitrate for side streams from the pano bitrate, or leave it out in favor of default
            Optional.ofNullable(panoSettings.remove(SettingType.BITRATE))
                    .ifPresent(ds -> { int bitrateToApply = mapBitrate(ds.getValue(), false);
                        // Divides the combined bitrate back per side, so 8000 with 4 sides sends
                        // 2000 to each side.
                        panoSettings.put(SettingType.BITRATE, ds.copyBuilder()
                                .setValue(bitrateToApply).build());
            });

            // remove not applicable settings from their param list
            panoSettings.remove(SettingType.NAME);
            // Name and resolution are fixed on read, and the multicast port is dropped there, so
            // none of them are forwarded to the sides.
            panoSettings.remove(SettingType.RESOLUTION);
            panoSettings.remove(SettingType.MULTICAST_PORT);

            for(MeldavikCameraDevice sideDevice : sideDevices) {
                // one video source for each side
                String sideId = sideDevice.getDataSourcesBuilder().generateVideoDataSourceId(1);
                // A new builder for each side keeps one side's entries out of the next side's map.
                ImmutableListMultimap.Builder<String, DeviceSetting> builder = ImmutableListMultimap.builder();

                // Every side gets the same settings, keyed under its own source id 1.
                sideDevice.setStreamSettings(builder.putAll(sideId, panoSettings.values()).build());
            }
        }
    }
}
