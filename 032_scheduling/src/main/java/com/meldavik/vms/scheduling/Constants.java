/*
 * Maps event types to and from the slash-separated event strings stored on clips, and builds
 * wildcard data-source ids that address every source of one stream type. getEventString and
 * getEventTypeFromString are inverses for the listed types, and anything unrecognised becomes the
 * unknown value in either direction. The empty string also parses as TIMED, but TIMED always
 * prints back as "timed", so that round trip does not restore the empty string.
 */
package com.meldavik.vms.scheduling;

import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;

public class Constants {

    /**
     * Only static members are used, so no instances are created.
     */
    private Constants() {

    }

    /**
     * Used as a RecordActionEvent data-source id that addresses many sources at once;
     * DataSourceWidget accepts the variant that allDataSourcesForType returns for its own stream
     * type.
     */
    public static final String ALL_DATA_SOURCES_ID = "*";
    /**
     * Evaluates to "*:video", the id DataSourceWidget matches for VIDEO sources.
     */
    public static final String ALL_VIDEO_DATA_SOURCES_ID = ALL_DATA_SOURCES_ID + ":video";
    public static final String ALL_AUDIO_DATA_SOURCES_ID = ALL_DATA_SOURCES_ID + ":audio";
    public static final String ALARM = "system/alarm_active";
    public static final String MOTION = "analytic/motion";
    public static final String TIMED = "timed";
    public static final String MANUAL = "manual";
    public static final String ABANDONED_OBJECT = "analytic/abandoned_object";
    public static final String ADAPTIVE_MOTION = "analytic/adaptive_motion";
    public static final String DIRECTIONAL_MOTION = "analytic/directional_motion";
    public static final String LOITERING = "analytic/loitering";
    public static final String OBJECT_COUNT = "analytic/object_count";
    public static final String OBJECT_REMOVAL = "analytic/object_removal";
    public static final String SABOTAGE = "analytic/sabotage";
    public static final String STOPPED_VEHICLE = "analytic/stopped_vehicle";

    public static final String UNKNOWN = "unknown";

    /**
     * VIDEO and AUDIO get their own wildcard and every other stream type gets the plain "*"; a
     * null type throws NullPointerException, as any switch on a null enum does.
     */
    static String allDataSourcesForType(DataSourceTypeEnum type) {
        switch (type) {
            case VIDEO:
                return ALL_VIDEO_DATA_SOURCES_ID;
            case AUDIO:
                return ALL_AUDIO_DATA_SOURCES_ID;
            default:
                return ALL_DATA_SOURCES_ID;
        }
    }

    /**
     * UNKNOWN and any enum value not listed below fall through to "unknown", so the result is
     * never null for a non-null type.
     */
    static String getEventString(EventType type) {
        switch (type) {
            case MOTION:
                return MOTION;
            case ALARM:
                return ALARM;
            case MANUAL:
                return MANUAL;
            case TIMED:
                return TIMED;
            case ABANDONED_OBJECT:
                return ABANDONED_OBJECT;
            case ADAPTIVE_MOTION:
                return ADAPTIVE_MOTION;
            case DIRECTIONAL_MOTION:
                return DIRECTIONAL_MOTION;
            case LOITERING:
                return LOITERING;
            case OBJECT_COUNT:
                return OBJECT_COUNT;
            case OBJECT_REMOVAL:
                return OBJECT_REMOVAL;
            case SABOTAGE:
                return SABOTAGE;
            case STOPPED_VEHICLE:
                return STOPPED_VEHICLE;
            case UNKNOWN:
            default:
                return UNKNOWN;
        }
    }

    /**
     * Switching on a null string throws NullPointerException, while an unrecognised string yields
     * EventType.UNKNOWN.
     */
    static EventType getEventTypeFromString(String typeString) {
        switch (typeString) {
            case MOTION:
                return EventType.MOTION;
            case ALARM:
                return EventType.ALARM;
            case MANUAL:
                return EventType.MANUAL;
            case TIMED:
            // An empty type string is treated as a timed event.
            case "":
                return EventType.TIMED;
            case ABANDONED_OBJECT:
                return EventType.ABANDONED_OBJECT;
            case ADAPTIVE_MOTION:
                return EventType.ADAPTIVE_MOTION;
            case DIRECTIONAL_MOTION:
                return EventType.DIRECTIONAL_MOTION;
            case LOITERING:
                return EventType.LOITERING;
            case OBJECT_COUNT:
                return EventType.OBJECT_COUNT;
            case OBJECT_REMOVAL:
                return EventType.OBJECT_REMOVAL;
            case SABOTAGE:
                return EventType.SABOTAGE;
            case STOPPED_VEHICLE:
                return EventType.STOPPED_VEHICLE;
            case UNKNOWN:
            default:
                return EventType.UNKNOWN;
        }
    }
}
