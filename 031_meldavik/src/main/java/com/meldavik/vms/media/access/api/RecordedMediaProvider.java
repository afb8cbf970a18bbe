package com.meldavik.vms.media.access.api;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Gives replays of what the program itself recorded.
 */
public interface RecordedMediaProvider {

    /**
     * A replay of the data source's recording from the given time up to the end time (on without
     * end when empty); empty when nothing was recorded there.
     */
    Optional<MediaReplaySource> getReplaySource(String deviceId, String dataSourceId, int dataInterfaceNumber,
            DateTime time, Optional<DateTime> endTime);

    default Optional<MediaReplaySource> getReplaySource(String deviceId, String dataSourceId,
            int dataInterfaceNumber, DateTime time) {
        return getReplaySource(deviceId, dataSourceId, dataInterfaceNumber, time, Optional.empty());
    }
}
