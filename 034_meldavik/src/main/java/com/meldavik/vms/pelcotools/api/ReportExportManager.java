package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.db.types.ReportScheduleDBObject;
import com.meldavik.vms.pelcotools.grpc.ScheduleInfo;

/**
 * Copies generated report files to the export path of their schedule.
 */
public interface ReportExportManager {

    /**
     * True when the schedule's export path can be reached with its credentials.
     */
    boolean validateExportCredentials(ScheduleInfo scheduleInfo);

    void export(ReportScheduleDBObject reportScheduleDBObject, FileDbObject fileDbObject);
}
