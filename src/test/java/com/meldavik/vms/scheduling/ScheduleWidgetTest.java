package com.meldavik.vms.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.eventing.EventManagerImpl;
import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.scheduling.api.RecordActionEvent;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * When a schedule starts and stops recording, as the schedule manager runs it (one ScheduleWidget
 * per schedule on the event bus): an alarm trigger records the video data source of the alarming
 * device whose index is the alarm's, from the pre-trigger before the alarm to the post-trigger
 * after its end, and only for devices the schedule covers.
 */
class ScheduleWidgetTest {

    private static DeviceInfo device(String id, String ip, DeviceTypeEnum type) {
        return DeviceInfo.builder().id(id).ip(new Ip(ip)).type(type).commissioned(true).deleted(false).build();
    }

    private static DataSourceInfo video(String id, DeviceInfo camera, int index) {
        return DataSourceInfo.builder().id(id).parent(camera).streamType(DataSourceTypeEnum.VIDEO)
                .positionalIndex(index).build();
    }

    private static BasicEvent alarm(String deviceId, int index, boolean active, DateTime time) {
        return BasicEvent.builder().type(EventType.ALARM).deviceId(deviceId).alarmIndex(index).active(active)
                .time(time).source(deviceId + "/alarm" + index).build();
    }

    private static BasicEvent input(String alarmId, boolean active, DateTime time) {
        return BasicEvent.builder(alarm("cam1", 0, active, time)).alarmId(alarmId).source("cam1/" + alarmId).build();
    }

    @TempDir
    Path dir;

    @Test
    void anAlarmRecordsTheMatchingVideoOfItsDeviceWithPreAndPostTrigger() throws Exception {
        EventManagerImpl bus = new EventManagerImpl();
        BlockingQueue<RecordActionEvent> recordActions = new LinkedBlockingQueue<>();
        bus.register(EventTopicEnum.INTERNAL_DATA_SOURCE, (topic, e) -> recordActions.add((RecordActionEvent) e), e -> true);

        DeviceInfo camera = device("cam1", "10.0.0.10", DeviceTypeEnum.CAMERA);
        DeviceInfo other = device("cam2", "10.0.0.11", DeviceTypeEnum.CAMERA);
        DataSourceInfo first = video("cam1-v0", camera, 0);
        DataSourceInfo second = video("cam1-v1", camera, 1);
        DataSourceInfo otherVideo = video("cam2-v1", other, 1);

        // What the schedule manager knows of the managed data sources, by device.
        SetMultimap<String, DataSourceDetails> byDevice = HashMultimap.create();
        for (DataSourceInfo ds : Set.of(first, second, otherVideo)) {
            byDevice.put(ds.getParent().getId(), DataSourceDetails.create(ds.getId(), ds.getStreamType(), ds.getPositionalIndex()));
        }

        ScheduleInfo schedule = ScheduleInfo.builder().id("sch").name("alarms").allDataSources(false)
                .addDataSources(first).addDataSources(second)
                .recorderDevice(device("rec", "10.0.0.2", DeviceTypeEnum.RECORDER)).build();
        ScheduleTriggerInfo trigger = ScheduleTriggerInfo.builder().id("trg").schedule(schedule)
                .event(Constants.ALARM).framerate(RecordFramerateEnum.NORMAL).preTrigger(5).postTrigger(10).build();
        schedule.addScheduleTriggers(trigger);

        ScheduleWidget widget = new ScheduleWidget(bus, byDevice, Set.of("cam1-v0", "cam1-v1", "cam2-v1"));
        widget.onScheduleUpdate(schedule);

        DateTime start = new DateTime(2024, 3, 4, 12, 0, 0);
        bus.addEvent(EventTopicEnum.INCOMING, alarm("cam1", 1, true, start));
        RecordActionEvent started = recordActions.poll(5, TimeUnit.SECONDS);
        assertEquals("cam1-v1", started.getDataSourceId());
        assertEquals(start.minusSeconds(5), started.getTime());
        assertFalse(started.getEndTime().isPresent());

        DateTime end = start.plusMinutes(1);
        bus.addEvent(EventTopicEnum.INCOMING, alarm("cam1", 1, false, end));
        RecordActionEvent stopped = recordActions.poll(5, TimeUnit.SECONDS);
        assertEquals("cam1-v1", stopped.getDataSourceId());
        assertEquals(Optional.of(end.plusSeconds(10)), stopped.getEndTime());

        // A device the schedule does not cover records nothing.
        bus.addEvent(EventTopicEnum.INCOMING, alarm("cam2", 1, true, end));
        assertNull(recordActions.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void motionOnADataSourceOfAnExcludedTypeRecordsNothing() throws Exception {
        EventManagerImpl bus = new EventManagerImpl();
        BlockingQueue<RecordActionEvent> recordActions = new LinkedBlockingQueue<>();
        bus.register(EventTopicEnum.INTERNAL_DATA_SOURCE, (topic, e) -> recordActions.add((RecordActionEvent) e), e -> true);
        DeviceInfo camera = device("cam1", "10.0.0.10", DeviceTypeEnum.CAMERA);
        DataSourceInfo audio = DataSourceInfo.builder().id("cam1-a0").parent(camera).streamType(DataSourceTypeEnum.AUDIO).build();
        ScheduleInfo schedule = ScheduleInfo.builder().id("sch").name("video only").allDataSources(false)
                .addDataSources(video("cam1-v0", camera, 0)).addDataSources(audio).addDataSourceTypes(DataSourceTypeEnum.VIDEO)
                .recorderDevice(device("rec", "10.0.0.2", DeviceTypeEnum.RECORDER)).build();
        schedule.addScheduleTriggers(ScheduleTriggerInfo.builder().id("trg").schedule(schedule)
                .event(Constants.MOTION).framerate(RecordFramerateEnum.NORMAL).build());
        new ScheduleWidget(bus, HashMultimap.create(), Set.of("cam1-v0", "cam1-a0")).onScheduleUpdate(schedule);

        for (String dataSource : new String[] {"cam1-a0", "cam1-v0"}) {
            bus.addEvent(EventTopicEnum.INCOMING, BasicEvent.builder().type(EventType.MOTION).deviceId("cam1")
                    .dataSourceId(dataSource).active(true).time(DateTime.now()).source(dataSource + "/motion").build());
        }
        assertEquals("cam1-v0", recordActions.poll(5, TimeUnit.SECONDS).getDataSourceId());
    }

    @Test
    void aSecondInputOfTheDeviceEndingLeavesTheFirstInputsClipOpen() throws Exception {
        EventManagerImpl bus = new EventManagerImpl();
        BlockingQueue<RecordActionEvent> clips = new LinkedBlockingQueue<>();
        bus.register(EventTopicEnum.INTERNAL_RECORD, (topic, e) -> clips.add((RecordActionEvent) e), e -> true);

        System.setProperty("config.rw", dir.toString());
        Files.writeString(dir.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"inputs\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        JpaDataStoreImpl dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        DataSourceInfo video;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            video = dataStore.insert(video("cam1-v0", dataStore.insert(device("cam1", "10.0.0.10", DeviceTypeEnum.CAMERA)), 0));
            tx.commit();
        }
        new DataSourceWidget(bus, video, dataStore).start();

        SetMultimap<String, DataSourceDetails> byDevice = HashMultimap.create();
        byDevice.put("cam1", DataSourceDetails.create("cam1-v0", DataSourceTypeEnum.VIDEO, Optional.of(0)));
        ScheduleInfo schedule = ScheduleInfo.builder().id("sch").name("alarms").allDataSources(false).addDataSources(video)
                .recorderDevice(device("rec", "10.0.0.2", DeviceTypeEnum.RECORDER)).build();
        schedule.addScheduleTriggers(ScheduleTriggerInfo.builder().id("trg").schedule(schedule)
                .event(Constants.ALARM).framerate(RecordFramerateEnum.NORMAL).postTrigger(10).build());
        new ScheduleWidget(bus, byDevice, Set.of("cam1-v0")).onScheduleUpdate(schedule);

        DateTime start = new DateTime(2024, 3, 4, 12, 0, 0);
        bus.addEvent(EventTopicEnum.INCOMING, input("DigitalInput_1", true, start));
        assertFalse(clips.poll(5, TimeUnit.SECONDS).getEndTime().isPresent());
        bus.addEvent(EventTopicEnum.INCOMING, input("DigitalInput_2", true, start.plusSeconds(20)));
        bus.addEvent(EventTopicEnum.INCOMING, input("DigitalInput_2", false, start.plusSeconds(40)));
        assertNull(clips.poll(1, TimeUnit.SECONDS));

        bus.addEvent(EventTopicEnum.INCOMING, input("DigitalInput_1", false, start.plusMinutes(3)));
        assertEquals(start.plusMinutes(3).plusSeconds(10).getMillis(), clips.poll(5, TimeUnit.SECONDS).getEndTime().get().getMillis());
        dataStore.stop();
    }
}
