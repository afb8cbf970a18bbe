/*
 * A run-once upgrade task that acts only on VxPro products: it waits up to ten seconds for a
 * ScheduleManager service and asks that service to add its default schedule. If no service appears
 * in time, it logs an error instead. Any other product type returns at once without doing
 * anything.
 */
package com.meldavik.vms.vxpro.business;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.scheduling.api.ScheduleManager;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.business.upgrade.RunOnce;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the concrete implementation of {@link ScheduleManager#addDefaultSchedule()} through the upgrade mechanism.
 */
public class AddDefaultSchedule implements RunOnce {

    private static final Logger LOG = LoggerFactory.getLogger(AddDefaultSchedule.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        if (productInformation.getProductType() != ProductType.VXPRO) {
            return;  // Nothing to do here
        }
        // The tracker is closed when this block exits, whether the lookup and the call succeed or
        // throw.
        try (ServiceTracker<ScheduleManager> serviceTracker = new ServiceTracker<>(
                ScheduleManager.class, this)) {
            Optional<ScheduleManager> optScheduleManager = serviceTracker.get(10, TimeUnit.SECONDS);
            if (optScheduleManager.isPresent()) {
                optScheduleManager.get().addDefaultSchedule();
            } else {
                // A missing service is only logged and nothing is thrown, so runTask returns
                // normally to its caller.
                LOG.error("Failed to get schedule manager reference.  Default schedule not added");
            }
        }
    }

    @Override
    public String getActionName() {
        return AddDefaultSchedule.class.getSimpleName();
    }

    @Override
    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }
}
