package com.meldavik.camera.driver.api.event;

/**
 * State of the recording a camera makes on its own storage (SD card). The names are the state
 * names cameras report, case included.
 */
public enum RecordingJobStateEnum {
    Idle,
    Active,
    Error,
    Missing_Sd
}
