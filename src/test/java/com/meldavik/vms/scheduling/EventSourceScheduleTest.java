package com.meldavik.vms.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.domain.experts.events.EventSourceDescription;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * An event-source alarm schedule linked only to camera 2's video: its trigger, made with the default action
 * as the schedules handler makes it, records nothing for camera 1's alarm.
 */
class EventSourceScheduleTest {

    @Test
    void anotherCamerasAlarmRecordsNoneOfTheScheduleVideo() {
        DataSourceInfo video1 = video("cam-1");
        DataSourceInfo video2 = video("cam-2");
        ScheduleInfo schedule = ScheduleInfo.builder().id("pump").action(ScheduleActionEnum.EVENT_SOURCE_RECORD).build();
        ScheduleTriggerInfo trigger = ScheduleTriggerInfo.builder().id("pump-t").schedule(schedule)
                .event("system/alarm_active").eventInactive("system/alarm_inactive").build();
        SchedulingDao dao = new SchedulingDao(answering(DataStore.class, List.of(video2.getId())),
                answering(AssignmentController.class, List.of(video1, video2)), null, null);

        assertEquals(List.of(), dao.getDataSourcesForTriggerAndEvent(trigger,
                new EventSourceDescription("system/alarm_active", null, "cam-1", null))
                .stream().map(DataSourceInfo::getId).collect(Collectors.toList()));
    }

    private static DataSourceInfo video(String camera) {
        return DataSourceInfo.builder().id(camera + ":video").streamType(DataSourceTypeEnum.VIDEO).positionalIndex(0)
                .parent(DeviceInfo.builder().id(camera).ip(new Ip("10.0.0.5")).deleted(false).build()).build();
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> method.getReturnType().isInstance(answer) ? answer : null);
    }
}
