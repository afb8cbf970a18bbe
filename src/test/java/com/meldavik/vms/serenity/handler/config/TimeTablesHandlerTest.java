package com.meldavik.vms.serenity.handler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.translator.TimeTableTranslator;
import com.meldavik.vms.serenity.types.DayOfWeekEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewTimeTable;
import com.meldavik.vms.serenity.types.TimeRange;
import com.meldavik.vms.serenity.types.TimeTable;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.RuleInfo;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.joda.time.LocalTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Time tables through their handler on the embedded database: created with their ranges, listed
 * per rule, and kept while a rule uses them.
 */
class TimeTablesHandlerTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static List<Object> reported = new ArrayList<>();
    static TimeTablesHandler handler;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"timetables\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        Authorization permitAll = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        EventReporting events = (EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> reported.add(args[0]));
        handler = new TimeTablesHandler(dataStore, permitAll, events, new TimeTableTranslator(permitAll));
        RequestContext.getContext().setVersion(SerenityVersion.V5_0);
    }

    @AfterAll
    static void stop() {
        RequestContext.clearContext();
        dataStore.stop();
    }

    @Test
    void timeTableInUseByARuleIsKept() {
        Response created = handler.createTimeTable(NewTimeTable.builder().name("office hours")
                .weeklyTimeRanges(ImmutableList.of(new TimeRange.Builder().day(DayOfWeekEnum.MONDAY)
                        .from(new LocalTime(8, 0)).to(new LocalTime(17, 0)).build()))
                .build());
        URI location = created.getLocation();
        String id = location.getPath().substring(location.getPath().lastIndexOf('/') + 1);
        assertEquals(URI.create("/system/5.0/timetables/" + id), location);

        String ruleId = UUID.randomUUID().toString();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(RuleInfo.builder().id(ruleId).name("doors")
                    .addTimeTables(dataStore.getById(com.meldavik.vms.vxs.db.types.TimeTableInfo.class, id).get()).build());
            tx.commit();
        }

        TimeTable timeTable = handler.getTimeTable(id);
        assertEquals("office hours", timeTable.getName());
        assertEquals(new LocalTime(17, 0), timeTable.getWeeklyTimeRanges().get().get(0).getTo());
        assertEquals(ImmutableList.of(id), handler.getTimeTables(ruleId).getTimetables().stream()
                .map(TimeTable::getId).collect(ImmutableList.toImmutableList()));
        assertTrue(handler.getTimeTables(UUID.randomUUID().toString()).getTimetables().isEmpty());

        assertEquals(403, assertThrows(WebApplicationException.class, () -> handler.deleteTimeTable(id))
                .getResponse().getStatus());

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.removeById(RuleInfo.class, ruleId);
            tx.commit();
        }
        handler.deleteTimeTable(id);
        assertEquals(List.of(InternalSituationTypeEnum.ADMIN_TIMETABLE_REMOVED), reported);
    }

    /** A time table VxPro gives its VxS recorder keeps VxPro's id, as its schedules do. */
    @Test
    void timeTableKeepsTheIdItIsSentWith() throws Exception {
        handler.createTimeTable(ObjectMapperFactory.createDefaultMapper().readValue(
                "{\"_type\":\"newtimetable\",\"id\":\"vxpro-nights\",\"name\":\"nights\"}", NewTimeTable.class));
        assertEquals("nights", handler.getTimeTable("vxpro-nights").getName());
    }
}
