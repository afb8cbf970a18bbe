package com.meldavik.vms.recorder.api;

import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import org.joda.time.DateTime;

/**
 * Copies clips recorded on a camera's edge storage into the archive.
 */
public interface ClipImporter {

    /**
     * Queues the import of the data source's edge recordings between the two times.
     *
     * @return false when the data source or its replay source is unknown, true once queued
     */
    boolean addClip(String dataSourceId, DateTime startTime, DateTime endTime) throws Exception;

    /**
     * Imports the missing parts of the range from the edge storage, on the caller's thread.
     */
    ClipImportResult addClip(EdgeStorage edgeStorage, DataSourceInfo dataSourceInfo, DateTime startTime,
                             DateTime endTime) throws Exception;
}
