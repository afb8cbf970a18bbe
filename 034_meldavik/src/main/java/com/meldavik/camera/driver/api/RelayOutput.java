package com.meldavik.camera.driver.api;

/**
 * A relay output of a device, set through DeviceDriver.setRelayOutputState.
 */
public class RelayOutput extends IODevice {

    public RelayOutput(String id, IOIdleState idleState, IOState state) {
        super(id, idleState, state);
    }
}
