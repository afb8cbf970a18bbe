/*
 * Keeps a stored DeviceInfo in step with what its live driver reports. onUpdate runs inside one
 * read-write transaction. It adopts the driver when none or the placeholder is set, and reconciles
 * child data sources, alarms and relays through the helpers when the driver changes. It then
 * toggles the initializing and authentication statuses. Finally it either refreshes device details
 * and children from an online driver whose device id matches the stored one, or marks the device
 * and its data sources offline. onDeviceFailedToInitialize sets the matching state and status when
 * a driver could not start.
 */
package com.meldavik.vms.server.common.drivers;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.meldavik.MeldavikDeviceDriver;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DeviceChangeHandler;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;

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

    @Inject
    public DeviceChangeHandlerImpl(DataStore dataStore, ProductInformation productInfo) {
        this.dataStore = dataStore;
        alarmsHelper = new AlarmsHelper(dataStore);
        relaysHelper = new RelaysHelper(dataStore);
        dataSourceHelper = new DataSourceHelper(dataStore, productInfo);
    }

    @Override
    public void onUpdate(String deviceId, DeviceDriver driver, boolean majorChange) {
        LOG.trace("Refreshing device {} in db", deviceId);
        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            DeviceInfo device = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            // Throws IllegalStateException, which the DataStoreException handler below does not
            // catch.
            Preconditions.checkState(device != null, "Update failed because it is not in the data store");

            // A device with no driver, or with the placeholder, adopts this driver, and the update
            // is promoted to major so the driver-change check below may pass.
            if (!device.getDriver().isPresent() || device.getDriver().get().equals(DriverManager.PLACEHOLDER_DRIVER_ID)) {
                device.setDriver(driver.getDriverId());
                majorChange = true;
            }
            // if driverDeviceId is not set, the driver was set by the user, thus treat this as if a major change was explicitly requested
            boolean driverChangedByUser = !device.getDriverDeviceId().isPresent();
            // Driver information is required because handleDriverChange reads its id; get() on the
            // stored driver finds a value because a missing driver was set just above.
            if (driver.getDeviceInformation() != null
                    && (!device.getDriver().get().equals(driver.getDriverId()) || driverChangedByUser)) {
                // A minor update may not switch drivers unless no driver device id was stored yet.
                Preconditions.checkState(majorChange || driverChangedByUser, "Cannot change driver on minor update");
                handleDriverChange(driver, device);
            }

            Set<DeviceStatusEnum> deviceStatus = device.getStatus();
            if (deviceStatus.contains(DeviceStatusEnum.INITIALIZING))
                device.removeStatus(DeviceStatusEnum.INITIALIZING);
            // Keeps UNAUTHENTICATED in step with the driver: added when unauthenticated and
            // missing, removed when authenticated and present, otherwise unchanged.
            if (driver.isAuthenticated() && deviceStatus.contains(DeviceStatusEnum.UNAUTHENTICATED))
                device.removeStatus(DeviceStatusEnum.UNAUTHENTICATED);
            else if (!driver.isAuthenticated() && !deviceStatus.contains(DeviceStatusEnum.UNAUTHENTICATED))
                device.addStatus(DeviceStatusEnum.UNAUTHENTICATED);

            if (driver.isOnline()) {
                DeviceInformation info = driver.getDeviceInformation();
                String ddid = driver.getDeviceInformation().getId();
                // An absent or empty stored ddid adopts the driver's, so get() on the next line
                // finds a value.
                if (device.getDriverDeviceId().orElse("").isEmpty())
                    device.setDriverDeviceId(ddid);
                // When the driver reports a different device id than the stored one, only the flag
                // is set, and device details and children are not refreshed.
                if (!device.getDriverDeviceId().get().equals(ddid)) {
                    device.addStatus(DeviceStatusEnum.ID_INCONSISTENT);
                } else {
                    if (deviceStatus.contains(DeviceStatusEnum.ID_INCONSISTENT))
                        device.removeStatus(DeviceStatusEnum.ID_INCONSISTENT);

                    // Device details come first, then data sources, alarms and relays, each read
                    // from the same driver.
                    refreshDeviceInfo(driver, device, info);
                    dataSourceHelper.refreshDataSources(driver, device);
                    alarmsHelper.refreshAlarms(device, driver);
                    relaysHelper.refreshRelays(device, driver);
                }
            } else {
                // An offline driver only changes state: alarms and relays keep their last stored
                // values.
                device.setState(DeviceStateEnum.OFFLINE);
                device.getDataSources().forEach(dataSource -> dataSource.setState(DeviceStateEnum.OFFLINE));
            }

            LOG.info("Updating device to {}", device);

            transaction.commitAndClose();
        } catch (DataStoreException ex) {
            // Store failures are logged and swallowed, so the caller sees no exception and nothing
            // is committed by this method.
            LOG.info("Failed to update dataStore representation for {}", deviceId, ex);
        }
    }

    private void refreshDeviceInfo(DeviceDriver driver, DeviceInfo device, DeviceInformation info) {
        // Only a blank name is filled, so an existing non-empty name is kept.
        if (device.getName().orElse("").isEmpty())
            device.setName(info.getDeviceName());
        if (driver.getEdgeStorage().isPresent() && !device.getDataStorage().isPresent()) {
            // The storage id derives from the device id, e.g. device cam7 gives Edge@cam7, so a
            // device finds a storage record created earlier under its id.
            String dataStorageId = "Edge@" + device.getId();
            DataStorageInfo dataStorage = dataStore.getById(DataStorageInfo.class, dataStorageId).orElse(null);
            if (dataStorage != null) {
                // Devices still linked to that storage are detached with a warning before this
                // device becomes its only member.
                dataStorage.getDevices()
                        .forEach(dev -> {
                            // warn + rehome any old device
                            dev.setDataStorage(null);
                            LOG.warn("Moving DataStorage from old device {} ({}) to {} ({}) ", dev.getIp(), dev.getId(), device.getIp(), device.getId());
                        });
                dataStorage.clearDevices().addDevices(device);
            } else {
                // New storage is typed EDGE, holds only this device, and is inserted before the
                // device points at it.
                dataStorage = DataStorageInfo.builder()
                        .id(dataStorageId)
                        .type(DataStorageTypeEnum.EDGE)
                        .addDevices(device).build();
                dataStore.insert(dataStorage);
            }
            device.setDataStorage(dataStorage);
        }

        if (device.getHostname().isPresent()) {
            DeviceUtil.updateIpToMatchHostnameIfNeeded(device);
        }

        // The hardware flag is set by an exact, case-sensitive comparison of the vendor string.
        device.setModel(info.getModelNumber())
                .setVendor(info.getVendor())
                .setMeldavikHardware(info.getVendor().equals("Meldavik"))
                .setVersion(info.getFirmwareVersion())
                .setSerial(info.getSerialNumber())
                .setState(DeviceStateEnum.ONLINE)
                .setDriverData(driver.getOpaqueInitializationData().orElse(null));

        // An analytic server keeps its type; other devices take the type mapped from the driver.
        if (device.getType() != DeviceTypeEnum.ANALYTIC_SERVER) {
            device.setType(toSerenityDeviceTypeEnum(info.getDeviceType()));
        }

        // Only this driver subtype supplies a DDF URI and open-auth flag; for any other driver
        // both are reset to null and false, so values from a previous driver do not remain.
        if (driver instanceof MeldavikDeviceDriver) {
            device.setDdfUri(((MeldavikDeviceDriver) driver).getDdfURI().toString());
            device.setMeldavikApiOpenAuth(((MeldavikDeviceDriver) driver).isMeldavikApiOpenAuth());
        } else {
            device.setDdfUri(null);
            device.setMeldavikApiOpenAuth(false);
        }
    }

    private DeviceTypeEnum toSerenityDeviceTypeEnum(com.meldavik.camera.driver.api.DeviceTypeEnum deviceType) {
        // Only CAMERA and GENERIC map by name; every other driver device type becomes ENCODER.
        switch (deviceType) {
            case CAMERA:
                return DeviceTypeEnum.CAMERA;
            case GENERIC:
                return DeviceTypeEnum.GENERIC;
            default:
                return DeviceTypeEnum.ENCODER;
        }
    }

    private void handleDriverChange(DeviceDriver driver, DeviceInfo device) {
        // Storing the new driver's device id first makes the ddid comparison in onUpdate match, so
        // the children get refreshed afterwards.
        device.setDriverDeviceId(driver.getDeviceInformation().getId()).setDriver(driver.getDriverId());
        if (device.getType() != DeviceTypeEnum.ANALYTIC_SERVER) {
            // analytic servers keep their child objects when the driver changes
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

            // The device leaves the initializing phase whatever the failure.
            DeviceUtil.removeStatusIfPresent(device, DeviceStatusEnum.INITIALIZING);
            // An unauthenticated failure leaves the device ONLINE but flagged UNAUTHENTICATED; any
            // other failure marks it and its data sources OFFLINE.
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
