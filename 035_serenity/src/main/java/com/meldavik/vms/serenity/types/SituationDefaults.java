package com.meldavik.vms.serenity.types;

import com.google.common.collect.ImmutableList;

import java.util.concurrent.TimeUnit;

/**
 * Some default values from the situation product schema. For any default values that are dynamic
 * this class provides the method for getting the default value.
 *
 */
public class SituationDefaults {
    /**
     * The same literal is used by SituationType to recognise external types; the two must change
     * together or custom types stop validating.
     */
    private static final String CUSTOM_SITUATION_TYPE_PREFIX = "external/";

    private static final boolean DEFAULT_ACK_NEEDED = false;
    /**
     * -1 is returned as the auto-acknowledge seconds value; what it means is up to callers.
     */
    private static final int DEFAULT_AUTO_ACK = -1;
    private static final boolean DEFAULT_LOG_ENABLED = true;
    private static final ImmutableList<String> DEFAULT_NOTIFICATION_IDS = ImmutableList.of();
    private static final boolean DEFAULT_NOTIFY_ENABLED = false;
    private static final boolean DEFAULT_AUDIBLE_NOTIFY_ENABLED = false;
    private static final EventSeverityEnum DEFAULT_SEVERITY_LEVEL = EventSeverityEnum.SEVERITY_5;

    private static final int SNOOZE_INTERVAL_ONE_MINUTE = 1;
    private static final int SNOOZE_INTERVAL_FIVE_MINUTE = 5;
    private static final int SNOOZE_INTERVAL_TEN_MINUTE = 10;
    /**
     * Built once at class load from minutes: 1, 5 and 10 give 60, 300 and 600 seconds.
     */
    private static final ImmutableList<Integer> DEFAULT_SNOOZE_INTERVALS =
            ImmutableList.of(
                toSeconds(SNOOZE_INTERVAL_ONE_MINUTE),
                toSeconds(SNOOZE_INTERVAL_FIVE_MINUTE),
                toSeconds(SNOOZE_INTERVAL_TEN_MINUTE)
            );

    /**
     * This class is one big set of constants and static methods; don't construct it.
     */
    private SituationDefaults() {
        // Utility class that should not be constructed.
    }

    /**
     * Get the default custom situation type prefix.
     *
     * @return The default custom situation type prefix.
     */
    public static String getCustomTypePrefix() {
        return CUSTOM_SITUATION_TYPE_PREFIX;
    }

    /**
     * Get the default acknowledge needed value for a situation.
     *
     * @return The default ack needed value for a situation.
     */
    public static boolean isAckNeeded() {
        return DEFAULT_ACK_NEEDED;
    }

    /**
     * Get the default auto acknowledge time in seconds.
     *
     * @return The default number of seconds until auto acknowledge.
     */
    public static int getAutoAckInSeconds() {
        return DEFAULT_AUTO_ACK;
    }

    /**
     * Get the default log enabled value for a situation.
     *
     * @return The default log enabled value for a situation.
     */
    public static boolean isLogEnabled() {
        return DEFAULT_LOG_ENABLED;
    }

    /**
     * Get the default notification IDs.
     *
     * @return The default notification IDs.
     */
    public static ImmutableList<String> getNotificationIds() {
        return DEFAULT_NOTIFICATION_IDS;
    }

    /**
     * Get the default notify enabled value for a situation.
     *
     * @return The default notify enabled value for a situation.
     */
    public static boolean isNotifyEnabled() {
        return DEFAULT_NOTIFY_ENABLED;
    }

    /**
     * Get the default audible notify enabled value for a situation.
     *
     * @return The audible default notify enabled value for a situation.
     */
    public static boolean isAudibleNotifyEnabled() {
        return DEFAULT_AUDIBLE_NOTIFY_ENABLED;
    }

    /**
     * Get the default severity level.
     *
     * @return The default severity level.
     */
    public static EventSeverityEnum getSeverity() {
        return DEFAULT_SEVERITY_LEVEL;
    }

    /**
     * Get the default snooze intervals list.
     *
     * @return The list of default snooze intervals (in seconds).
     */
    public static ImmutableList<Integer> getSnoozeIntervalsInSeconds() {
        return DEFAULT_SNOOZE_INTERVALS;
    }

    /**
     * Convert the given time interval (in minutes) to seconds.
     *
     * @param timeInMinutes The time to be converted to seconds.
     * @return The given time in seconds.
     */
    private static int toSeconds(final int timeInMinutes) {
        // The narrowing cast is fine for these small constants; minute values above about 35
        // million would overflow int.
        return (int) TimeUnit.MINUTES.toSeconds(timeInMinutes);
    }
}
