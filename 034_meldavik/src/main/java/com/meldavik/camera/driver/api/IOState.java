package com.meldavik.camera.driver.api;

/**
 * State of an alarm input or relay output; UNKNOWN when the device doesn't report it.
 */
public enum IOState {
    ACTIVE,
    INACTIVE,
    UNKNOWN
}
