package com.meldavik.camera.driver.api;

/**
 * An alarm input of a device. Its changes are reported as AlarmEvents naming its id.
 */
public class AlarmInput extends IODevice {

    public AlarmInput(String id, IOIdleState idleState, IOState state) {
        super(id, idleState, state);
    }
}
