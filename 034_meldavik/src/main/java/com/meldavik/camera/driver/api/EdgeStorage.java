package com.meldavik.camera.driver.api;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Storage on the device itself (an SD card): what it recorded, and playback of it.
 */
public interface EdgeStorage {

    List<Recording> getRecordings(RecordingQueryOptions options);

    /**
     * Playback of what the device recorded of the given source from startTime; empty when it holds
     * nothing for that source.
     */
    Optional<ReplayControl> getReplayControl(String sourceId, DataSourceType sourceType, DateTime startTime,
            Optional<DateTime> endTimeOpt);

    /**
     * Playback of the given data source from time on, to the end of the recording.
     */
    default Optional<ReplayControl> getReplayControl(DataSource dataSource, DateTime time) {
        return getReplayControl(dataSource.getId(), dataSource.getType(), time, Optional.empty());
    }
}
