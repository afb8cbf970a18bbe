package com.meldavik.vms.media.access.api;

import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.TransportPreference;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Gives the media of the program's devices: the live data source of a device's data interface,
 * and replays from the devices' own storage.
 */
public interface MediaDataManager {

    /**
     * The live data source of the device's data source, on the given data interface (-1: the one
     * the manager chooses).
     */
    MediaDataSource getDataSource(String deviceId, String dataSourceId, int dataInterfaceNumber)
            throws DataSourceNotFoundException;

    /**
     * A replay of what the device recorded of the data source from the given time, when the
     * device offers one.
     */
    Optional<MediaReplaySource> getReplaySource(String deviceId, String dataSourceId, int dataInterfaceNumber,
            DateTime time);

    /**
     * A replay of what the device recorded of the data source from the start time up to the end
     * time (on without end when it is empty), when the device offers one.
     */
    Optional<MediaReplaySource> getReplaySource(String deviceId, String dataSourceId, int dataInterfaceNumber,
            DateTime startTime, Optional<DateTime> endTimeOpt);

    /**
     * A replay from the given edge storage of the source of that type, from the start time up to
     * the end time (on without end when it is empty), when the storage holds one.
     */
    Optional<MediaReplaySource> getReplaySource(EdgeStorage edgeStorage, String dataSourceId, int dataInterfaceNumber,
            DataSourceType dataSourceType, DateTime startTime, Optional<DateTime> endTimeOpt);

    /**
     * How new live streams are to be carried (unicast, multicast ...).
     */
    void setTransportPreference(TransportPreference transportPreference);
}
