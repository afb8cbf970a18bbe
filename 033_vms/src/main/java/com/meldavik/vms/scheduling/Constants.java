/*
 * Holds the shared string keys and durations used by scheduling: wildcard data source ids, event
 * type paths, trigger state names and retention windows. Two helpers map a data source type to its
 * wildcard id and test whether an event path is alarm-like.
 */
package com.meldavik.vms.scheduling;

import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;

import org.joda.time.Duration;

public class Constants {

   private Constants() {
      // no construct
   }

   /**
    * allDataSourcesForType picks among these three wildcard ids.
    */
   public static final String ALL_DATA_SOURCES_ID = "*";
   public static final String ALL_VIDEO_DATA_SOURCES_ID = "*:video";
   public static final String ALL_AUDIO_DATA_SOURCES_ID = "*:audio";
   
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
   
   public static final String ALARM_INDEX = EventPropertyKey.ALARM_INDEX.toString();
   public static final String UNKNOWN = "unknown";
   
   static final Duration END_EVENT_RETENTION = Duration.standardSeconds(5);
   static final Duration BEGIN_EVENT_RETENTION = Duration.standardMinutes(5);

   static String allDataSourcesForType(DataSourceTypeEnum type) {
      // Any type other than VIDEO or AUDIO falls to the general wildcard, and a null type makes
      // the switch throw NullPointerException.
      switch (type) {
         case VIDEO:
            return ALL_VIDEO_DATA_SOURCES_ID;
         case AUDIO:
            return ALL_AUDIO_DATA_SOURCES_ID;
         default:
            return ALL_DATA_SOURCES_ID;
      }
   }
   
   static boolean isAlarmTypeEvent(String event) {
      // A prefix test, so ALARM and any other path beginning "system/alarm" match; a null event
      // throws NullPointerException.
      return event.startsWith("system/alarm");
   }
}
