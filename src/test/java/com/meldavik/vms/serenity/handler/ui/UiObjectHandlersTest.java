package com.meldavik.vms.serenity.handler.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.monitors.MonitorCellTranslator;
import com.meldavik.vms.serenity.handler.monitors.MonitorTranslator;
import com.meldavik.vms.serenity.handler.monitors.MonitorsHandler;
import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.enums.BookmarkQueryEnum;
import com.meldavik.vms.serenity.translator.DrawingTranslator;
import com.meldavik.vms.serenity.translator.TagTranslator;
import com.meldavik.vms.serenity.types.CellLayoutEnum;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DrawingProviderEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Monitor;
import com.meldavik.vms.serenity.types.NewDrawing;
import com.meldavik.vms.serenity.types.NewMonitor;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.Tag;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.MonitorInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Operator UI objects through their handlers on the embedded database: tag changes are reported
 * with the tag's name, a drawing is stored with its provider and its image read back, a
 * monitor's cells follow its layout, and bookmarks filter by the type of their data source.
 */
class UiObjectHandlersTest {

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static Authorization permitAll;
    static EventReporting events;
    static List<Object[]> reported = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"ui\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();
        LicensingGuard.setProductType(ProductType.VXPRO);
        permitAll = (Authorization) Proxy.newProxyInstance(Authorization.class.getClassLoader(),
                new Class<?>[] {Authorization.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == java.util.Optional.class ? java.util.Optional.empty() : null);
        events = (EventReporting) Proxy.newProxyInstance(EventReporting.class.getClassLoader(),
                new Class<?>[] {EventReporting.class}, (proxy, method, args) -> reported.add(args));
    }

    @AfterAll
    static void stop() {
        dataStore.stop();
    }

    @SuppressWarnings("unchecked")
    private static Map<EventPropertyKey, Object> lastReportedProperties() {
        return (Map<EventPropertyKey, Object>) reported.get(reported.size() - 1)[1];
    }

    @Test
    void tagRenameAndDeleteAreReportedWithTheTagsName() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(TagInfo.builder().id("tag-1").name("Parking").internal(false).build());
            tx.commit();
        }
        TagTranslator translator = new TagTranslator();
        translator.bindAuthorization(permitAll);
        TagsHandler handler = new TagsHandler();
        handler.bindAuth(permitAll);
        handler.bindDataStore(dataStore);
        handler.bindTagsTranslator(translator);
        handler.bindEventReporter(events);

        handler.editTag("tag-1", Tag.Patch.builder().name("Parking north").build());
        Map<EventPropertyKey, Object> renamed = lastReportedProperties();
        assertEquals("Parking north", renamed.get(EventPropertyKey.TAG_NAME));
        assertEquals(Map.of("name", "Parking"), renamed.get(EventPropertyKey.MOD_ORIGINAL));

        assertEquals(204, handler.deleteTag("tag-1").getStatus());
        assertEquals("Parking north", lastReportedProperties().get(EventPropertyKey.TAG_NAME));
    }

    @Test
    void mergedTagKeepsTheDrawingsOfTheMergedTag() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DrawingInfo drawing = dataStore.insert(DrawingInfo.builder().id("drawing-yard").name("Yard")
                    .provider(DrawingProviderEnum.SERENITY).build());
            dataStore.insert(TagInfo.builder().id("tag-old").name("Old").internal(false).addDrawings(drawing).build());
            dataStore.insert(TagInfo.builder().id("tag-new").name("New").internal(false).build());
            tx.commit();
        }
        TagTranslator translator = new TagTranslator();
        translator.bindAuthorization(permitAll);
        TagsHandler handler = new TagsHandler();
        handler.bindAuth(permitAll);
        handler.bindDataStore(dataStore);
        handler.bindTagsTranslator(translator);
        handler.bindEventReporter(events);

        assertEquals(204, handler.mergeTags("tag-old", ResourceString.builder().value("tag-new").build()).getStatus());
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            assertEquals(List.of("drawing-yard"), dataStore.getById(TagInfo.class, "tag-new").get().getDrawings().stream()
                    .map(DrawingInfo::getId).toList());
        }
    }

    @Test
    void drawingIsStoredWithItsProviderAndItsImageReadsBack() throws Exception {
        DrawingTranslator translator = new DrawingTranslator();
        translator.bindAuthorization(permitAll);
        JudiConfiguration judi = (JudiConfiguration) Proxy.newProxyInstance(JudiConfiguration.class.getClassLoader(),
                new Class<?>[] {JudiConfiguration.class}, (proxy, method, args) -> config.resolve("binary"));
        DrawingsHandler handler = new DrawingsHandler();
        handler.bindAuth(permitAll);
        handler.bindDataStore(dataStore);
        handler.bindEventReporting(events);
        handler.setJudiConfig(judi);
        handler.bindDrawingTranslator(translator);

        URI location = handler.addDrawing(NewDrawing.builder().name("Ground floor").build()).getLocation();
        String id = location.getPath().substring(location.getPath().lastIndexOf('/') + 1);
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        assertEquals(204, handler.setImage(id, "image/png", new ByteArrayInputStream(image)).getStatus());

        Response read = handler.getImage(id, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) read.getEntity()).write(out);
        assertArrayEquals(image, out.toByteArray());
        assertEquals("image/png", read.getMediaType().toString());
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            assertArrayEquals(image, dataStore.getById(DrawingInfo.class, id).get().getImage().get().getData());
        }
    }

    @Test
    void monitorCellsFollowItsLayout() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(DeviceInfo.builder().id("workstation").ip(new Ip("10.0.0.9")).build());
            tx.commit();
        }
        MonitorCellTranslator cells = new MonitorCellTranslator();
        cells.bindAuth(permitAll);
        MonitorTranslator translator = new MonitorTranslator();
        translator.bindAuth(permitAll);
        translator.bindCellTranslator(cells);
        MonitorsHandler handler = new MonitorsHandler();
        handler.bindDataStore(dataStore);
        handler.bindAuth(permitAll);
        handler.bindEventReporting(events);
        handler.bindMonitorTranslator(translator);
        handler.bindCellTranslator(cells);
        handler.start();

        URI location = handler.addMonitor(NewMonitor.builder().deviceId("workstation").name("Wall")
                .layout(CellLayoutEnum.TWO_BY_TWO).build()).getLocation();
        String id = location.getPath().substring(location.getPath().lastIndexOf('/') + 1);
        assertEquals(4, storedCells(id));

        handler.patchMonitor(id, Monitor.Patch.builder().layout(CellLayoutEnum.THREE_BY_THREE).build());
        assertEquals(9, storedCells(id));
        handler.patchMonitor(id, Monitor.Patch.builder().layout(CellLayoutEnum.ONE_BY_TWO).build());
        assertEquals(2, storedCells(id));
    }

    @Test
    @SuppressWarnings("unchecked")
    void bookmarksFilterByTheTypeOfTheirDataSource() {
        DateTime t0 = new DateTime(0);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo camera = dataStore.insert(DeviceInfo.builder().id("cam-bm").ip(new Ip("10.0.0.7")).build());
            DataSourceInfo video = dataStore.insert(DataSourceInfo.builder().id("cam-bm:video").parent(camera)
                    .streamType(DataSourceTypeEnum.VIDEO).build());
            DataSourceInfo audio = dataStore.insert(DataSourceInfo.builder().id("cam-bm:audio").parent(camera)
                    .streamType(DataSourceTypeEnum.AUDIO).build());
            dataStore.insert(BookmarkInfo.builder().id("bm-video").name("Gate").dataSource(video).time(t0).startTime(t0)
                    .endTime(t0.plusMinutes(1)).build());
            dataStore.insert(BookmarkInfo.builder().id("bm-audio").name("Gate").dataSource(audio).time(t0).startTime(t0)
                    .endTime(t0.plusMinutes(1)).build());
            tx.commit();
        }
        AdvDbFilter<BookmarkInfo> filter = (AdvDbFilter<BookmarkInfo>) BookmarkQueryEnum.DATA_SOURCE_TYPE.getFilter();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            assertEquals(List.of("bm-audio"), dataStore.readAll(BookmarkInfo.class, filter.filterFor(null, "audio")).stream()
                    .map(BookmarkInfo::getId).toList());
        }
    }

    private static int storedCells(String monitorId) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            return dataStore.getById(MonitorInfo.class, monitorId).get().getCells().size();
        }
    }
}
