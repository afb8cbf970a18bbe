package com.meldavik.camera.driver.media.device;

import com.meldavik.vms.serenity.types.DataSource;

/**
 * A device of the media device driver that stands for one data source of the remote media device:
 * the driver refreshes it when the data source changes and closes it when the data source is gone.
 */
interface MediaDeviceSource {

    DataSource getDataSource();

    /**
     * Takes the current state of the data source (same id).
     */
    void refresh(DataSource dataSource);

    /**
     * Stops the device's streams.
     */
    void close();
}
