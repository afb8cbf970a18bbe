package com.meldavik.vms.scheduling.api;

import com.meldavik.vms.serenity.types.ManualRecording;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Tracks at most one manual recording per media source, keyed by media source id.
 */
public interface ManualRecordingManager {

    /**
     * Retrieves a manual recording if one exists.
     *
     * @param mediaSourceId The id of the device to retrieve a manual recording for
     * @return the manual recording for the device, if one exists
     */
    Optional<ManualRecording> getManualRecording(String mediaSourceId);

    /**
     * Creates a new manual recording if one does not already exist for the passed in media source.
     *
     * @param desiredRecording The recording to attempt
     * @param framerate        The framerate for this recording.
     * @param recordDuration   The duration of this recording, if any.
     * @return true if the manual recording was started, false otherwise.
     */
    boolean newManualRecording(ManualRecording desiredRecording, Optional<Integer> framerate,
            Optional<Integer> recordDuration);

    /**
     * Delete a manual recording.
     *
     * @param mediaSourceId The id of the manual recording to delete
     * @return true if stopped, false otherwise (may already be stopped or never started)
     */
    boolean deleteManualRecording(String mediaSourceId);

    /**
     * Gets a stream of all manual recordings.
     *
     * @return stream of manual recordings
     */
    Stream<ManualRecording> getRecordings();

    /**
     * Refresh the time for a manual recording.
     *
     * @param mediaSourceId the media source id to renew.
     */
    void refreshManualRecording(String mediaSourceId);

    /**
     * Sets the timeout length for manual recordings.
     *
     * @param timeout the length of time
     */
    void setManualRecordingTimeout(int timeout);

    /**
     * Get the manual recording timeout.
     * @return the length of time that is the timeout for manual recordings.
     */
    int getManualRecordingTimeout();

    /**
     * Checks whether a data source is part of any applicable manual recording.
     *
     * @return Whether there exists a manual recording for the data source.
     */
    boolean isDataSourceManuallyRecording(String dataSourceId);

}
