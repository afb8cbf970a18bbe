package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.db.types.ReportTemplateDBObject;

/**
 * Runs report templates on their schedules.
 */
public interface ReportScheduleManager {

    void scheduleReport(ReportTemplateDBObject reportTemplateDbObject);

    /**
     * Cancels the template's running schedule and schedules it again as it now stands.
     */
    void cancelAndUpdateSchedule(ReportTemplateDBObject reportTemplateDbObject);
}
