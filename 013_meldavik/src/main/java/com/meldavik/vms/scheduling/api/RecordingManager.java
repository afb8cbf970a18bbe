package com.meldavik.vms.scheduling.api;

import com.meldavik.vms.serenity.types.Recording;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Unscheduled recordings (manual or event-started recordings of a data source that run outside any
 * schedule): started, looked up and stopped by id. A recorder keeps them itself; a management
 * server hands them to the recorders that record the data source.
 */
public interface RecordingManager {

    Optional<Recording> getRecording(String id, String dataSourceId);

    void newRecording(Recording recording, DataSourceInfo dataSource);

    /**
     * @return false when no such recording was running
     */
    boolean deleteRecording(String id, String dataSourceId);

    /**
     * All recordings, or those of one data source.
     */
    Stream<Recording> getRecordings(Optional<String> dataSourceIdFilter);
}
