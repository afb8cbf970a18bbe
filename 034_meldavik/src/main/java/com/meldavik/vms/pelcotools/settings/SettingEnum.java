/*
 * Names the root-level setting categories, each with its text value. RelaySettingsHandler uses the
 * RELAY_SETTING text "Relays" as the first segment of its child setting IDs.
 */
package com.meldavik.vms.pelcotools.settings;

/**
 * Contains all the different settings represented by the root level ConfigSettings
 */
public enum SettingEnum {
    STREAM_SETTING("Stream"),
    CAMERA_SETTING("Camera"),
    USER_SETTING("Users"),
    SOFTWARE_SETTING("Software"),
    TIME_SETTING("TimeSetting"),
    MAINTENANCE_SETTING("Maintenance"),
    BACKUP_SETTING("Backup"),
    ALARM_SETTING("Alarms"),
    RELAY_SETTING("Relays"),
    ACCESS_POINT_SETTING("Access Point");

    private final String value;

    SettingEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
