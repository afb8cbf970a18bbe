package com.meldavik.vms.pelcotools.discovery;

import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

/**
 * Trigger an event for any kind of change to an existing recorder
 * and when a new recorder is discovered.
 *
 */
public interface RecorderChangeHandler {
    /**
     * Trigger an event for a change to an existing recorder.
     *
     * @param model             The model name of the recorder
     * @param ddf               The URI to the ddf the device is associated with
     * @param deviceState       The state of the device
     * @param deviceStatusSet   The status flags of the device
     */
    void onRecorderUpdate(String model, Optional<URI> ddf, DeviceState deviceState, Set<DeviceStatusEnum> deviceStatusSet);

    /**
     * Trigger an event to notify the initiator a new recorder is discovered
     * @param recorderDbObject  The newly discovered recorder
     */
    void onNewRecorder(DeviceDbObject recorderDbObject);
}
