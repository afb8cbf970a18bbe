package com.meldavik.vms.recordermanager.vxs;

import com.meldavik.vms.scheduling.api.ScheduledRecordingManager;
import com.meldavik.vms.serenity.types.NewScheduleTrigger;
import com.meldavik.vms.serenity.types.ScheduleTrigger;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.Objects;
import java.util.Optional;

/**
 * Translates the core's schedule triggers into the VxS serenity API: the trigger to create on a
 * VxS, and the patch that makes a VxS trigger match the core's. Absent timeout, pre- and
 * post-trigger are sent as 0, as the schedules handler shows them.
 */
final class ScheduleTriggerTranslator {

    private ScheduleTriggerTranslator() {
    }

    /**
     * A VxS older than Serenity 5.5 only ends an event recording on the inactive form of one of its
     * own trigger events, so the inactive event is sent in that form.
     */
    static NewScheduleTrigger getNewScheduleTrigger(ScheduleTriggerInfo scheduleTrigger, boolean supportsExternalEventTriggers) {
        return NewScheduleTrigger.builder()
                .id(scheduleTrigger.getId())
                .event(scheduleTrigger.getEvent().orElse(null))
                .eventInactive(eventInactiveFor(scheduleTrigger, supportsExternalEventTriggers).orElse(null))
                .eventProperties(scheduleTrigger.getEventProperties().orElse(null))
                .framerate(scheduleTrigger.getFramerate())
                .timeout(scheduleTrigger.getTimeout().orElse(0))
                .preTrigger(scheduleTrigger.getPreTrigger().orElse(0))
                .postTrigger(scheduleTrigger.getPostTrigger().orElse(0))
                .timetableId(scheduleTrigger.getTimeTable().map(TimeTableInfo::getId).orElse(null))
                .build();
    }

    /**
     * Only the fields that differ are set in the patch, so an empty patch means the VxS trigger
     * already matches. The time table is compared only on a VxS that supports time tables.
     */
    static ScheduleTrigger.Patch getScheduleTriggerPatch(ScheduleTriggerInfo scheduleTrigger,
            ScheduleTrigger scheduleTriggerOnRecorder, boolean supportsTimeTables, boolean supportsExternalEventTriggers) {
        ScheduleTrigger.Patch.Builder patch = ScheduleTrigger.Patch.builder();

        String event = scheduleTrigger.getEvent().orElse(null);
        if (!Objects.equals(event, scheduleTriggerOnRecorder.getEvent().orElse(null))) {
            patch.event(event);
        }
        String eventInactive = eventInactiveFor(scheduleTrigger, supportsExternalEventTriggers).orElse(null);
        if (!Objects.equals(eventInactive, scheduleTriggerOnRecorder.getEventInactive().orElse(null))) {
            patch.eventInactive(eventInactive);
        }
        if (!Objects.equals(scheduleTrigger.getEventProperties().orElse(null),
                scheduleTriggerOnRecorder.getEventProperties().orElse(null))) {
            patch.eventProperties(scheduleTrigger.getEventProperties().orElse(null));
        }
        if (scheduleTrigger.getFramerate() != scheduleTriggerOnRecorder.getFramerate()) {
            patch.framerate(scheduleTrigger.getFramerate());
        }
        int timeout = scheduleTrigger.getTimeout().orElse(0);
        if (!Objects.equals(timeout, scheduleTriggerOnRecorder.getTimeout())) {
            patch.timeout(timeout);
        }
        int preTrigger = scheduleTrigger.getPreTrigger().orElse(0);
        if (!Objects.equals(preTrigger, scheduleTriggerOnRecorder.getPreTrigger())) {
            patch.preTrigger(preTrigger);
        }
        int postTrigger = scheduleTrigger.getPostTrigger().orElse(0);
        if (!Objects.equals(postTrigger, scheduleTriggerOnRecorder.getPostTrigger())) {
            patch.postTrigger(postTrigger);
        }
        if (supportsTimeTables) {
            String timetableId = scheduleTrigger.getTimeTable().map(TimeTableInfo::getId).orElse(null);
            if (!Objects.equals(timetableId, scheduleTriggerOnRecorder.getTimetableId().orElse(null))) {
                patch.timetableId(timetableId);
            }
        }
        return patch.build();
    }

    private static Optional<String> eventInactiveFor(ScheduleTriggerInfo scheduleTrigger, boolean supportsExternalEventTriggers) {
        if (supportsExternalEventTriggers) {
            return scheduleTrigger.getEventInactive();
        }
        return scheduleTrigger.getEventInactive().flatMap(ScheduledRecordingManager::getInactiveEventForOlderSerenity);
    }
}
