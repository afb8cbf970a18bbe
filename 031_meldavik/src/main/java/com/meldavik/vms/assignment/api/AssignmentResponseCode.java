package com.meldavik.vms.assignment.api;

/**
 * The outcome of assigning, unassigning or updating a device's assignment to a recorder.
 */
public enum AssignmentResponseCode {
    /** Done; the response's message carries the assignment id. */
    OK,
    /** The device doesn't exist or can't be recorded by this recorder. */
    BAD_DEVICE,
    NO_SUCH_DEVICE,
    /** The device's driver is unknown or doesn't fit. */
    BAD_DRIVER,
    NO_SUCH_DRIVER,
    /** The volume group asked for is unknown. */
    BAD_VOLUME,
    DEVICE_ALREADY_ASSIGNED,
    DEVICE_NOT_ASSIGNED,
    /** Not allowed in the current state, e.g. while acting as failover monitor. */
    ILLEGAL_STATE,
    /** The recorder would exceed its bitrate limit. */
    OVER_BITRATE,
    /** The recorder would exceed its device count limit. */
    OVER_COUNT,
    /** The recorder refused the assignment. */
    RECORDER_REJECTION,
    /** The recorder couldn't be reached. */
    COMMUNICATION_FAILURE,
    OTHER_FAILURE
}
