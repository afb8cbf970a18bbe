package com.meldavik.vms.serenity.handler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.scheduling.api.ScheduleManager;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.NewSchedule;
import com.meldavik.vms.serenity.types.NewScheduleTrigger;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.serenity.types.ScheduleTrigger;
import com.meldavik.vms.serenity.types.Schedules;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recording schedules through their handler on the embedded database: a trigger is active in the
 * time table it names.
 */
class SchedulesHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static List<String> managerCalls = new ArrayList<>();
    static SchedulesHandler handler = new SchedulesHandler();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"schedules\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build());
            dataStore.insert(TimeTableInfo.builder().id("office-hours").name("office hours").build());
            tx.commit();
        }
        handler.setDataStore(dataStore);
        handler.bindAuthorization((Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null));
        handler.bindEventReporting((EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> null));
        handler.bindScheduleManager((ScheduleManager) Proxy.newProxyInstance(ScheduleManager.class.getClassLoader(),
                new Class<?>[] {ScheduleManager.class}, (proxy, method, args) -> managerCalls.add(method.getName())));
        handler.bindPagingHandler(new PagingHandler());
        handler.start();
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @Test
    void triggerIsActiveInTheTimeTableItNames() {
        managerCalls.clear();
        handler.addSchedule(NewSchedule.builder().id("weekdays").name("weekdays").action(ScheduleActionEnum.RECORD)
                .addScheduleTriggers(NewScheduleTrigger.builder().id("t1").timetableId("office-hours").build())
                .build());

        Schedule schedule = handler.getSchedule("weekdays");
        ScheduleTrigger trigger = schedule.getScheduleTriggers().get(0);
        assertEquals(Optional.of("office-hours"), trigger.getTimetableId());
        assertEquals(List.of("refreshSchedule"), managerCalls);

        // A schedule of this recorder can be edited: clearing the time table makes the trigger
        // active at all times.
        handler.updateScheduleTrigger("t1", ScheduleTrigger.Patch.builder().timetableId(null).build());
        assertFalse(handler.getSchedule("weekdays").getScheduleTriggers().get(0).getTimetableId().isPresent());

        // A time table that does not exist is refused and nothing is added.
        WebApplicationException refused = assertThrows(WebApplicationException.class, () -> handler.addTriggerToSchedule(
                "weekdays", NewScheduleTrigger.builder().id("t2").timetableId("no-such-table").build()));
        assertEquals(403, refused.getResponse().getStatus());
        assertEquals(1, handler.getSchedule("weekdays").getScheduleTriggers().size());
    }

    @Test
    void scheduleMirroredFromAMonitoredRecorderIsReadOnly() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            SystemInfo remote = dataStore.insert(SystemInfo.builder().id("remote-system").local(false).build());
            DeviceInfo recorder = dataStore.insert(DeviceInfo.builder().id("vxs-2").ip(new Ip("10.0.0.9")).system(remote).build());
            dataStore.insert(ScheduleInfo.builder().id("vxs-2/nights").name("nights").action(ScheduleActionEnum.RECORD)
                    .allDataSources(true).recorderDevice(recorder).build());
            tx.commit();
        }

        Schedule mirrored = handler.getSchedule("vxs-2/nights");
        assertEquals(Optional.of("remote-system"), mirrored.getSystemId());
        assertFalse(mirrored.getLinks().containsKey(SerenityRelationEnum.EDIT));
        handler.addSchedule(NewSchedule.builder().id("days").name("days").action(ScheduleActionEnum.RECORD).build());
        assertTrue(handler.getSchedule("days").getLinks().containsKey(SerenityRelationEnum.EDIT));
        assertThrows(NotFoundException.class, () -> handler.updateSchedule("vxs-2/nights",
                Schedule.Patch.builder().name("days").build()));
    }

    /** GET /system/schedules?id=..., as VxPro asks its VxS recorder before changing or deleting one. */
    @Test
    void schedulesAreFilteredById() {
        handler.addSchedule(NewSchedule.builder().id("nights").name("nights").action(ScheduleActionEnum.RECORD).build());
        handler.addSchedule(NewSchedule.builder().id("weekends").name("weekends").action(ScheduleActionEnum.RECORD).build());
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        params.add("id", "weekends");
        UriInfo request = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> method.getName().equals("getQueryParameters") ? params : null);
        assertEquals(List.of("weekends"), ((Schedules) handler.getSchedules(request)).getSchedules().stream()
                .map(Schedule::getId).collect(Collectors.toList()));
    }
}
