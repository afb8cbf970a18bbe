/*
 * Abstract base for one camera on a device, identified by cameraNumber. It reads online state and
 * device information from the DriverContext it shares with its driver. It keeps a transport
 * preference, unicast by default, and passes changes on to its RTSP video data sources. shutdown
 * stops every video data source. By default stream settings are empty, and setting them throws.
 */
package com.meldavik.camera.driver.core;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Objects;

/**
 * A camera module.  Specifies the last known state of this module.
 */
public abstract class BaseCameraDevice implements CameraDevice {

    /**
     * Starts as UNICAST. BaseDeviceDriver.setTransportPreference pushes driver-level changes here.
     */
    protected TransportPreference transportPreference;

    private DriverContext context;

    protected int cameraNumber;

    public BaseCameraDevice(DriverContext context, int cameraNumber) {
        // A null context fails here with NullPointerException instead of on a later call.
        this.context = Objects.requireNonNull(context);
        this.cameraNumber = cameraNumber;
        this.transportPreference = TransportPreference.UNICAST;
    }

    public boolean isOnline() {
        return context.isDeviceOnline();
    }

    @Override
    public String getFriendlyName() {
        DeviceInformation device = context.getDeviceInfo();
        // Only encoders get the two-digit camera suffix. For example, name "Lobby" with camera 3
        // gives "Lobby - Video 03"; for other device types the format has no slot for the number,
        // so the result is "Lobby - Video".
        String format = (device.getDeviceType() == DeviceTypeEnum.ENCODER ? "%s - %s %02d" : "%s - %s");
        return String.format(format, device.getDeviceName(), "Video", cameraNumber);
    }

    protected DriverContext getContext() {
        return context;
    }

    /**
     * If the implementation supports any resources that may be opened, override this method to release any resources held.
     */
    protected void shutdown() {
        // Calls stop on each video data source through the Suppressor chain, which finish closes.
        Suppressor.start()
                .doSuppressedForEach(getVideoDataSources(), dataSource -> ((VideoDataSource) dataSource).stop())
                .finish();
    }

    protected TransportPreference getTransportPreference() {
        return transportPreference;
    }

    protected void setTransportPreference(TransportPreference transportPreference) {

        this.transportPreference = transportPreference;
        // Only RtspVideoDataSource instances receive the new preference; other data sources are
        // left alone.
        getVideoDataSources().forEach(ds -> {
            if (ds instanceof RtspVideoDataSource) {
                ((RtspVideoDataSource)ds).setTransportPreference(transportPreference);
            }
        });
    }

    @Override
    public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
        // Default: no per-stream settings are reported.
        return ImmutableMap.of();
    }

    @Override
    public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting> settingsMap) {
        // Subclasses that support stream configuration must override this.
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }
}
