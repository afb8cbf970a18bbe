package com.meldavik.vms.pelcotools.discovery;

import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.SiteRequestManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.AccessPointDbObject;
import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DriverControlbox;
import com.meldavik.vms.pelcotools.grpc.AccessPoint;
import com.meldavik.vms.pelcotools.grpc.AlarmInput;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.RelayOutput;
import com.meldavik.vms.pelcotools.grpc.TriggerRelayOutputRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateAccessPointRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateAlarmInputRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateRelayOutputRequest;
import com.meldavik.vms.pelcotools.utils.AccessPointSerenityMapper;
import com.meldavik.vms.pelcotools.utils.AlarmInputSerenityMapper;
import com.meldavik.vms.pelcotools.utils.DeviceUtil;
import com.meldavik.vms.pelcotools.vxSite.SerenityClientRequestProcessor;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the toolbox's update requests for a device and for its relay outputs, alarm inputs and
 * access points. Local devices are changed through their driver (or the recorder manager for
 * recorders) and the toolbox store; a device that belongs to a VX site also has the change
 * patched onto the site's copy, since the site's events would otherwise overwrite the local one.
 * Every call answers with an {@link UpdateResult} instead of throwing.
 */
public class UpdateDeviceHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateDeviceHandler.class);

    /**
     * Recorders are reached over HTTPS; a recorder stored without a port uses the HTTPS default.
     */
    private static final int DEFAULT_RECORDER_PORT = 443;

    /**
     * A type value the settings handlers leave at -1 reads back as UNRECOGNIZED: no type change.
     */
    private static final int TYPE_NOT_SET = -1;

    /**
     * Outcome of one update: whether it was applied, whether the credentials given (if any) were
     * accepted, and a message for the caller when it was not applied.
     */
    public static class UpdateResult {
        private final boolean updated;
        private final boolean authenticated;
        private final String message;

        UpdateResult(boolean updated, boolean authenticated, String message) {
            this.updated = updated;
            this.authenticated = authenticated;
            this.message = message;
        }

        static UpdateResult success() {
            return new UpdateResult(true, true, "");
        }

        static UpdateResult failure(String message) {
            return new UpdateResult(false, true, message);
        }

        static UpdateResult unauthenticated(String message) {
            return new UpdateResult(false, false, message);
        }

        public boolean isUpdated() {
            return updated;
        }

        public boolean isAuthenticated() {
            return authenticated;
        }

        public String getMessage() {
            return message;
        }
    }

    private final DriverManager deviceManager;
    private final DataStore dataStore;
    private final DataStoreManager dataStoreMgr;
    private final SiteRequestManager siteRequestManager;
    private final ToolboxRecorderManager recorderManager;

    public UpdateDeviceHandler(DriverManager deviceManager,
                               DataStore dataStore,
                               DataStoreManager dataStoreMgr,
                               SiteRequestManager siteRequestManager,
                               ToolboxRecorderManager recorderManager) {
        this.deviceManager = deviceManager;
        this.dataStore = dataStore;
        this.dataStoreMgr = dataStoreMgr;
        this.siteRequestManager = siteRequestManager;
        this.recorderManager = recorderManager;
    }

    /**
     * Changes name, address, driver and credentials of a device. New credentials (and a driver
     * switch or new address) are tried on the device before anything is stored: a recorder through
     * the recorder manager (newPassword resets an expired recorder password), any other device by
     * its driver. Only what the device accepted is stored.
     */
    public UpdateResult updateDevice(UpdateDeviceRequest request) {
        Optional<DeviceDbObject> stored = dataStoreMgr.getDevice(request.getId());
        if (!stored.isPresent()) {
            return UpdateResult.failure("Device not found");
        }
        DeviceDbObject device = stored.get();
        DeviceDbObject.Builder builder = DeviceDbObject.builder(device);

        if (request.hasName()) {
            builder.name(request.getName().getValue());
        }
        try {
            if (request.hasIp()) {
                builder.ip(InetAddress.getByName(request.getIp().getValue()));
            }
        } catch (UnknownHostException e) {
            return UpdateResult.failure("Invalid IP address " + request.getIp().getValue());
        }
        if (request.hasHostname()) {
            builder.hostname(request.getHostname().getValue().isEmpty()
                    ? null : new Hostname(request.getHostname().getValue()));
        }
        if (request.hasPort()) {
            builder.port(request.getPort().getValue());
        }
        if (request.hasDriverType()) {
            try {
                builder.driverId(UUID.fromString(request.getDriverType().getValue()));
            } catch (IllegalArgumentException e) {
                return UpdateResult.failure("Invalid driver type " + request.getDriverType().getValue());
            }
        }
        String username = request.hasUsername() ? request.getUsername().getValue() : device.getUsername().orElse(null);
        String password = request.hasPassword() ? request.getPassword().getValue()
                : device.getPassword().map(CryptoService.INSTANCE::getDecryptedPassword).orElse(null);
        if (request.hasUsername()) {
            builder.username(username);
        }
        if (request.hasPassword()) {
            builder.password(password == null ? null : CryptoService.INSTANCE.getEncryptedPassword(password));
        }
        DeviceDbObject updated = builder.build();

        boolean connectionChanged = request.hasUsername() || request.hasPassword() || request.hasNewPassword()
                || request.hasDriverType() || request.hasIp() || request.hasHostname() || request.hasPort();

        if (connectionChanged) {
            UpdateResult tried = device.getType() == Device.Type.RECORDER
                    ? tryRecorder(request, updated, username, password)
                    : tryDriver(request, updated);
            if (!tried.isUpdated()) {
                return tried;
            }
            updated.removeStatus(Device.Status.UNAUTHENTICATED);
            updated.removeStatus(Device.Status.AUTH_EXPIRED);
            updated.setState(DeviceState.ONLINE);
        }

        if (isSiteDevice(device)) {
            Device.Type type = device.getType();
            com.meldavik.vms.serenity.types.Device.Patch patch = com.meldavik.vms.serenity.types.Device.Patch.builder().build();
            if (request.hasName()) {
                patch.setName(request.getName().getValue());
            }
            if (request.hasUsername() || request.hasPassword() || request.hasNewPassword()) {
                patch.setUsername(updated.getUsername().orElse(null));
                patch.setPassword(updated.getPassword().map(CryptoService.INSTANCE::getDecryptedPassword).orElse(null));
            }
            if (!patch.getPatchKeys().isEmpty()) {
                LOG.debug("Patching {} {} on its site", type, device.getId());
                if (!patchOnSite(device, device.getSiteDeviceId().orElse(device.getId()), processor -> processor.getSerenityDevice(
                        device.getSiteDeviceId().orElse(device.getId())), patch)) {
                    if (connectionChanged) {
                        dataStoreMgr.updateDeviceInfoCache(updated);
                        if (device.getType() == Device.Type.RECORDER && recorderManager.isManagedDevice(device.getId())) {
                            recorderManager.updateRecorder(updated);
                        }
                    }
                    return UpdateResult.failure("Failed to update the device on its site");
                }
            }
        }

        dataStoreMgr.updateDeviceInfoCache(updated);
        if (device.getType() == Device.Type.RECORDER && recorderManager.isManagedDevice(device.getId())) {
            recorderManager.updateRecorder(updated);
        }
        return UpdateResult.success();
    }

    private UpdateResult tryRecorder(UpdateDeviceRequest request, DeviceDbObject updated, String username, String password) {
        Host host = DeviceUtil.getHost(updated);
        int port = updated.getPort().orElse(DEFAULT_RECORDER_PORT);
        if (request.hasNewPassword()) {
            String newPassword = request.getNewPassword().getValue();
            if (!recorderManager.resetDevicePassword(host, port, newPassword, username, password)) {
                return UpdateResult.unauthenticated("Failed to reset the recorder password");
            }
            updated.setPassword(CryptoService.INSTANCE.getEncryptedPassword(newPassword));
            return UpdateResult.success();
        }
        if (!recorderManager.validateCredentials(host, port, username, password)) {
            return UpdateResult.unauthenticated("Recorder did not accept the credentials");
        }
        return UpdateResult.success();
    }

    private UpdateResult tryDriver(UpdateDeviceRequest request, DeviceDbObject updated) {
        try {
            DeviceDriver driver = deviceManager.testConfigurationThenUpdateDevice(updated.getId(),
                    DriverControlbox.buildInitializationData(updated));
            if ((request.hasUsername() || request.hasPassword()) && !driver.isAuthenticated()) {
                return UpdateResult.unauthenticated("Device did not accept the credentials");
            }
            if (request.hasDriverType()) {
                updated.setDriverId(driver.getDriverId());
            }
            return UpdateResult.success();
        } catch (RuntimeException e) {
            LOG.warn("Device {} refused the new configuration", updated.getId(), e);
            if (request.hasUsername() || request.hasPassword()) {
                return UpdateResult.unauthenticated("Device refused the new configuration");
            }
            return UpdateResult.failure("Device refused the new configuration");
        }
    }

    /**
     * Pushes the credentials the toolbox holds for a device onto the site's copy of the device.
     */
    public void applyDeviceCredentialsToSite(String id) {
        Optional<DeviceDbObject> stored = dataStoreMgr.getDevice(id);
        if (!stored.isPresent() || !stored.get().getSiteId().isPresent()) {
            LOG.warn("Device {} is not found or not part of a site, no credentials applied", id);
            return;
        }
        DeviceDbObject device = stored.get();
        String siteDeviceId = device.getSiteDeviceId().orElse(device.getId());
        com.meldavik.vms.serenity.types.Device.Patch patch = com.meldavik.vms.serenity.types.Device.Patch.builder().build();
        device.getUsername().ifPresent(patch::setUsername);
        device.getPassword().map(CryptoService.INSTANCE::getDecryptedPassword).ifPresent(patch::setPassword);
        if (!patch.getPatchKeys().isEmpty()
                && !patchOnSite(device, siteDeviceId, processor -> processor.getSerenityDevice(siteDeviceId), patch)) {
            LOG.warn("Failed to apply credentials of device {} to its site", id);
        }
    }

    /**
     * Sets a relay output of a device through the device's driver and stores the new state.
     */
    public UpdateResult triggerRelay(TriggerRelayOutputRequest request) {
        Optional<RelayOutputDbObject> relay = dataStoreMgr.getRelayOutput(request.getId());
        if (!relay.isPresent()) {
            return UpdateResult.failure("Relay output not found");
        }
        IOState state;
        switch (request.getState()) {
            case ACTIVE:
                state = IOState.ACTIVE;
                break;
            case INACTIVE:
                state = IOState.INACTIVE;
                break;
            default:
                return UpdateResult.failure("Invalid relay state " + request.getState());
        }
        Optional<DeviceDriver> driver = deviceManager.getDriverFromDeviceId(relay.get().getDevice().getId());
        if (!driver.isPresent()) {
            return UpdateResult.failure("Driver not available for the relay's device");
        }
        try {
            driver.get().setRelayOutputState(request.getId(), state);
        } catch (NoSuchRelayException e) {
            return UpdateResult.failure("Relay output not found on the device");
        } catch (RuntimeException e) {
            LOG.warn("Failed to trigger relay {}", request.getId(), e);
            return UpdateResult.failure("Failed to trigger the relay: " + e.getMessage());
        }
        dataStoreMgr.updateRelayOutputState(request.getId(), request.getState());
        return UpdateResult.success();
    }

    public UpdateResult updateRelayOutput(UpdateRelayOutputRequest request) {
        Optional<RelayOutputDbObject> stored = dataStoreMgr.getRelayOutput(request.getId());
        if (!stored.isPresent()) {
            return UpdateResult.failure("Relay output not found");
        }
        RelayOutputDbObject.Builder builder = RelayOutputDbObject.builder(stored.get());
        com.meldavik.vms.serenity.types.RelayOutput.Patch patch = new com.meldavik.vms.serenity.types.RelayOutput.Patch.Builder().build();
        if (request.hasName()) {
            builder.name(request.getName().getValue());
            patch.setName(request.getName().getValue());
        }
        if (request.hasDescription()) {
            builder.description(request.getDescription().getValue());
            patch.setDescription(request.getDescription().getValue());
        }
        if (request.hasEnabled()) {
            builder.enabled(request.getEnabled().getValue());
        }
        DeviceDbObject device = stored.get().getDevice();
        if (isSiteDevice(device) && !patch.getPatchKeys().isEmpty()
                && !patchOnSite(device, request.getId(), processor -> processor.getSerenityRelayOutput(request.getId()), patch)) {
            return UpdateResult.failure("Failed to update the relay output on its site");
        }
        dataStoreMgr.updateRelayOutput(request.getId(), builder.build());
        return UpdateResult.success();
    }

    public UpdateResult updateAlarmInput(UpdateAlarmInputRequest request) {
        Optional<AlarmInputDbObject> stored = dataStoreMgr.getAlarmInput(request.getId());
        if (!stored.isPresent()) {
            return UpdateResult.failure("Alarm input not found");
        }
        AlarmInputDbObject.Builder builder = AlarmInputDbObject.builder(stored.get());
        com.meldavik.vms.serenity.types.AlarmInput.Patch patch = new com.meldavik.vms.serenity.types.AlarmInput.Patch.Builder().build();
        if (request.hasName()) {
            builder.name(request.getName().getValue());
            patch.setName(request.getName().getValue());
        }
        if (request.hasDescription()) {
            builder.description(request.getDescription().getValue());
            patch.setDescription(request.getDescription().getValue());
        }
        if (request.getTypeValue() != TYPE_NOT_SET && request.getType() != AlarmInput.Type.UNRECOGNIZED) {
            builder.type(request.getType());
            patch.setType(AlarmInputSerenityMapper.getSerenityAlarmInputType(request.getType()));
        }
        DeviceDbObject device = stored.get().getDevice();
        if (isSiteDevice(device) && !patch.getPatchKeys().isEmpty()
                && !patchOnSite(device, request.getId(), processor -> processor.getSerenityAlarmInput(request.getId()), patch)) {
            return UpdateResult.failure("Failed to update the alarm input on its site");
        }
        dataStoreMgr.updateAlarmInput(request.getId(), builder.build());
        return UpdateResult.success();
    }

    public UpdateResult updateAccessPoint(UpdateAccessPointRequest request) {
        Optional<AccessPointDbObject> stored = dataStoreMgr.getAccessPoint(request.getId());
        if (!stored.isPresent()) {
            return UpdateResult.failure("Access point not found");
        }
        AccessPointDbObject.Builder builder = AccessPointDbObject.builder(stored.get());
        com.meldavik.vms.serenity.types.AccessPoint.Patch patch = new com.meldavik.vms.serenity.types.AccessPoint.Patch.Builder().build();
        if (request.hasName()) {
            builder.name(request.getName().getValue());
            patch.setName(request.getName().getValue());
        }
        if (request.getTypeValue() != TYPE_NOT_SET && request.getType() != AccessPoint.Type.UNRECOGNIZED) {
            builder.type(request.getType());
            patch.setType(AccessPointSerenityMapper.getSerenityAccessPointType(request.getType()));
        }
        DeviceDbObject device = stored.get().getDevice();
        if (isSiteDevice(device) && !patch.getPatchKeys().isEmpty()
                && !patchOnSite(device, request.getId(), processor -> processor.getSerenityAccessPoint(request.getId()), patch)) {
            return UpdateResult.failure("Failed to update the access point on its site");
        }
        dataStoreMgr.updateAccessPoint(request.getId(), builder.build());
        return UpdateResult.success();
    }

    private boolean isSiteDevice(DeviceDbObject device) {
        return device != null && device.getSiteId().isPresent();
    }

    /**
     * Looks the resource up on the device's site and patches its EDIT link. Only HTTP 204 (No
     * Content) counts as success, as for data sources.
     */
    private boolean patchOnSite(DeviceDbObject device, String resourceId,
                                Function<SerenityClientRequestProcessor, Optional<? extends SerenityResource>> lookup,
                                SerenityPatch patch) {
        Optional<SerenityClient> client = siteRequestManager.getClientForSite(device.getSiteId().get());
        if (!client.isPresent()) {
            LOG.warn("No connection to the site of device {}", device.getId());
            return false;
        }
        try {
            SerenityClientRequestProcessor processor = new SerenityClientRequestProcessor(client.get());
            Optional<URI> editLink = lookup.apply(processor)
                    .flatMap(resource -> resource.getLinkUri(SerenityRelationEnum.EDIT));
            if (!editLink.isPresent()) {
                LOG.warn("Site has no editable resource {}", resourceId);
                return false;
            }
            try (SerenityResponse response = client.get().requestUri(editLink.get()).patch(patch)) {
                return response != null && response.getResponseCode() == 204;
            }
        } catch (RuntimeException e) {
            LOG.warn("Failed to patch {} on its site", resourceId, e);
            return false;
        }
    }
}
