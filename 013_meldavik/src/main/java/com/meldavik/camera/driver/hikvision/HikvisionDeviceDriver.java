/*
 * Drives a device that has a single video input. initialize creates the device client, reads
 * device details and builds one camera per video input, then tries ONVIF setup and edge storage.
 * Devices that report more than one video input are rejected. ONVIF setup is best effort: any
 * failure leaves the ONVIF service, the management client and the capabilities all empty. Edge
 * storage is offered only when ONVIF capabilities report recording support. Events and relay
 * control are unsupported, and alarm inputs, relays and audio inputs are always empty.
 */
package com.meldavik.camera.driver.hikvision;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.hikvision.ptz.PTZChannels;
import com.meldavik.camera.driver.hikvision.streaming.StreamingChannels;
import com.meldavik.camera.driver.hikvision.streaming.VideoInputChannel;
import com.meldavik.camera.driver.hikvision.streaming.VideoInputChannels;
import com.meldavik.camera.onvif.profileg.OnvifProfileG;
import com.meldavik.camera.onvif.profileg.OnvifProfileGConfig;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifDeviceManagementClient;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikvisionDeviceDriver extends BaseDeviceDriver {
    /**
     * Returned by getDriverVersion; together with ID it identifies this driver.
     */
    static final int VERSION = 2;
    static final UUID ID = UUID.fromString("272a6247-0818-4a07-b64b-20223db39739");
    /**
     * Used as the vendor in every DeviceInformation built by doFullRefresh.
     */
    static final String FRIENDLY_NAME = "Hikvision";
    private static final Logger LOG = LoggerFactory.getLogger(HikvisionDeviceDriver.class);

    /**
     * Null until initialize runs; doFullRefresh and the cameras depend on it, so initialize must
     * come first.
     */
    private HikvisionClient client;
    private ImmutableList<CameraDevice> cameras;
    private Optional<EdgeStorage> edgeStorage = Optional.empty();
    private Optional<OnvifService> onvifDeviceService = Optional.empty();
    private Optional<OnvifDeviceManagementClient> onvifDeviceClient = Optional.empty();
    private HikvisionDriverConfig hikvisionDriverConfig;
    private Client jaxRsClient;
    /**
     * The constructor leaves this unset. initialize assigns it on both the success and failure
     * paths, and initEdgeStorage reads it afterwards.
     */
    private Optional<OnvifCapabilities>  onvifCapabilities;

    public HikvisionDeviceDriver(DriverContext driverContext, Client jaxRsClient, HikvisionDriverConfig hikvisionDriverConfig) {
        super(driverContext);
        this.hikvisionDriverConfig = hikvisionDriverConfig;
        this.cameras = ImmutableList.of();
        this.jaxRsClient = jaxRsClient;
    }

    @Override
    public void subscribeForEvents(EventReceiver eventReceiver) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsubscribeFromEvents(boolean removeEventReceiver) {
        throw new UnsupportedOperationException();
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
    public ImmutableList<? extends CameraDevice> getCameraDevices() {
        return cameras;
    }

    @Override
    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        return ImmutableList.of();
    }

    @Override
    public void shutdown() {

    }

    @Override
    public Optional<EdgeStorage> getEdgeStorage() {
        return edgeStorage;
    }

    @Override
    protected DeviceInformation initialize() throws DriverException {
        // The client is built here from the context rather than in the constructor, so the
        // constructor makes no device calls.
        this.client = new HikvisionClient(getContext().getHost(), getContext().getPort(), getContext().getCredentials(), this.jaxRsClient);
        ImmutableList.Builder<CameraDevice> builder = ImmutableList.builder();
        // Device information is read first and returned unchanged at the end.
        DeviceInformation info = doFullRefresh();
        VideoInputChannels sources = this.client.getVideoInputChannels();
        // Zero inputs pass and yield an empty camera list; two or more abort initialization.
        if (sources.getChannels().size() > 1) {
            throw new DeviceNotSupportedException("The driver only support single channel devices.");
        }
        // Streams and PTZ channels are fetched once and shared by every camera, and each camera
        // filters them by its own input id.
        StreamingChannels streams = this.client.getStreamingChannels();
        PTZChannels ptzChannels = this.client.getPTZChannels();
        for (VideoInputChannel source : sources.getChannels()) {
            HikvisionCameraDevice cam = new HikvisionCameraDevice(this.client, getContext(), streams, ptzChannels, source.getId());
            builder.add(cam);
        }
        this.cameras = builder.build();


        // Any exception from endpoint lookup, the time offset, the management client or
        // capabilities lands in the catch below.
        try {
            URI endpoint = OnvifHandshakeHelper.getEndpointOrDefault(getContext().getHost());
            // The ONVIF service reuses the device client's underlying client and starts with fresh
            // AtomicInteger and AtomicBoolean instances.
            onvifDeviceService = Optional.of(new OnvifService(this.client.getClient(), endpoint, getContext().getCredentials(), new AtomicInteger(), new AtomicBoolean()));
            // The offset is computed and stored on the service before the management client and
            // capabilities are built on top of it.
            int timeOffset = OnvifHandshakeHelper.calculateDeviceTimeOffset(onvifDeviceService.get());
            onvifDeviceService.get().getDeviceTimeOffset().set(timeOffset);

            // Uses the configured request timeout in milliseconds, which is 3000 when the config
            // comes from its builder without a value.
            onvifDeviceClient = Optional.of(new OnvifDeviceManagementClient(onvifDeviceService.get(), hikvisionDriverConfig.getConfigRequestTimeOutMs()));
            OnvifCapabilities onvifCaps = new OnvifCapabilities(onvifDeviceService.get());
            onvifDeviceClient.get().init(onvifCaps);
            // Assigned only after init succeeds, so a failure in init leaves this unset until the
            // catch clears it.
            onvifCapabilities = Optional.of(onvifCaps);
        } catch (Exception e) {
            // ONVIF is optional; continue without it
            onvifDeviceService = Optional.empty();
            // All three fields are cleared together, so no partly built ONVIF state remains,
            // whichever step threw.
            onvifDeviceClient = Optional.empty();
            onvifCapabilities = Optional.empty();
        }

        // Must follow the ONVIF block because it reads onvifCapabilities, which is assigned on
        // both paths above.
        initEdgeStorage();

        return info;
    }

    /**
     * Offers Profile G edge storage only when ONVIF capabilities exist and report recording;
     * otherwise edgeStorage stays empty.
     */
    private void initEdgeStorage() {
        try {
            if (onvifCapabilities.isPresent()) {
                OnvifCapabilities capabilities = onvifCapabilities.get();
                if (capabilities.supportsRecording()) {
                    // Uses the builder's default Profile G settings.
                    OnvifProfileGConfig config = OnvifProfileGConfig.builder().build();
                    edgeStorage = Optional.of(
                            new OnvifProfileG(
                                    capabilities,
                                    config));
                }
            }
        } catch (Exception ex) {
            // Failures are logged only at debug level and leave edgeStorage empty, so
            // initialization still continues.
            LOG.debug("Probably doesn't support edge storage!", ex);
        }
    }

    @Override
    protected DeviceInformation doFullRefresh() {
        // Queries the device on each call; the serial number fills both the id and the serial
        // number.
        DeviceInfo info = client.getDeviceInfo();
        return DeviceInformation.builder()
                .withId(info.getSerialNumber())
                .withMacAddress(info.getMacAddress())
                .withFirmwareVersion(info.getFirmwareVersion())
                .withModelNumber(info.getModel())
                .withSerialNumber(info.getSerialNumber())
                .withVendor(FRIENDLY_NAME)
                .build();
    }

    @Override
    public ImmutableList<AlarmInput> getAlarmInputs() {
        return ImmutableList.of();
    }

    @Override
    public ImmutableList<RelayOutput> getRelayOutputs() {
        return ImmutableList.of();
    }

    @Override
    public void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException {
        throw new UnsupportedOperationException();
    }
}
