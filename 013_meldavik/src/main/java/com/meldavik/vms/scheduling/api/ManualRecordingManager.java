/*
 * Declares lookup, creation, deletion, listing and refresh of manual recordings plus a
 * per-data-source check, and carries @Cardinality(optional = true) from the project's inject
 * package.
 */
package com.meldavik.vms.scheduling.api;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.ManualRecording;

import java.util.Optional;
import java.util.stream.Stream;

@Cardinality(optional = true)
public interface ManualRecordingManager {

    Optional<ManualRecording> getManualRecording(String id);

    /**
     * Pre-roll and post-roll seconds are optional; creation reports its outcome as a boolean.
     */
    boolean newManualRecording(ManualRecording manualRecording, Optional<Integer> preRollSeconds, Optional<Integer> postRollSeconds);

    boolean deleteManualRecording(String id);

    Stream<ManualRecording> getRecordings();

    void refreshManualRecording(String id);

    boolean isDataSourceManuallyRecording(String dataSourceId);
}
