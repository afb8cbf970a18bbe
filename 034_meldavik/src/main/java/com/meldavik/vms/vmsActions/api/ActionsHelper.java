package com.meldavik.vms.vmsActions.api;

import com.meldavik.vms.serenity.types.NewEvent;

import java.time.ZonedDateTime;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Intended only to be in the hands of action writers for triggering actions. They will call these functions based on decisions they've made and no other interpretation of the incoming event is allowed.
 * For example: if the input event is a Motion, the action writer may ask the {@link QueryHelper} for some data and use the results of that query to decide if they want to trigger a pattern. But once a decision has been made, they can't write the events to be triggered,
 * they will use the {@link ActionsHelper} for that.
 */
public interface ActionsHelper {

    /**
     * Triggers the specified pattern on a data source
     */
    void triggerPattern(String dataSourceId, String patternId) throws IncompleteActionException;

    /**
     * Stop the patterns on the specified data source by sending it the appropriate command
     * @param dataSourceId which data source to stop the pattern
     */
    void stopPatterns(String dataSourceId) throws IncompleteActionException;

    /**
     * Trigger the specified preset on a data source
     */
    void triggerPreset(String dataSourceId, String presetId) throws IncompleteActionException;

    /**
     * Trigger the specified preset on a data source by the preset's index
     */
    void triggerPreset(String dataSourceId, int presetIndex) throws IncompleteActionException;

    /**
     * Trigger the target relay to the target state
     * @param relayId target relay
     * @param activate target state, on or off
     */
    void triggerRelay(String relayId, boolean activate) throws IncompleteActionException;

    /**
     * Record a bookmark with the data source recording.
     * @param monitor may be null for default monitor
     * @param tag may be null for no tag
     * @param time when did this event start, or be desired to be found if searched for
     */
    void setBookmark(String dataSourceId, @Nullable String monitor, @Nullable String tag, ZonedDateTime time) throws IncompleteActionException;

    // bookmark without a monitor
    default void setBookmark(String dataSourceId, @Nullable String description, ZonedDateTime time) throws IncompleteActionException {
        // The description fills the tag parameter of the four-argument form, and the monitor is
        // always null, meaning the default monitor.
        setBookmark(dataSourceId, null, description, time);
    }

    /**
     * Pauses the action for the given time
     */
    void sleep(int time) throws IncompleteActionException;

    /**
     * Send an event into the system.
     * @param event the new event to be published
     */
    void sendEvent(NewEvent event) throws IncompleteActionException;

    /**
     * Some actions, mostly triggering patterns or setting presets are based on the number id in the interface (and not the guid the recording stores, etc). Allow the action writer to access the guid
     * @param number the number the device identifies itself
     * @return guid the guid for this device that Serenity knows
     */
    String getDataSourceIdByNumber(int number) throws IncompleteActionException;

    /**
     * Some methods, such as query for video tiles parameterize by a given number for the video monitor, this helper method allows the user the get the guid for a given number.
     * @param number the number the video monitor identifies itself
     * @return the recorder's way of identifying the monitor by guid
     */
    String getMonitorIdByNumber(int number) throws IncompleteActionException;

    /**
     * Get all the relays under a given device group
     */
    Set<String> getRelaysOnDevice(String deviceGroupId) throws IncompleteActionException;

    /**
     * Send the data source to the target monitor. May be same or different than the source where the data is coming from
     * @param dataSourceId the guid for the data source to be sent
     * @param monitorId the monitor's guid, or the default if absent
     * @param tileNumber the number of the tile to receive the source, or wherever recorder deems best if absent
     * @param duration how long does the user intend to watch the data source on the monitor, or indefinitely if absent
     */
    void sendDataSourceToMonitor(String dataSourceId, String monitorId, @Nullable Integer tileNumber, @Nullable ZonedDateTime duration) throws IncompleteActionException;

    /**
     * Copy the data within an interval to an external location.
     * @param title describe the segment of video
     * @param description long description of the segment video
     * @param start the start time of the clip
     * @param end the end time of the clip
     */
    void lockClip(String guid, @Nullable String title, @Nullable String description, ZonedDateTime start, ZonedDateTime end);

    /**
     * Email a specific user(s)
     * @param recipients string set of email addresses
     */
    void sendEmail(String title, String content, Set<String> recipients) throws IncompleteActionException;

    /**
     * Sends one message to every number in the set, in the same way sendEmail takes a set of
     * recipients.
     */
    void sendSms(String message, Set<String> phoneNumbers) throws IncompleteActionException;

}
