package com.meldavik.camera.driver.api;

/**
 * Electrical state of an input or relay while inactive; UNKNOWN when the device doesn't report it.
 */
public enum IOIdleState {
    OPEN,
    CLOSED,
    UNKNOWN
}
