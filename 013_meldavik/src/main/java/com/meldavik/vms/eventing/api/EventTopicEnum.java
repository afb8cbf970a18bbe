package com.meldavik.vms.eventing.api;

/**
 * The topics events are sent on; a subscription receives the events of one topic.
 */
public enum EventTopicEnum {
    /** Events coming in from devices (drivers). */
    INCOMING,
    /** Record start/stop actions for the recorders. */
    INTERNAL_RECORD,
    /** Schedule trigger output, consumed by the schedule widgets. */
    INTERNAL_SCHEDULE,
    /** Time table becoming active or inactive. */
    INTERNAL_TIME_TABLE,
    /** Data source changes seen by the scheduling widgets. */
    INTERNAL_DATA_SOURCE,
    /** Status of devices, data sources and volumes, failover. */
    INTERNAL_DIAGNOSTIC,
    /** Stream loss, packet loss and restore of recorded streams. */
    INTERNAL_STREAM_STATUS,
    /** Bitrate measurements of data interfaces. */
    INTERNAL_BITRATE,
    /** Events turned into situations for the REST event API. */
    INTERNAL_SERENITY
}
