/*
 * Runs standard ONVIF initialization and then, for category 2 and Optera cameras only, reads the
 * vendor DDF to replace the device name, device id and per-camera ids. Cameras, audio inputs and
 * metadata associations filled in by the ONVIF base class are rewritten in place, pairing each
 * ONVIF camera with the DDF camera at the same index. That same path stores the DDF URI and builds
 * an auth helper. doFullRefresh and isMeldavikApiOpenAuth consult the helper only once it exists,
 * so before initialization or for other categories they behave as plain ONVIF.
 */
package com.meldavik.camera.driver.meldavik.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DeviceAssociation;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifAudioInputDevice;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.camera.driver.onvif.OnvifDeviceDriver;
import com.meldavik.camera.driver.onvif.OnvifDriverConfiguration;
import com.meldavik.camera.driver.onvif.OnvifPTZController;
import com.meldavik.camera.driver.meldavik.MeldavikAuthHelper;
import com.meldavik.camera.driver.meldavik.MeldavikCameraCategoryEnum;
import com.meldavik.camera.driver.meldavik.MeldavikDeviceDriver;
import com.meldavik.camera.driver.meldavik.MeldavikDriverFactory;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.schemas.service.softwareupdate._1.SoftwareUpdate;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.DdfService;
import com.meldavik.vms.util.network.UriUtil;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.onvif.ver10.schema.PTZConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ONVIF driver for Meldavik cameras. For category 2 and Optera devices it takes camera ids, the
 * device name and the device id from the Meldavik DDF, not from ONVIF.
 */
public class MeldavikOnvifDeviceDriver extends OnvifDeviceDriver implements DeviceDriver {

    private static final Logger LOG = LoggerFactory.getLogger(MeldavikOnvifDeviceDriver.class);

    /**
     * Fixed at construction; decides whether initialize takes the DDF path.
     */
    private MeldavikCameraCategoryEnum category;
    /**
     * Stays null unless the DDF path ran, in which case getDdfURI returns empty.
     */
    private URI ddfUri;
    /**
     * Null until the DDF path finishes initialize; null means no open-auth checks and
     * isMeldavikApiOpenAuth reports false.
     */
    private MeldavikAuthHelper authHelper;

    public MeldavikOnvifDeviceDriver(OnvifDriverConfiguration config, OnvifService deviceService, DriverContext ctx,
            MeldavikCameraCategoryEnum category) {
        super(config, deviceService, ctx);
        this.category = category;
    }

    @Override
    public UUID getDriverId() {
        return MeldavikDeviceDriver.ID;
    }

    @Override
    public int getDriverVersion() {
        return 2;
    }

    @Override
    protected DeviceInformation doFullRefresh() {
        // Without a helper the refresh goes straight to the ONVIF implementation.
        if (authHelper != null) {
            // A failed open-auth update is logged and swallowed so the ONVIF refresh still runs.
            try {
                authHelper.updateMeldavikApiOpenAuth();
            } catch (Exception e) {
                LOG.warn("Failed to determine if MeldavikApiOpenAuth");
            }
        }
        return super.doFullRefresh();
    }

    @Override
    protected DeviceInformation initialize() throws Exception {
        // Must run first: it populates cameras, audioInputs and metadataDevices, which the DDF
        // path below rewrites.
        DeviceInformation deviceInformation = super.initialize();

        // Only use Meldavik DDF workaround for cat 2 and Optera
        if (category == MeldavikCameraCategoryEnum.ONVIF_CAT2 || category == MeldavikCameraCategoryEnum.OPTERA) {
            // obtain DDF and use "real unique device names"
            Pair<DdfRootDevice, URI> ddfAndUri = MeldavikDriverFactory.getDdf(getHost(),
                getContext().getPort().orElse(80), 5, deviceService.getJaxRsClient());
            // Kept for getDdfURI and later used for the helper's scheme and port.
            ddfUri = ddfAndUri.getRight();

            DdfRootDevice ddf = ddfAndUri.getLeft();
            // The name is replaced only when the DDF has a root device.
            if (ddf != null && ddf.getDevice() != null) {
                deviceInformation.setDeviceName(ddf.getDevice().getFriendlyName());
            }

            // Only DDF devices of the camera type take part in the index pairing below.
            ImmutableList<DdfDevice> cameraDevices = MeldavikDeviceDriver.getDdfDevices(
                ddf,
                "urn:schemas-meldavik-com:device:Camera:1"
            );

            // DDF camera i is paired with ONVIF camera i; extra DDF cameras are ignored, while
            // fewer throws IllegalStateException and fails initialize.
            Preconditions.checkState(cameraDevices.size() >= cameras.size(), "ONVIF and Meldavik API do not match");

            // NOTE: only handle 1 audio input per camera
            for (int i = 0; i < cameras.size(); i++) {
                OnvifCameraDevice onvifCameraDevice = cameras.get(i);
                DdfDevice cameraDevice = cameraDevices.get(i);

                // When several services share a type, the last one in the list wins.
                String videoOuputServiceId = null;
                String audioOuputServiceId = null;
                for (DdfService ddfService : cameraDevice.getServiceList()) {
                    String serviceType = ddfService.getServiceType();
                    switch (serviceType) {
                        case "urn:schemas-meldavik-com:service:VideoOutput:1":
                            videoOuputServiceId = ddfService.getServiceId();
                            break;
                        case "urn:schemas-meldavik-com:service:AudioOutput:1":
                            audioOuputServiceId = ddfService.getServiceId();
                            break;
                        default:
                    }
                }

                // Must run before setId below, because the match compares against the camera's old
                // ONVIF id.
                metadataDevices.forEach(md -> md.getAssociatedDevice().ifPresent(ad -> {
                    if (ad.getAssociatedId().equals(onvifCameraDevice.getId())) {
                        md.setAssociatedDevice(Optional.of(new DeviceAssociation(
                            cameraDevice.getUdn(), DeviceAssociation.Type.VIDEO)));
                    }
                }));

                onvifCameraDevice.setId(cameraDevice.getUdn());
                // For UDN "uuid:abc" and video service "vo1" the legacy id is "uuid:abc/vo1".
                onvifCameraDevice.setMeldavikLegacyId(String.format("%s/%s", cameraDevice.getUdn(), videoOuputServiceId));
                // give the matching audio input the camera's id as well
                if (audioOuputServiceId != null && audioInputs.size() > i) {
                    audioInputs.get(i).setId(cameraDevice.getUdn())
                        .setMeldavikLegacyId(String.format("%s/%s", cameraDevice.getUdn(), audioOuputServiceId));
                }
            }

            // The device id becomes the DDF-derived id, computed from the root device and the
            // ONVIF model number.
            deviceInformation = deviceInformation.copyBuilder()
                .withId(MeldavikDeviceDriver.getDeviceIdFromDdf(ddf.getDevice(), deviceInformation.getModelNumber()))
                .build();

            // create the authHelper and update for later
            this.authHelper = new MeldavikAuthHelper(
                getHost(),
                new MeldavikCapabilities(
                    ddfUri.getScheme().equals("https"),
                    getHost(),
                    UriUtil.getPortOrDefault(ddfUri),
                    deviceService.getJaxRsClient(),
                    getCredentials()
                ),
                MeldavikDeviceDriver.findControlUrlForService(
                    ddf.getDevice(),
                    SoftwareUpdate.SERVICE.getNamespaceURI()
                ),
                Optional.empty(),
                getDiagnosticContext()
            );
            // Called once here so isMeldavikApiOpenAuth is current right after initialization. Unlike
            // in doFullRefresh, a failure here propagates and fails initialize.
            authHelper.updateMeldavikApiOpenAuth();
        }

        // For other categories this is the ONVIF result unchanged.
        return deviceInformation;
    }

    @Override
    protected OnvifPTZController createPtzClient(OnvifCapabilities capabilities, String profileToken,
                                                 PTZConfiguration ptzConfiguration) {
        // PTZ control for every profile goes through the vendor PTZ client instead of the base
        // ONVIF one.
        return new MeldavikOnvifPtzClient(capabilities, profileToken, ptzConfiguration);
    }

    public Optional<URI> getDdfURI() {
        return Optional.ofNullable(ddfUri);
    }

    public boolean isMeldavikApiOpenAuth() {
        // False before the helper exists, so callers need not check the category.
        return authHelper != null && authHelper.isMeldavikApiOpenAuth();
    }
}
