/*
 * One-off upgrade task that writes default gap filler settings onto every local data storage
 * record in a single bulk update: gap filling off, 3 attempts, 20 downloads and an interval of
 * 120.
 */
package com.meldavik.vms.vxs.upgrade;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SetGapFillerDefaultAttributes implements RunOnce {
    private static final Logger LOG = LoggerFactory.getLogger(SetGapFillerDefaultAttributes.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        LOG.info("Setting default values for gap filler attributes");

        // Values already present on local records are overwritten, not merged; records whose LOCAL
        // field is not true keep their settings.
        dataStore.update(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true), ImmutableList.of(
                DataStorageInfo.Field.GAP_FILLER.set(false),
                DataStorageInfo.Field.GAP_FILLER_ATTEMPTS.set(3),
                DataStorageInfo.Field.GAP_FILLER_DOWNLOADS.set(20),
                DataStorageInfo.Field.GAP_FILLER_INTERVAL.set(120)
        ));
    }

    @Override
    public String getActionName() {
        return "SetGapFillerDefaultAttributes";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }
}
