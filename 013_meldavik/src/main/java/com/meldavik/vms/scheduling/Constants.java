/*
 * Shared string identifiers for scheduling: wildcard data source ids, event type names, state
 * keys, and retention durations. It also maps between EventType and those names in both
 * directions. Both switches list the same twelve types, so converting any of them to a string and
 * back returns the same type, while every other type becomes "unknown" and maps back to UNKNOWN.
 */
package com.meldavik.vms.scheduling;

import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;

import org.joda.time.Duration;

public class Constants {

    /**
     * The wildcard for every data source; the typed variants append a suffix, giving "*:video" and
     * "*:audio".
     */
    public static final String ALL_DATA_SOURCES_ID = "*";
    public static final String ALL_VIDEO_DATA_SOURCES_ID = ALL_DATA_SOURCES_ID + ":video";
    public static final String ALL_AUDIO_DATA_SOURCES_ID = ALL_DATA_SOURCES_ID + ":audio";

    public static final String ALARM = "system/alarm_active";
    public static final String MOTION = "analytic/motion";
    public static final String TIMED = "timed";
    public static final String MANUAL = "manual";

    public static final String INITIAL_ACTIVE = "initial_active";

    public static final String TIME_TABLE_ID = "time_table_id";
    public static final String ACTIVE = "active";
    public static final String INACTIVE = "inactive";

    public static final String TIME_TABLE_INACTIVE = "time_table_inactive";

    public static final String ABANDONED_OBJECT = "analytic/abandoned_object";
    public static final String ADAPTIVE_MOTION = "analytic/adaptive_motion";
    public static final String DIRECTIONAL_MOTION = "analytic/directional_motion";
    public static final String LOITERING = "analytic/loitering";
    public static final String OBJECT_COUNT = "analytic/object_count";
    public static final String OBJECT_REMOVAL = "analytic/object_removal";
    public static final String SABOTAGE = "analytic/sabotage";
    public static final String STOPPED_VEHICLE = "analytic/stopped_vehicle";

    /**
     * Taken from the shared event property key, so it changes if that key's string form changes.
     */
    public static final String ALARM_INDEX = EventPropertyKey.ALARM_INDEX.toString();

    public static final String UNKNOWN = "unknown";

    /*
     * How long notifications about the end and the beginning of an event are retained.
     */
    static final Duration END_EVENT_RETENTION = Duration.standardSeconds(5);
    static final Duration BEGIN_EVENT_RETENTION = Duration.standardMinutes(5);

    /**
     * Only static members are used, so instances are never needed.
     */
    private Constants() {
    }

    /**
     * VIDEO and AUDIO get their typed wildcard, and any other type falls back to the plain "*". A
     * null type throws when the switch runs.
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
     * Types not listed in the switch, such as UNKNOWN, map to "unknown".
     */
    static String getEventString(EventType type) {
        switch (type) {
            case ALARM:
                return ALARM;
            case MOTION:
                return MOTION;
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
            default:
                return UNKNOWN;
        }
    }

    /**
     * Strings that match no case return EventType.UNKNOWN. A null string throws when the switch
     * runs.
     */
    static EventType getEventTypeFromString(String typeString) {
        switch (typeString) {
            case ALARM:
                return EventType.ALARM;
            case MOTION:
                return EventType.MOTION;
            case MANUAL:
                return EventType.MANUAL;
            // Both the timed string and an empty string map to TIMED.
            case TIMED:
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
            default:
                return EventType.UNKNOWN;
        }
    }

    /**
     * A prefix test, so the ALARM string "system/alarm_active" matches, and so does any other
     * string that starts with "system/alarm". A null argument throws.
     */
    static boolean isAlarmTypeEvent(String event) {
        return event.startsWith("system/alarm");
    }
}
