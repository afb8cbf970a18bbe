/*
 * Lists the kinds of event an Event can carry, each paired with a lowercase snake_case name.
 */
package com.meldavik.vms.eventing.api;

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
    STOPPED_VEHICLE("stopped_vehicle"),
    INTRUSION("intrusion"),
    TRIPWIRE("tripwire"),
    IMAGE_TOO_DARK("image_too_dark"),
    DIAGNOSTIC("diagnostic"),
    FAILOVER("failover");

    private String strType;

    private EventType(String strType) {
        this.strType = strType;
    }

    /**
     * Returns the paired name, e.g. "video_loss" for VIDEO_LOSS, rather than the constant name;
     * Enum.valueOf still matches only the constant name, so it cannot parse this text back.
     */
    @Override
    public String toString() {
        return this.strType;
    }
}
