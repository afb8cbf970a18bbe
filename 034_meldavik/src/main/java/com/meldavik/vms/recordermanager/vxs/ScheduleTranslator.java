package com.meldavik.vms.recordermanager.vxs;

import com.meldavik.vms.serenity.types.NewSchedule;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.Comparator;
import java.util.Objects;

/**
 * Translates the core's recording schedules into the VxS serenity API: the schedule to create on
 * a VxS (with its triggers), and the patch that makes a VxS schedule's own settings match.
 */
final class ScheduleTranslator {

    private ScheduleTranslator() {
    }

    static NewSchedule translateScheduleDbToNewSchedule(ScheduleInfo schedule, boolean supportsExternalEventTriggers) {
        NewSchedule.Builder newSchedule = NewSchedule.builder()
                .id(schedule.getId())
                .name(schedule.getName().orElse(null))
                .action(schedule.getAction())
                .allDataSources(schedule.isAllDataSources());
        schedule.getScheduleTriggers().stream()
                .sorted(Comparator.comparing(ScheduleTriggerInfo::getId))
                .forEach(trigger -> newSchedule.addScheduleTriggers(
                        ScheduleTriggerTranslator.getNewScheduleTrigger(trigger, supportsExternalEventTriggers)));
        return newSchedule.build();
    }

    /**
     * Only the settings that differ are set, so an empty patch means no update is needed. A null
     * all-data-sources flag counts as false, as the schedules handler stores it.
     */
    static Schedule.Patch buildSchedulePatch(ScheduleInfo schedule, Schedule scheduleOnRecorder) {
        Schedule.Patch.Builder patch = Schedule.Patch.builder();
        if (schedule.getAction() != scheduleOnRecorder.getAction()) {
            patch.action(schedule.getAction());
        }
        boolean allDataSources = Boolean.TRUE.equals(schedule.isAllDataSources());
        if (allDataSources != scheduleOnRecorder.isAllDataSources().orElse(false)) {
            patch.allDataSources(allDataSources);
        }
        String name = schedule.getName().orElse(null);
        if (!Objects.equals(name, scheduleOnRecorder.getName().orElse(null))) {
            patch.name(name);
        }
        return patch.build();
    }
}
