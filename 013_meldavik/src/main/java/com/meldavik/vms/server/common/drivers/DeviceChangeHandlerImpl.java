/*
 * Writes driver-reported device changes into the data store. onUpdate first records any license
 * features the camera reports that are not yet stored. Then, inside one read-write transaction, it
 * takes over a new driver when the stored one is missing, a placeholder or different, and it
 * updates the INITIALIZING, UNAUTHENTICATED and ID_INCONSISTENT statuses. For an online device
 * whose id matches, it also refreshes the device fields, data sources, alarms and relays through
 * the three helpers. onDeviceFailedToInitialize records a failed start as
 * online-but-unauthenticated or as offline. start must run first, since it reads the local system
 * id used in license checksums.
 */
package com.meldavik.vms.server.common.drivers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.LicenseFeature;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DeviceChangeHandler;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.licensing.LicensingUtil;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceFeatureInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to handle changes in device status that affect the DataStore entries
 * for the devices.
 */

@Component
@SuppressWarnings("checkstyle:designforextension")
public class DeviceChangeHandlerImpl implements DeviceChangeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceChangeHandlerImpl.class);

    private DataStore dataStore;
    private AlarmsHelper alarmsHelper;
    private RelaysHelper relaysHelper;
    private DataSourceHelper dataSourceHelper;
    /**
     * Id of the local SystemInfo, set in start and used as an input to license feature checksums;
     * it is null until start has run.
     */
    private String systemId;

    @Inject
    public DeviceChangeHandlerImpl(DataStore dataStore, ProductInformation productInfo) {
        this.dataStore = dataStore;
        this.alarmsHelper = new AlarmsHelper(dataStore);
        this.relaysHelper = new RelaysHelper(dataStore);
        this.dataSourceHelper = new DataSourceHelper(dataStore, productInfo);
    }

    @Activate
    public void start() throws Throwable {
        try {
            // get on an empty result throws NoSuchElementException, which is logged and rethrown
            // so activation fails when no local system exists.
            systemId = dataStore.readOne(SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true)).get().getId();
        } catch (Exception e) {
            LOG.error("Failed to start DeviceChangeHandler", e);
            throw e;
        }
    }

    @Override
    public void onUpdate(String deviceId, DeviceDriver driver, boolean majorChange) {

        LOG.trace("Refreshing device {} in db", deviceId);
        // Runs before the transaction begins, so the license rows it inserts are not part of that
        // transaction.
        addLicFeaturesToDbIfNecessary(driver);

        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            DeviceInfo device = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            // checkState throws IllegalStateException when the device is absent; the catch below
            // handles only DataStoreException.
            Preconditions.checkState(device != null, "Update failed because it is not in the data store");

            // If the Info for the device still has a placeholder driver id,
            // assign it the new driver id and update to pick up the new info.
            if (!device.getDriver().isPresent() || device.getDriver().get().equals(DriverManager.PLACEHOLDER_DRIVER_ID)) {
                device.setDriver(driver.getDriverId());
                // After this assignment the stored and new driver ids are equal, so the
                // driver-change block below runs only if the stored driver device id is empty.
                majorChange = true;
            }

            // An empty stored driver device id counts as a change made by the user, which lets the
            // driver be taken over even on a minor update.
            boolean driverChangedByUser = !device.getDriverDeviceId().isPresent();

            // After the block above getDriver is always present, so get cannot fail here. A driver
            // without device information (offline or unauthenticated) has no id to take over yet.
            if (driver.getDeviceInformation() != null
                    && (!device.getDriver().get().equals(driver.getDriverId()) || driverChangedByUser)) {
                // A driver change is only allowed on a major update or when the user changed the driver
                Preconditions.checkState(majorChange || driverChangedByUser, "Cannot change driver on minor update");
                // This runs before the online check, so it writes the new driver device id first
                // and the ID_INCONSISTENT comparison below then sees matching ids.
                handleDriverChange(driver, device);
            }

            // Used to distinguish if we have ever successfully completed
            // initialization on this driver
            Set<DeviceStatusEnum> deviceStatus = device.getStatus();
            if (deviceStatus.contains(DeviceStatusEnum.INITIALIZING)) {
                device.removeStatus(DeviceStatusEnum.INITIALIZING);
            }

            // UNAUTHENTICATED is changed only when it disagrees with the driver, so repeating an
            // update with the same state changes nothing.
            if (driver.isAuthenticated() && deviceStatus.contains(DeviceStatusEnum.UNAUTHENTICATED)) {
                device.removeStatus(DeviceStatusEnum.UNAUTHENTICATED);
            } else if (!driver.isAuthenticated() && !deviceStatus.contains(DeviceStatusEnum.UNAUTHENTICATED)) {
                device.addStatus(DeviceStatusEnum.UNAUTHENTICATED);
            }

            if (driver.isOnline()) {
                DeviceInformation info = driver.getDeviceInformation();
                String ddid = driver.getDeviceInformation().getId();
                // A missing or empty stored id takes the driver's id, so the first online update
                // never marks the device inconsistent and the get below cannot fail.
                if (device.getDriverDeviceId().orElse("").isEmpty()) {
                    device.setDriverDeviceId(ddid);
                }
                // A mismatch only flags ID_INCONSISTENT and skips every refresh. For example, if
                // the stored id is A and the driver reports B, the flag is added and the stored
                // fields stay as they are until the ids agree again.
                if (!device.getDriverDeviceId().get().equals(ddid)) {
                    device.addStatus(DeviceStatusEnum.ID_INCONSISTENT);
                } else {
                    if (deviceStatus.contains(DeviceStatusEnum.ID_INCONSISTENT)) {
                        device.removeStatus(DeviceStatusEnum.ID_INCONSISTENT);
                    }
                    refreshDeviceInfo(driver, device, info);
                    dataSourceHelper.refreshDataSources(driver, device);
                    alarmsHelper.refreshAlarms(device, driver);
                    relaysHelper.refreshRelays(device, driver);
                }
            } else {
                // Not online, take DataSource streaming offline
                device.setState(DeviceStateEnum.OFFLINE);
                // The offline path sets the device and each of its data sources OFFLINE, but
                // leaves the statuses and the driver device id unchanged.
                device.getDataSources().forEach(dataSource -> {
                    dataSource.setState(DeviceStateEnum.OFFLINE);
                });
            }

            // Runs on both the online and offline paths, so the licensed flags follow the driver
            // even while the device is offline.
            addDeviceFeaturesToDb(device, driver);

            LOG.debug("Updating device to {}", device);

            // Reached only if every step above succeeded; a DataStoreException from any of them
            // skips the commit, is logged below, and the update is not retried.
            transaction.commitAndClose();
        } catch (DataStoreException ex) {
            LOG.info("Failed to update dataStore representation for {}", deviceId, ex);
            return;
        }
    }

    /**
     * For each feature the camera reports whose name is not yet stored, this creates a LicenseInfo
     * and a LicenseFeatureInfo with count 1 and used 1. A name that is already stored is left as
     * it is, even if its version differs.
     */
    private void addLicFeaturesToDbIfNecessary(DeviceDriver driver) {
        ImmutableSet<LicenseFeature> cameraLicensedFeatures = driver.getLicensedFeatures();
        cameraLicensedFeatures.forEach(feature -> {
            Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(
                    LicenseFeatureInfo.class,
                    LicenseFeatureInfo.Field.NAME.isEqualTo(feature.getName()));
            if (abstractLicenseFeature.isEmpty()) {
                LOG.info("Creating LicensableFeature named {} since camera"
                        + " at {} has a license for that feature.", feature.getName(), driver.getHost());
                LicenseInfo licenseInfo = LicenseInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .activationId(feature.getActivationId())
                        .fulfilled(true)
                        .installation(feature.getInstallationDate())
                        .build();
                LicenseFeatureInfo licenseFeatureInfo = LicenseFeatureInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .name(feature.getName())
                        .count(1)
                        .used(1)
                        .version(feature.getVersion())
                        .parent(licenseInfo)
                        .build();

                // Computed from the built LicenseFeatureInfo and systemId, so it is set after
                // build and before insert, and it needs start to have set systemId.
                int checksum = LicensingUtil.checksum(
                        licenseFeatureInfo, LicensingUtil.ChecksumVersion.V2, systemId);

                licenseFeatureInfo.setChecksum(checksum);

                // The parent LicenseInfo goes in first because the feature refers to it. A failure
                // is only logged, so the loop goes on with the next feature.
                try {
                    dataStore.insert(licenseInfo);
                    dataStore.insert(licenseFeatureInfo);
                } catch (DataStoreException ex) {
                    LOG.warn("Failed to create LicensableFeature named {}", feature.getName(), ex);
                }
            }
        });
    }

    /**
     * Does nothing when the driver reports no licensable features. For each reported feature, an
     * existing row has its licensed flag updated and a missing row is inserted, while rows for
     * features the driver no longer lists are kept. Example: the driver lists a and b, only b is
     * licensed, and the device has a row for a, so a is set unlicensed and b is inserted licensed.
     * Two stored rows with the same feature name make toMap throw IllegalStateException.
     */
    private void addDeviceFeaturesToDb(DeviceInfo device, DeviceDriver driver) {
        ImmutableSet<String> licensableFeatures = driver.getLicensableFeatures();
        if (!licensableFeatures.isEmpty()) {
            Set<String> licensedFeatures = driver.getLicensedFeatures().stream()
                    .map(LicenseFeature::getName)
                    .collect(Collectors.toSet());

            Map<String, DeviceFeatureInfo> deviceLicensableFeatures = device.getLicensableFeatures().stream()
                    .collect(Collectors.toMap(DeviceFeatureInfo::getLicensablefeature, Function.identity()));

            for (String feature : licensableFeatures) {
                boolean licensed = licensedFeatures.contains(feature);
                if (deviceLicensableFeatures.containsKey(feature)) {
                    deviceLicensableFeatures.get(feature).setLicensed(licensed);
                } else {
                    DeviceFeatureInfo license = DeviceFeatureInfo.builder()
                            .device(device)
                            .licensablefeature(feature)
                            .licensed(licensed)
                            .build();
                    dataStore.insert(license);
                }
            }
        }
    }

    /**
     * Given a device and a new device information object, update all relevant fields on the passed in DeviceInfo.
     *
     * @param driver The driver for the associated device
     * @param device The device entry in data store to update.
     * @param info   The new device information object containing the up to date
     *               values
     */
    private void refreshDeviceInfo(DeviceDriver driver, DeviceInfo device, DeviceInformation info) {
        // leave the original name in place if already set
        if (device.getName().orElse("").isEmpty()) {
            device.setName(info.getDeviceName());
        }

        // An edge storage is attached only if the driver reports one and the device has none. Its
        // id comes from the device id, so a given device always maps to the same storage row.
        if (driver.getEdgeStorage().isPresent() && (!device.getDataStorage().isPresent())) {
            String dataStorageId = "Edge@" + device.getId();
            DataStorageInfo dataStorage = dataStore.getById(DataStorageInfo.class, dataStorageId).orElse(null);
            // Any devices that already point at this storage are detached and logged, and the
            // storage is then relinked to this device alone.
            if (dataStorage != null) {
                dataStorage.getDevices().forEach(dev -> {
                    dev.setDataStorage(null);
                    LOG.warn("Moving DataStorage from old device {} ({}) to {} ({}) ",
                            dev.getIp(), dev.getId(), device.getIp(), device.getId());
                });
                dataStorage.clearDevices().addDevices(device);
            } else {
                dataStorage = DataStorageInfo.builder()
                        .id(dataStorageId)
                        .type(DataStorageTypeEnum.EDGE)
                        .addDevices(device)
                        .build();
                dataStore.insert(dataStorage);
            }
            device.setDataStorage(dataStorage);
        }
        if (device.getHostname().isPresent()) {
            DeviceUtil.updateIpToMatchHostnameIfNeeded(device);
        }
        // MeldavikHardware is true only for the vendor meldavik in any letter case. This is the
        // only place in onUpdate that sets the state ONLINE.
        device.setModel(info.getModelNumber())
                .setVendor(info.getVendor())
                .setMeldavikHardware(info.getVendor().equalsIgnoreCase("meldavik"))
                .setVersion(info.getFirmwareVersion())
                .setSerial(info.getSerialNumber())
                .setState(DeviceStateEnum.ONLINE)
                .setDriverData(driver.getOpaqueInitializationData().orElse(null));

        // A device of type ANALYTIC_SERVER keeps that type whatever the driver reports.
        if (device.getType() != DeviceTypeEnum.ANALYTIC_SERVER) {
            device.setType(toSerenityDeviceTypeEnum(info.getDeviceType()));
        }
        device.setDdfUri(driver.getDdfURI()
                .map(URI::toString)
                .orElse(null));

        device.setMeldavikApiOpenAuth(driver.isMeldavikApiOpenAuth());

    }

    private DeviceTypeEnum toSerenityDeviceTypeEnum(
            com.meldavik.camera.driver.api.DeviceTypeEnum deviceType) {
        // Every driver type other than CAMERA and GENERIC maps to ENCODER.
        switch (deviceType) {
            case CAMERA:
                return DeviceTypeEnum.CAMERA;
            case GENERIC:
                return DeviceTypeEnum.GENERIC;
            case ENCODER:
                return DeviceTypeEnum.ENCODER;
            default:
                return DeviceTypeEnum.ENCODER;
        }
    }

    /**
     * Handle the case when a driver changes for a device, this may occur when a
     * placeholderdriver was used and a real driver found, or when the user has edited the camera.
     *
     * @param driver The new driver for the device
     * @param device The device entry in data store to update.
     */

    private void handleDriverChange(DeviceDriver driver, DeviceInfo device) {
        // Reads the id from getDeviceInformation, which onUpdate calls this with only when that
        // information is not null.
        device.setDriverDeviceId(driver.getDeviceInformation().getId())
                .setDriver(driver.getDriverId());

        // An ANALYTIC_SERVER keeps its data sources, alarms and relays unchanged when its driver
        // changes.
        if (device.getType() != DeviceTypeEnum.ANALYTIC_SERVER) {
            dataSourceHelper.handleDriverChangeForDataSources(device, driver);
            alarmsHelper.handleDriverChangeForAlarms(device, driver);
            relaysHelper.handleDriverChangeForRelays(device, driver);
        }
    }

    /**
     * Unlike onUpdate, this method does not catch a DataStoreException, so it reaches the caller.
     */
    @Override
    public void onDeviceFailedToInitialize(String deviceId, boolean unauthenticated) {
        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            DeviceInfo device = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            Preconditions.checkState(device != null, "Update failed because it is not in the data store");

            DeviceUtil.removeStatusIfPresent(device, DeviceStatusEnum.INITIALIZING);

            if (unauthenticated) {
                // Successfully spoke with device, but unable to authenticate
                device.setState(DeviceStateEnum.ONLINE);
                DeviceUtil.addStatusIfMissing(device, DeviceStatusEnum.UNAUTHENTICATED);
            } else {
                // Unable to speak with the device at all
                device.setState(DeviceStateEnum.OFFLINE);

                // Take DataSource streaming offline
                device.getDataSources().forEach(ds -> {
                    ds.setState(DeviceStateEnum.OFFLINE);
                });
            }
            // The try-with-resources block closes the transaction after this commit.
            transaction.commit();
        }
    }
}
