package com.meldavik.vms.pelcotools.utils;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.AccessPointDbObject;
import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.AccessPoint;
import com.meldavik.vms.serenity.types.AccessPointTypeEnum;
import com.meldavik.vms.serenity.types.AccessPoints;
import com.meldavik.vms.serenity.types.AlarmInput;
import com.meldavik.vms.serenity.types.AlarmInputTypeEnum;
import com.meldavik.vms.serenity.types.AlarmInputs;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSourceCapabilityEnum;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.serenity.types.RelayOutputs;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class SerenityToDbObjectConverter {

    private DataStoreManager dataStoreMgr;

    @Inject
    public SerenityToDbObjectConverter(DataStoreManager dataStore) {
        dataStoreMgr = dataStore;
    }

    /**
     * Converts a Serenity /device response into a {@link DeviceDbObject}
     *
     * @param siteDevice Serenity device object
     * @return new deviceDbObject
     */
    public static DeviceDbObject createNewDevice(Device siteDevice) {

        // Both id and siteDeviceId start from the site id; the device is marked non-local because
        // it originates from the site.
        DeviceDbObject device = DeviceDbObject.builder()
                .id(siteDevice.getId())
                .siteDeviceId(siteDevice.getId())
                .systemId(siteDevice.getSystemId().orElse(null))
                .commissioned(siteDevice.isCommissioned())
                .ip(siteDevice.getIp().map(Ip::toAddress).orElse(null))
                .hostname(siteDevice.getHostname().orElse(null))
                .port(siteDevice.getPort().orElse(null))
                .model(siteDevice.getModel().orElse(null))
                .name(siteDevice.getName().orElse(null))
                .type(DeviceSerenityMapper.getGRPCDeviceType(siteDevice.getType()))
                .state(DeviceSerenityMapper.getGRPCDeviceState(siteDevice.getState()))
                .serial(siteDevice.getSerial().orElse(null))
                .vendor(siteDevice.getVendor().orElse(null))
                .version(siteDevice.getVersion().orElse(null))
                .dateAdded(new Timestamp(siteDevice.getDiscovered().orElse(DateTime.now()).getMillis()))
                .driverId(siteDevice.getDriverType().map(UUID::fromString).orElse(null))
                .driverData(siteDevice.getDriverData().orElse(null))
                .local(false)
                .siteState(DeviceSerenityMapper.getGRPCDeviceState(siteDevice.getState()))
                .addSiteStatus(DeviceSerenityMapper.getGRPCDeviceStatuses(siteDevice.getStatus().orElse(null)))
                .siteAllowsDelete(siteDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).isPresent())
                .ddid(siteDevice.getDdid().orElse(null)).build();

        // The initialization reason is only recorded for devices reporting FAILED_TO_INITIALIZE;
        // otherwise it stays unset.
        if (siteDevice.getStatus().orElse(ImmutableList.of()).contains(DeviceStatusEnum.FAILED_TO_INITIALIZE)) {
            device.setSiteInitializationStatusReason(
                    DeviceSerenityMapper.getInitializationStatusReason(
                            siteDevice.getInitializationStatusReason().orElse(null)));
        }

        // Children are built after the device so each can reference it; a missing embedded
        // collection yields an empty set.
        device.addDataSources(createDataSources(device, siteDevice.getEmbedded(Device.Rel.DATA_SOURCES)))
                .addAlarmInputs(createAlarmInputs(device, siteDevice.getEmbedded(Device.Rel.ALARM_INPUTS)))
                .addRelayOutputs(createRelayOutputs(device, siteDevice.getEmbedded(Device.Rel.RELAY_OUTPUTS)))
                .addAccessPoints(createAccessPoints(device, siteDevice.getEmbedded(Device.Rel.ACCESS_POINTS)));

        return device;
    }

    /**
     * Updates or merges a Serenity's Device details into a existing deviceDbObject
     * Will Merge a remote site device into a local site device or
     * Merge a local site device into a remote device
     *
     * @param deviceDbObject  Existing occurrence of the deviceDbObject
     * @param device Latest known Serenity device object information
     * @return Updated deviceDbObject
     */
    public DeviceDbObject mergeDevices(DeviceDbObject deviceDbObject, Device device) {
        // Built first so the same converted snapshot drives the good-info check, the child merges
        // and the final field merge.
        DeviceDbObject newDevice = SerenityToDbObjectConverter.createNewDevice(device);
        boolean siteHasGoodInfo = doesSiteHaveGoodInfo(newDevice);
        Set<DeviceDbObject.Field> fieldsToMerge;

        // A local device keeps its own identity and connection data; only site-owned fields
        // (system id, site state and status, delete permission, commissioning, hostname) are taken
        // from the site, plus name, type and version when the site data passes
        // doesSiteHaveGoodInfo.
        if (deviceDbObject.isLocal()) {
            fieldsToMerge = EnumSet.of(DeviceDbObject.Field.SYSTEM_ID, DeviceDbObject.Field.SITE_STATE,
                    DeviceDbObject.Field.SITE_STATUS, DeviceDbObject.Field.SITE_ALLOWS_DELETE,
                    DeviceDbObject.Field.COMMISSIONED, DeviceDbObject.Field.HOSTNAME);

            if (siteHasGoodInfo) {
                fieldsToMerge.addAll(EnumSet.of(DeviceDbObject.Field.NAME, DeviceDbObject.Field.TYPE,
                        DeviceDbObject.Field.VERSION));
            }

            // Set IP Inconsistent status
            if (!newDevice.getIp().equals(deviceDbObject.getIp())) {
                deviceDbObject.addStatus(com.meldavik.vms.pelcotools.grpc.Device.Status.IP_INCONSISTENT);
            } else if (deviceDbObject.getStatus()
                    .contains(com.meldavik.vms.pelcotools.grpc.Device.Status.IP_INCONSISTENT)) {
                deviceDbObject.removeStatus(com.meldavik.vms.pelcotools.grpc.Device.Status.IP_INCONSISTENT);
            }

            // site device may not have information on the driverId
            if (newDevice.getDriverId().isPresent()) {
                fieldsToMerge.add(DeviceDbObject.Field.DRIVER_ID);
            }
        } else {
            // For a remote device every field is taken from the site except id, credentials, date
            // added, MAC address and the locally tracked status and state.
            fieldsToMerge = CollectionUtils.enumSetExcluding(DeviceDbObject.Field.ID, DeviceDbObject.Field.USERNAME,
                    DeviceDbObject.Field.PASSWORD, DeviceDbObject.Field.DATE_ADDED,
                    DeviceDbObject.Field.MAC_ADDRESS, DeviceDbObject.Field.STATUS, DeviceDbObject.Field.STATE);
        }

        // only take the date added when the site reports a discovery time
        if (device.getDiscovered().isPresent()) {
            fieldsToMerge.add(DeviceDbObject.Field.DATE_ADDED);
        }

        // Child entities and licenses are only replaced when the site data is trusted, so an
        // initializing or unauthenticated device reporting no data sources does not wipe the
        // stored children.
        if (siteHasGoodInfo) {
            mergeRelatedEntities(deviceDbObject, device, newDevice);
            updateDeviceLicenses(deviceDbObject, device);
        }

        // The site id is bound on the first merge; after that, a device with a different id is
        // rejected before any field merge runs, although related entities and licenses above may
        // already have been updated.
        if (deviceDbObject.getSiteDeviceId().isEmpty()) {
            deviceDbObject.setSiteDeviceId(device.getId());
        } else if (!device.getId().equals(deviceDbObject.getSiteDeviceId().get())) {
            throw new IllegalArgumentException("Not the same device");
        }

        return deviceDbObject.merge(newDevice, fieldsToMerge);
    }

    /**
     * Update the local deviceDbObject for the specific Serenity device
     *
     * @param deviceDbObject  Existing occurrence of the deviceDbObject
     * @param device Latest known Serenity device object information
     */
    private void updateDeviceLicenses(DeviceDbObject deviceDbObject, Device device) {
        // Without a licensed feature list, existing license flags are left as they are; with a
        // list, each license is set true or false by membership, so an empty list revokes all.
        if (device.getLicensedFeatures().isPresent()) {
            deviceDbObject.getLicenses().forEach(license -> {
                if (device.getLicensedFeatures().get().contains(license.getLicensablefeature())) {
                    license.setLicensed(true);
                } else {
                    license.setLicensed(false);
                }
            });
        }
    }

    /**
     * Merge local device entities to a remote device
     * @param deviceDbObject  Existing occurrence of the deviceDbObject
     * @param device Latest known Serenity device object information
     * @param newDevice The latest deviceDbObject object created from a Serenity device
     */
    private void mergeRelatedEntities(
            DeviceDbObject deviceDbObject, Device device, DeviceDbObject newDevice) {

        // A collection is merged only when the site embeds it; an absent collection leaves the
        // stored children untouched rather than deleting them.
        if (device.hasEmbedded(Device.Rel.DATA_SOURCES)) {
            // New children are re-pointed at the existing device so merged rows belong to the
            // stored parent, not the temporary one.
            newDevice.getDataSources().forEach(ds -> ds.setDevice(deviceDbObject));
            // Children are matched by DATA_SOURCE_ID and combined with DataSourceDbObject::merge.
            dataStoreMgr.merge(deviceDbObject.getDataSources(),
                newDevice.getDataSources(), DataSourceDbObject.Field.DATA_SOURCE_ID, DataSourceDbObject::merge);
        }

        if (device.hasEmbedded(Device.Rel.ALARM_INPUTS)) {
            newDevice.getAlarmInputs().forEach(al -> al.setDevice(deviceDbObject));
            dataStoreMgr.merge(deviceDbObject.getAlarmInputs(),
                newDevice.getAlarmInputs(), AlarmInputDbObject.Field.ALARM_INPUT_ID, AlarmInputDbObject::merge);
        }

        if (device.hasEmbedded(Device.Rel.RELAY_OUTPUTS)) {
            newDevice.getRelayOutputs().forEach(ro -> ro.setDevice(deviceDbObject));
            dataStoreMgr.merge(deviceDbObject.getRelayOutputs(),
                newDevice.getRelayOutputs(),
                RelayOutputDbObject.Field.RELAY_OUTPUT_ID, RelayOutputDbObject::merge);
        }

        if (device.hasEmbedded(Device.Rel.ACCESS_POINTS)) {
            newDevice.getAccessPoints().forEach(ai -> ai.setDevice(deviceDbObject));
            dataStoreMgr.merge(deviceDbObject.getAccessPoints(),
                newDevice.getAccessPoints(),
                AccessPointDbObject.Field.ACCESS_POINT_ID, AccessPointDbObject::merge);
        }
    }

    /**
     * Evaluate the device if it has any Bad Information to prevent it from being overwritten.
     *
     * @param newDevice The latest deviceDbObject object created from a Serenity device
     * @return true if look consistent false if bad
     */
    public static boolean doesSiteHaveGoodInfo(DeviceDbObject newDevice) {
        // An initializing device has not reported its full configuration yet, so its data must not
        // overwrite stored values.
        if (newDevice.getSiteStatus().contains(com.meldavik.vms.pelcotools.grpc.Device.Status.INITIALIZING)) {
            return false;
        }

        // An unauthenticated device still counts as good if it reports data sources; with none it
        // most likely could not read its configuration.
        if (newDevice.getSiteStatus().contains(com.meldavik.vms.pelcotools.grpc.Device.Status.UNAUTHENTICATED)) {
            return !newDevice.getDataSources().isEmpty();
        }

        return true;
    }

    /**
     * Converts a list of Serentity dataSources into a set of {@link DataSourceDbObject}
     *
     * @param device device that these data sources are a part of
     * @param dataSources ds to convert
     * @return Set of data source db objects
     */
    public static Set<DataSourceDbObject> createDataSources(DeviceDbObject device, DataSources dataSources) {
        // A null collection from the site means none were embedded and maps to an empty set.
        if (dataSources == null) {
            return Collections.emptySet();
        }
        return dataSources.getDataSources().stream()
                .map(dataSource -> translateDataSourceToDbObject(device, dataSource))
                .collect(Collectors.toSet());
    }

    private static DataSourceDbObject translateDataSourceToDbObject(DeviceDbObject device, DataSource dataSource) {
        return DataSourceDbObject.builder()
                .id(dataSource.getId())
                .device(device)
                .ip(dataSource.getIp().map(Ip::toAddress).orElse(null))
                .name(dataSource.getName().orElse(null))
                .number(dataSource.getNumber().orElse(null))
                .live(dataSource.isLive())
                .capturing(dataSource.isCapturing().orElse(null))
                .recording(dataSource.isRecording().orElse(null))
                .recorded(dataSource.isRecorded())
                .enabled(dataSource.isEnabled().orElse(null))
                .ptz(dataSource.getCapabilities()
                        .orElseGet(ImmutableList::of)
                        .contains(DataSourceCapabilityEnum.PAN_TILT))
                .type(DataSourceSerentiyMapper.getGRPCDataSourceType(dataSource.getType()))
                .panoramic(dataSource.getDataInterfaces()
                        .stream()
                        .anyMatch(di -> di.getRenderType()
                                .orElse(RenderTypeEnum.STD) != RenderTypeEnum.STD))
                .deviceEndpoint(dataSource.getEndpoint().map(URI::toString).orElse(null))
                .build();
    }

    /**
     * Updates a DS from a dataSource.
     *
     * @param dataSourceDbObject dataSource to update
     * @param dataSource new ds state
     * @return the DS
     */
    public static DataSourceDbObject mergeDataSource(DataSourceDbObject dataSourceDbObject, DataSource dataSource) {
        // The translated copy is built against the stored object's own device so the device
        // reference is unchanged by the merge.
        dataSourceDbObject.merge(translateDataSourceToDbObject(dataSourceDbObject.getDevice(), dataSource));
        return dataSourceDbObject;
    }

    /**
     * Converts a list of Serentity alarmInputs into a set of {@link AlarmInputDbObject}
     *
     * @param device deviceDbObject that these alarmInputs are a part of
     * @param alarmInputs alarmInputs to convert
     * @return Set of alarm input db objects
     */
    public static Set<AlarmInputDbObject> createAlarmInputs(
            DeviceDbObject device, AlarmInputs alarmInputs) {
        if (alarmInputs == null) {
            return Collections.emptySet();
        }
        return alarmInputs.getAlarmInputs().stream()
                .map(alarmInput -> translateAlarmInputToDbObject(device, alarmInput))
                .collect(Collectors.toSet());
    }

    private static AlarmInputDbObject translateAlarmInputToDbObject(DeviceDbObject device, AlarmInput alarmInput) {
        return AlarmInputDbObject.builder()
                .id(alarmInput.getId())
                .device(device)
                .name(alarmInput.getName().orElse(null))
                .description(alarmInput.getDescription().orElse(null))
                .state(AlarmInputSerenityMapper
                        .getGRPCAlarmInputState(alarmInput.getState().orElse(AlarmStateEnum.UNKNOWN)))
                .type(AlarmInputSerenityMapper
                        .getGRPCAlarmInputType(alarmInput.getType().orElse(AlarmInputTypeEnum.UNKNOWN)))
                .build();
    }

    /**
     * Updates a alarmInput from a serenity AlarmInput.
     *
     * @param alarmInputDbObject alarmInputDbObject to update
     * @param alarmInput serenity alarm input
     */
    public static void mergeAlarmInput(AlarmInputDbObject alarmInputDbObject, AlarmInput alarmInput) {
        // Only name, description, state and type are merged; the id and device link are kept.
        alarmInputDbObject.merge(
                translateAlarmInputToDbObject(alarmInputDbObject.getDevice(), alarmInput),
                EnumSet.of(AlarmInputDbObject.Field.NAME, AlarmInputDbObject.Field.DESCRIPTION,
                        AlarmInputDbObject.Field.STATE, AlarmInputDbObject.Field.TYPE));
    }

    /**
     * Converts a set of {@link RelayOutputs} into a set of {@link RelayOutputDbObject}
     *
     * @param device The device these relay outputs belong too
     * @param relayOutputs The serenity relay outputs to convert
     * @return a set of relay output db objects
     */
    public static Set<RelayOutputDbObject> createRelayOutputs(
            DeviceDbObject device, RelayOutputs relayOutputs) {
        if (relayOutputs == null) {
            return Collections.emptySet();
        }
        return relayOutputs.getRelayOutputs().stream()
                .map(relayOutput -> translateRelayOutputToDbObject(device, relayOutput))
                .collect(Collectors.toSet());
    }

    private static RelayOutputDbObject translateRelayOutputToDbObject(DeviceDbObject device, RelayOutput relayOutput) {
        return RelayOutputDbObject.builder()
                .id(relayOutput.getId())
                .device(device)
                .name(relayOutput.getName().orElse(null))
                .description(relayOutput.getDescription().orElse(null))
                .state(RelayOutputSerenityMapper
                        .getGRPCRelayOutputState(relayOutput.getState().orElse(RelayStateEnum.UNKNOWN)))
                .enabled(relayOutput.isEnabled().orElse(Boolean.FALSE))
                .build();
    }

    /**
     * Updates a relayOutputDbOjbect from a serenity RelayOutput.
     *
     * @param relayOutputDbObject Updates the relay output with its serenity counterpart.
     * @param relayOutput serenity RelayOutput to merge with
     */
    public static void mergeRelayOutput(RelayOutputDbObject relayOutputDbObject, RelayOutput relayOutput) {
        // Only name, description, enabled and state are merged; the id and device link are kept.
        relayOutputDbObject.merge(
                translateRelayOutputToDbObject(relayOutputDbObject.getDevice(), relayOutput),
                EnumSet.of(RelayOutputDbObject.Field.NAME, RelayOutputDbObject.Field.DESCRIPTION,
                        RelayOutputDbObject.Field.ENABLED, RelayOutputDbObject.Field.STATE));
    }

    /**
     * Converts a set of Serenity's accessPoints into a set of {@link AccessPointDbObject}
     *
     * @param device The deviceDbObject that these accessPoints belong to
     * @param accessPoints The serenity access point to convert
     * @return a set of access point db objects
     */
    public static Set<AccessPointDbObject> createAccessPoints(
            DeviceDbObject device, AccessPoints accessPoints) {
        if (accessPoints == null) {
            return Collections.emptySet();
        }
        return accessPoints.getAccessPoints().stream()
                .map(accessPoint -> translateAccessPointToDbObject(device, accessPoint))
                .collect(Collectors.toSet());
    }

    private static AccessPointDbObject translateAccessPointToDbObject(DeviceDbObject device, AccessPoint accessPoint) {
        return AccessPointDbObject.builder()
                .device(device)
                .id(accessPoint.getId())
                .name(accessPoint.getName().orElse(null))
                .state(AccessPointSerenityMapper
                        .getGRPCAccessPointState(accessPoint.getState().orElse(DeviceStateEnum.__INVALID)))
                .addStatus(AccessPointSerenityMapper
                        .getGRPCAccessPointStatus(accessPoint.getStatus().orElse(ImmutableList.of())))
                .type(AccessPointSerenityMapper
                        .getGRPCAccessPointType(accessPoint.getType().orElse(AccessPointTypeEnum.UNKNOWN)))
                .build();
    }

    /**
     * Update a AccessPointDbObject from a serenity AccessPoint.
     *
     * @param accessPointDbObject db occurance to update
     * @param accessPoint serenity access point to update the existing db occurrence to
     */
    public static void mergeAccessPoint(AccessPointDbObject accessPointDbObject, AccessPoint accessPoint) {
        // Only name, type, state and status are merged; the id and device link are kept.
        accessPointDbObject.merge(
                translateAccessPointToDbObject(accessPointDbObject.getDevice(), accessPoint),
                EnumSet.of(AccessPointDbObject.Field.NAME, AccessPointDbObject.Field.TYPE,
                        AccessPointDbObject.Field.STATE, AccessPointDbObject.Field.STATUS));
    }
}
