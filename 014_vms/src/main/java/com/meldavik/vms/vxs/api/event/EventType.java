/*
 * Enumerates the kinds of event a RoutedEvent can carry, each paired with a fixed lowercase,
 * underscore-separated label.
 */
package com.meldavik.vms.vxs.api.event;

/**
 * Define predefined event types
 */
public enum EventType {
    MOTION("motion"),
    ALARM("alarm"),
    TIMED("timed"),
    UNKNOWN("unknown"),
    VIDEO_LOSS("video_loss"),
    MANUAL("manual"),
    ABANDONED_OBJECT("abandoned_object"),
    ADAPTIVE_MOTION("adaptive_motion"),
    DIRECTIONAL_MOTION("directional_motion"),
    LOITERING("loitering"),
    OBJECT_COUNT("object_count"),
    OBJECT_REMOVAL("object_removal"),
    SABOTAGE("sabotage"),
    STOPPED_VEHICLE("stopped_vehicle");

    private String strType;

    EventType(String strType) {
        this.strType = strType;
    }

    /**
     * Yields that label rather than the constant name, so VIDEO_LOSS prints as video_loss.
     */
    @Override
    public String toString() {
        return strType;
    }
}
