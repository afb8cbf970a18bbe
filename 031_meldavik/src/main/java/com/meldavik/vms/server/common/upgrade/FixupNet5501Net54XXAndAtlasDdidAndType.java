/*
 * Repairs device records stored with type ENCODER in one read-write transaction. Depending on its
 * model, each device has either its driver device id cleared, or its id cleared and its type
 * changed to camera. Models are matched case-insensitively against one exact name, by a
 * case-sensitive prefix for a second family, or through the driver's model predicates. Changes are
 * made on the objects that were read and committed together at the end. Devices that match neither
 * test are left as they are.
 */
package com.meldavik.vms.server.common.upgrade;

import com.meldavik.camera.driver.meldavik.MeldavikDeviceDriver;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears the driverdeviceid of NET5501, NET54XX and Atlas encoder devices, and
 * turns Atlas cameras stored as encoders into cameras.
 */
@Component
public class FixupNet5501Net54XXAndAtlasDdidAndType implements RunOnce {
    private static final Logger LOG =
                    LoggerFactory.getLogger(FixupNet5501Net54XXAndAtlasDdidAndType.class);

    @Override
    public void runTask(ProductInformation product, DataStore datastore) throws Exception {
        LOG.info("Fixing DDID and device type of NET5501, NET54XX and Atlas devices");
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            List<DeviceInfo> encoders = datastore.readAll(DeviceInfo.class,
                            DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.ENCODER));
            for (DeviceInfo device : encoders) {
                // The first branch wins: a model that passes both an encoder test and the camera
                // test keeps type ENCODER and only loses its id.
                if (device.getModel().equalsIgnoreCase("NET5501")
                                || device.getModel().startsWith("NET54")
                                || MeldavikDeviceDriver.isAtlasEncoder(device.getModel())) {
                    device.setDriverDeviceId(null);
                    LOG.info("Cleared the DDID of device {}", device.getHost());
                    continue;
                } else if (MeldavikDeviceDriver.isAtlasCamera(device.getModel())) {
                    // Atlas cameras stored as "encoders" become cameras
                    device.setDriverDeviceId(null);
                    // After this change the record no longer satisfies the ENCODER query, so a
                    // later run would not visit it again.
                    device.setType(DeviceTypeEnum.CAMERA);
                    LOG.info("Set device type of {} to CAMERA", device.getHost());
                }
            }

            tx.commit();
        }
        LOG.info("Done fixing DDID and device type of NET5501, NET54XX and Atlas devices");
    }

    @Override
    public String getActionName() {
        return "FixupNet5501Net54XXAndAtlasDdidAndType";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }
}
