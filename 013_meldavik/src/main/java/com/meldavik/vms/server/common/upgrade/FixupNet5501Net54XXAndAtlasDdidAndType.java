package com.meldavik.vms.server.common.upgrade;

import com.meldavik.camera.driver.meldavik.MeldavikDeviceDriver;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fixes up encoder devices of model "NET54XX" and "NET5501", along with all Atlas encoders and cameras.
 *
 * For NET5501, NET54XX and Atlas encoders the DDID is cleared so the driver regenerates it.
 * Atlas cameras that were stored as encoders get their DDID cleared and their device type
 * changed to camera.
 */
@Component
public class FixupNet5501Net54XXAndAtlasDdidAndType implements RunOnce {
    private static final Logger LOG = LoggerFactory.getLogger(FixupNet5501Net54XXAndAtlasDdidAndType.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void runTask(ProductInformation product, DataStore datastore) throws Exception {
        LOG.info("Fixing DDID and device type of NET5501, NET54XX and Atlas devices");
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Only devices currently typed ENCODER are read, so cameras already stored correctly
            // are never touched.
            datastore.readAll(DeviceInfo.class, DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.ENCODER)).forEach(device -> {
                // intentionally case insensitive
                if (device.getModel().equalsIgnoreCase("NET5501") || device.getModel().startsWith("NET54") || MeldavikDeviceDriver.isAtlasEncoder(device.getModel())) {
                    // Clear the DDID so the driver regenerates it.
                    device.setDriverDeviceId(null);
                    LOG.info("Cleared the DDID of device {}", device.getHost());
                } else if (MeldavikDeviceDriver.isAtlasCamera(device.getModel())) {
                    // Atlas cameras stored as encoders: clear the DDID, so the driver is forced to
                    // regenerate it, and change the device type to a camera.
                    device.setDriverDeviceId(null);
                    // Changes to the read entities take effect only through the commit below; an
                    // exception before it rolls everything back.
                    device.setType(DeviceTypeEnum.CAMERA);
                    LOG.info("Set device type of {} to CAMERA", device.getHost());
                }
            });
            tx.commit();
        }
        LOG.info("Done fixing DDID and device type of NET5501, NET54XX and Atlas devices");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getActionName() {
        return "FixupNet5501Net54XXAndAtlasDdidAndType";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HowOften howOftenToRun() {
        // Runs once; the encoder filter above means a second run would find the converted cameras
        // no longer match.
        return HowOften.ONCE;
    }
}
