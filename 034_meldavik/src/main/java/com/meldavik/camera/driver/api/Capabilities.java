package com.meldavik.camera.driver.api;

/**
 * What a camera (and its PTZ, focus/iris controllers) or device can do. A camera lists the
 * operations it supports, and callers check for them before asking.
 */
public enum Capabilities {
    /** Reading the absolute PTZ position. */
    GET_POSITION,
    /** Moving to an absolute PTZ position. */
    SET_POSITION,
    RELATIVE_PAN_TILT,
    RELATIVE_ZOOM,
    /** Switching digital zoom on and off (PTZController.setDigitalZoomEnabled). */
    ENABLE_DISABLE_DIGITAL_ZOOM,
    GET_PAN_VELOCITY,
    GET_TILT_VELOCITY,
    GET_ZOOM_VELOCITY,
    SET_PAN_TILT_VELOCITY,
    SET_ZOOM_VELOCITY,
    GET_FOCUS_VELOCITY,
    GET_FOCUS_POSITION,
    SET_FOCUS_VELOCITY,
    SET_FOCUS_POSITION,
    GET_IRIS_VELOCITY,
    GET_IRIS_POSITION,
    SET_IRIS_VELOCITY,
    SET_IRIS_POSITION,
    GET_PTZ_PRESETS,
    TRIGGER_PTZ_PRESETS,
    PTZ_PRESET_CREATE,
    PTZ_PRESET_DELETE,
    PTZ_PRESET_REPOSITION,
    GET_PTZ_PATTERNS,
    TRIGGER_PTZ_PATTERNS,
    /** The camera drives other cameras' PTZ (getLinkedCameras). */
    LINKED_PTZ,
    GET_STREAM_SETTINGS,
    SET_STREAM_SETTINGS,
    FIRMWARE_UPDATE,
    REBOOT,
    BACKUP,
    TIME_SETTINGS
}
