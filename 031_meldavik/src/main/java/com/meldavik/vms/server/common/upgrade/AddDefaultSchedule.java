/*
 * Creates a schedule named "Default Recording Group" that covers all data sources, plus one
 * normal-framerate trigger tied to it, for two product types only. The lookup by name, both
 * inserts and the commit share one read-write transaction. A run therefore either adds both
 * records or, if the schedule already exists, leaves the store untouched.
 */
package com.meldavik.vms.server.common.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AddDefaultSchedule implements RunOnce {

    private static final Logger LOG = LoggerFactory.getLogger(AddDefaultSchedule.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {

        ProductType productType = productInformation.getProductType();

        // Any other product type returns before a transaction is opened, so nothing is read or
        // written.
        if ((productType != ProductType.VXPRO) && (productType != ProductType.VXCORE)) {
            return; // This task is only for VX-PRO and VX-CORE
        }

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            String defaultName = "Default Recording Group";

            Optional<ScheduleInfo> defaultSchedule = dataStore.readOne(ScheduleInfo.class,
                    ScheduleInfo.Field.NAME.isEqualTo(defaultName));
            // The existence check is by name only, so a schedule with that name but another id
            // still stops the task. Returning here closes the transaction without a commit.
            if (defaultSchedule.isPresent()) {
                LOG.info("Default schedule already exists -- not creating a new one");
                return;
            }

            String id = "24-7";
            ScheduleInfo insert = dataStore.insert(ScheduleInfo.builder().id(id).name(defaultName).allDataSources(true).build());


            // The trigger id is derived from the schedule id, giving "24-7-trigger". The trigger
            // is linked to the schedule object that insert returned.
            String scheduleTriggerId = id + "-trigger";
            dataStore.insert(ScheduleTriggerInfo.builder()
                    .id(scheduleTriggerId)
                    .framerate(RecordFramerateEnum.NORMAL)
                    .schedule(insert)
                    .eventProperties(Collections.emptyMap()).build());

            tx.commit();
        }
        LOG.info("Added default schedule");
    }

    @Override
    public String getActionName() {
        return "AddDefaultSchedule";
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }

}
