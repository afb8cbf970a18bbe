package com.meldavik.camera.driver.api;

/**
 * Where a device takes its clock from: NTP servers, or a time set by hand.
 */
public enum DateTimeSource {
    NTP,
    MANUAL
}
