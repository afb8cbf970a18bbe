/*
 * Holds the string constants for REST path templates and parameter names. Names gives the bare
 * names of path and query parameters, and of collection and sub-resource segments. TemplateParts
 * wraps parameter names as path segments of the form "/{name}" by joining TS, the name and TE, so
 * ID becomes "/{id}". Every part is a final String built only from literals, so each template part
 * is a compile-time constant and can appear in annotation values. The name inside the braces
 * always matches the Names entry, so a path-parameter lookup by that Names value finds the same
 * variable.
 */
package com.meldavik.vms.serenity.handler.common;

public class Constants {
    /**
     * Root path of system resources. Its {version} variable has no Names entry and therefore no
     * TemplateParts counterpart.
     */
    public static final String SYSTEM = "/system/{version}";
	/**
	 * These are the opening and closing pieces of a template segment: a leading slash with the
	 * brace that starts the variable, and the closing brace. They are private, so only this class
	 * and its nested classes build segments with them.
	 */
	private static final String TS = "/{";
	private static final String TE = "}";

    /**
     * The private constructor keeps this class from being instantiated, since it only carries
     * constants. The nested classes are static and need no instance.
     */
    private Constants() {

    }

    /**
     * Each field is one path segment naming a single template variable, ready to append to a base
     * path such as SYSTEM.
     */
    public static class TemplateParts {

        public static final String ID = TS + Names.ID + TE;

        // ---- Subresources of Devices ----
        public static final String ACCESS_POINT_ID = TS + Names.ACCESS_POINT_ID + TE;
        public static final String ALARM_ID = TS + Names.ALARM_ID + TE;
        public static final String DATA_INTERFACE_ID = TS + Names.DATA_INTERFACE_ID + TE;
        public static final String DATA_SOURCE_ID = TS + Names.DATA_SOURCE_ID + TE;
        public static final String DATA_SESSION_ID = TS + Names.DATA_SESSION_ID + TE;
        public static final String DATA_STORAGE_ID = TS + Names.DATA_STORAGE_ID + TE;
        public static final String DEVICE_ID = TS + Names.DEVICE_ID + TE;
        /**
         * The two segments are joined with no separator because each already starts with a slash,
         * giving "/{device_id}/{data_source_id}".
         */
        public static final String DEVICE_AND_DATASOURCE_ID = DEVICE_ID + DATA_SOURCE_ID;

        // ---- Subresources of Driver ----
        public static final String DRIVER_ID = TS + Names.DRIVER_ID + TE;

        // ---- Subresources of Schedule Templates ----
        public static final String SCHEDULE_ID = TS + Names.SCHEDULE_ID + TE;

        // subresources of Devices.Alarm
        public static final String SITUATION_TYPE = TS + Names.SITUATION_TYPE + TE;

		// ---- Other Resources ----
		public static final String ANALYTIC_BEHAVIOR_ID = TS + Names.ANALYTIC_BEHAVIOR_ID + TE;
		public static final String ANALYTIC_SESSION_ID = TS + Names.ANALYTIC_SESSION_ID + TE;
		public static final String BOOKMARK_ID = TS + Names.BOOKMARK_ID + TE;
        public static final String DRAWING_ID = TS + Names.DRAWING_ID + TE;
        public static final String EVENT_ID = TS + Names.EVENT_ID + TE;
		public static final String MARKER_ID = TS + Names.MARKER_ID + TE;
		public static final String RELAY_ID = TS + Names.RELAY_ID + TE;
		public static final String TAG_ID = TS + Names.TAG_ID + TE;
		public static final String TIMETABLE_ID = TS + Names.TIMETABLE_ID + TE;
        public static final String USER_ID = TS + Names.USER_ID + TE;
        public static final String ROLE_ID = TS + Names.ROLE_ID + TE;
        public static final String STREAM_ID = TS + Names.STREAM_ID + TE;
        public static final String VOLUME_ID = TS + Names.VOLUME_ID + TE;

        /**
         * These variables carry names rather than ids. Whatever string Names holds becomes the
         * variable name, so changing a Names value also renames the template variable and every
         * lookup that uses it.
         */
        public static final String PTZ_PATTERN_NAME = TS + Names.PTZ_PATTERN_NAME + TE;
        public static final String PTZ_PRESET_NAME = TS + Names.PTZ_PRESET_NAME + TE;

        public static final String MONITOR_ID = TS + Names.MONITOR_ID + TE;
        public static final String MONITOR_WALL_ID = TS + Names.MONITOR_WALL_ID + TE;

        /**
         * This gives "/{system_id}", which is a separate variable from the {version} in SYSTEM.
         */
        public static final String SYSTEM_ID = TS + Names.SYSTEM_ID + TE;
    }

    /**
     * Entries are used both inside TemplateParts braces and directly as parameter keys; EMBED, for
     * example, is the query key EmbedUtil reads. Plural entries such as DEVICES and TAGS are
     * collection segments and have no template part.
     */
    public static class Names {

      // ---- Generic names ----
        public static final String ID = "id";
        public static final String NAME = "name";

        // ---- Driver sub resource names ----
        public static final String DRIVERS = "drivers";
        public static final String DRIVER_ID = "driver_id";

        // ---- Other Resource Names ----
        public static final String ANALYTIC_BEHAVIOR_ID = "analytic_behavior_id";
        /**
         * Collection names here have no underscores while id names use snake case, as in
         * "analyticbehaviors" next to "analytic_behavior_id".
         */
        public static final String ANALYTIC_BEHAVIORS = "analyticbehaviors";
        public static final String ANALYTIC_SESSION_ID = "analytic_session_id";
        public static final String ANALYTIC_SESSIONS = "analyticsessions";
        public static final String ALARM_ID = "alarm_id";
        public static final String BOOKMARKS = "bookmarks";
        public static final String BOOKMARK_ID = "bookmark_id";
        public static final String DRAWING_ID = "drawing_id";
        public static final String DRAWINGS = "drawings";
        public static final String EVENT_ID = "event_id";
        public static final String MARKER_ID = "marker_id";
        public static final String RELAY_ID = "relay_id";
        public static final String SCHEDULE_ID = "schedule_id";
        public static final String TAGS = "tags";
        public static final String TAG_ID = "tag_id";
        public static final String TIMETABLES = "timetables";
        public static final String TIMETABLE_ID = "timetable_id";
        public static final String USER_ID = "user_id";
        public static final String ROLE_ID = "role_id";
        public static final String STREAM_ID = "stream_id";
        public static final String VOLUME_ID = "volume_id";
        public static final String VOLUME_GROUP_ID = "volume_group_id";

        public static final String MONITOR_ID = "monitor_id";
        public static final String MONITOR_WALL_ID = "monitor_wall_id";

        public static final String DATA_INTERFACE_ID = "data_interface_id";
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String DEVICE_ID = "device_id";
        public static final String DEVICES = "devices";
        public static final String DATA_STORAGE_ID = "data_storage_id";
        public static final String SITUATIONS = "situations";
        public static final String SITUATION_TYPE = "situation_type";
        public static final String PTZ_PATTERN_NAME = "pattern_name";
        public static final String PTZ_PRESET_NAME = "present_name";

        public static final String MG_URI = "mg_uri";

        // Optional embed query parameter
        public static final String EMBED = "embed";

        public static final String ENDPOINT_OVERRIDE = "endpointOverride";

        // ---- Sub-resources of Drawing ----
        public static final String EDGE_CLIPS = "edge_clips";

        // ---- Sub-resources of Bookmark ----
        public static final String CLIPS = "clips";

        // ---- Sub-resources of Access Points ----
        public static final String ACCESS_POINT_ID = "access_point_id";

        // ---- Sub-resources of Alarm ----
        public static final String ASSIGN = "assign";
        public static final String UNASSIGN = "unassign";
        public static final String ASSIGNMENTS = "assignments";

        // ---- Sub-resources of Devices ----
        public static final String DATA_SESSION_ID = "data_session_id";

        // ---- Sub-Resources of system ----
        public static final String SYSTEM_ID = "system_id";
    }
}
