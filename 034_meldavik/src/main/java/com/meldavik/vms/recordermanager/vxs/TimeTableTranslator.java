package com.meldavik.vms.recordermanager.vxs;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.serenity.types.NewTimeTable;
import com.meldavik.vms.serenity.types.TimeRange;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.vxs.db.types.TimeRangeInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.Objects;

/**
 * Translates the core's time tables into the VxS serenity API, in the form the time tables
 * handler shows them. Ranges keep their stored order.
 */
final class TimeTableTranslator {

    private TimeTableTranslator() {
    }

    /**
     * The serenity API patches only a time table's name, so only the name is compared.
     */
    static TimeTable.Patch buildTimeTablePatch(TimeTableInfo timeTable, TimeTable existing) {
        TimeTable.Patch.Builder patch = TimeTable.Patch.builder();
        if (!Objects.equals(timeTable.getName(), existing.getName())) {
            patch.name(timeTable.getName());
        }
        return patch.build();
    }

    static NewTimeTable toNewTimeTable(TimeTableInfo timeTable) {
        return NewTimeTable.builder()
                .id(timeTable.getId())
                .name(timeTable.getName())
                .weeklyTimeRanges(toTimeRanges(timeTable))
                .build();
    }

    static TimeTable toTimeTable(TimeTableInfo timeTable) {
        return TimeTable.builder()
                .id(timeTable.getId())
                .name(timeTable.getName())
                .startDate(timeTable.getStartDate().orElse(null))
                .endDate(timeTable.getEndDate().orElse(null))
                .weeklyTimeRanges(toTimeRanges(timeTable))
                .lastModified(timeTable.getLastModified())
                .build();
    }

    private static ImmutableList<TimeRange> toTimeRanges(TimeTableInfo timeTable) {
        ImmutableList.Builder<TimeRange> ranges = ImmutableList.builder();
        for (TimeRangeInfo range : timeTable.getWeeklyTimeRanges()) {
            ranges.add(TimeRange.builder().day(range.getDay()).from(range.getStartTime()).to(range.getEndTime()).build());
        }
        return ranges.build();
    }
}
