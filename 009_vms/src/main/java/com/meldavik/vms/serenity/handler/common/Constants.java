/*
 * Holds the names used to build JAX-RS resource paths. Names gives the bare parameter keys, and
 * TemplateParts wraps each key as a path-template segment. SYSTEM + TemplateParts.DEVICE_ID gives
 * "/system/{device_id}", and Names.DEVICE_ID is the key for that placeholder. Because both come
 * from one string, the template and the key stay spelled the same.
 */
package com.meldavik.vms.serenity.handler.common;

public class Constants {

  public static final String SYSTEM = "/system";

  /**
   * Start and end of a segment: each template part is "/{" + name + "}", a leading slash followed
   * by a JAX-RS path-parameter placeholder.
   */
  private static final String TS = "/{";
  private static final String TE = "}";

  /**
   * Private constructor; the class only holds constants and is never instantiated.
   */
  private Constants() {
  }

  /**
   * Bare keys for path parameters and related names. EMBED holds "embed", the same query parameter
   * name that EmbedUtil reads as a literal.
   */
  public static class Names {
    public static final String ALARM_ID = "alarm_id";
    public static final String ASSIGN = "assign";
    public static final String ASSIGNMENTS = "assignments";
    public static final String BOOKMARKS = "bookmarks";
    public static final String BOOKMARK_ID = "bookmark_id";
    public static final String CLIPS = "clips";
    public static final String DEVICES = "devices";
    public static final String DEVICE_ID = "device_id";
    public static final String DRIVER_ID = "driver_id";
    public static final String DRIVERS = "drivers";
    public static final String RELAY_ID = "relay_id";
    public static final String DATA_STORAGE_ID = "data_storage_id";
    public static final String DATA_SOURCE_ID = "data_source_id";
    public static final String DRAWINGS = "drawings";
    public static final String DRAWING_ID = "drawing_id";
    public static final String EDGE_CLIPS = "edge_clips";
    public static final String EMBED = "embed";
    public static final String EVENT_ID = "event_id";
    public static final String ID = "id";
    public static final String MARKER_ID = "marker_id";
    public static final String NAME = "name";
    public static final String PTZ_PATTERN_NAME = "pattern_name";
    public static final String PTZ_PRESET_NAME = "present_name";
    public static final String SCHEDULE_ID = "schedule_id";
    public static final String SITUATIONS = "situations";
    public static final String SITUATION_TYPE = "situation_type";
    public static final String SUBSCRIPTION_FAILURES = "subscription_failures";
    public static final String TAGS = "tags";
    public static final String TAG_ID = "tag_id";
    public static final String UNASSIGN = "unassign";
    public static final String VOLUME_ID = "volume_id";
    public static final String USER_ID = "user_id";
    public static final String ROLE_ID = "role_id";
    public static final String STREAM_ID = "stream_id";
    public static final String MONITOR_ID = "monitor_id";
  }

 
  /**
   * Each value is a ready path segment built from a Names constant, so changing a Names value
   * changes the template and its parameter key together.
   */
  public static class TemplateParts {
    public static final String ID = TS + Names.ID + TE;
    public static final String ALARM_ID = TS + Names.ALARM_ID + TE;
    public static final String BOOKMARK_ID = TS + Names.BOOKMARK_ID + TE;
    public static final String DATA_SOURCE_ID = TS + Names.DATA_SOURCE_ID + TE;
    public static final String DEVICE_ID = TS + Names.DEVICE_ID + TE;
    /**
     * Two placeholders in one constant, giving "/{device_id}/{data_source_id}".
     */
    public static final String DEVICE_AND_DATASOURCE_ID = TS + Names.DEVICE_ID + TE + TS + Names.DATA_SOURCE_ID + TE;
    public static final String DATA_STORAGE_ID = TS + Names.DATA_STORAGE_ID + TE;
    public static final String DRIVER_ID = TS + Names.DRIVER_ID + TE;
    public static final String DRAWING_ID = TS + Names.DRAWING_ID + TE;
    public static final String MARKER_ID = TS + Names.MARKER_ID + TE;
    public static final String SITUATION_TYPE = TS + Names.SITUATION_TYPE + TE;
    public static final String EVENT_ID = TS + Names.EVENT_ID + TE;
    public static final String SCHEDULE_ID = TS + Names.SCHEDULE_ID + TE;
    public static final String USER_ID = TS + Names.USER_ID + TE;
    public static final String RELAY_ID = TS + Names.RELAY_ID + TE;
    public static final String ROLE_ID = TS + Names.ROLE_ID + TE;
    public static final String STREAM_ID = TS + Names.STREAM_ID + TE;
    public static final String TAG_ID = TS + Names.TAG_ID + TE;
    public static final String VOLUME_ID = TS + Names.VOLUME_ID + TE;
    public static final String PTZ_PATTERN_NAME = TS + Names.PTZ_PATTERN_NAME + TE;
    public static final String PTZ_PRESET_NAME = TS + Names.PTZ_PRESET_NAME + TE;
    public static final String MONITOR_ID = TS + Names.MONITOR_ID + TE;
  }
}
