package com.meldavik.vms.server.common.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.TwilioConfigInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the one SMS (Twilio) configuration row, disabled and empty, that /config/twilio reads and
 * patches; an existing row is kept.
 */
@Component
public class AddTwilioConfig implements RunOnce {

    private static final Logger LOG = LoggerFactory.getLogger(AddTwilioConfig.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            if (dataStore.readOne(TwilioConfigInfo.class).isPresent()) {
                return;
            }
            dataStore.insert(TwilioConfigInfo.builder().enabled(false).build());
            tx.commit();
        }
        LOG.info("Added the SMS configuration");
    }

    @Override
    public String getActionName() {
        return "AddTwilioConfig";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }
}
