/*
 * Applies a device driver's live report to the stored device record, and records a device that
 * failed to initialize. onUpdate loads the device in a read-write transaction and passes it to
 * updateFromDriver. That method assigns a driver where needed, migrates data when the driver
 * changes, and clears or sets status flags for authentication, initialization and ID mismatch.
 * When the device is online, authenticated and its IDs match, it refreshes device fields, edge
 * storage and thermal ETD settings, then hands off to the data source, alarm, relay and analytics
 * helpers. All helpers share one DataStore, so they work within the caller's open transaction.
 */
package com.meldavik.vms.server.common.drivers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.AnalyticTypeEnum;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.ThermalEtdConfig;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.domain.experts.DeviceModelExpert;
import com.meldavik.vms.driver.management.api.DeviceChangeHandler;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.soap.SoapResponseException;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import com.meldavik.vms.vxs.db.types.ThermalEtdConfigInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceChangeHandlerImpl implements DeviceChangeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceChangeHandlerImpl.class);
    private DataStore dataStore;
    private AlarmsHelper alarmsHelper;
    private RelaysHelper relaysHelper;
    private DataSourceHelper dataSourceHelper;
    private AnalyticsHelper analyticsHelper;

    /**
     * Each helper is built over the same DataStore given here, so their reads and writes share
     * whatever transaction the calling method has open.
     */
    @Inject
    public DeviceChangeHandlerImpl(DataStore dataStore, ProductInformation productInfo) {
        this.dataStore = dataStore;
        this.alarmsHelper = new AlarmsHelper(dataStore);
        this.relaysHelper = new RelaysHelper(dataStore);
        this.dataSourceHelper = new DataSourceHelper(dataStore, productInfo);
        this.analyticsHelper = new AnalyticsHelper(dataStore);
    }

    @Override
    public void onUpdate(String deviceId, DeviceDriver driver, boolean majorChange) {
        // The commit happens only after updateFromDriver returns. If anything throws, including
        // the missing-device check below, the commit is skipped and try-with-resources still
        // closes the transaction.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo device = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            Preconditions.checkState(device != null, "Update failed because it is not in the data store");
            updateFromDriver(device, driver, majorChange);
            tx.commitAndClose();
        }
    }

    private void updateFromDriver(DeviceInfo device, DeviceDriver driver, boolean majorChange) {
        String id = device.getId();
        LOG.info("Refreshing device [{}] in db for [{}]", id, device.getIp());

        Preconditions.checkState(device != null, "Update failed because it is not in the data store");

        // set driver if missing or placeholder and device is online and authenticated
        if (driver.isOnline() && driver.isAuthenticated()
                && (device.getDriver().isEmpty()
                || device.getDriver().get().equals(DriverManager.PLACEHOLDER_DRIVER_ID))) {
            // The stored driver now equals the live one, so the driver-mismatch test below can
            // pass only through the empty driver device ID case.
            device.setDriver(driver.getDriverId());
            majorChange = true;
        }

        // True whenever no driver device ID is stored yet, for example on a device that has never
        // reported one. This also makes the block below run even when the driver already matches.
        boolean driverChangedByUser = device.getDriverDeviceId().isEmpty();

        // Only when the driver has device information, this runs when the stored driver differs from
        // the live one, or whenever the stored driver device ID is empty, even if the driver matches.
        if (driver.getDeviceInformation() != null
                && (device.getDriver().isPresent() && !device.getDriver().get().equals(driver.getDriverId()) || driverChangedByUser)) {
            // A minor update on a device whose stored driver differs and whose driver device ID is
            // already set throws IllegalStateException here, which abandons the whole update.
            Preconditions.checkState(majorChange || driverChangedByUser, "Cannot change driver on minor update");
            handleDriverChange(driver, device);
        }

        Set<DeviceStatusEnum> deviceStatus = device.getStatus();

        // If device is initializing, we are now past that
        DeviceUtil.removeStatusIfPresent(device, DeviceStatusEnum.INITIALIZING);

        // If driver is authenticated
        if (driver.isAuthenticated() && deviceStatus.contains(DeviceStatusEnum.UNAUTHENTICATED)) {
            // Runs only on the transition to authenticated, so credential copying and renaming
            // happen once per transition rather than on every update.
            device.removeStatus(DeviceStatusEnum.UNAUTHENTICATED);
            // If username is blank, set the login and password for use later on
            if (device.getUsername().isEmpty()) {
                // Only the driver's own credentials are copied. The password is stored encrypted,
                // and a PBKDF2 hash of it is stored as the password key.
                driver.getCredentials().ifPresent(d ->
                    device.setUsername(d.getUser())
                        .setPassword(CryptoUtil.encryptString(d.getPassword()))
                        .setPasswordKey(HashUtil.getPBKDF2Hash(d.getPassword())));
            }
            // If device name ends with UnauthenticatedDevice/UnknownDevice, set it
            String currentName = device.getName().orElse("");
            // Only placeholder names are replaced. For example, "Lobby-UnknownDevice" becomes the
            // driver's reported device name, while an empty or user-chosen name is left alone.
            if (!Strings.isNullOrEmpty(currentName) && (currentName.endsWith("UnauthenticatedDevice") || currentName.endsWith("UnknownDevice"))) {
                device.setName(driver.getDeviceInformation().getDeviceName());
            }
        }
        // If driver is NOT authenticated
        else if (!driver.isAuthenticated() && !deviceStatus.contains(DeviceStatusEnum.UNAUTHENTICATED)) {
            // Added only on the transition to unauthenticated, and only when the flag is missing.
            device.addStatus(DeviceStatusEnum.UNAUTHENTICATED);
        }

        // Reset and remove FAILED_TO_INITIALIZE
        // if driver is successfully communicating with the device or unauthenticated we want to clear initialization status
        device.setInitializationStatusReason(null);
        // This runs whether or not authentication succeeded, because any driver response means
        // initialization got past its failure point.
        DeviceUtil.removeStatusIfPresent(device, DeviceStatusEnum.FAILED_TO_INITIALIZE);

        if (driver.isOnline()) {
            // When a user is required, the device only gains USER_REQUIRED. Its state, info and
            // helpers are not refreshed on this pass.
            if (isUserRequired(driver)) {
                device.addStatus(DeviceStatusEnum.USER_REQUIRED);
            } else {
                DeviceInformation info = driver.getDeviceInformation();
                if (info != null && driver.isAuthenticated()) {
                    DeviceUtil.removeStatusIfPresent(device, DeviceStatusEnum.USER_REQUIRED);
                    String ddid = info.getId();

                    // If the device doesn't have a driver device ID, assign it the one from the driver.
                    // A broken ENC5516 driver device ID is replaced as well.
                    String currentDdid = device.getDriverDeviceId().orElse("");
                    if (currentDdid.isEmpty()
                            || (DeviceModelExpert.isBrokenEnc5516(currentDdid) && DeviceModelExpert.isEnc5516(info.getDeviceName()))) {
                        // For example, an empty stored ID takes the driver's ID. A stored ID
                        // recognized as a broken ENC5516 ID is overwritten only when the reported
                        // device name is also an ENC5516.
                        device.setDriverDeviceId(ddid);
                    }

                    // If the device's ID doesn't match the driver id, make sure to set the ID_INCONSISTENT status.
                    // This should keep it from updating any relays, alarms, DS, or analytics
                    if (!device.getDriverDeviceId().get().equals(ddid)) {
                        // For example, a stored ID "A" against a reported "B" marks the device and
                        // skips every refresh below, leaving relays, alarms, data sources and
                        // analytics unchanged.
                        device.addStatus(DeviceStatusEnum.ID_INCONSISTENT);
                    } else {
                        DeviceUtil.removeStatusIfPresent(device, DeviceStatusEnum.ID_INCONSISTENT);

                        LOG.trace("Refreshing device {}", device.getIp());
                        // Device fields are refreshed first, so the helpers that follow read the
                        // updated name, type, state and storage.
                        refreshDeviceInfo(driver, device, info);
                        dataSourceHelper.refreshDataSources(driver, device);
                        alarmsHelper.refreshAlarms(device, driver);
                        relaysHelper.refreshRelays(device, driver);
                        analyticsHelper.updateDeviceAnalyticData(device, driver);
                    }
                }
            }
        } else {
            // An offline driver marks the device and each of its data sources offline. Status
            // flags other than the initialization ones stay as they are.
            device.setState(DeviceStateEnum.OFFLINE);
            device.getDataSources().forEach(dataSource -> dataSource.setState(DeviceStateEnum.OFFLINE));
        }
        LOG.info("Updating device to [{}] [{}] [{}]", device.getIp(), device.getModel(), device);
    }

    /**
     * Fills an empty name, sets up edge storage, and then overwrites model, vendor, version,
     * serial, state, driver data and capabilities from the driver report. Null strings are stored
     * as empty.
     */
    private void refreshDeviceInfo(DeviceDriver driver, DeviceInfo device, DeviceInformation info) {
        if (device.getName().orElse("").isEmpty()) {
            device.setName(info.getDeviceName());
        }

        // Assigned edge storage
        if (driver.getEdgeStorage().isPresent() && device.getDataStorage().isEmpty()) {
            // Edge storage IDs are derived from the device ID, so device "42" uses "Edge@42". A
            // record left over under that ID is reused rather than duplicated.
            String dataStorageId = "Edge@" + device.getId();
            DataStorageInfo dataStorage = dataStore.getById(DataStorageInfo.class, dataStorageId).orElse(null);
            if (dataStorage != null) {
                // Each device still attached to the old record loses its storage link first, so
                // the record ends up attached to this device alone.
                dataStorage.getDevices().forEach(dev -> {
                    dev.setDataStorage(null);
                    LOG.warn("Moving DataStorage from old device {} ({}) to {} ({}) ", dev.getIp(), dev.getId(), device.getIp(), device.getId());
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
        // Analytic servers keep their stored type. Other devices take the driver's type whenever
        // the driver reports one.
        if (device.getType() != DeviceTypeEnum.ANALYTIC_SERVER && info.getDeviceType() != null) {
            device.setType(toSerenityDeviceTypeEnum(info.getDeviceType()));
        }

        try {
            // An absent URL becomes an empty URI. An unparsable one leaves the previous webapp URL
            // in place and is only logged.
            device.setWebappUrl(new URI(driver.getWebappUrl().orElse("")));
        } catch (URISyntaxException e) {
            LOG.warn("Caught exception while attempting to parse device webapp URL:", e);
        }

        String vendor = Strings.nullToEmpty(info.getVendor());

        // Device Info
        device.setModel(Strings.nullToEmpty(info.getModelNumber()))
                .setVendor(vendor)
                .setMeldavikHardware(vendor.equalsIgnoreCase("meldavik"))
                .setVersion(Strings.nullToEmpty(info.getFirmwareVersion()))
                .setSerial(Strings.nullToEmpty(info.getSerialNumber()))
                .setState(DeviceStateEnum.ONLINE)
                .setDriverData(driver.getOpaqueInitializationData().orElse(null))
                .setCapabilities(new ArrayList<>(driver.getDeviceCapabilities()));

        updateThermalEtdConfig(driver, device);

        // Note: null values set for DDF url pointers when missing from device driver.
        device.setDdfUri(driver.getDdfURI().map(URI::toString).orElse(null));

        device.setMeldavikApiOpenAuth(driver.isMeldavikApiOpenAuth());
    }


    /**
     * Syncs the stored thermal ETD settings from the first camera's first ThermalEtdConfig.
     * Nothing happens when there are no cameras or the camera lacks PERSON_ELEVATED_TEMPERATURE.
     * Any exception is logged and does not abort the device update.
     */
    private void updateThermalEtdConfig(DeviceDriver driver, DeviceInfo device) {
        if (driver.getCameraDevices().isEmpty()) {
            return;
        }

        try {
            // Assume there is only one camera device.
            CameraDevice camera = driver.getCameraDevices().get(0);
            if (camera.getSupportedAnalytics(new ArrayList<>()).contains(AnalyticTypeEnum.PERSON_ELEVATED_TEMPERATURE)) {

                CollectionUtils.instancesOf(camera.getAnalyticsConfig(), ThermalEtdConfig.class).findFirst().ifPresent(thermalEtd -> {
                    ThermalEtdConfigInfo existingCfg = dataStore.readOne(ThermalEtdConfigInfo.class, ThermalEtdConfigInfo.Field.DEVICE.isEqualTo(device))
                            .orElse(null);
                    if (existingCfg == null) {
                        // A first sighting inserts one config per device. Later updates reuse the
                        // row found by the device lookup.
                        existingCfg = dataStore.insert(ThermalEtdConfigInfo.builder()
                                .device(device)
                                .enabled(thermalEtd.isEnabled())
                                .build());
                    }

                    existingCfg.setEnabled(thermalEtd.isEnabled());

                    // Guava's lowerEndpoint and upperEndpoint throw on an unbounded side. That
                    // exception is caught below, leaving later fields such as the timeout
                    // unapplied.
                    if (thermalEtd.getNormalRange().isPresent()) {
                        Range<Double> range = thermalEtd.getNormalRange().get();
                        existingCfg.setNormalRangeLowerBound(range.lowerEndpoint())
                                .setNormalRangeUpperBound(range.upperEndpoint());
                    }

                    // An absent timeout keeps the stored value rather than clearing it.
                    thermalEtd.getTimeout().ifPresent(existingCfg::setTimeout);
                });
            }
        } catch (Exception ex) {
            LOG.warn("Failed to update thermal ETD configuration for {}", device.getHost(), ex);
        }

    }

    private DeviceTypeEnum toSerenityDeviceTypeEnum(com.meldavik.camera.driver.api.DeviceTypeEnum deviceType){
        switch(deviceType){
            case CAMERA:
                return DeviceTypeEnum.CAMERA;
            case GENERIC:
                return DeviceTypeEnum.GENERIC;
            case ENCODER:
                return DeviceTypeEnum.ENCODER;
        }
        // Any driver type other than CAMERA, GENERIC or ENCODER falls back to ENCODER.
        return DeviceTypeEnum.ENCODER;
    }

    /**
     * Returns true when the driver is unauthenticated and lists no users, or when listing users
     * fails with a SOAP 403. Because of the short-circuit, users are never listed for an
     * authenticated driver, and any other exception counts as false.
     */
    private boolean isUserRequired(DeviceDriver driver) {
        try {
            return !driver.isAuthenticated() && driver.getUsers().isEmpty();
        } catch (SoapResponseException ex) {
            return ex.getStatusCode() == 403;
        } catch (Exception ex) {
            // only consider SoapResponseExceptions
            return false;
        }
    }

    private void handleDriverChange(DeviceDriver driver, DeviceInfo device) {
        // The new driver and driver device ID are written before the helpers run, so the
        // migrations see the device under its new driver.
        device.setDriverDeviceId(driver.getDeviceInformation().getId())
                .setDriver(driver.getDriverId());
        // analytic servers have no data sources, alarms or relays to migrate
        if (device.getType() != DeviceTypeEnum.ANALYTIC_SERVER) {
            dataSourceHelper.handleDriverChangeForDataSources(device, driver);
            alarmsHelper.handleDriverChangeForAlarms(device, driver);
            relaysHelper.handleDriverChangeForRelays(device, driver);
        }
    }

    @Override
    public void onDeviceFailedToInitialize(String deviceId, boolean unauthenticated) {
        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            DeviceInfo device = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            Preconditions.checkState(device != null, "Update failed because it is not in the data store");
            DeviceUtil.removeStatusIfPresent(device, DeviceStatusEnum.INITIALIZING);
            if (unauthenticated) {
                device.setState(DeviceStateEnum.ONLINE);
                DeviceUtil.addStatusIfMissing(device, DeviceStatusEnum.UNAUTHENTICATED);
            } else {
                device.setState(DeviceStateEnum.OFFLINE);
                device.getDataSources().forEach(ds -> ds.setState(DeviceStateEnum.OFFLINE));
            }
            transaction.commit();
        }
    }
}
