package com.meldavik.camera.driver.api;

/**
 * The kind of an event a driver reports; each Event subclass fixes its own.
 */
public enum DriverEventType {
    ALARM,
    MOTION,
    VIDEO_LOSS,
    ANALYTIC,
    RECORDING_JOB_STATE
}
