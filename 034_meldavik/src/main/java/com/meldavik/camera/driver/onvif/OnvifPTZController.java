package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZController;

import java.util.Set;

/**
 * A PTZ controller bound to one media profile of an ONVIF camera. It is created before it is
 * known whether the device accepts PTZ for that profile: initialize() asks the device, and only a
 * configured controller is offered to callers.
 */
public interface OnvifPTZController extends PTZController {

    /**
     * Reads what the device supports for the profile; may be called again after a refresh.
     */
    void initialize();

    /**
     * The PTZ capabilities found by initialize(); empty before it runs.
     */
    Set<Capabilities> getCapabilities();

    /**
     * True when initialize() found at least one PTZ capability.
     */
    boolean isConfigured();

    /**
     * Called when the controller is replaced or its camera shuts down. ONVIF PTZ requests go
     * through the device's shared PTZ service and hold nothing open between calls, so there is
     * nothing to release unless an implementation keeps its own connection.
     */
    default void close() {
        // nothing held between requests
    }
}
