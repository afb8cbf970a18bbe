/*
 * Turns permission IDs into readable names for reports. A static initializer fills an immutable
 * map once when the class loads. The single lookup method only reads that map, so calls need no
 * setup and no particular order. IDs absent from the map fall back to the enum constant's own
 * string form.
 */
package com.meldavik.vms.reporting.util;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.types.PermissionIDEnum;

import java.util.Map;

/**
 * Final with a private constructor, so no instance can be made and the class is used only through
 * its static method.
 */
public final class PermissionIdNameMapper {
    /**
     * Holds 59 entries in insertion order. Several names repeat across different IDs, so a name
     * cannot be mapped back to a single ID.
     */
    private final static Map<PermissionIDEnum, String> permissionIdNameMap;
    static {
        // Guava's builder rejects a repeated key when build runs, so adding the same permission
        // twice would make class loading fail with an ExceptionInInitializerError instead of
        // keeping one entry.
        ImmutableMap.Builder<PermissionIDEnum, String> permissionIdNameMapBuilder = ImmutableMap.builder();
        permissionIdNameMapBuilder.put(PermissionIDEnum.INTERNAL_ADMIN, "Admin");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INTERNAL_USER, "User");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO, "View Video Sources");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO_MARKS, "Create System Bookmarks");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO_MARKS_LOCKS, "Lock System Bookmarks");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO_PTZ, "Use PTZ Mode");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO_PTZ_LOCK, "Lock PTZ Mode");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO_PTZ_CONFIG, "Manage PTZ Mode");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO_RECORD, "Record Media");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO_ALARMS, "Access Alarms");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO_RELAYS, "Access Relays");
        // The plain alarm and relay permissions reuse the labels of their video counterparts
        // above, so a report can show the same name for two different IDs.
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_ALARMS, "Access Alarms");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_RELAYS, "Access Relays");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SURVEIL_VIDEO_LAUNCHTABS, "Launch Saved Views Remotely");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS, "View Recorded Video");
        // The investigation bookmark permissions likewise share names with the surveillance ones:
        // both marks IDs read Create System Bookmarks, and both lock IDs read Lock System
        // Bookmarks.
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_MARKS, "Create System Bookmarks");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_MARKS_LOCKS, "Lock System Bookmarks");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_PRIEXPORTS, "Manage Private Exports");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_PRIEXPORTS_DOWNLOAD, "Download Private Exports");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_PRIEXPORTS_STREAM, "Stream Private Exports");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_PRIEXPORTS_TO, "Create Private Exports To");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_EXPORTS, "View Exports");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_EXPORTS_MANAGE, "Manage Exports");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_EXPORTS_STREAM, "Stream Exports");
        permissionIdNameMapBuilder.put(PermissionIDEnum.INVEST_CLIPS_EXPORTS_DOWNLOAD, "Download Exports");
        permissionIdNameMapBuilder.put(PermissionIDEnum.PLUGIN_USEMAP, "Use Map");
        permissionIdNameMapBuilder.put(PermissionIDEnum.PLUGIN_USEMAP_VIEW, "View Maps");
        permissionIdNameMapBuilder.put(PermissionIDEnum.PLUGIN_USEMAP_VIEW_MARKERS, "Place Cameras on Map");
        permissionIdNameMapBuilder.put(PermissionIDEnum.PLUGIN_USEMAP_VIEW_CONFIG, "Manage Map Files");
        permissionIdNameMapBuilder.put(PermissionIDEnum.PLUGIN_USEEC, "Use eConnect");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SUPER_REPORTS, "Access Reports");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SUPER_PTZPRESETS, "Define PTZ Presets");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SUPER_TOURS, "Manage Camera Tours");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SUPER_VIEWWORKSPACES, "View Private & Global Views");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SUPER_VIEWUSREVENTS, "Audit User Activity");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SUPER_MULTIVIEW, "Multiview");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SUPER_WORKSPACES, "Manage Private & Global Views");
        permissionIdNameMapBuilder.put(PermissionIDEnum.EVENTS_VIEWSYSEVENTS, "View Event History");
        permissionIdNameMapBuilder.put(PermissionIDEnum.EVENTS_HANDLE, "Handle Events");
        permissionIdNameMapBuilder.put(PermissionIDEnum.EVENTS_SETTINGS, "Configure Events");
        permissionIdNameMapBuilder.put(PermissionIDEnum.USR_ACCOUNTS, "Manage User Accounts");
        permissionIdNameMapBuilder.put(PermissionIDEnum.USR_ACCOUNTS_ASSIGNROLES, "Assign Roles to Users");
        permissionIdNameMapBuilder.put(PermissionIDEnum.USR_ACCOUNTS_AGGREGATOR, "Manage Aggregator Account");
        permissionIdNameMapBuilder.put(PermissionIDEnum.USR_RESETPW, "Reset User Passwords");
        permissionIdNameMapBuilder.put(PermissionIDEnum.USR_ROLES, "Manage Roles");
        permissionIdNameMapBuilder.put(PermissionIDEnum.DEV_TAGS, "Manage System Tags");
        permissionIdNameMapBuilder.put(PermissionIDEnum.DEV_IO, "Manage I/O");
        permissionIdNameMapBuilder.put(PermissionIDEnum.DEV_LICENSES, "Manage Device Licenses");
        permissionIdNameMapBuilder.put(PermissionIDEnum.DEV_SOFTWARE, "Update Device Software");
        permissionIdNameMapBuilder.put(PermissionIDEnum.DEV_SETTINGS, "Manage Cameras & Recorders");
        permissionIdNameMapBuilder.put(PermissionIDEnum.DEV_DISPLAYS, "Manage Display Devices");
        permissionIdNameMapBuilder.put(PermissionIDEnum.DEV_MONITORWALLS, "Configure Monitor Wall Decoders");
        // System-level permissions close the list, and this order is also the iteration order of
        // the built map.
        permissionIdNameMapBuilder.put(PermissionIDEnum.SYS_LICENSES, "Manage System Licenses");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SYS_LOCALE, "Set System Locale Options");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SYS_SHORTCUTS, "Define System Shortcuts");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SYS_RECORDING, "Configure Recording");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SYS_VIEWHEALTH, "View System Health");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SYS_SERVERS, "Manage System Servers");
        permissionIdNameMapBuilder.put(PermissionIDEnum.SYS_SERVERS_MEMBERS, "Manage Member Systems");
        // The built map cannot be changed after loading, so every later access is a read.
        permissionIdNameMap = permissionIdNameMapBuilder.build();
    }

    private PermissionIdNameMapper() {
    }

    /**
     * A mapped ID returns its fixed name, for example SURVEIL_VIDEO_PTZ gives Use PTZ Mode. Any
     * other ID returns its toString() instead.
     */
    public static String getPermissionName (PermissionIDEnum permissionIDEnum) {
        // The fallback string is built on every call, before the lookup runs, so a null argument
        // throws NullPointerException at toString() and never reaches the map.
        return permissionIdNameMap.getOrDefault(permissionIDEnum, permissionIDEnum.toString());
    }

}
