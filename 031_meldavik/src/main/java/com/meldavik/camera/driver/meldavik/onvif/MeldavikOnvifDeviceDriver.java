/*
 * Adapts the generic ONVIF device driver to Meldavik cameras by merging the device's DDF
 * description into what ONVIF reports, for the ONVIF_CAT2 and OPTERA categories only. In
 * initialize the base ONVIF setup runs first. The DDF is then fetched to replace the friendly
 * name, id, serial number and MAC address, and each ONVIF camera is paired by index with a DDF
 * camera device, from which it takes its UDN and legacy ids. The driver shares the DDF URI and the
 * auth helper between initialize, each full refresh and the public getters, and both stay null
 * until a matching category completes initialization.
 */
package com.meldavik.camera.driver.meldavik.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DeviceAssociation;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifAudioInputDevice;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.camera.driver.onvif.OnvifDataSourcesManager;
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
import com.meldavik.soap.ssdp.DdfDevice;
import com.meldavik.soap.ssdp.DdfRootDevice;
import com.meldavik.soap.ssdp.DdfService;
import com.meldavik.vms.util.network.UriUtil;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.onvif.ver10.schema.PTZConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeldavikOnvifDeviceDriver extends OnvifDeviceDriver implements DeviceDriver {

    private static final Logger LOG = LoggerFactory.getLogger(MeldavikOnvifDeviceDriver.class);

    /**
     * Only ONVIF_CAT2 and OPTERA enable the DDF steps in initialize and checkAudioIsEnabled; any
     * other category leaves the plain ONVIF behaviour.
     */
    private MeldavikCameraCategoryEnum category;
    /**
     * Written by both initialize and checkAudioIsEnabled, so it holds the URI of the most recent
     * DDF fetch.
     */
    private URI ddfUri;
    private MeldavikAuthHelper authHelper;

    public MeldavikOnvifDeviceDriver(OnvifDriverConfiguration config, OnvifService deviceService, DriverContext ctx,
                                  MeldavikCameraCategoryEnum category) {
        super(config, deviceService, ctx);

        this.category = category;
    }

    public UUID getDriverId() {
        return MeldavikDeviceDriver.ID;
    }

    public int getDriverVersion() {
        return 2;
    }

    @Override
    protected DeviceInformation doFullRefresh() {
        // authHelper is only created after a fully initialized Meldavik category setup, so other
        // drivers skip this step. A failure only logs a warning, so the refresh still goes on.
        if (authHelper != null) {
            try {
                authHelper.updateMeldavikApiOpenAuth();
            } catch (Exception e) {
                LOG.warn("Failed to determine if MeldavikApiOpenAuth");
            }
        }
        // Runs before the base refresh, so the audio flags it sets are already in place when
        // super.doFullRefresh() runs.
        checkAudioIsEnabled();
        return super.doFullRefresh();
    }

    /**
     * Re-reads the DDF on every full refresh and enables audio for a camera only when its paired
     * DDF device lists an AudioOutput service.
     */
    private void checkAudioIsEnabled() {
        // The ONVIF cameras are matched to the DDF camera devices by ordering.
        if (category == MeldavikCameraCategoryEnum.ONVIF_CAT2 || category == MeldavikCameraCategoryEnum.OPTERA) {
            // The port falls back to 80 when the context has none.
            Pair<DdfRootDevice, URI> ddfAndUri = MeldavikDriverFactory.getDdf(getHost(), getContext().getPort().orElse(80), 5, deviceService.getJaxRsClient());
            ddfUri = ddfAndUri.getRight();
            DdfRootDevice rootDevice = ddfAndUri.getLeft();
            ImmutableList<DdfDevice> cameraDevices = MeldavikDeviceDriver.getDdfDevices(rootDevice, "urn:schemas-meldavik-com:device:Camera:1");

            // No size check precedes this loop, so get(i) throws IndexOutOfBoundsException if the
            // DDF lists fewer camera devices than there are cameras.
            for (int i = 0; i < cameras.size(); i++) {
                OnvifCameraDevice onvifCameraDevice = (OnvifCameraDevice) cameras.get(i);
                DdfDevice cameraDevice = cameraDevices.get(i);
                OnvifDataSourcesManager dataSourcesManager = onvifCameraDevice.getDataSourcesManager();
                Optional<DdfService> audioService = cameraDevice.getServiceList().stream()
                        .filter(service -> service.getServiceType().equals("urn:schemas-meldavik-com:service:AudioOutput:1"))
                        .findFirst();
                dataSourcesManager.setIsAudioEnabled(audioService.isPresent());
            }
        }
    }

    private boolean isNotFullyInitialized() {
        // initialize() may run before the media client has been set up.
        return mediaClient == null;
    }

    @Override
    protected DeviceInformation initialize() throws Exception {
        // The base ONVIF initialization must finish first, because the cameras list and
        // mediaClient used below come from it.
        DeviceInformation deviceInformation = super.initialize();

        // The ONVIF cameras are matched to the DDF camera devices by ordering.
        if (category == MeldavikCameraCategoryEnum.ONVIF_CAT2 || category == MeldavikCameraCategoryEnum.OPTERA) {
            Pair<DdfRootDevice, URI> ddfAndUri = MeldavikDriverFactory.getDdf(getHost(), getContext().getPort().orElse(80), 5, deviceService.getJaxRsClient());
            ddfUri = ddfAndUri.getRight();
            DdfRootDevice rootDevice = ddfAndUri.getLeft();
            DdfDevice ddfDevice = rootDevice.getDevice();

            deviceInformation = deviceInformation.copyBuilder()
                .withFriendlyName(ddfDevice.getFriendlyName())
                .withId(MeldavikDeviceDriver.getDeviceIdFromDdf(ddfDevice, deviceInformation.getModelNumber()))
                .withDeviceType(DeviceTypeEnum.CAMERA)
                .withSerialNumber((String) ddfDevice.getSerialNumber().orElse("Unknown"))
                .withMacAddress((String) ddfDevice.getMacAddress().orElse("02:00:00:00:00:00"))
                .build();

            // Returning here leaves authHelper null, so doFullRefresh skips the auth update and
            // isMeldavikApiOpenAuth reports false.
            if (isNotFullyInitialized()) {
                return deviceInformation;
            }

            ImmutableList<DdfDevice> cameraDevices = MeldavikDeviceDriver.getDdfDevices(rootDevice, "urn:schemas-meldavik-com:device:Camera:1");
            // Extra DDF camera devices are ignored, but fewer than the ONVIF cameras fails with an
            // IllegalStateException.
            Preconditions.checkState(cameraDevices.size() >= cameras.size(), "ONVIF and Meldavik API do not match");
            mediaClient.updateDeviceInfo(deviceInformation);
            for (int i = 0; i < cameras.size(); i++) {
                OnvifCameraDevice onvifCameraDevice = (OnvifCameraDevice) cameras.get(i);
                DdfDevice cameraDevice = cameraDevices.get(i);
                String videoOuputServiceId = null;
                String audioOuputServiceId = null;
                // Only the VideoOutput and AudioOutput service types are recorded; if a type
                // occurs twice, the later service id wins.
                for (DdfService ddfService : cameraDevice.getServiceList()) {
                    String serviceType = ddfService.getServiceType();
                    switch (serviceType) {
                        case "urn:schemas-meldavik-com:service:VideoOutput:1":
                            videoOuputServiceId = ddfService.getServiceId();
                            break;
                        case "urn:schemas-meldavik-com:service:AudioOutput:1":
                            audioOuputServiceId = ddfService.getServiceId();
                            break;
                    }
                }
                OnvifDataSourcesManager dataSourcesManager = onvifCameraDevice.getDataSourcesManager();
                dataSourcesManager.setIsMeldavikOnvif(true);
                // With UDN U and video service id V the legacy id is "U/V"; without a VideoOutput
                // service, String.format yields "U/null".
                onvifCameraDevice.setMeldavikLegacyId(String.format("%s/%s", cameraDevice.getUdn(), videoOuputServiceId));
                // A camera without an AudioOutput service gets audio disabled and its data sources
                // refreshed right away, so it does not wait for the next full refresh.
                if (audioOuputServiceId == null) {
                    dataSourcesManager.setIsAudioEnabled(false);
                    dataSourcesManager.refresh();
                }
                // Audio input devices are paired with cameras by index as well, and a camera past
                // the end of that list gets no audio device; the audio device takes the same UDN
                // as its camera.
                if (mediaClient.getAudioInputDevices().size() > i) {
                    OnvifAudioInputDevice audioDevice = mediaClient.getAudioInputDevices().get(i).setId(cameraDevice.getUdn());
                    if (audioOuputServiceId != null) {
                        audioDevice.setMeldavikLegacyId(String.format("%s/%s", cameraDevice.getUdn(), audioOuputServiceId));
                    }
                }
                // A metadata device whose association points at this camera's ONVIF id takes the
                // camera's UDN, as its id and its association.
                getMetadataDevices().forEach(md -> {
                    md.getAssociatedDevice().ifPresent(ad -> {
                        if (ad.getAssociatedId().equals(onvifCameraDevice.getId())) {
                            md.setId(cameraDevice.getUdn());
                            md.setAssociatedDevice(Optional.of(new DeviceAssociation(cameraDevice.getUdn(), DeviceAssociation.Type.VIDEO)));
                        }
                    });
                });
                onvifCameraDevice.setId(cameraDevice.getUdn());
            }

            // Called after every camera and metadata device has its UDN id, so the mapping is
            // built from the final ids.
            createDataSourceToRecordingTokenMapping();

            // The MeldavikCapabilities connection uses https only when the DDF was fetched over
            // https, and it takes the port from the DDF URI.
            authHelper = new MeldavikAuthHelper(
                    getHost(),
                    new MeldavikCapabilities(ddfUri.getScheme().equals("https"), getHost(), UriUtil.getPortOrDefault(ddfUri),
                            deviceService.getJaxRsClient(), getCredentials()),
                    MeldavikDeviceDriver.findControlUrlForService(rootDevice.getDevice(), SoftwareUpdate.SERVICE.getNamespaceURI()),
                    Optional.empty(),
                    getDiagnosticContext()
            );
            // An exception here propagates out of initialize, unlike the same call in
            // doFullRefresh, which only logs a warning.
            authHelper.updateMeldavikApiOpenAuth();
        }
        return deviceInformation;
    }

    /**
     * Returns a MeldavikOnvifPtzClient built from the given capabilities, profile token and PTZ
     * configuration.
     */
    public OnvifPTZController createPtzClient(OnvifCapabilities capabilities, String profileToken,
            PTZConfiguration ptzConfiguration) {
        return new MeldavikOnvifPtzClient(capabilities, profileToken, ptzConfiguration);
    }

    /**
     * This stays empty until a Meldavik category has fetched its DDF.
     */
    public Optional<URI> getDdfURI() {
        return Optional.ofNullable(ddfUri);
    }

    public boolean isMeldavikApiOpenAuth() {
        // Reports false until initialize has created the auth helper, and otherwise reports the
        // helper's last determined state.
        return authHelper != null && authHelper.isMeldavikApiOpenAuth();
    }
}
