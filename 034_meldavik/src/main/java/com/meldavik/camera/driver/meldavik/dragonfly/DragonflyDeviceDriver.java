/*
 * Builds the single camera device a Dragonfly unit exposes, on top of the generic Meldavik ONVIF
 * driver. createCameraDevices first lets the parent discover its devices and hands that list to a
 * DragonflyMediaClient. It then builds one device on video source "0" backed by that client. The
 * client's profile map is committed only after that device has been built. createPtzClient always
 * returns a DragonflyPtzClient built from context and capabilities alone.
 */
package com.meldavik.camera.driver.meldavik.dragonfly;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.camera.driver.onvif.OnvifDeviceInfo;
import com.meldavik.camera.driver.onvif.OnvifDriverConfiguration;
import com.meldavik.camera.driver.onvif.OnvifMediaClient;
import com.meldavik.camera.driver.onvif.OnvifPTZController;
import com.meldavik.camera.driver.meldavik.MeldavikCameraCategoryEnum;
import com.meldavik.camera.driver.meldavik.onvif.MeldavikOnvifDeviceDriver;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.UUID;

import org.onvif.ver10.schema.PTZConfiguration;

/*
 * Driver specific only for Dragonfly.
 */
public class DragonflyDeviceDriver extends MeldavikOnvifDeviceDriver {

    public static final String FRIENDLY_NAME = "Meldavik Optera";
    public static final UUID ID = UUID.fromString("5717cd00-9127-42da-8c7e-aa09b0eee4b1");
    public static final int VERSION = 2;

    /**
     * Set by createCameraDevices and null until it has run. The one device built there shares this
     * client.
     */
    private OnvifMediaClient mediaClient;

    public DragonflyDeviceDriver(OnvifDriverConfiguration config, OnvifService deviceService, DriverContext ctx) {
        super(config, deviceService, ctx, MeldavikCameraCategoryEnum.OPTERA);
    }

    @Override
    public UUID getDriverId() {
        return ID;
    }

    @Override
    public int getDriverVersion() {
        return VERSION;
    }

    @Override
    protected ImmutableList<OnvifCameraDevice> createCameraDevices() throws DeviceNotSupportedException {
        // The parent's devices are not returned. They go to the media client, which treats every
        // entry after the first as a side device.
        ImmutableList<OnvifCameraDevice> allCameraDevices = super.createCameraDevices();
        ImmutableList.Builder<OnvifCameraDevice> builder = ImmutableList.builder();

        mediaClient = new DragonflyMediaClient(capabilities, driverConfig, getContext(),
                OnvifDeviceInfo.get(capabilities.getDeviceService()), allCameraDevices);
        // Exactly one device is returned, on video source token "0" with index 1, however many
        // devices the parent found.
        OnvifCameraDevice onvifCameraDevice = OnvifCameraDevice.builder()
                .withVideoSourceToken("0")
                .withCapabilities(capabilities)
                .withContext(getContext())
                .withTransportPreference(getTransportPreference())
                .withMediaClient(mediaClient)
                .withIndex(1)
                .build();
        // LINKED_PTZ is added only when the device has a PTZ client and that client reports it is
        // configured. An absent client counts as not configured.
        if (onvifCameraDevice.getPtzClient().map(OnvifPTZController::isConfigured).orElse(false)) {
            onvifCameraDevice.addCapabilites(Capabilities.LINKED_PTZ);
        }
        builder.add(onvifCameraDevice);
        mediaClient.commitProfileMap();
        return builder.build();
    }

    @Override
    protected OnvifPTZController createPtzClient(OnvifCapabilities capabilities, String profileToken,
            PTZConfiguration ptzConfiguration) {
        // The profile token and PTZ configuration are ignored, so every profile gets the same kind
        // of controller.
        return new DragonflyPtzClient(getContext(), capabilities);
    }
}
