package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.config.AssignmentsHandler;
import com.meldavik.vms.serenity.handler.config.ConfigHandler;
import com.meldavik.vms.serenity.handler.config.DataStoragesHandler;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.devices.AlarmInputsHandler;
import com.meldavik.vms.serenity.handler.devices.DeviceRefreshHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.devices.DiagnosticHandler;
import com.meldavik.vms.serenity.handler.devices.LocalDeviceHandler;
import com.meldavik.vms.serenity.handler.devices.LogsHandler;
import com.meldavik.vms.serenity.handler.devices.RelayOutputsHandler;
import com.meldavik.vms.serenity.handler.ui.TagsHandler;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureDeviceInfo;

import java.net.URI;
import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates a stored device into the API Device resource: its fields, the links the caller may
 * follow and, on request, its embedded data sources. The device of this server itself also links
 * to its configuration, diagnostics, logs and alarm silencing, and reports the hardware it runs
 * on. Credentials are never returned.
 */
@Component
public class DeviceTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceTranslator.class);

    /**
     * Device types that take a licence (through commissioning) before they can be used.
     */
    private static final EnumSet<DeviceTypeEnum> LICENSED_TYPES = EnumSet.of(DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER);

    private final Authorization auth;
    private final DataSourceTranslator dataSourceTranslator;
    private final ProductInformation productInfo;
    private final DeviceRefreshHandler deviceRefreshHandler;
    private final Optional<Licensing> licensing;
    private final HardwareSupport hardwareSupport;

    @Inject
    public DeviceTranslator(Authorization auth,
            DataSourceTranslator dataSourceTranslator,
            ProductInformation productInfo,
            DeviceRefreshHandler deviceRefreshHandler,
            Optional<Licensing> licensing,
            HardwareSupport hardwareSupport) {
        super(ResourceTypeEnum.DEVICE);
        this.auth = auth;
        this.dataSourceTranslator = dataSourceTranslator;
        this.productInfo = productInfo;
        this.deviceRefreshHandler = deviceRefreshHandler;
        this.licensing = licensing;
        this.hardwareSupport = hardwareSupport;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * Empty when the device is deleted or the caller may not read it.
     */
    public Optional<Device> translate(DeviceInfo device) {
        return translateInternal(device, false);
    }

    /**
     * Same checks as translate, but embeds nothing, so an embedded device does not embed its data
     * sources again.
     */
    public Optional<Device> translateForEmbed(DeviceInfo device) {
        return translateInternal(device, true);
    }

    private Optional<Device> translateInternal(DeviceInfo device, boolean embedding) {
        if (device.isDeleted() || rejectItem(device, device.getId(), Optional.empty())) {
            return Optional.empty();
        }
        return Optional.of(translateNoAuth(device, embedding));
    }

    /**
     * Skips the authorization and deleted checks; callers have already restricted the devices to
     * those the caller may see. Links are still filtered by the caller's permissions.
     */
    public Device translateNoAuth(DeviceInfo device, boolean embedding) {
        String deviceId = device.getId();
        boolean isLocalDevice = deviceId.equals(productInfo.getDeviceId());
        boolean isAggregated = device.isAggregated();

        LinkBuilder links = new LinkBuilder(device, deviceId, Optional.empty());
        URI self = DevicesHandler.createUriForSingleDevice(deviceId);
        links.addOwnLink(SerenityRelationEnum.SELF, self);
        // Devices of another site are changed on that site.
        if (!isAggregated) {
            links.addOwnLink(SerenityRelationEnum.EDIT, self)
                 .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, self);
            deviceRefreshHandler.createUriForRefresh(device)
                 .ifPresent(uri -> links.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_REFRESH, uri));
        }
        links.addCollectionLink(ResourceTypeEnum.DATA_SOURCES, SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES,
                    DataSourcesHandler.createUriForDataSourcesByDevice(deviceId))
             .addCollectionLink(ResourceTypeEnum.TAG, SerenityRelationEnum.MELDAVIK_REL_TAGS,
                    TagsHandler.createUriForTagsOfAResource(deviceId));
        if (!device.getAlarmInputs().isEmpty()) {
            links.addCollectionLink(ResourceTypeEnum.ALARM_INPUTS, SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS,
                    AlarmInputsHandler.createUriForAlarmInputsByDevice(deviceId));
        }
        if (!device.getRelayOutputs().isEmpty()) {
            links.addCollectionLink(ResourceTypeEnum.RELAY_OUTPUTS, SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS,
                    RelayOutputsHandler.createUriForRelayOutputsByDevice(deviceId));
        }
        if (!device.getDeviceAssignments().isEmpty()) {
            links.addCollectionLink(ResourceTypeEnum.DEVICE_ASSIGNMENTS, SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS,
                    AssignmentsHandler.createUriForAssignmentsOfDevice(deviceId));
        }
        device.getDataStorage().map(DataStorageInfo::getId).ifPresent(storageId ->
                links.addOtherLink(ResourceTypeEnum.DATA_STORAGE, SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE,
                        DataStoragesHandler.createUriForSingleDataStorage(storageId)));
        if (isLocalDevice) {
            links.addOtherLink(ResourceTypeEnum.CONFIG, SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION,
                        ConfigHandler.createUriForConfig(deviceId))
                 .addOtherLink(ResourceTypeEnum.DIAGNOSTIC, SerenityRelationEnum.MELDAVIK_REL_DIAGNOSTIC,
                        DiagnosticHandler.createUriForDiagnostic(deviceId))
                 .addOtherLink(ResourceTypeEnum.LOGS, SerenityRelationEnum.MELDAVIK_REL_LOGS,
                        LogsHandler.createUriForLogs(deviceId));
            if (hardwareSupport.isMeldavikHardware()) {
                links.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_SILENCE, LocalDeviceHandler.createUriForSilence());
            }
        }

        Device.Builder builder = Device.builder()
                .id(deviceId)
                .systemId(SystemIdProvider.getSystemId(device))
                .lastModified(device.getLastModified())
                .commissioned(device.isCommissioned())
                .licenseRequired(licensing.isPresent() && LICENSED_TYPES.contains(device.getType()) && !device.isCommissioned())
                .ddid(device.getDriverDeviceId().orElse(null))
                .ip(device.getIp())
                .hostname(device.getHostname().orElse(null))
                .port(device.getPort().orElse(null))
                .name(device.getName().orElse(null))
                .model(device.getModel())
                .vendor(device.getVendor())
                .version(isLocalDevice ? productInfo.getVersion() : device.getVersion())
                .serial(device.getSerial().orElse(null))
                .state(device.getState())
                .status(ImmutableList.copyOf(device.getStatus()))
                .type(device.getType())
                .username(device.getUsername().orElse(null))
                .meldavikHardware(isLocalDevice ? hardwareSupport.isMeldavikHardware() : device.isMeldavikHardware())
                .driverType(device.getDriver().map(UUID::toString).orElse(null))
                .driverData(device.getDriverData().orElse(null))
                .endpoints(ImmutableList.copyOf(device.getEndpoints()))
                .licensedFeatures(device.getLicenseFeatureDevices().stream()
                        .map(LicenseFeatureDeviceInfo::getFeature)
                        .map(feature -> feature.getName())
                        .collect(ImmutableList.toImmutableList()))
                .addLinks(links.build());

        if (!embedding && EmbedUtil.isSimpleEmbedRequested(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)) {
            LOG.debug("Pre-embedding data sources of {}", deviceId);
            DataSources.Builder dataSources = DataSources.builder();
            device.getDataSources().forEach(ds -> dataSourceTranslator.translateForEmbed(ds).ifPresent(dataSources::addDataSources));
            builder.addEmbedded(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES, dataSources.build());
        }
        return builder.build();
    }

    /**
     * Applies the fields a patch sets to a stored device. A password is stored encrypted, with its
     * hash as the key; an address given again unchanged is left as it is, so it does not count as
     * a modified field. The device of this server keeps the version the product reports.
     */
    public static void patchDevice(Device.Patch patch, DeviceInfo existing, ProductInformation productInfo) {
        if (patch.getIp().isPresent() && !patch.getIp().get().equals(existing.getIp())) {
            existing.setIp(patch.getIp().get());
        }
        if (patch.isHostnameSet()) {
            existing.setHostname(patch.getHostname().orElseNull());
        }
        if (patch.isPortSet()) {
            existing.setPort(patch.getPort().orElseNull());
        }
        if (patch.isNameSet()) {
            existing.setName(patch.getName().orElseNull());
        }
        if (patch.getVersion().isPresent() && !existing.getId().equals(productInfo.getDeviceId())) {
            existing.setVersion(patch.getVersion().get());
        }
        if (patch.isUsernameSet()) {
            existing.setUsername(patch.getUsername().orElseNull());
        }
        if (patch.isPasswordSet()) {
            String password = patch.getPassword().orElseNull();
            existing.setPassword(password == null ? null : CryptoUtil.encryptString(password))
                    .setPasswordKey(password == null ? null : HashUtil.getPBKDF2Hash(password));
        }
        if (patch.isDriverTypeSet()) {
            existing.setDriver(patch.getDriverType().isPresent() ? UUID.fromString(patch.getDriverType().get()) : null);
        }
        if (patch.isEndpointsSet()) {
            existing.clearEndpoints();
            patch.getEndpoints().ifPresent(existing::addEndpoints);
        }
        existing.setLastModified(DateTime.now());
    }
}
