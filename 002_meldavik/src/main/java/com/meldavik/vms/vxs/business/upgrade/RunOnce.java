/*
 * Contract for startup tasks run by UpgradeService: the action name keys each task's completion
 * record, and howOftenToRun decides whether that record is checked.
 */
package com.meldavik.vms.vxs.business.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;

public interface RunOnce {

    public static enum HowOften {
        ONCE, ONCE_PER_STARTUP
    }

    void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception;

    String getActionName();

    HowOften howOftenToRun();
}
