package com.meldavik.vms.common.datamodel.serenity;

import com.google.common.collect.ImmutableList;

import java.util.concurrent.TimeUnit;

/**
 * @brief Class holds defaults for Situation creation.
 */
public class SituationDefaults {

    private static final String CUSTOM_SITUATION_TYPE_PREFIX = "external/";
    
    // Default is that an acknowledgement is not required.
    private static final boolean DEFAULT_ACK_NEEDED = false;

    // Default auto-ack value, in seconds.
    private static final int DEFAULT_AUTO_ACK = -1;

    // Default is that event logging is enabled.
    private static final boolean DEFAULT_LOG_ENABLED = true;

    // The default for this attribute is that no notifications should be sent (empty list).
    private static final ImmutableList<String> DEFAULT_NOTIFICATION_IDS = ImmutableList.of();

    // The default for this attribute is that notify is disabled.
    private static final boolean DEFAULT_NOTIFY_ENABLED = false;

    // By default, audible notifications are disabled.
    private static final boolean DEFAULT_AUDIBLE_NOTIFY_ENABLED = false;

    // The default for this attribute is to use a severity level of 5.
    private static final EventSeverityEnum DEFAULT_SEVERITY_LEVEL = EventSeverityEnum.SEVERITY_5;

    private static final int SNOOZE_INTERVAL_ONE_MINUTE = 1;
    private static final int SNOOZE_INTERVAL_FIVE_MINUTE = 5;
    private static final int SNOOZE_INTERVAL_TEN_MINUTE = 10;
    /**
     * Stored in seconds: 1, 5 and 10 minutes become 60, 300 and 600.
     */
    private static final ImmutableList<Integer> DEFAULT_SNOOZE_INTERVALS = ImmutableList.of(toSeconds(SNOOZE_INTERVAL_ONE_MINUTE), toSeconds(SNOOZE_INTERVAL_FIVE_MINUTE), toSeconds(SNOOZE_INTERVAL_TEN_MINUTE));

    // Prevent instantiation.
    private SituationDefaults() {}

    public static String getCustomTypePrefix() {
        return CUSTOM_SITUATION_TYPE_PREFIX;
    }

    public static boolean isAckNeeded() {
        return DEFAULT_ACK_NEEDED;
    }

    /**
     * -1 is the default auto-ack value in seconds.
     */
    public static int getAutoAckInSeconds() {
        return DEFAULT_AUTO_ACK;
    }

    public static boolean isLogEnabled() {
        return DEFAULT_LOG_ENABLED;
    }

    public static ImmutableList<String> getNotificationIds() {
        return DEFAULT_NOTIFICATION_IDS;
    }

    public static boolean isNotifyEnabled() {
        return DEFAULT_NOTIFY_ENABLED;
    }

    public static boolean isAudibleNotifyEnabled() {
        return DEFAULT_AUDIBLE_NOTIFY_ENABLED;
    }

    public static EventSeverityEnum getSeverity() {
        return DEFAULT_SEVERITY_LEVEL;
    }

    public static ImmutableList<Integer> getSnoozeIntervalsInSeconds() {
        return DEFAULT_SNOOZE_INTERVALS;
    }

    /**
     * The cast is safe for these small minute counts, for example 10 becomes 600.
     */
    private static int toSeconds(int timeInMinutes) {
        return (int) TimeUnit.MINUTES.toSeconds(timeInMinutes);
    }
}
