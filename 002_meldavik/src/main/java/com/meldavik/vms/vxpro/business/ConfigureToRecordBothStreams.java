/*
 * A run-once upgrade task that acts only on VxPro products: it marks the recorder device whose
 * LOCAL field is true to record both the primary and the secondary stream. The read, the change
 * and the commit all happen inside one read-write transaction.
 */
package com.meldavik.vms.vxpro.business;

import static com.meldavik.vms.vxs.db.types.RecorderDeviceInfo.Field.LOCAL;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures the local VxPro recorder to record both streams (primary+secondary).
 */
@Component
public class ConfigureToRecordBothStreams implements RunOnce {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigureToRecordBothStreams.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        if (productInformation.getProductType() != ProductType.VXPRO) {
            return;  // Nothing to do here
        }

        LOG.info("Configuring VxPro to record both streams (primary+secondary)");
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            RecorderDeviceInfo recorderDevice = dataStore.readOne(RecorderDeviceInfo.class,
                    LOCAL.isEqualTo(true))
                    .orElseThrow(IllegalStateException::new);
            recorderDevice.setVideoStreamSource(StreamSourceEnum.BOTH);
            // The setter's change is written by this commit; without this call the try block would
            // end with the change uncommitted.
            tx.commit();
        }
    }

    @Override
    public String getActionName() {
        return ConfigureToRecordBothStreams.class.getSimpleName();
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }
}
