package com.meldavik.vms.integrations.accesscontrol.client;

import com.meldavik.vms.cluster.api.PeriodicTaskManager;

/**
 * Runs the periodic sync of each access controller through the manager.
 */
class PeriodicAccessControllerProcessor implements PeriodicTaskManager.Processor<String, AccessControlManagerTaskData> {

    private final AccessControlManagerImpl manager;

    PeriodicAccessControllerProcessor(AccessControlManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void doWorkOnItem(String deviceId, AccessControlManagerTaskData taskData) {
        manager.sync(deviceId, taskData);
    }

    @Override
    public void failedToScheduleWorkOnItem(String deviceId) {
        manager.failedToSchedulePeriodicAccessControllerTask(deviceId);
    }
}
