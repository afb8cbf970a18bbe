package com.meldavik.vms.vmsActions.api;

import com.meldavik.vms.serenity.types.NewEvent;

import java.time.ZonedDateTime;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Provides helper methods common to multiple action helpers, for those instances were a common implementation makes sence.
 */
public interface ActionsHelper {
    /**
     * Trigger a Stream Profile Pattern (Meldavik Spectra, Sarix)
     *
     * @param dataSourceId Id of the datasource or device to trigger the pattern on.
     * @param patternNumber Pattern number to trigger.
     * @throws IncompleteActionException Throws if the device to trigger does not exist.
     */
    void triggerPattern(String dataSourceId, String patternNumber)
            throws IncompleteActionException;

    /**
     * Stop all Stream Profile Pattern that is currently running on a device. (Meldavik Spectra, Sarix)
     *
     * @param dataSourceId Id of the dataSource or device to trigger the pattern on.
     * @throws IncompleteActionException Throws if the device to trigger does not exist.
     */
    void stopPatterns(String dataSourceId)
            throws IncompleteActionException;

    /**
     * Trigger a camera preset.
     *
     * @param dataSourceId Id of the datasource or device to trigger the preset on.
     * @param presetId Preset id to trigger.
     * @throws IncompleteActionException Throws if the device to trigger does not exist.
     */
    void triggerPreset(String dataSourceId, String presetId)
            throws IncompleteActionException;

    /**
     * Trigger a camera preset.
     *
     * @param dataSourceId Id of the datasource or device to trigger the preset on.
     * @param presetNumber Preset number to trigger.
     * @throws IncompleteActionException Throws if the device to trigger does not exist.
     */
    void triggerPreset(String dataSourceId, int presetNumber)
            throws IncompleteActionException;

    /**
     * Turn on/off a relay.
     *
     * @param relayId Id of the relay to trigger.
     * @param state State that you want the relay to be. On/Off represented as boolean.
     * @throws IncompleteActionException Throws if the relay does not exist.
     */
    void triggerRelay(String relayId, boolean state)
            throws IncompleteActionException;

    /**
     * Write a bookmark for the event and place it in the storage system.
     *
     * @param dataSourceId Id of the datasource the bookmark belongs to.
     * @param description Text description of the content of the event.
     * @param time A timestamp of the event.
     * @throws IncompleteActionException Throws if the device does not exist.
     */
    default void setBookmark(String dataSourceId, @Nullable String description, ZonedDateTime time)
            throws IncompleteActionException {
        // Delegates to the four-argument overload with a null title, so implementations only need
        // to supply that one method and both entry points share its behaviour, including the
        // IncompleteActionException it throws for a missing device. Passing null here is allowed
        // by the contract, because the title parameter of the overload is marked @Nullable; an
        // implementation that rejects a null title would break every caller of this shorter form.
        // The description must stay in the third position: the title and description are both
        // nullable strings, so swapping them would still compile but would silently store the
        // description as the title and leave the description empty. A null description is passed
        // through unchanged, so a call with no title and no description reaches the overload with
        // both text fields null and only the data source id and time set.
        setBookmark(dataSourceId, null, description, time);
    }

    /**
     * Write a bookmark for the event and place it in the storage system.
     *
     * @param dataSourceId Id of the datasource the bookmark belongs to.
     * @param title Short title of the event.
     * @param description Text description of the content of the event.
     * @param time A timestamp of the event.
     * @throws IncompleteActionException Throws if the device does not exist.
     */
    void setBookmark(String dataSourceId, @Nullable String title, @Nullable String description, ZonedDateTime time)
            throws IncompleteActionException;

    /**
     * Suspends the current execution for this milliseconds value.
     *
     * @param milliseconds Time to sleep in milliseconds.
     * @throws IncompleteActionException
     */
    void sleep(int milliseconds) throws IncompleteActionException;

    /**
     * Sends a {@HttpServerEvent} to a web client on the same ruleserver as the vmsActions
     *
     *  eg:
     *  <pre>
     *  return NewEvent.builder()
     *             .title("Title")
     *             .description("Event sent")
     *             .tags(new HashSet<String>() {{ add("CustomEvent"); }})
     *             .resourceId(mView.getViewerData().getDisplayedId())
     *             .originKey(EventSource.Css)
     *             .severity(20L)
     *             .payload(null)
     *             .startTime(ZonedDateTime.now().toInstant().toEpochMilli())
     *             .status("New")
     *             .build();
     *  </pre>
     *
     * @param event maps to a {@link com.meldavik.vms.sero.types.Event}
     * @throws IncompleteActionException
     */

    void sendEvent(NewEvent event) throws IncompleteActionException;

    /**
     * Get the DataSource ID by looking at the dataSourceNumber. Client must add in dataSourceNumber in the input meta data of
     * the camera dataSource configuration page on the configurator. Note: dataSource are also known as cameras.
     *
     * @param dataSourceNumber The data source number.
     * @return Id of the DataSource
     * @throws IncompleteActionException Throws if the DataSource does not exist or dataSourceNumber metadata is missing .
     */
    String getDataSourceIdByNumber(int dataSourceNumber)
            throws IncompleteActionException;

    /**
     * Get the Monitor ID by looking at the physicalMonitorNumber. Client must add in physicalMonitorNumber in the output meta data of
     * the Monitor configuration page on the configurator.
     *
     * @param physicalMonitorNumber The physical monitor number.
     * @return Id of the Monitor
     * @throws IncompleteActionException Throws if the Monitor  does not exist or physicalMonitorNumber metadata is missing .
     */
    String getMonitorIdByNumber(int physicalMonitorNumber)
            throws IncompleteActionException;

    /**
     * Get a Ids of the relays associated to a device.
     *
     * @param  deviceId Id of the device.
     * @return Set of relay ids.
     * @throws IncompleteActionException Throws if the device does not exist.
     */
    Set<String> getRelaysOnDevice(String deviceId)
            throws IncompleteActionException;

    /**
     * Instructs a given media output device to display specified media.
     *
     * @param mediaId Id of the media source to send to a decoder
     * @param monitorId Id of the monitor to display the source on
     * @param screen Id of the screen to display the source on (optional)
     * @param duration Time limit for displaying the source on the monitor (optional)
     * @throws IncompleteActionException Throws if one or more ids is malformed or the device or media does not exist.
     */
    void sendDataSourceToMonitor(String mediaId, String monitorId, @Nullable Integer screen, @Nullable ZonedDateTime duration)
            throws IncompleteActionException;

    /**
     * Lock a video clip for a specified duration.
     *
     * @param dataSourceId Id of the datasource owning the lock.
     * @param title        Short title describing the lock.
     * @param note         Longer description explaining why the video is locked.
     * @param start        Start date and time for the lock.
     * @param end          End date and time for the lock.
     */
    void lockClip(String dataSourceId, @Nullable String title, @Nullable String note, ZonedDateTime start, ZonedDateTime end);

    /**
     * Send an email to one or more recipients.
     *
     * @param recipients Set of all people that the email will be sent to.
     * @param subject Subject of the email
     * @param body Body of the email.
     */
    void sendEmail(String subject, String body,  Set<String> recipients);
}
