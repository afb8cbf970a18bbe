/*
 * Declares schedule operations: refreshing or deleting schedules and their triggers, restoring a
 * pristine state, adding a default schedule, and asking whether a data source is present.
 */
package com.meldavik.vms.scheduling.api;

import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

public interface ScheduleManager {

    void refreshSchedule(ScheduleInfo schedule);

    void refreshScheduleTrigger(ScheduleTriggerInfo trigger);

    void onDeleteSchedule(String scheduleId);

    void onDeleteScheduleTrigger(String scheduleId, String triggerId);

    void restorePristine() throws Exception;

    void addDefaultSchedule() throws DataStoreException;

    boolean hasDataSource(String dataSource);

}
