package com.meldavik.vms.recordermanager;

import com.meldavik.vms.cluster.api.PeriodicTaskManager;

/**
 * Hands the recorder manager's periodic task manager callbacks to the recorder manager.
 */
public class PeriodicRecorderProcessor implements PeriodicTaskManager.Processor<String, RecorderManagerTaskData> {

    private final RecorderManagerImpl recorderManager;

    public PeriodicRecorderProcessor(RecorderManagerImpl recorderManager) {
        this.recorderManager = recorderManager;
    }

    @Override
    public void doWorkOnItem(String recorderDeviceId, RecorderManagerTaskData taskInfo) {
        recorderManager.performPeriodicRecorderTask(recorderDeviceId, taskInfo);
    }

    @Override
    public void failedToScheduleWorkOnItem(String recorderDeviceId) {
        recorderManager.failedToSchedulePeriodicRecorderTask(recorderDeviceId);
    }

    @Override
    public void itemDeletedOrMigrated(String recorderDeviceId) {
        recorderManager.itemDeletedOrMigrated(recorderDeviceId);
    }
}
